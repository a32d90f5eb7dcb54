/*
 * Shows the stored favorite objects in a filterable table whose rows open the object in the
 * explorer. If the license check restricts the feature, only a notice panel is shown, and no table
 * or subscriptions are created. Four favorite events each schedule a repopulation on the UI
 * thread. The remove actions only change the store, so the table is rebuilt only through those
 * event handlers.
 */
package com.raldefen.realfire.internal.view.favorites;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.MenuBuilder;
import com.raldefen.realfire.internal.common.TitledPanel;
import com.raldefen.realfire.internal.common.datatable.ColumnType;
import com.raldefen.realfire.internal.common.datatable.DatatableConfig;
import com.raldefen.realfire.internal.common.datatable.DatatableViewer;
import com.raldefen.realfire.internal.common.widgets.ActionToolBar;
import com.raldefen.realfire.internal.common.widgets.MarginDisposableComposite;
import com.raldefen.realfire.internal.connection.ConnectionService;
import com.raldefen.realfire.internal.events.EventType;
import com.raldefen.realfire.internal.favorite.FavoritesManager;
import com.raldefen.realfire.internal.favorite.model.FavoriteItem;
import com.raldefen.realfire.internal.license.check.LicenseGuard;
import com.raldefen.realfire.internal.ui.ExplorerActions;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.ui.UIResources;

import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.swt.widgets.Composite;

public class FavoritesView extends MarginDisposableComposite {

	private ActionToolBar searchBar;
	private DatatableViewer<FavoriteItem> favoritesTable;
	private FavoritesManager favoriteStore = FavoritesManager.INSTANCE; 
	
	public FavoritesView(Composite parent) {
		super(parent);
		
		// Returning here leaves searchBar and favoritesTable null, so setFocus later passes null
		// to setFocusQuietly.
		if(LicenseGuard.instance.isPackageXmlRestricted()) {
			new TitledPanel(this, "Favorites feature is available in Essential+ editions");
			return;
		}
			
		this.createSearchBar(this);
		
		this.createTable(this);
		
		this.subscriptions.subscribe(EventType.Favorite_Added, e -> refresh());
		this.subscriptions.subscribe(EventType.Favorite_Refreshed, e -> refresh());
		this.subscriptions.subscribe(EventType.Favorite_Removed, e -> refresh());
		this.subscriptions.subscribe(EventType.Favorite_Updated, e -> refresh());
		
	}
	
	/**
	 * Events may arrive off the UI thread, so the reload is posted to it. The view may be disposed
	 * before the posted runnable runs, which is why the table is checked again inside it.
	 */
	private void refresh() {
		UiUtils.runOnUiThread((Runnable)() -> {
			if(!UiUtils.isDisposedOrNull(favoritesTable)) {
				this.populateTable();
			}
		});
	}
	
	/**
	 * Items whose connection id no longer resolves are hidden from the table but remain in the
	 * store.
	 */
	private void populateTable() {
		this.favoritesTable.setItems(this.favoriteStore.getItems().stream()
				.filter(favItem -> ConnectionService.instance.findConnectionById(favItem.getConnectionId()) != null)
				.collect(Collectors.toList()));
	}

	private void createSearchBar(Composite parent) {
		searchBar = new ActionToolBar(parent);
		searchBar.addDefaultSearch(s -> applyFilter());
	}

	private void createTable(Composite parent) {
		DatatableConfig<FavoriteItem> tableConfig = new DatatableConfig<>();
		tableConfig.setName(this.getClass().getSimpleName());
		tableConfig.setRowsListener(this::openFavorites);
		tableConfig.setActionHandler(this::fillContextMenu);
		tableConfig.setResizable(false);
		
		// Shows the label, or an empty string if it is null, followed by the name in parentheses,
		// e.g. label "Account" and name "Account" give "Account (Account)".
		tableConfig.addColumnWithImage("Object", ColumnType.text, 275, 
				item -> Dtils.emptyIfNull(item.getLabel()) + " (" + item.getName() + ")", 
				 item -> UIResources.getImage("object_favorite.png"));
		
		tableConfig.addColumn("Connection", ColumnType.text, 200, item -> ConnectionService.instance.getConnectionName(item.getConnectionId()))
					.setBackgroundProvider(item -> {
						return ConnectionService.instance.getConnectionColorById(item.getConnectionId());
					});
		
		this.favoritesTable = new DatatableViewer<>(parent, tableConfig);
		populateTable();
	}
	
	private void openFavorites(List<FavoriteItem> items) {
		for (FavoriteItem favoriteItem : items) {
			ExplorerActions.instance.openObject(ConnectionService.instance.findConnectionById(favoriteItem.getConnectionId()), favoriteItem.getName());
		}
	}

	/**
	 * The selection is captured when the menu is built, so Open and Remove act on those items even
	 * if the selection changes later. Remove All is offered with or without a selection.
	 */
	private void fillContextMenu(MenuBuilder menu) {
		List<FavoriteItem> items = this.favoritesTable.getSelectedItems();
		
		if(!items.isEmpty()) {
			menu.addItem("Open", () -> openFavorites(items));
		}
		
		if(!items.isEmpty()) {
			menu.addSeparator();
			menu.addItem("Remove", () -> removeFavorites(items));
		}
		menu.addItem("Remove All", () -> removeAll());
	}

	private void removeAll() {
		// The count comes from the whole store, not from the table. For example, with 5 stored
		// favorites of which 2 belong to deleted connections, the table shows 3 but the prompt
		// says 5, and all 5 are cleared.
		boolean confirmed = UiUtils.askQuestion("Remove All Favorites", "Remove all " + this.favoriteStore.getItems().size() + " Favorites from the list?");
		if(!confirmed){
			return;
		}
		this.favoriteStore.clearAll();
	}

	private void removeFavorites(List<FavoriteItem> items) {
		items.forEach(this.favoriteStore::removeItem);
	}
	
	private void applyFilter() {
		favoritesTable.setFilterText(searchBar.getDefaultText());
	}

	/**
	 * SWT normally refuses subclasses of its widgets; an empty override allows this composite
	 * subclass.
	 */
	@Override
	protected void checkSubclass() {
		/*ignore*/
	}
	
	@Override
	public boolean setFocus() {
		return UiUtils.setFocusQuietly(favoritesTable);
	}
}
