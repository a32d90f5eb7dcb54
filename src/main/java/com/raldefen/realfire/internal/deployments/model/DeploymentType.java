/*
 * The two kinds of deployment, retrieve and deploy, each with a display label that getLabel and
 * getUILabel both return, and one identity test per constant.
 */
package com.raldefen.realfire.internal.deployments.model;

import com.raldefen.common.core.utils.UILabelProvider;

public enum DeploymentType implements UILabelProvider {
	retrieve("Retrieve"),
	deploy("Deploy");

	private String label;

    private DeploymentType(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}

	public boolean isRetrieve() {
		if (this == retrieve)
			return true;
		else
			return false;
	}

	public boolean isDeploy() {
		if (this == deploy)
			return true;
		else
			return false;
	}

	@Override
	public String getUILabel() {
		return label;
	}
}
