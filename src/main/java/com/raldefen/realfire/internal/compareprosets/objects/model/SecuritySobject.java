/*
 * Describes an object by API name and label, and builds a display label that pairs them or falls
 * back to the name alone when the label is blank.
 */
package com.raldefen.realfire.internal.compareprosets.objects.model;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.UILabelProvider;

public class SecuritySobject implements UILabelProvider {

	private String name;
	private String label;
	/**
	 * Computed once on first use and left out of serialization.
	 */
	private transient String uiLabel;

	public SecuritySobject() {

	}

	public String getName() {
		return name;
	}

	public SecuritySobject setName(String sobjName) {
		this.name = sobjName;
		return this;
	}

	public String getLabel() {
		return label;
	}

	public SecuritySobject setLabel(String sobjLabel) {
		this.label = sobjLabel;
		return this;
	}

	@Override
	public String getUILabel() {
		// Cached on first call, so a later setName or setLabel does not change it. For example,
		// label "Invoice" and name "Invoice__c" give "Invoice (Invoice__c)".
		if (this.uiLabel == null) {
			this.uiLabel = (Dtils.isBlank(label)) ? this.name
					: this.label + " (" + this.name + ")";
		}
		return this.uiLabel;
	}

}
