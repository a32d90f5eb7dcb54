/*
 * Fluent settings for FilePathPicker; each setter returns this for chaining.
 */
package com.raldefen.realfire.internal.common.widgets;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

public class FilePickerOptions {

	/**
	 * Defaults are a file target in open mode, with no extension, no initial value and a plain
	 * text field.
	 */
	private PickTarget target = PickTarget.file;
	private DialogMode2 mode = DialogMode2.open;
	/**
	 * Used as the required path suffix and to filter the recent files shown in the menu.
	 */
	private String extension;
	/**
	 * Each pair becomes a menu item, with the left value as the caption and the right value as the
	 * path applied.
	 */
	private List<Pair<String, String>> recentEntries = new ArrayList<>();
	/**
	 * Returned by getPath when the field is blank.
	 */
	private String initialValue;
	/**
	 * True selects the multi-line editor, which holds several paths.
	 */
	private boolean richText;

	public PickTarget getTarget() {
		return target;
	}

	public FilePickerOptions setTarget(PickTarget target) {
		this.target = target;
		return this;
	}

	public DialogMode2 getMode() {
		return mode;
	}

	public FilePickerOptions setMode(DialogMode2 mode) {
		this.mode = mode;
		return this;
	}

	public FilePickerOptions openMode() {
		return setMode(DialogMode2.open);
	}

	public String getExtension() {
		return extension;
	}

	public FilePickerOptions setExtension(String extension) {
		this.extension = extension;
		return this;
	}

	public List<Pair<String, String>> getRecentEntries() {
		return recentEntries;
	}

	public FilePickerOptions setRecentEntries(List<Pair<String, String>> recentEntries) {
		this.recentEntries = recentEntries;
		return this;
	}

	public String getInitialValue() {
		return initialValue;
	}

	public FilePickerOptions setInitialValue(String initialValue) {
		this.initialValue = initialValue;
		return this;
	}

	public boolean isRichText() {
		return richText;
	}

	public FilePickerOptions setRichText(boolean richText) {
		this.richText = richText;
		return this;
	}

	public FilePickerOptions fileTarget() {
		return setTarget(PickTarget.file);
	}
}
