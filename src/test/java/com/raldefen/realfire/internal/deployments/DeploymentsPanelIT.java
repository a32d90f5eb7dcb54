/*
 * Integration tests for the Deployments view, with deployments saved through DeploymentService and
 * then run or edited from the panel. panel() sets the enterprise edition, opens a connection and
 * shows the view; saved() gives a deployment a source, a target, default options and a unique
 * "m7-" name before saving it. The after hook deletes every deployment with that prefix and hides
 * the view, then asserts no live panel remains. Tests invoke the panel's private actions by
 * reflection and poll the service until a run finishes, then inspect the run or its deploy
 * workspace. The dialog test drives nested modal dialogs and fills their private fields.
 */
package com.raldefen.realfire.internal.deployments;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.raldefen.common.sfdc.model.DeployOptions;
import com.raldefen.common.sfdc.model.MetadataResource;
import com.raldefen.common.sfdc.model.MetadataType;
import com.raldefen.common.sfdc.model.TestLevel;
import com.raldefen.dataloader.common.model.Url;
import com.raldefen.license.common.license.ProductEdition;
import com.raldefen.realfire.internal.common.MappedCombo;
import com.raldefen.realfire.internal.common.SourceEditor;
import com.raldefen.realfire.internal.common.datatable.DatatableViewer;
import com.raldefen.realfire.internal.connection.ConnectionCombo;
import com.raldefen.realfire.internal.dataload.ui.NotificationsDialog;
import com.raldefen.realfire.internal.deployments.model.Deployment;
import com.raldefen.realfire.internal.deployments.model.DeploymentRun;
import com.raldefen.realfire.internal.deployments.model.DeploymentStatus;
import com.raldefen.realfire.internal.license.LicenseService;
import com.raldefen.realfire.test.Dialogs;
import com.raldefen.realfire.test.InWorkbench;

/**
 * Saved deployments in the Deployments view (Tools > Deployments): one validated, its run listed and kept; a new
 * one with its options, tests and notifications.
 */
class DeploymentsPanelIT extends InWorkbench {

	@AfterEach
	void after() throws Exception {
		cleanUp();
		// the saved deployment and the view (part of the perspective) are gone again
		DeploymentService.INSTANCE.deleteDeployments(DeploymentService.INSTANCE.listDeployments().stream()
				.filter(d -> d.getName().startsWith("m7-")).toList());
		ui(() -> {
			var ref = page().findViewReference("com.raldefen.realfire.ui.view.deployments.DeploymentsView");
			// The view may never have been opened, for example when a test failed early, so it is
			// hidden only when a reference exists.
			if (ref != null) {
				page().hideView(ref);
			}
		});
		// Only panels that are not disposed match, so a hidden view whose panel was disposed
		// counts as closed.
		org.junit.jupiter.api.Assertions.assertNull(ui(() -> find(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
				DeploymentsPanel.class, p -> !p.isDisposed())), "the Deployments view closed");
	}

