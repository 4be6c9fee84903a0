package com.lannefen.codec;

/**
 * Base64 for the server calls; hands on to android.util.Base64, which takes the same flags.
 */
public class Base64 {

	public static String encodeToString(byte[] input, int flags) {
		return android.util.Base64.encodeToString(input, flags);
	}
}
