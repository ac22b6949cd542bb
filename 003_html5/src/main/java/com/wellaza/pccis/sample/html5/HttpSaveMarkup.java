package com.wellaza.pccis.sample.html5;

import com.wellaza.pccis.sample.core.ApplicationConfig;
import com.wellaza.pccis.sample.core.Handler;
import com.wellaza.pccis.sample.core.ViewingSessionProperties;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.regex.Matcher;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FilenameUtils;

public class HttpSaveMarkup extends Handler
{
	@Override
	public void invoke(Matcher topRegexMatch, ServletContext application, HttpServletRequest request,
			HttpServletResponse response) throws IOException 
	{
        try 
        {
			String viewingSessionId = "";
			String annotationName = "";
			String annotations = "";
			
			
			try {
				viewingSessionId = request.getParameter("fileName");
				// Keep only the name part so the markup cannot be written outside the markups folder
				annotationName = FilenameUtils.getName(request.getParameter("annotationName"));
				annotations = request.getParameter("annotations");
			} catch(Exception exc) {
				exc.printStackTrace();
			}
        	
			
        	
        	ObjectMapper objectMapper = new ObjectMapper();
	    	objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        	
	    	// Create a URL for the desired page
	    	URL url = new URL(String.format("%s/ViewingSession/e%s",
	       		ApplicationConfig.getImagingService(), viewingSessionId));
	    	
	        URLConnection connection = url.openConnection();
	        
	        InputStream inputStream = connection.getInputStream();
	        ViewingSessionProperties viewingSessionProperties = objectMapper.readValue(inputStream, ViewingSessionProperties.class);
	        inputStream.close();
	    	
	    	String filePath = ApplicationConfig.getMarkupsFolder() +
					 viewingSessionProperties.origin.get("documentMarkupId") + "_" +
					 viewingSessionProperties.attachmentIndex + "_" + annotationName + ".xml";
    	
			BufferedWriter writer = new BufferedWriter(new FileWriter(filePath));
			
			writer.write(annotations);
			writer.close();
			
        
            response.setContentType("application/xml");
            PrintWriter out = response.getWriter();
            out.println("<root><saveAnnotationResponse saved='1'/></root>");
            out.close();
			
		} catch (Exception e) {
		    String msg = "Imaging Server Error: "+e.getMessage()+", <br/>";
            response.setContentType("text/plain");
            response.setStatus(500);
            response.getWriter().write(msg);
		}
	}
}
