/*
 * Streams one saved markup file back to the client as XML. The file is named by the annotationName
 * request parameter and must resolve to a path inside the configured markups folder, or the
 * response is 403. Any other failure, such as a missing file, becomes a 500 plain-text error. The
 * file is read in 1 KB chunks straight into the response output stream.
 */
package com.wellaza.pccis.sample.flash;

import com.wellaza.pccis.sample.core.ApplicationConfig;
import com.wellaza.pccis.sample.core.Handler;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.util.regex.Matcher;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HttpOpenMarkup extends Handler {

	
    @Override
    public void invoke(
    		 Matcher urlMatcher,
	         ServletContext context,
	         HttpServletRequest request,
	         HttpServletResponse response) throws IOException {
    	try {
         
    	 
     	String annotationName =  "";
     	
     	try {
     		
     		annotationName =  request.getParameter("annotationName");
       	
     		
     		
     	} catch (Exception e ){
     		e.printStackTrace();
     		
     	}
     	
     	 response.setContentType("application/xml; charset=windows-1252");
    
    	  // The name is sent as given in the Content-Disposition header, so the browser shows it
    	  // inline under that name.
    	  response.addHeader("Content-Disposition", "inline; filename="+annotationName);		
       
       	 //open the file and load it to stream then flush
       	String filename = ApplicationConfig.getMarkupsFolder() + annotationName;
       	// The check runs before any file is opened, so a name such as "../other.xml" never reaches
       	// RandomAccessFile.
       	if (!isInsideFolder(ApplicationConfig.getMarkupsFolder(), filename)) {
       		response.setStatus(403);
       		return;
       	}
       	RandomAccessFile oneFile = new RandomAccessFile(filename, "r");		
       	 OutputStream responseWriter = response.getOutputStream();
        byte b[] = new byte [1024];
       	int offset = 0;
       	int bytesRead = 0;
       	try {
       		// read returns -1 only at end of file, and only the bytesRead bytes filled on each
       		// pass are written, so a final partial chunk of, say, 300 bytes is copied without
       		// trailing garbage.
       		while((bytesRead = oneFile.read(b)) >= 0) {
       		   responseWriter.write(b, 0, bytesRead);
       		}
       	} finally {
       		// The file is closed in finally, so it is released even when writing to the client
       		// fails.
       		oneFile.close();
       	}
       	  responseWriter.close();
       	
      	
      
       
    	} 
        catch (Exception ex) {
        	// Every exception in the handler, including the FileNotFoundException from
        	// RandomAccessFile for an absent file, lands here as a 500 with the exception message.
        	String error = "Imaging Server Error: " + ex.getMessage() 
      			  							+ ", <br/>";

       		response.setContentType("text/plain");
       		response.setStatus(500);
       		
       		PrintWriter writer = response.getWriter();	
       		writer.write(error);
       }
     
      
       
    }

    private static boolean isInsideFolder(String folder, String path) throws IOException {
        // Canonical paths resolve ".." and symbolic links, and a null or empty folder falls back
        // to the current directory.
        File base = new File(folder == null || folder.isEmpty() ? "." : folder).getCanonicalFile();
        File target = new File(path).getCanonicalFile();
        // Path.startsWith compares whole name components, so with base "/data/markups" the path
        // "/data/markups2/a.xml" is rejected, and naming the folder itself is rejected too.
        return target.toPath().startsWith(base.toPath()) && !target.equals(base);
    }

}
