/*
 * Wraps a name and a string as one side of a text compare. The content is served as a UTF-8 byte
 * stream, and the same charset is reported so the viewer decodes it the way it was encoded.
 */
package com.raldefen.realfire.ui.compare;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.eclipse.compare.IEncodedStreamContentAccessor;
import org.eclipse.compare.ITypedElement;
import org.eclipse.swt.graphics.Image;

/**
 * One side of a text compare given as a string, e.g. for a DiffNode shown in a TextMergeViewer.
 */
public class StringCompareInput implements ITypedElement, IEncodedStreamContentAccessor {

	private final String name;
	private final String content;

	public StringCompareInput(String name, String content) {
		this.name = name;
		// A null content becomes empty, so getContents and getContent never fail on it.
		this.content = content == null ? "" : content;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public Image getImage() {
		// No icon is shown for this side.
		return null;
	}

	@Override
	public String getType() {
		return ITypedElement.TEXT_TYPE;
	}

	@Override
	public InputStream getContents() {
		// Each call returns a new stream, so the compare framework can read the content more than
		// once.
		return new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8));
	}

	@Override
	public String getCharset() {
		return StandardCharsets.UTF_8.name();
	}

	public String getContent() {
		return content;
	}
}
