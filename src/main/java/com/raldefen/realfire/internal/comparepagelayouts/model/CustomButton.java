/*
 * Describes a button by label, API name and optional namespace, and orders buttons by their
 * display text.
 */
package com.raldefen.realfire.internal.comparepagelayouts.model;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.UILabelProvider;

public class CustomButton implements UILabelProvider, Comparable<CustomButton> {
	private String label;
	private String name;
	private String namespace;
	
	public String getLabel() {
		return label;
	}
	public CustomButton setLabel(String label) {
		this.label = label;
		return this;
	}
	public String getName() {
		return name;
	}
	public CustomButton setName(String name) {
		this.name = name;
		return this;
	}
	@Override
	public String getUILabel() {
		// For example, label "Send Mail", namespace "acme" and name "SendMail" give "Send Mail
		// (acme__SendMail)"; a blank namespace drops the prefix before the name.
		return label + " (" + (Dtils.isBlank(namespace) ? "" : namespace + "__") + name + ")";
	}
	@Override
	public int compareTo(CustomButton o) {
		// Ordering follows the display text, so buttons sort by label first, then by namespace and
		// name.
		return TypeUtils.compare(getUILabel(), o.getUILabel());
	}
	public String getNamespace() {
		return namespace;
	}
	public CustomButton setNamespace(String namespace) {
		this.namespace = namespace;
		return this;
	}
		
	
}
