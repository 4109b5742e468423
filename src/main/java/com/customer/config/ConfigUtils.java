/*
 * Reads config.properties from the context class loader once, when the class initializes, and
 * exposes each value through a static getter. An IOException is printed, and any field not yet
 * read keeps its default of null or false. loadConfigProperties can be called again to reload the
 * values.
 */
package com.customer.config;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class ConfigUtils {
	private static String url;
	private static String privilegeInterface;
	private static String userInterface;
	private static boolean encryptEnable;
	private static String secretKey;
	static {
		loadConfigProperties();
	}
	
	public static void loadConfigProperties() {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		InputStream in = null;
		try {
			in = loader.getResource("config.properties").openStream();
			Properties p = new Properties();
			p.load(in);
			url = p.getProperty("url");
			privilegeInterface = p.getProperty("privilegeInterface");
			userInterface = p.getProperty("userInterface");
			// A missing encryptEnable entry defaults to true, and any value other than true
			// (ignoring case) gives false.
			encryptEnable = Boolean.parseBoolean(p.getProperty("encryptEnable", "true"));
			secretKey = p.getProperty("secretKey");
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public static String getUrl() {
		return url;
	}
	
	public static String getPrivilegeInterface() {
		return privilegeInterface;
	}
	
	public static boolean isEncryptEnable() {
		return encryptEnable;
	}
	
	public static String getUserInterface() {
		return userInterface;
	}
	
	public static String getSecretKey() {
		return secretKey;
	}
	
}
