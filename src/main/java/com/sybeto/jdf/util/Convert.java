/*
 * Replaces every literal occurrence of from in src with to.
 */
package com.sybeto.jdf.util;

public class Convert {

	public static String replace(String src, String from, String to) {
		return src.replace(from, to);
	}
}
