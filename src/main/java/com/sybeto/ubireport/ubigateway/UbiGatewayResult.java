/*
 * Runs a batch of SQL statements sent by a report client and returns one text block: the first
 * error code, if any, followed by each query's rows. getReportData walks parallel arrays index by
 * index, opening a new connection only when the connection id changes from the previous entry. It
 * decodes each SQL and passes it to makeData, which splits off '#'-separated typed parameters,
 * binds them, and appends a "#id#\"...\"" block using the configured column and row delimiters.
 * Settings are loaded from config.properties into static fields. The file path is fixed on the
 * first call, and values are reloaded each call when loadtype is nonCache or conntype is direct.
 */
package com.sybeto.ubireport.ubigateway;

import com.sybeto.jdf.db.JDFCallableStatement;
import com.sybeto.jdf.db.JDFResultSet;
import com.sybeto.jdf.db.JDFStatement;
import com.sybeto.jdf.util.Convert;
import com.sybeto.jdf.util.StrUtil;
import com.sybeto.jdf.util.StringTokenizer;
import com.sybeto.jdf.util.UnicodeFormatter;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;

public class UbiGatewayResult {

	/**
	 * Here it only marks that the config path was set; no license is checked.
	 */
	private static boolean checkFlag = false;

	private static String baseCharset = "";

	private static String osCharset = "";

	/**
	 * Chooses the branch in dbConnection: lookup, nonlookup (the setProperty default) or direct.
	 */
	private static String conntype = "";

	private static String driver = "";

	private static String dburl = "";

	private static String userid = "";

	private static String pwd = "";

	private static String loadtype = "nonCache";

	private static String dbvendor = "";

	private static boolean isUTF8 = false;

	private static boolean isDeflater = false;

	/**
	 * The default "^n" has no delimiter word in it, so getDelimiter leaves it as the two literal
	 * characters; the same applies to coldim's "^t".
	 */
	private static String rowdim = "^n";

	private static String coldim = "^t";

	private static File property = null;
	

