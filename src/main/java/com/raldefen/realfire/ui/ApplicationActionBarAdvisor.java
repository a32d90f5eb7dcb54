/*
 * Builds the actions and toolbars of each workbench window. fillActionBars registers the
 * open-resource action as global before letting the superclass fill the bars. fillCoolBar adds a
 * main toolbar of drop-down menus, filled by ContextMenuPopulator, and icon buttons that call
 * ExplorerActions. Some of these entries depend on the license tier. It then adds an empty status
 * toolbar. addButton and addSeparator are the helpers that put each entry in place.
 */
package com.raldefen.realfire.ui;

import com.raldefen.realfire.internal.license.check.LicenseGuard;
import com.raldefen.realfire.internal.ui.ContextMenuPopulator;
import com.raldefen.realfire.internal.ui.ExplorerActions;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.ui.action.OpenResourceDialogAction;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ICoolBarManager;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.ToolBarContributionItem;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.swt.SWT;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;

/**
 * An action bar advisor is responsible for creating, adding, and disposing of
 * the actions added to a workbench window. Each window will be populated with
 * new actions.
 */
public class ApplicationActionBarAdvisor extends ActionBarAdvisor {

	/**
	 * Kept from the constructor because fillActionBars needs it to register the global action.
	 */
	private IActionBarConfigurer configurer;
	/**
	 * Set on every fillCoolBar call, including calls that return early on the license check.
	 */
	private ICoolBarManager coolBar;

	public ApplicationActionBarAdvisor(IActionBarConfigurer configurer) {
		super(configurer);
		this.configurer = configurer;
	}

	@Override
	public void fillActionBars(int flags) {
		// The global action is registered before super.fillActionBars, so it already exists when
		// the superclass runs its fill steps for the given flags.
		configurer.registerGlobalAction(new OpenResourceDialogAction());
		super.fillActionBars(flags);
	}

	protected void fillCoolBar(ICoolBarManager coolBar) {
		this.coolBar = coolBar;

		try {
			// If package XML is not allowed, or the check throws, neither the main nor the status
			// toolbar is added.
			if (!LicenseGuard.instance.isPackageXmlAllowed()) {
				return;
			}
		} catch (Throwable ignore) {
			return;
		}

		ExplorerActions actions = ExplorerActions.instance;
		// SWT.RIGHT places any item text to the right of its image, and SWT.FLAT draws the buttons
		// without raised borders.
		ToolBarManager toolbar = new ToolBarManager(SWT.FLAT | SWT.RIGHT);
		coolBar.add(new ToolBarContributionItem(toolbar, "realfire.main"));
		// Each menu entry gets a lambda that receives the menu manager m and hands its filling to
		// ContextMenuPopulator; the connection variant also passes false.
		UiUtils.addToolBarMenu(toolbar,
				null,
				"database_add.png",
				"Add new Connection",
				null,
				m -> ContextMenuPopulator.addNewConnectionItems(m, false));

		UiUtils.addToolBarMenu(toolbar,
				null,
				"file_new.png",
				"Create new file of particular type",
				null,
				m -> ContextMenuPopulator.addNewFileEntries(m));

		UiUtils.addToolBarMenu(toolbar,
				null,
				"folder_open_16.png",
				"Open external file",
				null,
				m -> ContextMenuPopulator.addOpenFileEntries(m));
		addSeparator(toolbar);

		UiUtils.addToolBarMenu(toolbar,
				null,
				"file_recent.png",
				"Open recent file",
				null,
				m -> ContextMenuPopulator.addRecentFilesEntries(m));

		// The recent-metadata menu and the Search Metadata button are added only for
		// professional-or-above licenses.
		if (LicenseGuard.instance.isProfessionalOrAbove()) {
			UiUtils.addToolBarMenu(toolbar,
					null,
					"metadata_file_recent.png",
					"Open recent Metadata File",
					null,
					m -> ContextMenuPopulator.addRecentMetadataEntries(m));
		}

		UiUtils.addToolBarMenu(toolbar,
				null,
				"object_recent.png",
				"Open recent Object",
				null,
				m -> ContextMenuPopulator.addRecentObjectsEntries(m));

		UiUtils.addToolBarMenu(toolbar,
				null,
				"object_favorite.png",
				"Open Favorite item",
				null,
				m -> ContextMenuPopulator.addFavoritesEntries(m));

		UiUtils.addToolBarMenu(toolbar,
				null,
				"restart_cheatsheet.gif",
				"Open Saved Script",
				null,
				m -> ContextMenuPopulator.addSavedScriptEntries(m));

		// These method references are bound to the ExplorerActions.instance captured when the
		// toolbar was built. The Preferences button reads ExplorerActions.instance again on each
		// click.
		addButton(toolbar, null,
				"jload_obj.gif",
				"Open Resource",
				actions::openResource);
		if (LicenseGuard.instance.isProfessionalOrAbove()) {
			addButton(toolbar, null,
					"search.png",
					"Search Metadata",
					actions::openMetadataSearch);
		}

		addSeparator(toolbar);
		addButton(toolbar,
				null,
				"soql_script.png",
				"Open Query Editor",
				actions::showQueryEditor);

		addButton(toolbar,
				null,
				"script.png",
				"Open Apex Editor",
				actions::showApexEditor);

		addButton(toolbar,
				null,
				"rest-api4.png",
				"Open Rest Api Editor",
				actions::openRestExplorer);
		addSeparator(toolbar);

		// The Metadata Db button appears only for the enterprise edition.
		if (LicenseGuard.instance.isEnterpriseEdition()) {
			addButton(toolbar,
					null,
					"metadata-db.png",
					"Open Metadata Db",
					actions::showMetadataDbEditor);
		}
		addButton(toolbar,
				null,
				"formula.png",
				"Open Formula Playground",
				actions::openFormulaPlayground);

		addButton(toolbar,
				null,
				"upload-manifesto.png",
				"Open Upload Manifesto Generator",
				actions::generateUploadManifest);
		addSeparator(toolbar);
		addButton(toolbar,
				null,
				"thread_view.gif",
				"Open Preferences",
				() -> ExplorerActions.instance.openPreferences((String) null));

		addSeparator(toolbar);
		// A second toolbar, realfire.status, is added after the main one and is left empty here.
		ToolBarManager statusBar = new ToolBarManager(SWT.FLAT | SWT.RIGHT);
		coolBar.add(new ToolBarContributionItem(statusBar, "realfire.status"));

	}

	private void addSeparator(ToolBarManager tb) {
		tb.add(new Separator());
	}

	@Override
	protected void fillMenuBar(IMenuManager menuBar) {
		// Menus come entirely from the superclass and extension contributions; nothing is added
		// here.
		super.fillMenuBar(menuBar);

	}

	private void addButton(IToolBarManager toolbar, String text, String image, String tooltip, Runnable run) {
		// Every call in this class passes null text, so the tooltip set after creating the action
		// is the only label given here.
		Action action = UiUtils.createAction(text, image, run);
		action.setToolTipText(tooltip);
		toolbar.add(action);
	}

}
