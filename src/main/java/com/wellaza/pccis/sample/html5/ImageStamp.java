/*
 * Serves one image stamp file, named in the request path, either as raw bytes with download
 * headers or as a JSON object holding a hash and a Base64 data URL. invoke takes the third path
 * segment, URL-decodes it, strips it to a bare file name and appends it to the configured folder.
 * GetMimeType maps the extension to a content type through the extension enum, and toBase64 reads
 * the whole file for the JSON form. Any exception inside the try becomes a plain-text 500 response
 * carrying the exception message.
 */
package com.wellaza.pccis.sample.html5;

import com.wellaza.pccis.sample.core.ApplicationConfig;
import com.wellaza.pccis.sample.core.Handler;
import com.wellaza.pccis.sample.core.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Formatter;
import java.util.regex.Matcher;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FilenameUtils;

public class ImageStamp extends Handler {

	/**
	 * Read once per instance; paths are built by plain concatenation, so the configured value
	 * needs its trailing separator for names to land inside the folder.
	 */
	String imageStampFolder = ApplicationConfig.getImageStampFolder();

	/*
	This handler accepts two parameters:
	- a handler-specific parameter, the resource name
	- a generic resource parameter, the response content format (image is an image file, base64 is a JSON wrapper around the Base64 encoded image data)
	*/
	@Override
	public void invoke(Matcher topRegexMatch, ServletContext application, HttpServletRequest request,
			HttpServletResponse response) throws IOException 
	{
		// Use a formatter to assemble the JSON output
		StringBuilder jsonOutput = new StringBuilder();
		Formatter stringFormatter = new Formatter(jsonOutput);
		
		// For a path info of "/x/stamp.png" the split gives ["", "x", "stamp.png"], so index 2 is
		// the stamp name; a shorter path throws here, before the try, and skips the 500 handler.
		String[] paths = request.getPathInfo().split("/");
		// Keep only the name part so no file outside the image stamp folder can be read
		String imageStampId = FilenameUtils.getName(URLDecoder.decode(paths[2], "UTF-8"));
		String[] validParams = {"base64","image"};
		try {
			// A missing format parameter makes this throw a NullPointerException, which the catch
			// turns into a 500; lowercasing lets "Base64" or "IMAGE" pass.
			String format = request.getParameter("format").toLowerCase();
			if (!ValidFormat(validParams,format)) {
				throw (new Exception("Query parameter is not valid. Valid valause are Base64 or Image."));
			} 
			
			String filePath = imageStampFolder + imageStampId;
			// Resolved before either branch so an unsupported extension fails before any output is
			// written.
			String mimeType = GetMimeType(filePath);
				
        	if (format.equals("base64")) {
        		// The hash is taken over the Base64 text, and the file is read and encoded again
        		// for the data URL below.
        		String imageStampIdHash = Utils.getHashString(toBase64(imageStampId));
        		stringFormatter.format("{");
        		stringFormatter.format("\"dataHash\" : \"%s\" , \"dataUrl\":\"%s\"",imageStampIdHash,"data: "+ mimeType +";base64," + toBase64(imageStampId));
        		stringFormatter.format("}");
        		
                response.getWriter().write(stringFormatter.toString());
        	}
        	
        	if (format.equals("image")) {
        		
        		// Every header is added before any byte is written, since headers cannot change
        		// once the response is committed.
        		File f = new File(filePath);
        		response.setContentType(GetMimeType(filePath));
	            response.addHeader( "Content-Description", "File Transfer" );
	            response.addHeader( "Content-Disposition", "inline; filename=\""+ f.getName() +"\"");
	            response.addHeader( "Content-Transfer-Encoding", "binary" );
        		response.addHeader( "Expires", "0" );
        		response.addHeader( "Cache-Control", "must-revalidate, post-check=0, pre-check=0" );
        		response.addHeader( "Pragma", "public" );
        		
				RandomAccessFile reader = new RandomAccessFile(filePath, "r");
        		OutputStream out = response.getOutputStream();	
		
        		
				// Added before the copy loop starts, so it still reaches the client.
				response.addHeader("Content-Length", Long.toString(reader.length())); 							
				byte[] buffer = new byte[1024];												
				int len = 0;
				try {
					// read returns -1 only at end of file; a zero-length read writes nothing and
					// loops again.
					while((len = reader.read(buffer)) >= 0) {								
						out.write(buffer, 0, len);												
					}
				} finally {
					// Closes the file even when writing to the client throws.
					reader.close();																
				}
				
				out.close();
        	}			
										
		} catch (Exception e) {
		    // The message is sent as text/plain, so the "<br/>" appears literally.
		    String msg = "Web server error: "+e.getMessage()+", <br/>";
	        response.setContentType("text/plain");
	        response.setStatus(500);
	        response.getWriter().write(msg);
		}

	}
	 /**
	  * Exact, case-sensitive match, which is why invoke lowercases the format first.
	  */
	 public static boolean ValidFormat(String[] arr, String targetValue){
		    return Arrays.asList(arr).contains(targetValue);
	 }
	
