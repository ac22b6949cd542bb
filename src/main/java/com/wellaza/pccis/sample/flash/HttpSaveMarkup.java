/*
 * Saves a markup XML string posted for a viewing session as a file in the markups folder and
 * confirms with a fixed XML reply. The file name is built from the session's documentMarkupId and
 * attachmentIndex plus the caller's annotation name. isInsideFolder rejects any name that resolves
 * outside the folder with a 403 before anything is written. Other failures become a 500 plain-text
 * reply.
 */
package com.wellaza.pccis.sample.flash;

import com.wellaza.pccis.sample.core.ApplicationConfig;
import com.wellaza.pccis.sample.core.Handler;
import com.wellaza.pccis.sample.core.ViewingSessionProperties;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLEncoder;
import java.util.regex.Matcher;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HttpSaveMarkup extends Handler{

@Override
    public void invoke(
    		 Matcher urlMatcher,
	         ServletContext context,
	         HttpServletRequest request,
	         HttpServletResponse response) throws IOException {
    	try {
         
    	 
     	String viewingSessionId =  "";
     	String annotationName =  "";
     	String annotations = "";
     	// Reading the parameters has its own try, so a failure here is only printed and the
     	// empty-string defaults stay. A missing parameter comes back as null, not as an exception.
     	try {
     		 viewingSessionId =  request.getParameter("fileName");
        	 annotationName =  request.getParameter("annotationName");
        	 annotations = request.getParameter("annotations");
     		
     	} catch (Exception e ){
     		e.printStackTrace();
     		
     	}
     	// A missing fileName leaves null here, and encode then throws, which ends in the 500
     	// reply.
     	viewingSessionId = URLEncoder.encode(viewingSessionId, "UTF-8");
       	   ObjectMapper mapper = new ObjectMapper();
           InputStream stream =
             new URL(String.format("%s/ViewingSession/e%s" ,
                                   ApplicationConfig.getImagingService(),
                                                           (viewingSessionId))).openConnection().getInputStream();
           ViewingSessionProperties sessionData = mapper.readValue(stream, ViewingSessionProperties.class);
           stream.close();
           // Example: documentMarkupId doc7 and attachmentIndex 0 give doc7_0.
           String markupFilePrefix = sessionData.origin.get("documentMarkupId") + "_" + sessionData.attachmentIndex; 
       	
       	// The folder value is joined without a separator, so it must end in one: a folder of m/
       	// with prefix doc7_0 and name first gives m/doc7_0_first.xml. A missing annotation name is
       	// joined as the text null.
       	String namePath = ApplicationConfig.getMarkupsFolder() + markupFilePrefix +"_" + annotationName +".xml";
       	// An annotation name such as /../../escaped makes the path climb out of the folder, so the
       	// request gets a 403 and no file is created.
       	if (!isInsideFolder(ApplicationConfig.getMarkupsFolder(), namePath)) {
       		response.setStatus(403);
       		return;
       	}
       	
    		
       	//now write out the annotations
       	BufferedWriter writer = new BufferedWriter(new FileWriter(namePath));
       	try {
       		writer.write(annotations);
       	} finally {
       		writer.close();
       	}
       	
       	
       	response.setContentType("application/xml");
    	PrintWriter responseWriter = response.getWriter();
    
    	// The reply is the same fixed acknowledgement on every successful save.
    	responseWriter.println("<root><saveAnnotationResponse saved='1'/></root>");
    	responseWriter.close();
    	
    } 
        catch (Exception ex) {
        	String error = "Imaging Server Error: " + ex.getMessage() 
      			  							+ ", <br/>";

       		response.setContentType("text/plain");
       		response.setStatus(500);
       		
       		PrintWriter writer = response.getWriter();	
       		writer.write(error);
       }
     
      
       
    }

    /**
     * Canonicalizes both sides and requires the target to lie strictly below the base, comparing
     * whole path elements. A null or empty folder falls back to the working directory, and the
     * target file need not exist yet.
     */
    private static boolean isInsideFolder(String folder, String path) throws IOException {
        File base = new File(folder == null || folder.isEmpty() ? "." : folder).getCanonicalFile();
        File target = new File(path).getCanonicalFile();
        return target.toPath().startsWith(base.toPath()) && !target.equals(base);
    }


}
