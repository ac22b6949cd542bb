/*
 * Loads pccis.properties from the classpath once, when the class is first used, and serves its
 * values through static getters that every handler reads per request. The same static block also
 * creates the markups and image stamp folders, so both exist before any handler writes into them.
 * A resource that cannot be read makes class initialization fail with an UncheckedIOException.
 */
package com.wellaza.pccis.sample.core;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

public class ApplicationConfig {
	private static final Properties settings = new Properties();

	static {
		try (InputStream inputStream = ApplicationConfig.class.getResourceAsStream("/pccis.properties")) {
			settings.load(inputStream);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		// The folders are there before the first markup or image stamp is saved
		new File(getMarkupsFolder()).mkdirs();
		new File(getImageStampFolder()).mkdirs();
	}

	public static String getImagingService() {
		return settings.getProperty("imagingService");
	}

	public static String getImagingServiceV2() {
		return settings.getProperty("imagingServiceV2");
	}

	public static String getApiKey() {
		return settings.getProperty("apiKey");
	}

	public static String getMarkupsFolder() {
		return settings.getProperty("markupsFolder");
	}

	public static String getImageStampFolder() {
		return settings.getProperty("imageStampFolder");
	}

	/**
	 * Canonicalizes both paths, which resolves dot segments and links, and accepts only a path
	 * strictly below the markups folder. With folder /data/m, the path /data/m/a.xml passes, while
	 * /data/m itself and /data/m/../x fail. Path.startsWith compares whole name elements, so
	 * /data/mx is not counted as inside /data/m.
	 */
	public static boolean isFileSafeToOpen(String path) throws IOException {
		File folder = new File(getMarkupsFolder()).getCanonicalFile();
		File file = new File(path).getCanonicalFile();
		return file.toPath().startsWith(folder.toPath()) && !file.equals(folder);
	}
}
