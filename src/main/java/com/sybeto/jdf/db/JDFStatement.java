/*
 * Converts SQL from the server charset to the database charset before preparing it, and converts
 * String parameters the same way before binding them; other values bind as given. SQL whose
 * trimmed text starts with { goes through prepareCall and a JDFCallableStatement, whose statement
 * then serves as stmt.
 */
package com.sybeto.jdf.db;

import com.sybeto.jdf.util.StrUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/** SQL과 String 값을 DB의 charset으로 바꾸어 넘기는 statement */
public class JDFStatement {

	PreparedStatement stmt;

	/**
	 * Stays null for plain SQL, which is how JDFResultSet tells the two kinds apart.
	 */
	private JDFCallableStatement callStmt = null;

	private String baseCharset;

	private String osCharset;

	public JDFStatement(Connection conn, String sql, String baseCharset,
			String osCharset) throws Exception {
		this.baseCharset = baseCharset;
		this.osCharset = osCharset;
		sql = StrUtil.convertCharSet(sql, osCharset, baseCharset);

		// {call …}, {? = call …} 은 stored procedure 호출
		if (sql.trim().startsWith("{")) {
			callStmt = new JDFCallableStatement(conn.prepareCall(sql), sql);
			stmt = callStmt.stmt;
		} else
			stmt = conn.prepareStatement(sql);
	}

	public JDFCallableStatement getJDFCallableStatement() {
		return callStmt;
	}

	public void setObject(int index, Object value) throws Exception {
		if (value instanceof String)
			value = StrUtil.convertCharSet((String) value, osCharset, baseCharset);

		stmt.setObject(index, value);
	}

	public boolean execute() throws SQLException {
		return stmt.execute();
	}

	public void close() throws SQLException {
		stmt.close();
	}
}
