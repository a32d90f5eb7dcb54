/*
 * Collects one or more new CSV column names, the column after which to insert them, and optionally
 * a default value. Names are typed one per line into a source editor, or pasted from the
 * clipboard, where each line is passed through Dtils.fromCsv. On OK the lines are filtered and
 * checked against the existing columns. The chosen position, the default value and the editor text
 * are then stored so the caller can read them through the getters after the dialog closes.
 */
package com.raldefen.realfire.internal.editor.csveditor2;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.BaseDialog;
import com.raldefen.realfire.internal.common.SourceEditor;
import com.raldefen.realfire.internal.common.widgets.ActionToolBar;
import com.raldefen.realfire.internal.ui.UiUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class CsvAddColumnDialog extends BaseDialog {
	private Combo positionCombo;
	private Text defaultValueField;
	private String position;
	private String defaultValue;
	/**
	 * Holds the existing column names with the markers $start and $end in front. The same list
	 * feeds both the position combo and the existence check in columnExists.
	 */
	private List<String> columnChoices;
	private String columns;
	private SourceEditor columnsEditor;
	/**
	 * When this is true, the default value field is never created, so defaultValueField and
	 * defaultValue stay null.
	 */
	private boolean hideDefaultValue;
	private List<String> initialColumns;

	public CsvAddColumnDialog(Shell parentShell, List<String> columns, String initialPosition, List<String> initialColumns,
			boolean hideDefaultValue) {
		super(parentShell, "CsvAddColumnDialog", false);
		this.initialColumns = initialColumns;
		this.position = initialPosition;
		this.hideDefaultValue = hideDefaultValue;
		// The list is copied so that inserting the two markers leaves the caller's list unchanged.
		this.columnChoices = new ArrayList<>(columns);
		this.columnChoices.add(0, "$start");
		this.columnChoices.add(1, "$end");
		setHelpAvailable(false);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		setMessage("Enter one or more column names in separate lines.");
		setTitle("Add Columns");
		Composite container = (Composite) super.createDialogArea(parent);

		Composite composite = new Composite(container, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));

		Label positionLabel = new Label(composite, SWT.NONE);
		positionLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		positionLabel.setText("Position");

		positionCombo = new Combo(composite, SWT.READ_ONLY);
		positionCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		positionCombo.setItems(columnChoices.toArray(new String[columnChoices.size()]));
		// A blank initial position falls back to $end.
		if (Dtils.isNotBlank(this.position)) {
			positionCombo.setText(this.position);
		} else {
			positionCombo.setText("$end");
		}

		Label columnsLabel = new Label(composite, SWT.NONE);
		columnsLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false, 1, 1));
		columnsLabel.setText("Columns");

		columnsEditor = new SourceEditor(composite);
		columnsEditor.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		// The editor is prefilled with the initial column names, one per line; a null list gives
		// an empty editor.
		columnsEditor.setText(Dtils.join(UiUtils.nullToEmptyList(initialColumns), "\n"));

		// This empty label fills the first grid column so the toolbar lines up under the editor.
		new Label(composite, SWT.NONE);
		ActionToolBar toolbar = new ActionToolBar(composite);
		toolbar.addNamedItem("table_column_add_clipboard.png", "Pastes the clipboard data as columns", () -> {
			pasteFromClipboard();
		});

		if (!hideDefaultValue) {
			Label defaultValueLabel = new Label(composite, SWT.NONE);
			defaultValueLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
			defaultValueLabel.setText("Default Value");

			defaultValueField = new Text(composite, SWT.BORDER);
			defaultValueField.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		}

		return container;
	}

	private void pasteFromClipboard() {

		String stringVal = UiUtils.getClipboardText();
		if (Dtils.isBlank(stringVal)) {
			UiUtils.showStatusError2("Clipboard either empty or doesn't contain text!");
			return;
		}
		List<String> choices = new ArrayList<>();
		// The clipboard text is trimmed and split on newlines, and the names from every line are
		// collected into one list in order.
		Arrays.asList(stringVal.trim().split("\n")).forEach(s -> {
			choices.addAll(Dtils.fromCsv(s));
		});

		if (choices.isEmpty()) {
			UiUtils.showStatusError2("There are no columns in clipboard to add!");
			return;
		}

		String newContent = columnsEditor.getText2();
		// Pasted names are appended below the existing text. The outer trim drops the leading
		// newline that would otherwise appear when the editor was empty.
		columnsEditor.setText((Dtils.emptyIfNull(newContent).trim() + "\n" + Dtils.join(choices, "\n")).trim());
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected Point getRfeInitialSize() {
		return new Point(500, 400);
	}

	@Override
	protected void okPressed() {
		// Blank editor text keeps the dialog open with an error.
		if (Dtils.isBlank(columnsEditor.getText2())) {
			setErrorMessage("Columns cannot be blank");
			return;
		}
		// Blank lines are dropped and exact repeats collapse into one. Lines are not trimmed, so
		// 'Name' and 'Name ' both survive.
		List<String> lines = Arrays.asList(columnsEditor.getText2().split("\n")).stream().filter(x -> Dtils.isNotBlank(x)).distinct()
				.collect(Collectors.toList());

		if (lines.isEmpty()) {
			setErrorMessage("There are no fields to add!");
		}

		// A single name that matches an existing column or one of the markers blocks the whole
		// add. Typing '$end' as a column name is therefore rejected.
		for (String x : lines) {
			if (columnExists(x)) {
				setErrorMessage("Column " + x + " already exists in the file");
				return;
			}
		}

		// Values are copied out of the widgets here because JFace disposes the widgets once the
		// dialog closes, and the getters are read after that.
		this.position = positionCombo.getText();
		if (!hideDefaultValue) {
			this.defaultValue = defaultValueField.getText();
		}

		// The raw editor text is stored, not the filtered list, so callers receive blank and
		// repeated lines as typed.
		this.columns = columnsEditor.getText2();
		super.okPressed();
	}

	/**
	 * A name matches either exactly after trimming, or ignoring case without trimming. With an
	 * existing column 'Name', both 'name' and ' Name' are found, but ' name' is not.
	 */
	private boolean columnExists(String x) {
		if (columnChoices.contains(x.trim())) {
			return true;
		}
		Optional<String> opt = columnChoices.stream().filter(k -> k.equalsIgnoreCase(x)).findAny();
		return opt.isPresent();
	}

	public String getColumns() {
		return columns;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public String getPosition() {
		return position;
	}

}
