/*
 * Converts the source document of an existing viewing session to PDF through four sequential
 * imaging-service calls, each needing the previous result. It reads the session properties for the
 * document extension, then downloads the source file. It uploads that file as a work file to get a
 * fileId and affinity token. It then posts a conversion request carrying both to the V2 content
 * converters. On 200 the converter's JSON is relayed to the client. Any exception, including a
 * missing viewingSessionId reaching URLDecoder.decode as null, becomes a 500 with a plain-text
 * message.
 */
package com.wellaza.pccis.sample.html5;

import com.wellaza.pccis.sample.core.ApplicationConfig;
import com.wellaza.pccis.sample.core.CopyUtils;
import com.wellaza.pccis.sample.core.Handler;
import com.wellaza.pccis.sample.core.ViewingSessionProperties;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Map;
import java.util.regex.Matcher;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ContentConversion extends Handler {
	@Override
	public void invoke(Matcher matcher, ServletContext application, HttpServletRequest request, HttpServletResponse response) throws IOException {
		try {
			// Get the viewing session id from the query string
			String viewingSessionId = URLDecoder.decode(request.getParameter("viewingSessionId"), "UTF-8");

			// As a precaution, guard against path traversal attempt
			viewingSessionId = viewingSessionId.replace("..", "");
			// and keep it to one segment of the imaging service's path
			viewingSessionId = URLEncoder.encode(viewingSessionId, "UTF-8");

			ObjectMapper objectMapper = new ObjectMapper();
			// Jackson is made lenient
			objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

			// Get the file extension from the ViewingSession properties
			URL url = new URL(String.format("%s/ViewingSession/u%s", ApplicationConfig.getImagingService(), viewingSessionId));
			URLConnection connection = url.openConnection();
			connection.setRequestProperty("Acs-Api-Key", ApplicationConfig.getApiKey());

			InputStream inputStream = connection.getInputStream();
			// Properties the class does not declare are ignored because of the configuration
			// above.
			ViewingSessionProperties viewingSessionProperties = objectMapper.readValue(inputStream, ViewingSessionProperties.class);
			inputStream.close();
			// The extension is placed unencoded into the query string of the work file request.
			String documentExtension = viewingSessionProperties.documentExtension;

			// Get the source file from the original ViewingSession
			url = new URL(String.format("%s/ViewingSession/u%s/SourceFile", ApplicationConfig.getImagingService(), viewingSessionId));

			URLConnection connectionSourceFile = url.openConnection();
			connectionSourceFile.setRequestProperty("Acs-Api-Key", ApplicationConfig.getApiKey());

			// This download stream is copied straight into the work file upload below and closed
			// only after the upload's response is parsed.
			InputStream documentStream = connectionSourceFile.getInputStream();

			// Create a WorkFile (i.e. Document Original)
			url = new URL(String.format("%s/WorkFile?FileExtension=%s", ApplicationConfig.getImagingService(), documentExtension));
			HttpURLConnection connectionWorkFile = (HttpURLConnection) url.openConnection();
			connectionWorkFile.setRequestProperty("Acs-Api-Key", ApplicationConfig.getApiKey());
			connectionWorkFile.setRequestMethod("POST");
			connectionWorkFile.setDoOutput(true);

			OutputStream outputStreamWorkFile = connectionWorkFile.getOutputStream();
			CopyUtils.copyBytes(documentStream, outputStreamWorkFile);
			// Reading the response sends the upload; its JSON is parsed into a flat map of
			// strings.
			InputStream inputStreamWorkFile = connectionWorkFile.getInputStream();
			@SuppressWarnings("unchecked")
			Map<String, String> workFileData = (Map<String, String>) objectMapper.readValue(inputStreamWorkFile, Map.class);
			// A key absent from the response yields null.
			String fileId = workFileData.get("fileId");
			String affinityToken = workFileData.get("affinityToken");
			outputStreamWorkFile.close();
			documentStream.close();

			// Submit a conversion request to the Imaging Service
			url = new URL(String.format("%s/contentConverters", ApplicationConfig.getImagingServiceV2()));
			HttpURLConnection connectionConversion = (HttpURLConnection) url.openConnection();
			connectionConversion.setRequestProperty("Acs-Api-Key", ApplicationConfig.getApiKey());
			// The affinity token from the upload is sent with the conversion request.
			connectionConversion.setRequestProperty("Wellaza-Affinity-Token", affinityToken);
			connectionConversion.setRequestMethod("POST");
			connectionConversion.setDoOutput(true);
			connectionConversion.setRequestProperty("Content-Type", "application/json");			

			// Construct a JSON request body for the content conversion request.
			// We will convert the source file to a PDF.
			String requestBody = String.format("{\"input\":{\"src\":{\"fileId\":\"%s\"},\"dest\":{\"format\":\"pdf\"}}}", fileId);
			DataOutputStream outputStreamConversion = new DataOutputStream(connectionConversion.getOutputStream());
			// writeBytes emits one byte per char, keeping only its low eight bits.
			outputStreamConversion.writeBytes(requestBody);
			outputStreamConversion.close();

			InputStream inputStreamConversion = connectionConversion.getInputStream();

			// Wait and get the response
			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStreamConversion));
			String line;
			StringBuilder responseConversion = new StringBuilder();
			// readLine drops line terminators, so lines are rejoined with '\r' and the result ends
			// with a trailing '\r'.
			while ((line = reader.readLine()) != null) {
				responseConversion.append(line);
				responseConversion.append('\r');
			}
			reader.close();

			// Error statuses make getInputStream throw earlier, so in practice they end in the
			// catch block.
			Integer statusCode = connectionConversion.getResponseCode();
			
			response.setStatus(statusCode);
			// Other success codes send the status with no body.
			if (statusCode == HttpURLConnection.HTTP_OK)
			{
				response.setHeader("Content-Type", "application/json");
				DataOutputStream outputStreamResponse = new DataOutputStream(response.getOutputStream());
				outputStreamResponse.writeBytes(responseConversion.toString());
				outputStreamResponse.close();
			}
		} catch (Exception e) {
			String msg = "Imaging Server Error: " + e.getMessage() + ", <br/>";
			response.setContentType("text/plain");
			response.setStatus(HttpURLConnection.HTTP_INTERNAL_ERROR);
			response.getWriter().write(msg);
		}
	}
}