	/** The Deployments view (Tools > Deployments), shown. */
	static DeploymentsPanel panel() throws Exception {
		LicenseService.instance.setEdition(ProductEdition.enterprise);
		connection();
		ui(() -> page().showView("com.raldefen.realfire.ui.view.deployments.DeploymentsView"));
		return ui(() -> find(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), DeploymentsPanel.class, p -> true));
	}

	static Deployment saved(Deployment deployment) throws Exception {
		// Source and target get the same URL, and the nanoTime suffix keeps names distinct across
		// runs while the after hook finds them by prefix.
		deployment.setSource(Url.createSfdcUrl("standin")).setTarget(Url.createSfdcUrl("standin"))
				.setDeployOptions(new DeployOptions()).setName("m7-" + System.nanoTime());
		ui(() -> DeploymentService.INSTANCE.saveDeployment(deployment));
		return deployment;
	}

	@Test
	void savedDeploymentIsValidatedAndItsRunKept() throws Exception {
		DeploymentsPanel panel = panel();
		// The cast is needed because the setter returns a type wider than Deployment.
		Deployment deployment = saved((Deployment) new Deployment()
				.setUpsertComponents(List.of(new MetadataResource(MetadataType.ApexClass, "HelloWorld"))));
		@SuppressWarnings("unchecked")
		DatatableViewer<Object> deployments = ui(() -> find(panel, DatatableViewer.class, v -> true));
		assertTrue(ui(() -> deployments.getAllItems().stream().anyMatch(d -> deployment.getName().equals(((Deployment) d).getName()))));

		// Validation runs in the background, so the service's runs are polled until one reports a
		// finished status.
		call(panel, "validateDeployment", deployment);
		waitFor("the validation run completed", () -> DeploymentService.INSTANCE.listRuns(deployment.getId()).stream()
				.anyMatch(r -> r.getStatus() != null && r.getStatus().isFinished()));
		// A freshly saved deployment has only this run, so the first listed one is the validation.
		DeploymentRun run = DeploymentService.INSTANCE.listRuns(deployment.getId()).get(0);
		assertEquals(DeploymentStatus.completed, run.getStatus(), String.valueOf(run.getStatus()));
		assertTrue(run.getOperation().isValidate());
		// a validation that ran no tests can't be quick deployed
		assertFalse((Boolean) call(panel, "canQuickDeploy", run));
	}

	/** The post-delete components are sent in destructiveChangesPost.xml, the pre-delete ones in destructiveChangesPre.xml. */
	@Test
	void postDeleteComponentsAreDeletedAfterTheDeploy() throws Exception {
		DeploymentsPanel panel = panel();
		Deployment deployment = saved((Deployment) new Deployment()
				.setPostDeleteComponents(List.of(new MetadataResource(MetadataType.ApexClass, "NoSuchClass"))));
		// The class to delete does not exist in the org; the test waits for the run to end however
		// it ends, because only the files it sent are checked.
		call(panel, "validateDeployment", deployment);
		waitFor("the validation run ended", () -> DeploymentService.INSTANCE.listRuns(deployment.getId()).stream()
				.anyMatch(r -> r.getStatus() != null && r.getStatus().isFinished()));
		// The run's workspace holds the package sent to the org in its metadata-deploy folder.
		File sent = new File(DeploymentService.INSTANCE.getRunWorkspace(DeploymentService.INSTANCE.listRuns(deployment.getId()).get(0)),
				"metadata-deploy");
		assertTrue(Files.readString(new File(sent, "destructiveChangesPost.xml").toPath()).contains("<members>NoSuchClass</members>"));
		// With no pre-delete components, no pre-delete manifest is written at all.
		assertFalse(new File(sent, "destructiveChangesPre.xml").exists());
	}

	/**
	 * New Deployment: a new deployment's Edit Options/Specify Tests and Edit Notifications open, and
	 * what is entered there is saved with it.
	 */
	@Test
	void newDeploymentKeepsItsTestsAndNotifications() throws Exception {
		DeploymentsPanel panel = panel();
		// createDeployment is private, and it opens a modal dialog, so it is invoked later while
		// the test thread waits for the dialog shell.
		Method create = DeploymentsPanel.class.getDeclaredMethod("createDeployment");
		create.setAccessible(true);
		Dialogs.later(() -> create.invoke(panel));
		Shell shell = Dialogs.dialog(DeploymentDialog.class);
		String name = "m7-" + System.nanoTime();
		ui(() -> {
			((Text) field(shell.getData(), "nameText")).setText(name);
			DeploymentSettingsPanel settings = find(shell, DeploymentSettingsPanel.class, p -> true);
			((DataSourcePanel) field(settings, "sourcePicker")).setUrl(Url.createSfdcUrl("standin"));
			find(settings, ConnectionCombo.class, c -> true).setSelectedConnection(connection());
		});

		// The button opens another modal dialog, so it is pressed later and the nested dialog is
		// awaited by its class.
		Dialogs.pressLater(shell, "Edit Options/Specify Tests");
		Shell options = Dialogs.dialog(DeployOptionsDialog.class);
		ui(() -> {
			TestOptionsPanel tests = find(options, TestOptionsPanel.class, p -> true);
			MappedCombo level = (MappedCombo) field(tests, "testLevelCombo");
			level.setText("RunSpecifiedTests");
			// Setting the text alone does not reach selection listeners, so a Selection event is
			// sent by hand for the panel to react to the new test level.
			level.notifyListeners(SWT.Selection, new Event());
			((SourceEditor) field(tests, "testsText")).setText("HelloWorldTest");
		});
		press(options, "OK");

		Dialogs.pressLater(shell, "Edit Notifications");
		Shell notifications = Dialogs.dialog(NotificationsDialog.class);
		ui(() -> ((Text) field(notifications.getData(), "emailsText")).setText("ops@standin.test"));
		press(notifications, "OK");
		// OK on the main dialog saves the deployment together with the options and notifications
		// entered in the nested dialogs.
		press(shell, "OK");

		// A one-element array lets the polling lambda keep the found deployment, since a captured
		// local variable must be effectively final.
		Deployment[] saved = new Deployment[1];
		waitFor("the deployment saved", () -> (saved[0] = DeploymentService.INSTANCE.listDeployments().stream()
				.filter(d -> name.equals(d.getName())).findFirst().orElse(null)) != null);
		// The saved options must keep the test level, the single test class and the notification
		// emails entered in the dialogs.
		assertEquals(TestLevel.RunSpecifiedTests, saved[0].getDeployOptions().getTestLevel());
		assertEquals(List.of("HelloWorldTest"), saved[0].getDeployOptions().getRunTests());
		assertEquals("ops@standin.test", saved[0].getNotificationSettings().getEmails());
	}
}
