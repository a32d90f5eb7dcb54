/*
 * Maps file extensions to MIME types using a static table from each MIME type to its extension
 * list. The static initializer fills the table once. getMimeTypeForExtension scans it key by key
 * and returns the first type whose list holds the lower-cased extension, or null when none does.
 */
package com.raldefen.realfire.internal.ui;

import com.raldefen.common.core.utils.Dtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A static-only helper with no per-instance state.
 */
public class MimeTypes {
	/**
	 * Keyed by MIME type, with each value listing the extensions for that type, so the lookup
	 * searches the values instead of doing a key lookup.
	 */
	private static Map<String, List<String>> mimeTypes = new HashMap<>();

	static {
		// The arguments alternate key and value: each MIME type string is followed by its list of
		// extensions, written without a leading dot and in lower case.
		mimeTypes = Dtils.mapOf(
				"text/plain", Dtils.listOf("txt"),
				"application/msword", Dtils.listOf("doc", "dot"),
				"application/vnd.ms-excel", Dtils.listOf("xls", "xlt", "xla"),
				"application/rtf", Dtils.listOf("rtf"),
				"audio/aac", Dtils.listOf("aac"),
				"application/x-abiword", Dtils.listOf("abw"),
				"application/octet-stream", Dtils.listOf("arc"),
				"video/x-msvideo", Dtils.listOf("avi"),
				"application/vnd.amazon.ebook", Dtils.listOf("azw"),
				"application/octet-stream", Dtils.listOf("bin"),
				"application/x-bzip", Dtils.listOf("bz"),
				"application/x-bzip2", Dtils.listOf("bz2"),
				"application/x-csh", Dtils.listOf("csh"),
				"text/css", Dtils.listOf("css"),
				"text/csv", Dtils.listOf("csv"),
				"application/vnd.ms-fontobject", Dtils.listOf("eot"),
				"application/epub+zip", Dtils.listOf("epub"),
				"image/gif", Dtils.listOf("gif"),
				"text/html", Dtils.listOf("html", "htm"),
				"image/x-icon", Dtils.listOf("ico"),
				"text/calendar", Dtils.listOf("ics"),
				"application/java-archive", Dtils.listOf("jar"),
				"image/jpeg", Dtils.listOf("jpg", "jpeg"),
				"application/javascript", Dtils.listOf("js"),
				"application/json", Dtils.listOf("json"),
				"audio/midi", Dtils.listOf("midi", "mid"),
				"video/mpeg", Dtils.listOf("mpeg"),
				"application/vnd.apple.installer+xml", Dtils.listOf("mpkg"),
				"application/vnd.oasis.opendocument.presentation", Dtils.listOf("odp"),
				"application/vnd.oasis.opendocument.spreadsheet", Dtils.listOf("ods"),
				"application/vnd.oasis.opendocument.text", Dtils.listOf("odt"),
				"audio/ogg", Dtils.listOf("oga"),
				"video/ogg", Dtils.listOf("ogv"),
				"application/ogg", Dtils.listOf("ogx"),
				"font/otf", Dtils.listOf("otf"),
				"image/png", Dtils.listOf("png"),
				"application/pdf", Dtils.listOf("pdf"),
				"application/vnd.ms-powerpoint", Dtils.listOf("ppt", "pot", "pps", "ppa"),
				"application/x-rar-compressed", Dtils.listOf("rar"),
				"application/rtf", Dtils.listOf("rtf"),
				"application/x-sh", Dtils.listOf("sh"),
				"image/svg+xml", Dtils.listOf("svg"),
				"application/x-shockwave-flash", Dtils.listOf("swf"),
				"application/x-tar", Dtils.listOf("tar"),
				"image/tiff", Dtils.listOf("tiff", "tif"),
				"application/typescript", Dtils.listOf("ts"),
				"font/ttf", Dtils.listOf("ttf"),
				"application/vnd.visio", Dtils.listOf("vsd"),
				"audio/x-wav", Dtils.listOf("wav"),
				"audio/webm", Dtils.listOf("weba"),
				"video/webm", Dtils.listOf("webm"),
				"image/webp", Dtils.listOf("webp"),
				"font/woff", Dtils.listOf("woff"),
				"font/woff2", Dtils.listOf("woff2"),
				"application/xhtml+xml", Dtils.listOf("xhtml"),
				"application/vnd.openxmlformats-officedocument.wordprocessingml.document", Dtils.listOf("docx"),
				"application/vnd.openxmlformats-officedocument.wordprocessingml.template", Dtils.listOf("dotx"),
				"application/vnd.ms-word.document.macroEnabled.12", Dtils.listOf("docm"),
				"application/vnd.ms-word.template.macroEnabled.12", Dtils.listOf("dotm"),
				"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", Dtils.listOf("xlsx"),
				"application/vnd.openxmlformats-officedocument.spreadsheetml.template", Dtils.listOf("xltx"),
				"application/vnd.ms-excel.sheet.macroEnabled.12", Dtils.listOf("xlsm"),
				"application/vnd.ms-excel.template.macroEnabled.12", Dtils.listOf("xltm"),
				"application/vnd.ms-excel.addin.macroEnabled.12", Dtils.listOf("xlsa"),
				"application/vnd.ms-excel.sheet.binary.macroEnabled.12", Dtils.listOf("xlsb"),
				"application/vnd.openxmlformats-officedocument.presentationml.presentation", Dtils.listOf("pptx"),
				"application/vnd.openxmlformats-officedocument.presentationml.template", Dtils.listOf("potx"),
				"application/vnd.openxmlformats-officedocument.presentationml.slideshow", Dtils.listOf("ppsx"),
				"application/vnd.ms-powerpoint.addin.macroEnabled.12", Dtils.listOf("ppam"),
				"application/vnd.ms-powerpoint.presentation.macroEnabled.12", Dtils.listOf("pptm"),
				"application/vnd.ms-powerpoint.template.macroEnabled.12", Dtils.listOf("potm"),
				"application/vnd.ms-powerpoint.slideshow.macroEnabled.12", Dtils.listOf("ppsm"),
				"application/xml", Dtils.listOf("xml"),
				"application/vnd.mozilla.xul+xml", Dtils.listOf("xul"),
				"application/zip", Dtils.listOf("zip"),
				"binary/octet-stream", Dtils.listOf("bin"),
				"application/x-7z-compressed", Dtils.listOf("7z"));
	}
	
	/**
	 * The extension must be non-null, since it is lower-cased before the search, and given without
	 * a dot; for example "PDF" matches "pdf" and yields "application/pdf", while ".pdf" matches
	 * nothing.
	 */
	public static String getMimeTypeForExtension(String extension) {
		// A linear scan over every key, so cost grows with the table size; there is no reverse
		// index from extension to type.
		for(String mimeType : mimeTypes.keySet()) {
			// Only the argument is lower-cased; the stored extensions are already lower case,
			// which is why "JPG" and "jpg" both resolve to "image/jpeg".
			if (mimeTypes.get(mimeType).contains(extension.toLowerCase())) {
				return mimeType;
			}
		}
		// Unknown extensions return null rather than a default such as application/octet-stream,
		// so callers must handle null.
		return null;
	}
}
