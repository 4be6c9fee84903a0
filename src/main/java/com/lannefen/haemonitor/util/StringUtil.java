package com.lannefen.haemonitor.util;

public class StringUtil {

	/**
	 * Cuts the text to at most maxLength characters; a limit of 0 or less gives "".
	 */
	public static String truncateString(String text, int maxLength) {
		if (text.length() <= maxLength)
			return text;
		return text.substring(0, Math.max(maxLength, 0));
	}
}
