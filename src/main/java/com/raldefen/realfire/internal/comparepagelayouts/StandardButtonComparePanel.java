/*
 * Panel that shows a grid with standard buttons as rows and page layouts as columns. The rows are
 * the CustomButton entries the loader built from the buttons that layouts exclude. The first
 * search field filters buttons and the second filters layouts. StandardButtonStyleProvider marks
 * the cells where a layout lists a button.
 */
package com.raldefen.realfire.internal.comparepagelayouts;

import com.raldefen.common.sfdc.model.MetadataResource;
import com.raldefen.realfire.internal.common.grid.DataGrid;
import com.raldefen.realfire.internal.common.grid.GridOptions;
import com.raldefen.realfire.internal.common.widgets.ActionToolBar;
import com.raldefen.realfire.internal.common.widgets.DisposableComposite;
import com.raldefen.realfire.internal.comparepagelayouts.model.ComparePageLayoutsModel;
import com.raldefen.realfire.internal.comparepagelayouts.model.CustomButton;

import org.eclipse.swt.widgets.Composite;

public class StandardButtonComparePanel extends DisposableComposite {

	private ComparePageLayoutsModel model;

	private ActionToolBar actionBar;
	private DataGrid<CustomButton, MetadataResource> grid;

	public StandardButtonComparePanel(Composite parent, ComparePageLayoutsModel model) {
		super(parent);
		this.model = model;

		createSearchBar(this);

		createTable(this);
	}

	private void createTable(Composite parent) {
		GridOptions options = new GridOptions<CustomButton, MetadataResource>();
		options.setDefaultHeight(400);
		options.setColumns(model.getPageLayouts());
		options.setRows(model.getStandardButtons());
		options.setDataSource(new StandardButtonStyleProvider(this, model));

		// Unlike the custom button panel, this grid gets no settings map, even though its provider
		// adds the REALFIRE_UNASSIGNED label.
		grid = new DataGrid(parent, options);
	}

	private void createSearchBar(Composite parent) {
		actionBar = new ActionToolBar(parent);

		actionBar.addTextField("buttons", "Search Standard Buttons", "Searches for standard buttons", (txt) -> {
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
