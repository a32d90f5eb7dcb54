/*
 * Link widget whose clicks are resolved through a map from anchor text to URL, handled by
 * MappedLinkListener.
 */
package com.raldefen.realfire.internal.common.widgets;

import com.raldefen.common.core.utils.Dtils;

import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Link;

public class MappedLink extends Link {
	public MappedLink(Composite parent, Map<String, String> actionMap) {
		super(parent, SWT.NONE);
		Map<String, String> actionMap1 = Dtils.initMap(actionMap);
		this.addListener(SWT.Selection, new MappedLinkListener(this, actionMap1));
	}

	/**
	 * SWT forbids subclassing Link unless checkSubclass is overridden, so without this the
	 * constructor would throw.
	 */
	@Override
	protected void checkSubclass() {
		// allow subclassing
	}
}
