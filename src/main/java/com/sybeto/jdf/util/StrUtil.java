/*
 * Re-encodes a string in one charset and decodes those bytes in another, returning it unchanged
 * when either charset is empty or both match.
 */
package com.sybeto.jdf.util;

import java.io.UnsupportedEncodingException;

public class StrUtil {

	// from charset의 byte로 되돌려 to charset으로 다시 읽는다
	public static String convertCharSet(String s, String from, String to)
			throws UnsupportedEncodingException {
		if (s == null || s.equals("") || from == null || from.equals("")
				|| to == null || to.equals("") || from.equalsIgnoreCase(to))
			return s;

		return new String(s.getBytes(from), to);
	}
}
