/*
 * Maps the clicked anchor of a MappedLink to a URL and opens it; anchors with no entry or a blank
 * value are ignored.
 */
package com.raldefen.realfire.internal.common.widgets;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.ui.UiUtils;

import java.util.Map;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * Opens the URL
 * 
 */
class MappedLinkListener implements Listener {
	final MappedLink link;
	private final Map actions;

	MappedLinkListener(MappedLink link, Map actions) {
		this.link = link;
		this.actions = actions;
	}

	@Override
	public void handleEvent(Event event) {
		// For Link selection, event.text holds the anchor's href, or its text when there is no
		// href.
		String val = (String) actions.get(event.text);
		if (Dtils.isNotBlank(val)) {
			UiUtils.openUrl(val);
		}
	}
}
