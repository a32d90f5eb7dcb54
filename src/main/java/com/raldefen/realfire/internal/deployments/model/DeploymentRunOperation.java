/*
 * Lists the four operations a deployment run can perform, each carrying the label that getUILabel
 * returns, plus one identity test per constant.
 */
package com.raldefen.realfire.internal.deployments.model;

import com.raldefen.common.core.utils.UILabelProvider;

public enum DeploymentRunOperation implements UILabelProvider {
	retrieve("Retrieve"),
	validate("Validate"),
	deploy("Deploy"),
	quickdeploy("Quick Deploy");
		
	private String label;
	
	private DeploymentRunOperation(String label) {
		this.label = label;
	}
	
	@Override
	public String getUILabel() {
		return label;
	}

	public boolean isValidate() {
		if (this == validate)
			return true;
		else
			return false;
	}

	public boolean isRetrieve() {
		if (this == retrieve)
			return true;
		else
			return false;
	}

	public boolean isQuickDeploy() {
		if (this == quickdeploy)
			return true;
		else
			return false;
	}

	/**
	 * Only deploy answers true; a quickdeploy value answers false here and true only from
	 * isQuickDeploy.
	 */
	public boolean isDeploy() {
		if (this == deploy)
			return true;
		else
			return false;
	}
}
