/*
 * Panel that shows a grid with the object's custom buttons as rows and its page layouts as
 * columns, both taken from the loaded model. A toolbar holds two search fields, one filtering rows
 * and one filtering columns. CustomButtonStyleProvider supplies the cell styles. The search bar is
 * created before the table, and its callbacks use the grid field, which is set only in
 * createTable, so they depend on the constructor having finished.
 */
package com.raldefen.realfire.internal.comparepagelayouts;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.model.MetadataResource;
import com.raldefen.realfire.internal.common.grid.DataGrid;
import com.raldefen.realfire.internal.common.grid.GridOptions;
import com.raldefen.realfire.internal.common.widgets.ActionToolBar;
import com.raldefen.realfire.internal.common.widgets.DisposableComposite;
import com.raldefen.realfire.internal.comparepagelayouts.model.ComparePageLayoutsModel;
import com.raldefen.realfire.internal.comparepagelayouts.model.CustomButton;

import org.eclipse.swt.widgets.Composite;

public class CustomButtonComparePanel extends DisposableComposite {

	private ComparePageLayoutsModel model;

	private ActionToolBar actionBar;
	private DataGrid<CustomButton, MetadataResource> grid;

	public CustomButtonComparePanel(Composite parent, ComparePageLayoutsModel model) {
		super(parent);
		this.model = model;

		createSearchBar(this);

		createTable(this);
	}

	private void createTable(Composite parent) {
		GridOptions options = new GridOptions<CustomButton, MetadataResource>();
		options.setDefaultHeight(400);
		options.setColumns(model.getPageLayouts());
		options.setRows(model.getCustomButtons());
		options.setDataSource(new CustomButtonStyleProvider(this, model));
		// Only this panel passes the REALFIRE_UNASSIGNED setting, which is the label its style
		// provider gives to cells where a button is not assigned to a layout.
		options.setSettings(Dtils.mapOf("REALFIRE_UNASSIGNED", ""));
		// Built from a raw GridOptions, so the row and column types are not checked by the
		// compiler here.
		grid = new DataGrid(parent, options);
	}

	private void createSearchBar(Composite parent) {
		actionBar = new ActionToolBar(parent);

		actionBar.addTextField("buttons", "Search Custom Buttons", "Searches for custom buttons", (txt) -> {
			grid.filterRows(txt);
		});

		actionBar.addTextField("layouts", "Search Page Layouts", "Searches for page layouts", (txt) -> {
			grid.filterColumns(txt);
		});
	}

	/**
	 * Left empty so that no subclass check is made when SWT calls it for this composite.
	 */
	@Override
	protected void checkSubclass() {
	}
}
