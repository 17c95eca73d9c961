package com.bramedor.yy.util;

import org.apache.commons.codec.digest.DigestUtils;

public class AppPaths {

	/**
	 * Signs a request: the lower-case hex MD5 of its sign input, or null for null input.
	 */
	public static String signature(String input) {
		if (input == null) {
			return null;
		}
		return DigestUtils.md5Hex(input);
	}
}
