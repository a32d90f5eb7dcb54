/*
 * Multi-select field for connections. The shown text is built by labelFor, and the choices come
 * from a SelectionConfig listing every connection from ConnectionService, labeled with its name
 * and icon and preselecting the given list.
 */
package com.raldefen.realfire.internal.connection;

import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.swt.widgets.Composite;

import com.raldefen.realfire.internal.common.ListSelectionField;
import com.raldefen.realfire.internal.common.SelectionConfig;
import com.raldefen.realfire.internal.ui.ImageProvider;
import com.raldefen.realfire.internal.ui.UiUtils;

/**
 * Supports multiple connection selection.
 */
public class ConnectionSelectionControl extends ListSelectionField<SalesforceConnection> {

	public ConnectionSelectionControl(Composite parent, List<SalesforceConnection> selectedConnections) {
		super(parent, (selection) -> { 
			return labelFor(selection); 
		}, 
		selector(selectedConnections));
	}

	/**
	 * Example: Dev and Prod selected gives "2 connections (Dev, Prod)". An empty selection gives
	 * "".
	 */
	private static String labelFor(List<SalesforceConnection> selection) {
		if(selection.isEmpty()) return "";

		String labels = selection.stream().map(e -> e.getName()).collect(Collectors.joining(", "));
		return selection.size() + " connections (" + labels + ")";
	}

	/**
	 * Static because it is called inside the super constructor call, before the instance exists.
	 */
	private static SelectionConfig<SalesforceConnection> selector(List<SalesforceConnection> selectedConnections) {
		var selector = new SelectionConfig<SalesforceConnection>();
		selector
			.setTitle("Select one or more connections")
			.setItems(ConnectionService.instance.getConnections())
			.setLabelProvider(UiUtils.createLabelProvider((e) -> ((SalesforceConnection) e).getName(), 
					(e) -> ImageProvider.imageFor((Object) e)))
			.setInitialSelection(selectedConnections);
		
		return selector;
	}
	
}
