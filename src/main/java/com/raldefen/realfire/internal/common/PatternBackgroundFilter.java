/*
 * Pattern filter that also tints its tree: a non-blank pattern sets the filter background colour
 * from the preferences, and a blank or null pattern restores the default background. setTree must
 * be called before any setPattern call, because setPattern uses the tree without a null check.
 */
package com.raldefen.realfire.internal.common;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.ui.preferences.Preferences;

import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.dialogs.PatternFilter;

public class PatternBackgroundFilter extends PatternFilter {

	private Tree tree;

	@Override
	public void setPattern(String patternString) {
		super.setPattern(patternString);

		if (Dtils.isBlank(patternString)) {
			getTree().setBackground(null);
		} else {
			getTree().setBackground(Preferences.getFilterBackgroundColor());
		}
	}

	public Tree getTree() {
		return tree;
	}

	public PatternBackgroundFilter setTree(Tree tree) {
		this.tree = tree;
		return this;
	}
	
}
