/*
 * Streams a work file from the imaging service to the client by configuring an ImagingServiceProxy
 * and delegating to it. The proxy sends the affinity token as a fixed request header and forwards
 * only ContentDispositionFilename. It passes back selected response headers and forces a PDF
 * content type. The default constructor means the V1 base and only GET or POST. A rejected method
 * or dot path segment thrown by the proxy becomes a plain-text 500 here.
 */
package com.wellaza.pccis.sample.html5;

import com.wellaza.pccis.sample.core.Handler;
import com.wellaza.pccis.sample.core.ImagingServiceProxy;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.regex.Matcher;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Workfile extends Handler {
	@Override
	public void invoke(Matcher matcher, ServletContext application, HttpServletRequest request, HttpServletResponse response) throws IOException {
		try {
			// Get the affinity token (if any) from the query string
			String affinityToken = request.getParameter("affinityToken");

			// Use the ImagingServiceProxy to retrieve the work file
			ImagingServiceProxy imagingService = new ImagingServiceProxy();
			HashMap<String, String> requestHeaders = new HashMap<String, String>();
			// Stored even when the parameter is absent, in which case the value is null.
			requestHeaders.put("Wellaza-Affinity-Token", affinityToken);
			imagingService.RequestHeaders = requestHeaders;
			imagingService.QueryParameterWhiteList = new String[] { "ContentDispositionFilename" };
			imagingService.ResponseHeaderWhiteList = new String[] { "Content-Type", "Cache-Control", "Content-Disposition", "filename" };
			// Applied after the whitelisted headers, so it overrides any upstream Content-Type.
			imagingService.ResponseHeaders.put("Content-Type", "application/pdf");
			// The client's path info selects the work file path on the service.
			imagingService.invoke(matcher, application, request, response);
		} catch (Exception e) {
			String msg = "Imaging Server Error: " + e.getMessage() + ", <br/>";
			response.setContentType("text/plain");
			response.setStatus(HttpURLConnection.HTTP_INTERNAL_ERROR);
			response.getWriter().write(msg);
		}
	}
}
