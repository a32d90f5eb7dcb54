/*
 * Lets a retrieve deployment choose a Salesforce source connection, a target folder, the
 * components to retrieve and the retrieve options, holding those choices in fields until
 * saveToDeployment writes them back. loadDeployment must be called before the panel is used, since
 * the deployment, components and options fields stay null until then. Errors from component
 * picking go to the message sink given at construction. The owning dialog calls validateSource,
 * then validateTarget, then saveToDeployment.
 */
package com.raldefen.realfire.internal.deployments;

import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.model.DeployOptions;
import com.raldefen.common.sfdc.model.MetadataResource;
import com.raldefen.common.sfdc.model.RetrieveOptions;
import com.raldefen.dataloader.common.model.Url;
import com.raldefen.realfire.internal.common.StatusMessage;
import com.raldefen.realfire.internal.common.widgets.DisposableComposite;
import com.raldefen.realfire.internal.common.widgets.DialogMode2;
import com.raldefen.realfire.internal.common.widgets.FilePathPicker;
import com.raldefen.realfire.internal.common.widgets.FilePickerOptions;
import com.raldefen.realfire.internal.common.widgets.PickTarget;
import com.raldefen.realfire.internal.connection.ConnectionCombo;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.deployments.model.Deployment;
import com.raldefen.realfire.internal.ui.UiUtils;

import java.io.File;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;

public class RetrieveSettingsPanel extends DisposableComposite {

	private RetrieveOptions options;
	private ConnectionCombo sourceSelector;
	private Consumer<StatusMessage> messageSink;
	private Deployment deployment;
	private Button selectComponentsButton;
	private List<MetadataResource> components;
	private FilePathPicker targetSelector;

	public RetrieveSettingsPanel(Composite p, Consumer<StatusMessage> messageSink) {
		super(p);
		this.messageSink = messageSink;
		setLayout(new GridLayout(2, false));

		Group gSourceTarget = new Group(this, SWT.NONE);
		gSourceTarget.setText("Source/Target");
		gSourceTarget.setLayout(new GridLayout(2, false));
		gSourceTarget.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

		Label sourceLabel = new Label(gSourceTarget, SWT.NONE);
		sourceLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		sourceLabel.setText("Source");

		sourceSelector = new ConnectionCombo(gSourceTarget);

		Label targetLabel = new Label(gSourceTarget, SWT.NONE);
		targetLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		targetLabel.setText("Target");

		// The target is a local folder path; saveToDeployment stores it as a file URL.
		targetSelector = new FilePathPicker(gSourceTarget,
				new FilePickerOptions().setMode(DialogMode2.save).setTarget(PickTarget.folder));
		targetSelector.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		Group gComponents = new Group(this, SWT.NONE);
		gComponents.setText("Components");
		gComponents.setLayout(new GridLayout(3, false));
		gComponents.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

		selectComponentsButton = new Button(gComponents, SWT.NONE);
		selectComponentsButton.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
		selectComponentsButton.setText("Select Components");
		// The button label is replaced by a component count once components are loaded or picked.
		selectComponentsButton
				.addSelectionListener(UiUtils.createSelectionAdapter(e -> selectComponents(ComponentPickerMode.retrieve)));

		Group group4 = new Group(this, SWT.NONE);
		group4.setText("Options");
		group4.setLayout(new GridLayout(1, false));
		group4.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

		Button optionsButton = new Button(group4, SWT.NONE);
		optionsButton.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
		optionsButton.setText("Edit Options");
		optionsButton.addSelectionListener(UiUtils.createSelectionAdapter(e -> openOptionsDialog()));

	}

	private void openOptionsDialog() {
		RetrieveOptionsDialog dialog = new RetrieveOptionsDialog(UiUtils.getModalShell(), options);
		if (!UiUtils.isZero(dialog.open())) {
			options = dialog.getOptions();
		}
	}

