/*
 * Registers fixed path patterns with handler instances at init and, for each request, walks them
 * in registration order until one matches the whole path info. Each handler instance is created
 * once and shared by all requests, so handlers must not keep per-request state in fields. A
 * handler's exception is wrapped in a ServletException, and a path that no route matches gets a
 * 404.
 */
package com.wellaza.pccis.sample.core;

import com.wellaza.pccis.sample.html5.AnnotationList;
import com.wellaza.pccis.sample.html5.ContentConversion;
import com.wellaza.pccis.sample.html5.HttpDocumentArt;
import com.wellaza.pccis.sample.html5.ImageStamp;
import com.wellaza.pccis.sample.html5.Workfile;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

// Hands each request, whatever its method, to the handler whose route matches the whole path
public class HandlerServlet extends HttpServlet {
	/**
	 * LinkedHashMap keeps insertion order, so the first registered matching pattern wins; the map
	 * is filled only in init and is only read afterwards.
	 */
	private final Map<Pattern, Handler> routes = new LinkedHashMap<Pattern, Handler>();

	@Override
	public void init() {
		route("/html5/ContentConversion", new ContentConversion());
		// The capture group takes one path segment with no slash: /WorkFile/abc gives group 1 =
		// abc, while /WorkFile/a/b matches nothing and ends in a 404.
		route("/WorkFile/([^/]+)", new Workfile());
		route("/ImageStamp/([^/]+)", new ImageStamp());
		route("/html5/AnnotationList", new AnnotationList());
		route("/html5/HttpDocumentArt", new HttpDocumentArt());
		route("/html5/HttpListMarkup", new com.wellaza.pccis.sample.html5.HttpListMarkup());
		route("/html5/HttpSaveDocument", new com.wellaza.pccis.sample.html5.HttpSaveDocument());
		route("/html5/HttpSaveMarkup", new com.wellaza.pccis.sample.html5.HttpSaveMarkup());
		route("/flash/HttpListMarkup", new com.wellaza.pccis.sample.flash.HttpListMarkup());
		route("/flash/HttpOpenMarkup", new com.wellaza.pccis.sample.flash.HttpOpenMarkup());
		route("/flash/HttpSaveDocument", new com.wellaza.pccis.sample.flash.HttpSaveDocument());
		route("/flash/HttpSaveMarkup", new com.wellaza.pccis.sample.flash.HttpSaveMarkup());
	}

	private void route(String regex, Handler handler) {
		routes.put(Pattern.compile(regex), handler);
	}

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// A request to the servlet root has no path info; the empty string then matches no route
		// and falls through to the 404.
		String path = request.getPathInfo() == null ? "" : request.getPathInfo();
		for (Map.Entry<Pattern, Handler> route : routes.entrySet()) {
			Matcher matcher = route.getKey().matcher(path);
			// matches() must cover the entire path, so /html5/AnnotationListX does not reach the
			// AnnotationList handler.
			if (matcher.matches()) {
				try {
					route.getValue().invoke(matcher, getServletContext(), request, response);
				} catch (Exception e) {
					throw new ServletException(e);
				}
				return;
			}
		}
		response.sendError(HttpServletResponse.SC_NOT_FOUND);
	}
}
