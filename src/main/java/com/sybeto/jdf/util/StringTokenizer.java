/*
 * Splits a string at any delimiter character in the constructor, keeping empty tokens, then hands
 * them out in order.
 */
package com.sybeto.jdf.util;

import java.util.Vector;

/** java.util.StringTokenizer와 같으나 빈 token도 남긴다 */
public class StringTokenizer {

	private Vector tokens = new Vector();

	private int next = 0;

	public StringTokenizer(String str, String delim) {
		int start = 0;
		for (int i = 0; i < str.length(); i++) {
			if (delim.indexOf(str.charAt(i)) != -1) {
				tokens.add(str.substring(start, i));
				start = i + 1;
			}
		}
		// The tail is always added, so "a#" gives two tokens and "" gives one empty token.
		tokens.add(str.substring(start));
	}

	public int countTokens() {
		return tokens.size() - next;
	}

	public String nextToken() {
		return (String) tokens.get(next++);
	}
}