	private void selectComponents(ComponentPickerMode pickerMode) {
		SalesforceConnection source = sourceSelector.getSelectedConnection();
		// The picker needs the source connection, so a missing one only sends an error to the sink
		// and no dialog opens.
		if (source == null) {
			messageSink.accept(StatusMessage.createError("Please select Source connection and try again"));
			return;
		}

		// Target is null because the retrieve mode reads only the source; the current components
		// are passed as the starting list.
		ComponentsPickerDialog dialog = new ComponentsPickerDialog(UiUtils.getModalShell(), source, null, components,
				pickerMode);
		// Any result other than zero, the OK code, keeps the previous components.
		if (!UiUtils.isZero(dialog.open())) {
			return;
		}
		// Example: picking three components sets the button label to Retrieve Components (3).
		components = dialog.getPickedComponents();
		updateComponentsLabel();
	}

	public boolean validateSource(Consumer<StatusMessage> sink) {
		// Also focuses the combo so the user lands on the missing field; the message goes to the
		// given sink, not the constructor's.
		if (sourceSelector.getSelectedConnection() == null) {
			sink.accept(StatusMessage.createError("Please select Source connection"));
			sourceSelector.setFocus();
			return false;
		}
		return true;
	}

	private void updateComponentsLabel() {
		selectComponentsButton.setText("Retrieve Components (" + components.size() + ")");
	}

	private void loadConnections() {
		// A blank stored source clears the selection; otherwise the connection name is parsed from
		// the stored URL and selected by name.
		if (Dtils.isBlank(deployment.getSource())) {
			sourceSelector.setSelectedConnection((SalesforceConnection) null);
		} else {
			sourceSelector.selectByName(Url.getSfdcConnectionName(deployment.getSource()));
		}
		// A blank stored target leaves the path picker as it was.
		if (Dtils.isNotBlank(deployment.getTarget())) {
			targetSelector.setPath(Url.getFilePath(deployment.getTarget()));
		}
		// Gives the deployment default deploy options when it has none, changing the deployment
		// object during load even for a retrieve.
		deployment.setDeployOptions(Dtils.firstNotNull(deployment.getDeployOptions(), new DeployOptions()));
	}

	public void saveToDeployment() {
		deployment.setRetrieveComponents(components);
		deployment.setSource("sfdc:" + sourceSelector.getSelectedConnection().getName());
		deployment.setTarget(Dtils.isBlank(targetSelector.getPath()) ? null : "file://" + targetSelector.getPath());
		deployment.setRetrieveOptions(options);
	}

	public void loadDeployment(Deployment deployment) {
		this.deployment = deployment;
		components = Dtils.listOf(deployment.getRetrieveComponents());
		// Options are taken from deepClone of the stored ones, or a new RetrieveOptions when none
		// are stored, and are written back in saveToDeployment.
		options = deployment.getRetrieveOptions() == null ? new RetrieveOptions()
				: JsonMapper.INSTANCE.deepClone(deployment.getRetrieveOptions());
		loadConnections();
		// Runs last because it reads the components list set above.
		updateComponentsLabel();
	}

	public boolean validateTarget(DeploymentDialog deploymentDialog) {
		// No target path means nothing to check; a path that is not an existing directory, or an
		// empty one, also passes without asking.
		if (Dtils.isBlank(targetSelector.getPath())) {
			return true;
		}
		File fTarget = new File(targetSelector.getPath());

		if (fTarget.isDirectory() && fTarget.listFiles().length > 0) {
			// The prompt depends on emptyTargetDir: without it files are overwritten, with it all
			// are deleted; answering no returns false and keeps the dialog open.
			if (!options.isEmptyTargetDir()) {
				if (!UiUtils.askQuestion("Directory not Empty",
						"Selected Target directory [" + targetSelector.getPath() + "] is not empty. " + 
								"When Retrieved, the existing files will be overwritten with new files.\n\n" + 
								"Are you sure it's okay to overwrite files?")) {
					return false;
				}
			} else {
				if (!UiUtils.askQuestion("Directory not Empty",
						"Selected Target directory [" + targetSelector.getPath() + "] is not empty. " + 
								"When Retrieved, ALL existing files will be DELETED.\n\n" + 
								"Are you sure it's okay to DELETE ALL existing files?")) {
					return false;
				}

			}
		}
		return true;
	}

}
