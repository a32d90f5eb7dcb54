/*
 * Process-wide singleton that loads the proset selection history from a JSON file in the
 * workspace, hands it to the picker and writes it back after every add or clear.
 */
package com.raldefen.realfire.internal.compareprosets;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.compareprosets.model.ProsetPickerEntry;
import com.raldefen.realfire.internal.compareprosets.model.ProsetPickerHistory;
import com.raldefen.realfire.internal.compareprosets.model.ProsetPickerSelection;
import com.raldefen.realfire.internal.connection.ConnectionService;
import com.raldefen.realfire.internal.workspace.WorkspaceManager;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ProsetPickerHistoryManager {
  public final static ProsetPickerHistoryManager instance = new ProsetPickerHistoryManager();

  private ProsetPickerHistory history = new ProsetPickerHistory();
  private WorkspaceManager workspace = WorkspaceManager.instance;
  private Map<String, Boolean> selectionFlags = Dtils.newMapIgnoreCase();

  private ProsetPickerHistoryManager() {
    // Reads the saved history, or a new one, then drops entries whose connection id no longer
    // resolves. The pruned state is only written on the next add or clear.
    history = workspace.readJsonOrNew(workspace.getProsetsPickerHistoryFile(), ProsetPickerHistory.class);

    // remove non-existent connections from history

    for (ProsetPickerSelection selection : history.getSelections()) {
      selection.setEntries(selection.getEntries().stream()
          .filter(e -> ConnectionService.instance.findConnectionById(e.getConnectionId()) != null)
          .collect(Collectors.toList()));
    }
    
    for (ProsetPickerSelection selection : history.getSelections()) {
    }
  }

  public void add(List<ProsetPickerEntry> list) {
    // A list that Dtils considers blank is ignored, and nothing is saved.
    if (Dtils.isBlank(list)) {
      return;
    }
    history.add(list);
    save();
  }

  public List<ProsetPickerSelection> getSelections() {
    return history.getSelections();
  }

  private void save() {
    workspace.writeJson(workspace.getProsetsPickerHistoryFile(), history);
  }

  public void clear() {
    history.clear();
    selectionFlags.clear();
    save();
  }
}
