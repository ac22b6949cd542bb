/*
 * Answers with an XML list of the saved markup files that belong to one viewing session. It looks
 * the session up on the imaging service and builds the prefix documentMarkupId_attachmentIndex
 * from the reply. It then scans the markups folder for .xml files whose names start with that
 * prefix followed by an underscore. Any failure along the way becomes a 500 plain-text reply.
 */
package com.wellaza.pccis.sample.flash;

import com.wellaza.pccis.sample.core.ApplicationConfig;
import com.wellaza.pccis.sample.core.Handler;
import com.wellaza.pccis.sample.core.ViewingSessionProperties;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLEncoder;
import java.util.regex.Matcher;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.text.StringEscapeUtils;

public class HttpListMarkup extends Handler {

	
    @Override
    public void invoke(
    		 Matcher urlMatcher,
	         ServletContext context,
	         HttpServletRequest request,
	         HttpServletResponse response) throws IOException {
    	try {
    	 String viewingSessionId = request.getParameter("fileName");
    	 // URL-encoding keeps the id inside one path segment of the imaging service URL; a missing
    	 // parameter makes encode throw, and the catch turns that into a 500.
    	 viewingSessionId = URLEncoder.encode(viewingSessionId, "UTF-8");
    
         ObjectMapper mapper = new ObjectMapper();
         // The request goes to {imagingService}/ViewingSession/e{id}, with the literal e placed
         // before the encoded id.
         InputStream stream =
           new URL(String.format("%s/ViewingSession/e%s" ,
                                 ApplicationConfig.getImagingService(),
                                 (viewingSessionId))).openConnection().getInputStream();
         ViewingSessionProperties sessionData = mapper.readValue(stream, ViewingSessionProperties.class);
         stream.close();
         

      	
      	
         // Example: documentMarkupId doc42 and attachmentIndex 0 give the prefix doc42_0, so
         // doc42_0_first.xml is listed but doc42_01_x.xml is not, because the match also requires
         // the underscore after the prefix.
         final String markupFilePrefix = sessionData.origin.get("documentMarkupId")+"_"+sessionData.attachmentIndex;
     	
         // Because the content type names windows-1252, the writer obtained next encodes the
         // output in that charset, so the content type must be set before getWriter.
         response.setContentType("application/xml; charset=windows-1252");
        
     	PrintWriter out = response.getWriter();
     	out.print("<annotationFiles>");
         // If the folder does not exist or cannot be read, listFiles returns null and the loop
         // throws, which ends in the 500 reply.
         File markupsFolder = new File(ApplicationConfig.getMarkupsFolder());
        //display all annotations 
        for (File a : markupsFolder.listFiles(new FilenameFilter() {
  	      
  	          public boolean accept(File dir, String name) {
  	        	  
  	              // The extension check is case-insensitive, so a name ending in .XML also passes
  	              // the filter.
  	              return name.toLowerCase().endsWith(".xml");
  	          }
       })) 
       {


           if( a.getName().startsWith(markupFilePrefix+"_") )
           {
           	
           	// Example: doc42_0_first.xml becomes the label first once the prefix and the extension
           	// are removed.
           	String markupLabel = a.getName().replace(markupFilePrefix+"_", "");
           	markupLabel = markupLabel.replace(".xml", "");
           	// Both attribute values are XML-escaped, so a label such as Ann's is written as
           	// Ann&apos;s inside the single-quoted attribute.
           	out.print("<annotation label='"+StringEscapeUtils.escapeXml10(markupLabel)+"' " + "name='"+ StringEscapeUtils.escapeXml10(a.getName())+"' "+"/>" );
          	          	
           }
       }						
       
       out.print("</annotationFiles>");
       out.close();
        
    	} 
        catch (Exception ex) {
        	// Every failure ends here with status 500 and the exception message as plain text,
        	// whether it came from the parameter, the imaging call, the JSON or the folder scan.
        	String error = "Imaging Server Error: " + ex.getMessage() 
      			  							+ ", <br/>";

       		response.setContentType("text/plain");
       		response.setStatus(500);
       		
       		PrintWriter writer = response.getWriter();	
       		writer.write(error);
       }
     
      
       
    }

}
