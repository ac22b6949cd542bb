/*
 * Checks the ImageStamp route on a small file written into the configured image stamp folder. With
 * format=image the file is served raw, with format=Base64 it is wrapped in JSON, and any other
 * format is refused.
 */
package com.wellaza.pccis.sample;

import static com.wellaza.pccis.sample.WebApp.get;
import static com.wellaza.pccis.sample.WebApp.isOpen;
import static com.wellaza.pccis.sample.WebApp.text;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wellaza.pccis.sample.core.ApplicationConfig;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.Test;

class ImageStampTest {
	/**
	 * Fixed stamp contents that the test compares byte for byte against the served body and the
	 * Base64 text.
	 */
	private static final byte[] stamp = { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', 0, (byte) 0xff };

	@Test
	void stampIsServedAsImageAndAsBase64() throws Exception {
		Path file = Files.write(Paths.get(ApplicationConfig.getImageStampFolder(), "stamp.png"), stamp);
		HttpResponse<byte[]> image = get("/ImageStamp/stamp.png?format=image");
		assertEquals("image/png", image.headers().firstValue("Content-Type").orElse(""));
		assertArrayEquals(stamp, image.body());

		String encoded = Base64.getEncoder().encodeToString(stamp);
		JsonNode json = new ObjectMapper().readTree(get("/ImageStamp/stamp.png?format=Base64").body());
		// The dataUrl keeps a space after data: exactly as expected, and dataHash is the MD5 hex
		// of the Base64 text, not of the raw bytes.
		assertEquals("data: image/png;base64," + encoded, json.path("dataUrl").asText());
		assertEquals(DigestUtils.md5Hex(encoded), json.path("dataHash").asText());
		// After both requests, the stamp file must no longer be held open.
		assertFalse(isOpen(file));
	}

	@Test
	void otherFormatsAreRefused() throws Exception {
		// An unsupported format is answered with a 500 whose text says the query parameter is not
		// valid.
		HttpResponse<byte[]> refused = get("/ImageStamp/stamp.png?format=svg");
		assertEquals(500, refused.statusCode());
		assertTrue(text(refused).contains("Query parameter is not valid"), text(refused));
	}
}
