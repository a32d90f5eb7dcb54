/*
 * Dialog for adding or editing a field group of one object. It shows the group's name,
 * reverse-match flag and one pattern per line, and can merge in fields chosen from a field picker.
 * The widgets are filled from the group after they are built. On OK the inputs are validated,
 * copied back into the same group object and handed to FieldGroupManager, which adds or updates,
 * persists them and fires an event.
 */
package com.raldefen.realfire.internal.fieldgroup.model;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.ItemsList;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.internal.common.SourceEditor;
import com.raldefen.realfire.internal.common.BaseDialog;
import com.raldefen.realfire.internal.common.widgets.CheckedSelectionAdapter;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.fieldgroup.FieldGroupManager;
import com.raldefen.realfire.internal.fields.FieldPickerDialog2;
import com.raldefen.realfire.ui.DialogMode;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class FieldGroupEditorDialog extends BaseDialog {

	private Text txtName;

	private Button chkNegate;
	private FieldGroup fg;
	
	private DialogMode mode = DialogMode.add;
	
	private SourceEditor txtFields;
	private SalesforceConnection conn;
	private String sobject;

	public FieldGroupEditorDialog(Shell parentShell, SalesforceConnection conn, String sobject, FieldGroup fgCavet) {
		// Edit mode is chosen only when a group with a non-blank name is passed; a null or unnamed
		// group opens in add mode.
		this(parentShell, conn, sobject, fgCavet, fgCavet != null && !Dtils.isBlank(fgCavet.getName()) ? DialogMode.edit : DialogMode.add);
	}
	
	public FieldGroupEditorDialog(Shell parentShell, SalesforceConnection conn, String sobject, FieldGroup fgCavet, DialogMode mode) {
		super(parentShell, "FieldGroupEditorDialog", true);
		
		this.conn = conn;
		this.sobject = sobject;
		this.mode= mode;
		
		// A null group is replaced by an empty one so the rest of the dialog can always read and
		// write fg.
		if ( fgCavet == null ) 
			fgCavet= new FieldGroup();
		
		this.fg = fgCavet;
		
		setHelpAvailable(false);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		setTitle(mode.isAdd() ? "Add Field Group to " + sobject :  "Edit Field Group of " + sobject + " - " + fg.getName());

		Composite container = (Composite) super.createDialogArea(parent);

		Composite composite = new Composite(container, SWT.NONE);
		// Two columns, with labels on the left and inputs on the right; the labels with a vertical
		// span of 2 cover both a hint line and the control under it.
		composite.setLayout(new GridLayout(2, false));
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));

		Label lblName = new Label(composite, SWT.NONE);
		lblName.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblName.setText("Name");

		txtName = new Text(composite, SWT.BORDER);
		txtName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		Label lblReverseMatch = new Label(composite, SWT.NONE);
		lblReverseMatch.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false, 1, 2));
		lblReverseMatch.setText("Reverse Match");
		
		Label lblHint1 = new Label(composite, SWT.WRAP);
		lblHint1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		lblHint1.setText("If this is checked, the match status will be reversed. Field will be shown only if it does not match all of the given patterns");
	
		chkNegate = new Button(composite, SWT.CHECK);
		
		Label lblFields = new Label(composite, SWT.NONE);
		lblFields.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false, 1, 2));
		lblFields.setText("Fields");
		
		Label lblHint2 = new Label(composite, SWT.WRAP);
		lblHint2.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		lblHint2.setText("Enter fields one per line. Each field can be name as it appears in Salesforce or can also be a wild card pattern (use * and ? patterns characters)");
		
		
		txtFields = new SourceEditor(composite);
		txtFields.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		
		// Empty filler keeps the Add Fields button in the right column.
		new Label(composite, SWT.NONE);

		Button btnAddFields = new Button(composite, SWT.NONE);
		btnAddFields.addSelectionListener(new CheckedSelectionAdapter() {
			@Override
			public void rfeWidgetSelected(SelectionEvent e) {
				addFields();
			}
		});
		btnAddFields.setText("Add Fields");
		
		// Runs last because it needs every widget created above.
		syncModel2Ui();
		return container;
	}

	protected void addFields() {
		
		// The current lines are passed as the preselection, and picked fields come back through
		// acceptPickedFields.
		FieldPickerDialog2 d = new FieldPickerDialog2(getShell(), conn, conn.getCachedObjectDetails(sobject), true, false, 
				getSelectedFields(),
				ic->acceptPickedFields(ic)); 
		d.open();
	}
	
	public void acceptPickedFields(ItemsList<String> ic) {
		// Merges current and picked names in a list ordered case-insensitively, then writes them
		// back one per line.
		ItemsList<String> c2 = new ItemsList<String>(String.CASE_INSENSITIVE_ORDER, true);
		c2.add(getSelectedFields());
		c2.add(ic.getItems());
		
		txtFields.setText(c2.getItems().stream().collect(Collectors.joining("\n")).trim());		
	}

	private void syncModel2Ui() {
		chkNegate.setSelection(fg.isReverseMatch());
		txtName.setText(Dtils.emptyIfNull(fg.getName()));
		txtFields.setText(Dtils.emptyIfNull(fg.getFields().stream().collect(Collectors.joining("\n"))));
	}

	private void syncUi2Model() {
		fg.setReverseMatch(chkNegate.getSelection());
		fg.setName(txtName.getText());
		// Splitting on newlines keeps blank lines inside the text as empty entries, which matching
		// and getFieldsTrimmed skip; setFields also clears the group's cached matcher.
		fg.setFields(Arrays.asList(txtFields.getText2().split("\n")));
	}

	private boolean validate() {
		// Stops at the first blank input, so only one message shows at a time.
		boolean valid = UiUtils.validateNotBlank((TitleAreaDialog) this, txtName, "Name cannot be blank");
		if (!valid)
			return valid;
		
		valid = UiUtils.validateNotBlank((TitleAreaDialog) this, txtFields, "Fields cannot be blank");
		if (!valid)
			return valid;
		
		return valid;
	}

	@Override
	protected void okPressed() {
		// When validation fails the dialog stays open and the group is not touched.
		if (!validate())
			return ;

		syncUi2Model();
		
		// In add mode the manager gives the group a fresh random id, replacing any id it had.
		if ( mode.isAdd() ) {
			FieldGroupManager.INSTANCE.addFieldGroup(conn, sobject, fg);
		}
		else {
			FieldGroupManager.INSTANCE.updateFieldGroup(conn, sobject, fg);
		}
		// Closes only after the group has been handed to the manager.
		super.okPressed();
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected Point getRfeInitialSize() {
		return new Point(600, 400);
	}
	
	private List<String> getSelectedFields() {
		// Uses the same line split as syncUi2Model, so typed wildcard patterns are passed along as
		// preselected entries too.
		List<String> selectedFields = Arrays.asList(txtFields.getText2().split("\n"));
		return selectedFields;
	}

}
