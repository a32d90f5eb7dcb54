/*
 * Panel that shows a grid with fields as rows and page layouts as columns. The rows include
 * placeholder entries for layout fields that the loader did not find among the queried
 * definitions. FieldStyleProvider styles each cell by the field's behavior on that layout. The
 * first search field filters rows and the second filters columns, and both rely on the grid field
 * set in createTable after the search bar is built.
 */
package com.raldefen.realfire.internal.comparepagelayouts;

import com.raldefen.common.sfdc.model.MetadataResource;
import com.raldefen.realfire.internal.common.grid.DataGrid;
import com.raldefen.realfire.internal.common.grid.GridOptions;
import com.raldefen.realfire.internal.common.widgets.ActionToolBar;
import com.raldefen.realfire.internal.common.widgets.DisposableComposite;
import com.raldefen.realfire.internal.comparepagelayouts.model.ComparePageLayoutsModel;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectField;

import org.eclipse.swt.widgets.Composite;

public class FieldComparePanel extends DisposableComposite {

	private ComparePageLayoutsModel model;

	private ActionToolBar actionBar;
	private DataGrid<SobjectField, MetadataResource> grid;

	public FieldComparePanel(Composite parent, ComparePageLayoutsModel model) {
		super(parent);
		this.model = model;

		createSearchBar(this);

		createTable(this);
	}

	private void createTable(Composite parent) {
		GridOptions options = new GridOptions<SobjectField, MetadataResource>();
		options.setDefaultHeight(400);
		options.setColumns(model.getPageLayouts());
		options.setRows(model.getFields());
		options.setDataSource(new FieldStyleProvider(this, model));
		// Unlike the custom button panel, no settings map is passed here.
		grid = new DataGrid(parent, options);
	}

	private void createSearchBar(Composite parent) {
		actionBar = new ActionToolBar(parent);

		// This field calls filterRows, so in this grid it filters fields.
		actionBar.addTextField("buttons", "Search Custom Buttons", "Searches for custom buttons", (txt) -> {
			grid.filterRows(txt);
		});

		actionBar.addTextField("layouts", "Search Page Layouts", "Searches for page layouts", (txt) -> {
			grid.filterColumns(txt);
		});
	}

	@Override
	protected void checkSubclass() {
	}
}
