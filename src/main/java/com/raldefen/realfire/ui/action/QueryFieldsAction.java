/*
 * Builds a SOQL select from an sobject's connection, its name and a field group, then opens the
 * text in a SOQL script editor on that same connection.
 */
package com.raldefen.realfire.ui.action;

import com.raldefen.realfire.internal.connection.model.SobjectBase;
import com.raldefen.realfire.internal.editor.bindvariable.ScriptExecutor;
import com.raldefen.realfire.internal.editor.bindvariable.SoqlBuilder;
import com.raldefen.realfire.internal.fieldgroup.model.FieldGroup;
import com.raldefen.realfire.internal.view.scripts.model.ScriptType;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.action.Action;

public class QueryFieldsAction extends Action {
    /**
     * Both fields are set only by the constructor and read on each run.
     */
    private SobjectBase object = null;
    private FieldGroup fg;
    
    public QueryFieldsAction(String label, SobjectBase object, FieldGroup fg) {
        super(label);
        this.object = object;
        this.fg = fg;
    }

    @Override
    public void run() {
        String query = new SoqlBuilder().buildSelectQuery(object.getConnection(), object.getName(), fg, null);
        // A null or empty query ends the run quietly, without opening an editor.
        if (StringUtils.isEmpty(query))
            return;
        
        // The query is handed over with a semicolon appended, e.g. "SELECT Id FROM Account"
        // becomes "SELECT Id FROM Account;".
        ScriptExecutor.openInEditor(object.getConnection(), ScriptType.soql, query + ";");
    }
    
}
