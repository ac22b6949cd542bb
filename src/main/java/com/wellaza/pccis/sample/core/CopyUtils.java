/*
 * Thin static wrappers over Commons IO copying: one copies raw bytes and returns the count, the
 * other decodes bytes with the named encoding into a writer.
 */
package com.wellaza.pccis.sample.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;

import org.apache.commons.io.IOUtils;

public class CopyUtils {
	/**
	 * Commons IO reports -1 instead of the count when more than Integer.MAX_VALUE bytes were
	 * copied.
	 */
	public static int copyBytes(InputStream inputStream, OutputStream outputStream) throws IOException {
		return IOUtils.copy(inputStream, outputStream);
	}

	public static void copy(InputStream inputStream, Writer writer, String encoding) throws IOException {
		IOUtils.copy(inputStream, writer, encoding);
	}
}
