/*
 * A generic text editor for SQL scripts against the metadata database, with an action toolbar
 * stacked above the text area. Execute sends the selected text, or else the whole script, to
 * ScriptExecutor. An Options menu entry invalidates the metadata database and then runs a
 * row-count query over its tables. Every query goes out with the same editorId, a random UUID made
 * for each editor instance.
 */
package com.raldefen.realfire.ui.editor.csvdbeditor;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.editor.bindvariable.ScriptExecutor;
import com.raldefen.realfire.internal.common.widgets.ActionToolBar;
import com.raldefen.realfire.internal.common.widgets.DisposableComposite;
import com.raldefen.realfire.internal.metadatadb.MetadataDatabase;
import com.raldefen.realfire.internal.ui.UiUtils;

import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.internal.genericeditor.ExtensionBasedTextEditor;

public class CsvDbEditor extends ExtensionBasedTextEditor {

    public static final String ID = "com.raldefen.realfire.ui.editor.csvdbeditor.CsvDbEditor";

    /**
     * The key is made once for each editor instance and passed with every query, so all results
     * from one editor share a single key.
     */
    private String editorId = UiUtils.randomUuid();
    private ActionToolBar tool;

    public CsvDbEditor() {
    }

    @Override
    public void createPartControl(Composite parent) {
        // A one-column grid with no margins stacks the toolbar above the editor area.
        parent.setLayout(UiUtils.createGridLayout(1, 0, 0));
        parent.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

        DisposableComposite container = new DisposableComposite(parent);
        createToolbar(container);

        Composite editorOuter = new Composite(container, SWT.NONE);
        editorOuter.setLayout(new FillLayout());
        editorOuter.setLayoutData(UiUtils.createFillGridData());
        // The superclass builds the source viewer inside editorOuter, so getSourceViewer, and with
        // it execute, works only after this point.
        super.createPartControl(editorOuter);
    }

    private void createToolbar(Composite comp) {
        tool = new ActionToolBar(comp);
        tool.addIconItem("execute.gif", "Execute",
            "Executes the selected sql statements. If nothing is selected, then executes the whole script.",
            (Runnable) this::execute);
        tool.addSeparator();
        tool.addMenuItem("Options", "thread_view.gif", menu -> {
            menu.addItem("Recreate Metadata DB", this::recreateSchema);
        });
        tool.addBlankStatusLabel();
    }

    private void recreateSchema() {
        // Answering no leaves the database untouched.
        if (!UiUtils.askQuestion("Recreate Metadata DB?", "Are you sure you want to recreate Metadata DB?")) {
            return;
        }

        // The database is invalidated before the count query runs, so the counts reflect the
        // database after invalidation.
        MetadataDatabase.instance.invalidate();

        // This builds one union query with one row for each table, for example "select 'CONN'
        // Object, count(*) Count from CONN union all select 'OBJECT' Object, ...".
        String sql = Dtils.listOf("CONN", "OBJECT", "FIELD", "CHILDFIELD", "PICKLISTVALUE", "METADATA").stream()
            .map(o -> "select '" + o + "' Object, count(*) Count from " + o).collect(Collectors.joining(" union all "));
        ScriptExecutor.showSqlResults(sql, editorId);
    }

    private void execute() {
        // A blank selection falls through to the whole editor text.
        String s = Dtils.firstNotBlank(this.getSelectedText(), this.getText());
        // This case is reached only when both the selection and the whole text are blank, and it
        // gives a status message instead of running a query.
        if (Dtils.isBlank(s)) {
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

}
