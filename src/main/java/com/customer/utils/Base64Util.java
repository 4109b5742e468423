/*
 * Converts text to and from standard Base64 over its UTF-8 bytes.
 */
package com.customer.utils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class Base64Util {

	public static String Base64Encode(String str) {
		return Base64.getEncoder().encodeToString(str.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * 不是Base64的文本（被篡改或截断）解码为空串，由调用方按无效签名处理
	 */
	public static String Base64Decode(String str) {
		try {
			// Bytes that are not valid UTF-8 decode to replacement characters rather than an
			// error.
			return new String(Base64.getDecoder().decode(str), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return "";
		}
	}
}
