/*
 * Wraps a callable statement and, when its SQL begins with a return marker, registers parameter 1
 * as a REF_CURSOR out parameter so a cursor can be read from it.
 */
package com.sybeto.jdf.db;

import java.sql.CallableStatement;
import java.sql.SQLException;
import java.sql.Types;

public class JDFCallableStatement {

	CallableStatement stmt;

	// {? = call …} 의 반환값 (index 1)
	boolean hasReturn;

	JDFCallableStatement(CallableStatement stmt, String sql) throws SQLException {
		this.stmt = stmt;
		// Whitespace is stripped first, so "{ ? = call" also counts.
		hasReturn = sql.replaceAll("\\s", "").startsWith("{?=");

		if (hasReturn)
			stmt.registerOutParameter(1, Types.REF_CURSOR);
	}

	/** statement가 스스로 설정한 parameter인지 */
	public boolean checkPreSetObject(int index) {
		return hasReturn && index == 1;
	}
}
