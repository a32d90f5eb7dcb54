/*
 * Edits one ScheduledTask at a time in a form whose lower group is rebuilt to match the chosen
 * task type. setTask first writes the form back into the current task through applyChanges, then
 * shows either a placeholder or a freshly built form filled from the new task. Type-specific
 * settings are stored as a JSON string in the task's details. populateDetails reads that string
 * into an AntDetails, ApexDetails, DataloadDetails or DeploymentDetails, and applyChanges
 * serialises a new one built from the widgets. Widget fields are assigned by the show methods that
 * create them, so filling and applying rely on the matching section having been built first.
 */
package com.raldefen.realfire.internal.scheduledjobs;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.dataloader.common.model.Dataload;
import com.raldefen.realfire.internal.common.MappedCombo;
import com.raldefen.realfire.internal.common.widgets.DisposableComposite;
import com.raldefen.realfire.internal.common.widgets.SourceLanguage;
import com.raldefen.realfire.internal.common.widgets.TMSourceViewer;
import com.raldefen.realfire.internal.connection.ConnectionCombo;
import com.raldefen.realfire.internal.dataload.DataloadService;
import com.raldefen.realfire.internal.deployments.DeploymentService;
import com.raldefen.realfire.internal.deployments.model.DeploymentBase;
import com.raldefen.realfire.internal.scheduledjobs.model.AntDetails;
import com.raldefen.realfire.internal.scheduledjobs.model.ApexDetails;
import com.raldefen.realfire.internal.scheduledjobs.model.DataloadDetails;
import com.raldefen.realfire.internal.scheduledjobs.model.DeploymentDetails;
import com.raldefen.realfire.internal.scheduledjobs.model.ScheduledTask;
import com.raldefen.realfire.internal.scheduledjobs.model.ScheduledTaskType;
import com.raldefen.realfire.internal.ui.UiUtils;

