/*
 * Runs the query of a JDFStatement and exposes its rows, converting each getString value from the
 * database charset to the server charset while the other getters pass through unchanged. For a {?
 * = call} statement it executes the call and takes the result set from out parameter 1 instead of
 * calling executeQuery.
 */
package com.sybeto.jdf.db;

import com.sybeto.jdf.util.StrUtil;

import java.io.InputStream;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/** getString 값을 DB의 charset에서 서버의 charset으로 바꾸는 resultset */
public class JDFResultSet {

	private ResultSet rs;

	private String baseCharset;

	private String osCharset;

	public JDFResultSet(JDFStatement stmt, String baseCharset, String osCharset)
			throws SQLException {
		this.baseCharset = baseCharset;
		this.osCharset = osCharset;
		JDFCallableStatement callStmt = stmt.getJDFCallableStatement();

		// The cursor in parameter 1 exists only after execute, so the call must run before
		// getObject reads it.
		if (callStmt != null && callStmt.hasReturn) {
			callStmt.stmt.execute();
			rs = (ResultSet) callStmt.stmt.getObject(1);
		} else
			rs = stmt.stmt.executeQuery();
	}

	public ResultSetMetaData getMetaData() throws SQLException {
		return rs.getMetaData();
	}

	public boolean next() throws SQLException {
		return rs.next();
	}

	public String getString(int index) throws Exception {
		return StrUtil.convertCharSet(rs.getString(index), baseCharset, osCharset);
	}

	public Clob getClob(int index) throws SQLException {
		return rs.getClob(index);
	}

	public Blob getBlob(int index) throws SQLException {
		return rs.getBlob(index);
	}

	public InputStream getBinaryStream(int index) throws SQLException {
		return rs.getBinaryStream(index);
	}

	public void close() throws SQLException {
		rs.close();
	}
}