	 private String toBase64(String imageStampId) throws FileNotFoundException, IOException {
		File file = new File(imageStampFolder + imageStampId);
		FileInputStream fin = new FileInputStream(file);
	    byte fileContent[] = new byte[(int)file.length()];
	    // Reads up to certain bytes of data from this input stream into an array of bytes.
	    int count;
	    // read may return fewer bytes than asked, so the loop advances the offset until the array
	    // sized from the file length is full.
	    for (int offset = 0; offset < fileContent.length; offset += count) {
	        count = fin.read(fileContent, offset, fileContent.length - offset);
	    }
	    fin.close();
	    // Uses the standard alphabet with padding, unlike encodeImage, which uses the URL-safe
	    // alphabet without padding.
	    byte[] encoded = Base64.encodeBase64(fileContent);
	    String encodedFile = new String(encoded);
	    return encodedFile;
	}

	private String ImageToBase64String(String ImageStampId) throws Exception {
		String imageDataString = "";
	    try{
	    	String fullPath = imageStampFolder + ImageStampId;	    	
	        File file = new File(fullPath);
	        FileInputStream imageInFile = new FileInputStream(file);
	
	        // Reading a Image file from file system
	        byte imageData[] = new byte[(int)file.length()];
	        imageInFile.read(imageData);
	        imageInFile.close();
	        
	        imageDataString = encodeImage(imageData);
			
	        return imageDataString;
	    } catch (Exception e){
	    	// Rewraps any failure in a plain Exception that keeps only the message.
	    	throw (new Exception(e.getMessage()));
	    }
	
	}
	
	public static String encodeImage(byte[] imageByteArray) {
		return Base64.encodeBase64URLSafeString(imageByteArray);
	}

		// decode a String representation of an image
	public static byte[] decodeImage(String imageDataString) {
		return Base64.decodeBase64(imageDataString);
	}

	private String GetMimeType(String fullPath) throws Exception {
		String mimeType = "";
		// Takes the text after the last dot, so "stamp.tar.png" yields "png".
		String FileExtension = FilenameUtils.getExtension(fullPath);
		FileExtension = FileExtension.replace(".", "");
		
		// An extension outside the four constants, such as "bmp", makes valueOf throw
		// IllegalArgumentException, which invoke reports as a 500.
		extension imageExtension = extension.valueOf(FileExtension.toUpperCase());
		
		
		switch(imageExtension){
			case PNG : 
				mimeType = "image/png";
				break;
			case JPG :
				mimeType = "image/jpeg";
				break;
			case JPEG :
				mimeType = "image/jpeg";
				break;
			case GIF :
				mimeType = "image/gif";
				break;
				
			default :
				throw(new Exception("File extension is not valid."));				
		}
		
		return mimeType;
	}
	
	/**
	 * Constants are upper case to match the uppercased extension passed to valueOf.
	 */
	public enum extension{
		PNG,
		JPG,
		JPEG,
		GIF
	}
}
