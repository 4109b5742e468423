/*
 * Encrypts UTF-8 text with Triple DES under a text key and returns the ciphertext as uppercase hex
 * from byte2hex; any failure is rethrown as RuntimeException.
 */
package com.customer.security;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

public class DESUtils {

	/**
	 * 以24位密钥做三重DES(DESede)加密，返回十六进制表示的密文
	 */
	public static String encrypt(String data, String key) {
		try {
			// DESedeKeySpec uses only the first 24 bytes of the UTF-8 key; a shorter key throws
			// InvalidKeyException, which is wrapped below.
			DESedeKeySpec spec = new DESedeKeySpec(key.getBytes("UTF-8"));
			Cipher cipher = Cipher.getInstance("DESede");
			cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DESede").generateSecret(spec));
			return byte2hex(cipher.doFinal(data.getBytes("UTF-8")));
		} catch (Exception e) {
			throw new RuntimeException("三重DES加密失败", e);
		}
	}

	/**
	 * 字节数组转为十六进制字符串
	 */
	public static String byte2hex(byte[] b) {
		StringBuilder hs = new StringBuilder();
		for (int n = 0; n < b.length; n++) {
			// Masking turns the signed byte into 0..255, so -1 gives "ff"; a value below 16, such
			// as 10, gives "a" and is padded to "0a".
			String stmp = Integer.toHexString(b[n] & 0xFF);
			if (stmp.length() == 1) {
				hs.append('0');
			}
			hs.append(stmp);
		}
		return hs.toString().toUpperCase();
	}
}
