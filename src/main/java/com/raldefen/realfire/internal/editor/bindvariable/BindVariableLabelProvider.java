/*
 * Supplies each combo entry's text in the bind-value viewers as the variable's value alone, so a
 * name's entries differ only by value.
 */
package com.raldefen.realfire.internal.editor.bindvariable;

import com.raldefen.realfire.ui.model.BindVariable;

import org.eclipse.jface.viewers.LabelProvider;

class BindVariableLabelProvider extends LabelProvider {

	final BindVariableDialog dialog;

	BindVariableLabelProvider(BindVariableDialog bindVariableDialog) {
		dialog = bindVariableDialog;
	}
	@Override
	public String getText(Object element) {
		return ((BindVariable)element).getValue();
	}	
}
