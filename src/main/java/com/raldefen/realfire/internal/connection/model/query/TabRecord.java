/*
 * Reads the label of a TabDefinition row and combines it with the name, as "label (name)", for
 * display in the UI.
 */
package com.raldefen.realfire.internal.connection.model.query;

import com.raldefen.common.core.utils.UILabelProvider;

/**
 * A TabDefinition row.
 */
public class TabRecord extends SfdcRecord implements UILabelProvider {

	public String getLabel() {
		return getString("label");
	}

	@Override
	public String getUILabel() {
		return getLabel() + " (" + getName() + ")";
	}
}
