/*
 * Offers a read-only choice of API version, Latest first and then fixed versions from newest to
 * oldest; getVersion and setVersion read and write the selected text.
 */
package com.raldefen.realfire.internal.connection;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;

/**
 * Picks the Salesforce API version of a connection: "Latest" (the newest version the application
 * supports) or a fixed version such as "42.0".
 */
public class ApiVersionCombo extends Composite {
	public static final String LATEST = "Latest";
	private static final int NEWEST_VERSION = 44;
	private static final int OLDEST_VERSION = 30;

	private final Combo combo;

	public ApiVersionCombo(Composite parent, int style) {
		super(parent, style);
		setLayout(new FillLayout());
		combo = new Combo(this, SWT.READ_ONLY);
		combo.add(LATEST);
		// Counts down from 44 to 30, adding 15 entries from "44.0" to "30.0" after Latest, so
		// index 0 is always Latest.
		for (int v = NEWEST_VERSION; v >= OLDEST_VERSION; v--) {
			combo.add(v + ".0");
		}
		combo.select(0);
	}

	/** The chosen version text, "Latest" or e.g. "42.0". */
	public String getVersion() {
		return combo.getText();
	}

	/** Selects the version; a blank or unknown value selects "Latest". */
	public void setVersion(String version) {
		// indexOf needs an exact text match, so "42" instead of "42.0" selects Latest.
		int index = version == null ? -1 : combo.indexOf(version);
		combo.select(index < 0 ? 0 : index);
	}
}
