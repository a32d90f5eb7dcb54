/*
 * Edits a LookupConfig. The user chooses No Lookup or Lookup from File; for a file lookup they
 * also pick a CSV file and one of its columns, and for both they say how to treat no match or
 * several matches. createDialogArea builds the widgets, loadFromConfig copies the config into
 * them, and updateControlStates enables only what the chosen type needs. On OK, validate checks
 * the file choice, applyToConfig rewrites the config in place, and the caller reads it back
 * through getConfig.
 */
package com.raldefen.realfire.internal.dataload.ui.mapping.advanced;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.dataloader.common.model.LookupConfig;
import com.raldefen.dataloader.common.model.LookupMatchMode;
import com.raldefen.dataloader.common.model.LookupType;
import com.raldefen.realfire.internal.common.BaseDialog;
import com.raldefen.realfire.internal.common.widgets.DialogMode2;
import com.raldefen.realfire.internal.common.widgets.FilePathPicker;
import com.raldefen.realfire.internal.common.widgets.FilePickerOptions;
import com.raldefen.realfire.internal.common.widgets.PickTarget;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.SobjectSummary;
import com.raldefen.realfire.internal.editor.csvdialogs.CsvFileReader;
import com.raldefen.realfire.internal.ui.UiUtils;

import java.util.List;
import java.util.function.Consumer;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.wb.swt.ResourceManager;

public class LookupConfigDialog extends BaseDialog {
	
	/**
	 * Never null after construction; applyToConfig fills it in and getConfig hands it back.
	 */
	private LookupConfig config;
	
	private Button noLookupButton ;
	private Composite fileComposite;
	private FilePathPicker fileSelector;
	private Combo lookupFieldCombo;
	private Button moreMatchErrorButton;
	private Button pickFirstButton;
	private Button populateNullButton;
	private Button noneMatchErrorButton;
	private Group lookupDefinitionGroup;
	
	private SalesforceConnection connectionService;
	private SobjectSummary sobject;
	private String objectLabel;
	private Button fromFileButton;
	private Group optionsGroup;

