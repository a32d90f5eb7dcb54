/*
 * A JFace action labelled "Copy Value". When it runs, it hands the string fixed at construction to
 * UiUtils.copyToClipboard.
 */
package com.raldefen.realfire.ui.action;

import com.raldefen.realfire.internal.ui.UiUtils;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;

public class CopyCellAction extends Action {
    private final String textToCopy;

    public CopyCellAction(String textToCopy) {
        super("Copy Value");
        this.textToCopy = textToCopy;
    }

	@Override
	public ImageDescriptor getImageDescriptor() {
		// Returning null leaves this action without an icon.
		return null;
	}
    
    @Override
    public void run() {
        UiUtils.copyToClipboard(textToCopy);
    }
}
