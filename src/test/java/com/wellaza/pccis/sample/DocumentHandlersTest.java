/*
 * Exercises the document endpoints over HTTP. Each test creates viewing sessions for a freshly
 * generated source file and checks the status codes, headers and bodies returned by the routes.
 * The source file is rewritten on every call, so tests do not rely on files left by other tests.
 */
package com.wellaza.pccis.sample;

import static com.wellaza.pccis.sample.WebApp.get;
import static com.wellaza.pccis.sample.WebApp.send;
import static com.wellaza.pccis.sample.WebApp.session;
import static com.wellaza.pccis.sample.WebApp.text;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

class DocumentHandlersTest {
	private static Path sourceDocument() throws Exception {
		// The bytes are i*7 truncated to a byte, giving non-text content. 3000 bytes span two full
		// 1024-byte copy chunks and a 952-byte tail.
		byte[] bytes = new byte[3000];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) (i * 7);
		}
		return Files.write(Paths.get("target/source.bin"), bytes);
	}

	@Test
	void sourceDocumentComesBackByteForByte() throws Exception {
		Path source = sourceDocument();
		String id = session(source);
		// The flash and html5 download routes must both return the file unchanged for the same
		// session.
		for (String part : new String[] { "flash", "html5" }) {
			HttpResponse<byte[]> document = get("/" + part + "/HttpSaveDocument?viewingSessionId=" + id);
			assertEquals(200, document.statusCode());
			assertArrayEquals(Files.readAllBytes(source), document.body());
		}
	}

	@Test
	void conversionIsStartedOnAWorkFileOfTheSource() throws Exception {
		Path source = sourceDocument();
		HttpResponse<byte[]> conversion = get("/html5/ContentConversion?viewingSessionId=" + session(source));
		assertEquals(200, conversion.statusCode());
		JsonNode process = new ObjectMapper().readTree(conversion.body());
		assertEquals("processing", process.path("state").asText());
		assertEquals("pdf", process.path("input").path("dest").path("format").asText());

		String fileId = process.path("input").path("src").path("fileId").asText();
		// The fileId reported by the conversion is fetched back through the WorkFile route, and
		// the query's filename must reappear in Content-Disposition.
		HttpResponse<byte[]> workFile = get("/WorkFile/" + fileId + "?ContentDispositionFilename=converted.pdf");
		assertEquals(200, workFile.statusCode());
		assertEquals("application/pdf", workFile.headers().firstValue("Content-Type").orElse(""));
		assertEquals("attachment; filename=\"converted.pdf\"", workFile.headers().firstValue("Content-Disposition").orElse(""));
		assertArrayEquals(Files.readAllBytes(source), workFile.body());

		// A PUT to the same route is answered with a 500 whose text refuses the request type.
		HttpResponse<byte[]> put = send("PUT", "/WorkFile/" + fileId, null, null);
		assertEquals(500, put.statusCode());
		assertTrue(text(put).contains("The request type is not acceptable."), text(put));
	}

	@Test
	void failuresAreAnswered() throws Exception {
		// An unknown work file gives 404, and a conversion request without viewingSessionId gives
		// 500. A path that matches no route gets 404 from the servlet itself.
		assertEquals(404, get("/WorkFile/unknown").statusCode());
		assertEquals(500, get("/html5/ContentConversion").statusCode());
		assertEquals(404, get("/html5/Unknown").statusCode());
	}
}
