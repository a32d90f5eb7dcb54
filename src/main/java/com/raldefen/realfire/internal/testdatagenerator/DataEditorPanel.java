/*
 * Builds a dialog with three parts: a name and locale header, a button row, and a sash that splits
 * the entries table from a settings panel for the selected field's type. The table's data provider
 * and the type editors both work on the same profile object. Selecting a row goes through
 * onSelectionChanged to showEditor, which swaps the editor widgets. Before any swap, refresh or
 * validation, saveEditor writes the open editor back into its entry's props. The button listeners
 * each receive this panel and use its package-visible table, profile, refresh and validateInput.
 * okPressed validates, then hands the profile to TestDataProfileManager.
 */
package com.raldefen.realfire.internal.testdatagenerator;

import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.BaseDialog;
import com.raldefen.realfire.internal.common.table.DatagridConfig;
import com.raldefen.realfire.internal.common.table.DatagridSelection;
import com.raldefen.realfire.internal.common.table.TablePanel;
import com.raldefen.realfire.internal.testdatagenerator.editors.DateEditor;
import com.raldefen.realfire.internal.testdatagenerator.editors.NumberEditor;
import com.raldefen.realfire.internal.testdatagenerator.editors.SequenceEditor;
import com.raldefen.realfire.internal.testdatagenerator.editors.ValueEditor;
import com.raldefen.realfire.internal.testdatagenerator.editors.WordsEditor;
import com.raldefen.realfire.internal.testdatagenerator.model.TestDataProfile;
import com.raldefen.realfire.internal.testdatagenerator.model.TestDataProfileEntry;
import com.raldefen.realfire.internal.testdatagenerator.model.TestDataType;
import com.raldefen.realfire.internal.ui.UiUtils;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Editor dialog of a test data profile: its name and locale, the table of fields with their test
 * data types, and the settings of the selected field's type. The dialog edits a copy of the
 * profile; OK saves it (a new profile is created), Generate writes a CSV from the current state.
 */
public class DataEditorPanel extends BaseDialog {

	/**
	 * Choices offered by the locale combo. The combo is created with SWT.NONE rather than
	 * SWT.READ_ONLY, so a locale outside this list can still be typed in.
	 */
	private static final String[] LOCALES = { "en-US", "en-GB", "en-CA", "en-AU", "en-IN", "de", "fr", "es", "it", "nl",
			"pt-BR", "ja", "zh-CN", "ko", "ru", "sv", "pl" };

	final TestDataProfileManager manager = TestDataProfileManager.INSTANCE;
	/**
	 * The working profile. The table and the type editors change it in place, and nothing reaches
	 * the manager until OK passes validation.
	 */
	final TestDataProfile profile;
	EntriesTable table;

	/**
	 * True when the constructor got null. It selects the "New" title and makes okPressed create
	 * the profile instead of updating it.
	 */
	private final boolean newProfile;
	private Text nameText;
	private Combo localeCombo;
	private Composite editorArea;
	/**
	 * valueEditor, editedEntry and editedType record what the settings panel shows now. showEditor
	 * uses them to skip a rebuild, and saveEditor uses them to know where to write. valueEditor
	 * stays null for types without settings.
	 */
	private ValueEditor valueEditor;
	private TestDataProfileEntry editedEntry;
	private String editedType;

	/**
	 * A null profile starts a new one.
	 */
	public DataEditorPanel(Shell parentShell, TestDataProfile profile) {
		super(parentShell, DataEditorPanel.class.getSimpleName(), false);
		this.newProfile = profile == null;
		// A new profile starts with locale en-US, which is also the fallback the locale combo uses
		// when the profile has a blank locale.
		this.profile = profile == null ? new TestDataProfile().setLocale("en-US") : JsonMapper.INSTANCE.deepClone(profile);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		setTitle(newProfile ? "New Test Data Generator" : "Test Data Generator - " + Dtils.emptyIfNull(profile.getName()));
		setMessage("Add the fields to generate and pick a test data type for each. Select a field to edit the settings of its type.");

		Composite container = new Composite(area, SWT.NONE);
		container.setLayout(new GridLayout(1, false));
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		Composite header = new Composite(container, SWT.NONE);
		header.setLayout(new GridLayout(4, false));
		header.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

		new Label(header, SWT.NONE).setText("Name");
		nameText = new Text(header, SWT.BORDER);
		nameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		nameText.setText(Dtils.emptyIfNull(profile.getName()));

		new Label(header, SWT.NONE).setText("Locale");
		localeCombo = new Combo(header, SWT.NONE);
		localeCombo.setItems(LOCALES);
		localeCombo.setText(Dtils.firstNotBlank(profile.getLocale(), "en-US"));

		// Created before the sash so that, in the one-column container layout, the button row sits
		// between the header and the table/editor split.
		createButtons(container);

		SashForm sash = new SashForm(container, SWT.HORIZONTAL);
		sash.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		Composite tableArea = new Composite(sash, SWT.NONE);
		tableArea.setLayout(new GridLayout(1, false));
		// The table is created before editorArea is assigned. This is why onSelectionChanged must
		// handle a null editorArea.
		createTable(tableArea);

		editorArea = new Composite(sash, SWT.NONE);
		editorArea.setLayout(new GridLayout(1, false));
		// Weights 3:2 give the table about 60% of the width and the editor about 40%, e.g. roughly
		// 600 and 400 pixels of the initial 1000. SashForm needs one weight per child, so this
		// call comes after both children exist.
		sash.setWeights(new int[] { 3, 2 });

		// Fills the empty editor area with the "Select a field" hint before any row is selected.
		showEditor(null);
		return area;
	}