	public LookupConfigDialog(Shell shell, 
			String objectLabel, 
			LookupConfig config,
			SalesforceConnection connectionService, 
			SobjectSummary sobject) {
		super(shell, "MappingLookupConfigDialog", true);
		
		this.objectLabel = objectLabel;
		this.connectionService = connectionService;
		this.sobject = sobject;
		// A null config is replaced by a fresh LookupConfig, so the rest of the dialog never
		// null-checks it.
		this.config = config == null ? new LookupConfig() : config;
		
		setHelpAvailable(true);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		setTitleImage(ResourceManager.getPluginImage("com.raldefen.realfire.core", "icons/find_wizban.png"));
		setTitle("Lookup Config - " + objectLabel);
		
		Composite container = (Composite) super.createDialogArea(parent);

		Composite composite = new Composite(container, SWT.NONE);
		composite.setLayout(new GridLayout(1, false));
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));

		lookupDefinitionGroup = new Group(composite, SWT.NONE);
		lookupDefinitionGroup.setText("Lookup Definition");
		lookupDefinitionGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		lookupDefinitionGroup.setLayout(new GridLayout(2, false));
		
		noLookupButton = new Button(lookupDefinitionGroup, SWT.RADIO);
		noLookupButton.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
		// In SWT a radio button also sends a selection event when it is deselected, so choosing
		// Lookup from File reaches this listener too and refreshes the enabled states.
		noLookupButton.addSelectionListener(UiUtils.createSelectionAdapter((Consumer<SelectionEvent>) e -> updateControlStates()));
		noLookupButton.setText("No Lookup");
		noLookupButton.addSelectionListener(UiUtils.createSelectionAdapter((Consumer<SelectionEvent>) e -> updateControlStates()));
		
		fromFileButton = new Button(lookupDefinitionGroup, SWT.RADIO);
		fromFileButton.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 2, 1));
		fromFileButton.setText("Lookup from File");
		
		fileComposite = new Composite(lookupDefinitionGroup, SWT.NONE);
		fileComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		// Four columns keep the File label, the path picker, the Lookup Field label and the column
		// combo on one row.
		fileComposite.setLayout(new GridLayout(4, false));
		
		Label lblFile = new Label(fileComposite, SWT.NONE);
		lblFile.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblFile.setText("File");
		
		fileSelector = new FilePathPicker(fileComposite, new FilePickerOptions()
				.setTarget(PickTarget.file).setExtension(".csv").setMode(DialogMode2.open));
		// Each path change rereads the CSV header, so the column combo lists the fields of the
		// file now picked.
		fileSelector.setChangeListener(v -> refreshFileFields());
		fileSelector.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Label lblLookupField = new Label(fileComposite, SWT.NONE);
		lblLookupField.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblLookupField.setText("Lookup Field");
		
		// Read-only, so only column names read from the file can be chosen; setText on it selects
		// only text that matches one of its items.
		lookupFieldCombo = new Combo(fileComposite, SWT.READ_ONLY);
		
		optionsGroup = new Group(composite, SWT.NONE);
		optionsGroup.setText("Options");
		
		GridLayout gl_grpOptions = new GridLayout(2, false);
		gl_grpOptions.marginWidth = 0;
		gl_grpOptions.marginHeight = 0;
		optionsGroup.setLayout(gl_grpOptions);
		optionsGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Label noneMatchLabel = new Label(optionsGroup, SWT.NONE);
		noneMatchLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		noneMatchLabel.setText("None Matched");
		
		// Each pair of option radios sits in its own composite because SWT groups radios by
		// parent, so None Matched and More than one Matched are chosen independently of each other
		// and of the lookup type.
		Composite noneMatchComposite = new Composite(optionsGroup, SWT.NONE);
		noneMatchComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
		noneMatchComposite.setLayout(new GridLayout(2, false));
		
		populateNullButton = new Button(noneMatchComposite, SWT.RADIO);
		populateNullButton.setSelection(true);
		populateNullButton.setText("Populate Null");
		
		noneMatchErrorButton = new Button(noneMatchComposite, SWT.RADIO);
		noneMatchErrorButton.setText("Treat as Error");
		
		Label moreMatchLabel = new Label(optionsGroup, SWT.NONE);
		moreMatchLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		moreMatchLabel.setText("More than one Matched");
		
		Composite moreMatchComposite = new Composite(optionsGroup, SWT.NONE);
		moreMatchComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
		moreMatchComposite.setLayout(new GridLayout(2, false));
		
		pickFirstButton = new Button(moreMatchComposite, SWT.RADIO);
		pickFirstButton.setSelection(true);
		pickFirstButton.setText("Pick First one");
		
		moreMatchErrorButton = new Button(moreMatchComposite, SWT.RADIO);
		moreMatchErrorButton.setText("Treat as Error");
		
		// The config is loaded before updateControlStates, because the enabled states depend on
		// which type radio loadFromConfig selected.
		loadFromConfig();
		updateControlStates();

		return container;
	}
	
	private void updateControlStates() {
		// Everything is disabled first and then re-enabled by the chosen type. No Lookup leaves
		// all six controls off, any other type turns on the four match options, and only Lookup
		// from File also turns on the picker and the column combo.
		UiUtils.disableControls(fileSelector,
				lookupFieldCombo,
				populateNullButton,
				noneMatchErrorButton,
				pickFirstButton,
				moreMatchErrorButton);
		
		if (noLookupButton.getSelection()) {
			return;
		}
		
		UiUtils.enableControls(
				populateNullButton,
				noneMatchErrorButton,
				pickFirstButton,
				moreMatchErrorButton);

		if (fromFileButton.getSelection()) {
			UiUtils.enableControls(fileSelector,lookupFieldCombo);
		}
	}

	/**
	 * Create contents of the button bar.
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID,
				IDialogConstants.CANCEL_LABEL, false);
	}

	/**
	 * Return the initial size of the dialog.
	 */
	@Override
	protected Point getRfeInitialSize() {
		return new Point(700, 500);
	}

	private void refreshFileFields() {
		// The column names read from the picked path replace all earlier items in the combo.
		List<String> columns = CsvFileReader.readFieldNames(fileSelector.getPath());
		lookupFieldCombo.setItems(columns.toArray(new String[columns.size()]));
		fileComposite.layout();
	}

	@Override
	protected void okPressed() {
		// On failure validate has already shown an error message, and returning here keeps the
		// dialog open without applying the widgets to the config.
		if (!validate()) return;
		
		applyToConfig();
		super.okPressed();
	}

	private void applyToConfig() {
		// Every type-specific property is cleared first, including the SOQL ones this dialog has
		// no widgets for, so values from an earlier type do not survive a type change.
		config.setFile(null);
		config.setFile_lookup_field(null);
		config.setParent_lookup_field(null);
		config.setSoql(null);
		config.setSoql_lookup_field(null);
		config.setSoql_value_field(null);
		
		// When neither radio of the pair is selected, the mode falls back to set_null; the same
		// holds for pick_first below.
		config.setNone_match_mode(noneMatchErrorButton.getSelection() 
				? LookupMatchMode.throw_error : LookupMatchMode.set_null);
		config.setMore_match_mode(moreMatchErrorButton.getSelection()
				? LookupMatchMode.throw_error : LookupMatchMode.pick_first);
		
		// loadFromConfig selects one of the two type radios and SWT keeps them exclusive, so
		// exactly one branch runs.
		if (noLookupButton.getSelection()) {
			config.setType(LookupType.none);
		}
		else if (fromFileButton.getSelection()) {
			config.setType(LookupType.from_file);
			config.setFile(fileSelector.getPath());
			config.setFile_lookup_field(lookupFieldCombo.getText());
		}
	}

	private void loadFromConfig() {
		// Each radio is selected only when the stored mode equals its value, so a null mode leaves
		// both radios of a pair unselected.
		noneMatchErrorButton.setSelection(config.getNone_match_mode() == LookupMatchMode.throw_error);
		populateNullButton.setSelection(config.getNone_match_mode() == LookupMatchMode.set_null);
		
		moreMatchErrorButton.setSelection(config.getMore_match_mode() == LookupMatchMode.throw_error);
		pickFirstButton.setSelection(config.getMore_match_mode() == LookupMatchMode.pick_first);
		
		// Writes the modes back the same way applyToConfig does, so the config holds a concrete
		// mode even before OK; for example, a null none match mode is stored as set_null.
		config.setNone_match_mode(noneMatchErrorButton.getSelection() 
				? LookupMatchMode.throw_error : LookupMatchMode.set_null);
		config.setMore_match_mode(moreMatchErrorButton.getSelection()
				? LookupMatchMode.throw_error : LookupMatchMode.pick_first);
		
		if (config.getType() == LookupType.from_file) {
			fromFileButton.setSelection(true);
			fileSelector.setPath(config.getFile());
			// The columns must be loaded before setText, because the read-only combo only accepts
			// text that matches one of its items.
			refreshFileFields();

			lookupFieldCombo.setText(config.getFile_lookup_field());
		}
		else {
			noLookupButton.setSelection(true);
		}
	}

	public boolean validate() {
		// Only Lookup from File needs checks. The first failure shows a message, moves focus to
		// the control to fix, and stops the remaining checks.
		if (noLookupButton.getSelection()) return true;
		
		if (fromFileButton.getSelection()) {
			if (Dtils.isBlank(fileSelector.getPath())) {
				setErrorMessage("Please select file to lookup Id");
				fileSelector.setFocus();
				return false;
			}
			if (Dtils.isBlank(lookupFieldCombo.getText())) {
				setErrorMessage("Please select Field to look up against selected file");
				lookupFieldCombo.setFocus();
				return false;
			}
			
			return true;
		}
		else {
			return true;
		}
	}

	/**
	 * Read after the dialog returns; it is the object passed to the constructor unless that was
	 * null.
	 */
	public LookupConfig getConfig() {
		return config;
	}
}
