/*
 * Shows one picklist value of a field as a leaf node, labelled with its label and value plus
 * inactive or default markers.
 */
package com.raldefen.realfire.internal.view.explorer.model;

import com.raldefen.realfire.internal.connection.model.sobject.PicklistValue;

import org.eclipse.jface.viewers.StyledString;

public class ExplorerPicklistValue extends ExplorerBase {
	private ExplorerField field;
	private PicklistValue value;

	public ExplorerPicklistValue(ExplorerField field, PicklistValue value) {
		super(field, value);
		this.field = field;
		this.value = value;
	}

	@Override
	public StyledString getLabelInternal() {
		String info = "";
		// Markers are appended in this order, so an inactive default value carries the info
		// inactive default.
		if (! value.isActive()) {
			info += " inactive";
		}

		if (value.isDefaultValue()) {
			info += " default";
		}

		return getLableStyledString(value.getLabel(), value.getValue(), info);
	}


	@Override
	public boolean hasChildren() {
		return false;
	}

	@Override
	protected String getImageId() {
		return "brkp_obj.gif";
	}
}
