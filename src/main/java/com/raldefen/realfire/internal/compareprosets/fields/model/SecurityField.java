/*
 * Describes one field of an object by its object and field names and labels, and builds display
 * labels from them. Both labels are computed on first use and cached, so later setter calls do not
 * change a label that has already been read.
 */
package com.raldefen.realfire.internal.compareprosets.fields.model;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.UILabelProvider;

/**
 * Model representing the Field
 *
 */
public class SecurityField implements UILabelProvider {
	private String sobjectName;
	private String sobjectLabel;
	private String name;
	private String label;
	private String fullName;
	private String uiLabel;
	private String fieldUILabel;
	private boolean readonly;

	public String getSobjectName() {
		return sobjectName;
	}

	public SecurityField setSobjectName(String sobjectName) {
		this.sobjectName = sobjectName;
		return this;
	}

	public String getSobjectLabel() {
		return sobjectLabel;
	}

	public SecurityField setSobjectLabel(String sobjectLabel) {
		this.sobjectLabel = sobjectLabel;
		return this;
	}

	public String getName() {
		return name;
	}

	public SecurityField setName(String name) {
		this.name = name;
		return this;
	}

	public String getLabel() {
		return label;
	}

	public SecurityField setLabel(String label) {
		this.label = label;
		return this;
	}

	public String getFullName() {
		return fullName;
	}

	public SecurityField setFullName(String fullName) {
		this.fullName = fullName;
		return this;
	}

	@Override
	public String getUILabel() {
		// For example, object label "Invoice", object name "Invoice__c", field label "Total" and
		// name "Total__c" give "Invoice (Invoice__c) - Total (Total__c)"; a blank object label
		// gives "Invoice__c - Total (Total__c)".
		if (uiLabel == null)
			uiLabel = (Dtils.isBlank(sobjectLabel) ? sobjectName : sobjectLabel + " (" + sobjectName + ")") + " - "
					+ getFieldUILabel();
		return uiLabel;
	}

	public String getFieldUILabel() {
		if (fieldUILabel == null)
			fieldUILabel = Dtils.isBlank(label) ? name : label + " (" + name + ")";
		return fieldUILabel;
	}

	public boolean isReadonly() {
		return readonly;
	}

	public SecurityField setReadonly(boolean readonly) {
		this.readonly = readonly;
		return this;
	}

}
