/*
 * Lists a connection's Proset records in a read-only, filterable table with a toolbar for reload,
 * text search, preset filters and status messages. The toolbar is built before the table because
 * the table config binds its status sink to the toolbar, and the first load runs after both.
 * Loading goes through a Refresher, which stores the fetched list in the profiles field and then
 * shows it on the UI thread. Row activation and the context menu open a compare editor over the
 * selection, the assigned-users dialog for a single selection, or pages through
 * connection.openUrl.
 */
package com.raldefen.realfire.internal.profiles;

import com.raldefen.realfire.internal.common.MenuBuilder;
import com.raldefen.realfire.internal.common.datatable.ColumnType;
import com.raldefen.realfire.internal.common.datatable.DatatableConfig;
import com.raldefen.realfire.internal.common.datatable.DatatableViewer;
import com.raldefen.realfire.internal.common.datatable.filter.FilterPresets;
import com.raldefen.realfire.internal.common.widgets.ActionToolBar;
import com.raldefen.realfire.internal.compareprosets.CompareProsetsEditorInput;
import com.raldefen.realfire.internal.connection.ConnectionPanel;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.prosetgroups.model.Proset;
import com.raldefen.realfire.internal.ui.ImageProvider;
import com.raldefen.realfire.internal.ui.Refresher;
import com.raldefen.realfire.internal.ui.UiUtils;

import java.util.List;

import org.eclipse.swt.widgets.Composite;

public class ProfilesWidget extends ConnectionPanel {

	private SalesforceConnection connection;
	private ActionToolBar toolbar;
	private Refresher runner = new Refresher();
	/**
	 * Written by the loading task and read by showProfiles on the UI thread; it holds the latest
	 * fetched list.
	 */
	private List<Proset> profiles;
	private DatatableViewer<Proset> table;

	public ProfilesWidget(Composite parent, SalesforceConnection connecion) {
		super(parent, connecion);
		
		this.connection = connecion;
		
		buildToolbar();
		buildTable();

		// The first load passes false, while the reload item passes true; the flag goes to
		// fetchProsets as its refresh argument.
		loadProfiles(false);
	}

	private void buildTable() {
		DatatableConfig<Proset> config = new DatatableConfig<>();
		config.setResizable(false);
		
		config.setMessageSink(toolbar::setStatusMessage);
		// The activated rows argument is ignored: openEditor uses the table's whole current
		// selection.
		config.setRowsListener(r -> openEditor());
		config.setActionHandler(menu -> fillContextMenu(menu));

		config.setItemLabel("Profiles/Permsets");
		config.setReadOnly(true);
		// Uses the same FilterPresets.INSTANCE.profileFilters() source as the toolbar's filter menu, so
		// both offer the same presets.
		config.setFilters(FilterPresets.INSTANCE.profileFilters());
		
		// The Label column carries an icon chosen per Proset by ImageProvider.
		config.addColumnWithImage("Label", ColumnType.text, 300, p -> p.getLabel(), p -> ImageProvider.imageForProset(p));
		config.addColumn("Name", ColumnType.text, 200, p -> p.getName());
		config.addColumn("Type", ColumnType.text, 70, p -> p.getType());
		config.addColumn("Namespace", ColumnType.text, 75, p -> p.getNamespace());
		config.addColumn("Custom", ColumnType.boolean_, 50, p -> p.isCustom());
		config.addColumn("License", ColumnType.text, 150, p -> p.getLicense());
		config.addColumn("Assigned Users", ColumnType.integer, 100, p -> p.getAssignedUsers());
		config.addColumn("Description", ColumnType.text, 300, p -> p.getDescription());
		config.addColumn("Created By", ColumnType.text, 150, p -> p.getCreatedBy());
		config.addColumn("Created Date", ColumnType.datetime, 175, p -> p.getCreatedDate());
		config.addColumn("Modified By", ColumnType.text, 150, p -> p.getModifiedBy());
		config.addColumn("Modified Date", ColumnType.datetime, 175, p -> p.getModifiedDate());

		table = new DatatableViewer<>(this, config);
	}	
	
	private void fillContextMenu(MenuBuilder menu) {
		// Open Assigned Users is offered only when exactly one row is selected, because the dialog
		// takes a single item from getSelectedItem.
		boolean onlyOne = table.getSelectedItems().size() == 1;
		
		menu.addItem("Open/Compare", () -> openEditor());
		if(onlyOne) {
			menu.addItem("Open Assigned Users", this::openAssignedUsers);
		}
		
		// View Page opens each selected Proset by its id; the other two entries open fixed list
		// pages.
		menu.addSubmenu("Open Salesforce UI",  null, subMenu -> {
			subMenu.addItem("View Page", () -> openSalesforcePage());
			subMenu.addItem("Profiles Page", () -> connection.openUrl("/setup/ui/profilelist.jsp"));
			subMenu.addItem("Permsets Page", () -> connection.openUrl("/0PS"));
		});
	}
	
	private void openAssignedUsers() {
		new AssignedUsersDialog(UiUtils.getModalShell(), table.getSelectedItem()).open();
	}
	
	private void openSalesforcePage() {
		List<Proset> selectedItems = table.getSelectedItems();
		
		// Opens one page per selected item, so a multi-selection opens several pages.
		for (Proset proset : selectedItems) {
			connection.openUrl("/" + proset.getId());
		}
	}
	
	private void openEditor() {
		// The compare input takes the whole selection, and the editor is then opened by command id
		// with the input passed as data.
		CompareProsetsEditorInput input = new CompareProsetsEditorInput(connection, table.getSelectedItems());
		
		UiUtils.executeCommandWithData("com.raldefen.realfire.ui.editor.widgeted.WidgetedEditor", input);
		
	}
	
	private void buildToolbar() {
		toolbar = new ActionToolBar(this);

		// Reload forces a refresh, unlike the initial load.
		toolbar.addReloadItem(() -> loadProfiles(true));
		toolbar.addSeparator();
		toolbar.addDataSearch(s -> table.setFilterText(s));
		// The filter menu reads and replaces the table's current filter through these two
		// callbacks.
		toolbar.showFilterMenu(FilterPresets.INSTANCE.profileFilters(), 
				() -> table.getFilter(), 
				f -> table.setFilter(f));
		toolbar.addSeparator();

		toolbar.addBlankStatusLabel();
	}

	private void loadProfiles(boolean refresh) {
		runner.run(this, "Loading Profiles/Permsets...", monitor -> {
			// The field is assigned before showProfiles is scheduled, so the UI-thread step reads
			// the freshly fetched list.
			this.profiles = connection.getFavoritesManager().fetchProsets(refresh, monitor);
			UiUtils.runOnUiThread(() -> showProfiles());
		});
	}

	private void showProfiles() {
		table.setItems(profiles);
	}

}
