/*
 * Edits a dataload in a modeless dialog that works on a deep copy, so the object passed in is only
 * changed when the user saves. A name field sits above two tabs that share the copy's step list: a
 * single-step editor bound to the first step and a multi-step editor over all steps. Switching
 * tabs or saving commits the state of the visible tab into the steps. Saving validates, then
 * writes the name, the first step's name and the notifications, and either creates the dataload or
 * copies those fields onto the original and updates it. The default button does the same and then
 * starts a run.
 */
package com.raldefen.realfire.internal.dataload.ui;

import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.dataloader.common.model.DataSourceType;
import com.raldefen.dataloader.common.model.Dataload;
import com.raldefen.dataloader.common.model.DataloadNotifications;
import com.raldefen.dataloader.common.model.DataloadStep;
import com.raldefen.dataloader.common.model.DataloadType;
import com.raldefen.realfire.internal.common.BaseDialog;
import com.raldefen.realfire.internal.connection.ConnectionService;
import com.raldefen.realfire.internal.dataload.DataloadService;
import com.raldefen.realfire.internal.dataload.ui.options.StepEditor;
import com.raldefen.realfire.internal.dataload.ui.steps.DataloadStepsEditor;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.ui.UIResources;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class DataloadEditorDialog extends BaseDialog {
	private DataloadService dataloadManager = DataloadService.instance;
	Text nameText;
	private DataloadStepsEditor multiStepPanel;

	private CTabFolder tabFolder;
	private CTabItem multiStepTab;
	private CTabItem singleStepTab;

	StepEditor singleStepEditor;

	private Map<DataSourceType, List<String>> sourceTypeOptions;

	private Dataload dataload;
	/**
	 * The object the caller passed in, or null for a new dataload; on an edit, name, steps and
	 * notifications are written back onto it.
	 */
	private Dataload originalDataload;
	private boolean isNew;
	/**
	 * Set in buttonPressed just before okPressed: true for the OK button, false for the plain save
	 * button with id 999.
	 */
	private boolean runAfterSave;

	/**
	 * Handed to NotificationsDialog and attached to the dataload only when okPressed saves.
	 */
	private DataloadNotifications notifications;

	public DataloadEditorDialog(Shell parent, Dataload dataload) {
		super(parent, "DataloadEditorDialog", true);

		int options = SWT.MIN | SWT.MAX | SWT.MODELESS | SWT.TITLE | SWT.WRAP | SWT.RESIZE | SWT.BORDER;
		setShellStyle(options);

		sourceTypeOptions = loadSourceTypeOptions();

		isNew = dataload == null;
		originalDataload = dataload;
		this.dataload = copyOrCreate(dataload);
		// A dataload without notifications gets a fresh object here, so the notifications dialog
		// has something to edit.
		this.notifications = Dtils.firstNotNull(this.dataload.getNotifications(), new DataloadNotifications());
	}

	/**
	 * Returns a JSON deep clone of the given dataload, or a new one for null, and adds an export
	 * step when the step list is empty, because the single-step tab binds to step 0.
	 */
	private Dataload copyOrCreate(Dataload dataload2) {
		Dataload dataload;
		if (dataload2 == null)
			dataload = new Dataload();
		else
			dataload = JsonMapper.INSTANCE.deepClone(dataload2);

		if (dataload.getSteps().isEmpty()) {
			dataload.getSteps().add(new DataloadStep().setType(DataloadType.export));
		}
		return dataload;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		setTitle(isNew ? "New Dataload" : "Edit Dataload - " + Dtils.emptyIfNull(dataload.getName()));

		Composite area = (Composite) super.createDialogArea(parent);

		Composite container = new Composite(area, SWT.NONE);
		container.setLayout(new GridLayout(2, false));
		container.setLayoutData(new GridData(GridData.FILL_BOTH));

		/* Name Row */
		Label label = new Label(container, SWT.NONE);
		label.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		label.setText("Dataload Name");

		nameText = new Text(container, SWT.BORDER);
		nameText.addFocusListener(new NameFocusListener(this));
		nameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		/* Step Data */
		tabFolder = new CTabFolder(container, SWT.BORDER | SWT.FLAT);
		tabFolder.addSelectionListener(new StepTabSelectionListener(this));
		tabFolder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		tabFolder.setSelectionBackground(Display.getCurrent().getSystemColor(SWT.COLOR_TITLE_INACTIVE_BACKGROUND_GRADIENT));

		/* Single Step Tab */
		singleStepTab = new CTabItem(tabFolder, SWT.NONE);
		singleStepTab.setText("Single Step");
		singleStepTab.setImage(UIResources.getImage("extension_obj.gif"));

		// The single-step editor works on element 0 of the copy's step list, the same object the
		// multi-step editor sees at the top of its list.
		singleStepEditor = new StepEditor(tabFolder, false, dataload.getSteps().get(0), sourceTypeOptions, this);
		singleStepTab.setControl(singleStepEditor);

		/* Multi Step Tab */
		multiStepTab = new CTabItem(tabFolder, SWT.NONE);
		multiStepTab.setText("Multi Step");
		multiStepTab.setImage(UIResources.getImage("extensions_obj.gif"));

		// Both tabs are given the copy's step list, so the name and notification edits are the
		// only state kept outside it.
		multiStepPanel = new DataloadStepsEditor(tabFolder, dataload.getSteps(), sourceTypeOptions, null);
		multiStepTab.setControl(multiStepPanel);

		// Only a dataload with more than one step opens on the multi-step tab; a new dataload has
		// exactly one step and opens on single step.
		if (dataload.getSteps().size() > 1) {
			tabFolder.setSelection(multiStepTab);
		} else {
			tabFolder.setSelection(singleStepTab);
		}

		refreshNameField();
		return area;
	}

	/**
	 * Runs after the selection has moved. Going to multi step, the single-step form is built into
	 * step 0 and the panel is redrawn. Going to single step, step 0 takes the dialog name if it
	 * has none and is reloaded into the editor, picking up edits made on the multi-step tab.
	 */
	protected void onTabChanged() {
		if (isMultiStepSelected()) {
			singleStepEditor.buildStep();
			multiStepPanel.refresh();
		}

		if (isSingleStepSelected()) {
			DataloadStep step = dataload.getSteps().get(0);
			if (StringUtils.isBlank(step.getName()))
				step.setName(nameText.getText());
			singleStepEditor.setStep(step);
		}
	}

	/**
	 * Must run before the steps are read on save: the single-step form is built into step 0, while
	 * on the multi-step tab step 0 only inherits the dialog name when it is blank.
	 */
	protected void commitActiveTab() {
		if (isSingleStepSelected()) {
			singleStepEditor.buildStep();
		}
		if (isMultiStepSelected()) {
			DataloadStep step = dataload.getSteps().get(0);
			if (StringUtils.isBlank(step.getName()))
				step.setName(nameText.getText());
		}
	}

	private boolean isSingleStepSelected() {
		if (tabFolder.getSelection() == singleStepTab)
			return true;
		return false;
	}

	private boolean isMultiStepSelected() {
		if (tabFolder.getSelection() == multiStepTab)
			return true;
		return false;
	}

	private void refreshNameField() {
		nameText.setText(Dtils.emptyIfNull(dataload.getName()));
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		String runLabel = isNew ? "Create and Run" : "Save and Run";
		String saveLabel = isNew ? "Create" : "Save";

		// OK is the default button and means save and run. The custom ids 999 (save only) and 998
		// (notifications) are matched in buttonPressed.
		createButton(parent, IDialogConstants.OK_ID, runLabel, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);

		// custom ids
		createButton(parent, 999, saveLabel, false);
		createButton(parent, 998, "Edit Notifications", false);
	}

	private void editNotifications() {
		new NotificationsDialog(UiUtils.getModalShell(), this.notifications).open();
	}

	@Override
	protected Point getRfeInitialSize() {
		return new Point(1400, 800);
	}

	/**
	 * Maps sfdc to the names of the current connections and file to an empty list. This runs once
	 * in the constructor, so connections added while the dialog is open are not offered.
	 */
	private static Map<DataSourceType, List<String>> loadSourceTypeOptions() {
		Map<DataSourceType, List<String>> map = Dtils.mapOf(DataSourceType.sfdc,
				ConnectionService.instance.getConnections().stream().map(c -> c.getName()).collect(Collectors.toList()));
		map.put(DataSourceType.file, new ArrayList<>());
		return map;
	}

	@Override
	protected void buttonPressed(int buttonId) {
		// Any id other than OK, 999 and 998 falls through to cancel.
		if (IDialogConstants.OK_ID == buttonId) {
			runAfterSave = true;
			okPressed();
		} else if (999 == buttonId) {
			runAfterSave = false;
			okPressed();
		} else if (998 == buttonId) {
			editNotifications();
		} else {
			cancelPressed();
		}
	}

	@Override
	protected void okPressed() {
		// A failed validation returns before anything is written, leaving the dialog open with its
		// error message.
		if (!validate())
			return;

		// The visible tab is committed before any step is read below.
		commitActiveTab();

		dataload.setName(nameText.getText());
		// A first step still without a name takes the dataload's name; for example, a new dataload
		// named Orders gets a first step named Orders.
		if (StringUtils.isBlank(dataload.getSteps().get(0).getName()))
			dataload.getSteps().get(0).setName(dataload.getName());
		dataload.setNotifications(notifications);

		if (isNew) {
			dataloadManager.create(dataload);
		} else {
			// On an edit, the fields are copied onto the caller's object rather than replacing it,
			// so other holders of that object see the saved values. The clone's step list itself
			// is handed over.
			originalDataload.setName(dataload.getName());
			originalDataload.setSteps(dataload.getSteps());
			originalDataload.setNotifications(dataload.getNotifications());

			dataloadManager.update(originalDataload);
		}

		// Closes the dialog before any run starts.
		super.okPressed();

		runIfRequested();
	}

	private void runIfRequested() {
		if (!runAfterSave)
			return;

		try {
			// Runs the copy, which shares its step list with the saved dataload. Errors are
			// reported through handleError because the dialog is already closed.
			dataloadManager.run(dataload);
		} catch (Exception error) {
			UiUtils.handleError(error);
		}
	}

	/**
	 * Checks only that the name is not blank and, when the single-step tab is showing, the step
	 * form. Any throwable is shown and counted as a failure.
	 */
	public boolean validate() {
		try {
			if (StringUtils.isBlank(nameText.getText())) {
				setErrorMessage("Please enter dataload name");
				nameText.setFocus();
				return false;
			}
			if (isSingleStepSelected()) {
				if (!singleStepEditor.validateStep())
					return false;
			}
			return true;
		} catch (Throwable t) {
			UiUtils.handleError(t);
			return false;
		}
	}
}
