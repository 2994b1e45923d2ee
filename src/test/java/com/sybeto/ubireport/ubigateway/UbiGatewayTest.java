/*
 * Exercises UbiGatewayResult.getReportData and UbiGatewayForm.getJrfFileInfo end to end against H2
 * in-memory databases. Each test rewrites config.properties in the gateway directory, runs type,
 * id, sql triples and compares the whole reply text. A reply reads as #id#"rows", with a tab after
 * each column and a newline after each row, and an ER code and message come first when something
 * fails. A JNDI context bound once before all tests and H2 Java functions used as stored
 * procedures support the connection and call tests.
 */
package com.sybeto.ubireport.ubigateway;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sybeto.jdf.util.UnicodeFormatter;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.zip.GZIPOutputStream;

import javax.naming.Context;
import javax.naming.InitialContext;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class UbiGatewayTest {

	// getReportData의 첫 호출이 JVM 전체의 gateway 경로를 정한다
	static final Path GATEWAY = Path.of("target/test-gateway");

	/**
	 * The subcontexts and data source are made only when the root context lists nothing, so a
	 * second run in the same JVM does not bind again.
	 */
	@BeforeAll
	static void bindDataSource() throws Exception {
		System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "org.apache.naming.java.javaURLContextFactory");
		System.setProperty(Context.URL_PKG_PREFIXES, "org.apache.naming");
		Context ctx = new InitialContext();
		if (!ctx.list("").hasMore()) {
			ctx.createSubcontext("java:comp");
			ctx.createSubcontext("java:comp/env");
			ctx.createSubcontext("java:comp/env/jdbc");
			JdbcDataSource ds = new JdbcDataSource();
			ds.setURL("jdbc:h2:mem:jndi");
			ctx.bind("java:comp/env/jdbc/gw", ds);
		}
		Files.createDirectories(GATEWAY);
	}

	// 배포된 config.properties 뒤에 settings를 덧붙인다
	static void config(String... settings) throws Exception {
		// Each call rewrites the whole file, so settings from an earlier test never carry over.
		Files.writeString(GATEWAY.resolve("config.properties"),
				Files.readString(Path.of("gateway/config.properties")) + String.join("\n", settings));
	}

	/**
	 * Builds the parallel arrays getReportData takes, one slot per triple, all sharing conn, url
	 * and jndi with connection id conn and an empty charset; six strings, for example, make two
	 * slots.
	 */
	static String report(Connection conn, String url, String jndi, String... triples) throws Exception {
		int count = triples.length / 3;
		String[] connIds = new String[count], urls = new String[count], charsets = new String[count],
				types = new String[count], ids = new String[count], sqls = new String[count], jndis = new String[count];
		Arrays.fill(connIds, "conn");
		Arrays.fill(urls, url);
		Arrays.fill(charsets, "");
		Arrays.fill(jndis, jndi);
		for (int i = 0; i < count; i++) {
			types[i] = triples[i * 3];
			ids[i] = triples[i * 3 + 1];
			sqls[i] = triples[i * 3 + 2];
		}
		Connection[] conns = new Connection[count];
		Arrays.fill(conns, conn);
		return GatewayPage.read(UbiGatewayResult.getReportData(conns, new String[count], connIds, urls, charsets, types, sqls, ids,
				jndis, GATEWAY.toString()));
	}

	@Test
	void prehandleFillsTableThatQueryReads() throws Exception {
		config();
		// The text after the INSERT lists # separated type and value pairs for its three ? marks,
		// an empty string among them, and both the empty and the NULL values come out as empty
		// fields.
		assertEquals("#q1#\"1\t\t2026-12-17\t\n2\t\t\t\n\"", report(null, "", "",
				"prehandle", "p1", "CREATE TABLE T(ID INT, NAME VARCHAR(20), D DATE)",
				"prehandle", "p2", "INSERT INTO T VALUES (?, ?, ?), (2, NULL, NULL)#NUMBER#1#STRING##DATE#2026-12-17",
				"sql", "q1", "SELECT * FROM T ORDER BY ID"));
	}

	/**
	 * H2 runs this as the body of the ADD_NAME alias and passes its current connection as the
	 * first argument.
	 */
	public static int addName(Connection conn, String name) throws SQLException {
		try (PreparedStatement stmt = conn.prepareStatement("INSERT INTO NAMES VALUES (?)")) {
			stmt.setString(1, name);
			return stmt.executeUpdate();
		}
	}

	/**
	 * Body of NAMES_LIKE; H2 returns the rows of this result set as the procedure's result.
	 */
	public static ResultSet namesLike(Connection conn, String pattern) throws SQLException {
		PreparedStatement stmt = conn.prepareStatement("SELECT NAME FROM NAMES WHERE NAME LIKE ? ORDER BY NAME");
		stmt.setString(1, pattern);
		return stmt.executeQuery();
	}

	@Test
	void storedProcedures() throws Exception {
		config();
		String self = UbiGatewayTest.class.getName();
		// p5 adds ba through a call whose SQL starts with a return marker, and q1 calls NAMES_LIKE
		// with b%, so of ab, bb and ba only ba and bb come back, in sorted order.
		assertEquals("#q1#\"ba\t\nbb\t\n\"", report(null, "", "",
				"prehandle", "p1", "CREATE TABLE NAMES(NAME VARCHAR(20))",
				"prehandle", "p2", "CREATE ALIAS ADD_NAME FOR \"" + self + ".addName\"",
				"prehandle", "p3", "CREATE ALIAS NAMES_LIKE FOR \"" + self + ".namesLike\"",
				"prehandle", "p4", "INSERT INTO NAMES VALUES ('ab'), ('bb')",
				"prehandle", "p5", "{? = call ADD_NAME(?)}#STRING#ba",
				"sql", "q1", "{call NAMES_LIKE(?)}#STRING#b%"));
	}

	@Test
	void clobAndBlobColumns() throws Exception {
		config();
		// BLOB bytes appear between UBI^BLOB tags in saveConvert form, one character per byte,
		// while NULL CLOB and BLOB values give empty fields.
		assertEquals("#q1#\"long text\t<UBI^BLOB>A\\ \\u00FF</UBI^BLOB>\t\n\t\t\n\"", report(null, "", "",
				"prehandle", "p1", "CREATE TABLE L(ID INT, C CLOB, B BLOB)",
				"prehandle", "p2", "INSERT INTO L VALUES (1, 'long text', X'4120FF'), (2, NULL, NULL)",
				"sql", "q1", "SELECT C, B FROM L ORDER BY ID"));
	}

	@Test
	void escapedOutputAndCompressedInput() throws Exception {
		config("commLang=UTF8", "isDeflater=true");
		ByteArrayOutputStream zipped = new ByteArrayOutputStream();
		try (GZIPOutputStream out = new GZIPOutputStream(zipped)) {
			out.write("SELECT 'a b', CHAR(54620)".getBytes(StandardCharsets.US_ASCII));
		}
		String sql = UnicodeFormatter.saveConvert(zipped.toString(StandardCharsets.ISO_8859_1), true);
		assertEquals("#q1#\"a\\ b\\t\\uD55C\\t\\n\"", report(null, "", "", "sql", "q1", sql));
	}

	@Test
	void badSqlAnswersEmptyAndNextSqlStillRuns() throws Exception {
		config();
		// The failing q1 yields an ER0405 message naming it and an empty row block, and q2 still
		// answers.
		assertEquals("ER0405#There are some problems in sql q1#q1#\"\"#q2#\"1\t\n\"",
				report(null, "", "", "sql", "q1", "SELEC 1", "sql", "q2", "SELECT 1"));
	}

	@Test
	void switchingConnectionIdClosesThePreviousConnection() throws Exception {
		config();
		// a의 연결이 닫히면 mem DB가 사라져 b는 빈 DB를 본다
		String[] none = {"", ""};
		// Both slots have an empty URL and JNDI name, so both connect through config.properties,
		// and the count of 0 means b's query found no LEAK table.
		assertEquals("#q#\"0\t\n\"", GatewayPage.read(UbiGatewayResult.getReportData(null, new String[2],
				new String[] {"a", "b"}, none, none, new String[] {"prehandle", "sql"},
				new String[] {"CREATE TABLE LEAK(ID INT)", "SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME = 'LEAK'"},
				new String[] {"p", "q"}, none, GATEWAY.toString())));
	}

	@Test
	void configWithoutTypeAndLoadtypeUsesDefaults() throws Exception {
		// Blanks out the type and loadtype lines, yet a full JNDI name still reaches the database
		// bound in bindDataSource.
		Files.writeString(GATEWAY.resolve("config.properties"),
				Files.readString(Path.of("gateway/config.properties")).replaceAll("(?m)^(type|loadtype)=.*$", ""));
		// SELECT DATABASE() names the H2 database that answered, so JNDI, CALLER and ICM in these
		// tests show which connection was used.
		assertEquals("#q#\"JNDI\t\n\"", report(null, "", "java:comp/env/jdbc/gw", "sql", "q", "SELECT DATABASE()"));
	}

	@Test
	void callersConnectionIsUsedAndClosed() throws Exception {
		config();
		Connection conn = DriverManager.getConnection("jdbc:h2:mem:caller");
		assertEquals("#q#\"CALLER\t\n\"", report(conn, "", "", "sql", "q", "SELECT DATABASE()"));
		// The caller's connection is closed once getReportData returns.
		assertTrue(conn.isClosed());
	}

	@Test
	void callersDbUrlGoesThroughIcmDriver() throws Exception {
		config();
		// ICMDriver strips icm: and hands jdbc:h2:mem:icm on to H2.
		assertEquals("#q#\"ICM\t\n\"", report(null, "jdbc:icm:h2:mem:icm", "", "sql", "q", "SELECT DATABASE()"));
	}

	@Test
	void lookupFindsDataSourceUnderCompEnv() throws Exception {
		config("type=lookup");
		// With type=lookup the short name jdbc/gw is found under java:comp/env.
		assertEquals("#q#\"JNDI\t\n\"", report(null, "", "jdbc/gw", "sql", "q", "SELECT DATABASE()"));
	}

	@Test
	void nonlookupFindsDataSourceByName() throws Exception {
		config("type=nonlookup");
		// With type=nonlookup the full bound name is used as given.
		assertEquals("#q#\"JNDI\t\n\"", report(null, "", "java:comp/env/jdbc/gw", "sql", "q", "SELECT DATABASE()"));
	}

	@Test
	void unboundJndiNameCantConnect() throws Exception {
		config("type=nonlookup");
		// An unbound name yields ER0407 with that name and the type, and the query's block is
		// empty.
		assertEquals("ER0407#Can't connect jdbc/none through nonlookup#q#\"\"",
				report(null, "", "jdbc/none", "sql", "q", "SELECT 1"));
	}

	@Test
	void formIsRefusedWithoutAndWithLicense() throws Exception {
		config();
		Path license = GATEWAY.resolve("License.xml");
		Files.deleteIfExists(license);
		String comp = GATEWAY + "/component", jrf = GATEWAY + "/report.jrf";
		// With License.xml deleted the check reports a missing file; after any file is written it
		// reports ER0102, since the LicenseCheck on the class path refuses every licence.
		assertEquals("ER0101#License file not found", GatewayPage.read(UbiGatewayForm.getJrfFileInfo(comp, jrf, GATEWAY.toString())));
		Files.writeString(license, "<license/>");
		assertTrue(GatewayPage.read(UbiGatewayForm.getJrfFileInfo(comp, jrf, GATEWAY.toString())).startsWith("ER0102#License is not valid for "));
	}
}
