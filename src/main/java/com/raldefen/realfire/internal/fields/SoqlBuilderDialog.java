/*
 * Dialog that lets the user pick a Salesforce object, choose fields and set where, sort and
 * limit/offset criteria, regenerating the SOQL text in an editor whenever any of them changes.
 * Choosing an object in the SobjectPicker calls onObjectSelected, which loads the object's
 * details, and refreshPanels pushes them into the field, where and sort panels. Every panel's
 * change callback is updateSoqlText, which rebuilds the whole query from all of them. Ok copies
 * the editor text into soql for getSoql, while Validate and Execute send the current text to the
 * connection without closing. The package-private fields connection, sessionToken, sqlEditor,
 * wrapButton and wrapSql are shared with ExecuteSoqlListener and WrapToggleListener.
 */
package com.raldefen.realfire.internal.fields;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.BaseDialog;
import com.raldefen.realfire.internal.common.widgets.SourceLanguage;
import com.raldefen.realfire.internal.common.widgets.TMSourceViewer;
import com.raldefen.realfire.internal.connection.ConnectionPanel;
import com.raldefen.realfire.internal.connection.DataOperation;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.SobjectSummary;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.internal.connection.search.SobjectPicker;
import com.raldefen.realfire.internal.editor.bindvariable.ScriptExecutor;
import com.raldefen.realfire.internal.ui.UiUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class SoqlBuilderDialog extends BaseDialog {
	SalesforceConnection connection;
	private SobjectDetails sobject;
	private String soql;
	private Group whereGroup, fieldsGroup, soqlGroup, limitGroup;
	private ConditionGroup wherePanel;
	private SortPanel sortPanel;
	private String objectName;
	private SashForm leftSash, mainSash;
	private Consumer<String> errorHandler;
	/**
	 * Generated once per dialog instance, so every Execute from this dialog passes the same token.
	 */
	String sessionToken = UiUtils.randomUuid();
	private boolean busy = false;
	private LimitOffsetPanel limitPanel;
	/**
	 * Read only while the button bar is built, so setExecuteEnabled(false) must be called before
	 * the dialog is created to leave out the Execute button.
	 */
	private boolean executeEnabled = true;
	Button wrapButton;
	boolean wrapSql;
	private SobjectSummary selectedObject;
	private FieldListPanel selectedFieldsPanel;
	private FieldSelectionPanel fieldsPanel;
	private ConnectionPanel connectionPanel;
	TMSourceViewer sqlEditor;
	private SobjectPicker objectSelector;

	public SoqlBuilderDialog(Shell parentShell, SalesforceConnection connection, String objectName,
			boolean showFieldsSelectorPanel) {
		super(parentShell, "SoqlBuilderDialog", true);
		this.objectName = objectName;
		// With the fields selector panel the shell is not application-modal; without it
		// SWT.APPLICATION_MODAL is added, and both variants are maximizable, closable and
		// resizable.
		int shellStyle = 0;
		if (showFieldsSelectorPanel) {
			shellStyle = SWT.MAX | SWT.CLOSE | SWT.RESIZE;
		} else {
			shellStyle = SWT.APPLICATION_MODAL | SWT.MAX | SWT.CLOSE | SWT.RESIZE;
		}

		setShellStyle(shellStyle);

		this.connection = connection;
		this.errorHandler = message -> setErrorMessage(message);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		setTitle("Soql Builder");
		Composite container = (Composite) super.createDialogArea(parent);
		container.setLayout(new GridLayout(1, false));

		connectionPanel = new ConnectionPanel(container, connection);

		// Content is parented to the ConnectionPanel itself, and this content container, not the
		// dialog container, is what the method returns.
		Composite contentContainer = new Composite(connectionPanel, SWT.NONE);
		contentContainer.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		contentContainer.setLayout(UiUtils.createGridLayout(1, 0, 0));

		mainSash = new SashForm(contentContainer, SWT.SMOOTH | SWT.VERTICAL);
		mainSash.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		leftSash = new SashForm(mainSash, SWT.SMOOTH);

		// Object Composite

		Composite objectContainer = new Composite(leftSash, SWT.NONE);
		objectContainer.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 3));
		objectContainer.setLayout(new GridLayout(1, false));

		Group objectGroup = new Group(objectContainer, SWT.NONE);
		objectGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		objectGroup.setText("Object");
		objectGroup.setLayout(UiUtils.createGridLayout(1, 0, 0));

		// The picker is given the object list from connection.getSobjectsList(false) and the
		// constructor's objectName, and reports each choice to onObjectSelected.
		objectSelector = new SobjectPicker(objectGroup, DataOperation.export,
				connection.getSobjectsList(false).getSobjects(), objectName, this::onObjectSelected);
		objectSelector.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		new Label(objectGroup, SWT.NONE);

		// Fields Group

		fieldsGroup = new Group(objectContainer, SWT.NONE);
		fieldsGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		fieldsGroup.setText("Fields");
		fieldsGroup.setLayout(UiUtils.createGridLayout(1, 0, 0));

		// Fresh options with required set; each selection change in the field panel regenerates
		// the SOQL text.
		fieldsPanel = new FieldSelectionPanel(fieldsGroup, connection,
				new FieldPickerOptions().setOnSelect((Runnable) this::updateSoqlText).setRequired(true));
		fieldsPanel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));

		Composite criteriaContainer = new Composite(leftSash, SWT.NONE);
		criteriaContainer.setLayout(new GridLayout(1, false));
		criteriaContainer.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 3));

		whereGroup = new Group(criteriaContainer, SWT.NONE);
		whereGroup.setText("Where");
		whereGroup.setLayout(UiUtils.createGridLayout(1, 0, 0));
		GridData gd_criteriaComposite = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		whereGroup.setLayoutData(gd_criteriaComposite);

		// sobject may still be null here, so the where panel starts hidden and is shown by
		// refreshPanels once an object is known.
		wherePanel = new ConditionGroup(whereGroup, connection, sobject, this::updateSoqlText);
		wherePanel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		wherePanel.setVisible(false);

		// Sort Group

		Group sortGroup = new Group(criteriaContainer, SWT.NONE);
		sortGroup.setText("Sorts");
		sortGroup.setLayout(UiUtils.createGridLayout(1, 0, 0));
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
		gd.heightHint = 100;
		sortGroup.setLayoutData(gd);

		sortPanel = new SortPanel(sortGroup, connection, sobject, this::updateSoqlText);
		sortPanel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		// Limit/Offset Group

		limitGroup = new Group(criteriaContainer, SWT.NONE);
		limitGroup.setText("Limit/Offset");
		limitGroup.setLayout(UiUtils.createSingleColumnLayout());
		GridData gd1 = new GridData(SWT.FILL, SWT.BOTTOM, true, false, 1, 1);
		gd1.heightHint = 26;
		limitGroup.setLayoutData(gd1);

		// Limit and offset edits also regenerate the SOQL; the panel stays hidden until
		// refreshPanels shows it.
		limitPanel = new LimitOffsetPanel(limitGroup, () -> updateSoqlText());

		// Finish setting left sash
		leftSash.setWeights(new int[] { 492, 486 });

		// initially hidden since no object is selected
		limitPanel.setVisible(false);

		// SOQL Composite

		soqlGroup = new Group(mainSash, SWT.NONE);
		soqlGroup.setText("Generated Soql");
		soqlGroup.setLayout(UiUtils.createGridLayout(6, 0, 0));

		// Must run after soqlGroup exists, since the editor and the wrap checkbox are built inside
		// it.
		recreateSqlEditor();

		// Gives the criteria area 423 of 580 parts of the height, about 73%, and the generated
		// SOQL the rest.
		mainSash.setWeights(new int[] { 423, 157 });

		// Called once every panel exists; if sobject is already set the panels receive it now,
		// otherwise refreshPanels returns at its null check.
		refreshPanels();
		return contentContainer;
	}

	final void recreateSqlEditor() {
		// The old text is read before soqlGroup's children are disposed so toggling wrap keeps the
		// query; on the first call there is no editor and the text starts empty.
		String oldText = "";
		if (sqlEditor != null) {
			oldText = sqlEditor.getText();
		}
		// Disposing all children also removes the previous wrap checkbox, so each call leaves
		// exactly one editor and one checkbox.
		UiUtils.disposeChildren(soqlGroup);
		sqlEditor = new TMSourceViewer(soqlGroup, false, wrapSql, SourceLanguage.sfsql);
		GridData gd_sqlViewer = new GridData(SWT.FILL, SWT.FILL, true, true, 6, 1);
		gd_sqlViewer.heightHint = 80;
		sqlEditor.setLayoutData2(gd_sqlViewer);
		sqlEditor.setText(oldText);

		wrapButton = new Button(soqlGroup, SWT.CHECK);
		wrapButton.addSelectionListener(new WrapToggleListener(this));
		wrapButton.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 5, 1));
		wrapButton.setText("wrap");
		// The checkbox is rebuilt too, so its state is restored from wrapSql.
		wrapButton.setSelection(wrapSql);
		soqlGroup.layout();
	}

	protected void onObjectSelected(SobjectSummary objectItem) {
		selectedObject = objectItem;
		setErrorMessage(null);
		// Clearing the picker before any object was loaded does nothing; clearing afterwards sets
		// sobject to null, and refreshPanels then returns early, so the panels keep their previous
		// object.
		if (objectItem == null && sobject == null) {
			return;
		}
		if (objectItem == null) {
			sobject = null;
		} else {
			sobject = connection.getCachedObjectDetails(objectItem.getName());
		}
		refreshPanels();
	}

	private void refreshPanels() {
		// Nothing is pushed until an object is loaded and at least one field panel exists.
		if (sobject == null || (selectedFieldsPanel == null && fieldsPanel == null)) {
			return;
		}
		if (selectedFieldsPanel != null) {
			selectedFieldsPanel.setSobject(sobject);
			selectedFieldsPanel.setVisible(true);
		}
		if (fieldsPanel != null) {
			fieldsPanel.setSobjectDetails(sobject);
		}
		// Each call also makes sortPanel append a sort row, clearing its old rows only when the
		// object name changed.
		wherePanel.setSobject(sobject);
		wherePanel.setVisible(true);
		wherePanel.layout();
		sortPanel.setSobject(sobject);
		sortPanel.layout();
		limitPanel.setVisible(true);
		// Laying out the ConnectionPanel re-lays the whole content tree after the visibility
		// changes above.
		connectionPanel.layout();
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, "Copy to Editor", true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CLOSE_LABEL, false);
		// Validate and Execute both use id 999 and are told apart by their own selection
		// listeners.
		Button validateBtn = createButton(parent, 999, "Validate Soql", false);
		validateBtn
				.addSelectionListener(UiUtils.createSelectionAdapter((SelectionEvent event) -> validateSoql()));
		if (executeEnabled) {
			Button executeBtn = createButton(parent, 999, "Execute Soql", false);
			executeBtn.addSelectionListener(new ExecuteSoqlListener(this));
		}
	}

	@Override
	protected Point getRfeInitialSize() {
		return new Point(1100, 800);
	}

	private void validateSoql() {
		try {
			// Semicolons are removed and the text goes through ScriptExecutor.expandSoqlFields
			// before connection.explainSoql is called under a progress dialog.
			String soql = ScriptExecutor.expandSoqlFields(connection, sqlEditor.getText().replaceAll(";", ""));
			UiUtils.runWithProgress("Validating Soql...", IProgressMonitor.UNKNOWN, monitor -> {
				connection.explainSoql(soql);
				// The success message is set through UiUtils.runAsync rather than directly inside
				// the progress task.
				UiUtils.runAsync(() -> setInfoMessage("Soql validated successfully"));
			});
		} catch (Exception ex) {
			// Exceptions reaching this catch are shown in an error dialog with the message trimmed
			// of surrounding whitespace.
			UiUtils.showError("Soql Error", StringUtils.trim(ex.getMessage()));
		}
	}

	/**
	 * Rebuilds the query from scratch on every change, so manual edits in the editor are
	 * overwritten; with no object selected the editor text becomes empty.
	 */
	private void updateSoqlText() {
		StringBuilder sb = new StringBuilder();
		if (sobject != null) {
			// buildSelectClause returns text that starts and ends with whitespace, so "select" and
			// "from " join cleanly, e.g. "select * from Account".
			sb.append("select").append(buildSelectClause()).append("from ").append(sobject.getName());
			String whereClause = wherePanel.buildWhereClause();
			if (Dtils.isNotBlank(whereClause)) {
				sb.append("\nwhere " + whereClause);
			}
			String orderBy = sortPanel.buildOrderBy();
			if (Dtils.isNotBlank(orderBy)) {
				sb.append("\n" + orderBy);
			}
			// Each optional clause starts on its own line and is added only when non-blank, in the
			// order where, order by, limit, offset; limit and offset text is inserted as typed,
			// e.g. fields Id and Name with limit 10 give "select", indented "Id," and "Name",
			// "from Account", "limit 10".
			if (Dtils.isNotBlank(limitPanel.getLimit())) {
				sb.append("\nlimit " + limitPanel.getLimit());
			}
			if (Dtils.isNotBlank(limitPanel.getOffset())) {
				sb.append("\noffset " + limitPanel.getOffset());
			}
		}
		sqlEditor.setText(sb.toString());
	}

	private String buildSelectClause() {
		List<String> selectedItems = getSelectedFields();
		// With no selected fields the query falls back to "select * from" the object.
		if (selectedItems.isEmpty()) {
			return " * ";
		}
		// Sorts the returned list in place, ignoring case, which fixes the order of plain fields
		// and of fields inside each subquery.
		selectedItems.sort(Dtils::compareStringsIgnoreCase);

		Map<String, List<String>> parentChildFieldsMap = new HashMap<>();
		List<String> mainFields = new ArrayList<>();
		for (String fieldName : selectedItems) {
			// The part before the first dot is a field or relationship name; a name without a dot
			// is returned whole by substringBefore.
			String fieldOrRel = StringUtils.substringBefore(fieldName, ".");
			// Blank names and names starting with a dot are skipped.
			if (Dtils.isBlank(fieldOrRel)) {
				continue;
			}
			// Names under a child relationship are grouped into a subquery, and the relationship
			// enters mainFields only on its first occurrence, so it is emitted once, at the
			// position of its first field in sorted order.
			if (sobject.isChildField(fieldOrRel)) {
				if (!parentChildFieldsMap.containsKey(fieldOrRel)) {
					mainFields.add(fieldOrRel);
				}
				List<String> subFields = Dtils.initList(parentChildFieldsMap.get(fieldOrRel));
				subFields.add(StringUtils.substringAfter(fieldName, "."));
				parentChildFieldsMap.put(fieldOrRel, subFields);
			} else {
				// Plain fields and dotted names whose first part is not a child relationship are
				// kept whole, e.g. Owner.Name.
				mainFields.add(fieldName);
			}
		}

		// Example: Contacts.Email, Contacts.LastName and Name, with Contacts a child relationship,
		// give two comma-joined indented entries: "(select Email, LastName from Contacts)" spread
		// over lines, then Name.
		return new StringBuilder("\n    ")
				.append(mainFields.stream()
						.map(field -> parentChildFieldsMap.containsKey(field)
								? new StringBuilder("(select\n        ")
										.append(parentChildFieldsMap.get(field).stream()
												.collect(Collectors.joining(",\n        ")))
										.append("\n    from ").append(field).append(")").toString()
								: field)
						.collect(Collectors.joining(",\n    ")))
				.append("\n").toString();
	}

	private List<String> getSelectedFields() {
		// Prefers selectedFieldsPanel when one exists and otherwise reads the selected names from
		// fieldsPanel.
		if (selectedFieldsPanel != null) {
			return selectedFieldsPanel.getItems();
		} else {
			return fieldsPanel.getSelectedFieldNames();
		}
	}

	@Override
	protected void okPressed() {
		// An empty or whitespace-only editor blocks Ok with a message; otherwise the text is
		// stored exactly as shown, semicolons included, unlike Validate and Execute which strip
		// them.
		if (Dtils.isBlank(sqlEditor.getText())) {
			setErrorMessage("Please build a query to proceed or cancel if you want to skip building");
			return;
		}
		soql = sqlEditor.getText();
		super.okPressed();
	}

	public String getSoql() {
		return soql;
	}

	/**
	 * Returns this for chaining, e.g. new SoqlBuilderDialog(...).setExecuteEnabled(false) before
	 * the dialog is opened.
	 */
	public SoqlBuilderDialog setExecuteEnabled(boolean executeEnabled) {
		this.executeEnabled = executeEnabled;
		return this;
	}
}
