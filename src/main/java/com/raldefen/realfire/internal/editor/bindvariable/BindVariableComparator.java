/*
 * Orders bind variables by their name followed by their value, ignoring case, for the sorted value
 * sets the dialog keeps.
 */
package com.raldefen.realfire.internal.editor.bindvariable;

import com.raldefen.realfire.ui.model.BindVariable;

import java.util.Comparator;

class BindVariableComparator implements Comparator {
    
    final BindVariableDialog dialog;

    BindVariableComparator(BindVariableDialog bindVariableDialog) {
        dialog = bindVariableDialog;
    }

    public int compareVariables(BindVariable var1, BindVariable var2) {
        // Within one set every entry has the same name, so ordering falls to the value: "abc" and
        // "ABC" compare equal and the set keeps only one of them.
        String key1 = new StringBuilder(String.valueOf(var1.getName())).append(var1.getValue()).toString();
        String key2 = new StringBuilder(String.valueOf(var2.getName())).append(var2.getValue()).toString();
        return key1.compareToIgnoreCase(key2);
    }

    @Override
    public int compare(Object obj1, Object obj2) {
        BindVariable var1 = (BindVariable) obj1;
        BindVariable var2 = (BindVariable) obj2;
        return compareVariables(var1, var2);
    }    
}
