/*
 * A blank check: trim removes surrounding whitespace, so null, "" and " " all give false.
 */
package com.welmenia.util;

public class StringUtil {

	/**
	 * @param str
	 * @return false for null, empty or white space only
	 * */
	public static boolean isNotBlank(String str) {
		return str != null && str.trim().length() > 0;
	}

}
