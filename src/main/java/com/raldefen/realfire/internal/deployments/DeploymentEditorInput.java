/*
 * Editor input that opens a DeploymentDetailsEditor for a deployment run, or for a connection
 * alone when there is no run. Inputs compare equal by deployment id, so opening the same
 * Salesforce deployment again matches the existing input. An input without a run gets a random id
 * and stays distinct.
 */
package com.raldefen.realfire.internal.deployments;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.deployments.model.DeploymentRun;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.ui.UIResources;
import com.raldefen.realfire.ui.editor.widgeted.WidgetedEditorInput;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class DeploymentEditorInput extends WidgetedEditorInput {

    /**
     * The random default keeps inputs without a run unequal to each other; the constructor
     * overwrites it when a run is given.
     */
    private String deploymentId = UiUtils.randomUuid();
    private DeploymentRun deploymentRun;
    private SalesforceConnection connection;

    public DeploymentEditorInput(SalesforceConnection connection, DeploymentRun deployment) {
        this.connection = connection;
        this.deploymentRun = deployment;
        // A run whose Salesforce id is null leaves deploymentId null, and all such inputs compare
        // equal to each other.
        deploymentId = deployment != null ? deployment.getSfdcDeploymentId() : deploymentId;
    }

    @Override
    public Image getImage() {
        return UIResources.getImage("metadata_migration.png");
    }

    @Override
    public String getToolTipText() {
        return null;
    }

    @Override
    public Control createWidget(Composite comp) {
        return new DeploymentDetailsEditor(comp, connection, deploymentRun, getTitleCallback());
    }

    /**
     * Uses only deploymentId, matching equals, so equal inputs produce equal hashes.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((deploymentId == null) ? 0 : deploymentId.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        DeploymentEditorInput other = (DeploymentEditorInput) obj;
        if (deploymentId == null) {
            if (other.deploymentId != null)
                return false;
        } else if (!deploymentId.equals(other.deploymentId))
            return false;

        return true;
    }

    @Override
    public String getName() {
        if (deploymentRun != null) {
            // A run without a Deployment has no name to show, so the title falls back to its
            // Salesforce id.
            if (deploymentRun.getDeployment() == null) {
                return "Deployment Details - " + Dtils.emptyIfNull(deploymentRun.getSfdcDeploymentId());
            }

            return "Deployment Details - " + deploymentRun.getDeployment().getName() + " ("
                    + Dtils.emptyIfNull(deploymentRun.getSfdcDeploymentId()) + ")";
        } else {
            // Without a run the title uses the connection name, so connection must be non-null in
            // this case.
            return "Deployment Details - " + connection.getName();
        }
    }

}
