/*
 * Makes a tree folder node whose id is derived from its name.
 */
package com.raldefen.realfire.internal.deployments.model;

/**
 * A folder (group) node of the deployments tree; its children are the deployments of the group.
 */
public class DeploymentFolder extends DeploymentBase {

	public DeploymentFolder() {
	}

	public DeploymentFolder(String name) {
		setName(name);
		// A folder named Release gets the id folder-Release.
		setId("folder-" + name);
	}
}
