/*
 * Builds a SourceEditor with fixed flags and a single-line setting that defaults to true. It then
 * applies the default foreground and shows the title, with null shown as empty.
 */
package com.raldefen.realfire.internal.common;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.ui.UiUtils;

import org.eclipse.swt.widgets.Composite;

public class TitledPanel extends SourceEditor {
	public TitledPanel(Composite parent, String title) {
		this(parent, title, true);
	}
	public TitledPanel(Composite parent, String title, boolean singleLine) {
		super(parent, true, true, false, singleLine);
		UiUtils.setDefaultForeground(this);
		setText(Dtils.emptyIfNull(title));
	}
}
