/*
 * Builds a dialog with one label and editable combo per bind variable, offering values earlier
 * accepted for that name, and on OK replaces its variable list with the typed values.
 * createDialogArea builds a ComboViewer per variable, keyed by name. okPressed reads each combo's
 * text, rejects any empty one, and records accepted values in a static map shared by every dialog
 * instance, so later dialogs suggest them. getVariables returns the input list until an OK
 * succeeds, then the new list.
 */
package com.raldefen.realfire.internal.editor.bindvariable;

import com.raldefen.realfire.ui.model.BindVariable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Allows user to enter the bind values for variables
 *
 */
public class BindVariableDialog extends Dialog {

	/**
	 * Shared by all dialog instances: maps a variable name to the values accepted on OK, each set
	 * ordered and de-duplicated by BindVariableComparator.
	 */
	private static Map<String, Set<BindVariable>> savedValues = new HashMap<String, Set<BindVariable>>();
	
	/**
	 * One viewer per distinct name; a repeated name in the input overwrites the earlier viewer, so
	 * okPressed sees that name once.
	 */
	private Map<String, ComboViewer> viewers = new HashMap<String, ComboViewer>();
	private List<BindVariable> variables;
	
	public BindVariableDialog(Shell parentShell, List<BindVariable> variables) {
		super(parentShell);
		
		this.variables = variables;
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Specify the Bind Values");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		GridLayout gridLayout = new GridLayout(2, false);
		container.setLayout(gridLayout);
		
		for(BindVariable v : variables) {
			Label lbl = new Label(container, SWT.NONE);
			lbl.setLayoutData(new GridData(SWT.RIGHT,SWT.CENTER, false, false, 1, 1));
			lbl.setText(v.getName());
			
			Combo c = new Combo(container, SWT.NONE); 
			c.setLayoutData(new GridData(SWT.FILL,SWT.CENTER, true, false, 1, 1));
			
			ComboViewer viewer = new ComboViewer(c);
			viewer.setContentProvider(new ArrayContentProvider());
			viewer.setLabelProvider(new BindVariableLabelProvider(this));
			
			// The saved set itself becomes the viewer input, so adding the preset value below also
			// puts it into the shared history even if the dialog is cancelled; a new set for an
			// unseen name is not stored in the map here.
			Set<BindVariable> values = savedValues.get(v.getName());
			if(values == null) {
				values = createValueSet();
			}
			// A non-empty preset value is offered as a choice only; no item is selected, so the
			// combo text starts blank.
			if(StringUtils.isNotEmpty(v.getValue()))
				values.add(v);
			viewer.setInput(values);
			
			viewers.put(v.getName(), viewer);
		}
		
		return container;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}
	
	@Override
	protected Point getInitialSize() {
		// Width is fixed at 274 pixels and height grows 30 per row, e.g. three variables give 80 +
		// 90 = 170.
		return new Point(274, 80 + (variables.size() * 30));
	}
	
	@Override
	protected void okPressed() {
		// The list is rebuilt before validation in HashMap key order, not input order; if a value
		// is missing, the method returns with the list holding only the names checked so far, and
		// the next successful OK rebuilds it.
		variables = new ArrayList<BindVariable>();
		for(String varName : viewers.keySet()) {
			// The first empty combo found stops the OK, shows an error and focuses that combo,
			// leaving the dialog open.
			if(StringUtils.isEmpty(viewers.get(varName).getCombo().getText())) {
				MessageDialog.openError(getParentShell(), "Bind Variable Value", "Please specify a value for bind varialbe " + varName);
				viewers.get(varName).getCombo().setFocus();
				return;
			} else {
				variables.add(new BindVariable(varName, viewers.get(varName).getCombo().getText()));
			}
		}
		// Reached only when every combo has text; each accepted value goes into its name's saved
		// set, which is created and registered on first use.
		for(BindVariable v : variables) {
		    Set<BindVariable> values = savedValues.get(v.getName());
		    if(values == null) {
		        values = createValueSet();
		        savedValues.put(v.getName(), values);
		    }
		    values.add(v);
		}
		// Runs last so the dialog closes only after validation and the history update.
		super.okPressed();
	}

	private Set<BindVariable> createValueSet() {
	    return new TreeSet<BindVariable>(new BindVariableComparator(this));
    }

	public List<BindVariable> getVariables() {
		return variables;
	}
}
