/*
 * Holds the user picker's history of selections, shared through the INSTANCE singleton and read
 * from and written to the file given by getUsersPickerHistoryFile as JSON. On load, it drops
 * entries whose connection id no longer resolves to a connection. Later changes are written back
 * at once.
 */
package com.raldefen.realfire.internal.userpicker;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.compareusers.model.UserPickerEntry;
import com.raldefen.realfire.internal.compareusers.model.UserPickerHistory;
import com.raldefen.realfire.internal.compareusers.model.UserPickerSelection;
import com.raldefen.realfire.internal.connection.ConnectionService;
import com.raldefen.realfire.internal.workspace.WorkspaceManager;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class UserPickerHistoryStore {
    public static final UserPickerHistoryStore INSTANCE = new UserPickerHistoryStore();

    /**
     * This empty history is replaced by the one read in the constructor.
     */
    private UserPickerHistory history = new UserPickerHistory();
    private WorkspaceManager workspaceStore = WorkspaceManager.instance;
    private Map<String, Boolean> ignoreCaseFlags = Dtils.newMapIgnoreCase();

    private UserPickerHistoryStore() {
        history = workspaceStore.readJsonOrNew(workspaceStore.getUsersPickerHistoryFile(), UserPickerHistory.class);

        // drop entries whose connection no longer exists
        for (UserPickerSelection sel : history.getSelections()) {
            // Pruning changes only the in-memory history; the file keeps the dropped entries until
            // the next addEntries or clear writes it.
            sel.setEntries(
                    sel.getEntries()
                            .stream()
                            .filter(e -> ConnectionService.instance.findConnectionById(e.getConnectionId()) != null)
                            .collect(Collectors.toList()));
        }
    }

    public void addEntries(List<UserPickerEntry> entries) {
        // Blank input is ignored, and nothing is written.
        if (Dtils.isBlank(entries)) return;

        history.add(entries);
        save();
    }

    public List<UserPickerSelection> getSelections() {
        return history.getSelections();
    }

    private void save() {
        workspaceStore.writeJson(workspaceStore.getUsersPickerHistoryFile(), history);
    }

    public void clear() {
        history.clear();
        ignoreCaseFlags.clear();
        save();
    }
}
