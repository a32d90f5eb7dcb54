/*
 * Keeps the user's favorite sobjects for each connection, stores them as JSON in the workspace
 * favorites file and shares them through the INSTANCE singleton. Loading drops items whose
 * connected org no longer reports the sobject, orders the rest newest first and cuts the list to
 * the licensed maximum. The same pruning runs again on each SobjectList_Refreshed event, and a
 * Connection_Removed event drops that connection's items. Adds and removals go through addItem and
 * removeItem, which keep the isFavorite cache in step and fire Favorite and Entity_Updated events.
 */
package com.raldefen.realfire.internal.favorite;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.connection.ConnectionSelectionDialog;
import com.raldefen.realfire.internal.connection.ConnectionService;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.SobjectSummary;
import com.raldefen.realfire.internal.connection.model.SobjectsList;
import com.raldefen.realfire.internal.events.Event2;
import com.raldefen.realfire.internal.events.EventService;
import com.raldefen.realfire.internal.events.EventSubscriptions;
import com.raldefen.realfire.internal.events.EventType;
import com.raldefen.realfire.internal.favorite.model.FavoriteItem;
import com.raldefen.realfire.internal.favorite.model.FavoriteType;
import com.raldefen.realfire.internal.favorite.model.FavoritesContent;
import com.raldefen.realfire.internal.license.LicenseService;
import com.raldefen.realfire.internal.license.check.LicenseGuard;
import com.raldefen.realfire.internal.ui.ExplorerActions;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.internal.workspace.WorkspaceManager;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class FavoritesManager {
    public static final FavoritesManager INSTANCE = new FavoritesManager();

    private EventService eventBus = EventService.instance;
    private WorkspaceManager workspace = WorkspaceManager.instance;
    private FavoritesContent content;
    private EventSubscriptions eventRegistry = new EventSubscriptions();
    /**
     * Remembers isFavorite answers, false as well as true, under keys built by keyOf; entries
     * leave through evictKey, evictCacheForConnection and the full clear after an sobject list
     * refresh.
     */
    private Map<String, Boolean> existsCache = Dtils.newMapIgnoreCase();

    public FavoritesManager() {
        // A null result from readJsonOrNew is replaced by an empty FavoritesContent, so the steps
        // below never see null content.
        content = workspace.readJsonOrNew(workspace.getFavoritesFile(), FavoritesContent.class);
        if (content == null) content = new FavoritesContent();
        // Order matters: sorting newest first before trimming makes trimToLimit keep the most
        // recent favorites.
        removeStaleItems();
        sortByCreatedDesc();
        trimToLimit();

        eventRegistry.subscribe(EventType.Connection_Removed, this::onConnectionRemoved);
        eventRegistry.subscribe(EventType.SobjectList_Refreshed, this::onSobjectListRefreshed);
    }

    /**
     * An item is dropped only when its connection exists, is connected and has no summary for the
     * item's name; items whose connection is unknown or disconnected are kept because their
     * sobjects cannot be checked.
     */
    private void removeStaleItems() {
        content.setItems(content.getItems().stream()
                .filter(f -> {
                    SalesforceConnection conn = ConnectionService.instance.findConnectionById(f.getConnectionId());
                    if (conn != null && conn.isConnected()) {
                        SobjectSummary summary = conn.getSobjectSummary(f.getName());
                        if (summary == null) return false;
                    }

                    return true;
                })
                .collect(Collectors.toList()));
    }

    private void onSobjectListRefreshed(Event2 event) {
        removeStaleItems();
        // The whole cache is cleared because pruning may have removed items for any connection,
        // which would leave stale true answers.
        existsCache.clear();
        save();

        SobjectsList sobjectList = event.getData();
        // The refresh event is fired only when the event carries a list with a connection, but
        // pruning and saving happen either way.
        if (sobjectList != null && sobjectList.getConnection() != null)
            eventBus.fire(EventType.Favorite_Refreshed, sobjectList.getConnection().getConfigId());
    }

    private void onConnectionRemoved(Event2 event) {
        SalesforceConnection conn = event.getData();
        if (conn == null) return;

        removeConnectionItems(conn.getConfigId());
    }

    private void trimToLimit() {
        // With no license loaded, the list is left untrimmed.
        if (LicenseService.instance.loadLicense() == null) return;

        var allowed = LicenseGuard.instance.getMaxFavorites();
        // An allowance of zero empties the list; the empty list is also handled here because
        // Lists.partition of an empty list has no first chunk, and get(0) would throw.
        if (allowed == 0 || content.getItems().isEmpty()) {
            content.getItems().clear();
            return;
        }

        // The first partition holds the first allowed items, which are the newest: with 7 items
        // and an allowance of 5, indices 0 to 4 are kept.
        content.setItems(new ArrayList<>(Lists.partition(content.getItems(), allowed).get(0)));
    }

    public List<FavoriteItem> getItems() {
        return content.getItems();
    }

    private void sortByCreatedDesc() {
        // Compares creation times in ascending order; reversing the comparator puts the newest
        // item first.
        Comparator<FavoriteItem> comparator = (f1, f2) -> f1.getCreatedDatetime().compareTo(f2.getCreatedDatetime());
        content.getItems().sort(comparator.reversed());
    }

    public FavoriteItem addItem(FavoriteItem fav) {
        // An item already present by FavoriteItem equality is returned without saving or firing
        // events; every path returns the same object that was passed in.
        if (content.getItems().contains(fav)) return fav;

        SobjectSummary summary = findSummary(fav);
        // Items whose connection is unknown, or whose sobject has no summary, are not added.
        if (summary == null) return fav;

        // Inserting at index 0 keeps the list newest first, so the trim that follows drops the
        // oldest entries.
        getItems().add(0, fav);
        trimToLimit();
        save();

        existsCache.put(keyOf(fav), true);

        eventBus.fire(EventType.Favorite_Added, fav);
        // Entity_Updated is fired with the sobject summary, not with the favorite item.
        eventBus.fire(EventType.Entity_Updated, summary);

        return fav;
    }

    public void save() {
        workspace.writeJson(workspace.getFavoritesFile(), content);
    }

    public FavoriteItem addFavorite(String connectionId, FavoriteType type, String name, String label) {
        // The license limit check runs before the item is built.
        requireFavoritesWithinLimit();

        FavoriteItem fav = new FavoriteItem(connectionId, type, name).setLabel(label);
        return addItem(fav);
    }

    private void requireFavoritesWithinLimit() {
        LicenseGuard.instance.requireFavoritesWithinLimit();
    }

    public boolean isFavorite(String connectionId, FavoriteType type, String sobjectName) {
        // Example: connection c1, type sobject and name Account give the key c1-sobject-Account,
        // with the type's string form in the middle.
        String key = keyOf(connectionId, type, sobjectName);

        if (existsCache.containsKey(key))
            return existsCache.get(key);

        boolean exists = !findMatching(connectionId, type, sobjectName).isEmpty();
        existsCache.put(key, exists);

        return exists;
    }

    private String keyOf(FavoriteItem fav) {
        return keyOf(fav.getConnectionId(), fav.getType(), fav.getName());
    }

    private String keyOf(String connectionId, FavoriteType type, String name) {
        return connectionId + "-" + type + "-" + name;
    }

    private void evictKey(FavoriteItem fav) {
        existsCache.remove(keyOf(fav));
    }

    public void evictCacheForConnection(String connectionId) {
        // The keys are copied to a list first because removing from the map while streaming its
        // key set could throw ConcurrentModificationException; matching is by prefix, since every
        // key begins with its connection id.
        existsCache.keySet().stream()
                .filter(k -> k.startsWith(connectionId))
                .collect(Collectors.toList())
                .forEach(k -> existsCache.remove(k));
    }

    private List<FavoriteItem> findMatching(String connectionId, FavoriteType type, String sobjectName) {
        return content.getItems().stream()
                .filter(f -> matches(f, connectionId, type, sobjectName))
                .collect(Collectors.toList());
    }

    private boolean matches(FavoriteItem fav, String connectionId, FavoriteType type, String sobjectName) {
        // The connection id and the name are compared ignoring case, and the type is compared by
        // reference.
        if (!connectionId.equalsIgnoreCase(fav.getConnectionId())
                || type != fav.getType()
                || !sobjectName.equalsIgnoreCase(fav.getName())) return false;

        return true;
    }

    public void removeItem(FavoriteItem fav) {
        // removeItem does not save; removeFavorite and removeConnectionItems each save once after
        // their loops.
        if (fav == null) return;

        evictKey(fav);
        content.getItems().remove(fav);
        eventBus.fire(EventType.Favorite_Removed, fav);

        // The summary lookup runs after the removal and adds the Entity_Updated event only when
        // the connection and sobject are still known.
        SobjectSummary summary = findSummary(fav);
        if (summary != null)
            eventBus.fire(EventType.Entity_Updated, summary);
    }

    private SobjectSummary findSummary(FavoriteItem fav) {
        SalesforceConnection conn = ConnectionService.instance.findConnectionById(fav.getConnectionId());
        if (conn == null) return null;
        return conn.getSobjectSummary(fav.getName());
    }

    public void removeFavorite(String connectionId, FavoriteType type, String sobjectName) {
        // findMatching returns a new list, so removeItem can change the content list while this
        // loop runs.
        findMatching(connectionId, type, sobjectName)
                .forEach(e -> removeItem(e));

        save();
    }

    public List<FavoriteItem> getItemsForConnection(String connectionId) {
        return content.getItems().stream()
                .filter(e -> e.getConnectionId().equalsIgnoreCase(connectionId))
                .collect(Collectors.toList());
    }

    public void removeConnectionItems(String connectionId) {
        List<FavoriteItem> items = content.getItems()
                .stream()
                .filter(e -> e == null || e.getConnectionId() == null || e.getConnectionId().equalsIgnoreCase(connectionId))
                .collect(Collectors.toList());

        items.forEach(e -> removeItem(e));
        save();

        // Favorite_Refreshed is fired even when no item matched.
        eventBus.fire(EventType.Favorite_Refreshed, connectionId);
    }

    public void refreshDetails(String connectioNId) {
        SalesforceConnection conn = ConnectionService.instance.findConnectionById(connectioNId);
        if (conn == null) return;

        List<String> sobjects = namesForConnection(connectioNId);
        // Object details are fetched for all of the connection's favorite names, and each result
        // is then opened by name.
        conn.getObjectDetailsList(sobjects)
                .forEach(e -> ExplorerActions.instance.openObject(conn, e.getName()));
    }

    public void markAllFavorites(String connectioNId) {
        SalesforceConnection conn = ConnectionService.instance.findConnectionById(connectioNId);
        if (conn == null) return;

        List<String> sobjects = namesForConnection(connectioNId);
        // Passes the connection's favorite names with the flag set to true.
        conn.getObjectDetailsListRefreshing(sobjects, true);
    }

    public void setFavoritesEnabled(String connectioNId, boolean enable) {
        SalesforceConnection conn = ConnectionService.instance.findConnectionById(connectioNId);
        if (conn == null) return;

        List<String> sobjects = namesForConnection(connectioNId);
        // Forwards the enable flag, together with the favorite names, to the asynchronous record
        // count refresh.
        conn.refreshRecordCountsAsync(sobjects, enable);
    }

    private List<String> namesForConnection(String connectioNId) {
        return getItemsForConnection(connectioNId)
                .stream()
                .map(FavoriteItem::getName)
                .collect(Collectors.toList());
    }

    public void syncFavoritesFromConnection(String connectionId) {
        List<FavoriteItem> existingFavorites = getItemsForConnection(connectionId);
        // No dialog is shown when the source connection has no favorites.
        if (existingFavorites.isEmpty()) return;

        ConnectionSelectionDialog dlg = new ConnectionSelectionDialog(UiUtils.getModalShell(), null,
                Dtils.listOf(ConnectionService.instance.findConnectionById(connectionId)));
        // A zero result from open is taken as confirmation; any other result copies nothing.
        if (UiUtils.isZero(dlg.open())) {
            List<SalesforceConnection> selectedConnections = dlg.getSelectedItems();
            selectedConnections.forEach(conn ->
                    existingFavorites.forEach(favorite -> addFavorite(conn.getConfigId(), FavoriteType.sobject, favorite.getName(), favorite.getLabel()))
            );
        }
    }

    public void clearAll() {
        // Removing through removeItem evicts each item's cache key and fires the removal events
        // for every item.
        Dtils.listOf(content.getItems()).forEach(e -> removeItem(e));
    }
}
