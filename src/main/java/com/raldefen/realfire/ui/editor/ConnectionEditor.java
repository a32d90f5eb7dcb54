/*
 * An editor part that shows one Salesforce connection as tabbed pages: overview, objects, org
 * limits and API usage. Every page is built inside a ConnectionPanel for the connection held by a
 * ConnectionEditorInput. init must run before createPartControl, because createPartControl reads
 * the stored input. It ends by calling setTab, which selects a page and starts loading that page's
 * panel. Saving is not supported, and the editor never reports itself dirty.
 */
package com.raldefen.realfire.ui.editor;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.widgets.ContentTabFolder;
import com.raldefen.realfire.internal.connection.ConnectionPanel;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.editor.details.OrgDetailsPanel;
import com.raldefen.realfire.internal.editor.details.SobjectListComposite;
import com.raldefen.realfire.internal.metadata.apiusage.ApiUsagePanel;
import com.raldefen.realfire.internal.reports.orglimits.OrgLimitsPanel;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.wb.swt.ResourceManager;

public class ConnectionEditor extends RfeConnectionEditor {
	public static final String ID = "com.raldefen.ui.editor.ConnectionEditor";
	/**
	 * Set in init and null before then; every other method reads the connection and the requested
	 * tab through it.
	 */
	private ConnectionEditorInput input = null;

	private ContentTabFolder tabFolder;
	private ConnectionPanel connColor;
	private SobjectListComposite objectsWidget;
	private OrgDetailsPanel overviewWidget;
	private OrgLimitsPanel orgLimitsReport;

	public ConnectionEditor() {
		setTitleImage(ResourceManager.getPluginImage("com.raldefen.realfire.core", "icons/server_connected.png"));
	}

	@Override
	public void dispose() {
		// Each panel kept in a field is disposed only if createPartControl got far enough to
		// create it. The base part is disposed last.
		if (orgLimitsReport != null) {
			orgLimitsReport.dispose();
		}

		if (objectsWidget != null) {
			objectsWidget.dispose();
		}

		if (overviewWidget != null) {
			overviewWidget.dispose();
		}

		super.dispose();
	}

	/**
	 * Create contents of the editor part.
	 */
	@Override
	public void createPartControl(Composite parent) {
		// The ConnectionPanel wraps the whole editor. A single-column layout with no margins or
		// spacing lets the tab folder fill it.
		connColor = new ConnectionPanel(parent, input.getConnection());
		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		gridLayout.verticalSpacing = 0;
		connColor.setLayout(gridLayout);
		tabFolder = new ContentTabFolder(connColor);
		{
			tabFolder.addTab("Overview", "overview_obj.gif",
					overviewWidget = new OrgDetailsPanel(tabFolder, input.getConnection()));
		}

		{
			// The favorites-only flag starts true only when the input asked for the favorites tab.
			objectsWidget = new SobjectListComposite(tabFolder, input.getConnection(),
					input.getTab() != null && input.getTab() == ConnectionTab.favorites);
			tabFolder.addTab("Objects", "object_standard.png", objectsWidget);
		}


		{
			orgLimitsReport = new OrgLimitsPanel(tabFolder, Dtils.listOf(input.getConnection()), true);
			tabFolder.addTab("Org Limits", "org_limits.png", orgLimitsReport);
		}
		

		{
			tabFolder.addTab("Realfire Api Usage", "counter.png", new ApiUsagePanel(tabFolder, input.getConnection()));
		}


		// Selecting the requested tab also triggers the first load of its data.
		setTab(input.getTab());
	}

	@Override
	public void setFocus() {
	}

	@Override
	public void doSave(IProgressMonitor monitor) {
	}

	@Override
	public void doSaveAs() {
	}

	@Override
	public void init(IEditorSite site, IEditorInput input) {
		// The cast expects the workbench to pass a ConnectionEditorInput; any other input type
		// fails here with ClassCastException.
		this.input = (ConnectionEditorInput) input;
		setSite(site);
		setInput(input);

		// For example, a connection named "Dev" gives the tab title "Connection - Dev".
		setPartName("Connection - " + input.getName());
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
	public SalesforceConnection getConnection() {
		return input.getConnection();
	}

	public void setTab(ConnectionTab tab) {
		// A null tab falls back to overview. Only overview, favorites and objects start a load
		// here. Favorites and objects share one panel and differ only in the filter: favorites
		// calls execute and then setFavoritesOnly(true). Any other tab value is just selected.
		tab = Dtils.firstNotNull(tab, ConnectionTab.overview);
		tabFolder.selectTab(tab.getTabName());

		if (tab == ConnectionTab.overview) {
			overviewWidget.execute();
		} else if (tab == ConnectionTab.favorites) {
			objectsWidget.execute();
			objectsWidget.setFavoritesOnly(true);
		} else if (tab == ConnectionTab.objects) {
			objectsWidget.execute();
			objectsWidget.setFavoritesOnly(false);
		}
	}
}
