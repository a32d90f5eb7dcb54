/*
 * Edits a PicklistEditValue in a NatTable cell through a PicklistEditDialog. The framework gets
 * the dialog from createDialogInstance, which calls newDialog and resets closed. open then shows
 * the dialog, and only on OK with a non-null picklist does it take the value and commit without
 * moving the selection. The closed flag is what isClosed reports, because close itself does
 * nothing.
 */
package com.raldefen.realfire.internal.editor.columns;

import org.eclipse.jface.window.Window;
import org.eclipse.nebula.widgets.nattable.edit.gui.AbstractDialogCellEditor;
import org.eclipse.nebula.widgets.nattable.selection.SelectionLayer.MoveDirectionEnum;

public class PicklistCellEditor extends AbstractDialogCellEditor {

	private PicklistEditValue value;
	private boolean closed = false;
	
	@Override
	public int open() {
		if (getDialog() != null) {
			// Any return code other than OK ends the edit as cancelled, without a commit.
			if (getDialog().open() != Window.OK) {
				closed = true;
				return Window.CANCEL;
			}
			this.value = getDialog().getPicklist();
			if (this.value == null) {
				closed  = true;
				return Window.CANCEL;
			}
			commit(MoveDirectionEnum.NONE);
			closed = true;
			return Window.OK;
		}
		// With no dialog, the edit is cancelled and closed keeps its earlier value.
		return Window.CANCEL;
	}
	
	public PicklistEditDialog newDialog() {
		closed = false;
		// The dialog starts with a null picklist and so holds an empty value until setEditorValue
		// passes the cell's current one.
		return new PicklistEditDialog(parent.getShell(), null);
		
	}

	public PicklistEditDialog getDialog() {
		return (PicklistEditDialog) this.dialog;
	}

	@Override
	public Object getEditorValue() {
		return value;
	}

	@Override
	public void setEditorValue(Object value) {
		System.out.println("Setting editor value " + value);
		this.value = (PicklistEditValue) value;
		if(getDialog() != null)
			getDialog().setPicklist((PicklistEditValue) value);
	}

	@Override
	public void close() {
	}

	@Override
	public boolean isClosed() {
		return closed;
	}

	@Override
	public Object createDialogInstance() {
		return newDialog();
	}

	@Override
	public Object getDialogInstance() {
		return getDialog();
		
	}

}