	/** (***********************************************************************************************){ */
	/** UbiReport Gateway 부분 < 동적개체 parameter 넘기고 받아오기 >[BEGIN]{ */
	/** (***********************************************************************************************){ */
	/** getReportData ; 동적개체의 parameter값들을 받아 sql실행을 하는 함수 **/
	/**
	 * 
	 * @param connArr conn객체배열
	 * @param conntypeArr 연결타입 배열
	 * @param connIdArr 연결 id 배열
	 * @param dbUrlArr DB URL 배열
	 * @param baseCharsetArr Sql에서 encoding하여 가져온 charset정보 배열
	 * @param typeArr 수행할 sqltype정보 배열
	 * @param sqlClauseArr sqlType에따라 실제 수행할 sql 배열
	 * @param sqlIdArr Gateway에서 에러메세지를 반환할때 필요한 event id값 배열
	 * @param jndiArr jndi Name배열
	 * @param gateway config.properties가 있는 경로
	 * @return 에러메세지와 조회결과
	 */
	public static BufferedReader getReportData(Connection[] connArr,
			String[] conntypeArr, String[] connIdArr, String[] dbUrlArr,
			String[] baseCharsetArr, String[] typeArr, String[] sqlClauseArr,
			String[] sqlIdArr, String[] jndiArr, String gateway) {
		Connection conn = null;

		// getReportData(클라이언트) 에서 받은 문자열을 서버의 OS CharacterSet으로 변환
		String preConnId = "";
		StringBuffer sbData = new StringBuffer();

		// 에러메세지는 호출마다 따로 모은다
		String errorMessage = "";

		// The first call fixes the config path and loads all settings.
		if (!checkFlag)
			setProperty(gateway);

		loadtype = getLoadType();

		// A direct connection type forces settings to be reread on every call, whatever loadtype
		// says.
		if (conntype.equalsIgnoreCase("direct"))
			loadtype = "nonCache";

		// The null argument keeps the path already set and reloads every setting.
		if (loadtype.equalsIgnoreCase("nonCache"))
			setProperty();

		try {
			// Length comes from connIdArr, so every other array needs at least as many entries.
			// Converted ids, JNDI names, URLs, SQL ids and charsets are written back into the
			// caller's arrays.
			for (int i = 0; i < connIdArr.length; i++) {

				connIdArr[i] = StrUtil.convertCharSet(connIdArr[i], baseCharset,
						osCharset);

				jndiArr[i] = StrUtil.convertCharSet(jndiArr[i], baseCharset,
						osCharset);

				dbUrlArr[i] = StrUtil.convertCharSet(dbUrlArr[i], baseCharset,
						osCharset);

				// Only adjacent entries share a connection: ids A, A, B, A open three connections.
				// An empty id at index 0 matches the initial preConnId, so no connection is opened
				// for it.
				if (!connIdArr[i].equals(preConnId)) {
					if (conn != null)
						conn.close();
					if (connArr != null && connArr[i] != null)
						conn = connArr[i];
					else
						conn = dbConnection(jndiArr[i], dbUrlArr[i]);

					// The loop continues with a null connection. makeData then fails for this
					// entry too, but its ER0405 is hidden because ER0407 is kept first.
					if (conn == null)
						errorMessage = makeErrorMsg(errorMessage, "ER0407#Can't connect "
								+ jndiArr[i] + " through " + conntype);

					preConnId = connIdArr[i];
				}

				String sql = sqlClauseArr[i];

				// Unicode escapes are undone before gzip inflation. A failure is rethrown, so the
				// outer catch records ER0408 and skips the remaining entries.
				if (isDeflater) {
					String backUnicodeChange = UnicodeFormatter
							.loadConvert(sql);
					try {
						sql = inflateString(backUnicodeChange);
					} catch (Exception e) {
						e.printStackTrace();
						throw e;
					}
				} else
					sql = StrUtil.convertCharSet(sql, baseCharset, osCharset);

				sqlIdArr[i] = StrUtil.convertCharSet(sqlIdArr[i], baseCharset,
						osCharset);

				baseCharsetArr[i] = StrUtil.convertCharSet(baseCharsetArr[i],
						baseCharset, osCharset);

				errorMessage = makeErrorMsg(errorMessage, makeData(conn, typeArr[i], sqlIdArr[i], sql, baseCharsetArr[i], sbData));
			}
		} catch (Exception e) {
			// Data appended for earlier entries is still returned.
			errorMessage = makeErrorMsg(errorMessage, "ER0408#There are some problems in Result");

		} finally {
			// Caller-supplied connections are closed and removed from the array. Close errors are
			// ignored, including for connections already closed when the id changed.
			if (connArr != null)
				for (int i = 0; i < connArr.length; i++) {
					if (connArr[i] != null) {
						try {
							connArr[i].close();
							connArr[i] = null;
						} catch (Exception ex) {
						}
					}
				}
			if (conn != null) {
				try {
					conn.close();
					conn = null;
				} catch (Exception ex) {
				}
			}
		}

		String resultStr = sbData.toString().trim();
		
		// Output that is empty overall, for example a batch of only prehandle statements, is still
		// reported as ER0408.
		if(resultStr == null || resultStr.length() == 0)
			errorMessage = makeErrorMsg(errorMessage, "ER0408#There are some problems in Result");
		
		if (errorMessage != null && !errorMessage.equals("")) {
			System.out.println(errorMessage);
		}
		// No separator is added: an error gives text like "ER0405#There are some problems in sql
		// q1#q1#\"\"".
		String result = errorMessage + resultStr;

		return new BufferedReader(new StringReader(result));
	}

	private static String getLoadType() {
		String loadType = "nonCache";

		try {
			Properties prop = new Properties();
			FileInputStream fs = new FileInputStream(property);
			prop.load(fs);
			fs.close();

			if (fs != null) {
				loadType = prop.getProperty("loadtype", loadType);
			}
		} catch (Exception e) {
			System.out.println(e.toString());
		}

		return loadType;
	}

	private static void setProperty() {
		setProperty(null);
	}

