/*
 * Debug log text view whose refresh replaces the displayed text with the error log of the content
 * it was built with.
 */
package com.raldefen.realfire.internal.debuglogs;

import com.raldefen.realfire.internal.debuglogs.model.DebugLogContent;
import com.raldefen.realfire.ui.editor.debuglogeditor.DebugLogUserDebugWidget;

public class DebugLogErrorWidget extends DebugLogUserDebugWidget {

	public DebugLogErrorWidget(DebugLogContent content) {
		super(content);
	}

	@Override
	public void refresh() {
		setText(content.getErrorLog());
	}

}
