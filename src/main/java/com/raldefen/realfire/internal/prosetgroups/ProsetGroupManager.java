/*
 * A single shared store of proset groups. At construction it reads the groups from the workspace
 * JSON file, or starts empty. It then drops groups whose connection can no longer be found, sorts
 * the rest by name ignoring case, and subscribes to connection-removal events. addGroup and
 * removeConnectionGroups write the whole collection back to the file. removeGroups changes only
 * memory until save is called. getGroupsForConnection returns a new filtered list sorted by name.
 */
package com.raldefen.realfire.internal.prosetgroups;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.ConnectionService;
import com.raldefen.realfire.internal.events.Event2;
import com.raldefen.realfire.internal.events.EventSubscriptions;
import com.raldefen.realfire.internal.events.EventType;
import com.raldefen.realfire.internal.prosetgroups.model.ProsetGroup;
import com.raldefen.realfire.internal.prosetgroups.model.ProsetGroups;
import com.raldefen.realfire.internal.workspace.WorkspaceManager;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

public class ProsetGroupManager {

    /**
     * The instance is created when the class is first used. Its constructor reads the file and
     * queries ConnectionService.instance, so both must be available by then.
     */
    public static final ProsetGroupManager instance = new ProsetGroupManager();

    private WorkspaceManager workspace = WorkspaceManager.instance;
    private ProsetGroups groups;
    private EventSubscriptions eventManager = new EventSubscriptions();

    public ProsetGroupManager() {
        groups = workspace.readJsonOrNew(workspace.getProsetGroupsFile(), ProsetGroups.class);
        // A null result from the reader still yields an empty collection, so later code can assume
        // groups is set.
        if (groups == null)
            groups = new ProsetGroups();

        // Groups are pruned in memory only. The file keeps them until the next save.
        removeUnconnectedGroups();
        sortGroups();

        eventManager.subscribe(EventType.Connection_Removed, this::onConnectionRemoved);
    }

    private void removeUnconnectedGroups() {
        groups.setItems(groups.getItems().stream()
                .filter(g -> ConnectionService.instance.findConnectionById(g.getConnectionId()) != null)
                .collect(Collectors.toList()));
    }

    private void onConnectionRemoved(Event2 e) {
        // The event data is expected to be the removed SalesforceConnection. Events without data
        // are ignored.
        SalesforceConnection connection = (SalesforceConnection) e.getData();
        if (connection == null)
            return;

        removeConnectionGroups(connection.getConfigId());
    }

    private void sortGroups() {
        Comparator<ProsetGroup> comparator = (g1, g2) -> Dtils.compareStringsIgnoreCase(g1.getName(), g2.getName());
        // This sort happens once, at startup. Groups added later are not placed in order here, but
        // getGroupsForConnection sorts its own result.
        groups.getItems().sort(comparator);
    }

    public void save() {
        workspace.writeJson(workspace.getProsetGroupsFile(), groups);
    }

    private void removeGroup(ProsetGroup group) {
        if (group == null)
            return;

        groups.remove(group);
    }

    public List<ProsetGroup> getGroupsForConnection(String connectionId) {
        // Connection ids match ignoring case, so a stored "ABC" matches a request for "abc".
        return groups.getItems().stream().filter(x -> x.getConnectionId().equalsIgnoreCase(connectionId))
                .sorted((g1, g2) -> Dtils.compareStringsIgnoreCase(g1.getName(), g2.getName())).collect(Collectors.toList());
    }

    public void removeConnectionGroups(String connectionId) {
        // The matches are collected into a separate list before removal, so the backing list is
        // not changed while it is being streamed. Null groups and groups without a connection id
        // are removed too.
        groups.getItems().stream()
                .filter(x -> x == null || x.getConnectionId() == null || x.getConnectionId().equalsIgnoreCase(connectionId))
                .collect(Collectors.toList()).forEach(this::removeGroup);
        save();
    }

    public void removeGroups(List<ProsetGroup> selectedItems) {
        // No save happens here. The caller must call save for the removal to reach the file.
        selectedItems.forEach(this::removeGroup);
    }

    public void addGroup(ProsetGroup group) {
        // Each add writes the entire collection to the workspace file at once.
        groups.add(group);
        save();
    }

}
