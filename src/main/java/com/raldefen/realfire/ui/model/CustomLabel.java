/*
 * Wraps one Salesforce metadata custom label as a model component, reading its language,
 * protection, description, value and categories straight from the wrapped object.
 */
package com.raldefen.realfire.ui.model;

public class CustomLabel extends Component {
	private com.sforce.soap.metadata.CustomLabel customLabelObject = null;

	/**
	 * Uses the label's full name as both full name and display label. The getters below read the
	 * wrapped object, so one built with the no-arg constructor needs setCustomLabelObject before
	 * they are called.
	 */
	public CustomLabel(ComponentGroup group, com.sforce.soap.metadata.CustomLabel label) {
		super();
		this.setGroup(group);
		this.setFullName(label.getFullName());
		this.setLabel(label.getFullName());
		this.setCustomLabelObject(label);
	}
	
	public CustomLabel() {
	}

	public com.sforce.soap.metadata.CustomLabel getCustomLabelObject() {
		return customLabelObject;
	}

	public void setCustomLabelObject(com.sforce.soap.metadata.CustomLabel customLabelObject) {
		this.customLabelObject = customLabelObject;
	}

	/**
	 * All data arrives with the wrapped label, so there is nothing further to load.
	 */
	@Override
	public boolean isDetailsAvailable() {
		return true;
	}

	public void wireUpHierarchy(ComponentGroup group) {
	}
	
	public String getLanguage() {
		return this.customLabelObject.getLanguage();
	}
	
	public boolean getProtected() {
		return this.customLabelObject.getProtected();
	}
	
	public String getShortDescription() {
		return this.customLabelObject.getShortDescription();
	}
	
	public String getValue() {
		return this.customLabelObject.getValue();
	}
	
	public String getCategories() {
		return this.customLabelObject.getCategories();
	}
}
