/*
 * Dialog for editing the explorer's object filters: which object types to show, plus include and
 * exclude name lists written as comma-separated text. createDialogArea fills a two-column grid
 * from the ExplorerObjectFilters passed in. okPressed writes the choices back into that same
 * instance before the dialog closes. Cancel leaves the filters untouched.
 */
package com.raldefen.realfire.internal.connection;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.model.ObjectType;
import com.raldefen.realfire.internal.common.BaseDialog;
import com.raldefen.realfire.internal.common.widgets.CheckableFilterTree;
import com.raldefen.realfire.internal.view.explorer.model.ExplorerObjectFilters;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class ObjectFiltersDialog extends BaseDialog {

	/**
	 * Every ObjectType value, sorted case-insensitively by its UI label, built once and shared by
	 * all instances of the dialog.
	 */
	private static final List<ObjectType> OBJECT_TYPES = Arrays.asList(ObjectType.values()).stream()
			.sorted((a, b) -> Dtils.compareStringsIgnoreCase(a.getUILabel(), b.getUILabel())).collect(Collectors.toList());
	
	private ExplorerObjectFilters filters;
	private CheckableFilterTree<ObjectType> objectTypeSelector;
	private Text includeText;
	private Text excludeText;
	
	public ObjectFiltersDialog(Shell parentShell, ExplorerObjectFilters filters) {
		super(parentShell, "ObjectFiltersDialog", false);
		this.filters = filters;
	}

	protected Control createDialogArea(Composite parent) {
		setMessage("Specify objects to be shown. Only matching objects will be shown in the Explorer and objects list.");
		setTitle("Object Filters");
		Composite container = (Composite) super.createDialogArea(parent);
		
		Composite composite1 = new Composite(container, SWT.NONE);
		// Two columns: captions on the left, hints and inputs on the right.
		composite1.setLayout(new GridLayout(2, false));
		composite1.setLayoutData(new GridData(GridData.FILL_BOTH));

		Label lblObjectTypes = new Label(composite1, SWT.NONE);
		// The caption spans two rows so it sits beside both the hint and the selector tree below
		// it.
		lblObjectTypes.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 2));
		lblObjectTypes.setText("Object Types");
		
		new Label(composite1, SWT.NONE).setText("Select Object types to show");		
		// The tree is given every sorted type together with the types in the current filter.
		objectTypeSelector = new CheckableFilterTree<>(composite1, OBJECT_TYPES, filters.getObjectTypes());
		objectTypeSelector.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		Label lblIncludeObjects = new Label(composite1, SWT.NONE);
		lblIncludeObjects.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 2));
		lblIncludeObjects.setText("Include Objects");
			
		Label lblInclude = new Label(composite1, SWT.WRAP);
		lblInclude.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		lblInclude.setText("Specify comma separated list of strings, whose matching objects to include. Blank matches all.");		
		includeText = new Text(composite1, SWT.BORDER);
		includeText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		new Label(composite1, SWT.NONE).setText("Exclude Objects");
		Label lblExclude = new Label(composite1, SWT.WRAP);
		lblExclude.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		lblExclude.setText("Specify comma separated list of strings, whose matching objects to exclude. Blank excludes none.");					
		// Filler for the left column, because the Exclude caption spans only one row while its
		// text box needs a row of its own.
		new Label(composite1, SWT.NONE);
		excludeText = new Text(composite1, SWT.BORDER);
		excludeText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		// Each list is shown as comma-separated text; emptyIfNull makes sure the box never
		// receives null.
		includeText.setText(Dtils.emptyIfNull(Dtils.toCsv(filters.getIncludeObjects())));
		excludeText.setText(Dtils.emptyIfNull(Dtils.toCsv(filters.getExcludeObjects())));
		return container;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected Point getRfeInitialSize() {
		return new Point(600, 700);
	}
	
	/**
	 * Returns the same instance that was passed to the constructor, changed in place if OK was
	 * pressed.
	 */
	public ExplorerObjectFilters getFilters() {
		return filters;
	}
	
	protected void okPressed() {
		// Unchecking every type does not hide everything; the types of a newly built
		// ExplorerObjectFilters are used instead.
		if (objectTypeSelector.getSelectedItems().isEmpty()) 
			filters.setObjectTypes(new ExplorerObjectFilters().getObjectTypes());
		else
			filters.setObjectTypes(objectTypeSelector.getSelectedItems());
		
		// The text boxes are parsed back into lists with Dtils.fromCsv; per the hints, a blank
		// include list matches everything and a blank exclude list excludes nothing.
		filters.setIncludeObjects(Dtils.fromCsv(includeText.getText()));
		filters.setExcludeObjects(Dtils.fromCsv(excludeText.getText()));
		super.okPressed();
	};
}
