/*
 * Lists the two ways a connection can authenticate, OAuth or credentials, each carrying the label
 * shown in the UI.
 */
package com.raldefen.realfire.ui.model;

import com.raldefen.common.core.utils.UILabelProvider;

public enum AuthType implements UILabelProvider {
	oauth("OAuth"),
	credentials("Credentials");
	
	private String label = null;
	private AuthType(String label) {
		this.label = label;
	}
	@Override
	public String getUILabel() {
		return label;
	}
};
