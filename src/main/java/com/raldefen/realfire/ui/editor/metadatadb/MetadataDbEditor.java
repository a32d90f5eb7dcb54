/*
 * Text editor for SQL against the local metadata database, with a toolbar above the text. Execute
 * runs the selection, or the whole text when nothing is selected, and reports a blank script in
 * the toolbar's status label. The Options menu can invalidate the metadata database after
 * confirmation and then show each table's row count. Results go through ScriptExecutor under this
 * editor's random id, so each open editor has its own key.
 */
package com.raldefen.realfire.ui.editor.metadatadb;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.widgets.ActionToolBar;
import com.raldefen.realfire.internal.common.widgets.DisposableComposite;
import com.raldefen.realfire.internal.editor.bindvariable.ScriptExecutor;
import com.raldefen.realfire.internal.metadatadb.MetadataDatabase;
import com.raldefen.realfire.internal.ui.UiUtils;

import java.util.stream.Collectors;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.internal.genericeditor.ExtensionBasedTextEditor;

public class MetadataDbEditor extends ExtensionBasedTextEditor {
	public static final String ID = "com.raldefen.realfire.ui.editor.metadatadb.MetadataDbEditor";
	
	/**
	 * Generated once per editor instance and passed with every query, so results stay tied to this
	 * editor.
	 */
	private String editorId = UiUtils.randomUuid();
	private ActionToolBar tool;
	
	@Override
	public void createPartControl(Composite parent) {
		parent.setLayout(UiUtils.createGridLayout(1, 0, 0));
		parent.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		DisposableComposite toolbarHost = new DisposableComposite(parent);
		// The toolbar is built before the text area so it comes first among the host's children;
		// super.createPartControl then places the source viewer inside comp.
		createToolbar(toolbarHost);
		Composite comp = new Composite(toolbarHost, SWT.NONE);
		comp.setLayout(new FillLayout());
		comp.setLayoutData(UiUtils.createFillGridData());
		super.createPartControl(comp);
	}
	
	private void createToolbar(Composite comp) {
		tool = new ActionToolBar(comp);
		tool.addIconItem("execute.gif", "Execute", "Executes the selected sql statements. If nothing is selected, then executes the whole script.", this::execute);
		tool.addSeparator();
		tool.addMenuItem("Options", "thread_view.gif", mgr -> {
			mgr.addItem("Recreate Metadata DB", () -> recreateSchema());
		});
		tool.addBlankStatusLabel();
	}

	private void recreateSchema() {
		boolean ok = UiUtils.askQuestion("Recreate Metadata DB?", "Are you sure you want to recreate Metadata DB?");
		if(! ok)
			return;
		
		MetadataDatabase.instance.invalidate();
		
		// Builds one query of six counts joined by union all, e.g. "select 'CONN' Object, count(*)
		// Count from CONN union all select 'OBJECT' Object, count(*) Count from OBJECT ...".
		String sql = Dtils.listOf("CONN", "OBJECT", "FIELD", "CHILDFIELD", "PICKLISTVALUE", "METADATA")
			.stream()
			.map(o -> "select '" + o + "' Object, count(*) Count from " + o)
			.collect(Collectors.joining(" union all "));
		ScriptExecutor.showSqlResults(sql, editorId);
	}

	private void execute() {
		// getSelectionText returns an empty string when nothing is selected, so firstNotBlank
		// falls through to the full text.
		String s = Dtils.firstNotBlank(getSelectedText(), getText());
		if(Dtils.isBlank(s)) {
			tool.setStatusMessage("Please enter query to be executed");
			return;
		}
		ScriptExecutor.showSqlResults(s, editorId);
	}

	private String getSelectedText() {
		return getSourceViewer().getTextWidget().getSelectionText();
	}

	private String getText() {
		return getSourceViewer().getTextWidget().getText();
	}

	@Override
	protected void editorContextMenuAboutToShow(IMenuManager menu) {		
		// Adding Execute before calling super puts it ahead of the inherited context menu entries.
		menu.add(UiUtils.createAction("Execute", "execute.gif", () -> execute()));
		super.editorContextMenuAboutToShow(menu);
	}

}