	private void createButtons(Composite parent) {
		Composite buttons = new Composite(parent, SWT.NONE);
		// Seven columns, one for each button added below, so all buttons stay in a single row.
		buttons.setLayout(new GridLayout(7, false));
		buttons.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

		addButton(buttons, "New", new NewButtonListener(this));
		addButton(buttons, "Duplicate", new DuplicateEntryListener(this));
		addButton(buttons, "Delete", new DeleteEntryListener(this));
		addButton(buttons, "Paste Fields", new PasteEntriesListener(this));
		addButton(buttons, "Clear", new ClearEntriesListener(this));
		addButton(buttons, "Refresh", new RefreshListener(this));
		addButton(buttons, "Generate CSV...", new GenerateListener(this));
	}

	private void addButton(Composite parent, String label, SelectionListener listener) {
		Button button = new Button(parent, SWT.PUSH);
		button.setText(label);
		button.addSelectionListener(listener);
	}

	private void createTable(Composite parent) {
		DatagridConfig config = new DatagridConfig();
		config.setDataProvider(new TestDataEntryDataProvider(profile));
		config.setColumnHeaders(Dtils.listOf("Field", "Type"), Dtils.listOf(250, 200));
		config.setCellStyler(new LabelTypeConfig(config));
		config.setEditable(true);
		config.setSingleClickEdit(true);
		config.setSelectionHandler(this::onSelectionChanged);
		table = new EntriesTable(parent, config);
	}

	/**
	 * Shows the settings of the first selected field's type.
	 */
	private void onSelectionChanged(DatagridSelection selection) {
		// Selection events can arrive while the table is being built (before editorArea exists) or
		// after the dialog's widgets are disposed. In both cases there is no panel to update.
		if (editorArea == null || editorArea.isDisposed()) {
			return;
		}
		List<Integer> rows = selection == null ? null : selection.getSelectedRows();
		// Only the first selected row is used, and a row index is an entry index; no selection
		// shows the hint.
		showEditor(rows == null || rows.isEmpty() ? null : profile.getEntry(rows.get(0)));
	}

	private void showEditor(TestDataProfileEntry entry) {
		// A type string that getFakerType cannot resolve ends as null here, so the panel shows the
		// pick-a-type hint instead of an editor.
		TestDataType type = entry == null ? null : Dtils.tryOf(() -> TestDataType.getFakerType(entry.getType())).orElse(null);
		// the editor already shows this entry with this type
		if (entry != null && entry == editedEntry && type != null && type.getType().equals(editedType) && valueEditor != null) {
			return;
		}

		// The save must happen while editedEntry still points at the previous entry and before its
		// widgets are disposed. Otherwise that entry's unsaved settings would be lost.
		saveEditor();
		UiUtils.disposeChildren(editorArea);
		valueEditor = null;
		editedEntry = entry;
		editedType = type == null ? null : type.getType();

		if (entry == null || type == null) {
			new Label(editorArea, SWT.WRAP).setText(entry == null ? "Select a field to edit its settings." : "Pick a test data type for the field.");
		} else {
			// Only date, number, sequence and words have settings editors. Each editor gets the
			// entry's live props, so its save changes the entry itself.
			switch (type) {
			case date -> valueEditor = new DateEditor(editorArea, entry.getProps());
			case number -> valueEditor = new NumberEditor(editorArea, entry.getProps());
			case sequence -> valueEditor = new SequenceEditor(editorArea, entry.getProps());
			case words -> valueEditor = new WordsEditor(editorArea, entry.getProps());
			default -> new Label(editorArea, SWT.WRAP).setText("The type [" + type.getLabel() + "] has no settings.");
			}
		}
		// The area's children were replaced after it had been laid out, so it is laid out again,
		// including all descendants.
		editorArea.layout(true, true);
	}

