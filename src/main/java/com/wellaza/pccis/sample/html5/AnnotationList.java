/*
 * Returns the markup files of one viewing session as a JSON list. It fetches the session
 * properties for the DocumentID from the imaging service and builds the prefix
 * documentMarkupId_attachmentIndex from them. It then scans the markups folder for .xml files
 * starting with that prefix. Each match becomes an entry with a running ID, the full file name and
 * a label, which is the name with the prefix and extension removed.
 */
package com.wellaza.pccis.sample.html5;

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
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Formatter;
import java.util.regex.Matcher;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.text.StringEscapeUtils;

public class AnnotationList extends Handler {

	@Override
	public void invoke(
   		 Matcher urlMatcher,
	         ServletContext context,
	         HttpServletRequest request,
	         HttpServletResponse response) throws IOException {
	
    ObjectMapper mapper = new ObjectMapper();
  	StringBuilder result = new StringBuilder();
  	
  	StringBuilder entries = new StringBuilder();
  	Formatter entryFormatter = new Formatter(entries);
  	
  	int fileNum = 1;
      
      // The id is decoded and stripped of ".." first, then re-encoded so it travels as a single
      // path segment; for example, "a/b" becomes "a%2Fb" in the request URL.
      String documentId = URLDecoder.decode(
    		  (request.getParameter("DocumentID")), "UTF-8")
    		  .replace("..", ""); 
      documentId = URLEncoder.encode(documentId, "UTF-8");
      
      response.setContentType("application/text; charset=windows-1252");
     
      PrintWriter out = response.getWriter();
   	
      
      InputStream stream =
       new URL(String.format("%s/ViewingSession/%s" ,
                             ApplicationConfig.getImagingService(),
                             (documentId))).openConnection().getInputStream();
         ViewingSessionProperties sessionData = mapper.readValue(stream, ViewingSessionProperties.class);
         stream.close();
         
         // For example, documentMarkupId "abc" and attachmentIndex 0 give the prefix "abc_0",
         // which matches the file "abc_0_Note.xml".
         final String markupFilePrefix = sessionData.origin.get("documentMarkupId")+"_"+sessionData.attachmentIndex;
     	
   
         File markupsFolder = new File(ApplicationConfig.getMarkupsFolder());
     //display all annotations 
     for (File a : markupsFolder.listFiles(new FilenameFilter() {
	      
	          public boolean accept(File dir, String name) {
	        	  
	              // The extension test ignores case, so both ".xml" and ".XML" files are
	              // considered.
	              return name.toLowerCase().endsWith(".xml");
	          }
     })) 
     {


         // The trailing underscore keeps prefix "abc_1" from matching files of attachment 10 such
         // as "abc_10_Note.xml".
         if( a.getName().startsWith(markupFilePrefix+"_") )
         {
         	
          	String markupLabel = a.getName().replace(markupFilePrefix+"_", "");
          	// Only a lowercase ".xml" is removed, so "abc_0_Note.xml" yields the label "Note".
          	markupLabel = markupLabel.replace(".xml", "");
          	// IDs start at 1 and follow the order listFiles returns, and both strings are
          	// JSON-escaped so quotes or backslashes in file names keep the output valid.
          	entryFormatter.format("{\"ID\":\"%s\",\"annotationName\":\"%s\", \"annotationLabel\": \"%s\"}," , Integer.toString(fileNum),StringEscapeUtils.escapeJson(a.getName()), StringEscapeUtils.escapeJson(markupLabel));
	            fileNum++;
         	          	
          }
         
     }						
      
     // drop the trailing comma after the last entry
     if (entries.lastIndexOf(",")>0) {
    	 entries.deleteCharAt(entries.lastIndexOf(","));
      }
      
	result.append("{ \"annotationFiles\": [");
	result.append(entries.toString());
	result.append("] }");
    
	
      out.print(result.toString());
      out.close();
      
     
    }

}
