package com.sybeto.jdf.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

public class UtilTest {

	@Test
	void tokenizerKeepsEmptyTokens() {
		StringTokenizer tokens = new StringTokenizer("SQL#STRING##NUMBER#5#STRING#", "#");
		assertEquals(7, tokens.countTokens());
		StringBuffer seen = new StringBuffer();
		while (tokens.countTokens() > 0)
			seen.append(tokens.nextToken()).append('|');
		assertEquals("SQL|STRING||NUMBER|5|STRING||", seen.toString());
	}

	@Test
	void convertCharSetRedecodesUnlessCharsetsAreMissingOrEqual() throws Exception {
		String misread = new String("한글".getBytes("EUC-KR"), "ISO-8859-1");
		assertEquals("한글", StrUtil.convertCharSet(misread, "ISO-8859-1", "EUC-KR"));
		assertEquals(misread, StrUtil.convertCharSet(misread, "", "EUC-KR"));
		assertEquals(misread, StrUtil.convertCharSet(misread, "euc-kr", "EUC-KR"));
		assertNull(StrUtil.convertCharSet(null, "ISO-8859-1", "EUC-KR"));
	}

	@Test
	void escapesRoundTrip() {
		String s = "a b\\\t\n\r\f한\u0001";
		String escaped = UnicodeFormatter.saveConvert(s, true);
		assertEquals("a\\ b\\\\\\t\\n\\r\\f\\uD55C\\u0001", escaped);
		assertEquals("a b", UnicodeFormatter.saveConvert("a b", false));
		assertEquals(s, UnicodeFormatter.loadConvert(escaped));
	}
}
