package com.raldefen.realfire.internal.deployments;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.raldefen.common.sfdc.model.DeployOptions;
import com.raldefen.common.sfdc.model.MetadataResource;
import com.raldefen.common.sfdc.model.MetadataType;
import com.raldefen.dataloader.common.model.Url;
import com.raldefen.license.common.license.ProductEdition;
import com.raldefen.realfire.internal.common.datatable.DatatableViewer;
import com.raldefen.realfire.internal.deployments.model.Deployment;
import com.raldefen.realfire.internal.deployments.model.DeploymentRun;
import com.raldefen.realfire.internal.deployments.model.DeploymentStatus;
import com.raldefen.realfire.internal.license.LicenseService;
import com.raldefen.realfire.test.InWorkbench;

/** M7: a saved deployment in the Deployments view (Tools > Deployments), validated; its run is listed and kept. */
class DeploymentsPanelIT extends InWorkbench {

	@AfterEach
	void after() throws Exception {
		cleanUp();
		// the saved deployment and the view (part of the perspective) are gone again
		// (importDeployments is the service call that removes from the store, as the panel's Delete uses it)
		DeploymentService.INSTANCE.importDeployments(DeploymentService.INSTANCE.listDeployments().stream()
				.filter(d -> d.getName().startsWith("m7-")).toList());
		ui(() -> {
			var ref = page().findViewReference("com.raldefen.realfire.ui.view.deployments.DeploymentsView");
			if (ref != null) {
				page().hideView(ref);
			}
		});
		org.junit.jupiter.api.Assertions.assertNull(ui(() -> find(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
				DeploymentsPanel.class, p -> !p.isDisposed())), "the Deployments view closed");
	}

	@Test
	void savedDeploymentIsValidatedAndItsRunKept() throws Exception {
		LicenseService.instance.setEdition(ProductEdition.enterprise);
		connection();
		ui(() -> page().showView("com.raldefen.realfire.ui.view.deployments.DeploymentsView"));
		DeploymentsPanel panel = ui(() -> find(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
				DeploymentsPanel.class, p -> true));
		Deployment deployment = (Deployment) new Deployment().setSource(Url.createSfdcUrl("standin"))
				.setTarget(Url.createSfdcUrl("standin"))
				.setUpsertComponents(List.of(new MetadataResource(MetadataType.ApexClass, "HelloWorld")))
				.setDeployOptions(new DeployOptions()).setName("m7-" + System.nanoTime());
		ui(() -> DeploymentService.INSTANCE.saveDeployment(deployment));
		@SuppressWarnings("unchecked")
		DatatableViewer<Object> deployments = ui(() -> find(panel, DatatableViewer.class, v -> true));
		assertTrue(ui(() -> deployments.getAllItems().stream().anyMatch(d -> deployment.getName().equals(((Deployment) d).getName()))));

		call(panel, "validateDeployment", deployment);
		waitFor("the validation run completed", () -> DeploymentService.INSTANCE.listRuns(deployment.getId()).stream()
				.anyMatch(r -> r.getStatus() != null && r.getStatus().isFinished()));
		DeploymentRun run = DeploymentService.INSTANCE.listRuns(deployment.getId()).get(0);
		assertEquals(DeploymentStatus.completed, run.getStatus(), String.valueOf(run.getStatus()));
		assertTrue(run.getOperation().isValidate());
		// a validation that ran no tests can't be quick deployed
		assertFalse((Boolean) call(panel, "canQuickDeploy", run));
	}
}
