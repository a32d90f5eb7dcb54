/*
 * Eclipse project nature identifying a source connection project, with empty configure,
 * deconfigure and setProject bodies, so attaching or removing it runs no setup.
 */
package com.raldefen.realfire.ui.sourceconnection;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectNature;

public class RealfireSourceConnectionNature implements IProjectNature {

	public static final String ID = "com.raldefen.realfire.ui.sourceconnection.RealfireSourceConnectionNature";

	@Override
	public void configure() {
	}

	@Override
	public void deconfigure() {
	}

	@Override
	public IProject getProject() {
		return null;
	}

	@Override
	public void setProject(IProject project) {
	}
}
