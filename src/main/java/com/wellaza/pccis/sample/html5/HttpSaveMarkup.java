/*
 * Writes the posted markup XML for a viewing session to
 * documentMarkupId_attachmentIndex_annotationName.xml in the markups folder and replies with a
 * fixed acknowledgement. The annotation name is first cut to its last path component. It is then
 * rejected if it still holds a slash, a backslash or two dots. The catch turns that rejection,
 * like any other failure, into a 500 whose text contains Invalid annotation name.
 */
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
import java.net.URLEncoder;
import java.util.regex.Matcher;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FilenameUtils;

public class HttpSaveMarkup extends Handler {
    public void invoke(Matcher matcher, ServletContext application, HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws IOException {
        try {

            String viewingSessionId = "";
            String annotationName ="";
            String annotations = "";
            // A failure while reading parameters is only printed, and the names keep their
            // defaults. getName returns null for a missing parameter, and the check below lets
            // null through.
            try {
                viewingSessionId = httpRequest.getParameter("fileName");
                // Keep only the name part so the markup cannot be written outside the markups folder
                annotationName = FilenameUtils.getName(httpRequest.getParameter("annotationName"));
                annotations = httpRequest.getParameter("annotations");

            } catch(Exception ex ){
                ex.printStackTrace();
            }

            // the annotation name becomes part of a file path, so it must not leave the markups folder
            if (annotationName != null && (annotationName.contains("/") || annotationName.contains("\\") || annotationName.contains(".."))) {
                // Example: ../.. is cut by getName to .., which still contains two dots and is
                // refused; a name such as a..b is refused too.
                throw new IllegalArgumentException("Invalid annotation name");
            }

            // A missing fileName makes encode throw, which ends in the 500 reply.
            viewingSessionId = URLEncoder.encode(viewingSessionId, "UTF-8");
            ObjectMapper objectMapper = new ObjectMapper();
            objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            URL url = new URL(String.format("%s/ViewingSession/e%s", ApplicationConfig.getImagingService(), viewingSessionId));
            URLConnection urlConnection = url.openConnection();
            // The header must be set before getInputStream, which sends the request.
            urlConnection.setRequestProperty("Acs-Api-Key", ApplicationConfig.getApiKey());
            InputStream inputStream = urlConnection.getInputStream();
            ViewingSessionProperties properties = objectMapper.readValue(inputStream, ViewingSessionProperties.class);
            inputStream.close();

            // The folder is joined without a separator, so it must end in one. With folder m/,
            // markup id doc7, index 0 and name mine, the path is m/doc7_0_mine.xml, and a null
            // name gives m/doc7_0_null.xml.
            String filePath = ApplicationConfig.getMarkupsFolder() + properties.origin.get("documentMarkupId") + "_" + properties.attachmentIndex + "_" + annotationName + ".xml";

            // FileWriter uses the platform default charset and replaces any file already at this
            // path.
            BufferedWriter writer = new BufferedWriter( new FileWriter( filePath ));
            try {
                writer.write(annotations);
            } finally {
                writer.close();
            }

            httpResponse.setContentType("application/xml");
            PrintWriter result = httpResponse.getWriter();

            // Every successful save returns this same fixed XML.
            result.println("<root><saveAnnotationResponse saved='1'/></root>");
            result.close();

        } catch (Exception ex) {
            // IllegalArgumentException and every other failure end here as a 500 carrying the
            // exception message.
            String msg = "Imaging Server Error: " + ex.getMessage() + ", <br/>";
            httpResponse.setContentType("text/plain");
            httpResponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            httpResponse.getWriter().write(msg);
        }
    }
}
