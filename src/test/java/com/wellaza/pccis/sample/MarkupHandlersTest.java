/*
 * Tests saving, listing and opening markups through both the flash and the html5 routes, and
 * document art through the html5 routes. It checks that a listing shows only files of the
 * requested session and that escaping is applied to names. It also checks that annotation names
 * leading out of the markups folder are refused.
 */
package com.wellaza.pccis.sample;

import static com.wellaza.pccis.sample.WebApp.get;
import static com.wellaza.pccis.sample.WebApp.isOpen;
import static com.wellaza.pccis.sample.WebApp.postForm;
import static com.wellaza.pccis.sample.WebApp.send;
import static com.wellaza.pccis.sample.WebApp.session;
import static com.wellaza.pccis.sample.WebApp.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wellaza.pccis.sample.core.ApplicationConfig;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

class MarkupHandlersTest {
	@Test
	void flashMarkupsAreSavedListedForTheirSessionAndOpened() throws Exception {
		// A second session is created so that its empty listing proves files are filtered by each
		// session's prefix.
		String id = session();
		String other = session();
		for (String name : new String[] { "first", "second" }) {
			// The form body is URL-encoded, so %3Cm%3E arrives as <m> and the saved file holds
			// <m>first</m>.
			HttpResponse<byte[]> saved = postForm("/flash/HttpSaveMarkup", "fileName=" + id + "&annotationName=" + name + "&annotations=%3Cm%3E" + name + "%3C%2Fm%3E");
			assertEquals("<root><saveAnnotationResponse saved='1'/></root>", text(saved).trim());
		}

		String list = text(get("/flash/HttpListMarkup?fileName=" + id));
		assertTrue(list.startsWith("<annotationFiles>") && list.endsWith("</annotationFiles>"), list);
		for (String name : new String[] { "first", "second" }) {
			// The expected name is doc, the session id, _0_, the annotation name and .xml,
			// matching the prefix the session reports.
			String file = "doc" + id + "_0_" + name + ".xml";
			assertTrue(list.contains("<annotation label='" + name + "' name='" + file + "' />"), list);
			assertEquals("<m>" + name + "</m>", text(get("/flash/HttpOpenMarkup?annotationName=" + file)));
		}
		assertEquals("<annotationFiles></annotationFiles>", text(get("/flash/HttpListMarkup?fileName=" + other)));
	}

	@Test
	void html5MarkupIsSavedAndListed() throws Exception {
		String id = session();
		assertEquals(200, postForm("/html5/HttpSaveMarkup", "fileName=" + id + "&annotationName=mine&annotations=%3Cm%2F%3E").statusCode());
		String file = "doc" + id + "_0_mine.xml";
		assertEquals("<annotationFiles><annotation label='mine' name='" + file + "' /></annotationFiles>", text(get("/html5/HttpListMarkup?fileName=" + id)));
		assertEquals("<m/>", Files.readString(Paths.get(ApplicationConfig.getMarkupsFolder(), file)));

		String other = session();
		// %27 is an apostrophe, and the listing must show it escaped as &apos; in both the label
		// and the file name.
		postForm("/html5/HttpSaveMarkup", "fileName=" + other + "&annotationName=Ann%27s&annotations=x");
		assertEquals("<annotationFiles><annotation label='Ann&apos;s' name='doc" + other + "_0_Ann&apos;s.xml' /></annotationFiles>",
				text(get("/html5/HttpListMarkup?fileName=" + other)));
	}

	@Test
	void documentArtIsPostedReadAndListed() throws Exception {
		String id = session();
		String art = "/html5/HttpDocumentArt?DocumentID=e" + id + "&AnnotationID=art1";
		// The é checks that non-ASCII text survives saving and reading document art.
		assertEquals(200, send("POST", art, "application/xml", "<art>é</art>").statusCode());
		assertEquals("<art>é</art>", text(get(art)));
		// The saved art file must not be held open after the write and the read.
		assertFalse(isOpen(Paths.get(ApplicationConfig.getMarkupsFolder(), "doc" + id + "_0_art1.xml")));
		assertEquals("{ \"annotationFiles\": [{\"ID\":\"1\",\"annotationName\":\"doc" + id + "_0_art1.xml\", \"annotationLabel\": \"art1\"}] }",
				text(get("/html5/AnnotationList?DocumentID=e" + id)));
	}

	@Test
	void annotationNamesThatLeaveTheMarkupsFolderAreRefused() throws Exception {
		String id = session();
		// The flash route answers 403, and no file may appear outside the markups folder.
		assertEquals(403, postForm("/flash/HttpSaveMarkup", "fileName=" + id + "&annotationName=/../../escaped&annotations=x").statusCode());
		assertFalse(Files.exists(Paths.get("target/escaped.xml")));
		// Opening a file outside the markups folder is refused with 403.
		assertEquals(403, get("/flash/HttpOpenMarkup?annotationName=../../pom.xml").statusCode());

		// The html5 route refuses the same kind of name with a 500 that carries the invalid-name
		// message.
		HttpResponse<byte[]> html5 = postForm("/html5/HttpSaveMarkup", "fileName=" + id + "&annotationName=../..&annotations=x");
		assertEquals(500, html5.statusCode());
		assertTrue(text(html5).contains("Invalid annotation name"), text(html5));
	}
}
