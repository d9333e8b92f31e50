package com.evvatia.common.configuration;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The maker's settings reader: getValueFor reads the classpath file integration.properties (a Java system property
 * with the same key wins), getErrorDescriptionFor reads the classpath file messages.properties.
 */
public final class PropertiesLoader {

	private static final Properties SETTINGS = load("integration.properties");
	private static final Properties MESSAGES = load("messages.properties");

	private PropertiesLoader() {
	}

	public static String getValueFor(String key) {
		return System.getProperty(key, SETTINGS.getProperty(key));
	}

	public static String getErrorDescriptionFor(String code) {
		return MESSAGES.getProperty(code);
	}

	private static Properties load(String name) {
		Properties properties = new Properties();
		InputStream inputStream = null;
		try {
			inputStream = PropertiesLoader.class.getClassLoader().getResourceAsStream(name);
			if (inputStream != null) {
				properties.load(inputStream);
			}
		} catch (IOException ioException) {
			throw new IllegalStateException("Unable to read " + name, ioException);
		} finally {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (IOException ioException) {
				// nothing more to do
			}
			inputStream = null;
		}
		return properties;
	}
}