	/**
	 * The path is taken only from a non-null homePath on the first call. Every later call reloads
	 * values from that same file.
	 */
	private static void setProperty(String homePath) {
		if (!checkFlag) {
			if (homePath != null) {
				property = new File(homePath + "/./config.properties");
				checkFlag = true;
			}
		}

		// Defaults apply only when the file cannot be read. Keys read without a default become
		// null when absent, and a missing commLang or isDeflater throws inside its own try,
		// leaving the flag false.
		String osCS = "KSC5601";
		String baseCS = "KSC5601";
		String loadType = "nonCache";
		String type = "nonlookup";
		String drivers = "";
		String dbUrl = "";
		String userID = "";
		String passwd = "";
		String dbVendor = "";
		boolean isUTF8Flag = false;
		boolean isDeflateFlag = false;
		String rowDimStr = "^n";
		String colDimStr = "^t";

		try {
			Properties prop = new Properties();
			FileInputStream fs = new FileInputStream(property);
			prop.load(fs);
			fs.close();

			if (fs != null) {
				try {
					osCS = prop.getProperty("osCharset");
				} catch (Exception e1) {
				}

				try {
					baseCS = prop.getProperty("baseCharset");
				} catch (Exception e) {
				}

				try {
					type = prop.getProperty("type", type);
				} catch (Exception e) {
				}

				try {
					loadType = prop.getProperty("loadtype", loadType);
				} catch (Exception e) {
				}

				try {
					drivers = prop.getProperty("driver");
				} catch (Exception e) {
				}

				try {
					dbUrl = prop.getProperty("dburl");
				} catch (Exception e) {
				}

				try {
					userID = prop.getProperty("userid");
				} catch (Exception e) {
				}

				try {
					passwd = prop.getProperty("pwd");
				} catch (Exception e) {
				}

				try {
					dbVendor = prop.getProperty("dbvendor");
				} catch (Exception e) {
				}

				try {
					isUTF8Flag = prop.getProperty("commLang")
							.equalsIgnoreCase("UTF8");
				} catch (Exception e) {
				}

				try {
					isDeflateFlag = prop.getProperty("isDeflater")
							.equalsIgnoreCase("true");
				} catch (Exception e) {
				}

				try {
					rowDimStr = prop.getProperty("rowdim");
				} catch (Exception e) {
				}

				try {
					colDimStr = prop.getProperty("coldim");
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
		}

		baseCharset = baseCS;
		osCharset = osCS;
		loadtype = loadType;
		conntype = type;
		driver = drivers;
		dburl = dbUrl;
		userid = userID;
		pwd = passwd;
		dbvendor = dbVendor;
		isUTF8 = isUTF8Flag;
		isDeflater = isDeflateFlag;
		// Null or empty delimiters fall back to the defaults before delimiter words are
		// translated.
		rowdim = getDelimiter((rowDimStr == null || rowDimStr.equals("")) ? "^n"
				: rowDimStr);
		coldim = getDelimiter((colDimStr == null || colDimStr.equals("")) ? "^t"
				: colDimStr);
	}// AFFECT ; baseCharset, osCharset, driver, dburl, userid, pwd

	/**
	 * Returns null on any failure, after printing the stack trace, and also for an unrecognised
	 * connection type.
	 */
	private static Connection dbConnection(String jndiName, String url) {
		Connection conn = null;

		try {
			// A non-empty URL always uses the fixed driver class and connects without credentials,
			// whatever conntype says.
			if (url != null && !url.equals("")) {
				Class.forName("icm.jdbc.driver.ICMDriver");
				conn = DriverManager.getConnection(url);
			} else {
				Context ctx = null;

				if (conntype.equalsIgnoreCase("lookup")
						|| conntype.equalsIgnoreCase("nonlookup")) {
					if (conntype.equalsIgnoreCase("lookup"))
						ctx = (Context) new InitialContext()
								.lookup("java:comp/env");
					else
						ctx = new InitialContext();

					conn = ((DataSource) ctx.lookup(jndiName)).getConnection();
				} else if (conntype.equals("direct")) {
					Class.forName(driver);
					url = dburl;

					// For the domino vendor, the JNDI name is used as the connection URL instead
					// of dburl.
					if (dbvendor != null && dbvendor.equalsIgnoreCase("domino"))
						url = jndiName;

					conn = DriverManager.getConnection(url, userid, pwd);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return conn;
	}

	/**
	 * Taking the characters as ISO-8859-1 maps each one (0 to 255) to a single byte. The bytes are
	 * gunzipped one at a time, and the result is decoded with the platform default charset.
	 */
	private static String inflateString(String zindata) throws IOException {
		// gzip으로 압축된 문자열을 푼다
		byte[] buf = new byte[1];
		byte[] sourceFromActiveX = zindata.getBytes("ISO-8859-1");

		ByteArrayInputStream bais = new ByteArrayInputStream(sourceFromActiveX);
		GZIPInputStream z = new GZIPInputStream(bais);
		ByteArrayOutputStream sout = new ByteArrayOutputStream();

		while (z.read(buf) > -1) {
			sout.write(buf);
		}

		return sout.toString();
	}

	private static String makeData(Connection conn, String type, String sqlID,
			String sql, String baseCharset, StringBuffer sbData) {
		String errorMsg = "";
		JDFStatement stmt = null;
		JDFResultSet rs = null;
		ResultSetMetaData rsmd = null;
		StringBuffer sb = new StringBuffer();
		int rsCount = 0;
		String rsStr = "";

		try {
			// Token 0 is the SQL, then type and value tokens alternate. "SELECT * FROM t WHERE a=?
			// AND b=?#STRING#x#NUMBER#5" gives types [STRING, NUMBER] and values [x, 5].
			StringTokenizer parseSQL = new StringTokenizer(sql, "#");
			Vector vParam = new Vector();
			Vector vType = new Vector();
			int totalToken = parseSQL.countTokens();

			for (int i = 0; i < totalToken; i++) {
				String temToken = parseSQL.nextToken();

				if (i == 0) {
					sql = temToken;
				} else if (i % 2 == 1) {
					vType.add(temToken);
				} else if (i % 2 == 0) {
					vParam.add(temToken);
				}
			}

			stmt = new JDFStatement(conn, sql, baseCharset, osCharset);

			int prepareIndex = 1;
			// The loop is bounded by the value count, so a trailing type with no value is ignored.
			for (int i = 0; i < vParam.size(); i++) {
				JDFCallableStatement callStmt = stmt.getJDFCallableStatement();

				if (callStmt != null) {

					// Indexes for which checkPreSetObject returns true are skipped, so the values
					// fill the remaining positions in order.
					while (callStmt.checkPreSetObject(prepareIndex))
						prepareIndex++;

					stmt.setObject(prepareIndex++, getValue((String) vType
									.get(i), (String) vParam.get(i)));
				} else {
					stmt.setObject(i + 1, getValue((String) vType.get(i),
									(String) vParam.get(i)));
				}
			}

			// Prehandle statements are executed but add nothing to the output. Any other type
			// except sql is neither executed nor adds output.
			if (type.equals("prehandle")) {
				stmt.execute();
			} else if (type.equals("sql")) {
				rs = new JDFResultSet(stmt, baseCharset, osCharset);
				rsmd = rs.getMetaData();
				// Every value is followed by coldim, including the last one in a row, and every
				// row by rowdim. With the defaults, rows (a, b) and (c, d) give
				// #q1#"a^tb^t^nc^td^t^n".
				sb.append("#" + sqlID + "#\"");
				rsCount = rsmd.getColumnCount();
				String rsLongStr = null;
				while (rs.next()) {
					for (int i = 1; i <= rsCount; i++) {
						rsStr = null;
						rsLongStr = null;
						switch (rsmd.getColumnType(i)) {
						case Types.CLOB:
							Clob clob = rs.getClob(i);
							StringBuffer strOut = new StringBuffer();
							if (clob != null) {
								Reader is = clob.getCharacterStream();
								char[] buffer = new char[10240];
								for (int length = 0; (length = is.read(buffer)) != -1;) {
									strOut.append(buffer, 0, length);
								}

								is.close();
								rsLongStr = strOut.toString();
							} else {
								rsLongStr = null;
							}
							break;
						case Types.BLOB:
							Blob blob = rs.getBlob(i);
							if (blob != null) {
								InputStream bis = blob.getBinaryStream();
								ByteArrayOutputStream out = new ByteArrayOutputStream();

								byte[] buffer = new byte[10240];
								for (int length = 0; (length = bis.read(buffer)) != -1;)
									out.write(buffer, 0, length);

								out.close();
								bis.close();

								// Mapping through ISO-8859-1 turns each byte into one character
								// before escaping, so the binary content is carried inside the
								// UBI^BLOB tags.
								rsLongStr = "<UBI^BLOB>"
										+ UnicodeFormatter.saveConvert(
												new String(out.toByteArray(),
														"ISO-8859-1"), true)
										+ "</UBI^BLOB>";
							} else {
								rsLongStr = null;
							}
							break;
						case Types.LONGVARBINARY:
							try {
								InputStream bis = rs.getBinaryStream(i);
								if (bis != null) {
									ByteArrayOutputStream out = new ByteArrayOutputStream();

									byte[] buffer = new byte[10240];
									for (int length = 0; (length = bis
											.read(buffer)) != -1;) {
										out.write(buffer, 0, length);
									}

									out.close();
									bis.close();

									rsLongStr = "<UBI^BLOB>"
											+ UnicodeFormatter
													.saveConvert(
															new String( out.toByteArray(),"ISO-8859-1"), true) + "</UBI^BLOB>";

								} else {
									rsLongStr = null;
								}
							} catch (Exception e) {
								e.printStackTrace();
								throw e;
							}
							break;
						default:
							rsStr = rs.getString(i);
							rsLongStr = null;
							break;
						}

						if (rsLongStr != null) {
							rsStr = rsLongStr;
						}

						// A SQL NULL is written the same way as an empty string.
						if (rsStr == null)
							rsStr = "";

						sb.append(rsStr);
						sb.append(coldim);
					}
					sb.append(rowdim);
				}
				sb.append("\"");
				rsStr = sb.toString();

				// With commLang UTF8, the whole block, including the id and quotes, is escaped.
				if (isUTF8)
					rsStr = UnicodeFormatter.saveConvert(rsStr, true);

			}
		} catch (Exception e2) {
			errorMsg = makeErrorMsg(errorMsg,
					"ER0405#There are some problems in sql " + sqlID);

			// A failed query still emits an empty block under its id, so the client sees every
			// requested id.
			if (type.equals("sql")) {
				rsStr = "#" + sqlID + "#\"\"";
			}
		} finally {
			if (rs != null) {
				try {
					rs.close();
					rs = null;
				} catch (Exception ex) {
				}
			}

			if (stmt != null) {
				try {
					stmt.close();
					stmt = null;
				} catch (Exception ex) {
				}
			}
		}
		// This append runs on success and on failure alike.
		sbData.append(rsStr);

		return errorMsg;
	}

	/**
	 * Matches type names ignoring case; unknown types pass the raw string through. Parse failures
	 * fall back: NUMBER to 0, DATE to 1900-01-01, DATETIME to 1900-01-01 00:00:00. A null key
	 * throws from both branches.
	 */
	public static Object getValue(String key, String code) {
		try {
			if (key.equalsIgnoreCase("STRING"))
				return code;
			else if (key.equalsIgnoreCase("NUMBER"))
				return new Double(code);
			else if (key.equalsIgnoreCase("DATE"))
				return Date.valueOf(code);
			else if (key.equalsIgnoreCase("DATETIME"))
				return Timestamp.valueOf(code);
			else
				return code;
		} catch (Exception e) {
			if (key.equalsIgnoreCase("STRING"))
				return code;
			else if (key.equalsIgnoreCase("NUMBER"))
				return new Double("0");
			else if (key.equalsIgnoreCase("DATE"))
				return Date.valueOf("1900-01-01");
			else if (key.equalsIgnoreCase("DATETIME"))
				return Timestamp.valueOf("1900-01-01 00:00:00.0");
			else
				return code;
		}
	}

	// TAB, ENTER 등의 이름을 실제 제어문자로 변환
	public static String getDelimiter(String key) {
		
		// The words may be combined: "TABENTER" becomes a tab followed by a newline, while text
		// with no delimiter word, such as "^t", is returned unchanged.
		if (key.indexOf("TAB") != -1) {
			key = Convert.replace(key, "TAB", "\t");
		}

		if (key.indexOf("ENTER") != -1) {
			key = Convert.replace(key, "ENTER", "\n");
		}

		if (key.indexOf("BACKSPACE") != -1) {
			key = Convert.replace(key, "BACKSPACE", "\b");
		}

		if (key.indexOf("CARRIAGE-RETURN") != -1) {
			key = Convert.replace(key, "CARRIAGE-RETURN", "\r");
		}

		if (key.indexOf("FORM-FEED") != -1) {
			key = Convert.replace(key, "FORM-FEED", "\f");
		}

		return key;
	}

	/**
	 * ("", "A") gives "A", and ("A", "B") gives "A". A null first argument throws.
	 */
	public static String makeErrorMsg(String errMsg, String newErrMsg) {

		// 맨처음 에러메세지만 유지한다
		if (errMsg.equals(""))
			errMsg = newErrMsg;

		return errMsg;
	}
	/** }***********************************************************************************************) */
	/** UbiReport Gateway 부분 < 동적개체 parameter 넘기고 받아오기 >[END] } */
	/** }***********************************************************************************************) */
}
