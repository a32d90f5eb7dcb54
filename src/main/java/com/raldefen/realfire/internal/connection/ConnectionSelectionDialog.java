/*
 * Checkbox dialog over every connection from ConnectionService, showing each by name and icon,
 * with an initial selection and a list of entries that cannot be toggled.
 */
package com.raldefen.realfire.internal.connection;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Shell;

import com.raldefen.realfire.internal.common.CheckedItemsDialog;
import com.raldefen.realfire.internal.common.SelectionConfig;
import com.raldefen.realfire.internal.ui.ImageProvider;
import com.raldefen.realfire.internal.ui.UiUtils;

public class ConnectionSelectionDialog extends CheckedItemsDialog<SalesforceConnection> {

	public ConnectionSelectionDialog(Shell parentShell, List<SalesforceConnection> initialSelection) {
		// Defaults to an empty disabled list, so every connection can be toggled.
		this(parentShell, initialSelection, new ArrayList<SalesforceConnection>());
	}
	
	public ConnectionSelectionDialog(Shell parentShell, 
			List<SalesforceConnection> initialSelection,
			List<SalesforceConnection> disabledConnections) {
		super(parentShell, createSelector(initialSelection, disabledConnections));
	}

	/**
	 * Static because it runs as an argument to super, before any instance field is available. The
	 * disabled list is passed to setDisabledItems as given.
	 */
	private static SelectionConfig<SalesforceConnection> createSelector(List<SalesforceConnection> initialSelection, List<SalesforceConnection> disabledConnections) {
		SelectionConfig<SalesforceConnection> selectionConfig = new SelectionConfig<>();
		selectionConfig
			.setTitle("Select one or more connections")
			.setItems(ConnectionService.instance.getConnections())
			.setLabelProvider(UiUtils.createLabelProvider((e) -> ((SalesforceConnection) e).getName(), 
					(e) -> {
						return ImageProvider.imageFor((Object) e);
						}))
			.setInitialSelection(initialSelection)
			.setDisabledItems(disabledConnections);
		
		return selectionConfig;
	}

	
}
