/*
 * Resolves a file's MIME type by trying several sources in order and stopping at the first
 * non-null answer. It falls back to application/octet-stream, so the result is never null.
 */
package com.raldefen.common.mime;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.nio.file.Files;

import org.apache.commons.io.FilenameUtils;

import com.raldefen.realfire.internal.ui.MimeTypes;

/**
 * Finds the MIME type of a file.
 */
public final class MimeUtils {

	public static final String DEFAULT_MIME_TYPE = "application/octet-stream";

	private MimeUtils() {
	}

	/**
	 * The type by file extension (the application's MIME table, then the JDK's), else by content
	 * probing, else application/octet-stream.
	 */
	public static String getMimeType(File file) {
		String ext = FilenameUtils.getExtension(file.getName());
		// A file with no extension skips the application's table, but the JDK's name-based guess
		// still runs next.
		String type = ext.isEmpty() ? null : MimeTypes.getMimeTypeForExtension(ext);
		if (type == null) {
			type = URLConnection.guessContentTypeFromName(file.getName());
		}
		// Content probing runs only for an existing regular file. An IOException from the probe
		// leaves type null, so the default is returned.
		if (type == null && file.isFile()) {
			try {
				type = Files.probeContentType(file.toPath());
			} catch (IOException e) {
				// fall back to the default
			}
		}
		return type == null ? DEFAULT_MIME_TYPE : type;
	}
}
