/*
 * Answers with an XML list of the markup files saved for one viewing session. It reads the session
 * from the imaging service, sending the configured API key, and builds the prefix
 * documentMarkupId_attachmentIndex from the reply. It then lists .xml files in the markups folder
 * whose names begin with that prefix and an underscore. Any exception, including a missing
 * fileName, becomes a 500 plain-text reply.
 */
package com.wellaza.pccis.sample.html5;

import com.wellaza.pccis.sample.core.ApplicationConfig;
import com.wellaza.pccis.sample.core.Handler;
import com.wellaza.pccis.sample.core.ViewingSessionProperties;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FilenameFilter;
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

import org.apache.commons.text.StringEscapeUtils;

public class HttpListMarkup extends Handler {
    public void invoke(Matcher matcher, ServletContext application, HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws IOException {
        try {

            String viewingSessionId = httpRequest.getParameter("fileName");
            // A missing fileName makes encode throw, and the catch answers with a 500.
            viewingSessionId = URLEncoder.encode(viewingSessionId, "UTF-8");

            ObjectMapper objectMapper = new ObjectMapper();
            // Unknown JSON properties are tolerated both by this setting and by the annotation on
            // ViewingSessionProperties.
            objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            URL url = new URL(String.format("%s/ViewingSession/e%s", ApplicationConfig.getImagingService(), viewingSessionId));
            URLConnection urlConnection = url.openConnection();
            // The header must be set before getInputStream, because that call sends the request.
            urlConnection.setRequestProperty("Acs-Api-Key", ApplicationConfig.getApiKey());
            InputStream inputStream = urlConnection.getInputStream();
            ViewingSessionProperties properties = objectMapper.readValue(inputStream, ViewingSessionProperties.class);
            inputStream.close();

            // Example: documentMarkupId doc7 and attachmentIndex 0 give the prefix doc7_0, and
            // only names starting with doc7_0_ are listed.
            String markupFilePrefix = properties.origin.get("documentMarkupId") + "_" + properties.attachmentIndex;
            String label;


            // Setting the charset before getWriter makes the writer encode the output as
            // windows-1252.
            httpResponse.setContentType("application/xml; charset=windows-1252");
            PrintWriter result = httpResponse.getWriter();

            result.print("<annotationFiles>");

            File dir = new File(ApplicationConfig.getMarkupsFolder());
            // listFiles returns null for a missing or unreadable folder, and the loop then throws
            // into the 500 reply.
            File[] fileList = dir.listFiles(new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    return name.toLowerCase().endsWith(".xml");
                }
            });
            for (File f : fileList) {
                if (f.getName().startsWith(markupFilePrefix + "_")) {
                    // Example: doc7_0_mine.xml gives the label mine.
                    label = f.getName().replace(markupFilePrefix + "_", "").replace(".xml", "");
                    // Both attributes are XML-escaped, so an apostrophe in a name appears as
                    // &apos; and cannot close the single-quoted value.
                    result.print("<annotation label='" + StringEscapeUtils.escapeXml10(label) + "' " + "name='" + StringEscapeUtils.escapeXml10(f.getName()) + "' " + "/>");

                }
            }

            result.print("</annotationFiles>");
            result.close();

        } catch (Exception ex) {
            // The exception message goes back as plain text with status 500.
            String msg = "Imaging Server Error: " + ex.getMessage() + ", <br/>";
            httpResponse.setContentType("text/plain");
            httpResponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            httpResponse.getWriter().write(msg);
        }
    }
}
