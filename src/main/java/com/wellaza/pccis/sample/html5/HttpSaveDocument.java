/*
 * Returns a viewing session's source document as a binary download. It fetches the session from
 * the imaging service with the configured API key, takes the origin entry sourceDocument as a
 * local file path, and copies that file to the response in 1024-byte chunks. getPostData reads a
 * whole request body as UTF-8 text. Failures before the copy produce a 500 plain-text reply.
 */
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
import java.net.URLEncoder;
import java.util.regex.Matcher;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HttpSaveDocument extends Handler {
    public String getPostData(HttpServletRequest request) throws IOException {
        // This encoding applies to later parameter and reader decoding; the copy decodes the raw
        // stream as UTF-8 by itself.
        request.setCharacterEncoding("UTF-8");
        InputStream inputStream = request.getInputStream();
        StringWriter sw = new StringWriter();

        CopyUtils.copy(inputStream, sw, "UTF-8");
        return sw.toString();
    }

    public void invoke(Matcher matcher, ServletContext application, HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws IOException {
        try {

            String viewingSessionId = httpRequest.getParameter("viewingSessionId");
            // A missing viewingSessionId makes encode throw, and the catch turns that into the 500
            // reply.
            viewingSessionId = URLEncoder.encode(viewingSessionId, "UTF-8");


            ObjectMapper objectMapper = new ObjectMapper();
            objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            URL url = new URL(String.format("%s/ViewingSession/e%s", ApplicationConfig.getImagingService(), viewingSessionId));
            URLConnection urlConnection = url.openConnection();
            // The API key header has to be set before getInputStream sends the request.
            urlConnection.setRequestProperty("Acs-Api-Key", ApplicationConfig.getApiKey());
            InputStream inputStream = urlConnection.getInputStream();
            ViewingSessionProperties properties = objectMapper.readValue(inputStream, ViewingSessionProperties.class);
            inputStream.close();


            // Used both as the path opened below and, unchanged, as the Content-Disposition
            // filename; a missing entry makes opening the file throw.
            String filePath = properties.origin.get("sourceDocument");

            httpResponse.setContentType("application/octet-stream");
            httpResponse.addHeader("Content-Description", "File Transfer");
            httpResponse.addHeader("Content-Disposition", "inline; filename=" + filePath);
            httpResponse.addHeader("Content-Transfer-Encoding", "binary");
            // Expires 0 marks the reply as already stale, so a cache must revalidate before reuse.
            httpResponse.addHeader("Expires", "0");
            httpResponse.addHeader("Cache-Control", "must-revalidate, post-check=0, pre-check=0");
            httpResponse.addHeader("Pragma", "public");

            RandomAccessFile reader = new RandomAccessFile(filePath, "r");
            OutputStream out = httpResponse.getOutputStream();
            // The length is read from the file before writing, so the header is added while the
            // response is still uncommitted.
            httpResponse.addHeader("Content-Length", Long.toString(reader.length()));

            int len = 0;
            byte[] bytes = new byte[1024];

            try {
                // read returns -1 only at end of file. For a 3000-byte file the loop writes 1024,
                // 1024 and then 952 bytes.
                while ((len = reader.read(bytes)) >= 0) {
                    out.write(bytes, 0, len);
                }
            } finally {
                // The file is closed even if the client write fails; the output is closed only
                // after the whole copy.
                reader.close();
            }
            out.close();


        } catch (Exception ex) {
            // Any exception before output starts becomes a 500 with its message as plain text.
            String msg = "Imaging Server Error: " + ex.getMessage() + ", <br/>";
            httpResponse.setContentType("text/plain");
            httpResponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            httpResponse.getWriter().write(msg);
        }
    }
}
