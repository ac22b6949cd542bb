/*
 * Streams a viewing session's source document back to the caller as a binary download. The session
 * is fetched from the imaging service, and its origin entry sourceDocument is used as a local file
 * path. That file is copied to the response in 1024-byte chunks. getPostData reads a whole request
 * body as UTF-8 text. Any failure before the copy becomes a 500 plain-text reply.
 */
package com.wellaza.pccis.sample.flash;

import com.wellaza.pccis.sample.core.ApplicationConfig;
import com.wellaza.pccis.sample.core.CopyUtils;
import com.wellaza.pccis.sample.core.Handler;
import com.wellaza.pccis.sample.core.ViewingSessionProperties;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLEncoder;
import java.util.regex.Matcher;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HttpSaveDocument extends Handler {

    /**
     * Read POST data from the request
     *
     * @param request
     * @return Returns raw POST data from the request
     * @throws java.io.IOException
     */
    public String getPostData(HttpServletRequest request) throws IOException {
        // setCharacterEncoding affects later parameter and reader decoding; the copy below decodes
        // the raw stream as UTF-8 on its own.
        request.setCharacterEncoding("UTF-8");
        InputStream in = request.getInputStream();
        StringWriter out = new StringWriter();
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
             String viewingSessionId = request.getParameter("viewingSessionId");
             // A missing viewingSessionId makes encode throw, and the catch answers that with a
             // 500.
             viewingSessionId = URLEncoder.encode(viewingSessionId, "UTF-8");
             ObjectMapper mapper = new ObjectMapper();
             InputStream stream =
               new URL(String.format("%s/ViewingSession/e%s" ,
            		   					ApplicationConfig.getImagingService(),
                                                         ( viewingSessionId ))).openConnection().getInputStream();
             ViewingSessionProperties sessionData = mapper.readValue(stream, ViewingSessionProperties.class);
             stream.close();
             
             // The same value is used as the on-disk path to read and, unchanged, as the filename
             // in Content-Disposition. If the entry is missing, the null path makes
             // RandomAccessFile throw, which the catch turns into the 500 reply.
             String filePath = sessionData.origin.get("sourceDocument");
             
         		 response.setContentType("application/octet-stream");
                 response.addHeader("Content-Description", "File Transfer");
                 response.addHeader("Content-Disposition", "inline; filename=" + filePath);
                 response.addHeader("Content-Transfer-Encoding", "binary");
                 // Expires 0 marks the reply as already stale, so a cache must revalidate before
                 // reusing it.
                 response.addHeader("Expires", "0");
                 response.addHeader("Cache-Control", "must-revalidate, post-check=0, pre-check=0");
                 response.addHeader("Pragma", "public");
         		 RandomAccessFile oneFile = new RandomAccessFile(filePath, "r");		
         		 OutputStream responseWriter = response.getOutputStream();
         		 // The length comes from the file before any byte is written, so the header is
         		 // still added before the response commits. For a 3000-byte file the header reads
         		 // 3000.
         		 response.addHeader("Content-Length", Long.toString(oneFile.length()));
         		 byte b[] = new byte [1024];
         		 int offset = 0;
         		 int bytesRead = 0;
         		 try {
         			 // read returns -1 only at end of file, and each pass writes exactly the bytes
         			 // just read. For a 3000-byte file this gives two full 1024-byte chunks and a
         			 // 952-byte tail.
         			 while((bytesRead = oneFile.read(b)) >= 0) {
         				   responseWriter.write(b, 0 , bytesRead);
         			 }
         		 } finally {
         			 // The file is closed in finally even if writing to the client fails; the
         			 // response stream is closed only after a complete copy.
         			 oneFile.close();
         		 }
         		  responseWriter.close();
             
             
         } catch (Exception ex) {
             
          // Failures before any byte is sent, such as an unknown session or a missing file, give a
          // 500 with the exception message.
          String error = "Imaging Server Error: " + ex.getMessage() + ", <br/>";

          response.setContentType("text/plain");
          response.setStatus(500);

          PrintWriter writer = response.getWriter();
          writer.write(error);
        }

    }
}
