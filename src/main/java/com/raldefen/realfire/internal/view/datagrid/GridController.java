/*
 * Operations a data grid offers its toolbar: commands that buttons and menus invoke, plus state
 * checks that GridToolbar.refreshActionsState reads to enable buttons.
 */
package com.raldefen.realfire.internal.view.datagrid;

import com.raldefen.realfire.internal.common.MenuBuilder;

public interface GridController {

	public void refreshRecords();
	
	/**
	 * GridToolbar passes counts from 1 up to Integer.MAX_VALUE, the last for all batches.
	 */
	public void loadBatch(int batchCount);
	
	public void toggleChildRecords();
	
	public boolean isQueryRunning();

	public boolean hasNextBatch();

	public boolean hasRecords();

	public void applyFilter(String filterText);

	public void applySearch(String search);

	public void toggleGridView();
	
	public void resetPaging();

	public void setChildRecordsVisible(boolean visible);
	
	public void runDatasetAction(String datasetName, MenuBuilder menu);

	public boolean isChildRecordsVisible();

	public boolean isExportEnabled();

	public boolean isGridViewShown();

	public boolean isLoading();

}