	private void saveEditor() {
		// Without an entry there is nothing to write to, even if an editor object is left over.
		if (valueEditor != null && editedEntry != null) {
			valueEditor.save();
		}
	}

	/**
	 * Reloads the table and the settings panel from the profile.
	 */
	void refresh() {
		// Saves first so the table refresh sees the latest settings.
		saveEditor();
		table.refresh();
		// Clearing editedEntry stops the skip in showEditor, so the editor is rebuilt from the
		// entry's current props. It also stops showEditor's own saveEditor from writing stale
		// widget values back over the changes just made.
		editedEntry = null;
		onSelectionChanged(table.getSelection());
	}

	/**
	 * Copies the name and locale into the profile and checks it: a name, at least one field, every
	 * field named once and with a known type. With showErrors the first problem is shown.
	 */
	boolean validateInput(boolean showErrors) {
		// Pulls pending editor values into the profile so the checks below see them.
		saveEditor();
		// trimToNull turns a blank name into null, which the isBlank check then reports. A blank
		// locale is stored as null the same way.
		profile.setName(StringUtils.trimToNull(nameText.getText()));
		profile.setLocale(StringUtils.trimToNull(localeCombo.getText()));

		String error = null;
		if (Dtils.isBlank(profile.getName())) {
			error = "Please enter the name of the Test Data Generator";
		} else if (profile.getEntries().isEmpty()) {
			error = "Please add at least one field";
		} else {
			List<TestDataProfileEntry> entries = profile.getEntries();
			// The loop stops at the first problem, so only one message is ever produced.
			for (int i = 0; i < entries.size() && error == null; i++) {
				TestDataProfileEntry entry = entries.get(i);
				if (Dtils.isBlank(entry.getField())) {
					error = "Field name is blank in Row# " + (i + 1);
				} else if (Dtils.isBlank(entry.getType()) || !TestDataType.isValid(entry.getType())) {
					error = "Please pick a valid test data type for the field [" + entry.getField() + "]";
				} else {
					// Each field is compared only with earlier rows, trimmed and
					// case-insensitively. For example, "Email" in row 1 and " email " in row 3
					// report row 3's field as added more than once.
					for (int j = 0; j < i; j++) {
						if (entry.getField().trim().equalsIgnoreCase(Dtils.emptyIfNull(entries.get(j).getField()).trim())) {
							error = "Field [" + entry.getField() + "] is added more than once";
							break;
						}
					}
				}
			}
		}

		// With showErrors false the dialog's message is left untouched. With it true, a passing
		// check also clears an old error.
		if (error != null && showErrors) {
			setErrorMessage(error);
		} else if (showErrors) {
			setErrorMessage(null);
		}
		return error == null;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected void okPressed() {
		if (!validateInput(true)) {
			return;
		}
		// A profile without an id is created even when it was opened for editing, so update is
		// only called for profiles that already have an id.
		if (newProfile || Dtils.isBlank(profile.getId())) {
			manager.create(profile);
		} else {
			manager.update(profile);
		}
		// Closing comes after the save, so a failed validation keeps the dialog open with its
		// error.
		super.okPressed();
	}

	@Override
	protected Point getRfeInitialSize() {
		return new Point(1000, 650);
	}

	/**
	 * The entries table; refresh redraws it from the profile.
	 */
	static class EntriesTable extends TablePanel {

		EntriesTable(Composite parent, DatagridConfig config) {
			super(parent, config);
		}

		public void refresh() {
			refreshTable();
		}

		@Override
		public EntriesSelection getSelection() {
			DatagridSelection selection = super.getSelection();
			// Wraps the base selection's rows and columns into an EntriesSelection, so callers
			// such as refresh get the entry-oriented helpers.
			return new EntriesSelection(selection.getSelectedRows(), selection.getSelectedColumns());
		}
	}

	/**
	 * The selected rows of the entries table, which are the indexes of the selected entries.
	 */
	static class EntriesSelection extends DatagridSelection {

		EntriesSelection(List<Integer> rows, List<Integer> columns) {
			super(rows, columns);
		}

		/**
		 * Returns the same list as getSelectedRows, which here are indexes into the profile's
		 * entries.
		 */
		public List<Integer> getSelectedItem() {
			return getSelectedRows();
		}

		/**
		 * True when hasRows is false; selected columns alone do not count.
		 */
		public boolean isEmpty() {
			return !hasRows();
		}
	}
}
