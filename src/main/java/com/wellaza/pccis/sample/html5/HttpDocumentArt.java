/*
 * Saves or returns one markup XML file for a viewing session. The file name is built from the
 * session's documentMarkupId and attachmentIndex, both fetched from the imaging service, plus the
 * AnnotationID parameter. A POST writes its raw body to that file. Any other method streams the
 * file back when ApplicationConfig.isFileSafeToOpen allows it, and answers 403 otherwise. Any
 * exception becomes a 500 plain-text message.
 */
package com.wellaza.pccis.sample.html5;

import com.wellaza.pccis.sample.core.ApplicationConfig;
import com.wellaza.pccis.sample.core.CopyUtils;
import com.wellaza.pccis.sample.core.Handler;
import com.wellaza.pccis.sample.core.Utils;
import com.wellaza.pccis.sample.core.ViewingSessionProperties;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.regex.Matcher;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HttpDocumentArt extends Handler {

    /**
     * Read POST data from the request
     *
     * @param request
     * @return Returns raw POST data from the request
     * @throws IOException
     */
    public String getPostData(HttpServletRequest request) throws IOException {
        request.setCharacterEncoding("UTF-8");
        InputStream in = request.getInputStream();
        StringWriter out = new StringWriter();
        // The body is decoded as UTF-8 into a String, and the save path encodes it back to UTF-8
        // bytes, so the bytes that were sent are the bytes written.
        CopyUtils.copy(in, out, "UTF-8");
        return out.toString();
    }
	
    @Override
    public void invoke(
    		 Matcher urlMatcher,
	         ServletContext context,
	         HttpServletRequest request,
	         HttpServletResponse response) throws IOException {
        try {
            String postData = "";

            // The body is read before any getParameter call. Once the stream is consumed, body
            // form fields are no longer available, so DocumentID and AnnotationID are taken from
            // the query string.
            if ("POST".equals(request.getMethod())) {
                postData = getPostData(request);
            }

            String documentId = URLDecoder.decode(
            		(request.getParameter("DocumentID")), "UTF-8").replace("..", ""); 
            String saveFileName = (new File(documentId)).getName(); 
            String annotationName = (request.getParameter("AnnotationID")).replace("..", ""); 
            //Save file to Markups folder, get documentMarkupId to perform save
            File markupsFolder = new File(ApplicationConfig.getMarkupsFolder());
                   //write out folder if does not exist
                   if(!markupsFolder.exists()) {
                       // The folder is created up front so a first-time POST can open its output
                       // file.
                       markupsFolder.mkdirs();
                   }

        		// The id is re-encoded so it forms a single path segment of the ViewingSession
        		// URL.
        		documentId = URLEncoder.encode(documentId, "UTF-8");
        		InputStream stream =
        				new URL(String.format("%s/ViewingSession/%s" ,
                                ApplicationConfig.getImagingService(),
                                (documentId))).openConnection().getInputStream();
        		String fileContent = Utils.convertStreamToString(stream);
        		stream.close();
              
              
                 		ObjectMapper mapper = new ObjectMapper();
                 		ViewingSessionProperties sessionData = mapper.readValue(fileContent, ViewingSessionProperties.class);
                 	         
                        // The folder string is joined without adding a separator, so it must end
                        // in one. For example, "/m/" with id "abc", index 0 and AnnotationID
                        // "Note" gives "/m/abc_0_Note.xml".
                        String namePath = ApplicationConfig.getMarkupsFolder() + sessionData.origin.get("documentMarkupId") + "_" + sessionData.attachmentIndex + "_" + annotationName + ".xml";
                        
                        if ("POST".equals(request.getMethod())) {
                        	//now write out the annotation to  the file
                           
                        		OutputStream outputStream = new FileOutputStream(namePath);
                        		
                    			// FileOutputStream truncates an existing file, so each POST
                    			// replaces the previous markup under the same name.
                    			int bytesCopied =
                    				CopyUtils.copyBytes(
                    					new ByteArrayInputStream(postData.getBytes( "UTF-8" )),
                    					outputStream);
                     
                        		outputStream.close();

                        		
                        }

                        else {

                            if(ApplicationConfig.isFileSafeToOpen(namePath)) {
                               int bytesCopied = 0;
                               
							response.setContentType("application/xml");
                               
                                // A missing file is not an error: the response is an empty XML
                                // body, and bytesCopied stays 0 for the Content-Length.
                                if(new File(namePath).exists()) {
                                    try (InputStream markupStream = new FileInputStream(namePath)) {
                                        bytesCopied =
                                            CopyUtils.copyBytes(
                                                markupStream,
                                                response.getOutputStream());
                                    }
                                }

                                response.setContentLength(bytesCopied);
                            }
                            else {
                                response.setStatus(403);
                            }
                        }


                             
            
        } catch (Exception ex) {

            // The message is sent as text/plain with status 500, whether the failure came from the
            // imaging service, JSON parsing or file I/O.
            String error = "Imaging Server Error: " + ex.getMessage() + ", <br/>";

            response.setContentType("text/plain");
            response.setStatus(500);

            PrintWriter writer = response.getWriter();
            writer.write(error);


        }
    }
}
