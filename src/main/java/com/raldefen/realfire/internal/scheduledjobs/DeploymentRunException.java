/*
 * Business exception carrying a DeploymentRun as its payload, with a null message whose String
 * cast selects the String-taking parent constructor.
 */
package com.raldefen.realfire.internal.scheduledjobs;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.realfire.internal.deployments.model.DeploymentRun;

public class DeploymentRunException extends BusinessException {
	private DeploymentRun run;
	
	public DeploymentRunException(DeploymentRun run) {
		super((String)null);
		this.run = run;
	}

	public DeploymentRun getRun() {
		return run;
	}
}
