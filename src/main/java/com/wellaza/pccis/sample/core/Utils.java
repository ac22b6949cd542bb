/*
 * Static helpers: a null-or-empty check, reading a whole stream as UTF-8 text, and a 32-character
 * lowercase hex MD5 of a string's UTF-8 bytes.
 */
package com.wellaza.pccis.sample.core;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;

public class Utils {
	public static boolean isEmpty(String value) {
		return value == null || value.isEmpty();
	}

	public static String convertStreamToString(InputStream inputStream) throws IOException {
		return IOUtils.toString(inputStream, StandardCharsets.UTF_8);
	}

	public static String getHashString(String value) {
		return DigestUtils.md5Hex(value);
	}
}
