/*
 * Workbench view that hosts a DmlJobsPanel and presents itself as a saveable part that is never
 * dirty and never asks to save. Each instance can be opened under a numeric secondary id drawn
 * from one shared counter. isReusable matches a requested id against the editor id given through
 * setEditorId, and dispose releases the panel before the part itself.
 */
package com.raldefen.realfire.ui.view.dml;

import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.dmljobs.DmlJobsPanel;
import com.raldefen.realfire.internal.logging.AppLogger;
import com.raldefen.realfire.ui.view.console.RfeViewPart;

import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.ISaveablePart2;

/**
 * View hosting the DML jobs panel.
 */
@SuppressWarnings("restriction")
public class DmlExecutionsView extends RfeViewPart implements ISaveablePart2 {

	/**
	 * The ID of the view as specified by the extension.
	 */
	public static final String ID = "com.raldefen.realfire.ui.view.dml.DmlExecutionsView";

	/**
	 * Shared by all instances: incrementAndGet yields 1, 2, 3 and so on, so each opened view gets
	 * a distinct secondary id even when callers run concurrently.
	 */
	private static AtomicInteger secondaryId = new AtomicInteger();

	private IToolBarManager toolbarManager;

	private DmlJobsPanel dmlDatagrid;
	private String editorId;

	/**
	 * The constructor.
	 */
	public DmlExecutionsView() {
	}

	/**
	 * Draws from the same counter as getNewSecondaryId, and each call from either method uses up
	 * the next number.
	 */
	public static String getSecondaryId() {
		return String.valueOf(secondaryId.incrementAndGet());
	}

	/**
	 * This is a callback that will allow us to create the viewer and initialize it.
	 */
	@Override
	public void createPartControl(Composite parent) {
		dmlDatagrid = new DmlJobsPanel(parent);

		createActions();
		initializeToolBar();
		initializeMenu();
	}

	/**
	 * Does nothing.
	 */
	public void execute(SalesforceConnection conn, String query) {

	}

	private void createActions() {

	}

	/**
	 * Initialize the toolbar.
	 */
	private void initializeToolBar() {
		toolbarManager = getViewSite().getActionBars().getToolBarManager();
	}

	/**
	 * Initialize the menu. (no menu)
	 */
	private void initializeMenu() {

	}

	@Override
	public void setFocus() {
		AppLogger.ErrorLogger.logFocus(getClass());
	}

	@Override
	public void dispose() {

		// The panel is disposed and the reference dropped before the workbench part is torn down.
		dmlDatagrid.dispose();
		dmlDatagrid = null;

		super.dispose();
	}

	public String getEditorId() {
		return editorId;
	}

	public DmlExecutionsView setEditorId(String editorId) {
		this.editorId = editorId;

		return this;
	}

	@Override
	public void doSave(IProgressMonitor monitor) {

	}

	@Override
	public void doSaveAs() {

	}

	@Override
	public boolean isDirty() {
		return false;
	}

	@Override
	public boolean isSaveAsAllowed() {
		return false;
	}

	@Override
	public boolean isSaveOnCloseNeeded() {
		return false;
	}

	@Override
	public int promptToSaveOnClose() {
		return ISaveablePart2.DEFAULT;
	}

	@Override
	public boolean isReusable(String id) {
		// The match ignores case, so "abc" reuses a view whose editor id is "ABC". setEditorId
		// must have been called first, because a null editorId throws here.
		return editorId.equalsIgnoreCase(id);
	}

	public static String getNewSecondaryId() {
		return String.valueOf(secondaryId.incrementAndGet());
	}
}
