/*
 * Forwards an incoming servlet request to the remote imaging service over HttpURLConnection and
 * relays the answer, letting only whitelisted parts pass in each direction. Callers set the public
 * whitelist and fixed-header fields before calling invoke; the constructors set only the allowed
 * methods and the service version. On the way out, the path is encoded per segment, whitelisted
 * query parameters are re-encoded, and fixed headers are applied before whitelisted client
 * headers. A POST or PUT body is also copied. On the way back, the status, whitelisted headers and
 * then fixed headers are set, and the body is streamed only on 200. A rejected method or a dot
 * path segment throws to the caller, while failures inside the connection block become a bodiless
 * 500.
 */
package com.wellaza.pccis.sample.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.regex.Matcher;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ImagingServiceProxy extends Handler {
	public String serviceVersion = "V1";
	public String[] RequestTypeWhiteList;
	public String[] QueryParameterWhiteList;
	public String[] RequestHeaderWhiteList;
	public String[] ResponseHeaderWhiteList;
	public HashMap<String, String> RequestHeaders = new HashMap<String, String>();
	public HashMap<String, String> ResponseHeaders = new HashMap<String, String>();

	public ImagingServiceProxy(String serviceVersion) {
		this.RequestTypeWhiteList = new String[] { "GET", "POST" };
		// A null or empty argument keeps the default "V1".
		if (serviceVersion != null && serviceVersion.length() != 0)
			this.serviceVersion = serviceVersion;
	}

	public ImagingServiceProxy() {
		this.RequestTypeWhiteList = new String[] { "GET", "POST" };
	}

	@Override
	public void invoke(Matcher matcher, ServletContext application, HttpServletRequest requestFromClient, HttpServletResponse responseToClient) throws IOException, Exception {
		// A null whitelist turns the method check off; otherwise the match is exact and
		// case-sensitive.
		if (this.RequestTypeWhiteList != null) {
			Boolean requestIsAcceptable = false;

			for (String type : this.RequestTypeWhiteList) {
				if (requestFromClient.getMethod().equals(type)) {
					requestIsAcceptable = true;
					break;
				}
			}

			if (!requestIsAcceptable) {
				throw new Exception("The request type is not acceptable.");
			}
		}

		String imagingServiceUri;
		String servicePath = encodePath(requestFromClient.getPathInfo());
		// Only the exact lowercase "v2" selects the V2 base, so the default "V1" and any other
		// value use the V1 base.
		if (this.serviceVersion.equals("v2")) {
			imagingServiceUri = ApplicationConfig.getImagingServiceV2() + servicePath;
		} else {
			imagingServiceUri = ApplicationConfig.getImagingService() + servicePath;
		}
		String queryParameters = "";

		// Parameters appear in whitelist order and only when present; with whitelist {"a","b"} and
		// only b=x sent, the query is "b=x"; values are encoded, keys are not.
		if (this.QueryParameterWhiteList != null) {
			for (String key : this.QueryParameterWhiteList) {
				String data = requestFromClient.getParameter(key);
				if (data != null) {
					if (!Utils.isEmpty(queryParameters)) {
						queryParameters += "&";
					}

					queryParameters += key + "=" + URLEncoder.encode(data, "UTF-8");
				}
			}
		}

		if (!Utils.isEmpty(queryParameters)) {
			imagingServiceUri += "?" + queryParameters;
		}

		try {
			URL url = new URL(imagingServiceUri);
			HttpURLConnection requestToImagingService = (HttpURLConnection) url.openConnection();
			requestToImagingService.setRequestProperty("Acs-Api-Key", ApplicationConfig.getApiKey());
			requestToImagingService.setRequestMethod(requestFromClient.getMethod());
			requestToImagingService.setDoInput(true);

			// Fixed headers go first, so a whitelisted client header of the same name replaces
			// them.
			for (String key : this.RequestHeaders.keySet()) {
				requestToImagingService.setRequestProperty(key, this.RequestHeaders.get(key));
			}

			if (this.RequestHeaderWhiteList != null) {
				for (String key : this.RequestHeaderWhiteList) {
					String data = requestFromClient.getHeader(key);
					if (data != null) {
						requestToImagingService.setRequestProperty(key, data);
					}
				}
			}
			// With the default whitelist PUT never reaches here; it needs a caller-supplied
			// whitelist.
			if (requestFromClient.getMethod().equals("POST") || requestFromClient.getMethod().equals("PUT")) {
				requestToImagingService.setDoOutput(true);
				CopyUtils.copyBytes(requestFromClient.getInputStream(), requestToImagingService.getOutputStream());
			}
			Integer statusCode = requestToImagingService.getResponseCode();
			if (statusCode==0)
			{
				statusCode = HttpURLConnection.HTTP_OK;				
			}
			responseToClient.setStatus(statusCode);					
			
			// Fixed ResponseHeaders are applied after these, so they override upstream values of
			// the same name.
			if (this.ResponseHeaderWhiteList != null) {
				for (String key : this.ResponseHeaderWhiteList) {
					String data = requestToImagingService.getHeaderField(key);
					if (data != null) {
						responseToClient.setHeader(key, data);
					}
				}
			}			

			for (String key : this.ResponseHeaders.keySet()) {
				responseToClient.setHeader(key, this.ResponseHeaders.get(key));
			}

			// Any other status sends only the status and headers, which also avoids
			// getInputStream, as it throws on error statuses.
			if (statusCode == HttpURLConnection.HTTP_OK){
				OutputStream outputStream = responseToClient.getOutputStream();
				InputStream inputStream = requestToImagingService.getInputStream();
				try {
					CopyUtils.copyBytes(inputStream, outputStream);
				} finally {
					inputStream.close();
				}
				outputStream.close();	
			}					
		} catch (Exception e) {
			// Headers set before the failure may already be on the response.
			responseToClient.setStatus(HttpURLConnection.HTTP_INTERNAL_ERROR);
		}

	}

	/**
	 * Splits with limit -1 so empty segments are kept, rejects "." and "..", and encodes each
	 * segment; URLEncoder writes spaces as "+", so they become "%20", e.g. "/a b/c" gives "", "a
	 * b", "c" and then "/a%20b/c". A null path returns null.
	 */
	private static String encodePath(String path) throws Exception {
		if (path == null) {
			return null;
		}
		StringBuilder encoded = new StringBuilder();
		String[] segments = path.split("/", -1);
		for (int i = 0; i < segments.length; i++) {
			String segment = segments[i];
			if (segment.equals(".") || segment.equals("..")) {
				throw new Exception("The request path is not acceptable.");
			}
			if (i > 0) {
				encoded.append('/');
			}
			encoded.append(URLEncoder.encode(segment, "UTF-8").replace("+", "%20"));
		}
		return encoded.toString();
	}
}
