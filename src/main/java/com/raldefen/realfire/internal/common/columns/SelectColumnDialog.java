/*
 * Dialog that lists the column titles of a given viewer in a filterable tree, so the user can pick
 * one. Both the OK button and a mouse action on the tree go through okPressed. That method stores
 * the chosen title in selectedColumn, which callers read with getSelectedColumn after open()
 * returns.
 */
package com.raldefen.realfire.internal.common.columns;

import com.raldefen.realfire.internal.common.BaseDialog;
import com.raldefen.realfire.internal.common.ColumnContentProvider;
import com.raldefen.realfire.internal.ui.UiUtils;

import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.FilteredTree;
import org.eclipse.ui.dialogs.PatternFilter;
import org.eclipse.wb.swt.ResourceManager;

public class SelectColumnDialog extends BaseDialog {
	private final ColumnViewer viewer;
	private TreeViewer treeViewer;
	private String selectedColumn;

	public SelectColumnDialog(Shell parentShell, ColumnViewer viewer) {
		super(parentShell, SelectColumnDialog.class.getSimpleName(), false);
		this.viewer = viewer;
		this.setHelpAvailable(false);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		setTitleImage(ResourceManager.getPluginImage("com.raldefen.realfire.core", "icons/select_column.png"));
		setTitle("Select Column");

		Composite c = (Composite) super.createDialogArea(parent);
		Composite container = new Composite(c, SWT.NONE);
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		PatternFilter patternFilter = new PatternFilter();
		// A leading wildcard lets typing "ame" match "Name" anywhere in the title, not only at its
		// start.
		patternFilter.setIncludeLeadingWildcard(true);
		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		container.setLayout(layout);

		FilteredTree tree = new FilteredTree(container, SWT.MULTI | SWT.BORDER | SWT.FULL_SELECTION, patternFilter, true);
		treeViewer = tree.getViewer();
		// The input set in populateColumns is a List of title strings.
		treeViewer.setContentProvider(new ColumnContentProvider());

		// Mouse actions are routed to okPressed, so they pass the same empty-selection check as
		// the OK button.
		treeViewer.getTree().addMouseListener(UiUtils.createMouseAdapter((m) -> { okPressed(); }));
		
		 // Every element is a String title, so the label provider only casts it.
		 UiUtils.addViewerColumn(treeViewer, "Column Name", 300, UiUtils.createLabelProvider((s) -> { return (String) s; }, null));
		 // Must run after the content provider and the column exist, because setInput renders
		 // through both.
		 populateColumns();

		return c;
	}

	private void populateColumns() {
		// The titles are captured once, when the dialog area is built.
		List<String> userColumns = UiUtils.getColumnTitles(viewer);
		treeViewer.setInput(userColumns);
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}
	
	@Override
	protected Point getRfeInitialSize() {
		return new Point(350, 500);
	}

	public String getSelectedColumn() {
		return selectedColumn;
	}

	@Override
	protected void okPressed() {
		// A null result means nothing is selected. The dialog then stays open with an error
		// message and gives focus back to the tree.
		selectedColumn = (String) UiUtils.getSelectedElement(treeViewer);
		if(selectedColumn == null) {
			setErrorMessage("Please select a column.");
			treeViewer.getTree().setFocus();
			return;
		}

		super.okPressed();
	}

}
