/*
 * Eclipse view for test data profiles that supplies a TestDataProfilesComposite as its
 * PanelViewPart content.
 */
package com.raldefen.realfire.ui.view.testdata;

import com.raldefen.realfire.ui.view.console.PanelViewPart;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Eclipse view that hosts the test data profiles panel (TestDataProfilesComposite).
 */
public class TestDataProfilesView extends PanelViewPart {

	/**
	 * View identifier, equal to this class's fully qualified name.
	 */
	public static final String ID = "com.raldefen.realfire.ui.view.testdata.TestDataProfilesView";

	@Override
	protected Control createPanel(Composite parent) {
		// The composite is created as a child of parent, so it lives and is disposed with it.
		return new com.raldefen.realfire.internal.testdatagenerator.TestDataProfilesComposite(parent);
	}
}
