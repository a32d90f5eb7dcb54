/*
 * A JFace action tied to the OpenResource command id. Each run opens a new OpenResourceDialog on
 * the modal shell from UiUtils.
 */
package com.raldefen.realfire.ui.action;

import com.raldefen.realfire.internal.openresource.OpenResourceDialog;
import com.raldefen.realfire.internal.ui.UiUtils;

import org.eclipse.jface.action.Action;

public class OpenResourceDialogAction extends Action {
	public OpenResourceDialogAction() {
	    // The definition id links the action to that command, so the command's key bindings apply
	    // to it.
	    setActionDefinitionId("com.raldefen.realfire.ui.command.OpenResource");
	}
	
	@Override
	public void run() {
		new OpenResourceDialog(UiUtils.getModalShell()).open();
	}
}
