package com.sybeto.jdf.util;

/** java.util.Properties 파일의 escape 형식 */
public class UnicodeFormatter {

	/**
	 * ESCAPES and CONTROLS match by position, so index k of one maps to index k of the other.
	 */
	private static final String ESCAPES = "tnrf";

	private static final String CONTROLS = "\t\n\r\f";

	public static String saveConvert(String s, boolean escapeSpace) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			int escape = CONTROLS.indexOf(c);

			if (escape != -1)
				sb.append('\\').append(ESCAPES.charAt(escape));
			else if (c == '\\' || (c == ' ' && escapeSpace))
				sb.append('\\').append(c);
			else if (c < 0x20 || c > 0x7e)
				sb.append(String.format("\\u%04X", (int) c));
			else
				sb.append(c);
		}
		return sb.toString();
	}

	public static String loadConvert(String s) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);

			// A lone trailing backslash is kept as is.
			if (c != '\\' || i + 1 == s.length()) {
				sb.append(c);
				continue;
			}
			c = s.charAt(++i);
			if (c == 'u') {
				sb.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
				i += 4;
			} else if (ESCAPES.indexOf(c) != -1)
				sb.append(CONTROLS.charAt(ESCAPES.indexOf(c)));
			else
				sb.append(c);
		}
		return sb.toString();
	}
}
