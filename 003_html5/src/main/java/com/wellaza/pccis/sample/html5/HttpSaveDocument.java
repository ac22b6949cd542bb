package com.wellaza.pccis.sample.html5;

import com.wellaza.pccis.sample.core.ApplicationConfig;
import com.wellaza.pccis.sample.core.CopyUtils;
import com.wellaza.pccis.sample.core.Handler;
import com.wellaza.pccis.sample.core.ViewingSessionProperties;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.regex.Matcher;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HttpSaveDocument extends Handler
{
    public String getPostData(HttpServletRequest request) throws IOException 
    {
		request.setCharacterEncoding("UTF-8");
        InputStream inputStream = request.getInputStream();
        StringWriter sw = new StringWriter();
		CopyUtils.copy(inputStream, sw, "UTF-8");
        return sw.toString();
    }

	@Override
	public void invoke(Matcher topRegexMatch, ServletContext application, HttpServletRequest request,
			HttpServletResponse response) throws IOException 
	{
        try 
        {
        	String viewingSessionId = request.getParameter("viewingSessionId");
	    	ObjectMapper objectMapper = new ObjectMapper();
	    	objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        	
	    	// Create a URL for the desired page
	    	URL url = new URL(String.format("%s/ViewingSession/e%s",
	       		ApplicationConfig.getImagingService(), viewingSessionId));
	    	
	        URLConnection connection = url.openConnection();
	        InputStream inputStream = connection.getInputStream();
	        
	        ViewingSessionProperties viewingSessionProperties = objectMapper.readValue(inputStream, ViewingSessionProperties.class);
	        inputStream.close();
	        	
	    	String filePath = viewingSessionProperties.origin.get("sourceDocument");
            response.setContentType("application/octet-stream");
    		response.addHeader( "Content-Description", "File Transfer" );    
    		response.addHeader( "Content-Disposition", "inline; filename="+filePath );            
    		response.addHeader( "Content-Transfer-Encoding", "binary" );
    		response.addHeader( "Expires", "0" );
    		response.addHeader( "Cache-Control", "must-revalidate, post-check=0, pre-check=0" );
    		response.addHeader( "Pragma", "public" );
    		
    		OutputStream out = response.getOutputStream();	
    		RandomAccessFile reader = new RandomAccessFile(filePath, "r");
    
    		
    		response.addHeader("Content-Length", Long.toString(reader.length())); 							
    		byte[] buffer = new byte[1024];												
    		int len = 0;
    		while((len = reader.read(buffer)) >= 0) {								
    			out.write(buffer, 0, len);												
    		}
    		reader.close();																
    		
    		out.close();
		} catch (Exception e) {
			String msg = "Imaging Server Error: "+e.getMessage()+", <br/>";
            response.setContentType("text/plain");
            response.setStatus(500);
            response.getWriter().write(msg);
		}
	}

}