import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class TaskDetailsEditor extends DisposableComposite {

	/**
	 * Task being edited; while it is null, updateDetailsSection, populateFields and applyChanges
	 * return without doing anything.
	 */
	private ScheduledTask task;
	/**
	 * Created with this editor as parent; the placeholder and the task form are swapped in and out
	 * of it by disposing its children.
	 */
	private Composite container = new Composite(this, 0);
	/**
	 * Holds only the widgets for the selected type and is emptied and refilled each time the type
	 * changes.
	 */
	private Group detailsGroup;

	private Text nameText;
	private Button activeButton;
	private MappedCombo typeCombo;
	private TMSourceViewer antScriptEditor;
	private MappedCombo dataloadCombo;
	private ConnectionCombo connectionSelector;
	private TMSourceViewer apexScriptEditor;
	private Button saveDebugLogButton;
	private MappedCombo deploymentCombo;
	private MappedCombo operationCombo;

	public TaskDetailsEditor(Composite parent) {
		super(parent);

		GridLayout gl = new GridLayout(1, false);
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		container.setLayout(gl);
		container.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 1, 1));

		showEmptyState();
	}

	private void showEmptyState() {
		clearFields();
		Composite c = new Composite(container, 0);
		c.setLayout(new GridLayout(1, false));
		c.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 1, 1));

		Label l = new Label(c, SWT.NONE);
		l.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, true, 1, 1));
		l.setText("Please select a task to edit its details");

		c.layout();
	}

	private void clearFields() {
		// Disposes whichever placeholder or form is currently shown before a new one is built in
		// its place.
		UiUtils.disposeChildren(container);
		nameText = null;
		activeButton = null;
		typeCombo = null;
		antScriptEditor = null;
		dataloadCombo = null;
	}

	private void showTaskForm() {
		clearFields();
		Composite c = new Composite(container, 0);
		c.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 1, 1));
		c.setLayout(new GridLayout(2, false));

		Label l = new Label(c, SWT.NONE);
		l.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		l.setText("Name");

		nameText = new Text(c, SWT.BORDER);
		nameText.setLayoutData(new GridData(GridData.FILL, SWT.CENTER, true, false, 1, 1));

		l = new Label(c, SWT.NONE);
		l.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		l.setText("Active");

		activeButton = new Button(c, SWT.CHECK);
		// Checked by default; populateFields overwrites it with the task's own flag.
		activeButton.setSelection(true);

		l = new Label(c, SWT.NONE);
		l.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		l.setText("Type");

		// The type entries; the combo's text is later passed to ScheduledTaskType.valueOf, so the
		// text it reports must be a constant name of that enum.
		Map<String, String> types = Dtils.mapOf(
				"dataload", "Dataload",
				"ant", "Ant",
				"apex", "Apex",
				"deployment", "Deployment"
		);

		typeCombo = new MappedCombo(c, types, null);
		// Changing the type rebuilds the details group at once, so values typed into the old
		// section are not carried over; the task's stored details change only at the next
		// applyChanges.
		typeCombo.addSelectionListener(UiUtils.createSelectionAdapter((SelectionEvent s) -> updateDetailsSection()));

		detailsGroup = new Group(c, 0);
		GridLayout gl = new GridLayout(2, false);
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		detailsGroup.setLayout(gl);
		detailsGroup.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 2, 1));
		// The type combo is still blank here, so the group stays empty until populateFields sets
		// the type and calls this again.
		updateDetailsSection();

		c.layout();
	}

	private void updateDetailsSection() {
		UiUtils.disposeChildren(detailsGroup);
		if (task == null)
			return;

		// A blank type leaves the group empty instead of failing in valueOf.
		if (!Dtils.isBlank(typeCombo.getText())) {
			// valueOf throws IllegalArgumentException for text that is not an enum constant name.
			ScheduledTaskType type = ScheduledTaskType.valueOf(typeCombo.getText());
			if (type.isAnt())
				showAntSection();
			else if (type.isApex())
				showApexSection();
			else if (type.isDataload())
				showDataloadSection();
			else if (type.isDeployment())
				showDeploymentSection();
			else
				throw new BusinessException("Scheduled Job type " + type + " is not supported");
		}
		// Needed so newly created children get sized after the dispose and rebuild.
		detailsGroup.layout();
	}

	public TaskDetailsEditor setTask(ScheduledTask task) {
		// Saves edits into the outgoing task before the swap, so switching selection keeps what
		// was typed; with no current task this does nothing.
		applyChanges();
		this.task = task;
		if (task == null)
			showEmptyState();
		else {
			showTaskForm();
			populateFields();
		}
		container.layout();
		return this;
	}

	private void populateFields() {
		if (task == null)
			return;

		nameText.setText(Dtils.emptyIfNull(task.getName()));
		activeButton.setSelection(task.isActive());
		typeCombo.setText(task.getType() == null ? null : task.getType().toString());
		// The type must be set and its section built before populateDetails, because that method
		// writes into the widget fields the show methods create.
		updateDetailsSection();

		populateDetails();
	}

	private void populateDetails() {
		// With no type or blank details, the section widgets keep their defaults.
		if (task.getType() == null)
			return;
		if (Dtils.isBlank(task.getDetails()))
			return;

		if (task.getType().isAnt()) {
			AntDetails ad = JsonMapper.INSTANCE.toObject(task.getDetails(), AntDetails.class);
			antScriptEditor.setText(Dtils.emptyIfNull(ad.getAntScript()));
		} else if (task.getType().isApex()) {
			ApexDetails ad = JsonMapper.INSTANCE.toObject(task.getDetails(), ApexDetails.class);
			apexScriptEditor.setText(Dtils.emptyIfNull(ad.getApexScript()));
			saveDebugLogButton.setSelection(ad.isSaveDebugLog());
			connectionSelector.selectByName(ad.getConnectionName());
		} else if (task.getType().isDataload()) {
			DataloadDetails dd = JsonMapper.INSTANCE.toObject(task.getDetails(), DataloadDetails.class);
			dataloadCombo.setText(dd.getDataloadId());
		} else if (task.getType().isDeployment()) {
			DeploymentDetails dd = JsonMapper.INSTANCE.toObject(task.getDetails(), DeploymentDetails.class);
			deploymentCombo.setText(dd.getDeploymentId());
			operationCombo.setText(dd.getOperation());
		} else
			throw new UnsupportedOperationException("Task type " + task.getType() + " is not supported!");
	}

	public void applyChanges() {
		if (task == null)
			return;

		// An empty name is stored as null.
		task.setName(Dtils.nullIfEmpty(nameText.getText()));
		task.setActive(activeButton.getSelection());
		// A blank type is stored as null, and in that case the existing details string is left
		// untouched.
		task.setType(Dtils.isBlank(typeCombo.getText()) ? null : ScheduledTaskType.valueOf(typeCombo.getText()));

		if (task.getType() != null) {
			Object details = null;
			if (task.getType().isAnt()) {
				AntDetails ad = new AntDetails().setAntScript(antScriptEditor.getText());
				details = ad;
			} else if (task.getType().isApex()) {
				ApexDetails ad = new ApexDetails()
						.setApexScript(apexScriptEditor.getText())
						.setConnectionName(connectionSelector.getSelectedConnection().getName())
						.setSaveDebugLog(saveDebugLogButton.getSelection());
				details = ad;
			} else if (task.getType().isDataload()) {
				DataloadDetails ad = new DataloadDetails().setDataloadId(dataloadCombo.getText());
				details = ad;
			} else if (task.getType().isDeployment()) {
				DeploymentDetails dd = new DeploymentDetails()
						.setDeploymentId(deploymentCombo.getText())
						.setOperation(operationCombo.getText());
				details = dd;
			} else
				throw new UnsupportedOperationException("Task type " + task.getType() + " is not supported!");

			// Every branch either sets details or throws, so the previous details string is
			// replaced by the JSON of the object built from the current widgets.
			task.setDetails(details == null ? null : JsonMapper.INSTANCE.toJsonUnchecked(details));
		}

	}

	@Override
	public boolean setFocus() {
		// nameText is null while the placeholder is shown, so focus then falls back to the
		// composite itself.
		return nameText == null ? super.setFocus() : nameText.setFocus();
	}

	private void showAntSection() {
		// Each show method clears the group itself, so it does not depend on the caller having
		// done so.
		UiUtils.disposeChildren(detailsGroup);

		addLabel(detailsGroup, "Ant Xml");

		antScriptEditor = new TMSourceViewer(detailsGroup, false, false, SourceLanguage.xml);
	}

	private void addLabel(Composite c, String text) {
		Label l = new Label(c, 0);
		l.setText(text);
		// Top alignment keeps labels level with the first line of the tall script editors beside
		// them.
		l.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false));
	}

	private void showDataloadSection() {
		UiUtils.disposeChildren(detailsGroup);

		addLabel(detailsGroup, "Dataload");

		dataloadCombo = new MappedCombo(detailsGroup, dataloadOptions(), null);
	}

	private void showDeploymentSection() {
		UiUtils.disposeChildren(detailsGroup);

		addLabel(detailsGroup, "Deployment");

		deploymentCombo = new MappedCombo(detailsGroup, deploymentOptions(), null);

		addLabel(detailsGroup, "Operation");
		operationCombo = new MappedCombo(detailsGroup, operationOptions(), null);
	}

	private void showApexSection() {
		UiUtils.disposeChildren(detailsGroup);

		addLabel(detailsGroup, "Connection");
		connectionSelector = new ConnectionCombo(detailsGroup);

		addLabel(detailsGroup, "Save Debug Log?");

		saveDebugLogButton = new Button(detailsGroup, SWT.CHECK);

		addLabel(detailsGroup, "Apex");
		apexScriptEditor = new TMSourceViewer(detailsGroup, false, false, SourceLanguage.apex);
	}

	private Map<String, String> dataloadOptions() {
		// Maps each dataload id to its name; Collectors.toMap throws IllegalStateException if two
		// dataloads share an id.
		return DataloadService.instance.getDataloads().stream()
				.sorted(TypeUtils.compare(d -> d.getName()))
				.collect(Collectors.toMap(
						Dataload::getId,
						Dataload::getName));
	}

	private Map<String, String> deploymentOptions() {

		// Display text is the name followed by the type label in parentheses; for example, a
		// deployment named Nightly whose type label is Full shows as "Nightly (Full)".
		return DeploymentService.INSTANCE
				.listDeployments()
				.stream()
				.sorted(TypeUtils.compare(d -> d.getName()))
				.collect(Collectors.toMap(
						DeploymentBase::getId,
						dep -> dep.getName() + " (" + dep.getType().getLabel() + ")"
				));
	}

	private Map<String, String> operationOptions() {
		// The chosen operation's combo text is stored in DeploymentDetails by applyChanges.
		return Dtils.mapOf("deploy", "Deploy",
				"validate", "Validate",
				"retrieve", "Retrieve",
				"quickdeploy", "Quick Deploy"
		);
	}

}
