/*
 * A singleton that records which object names have been picked and keeps them as JSON in the
 * workspace's object picker history file. The constructor reads that file, or a new empty record,
 * and puts every name from every entry into a name map. addSobjects appends one entry per call,
 * adds the names to the map, and rewrites the file. clear empties both the record and the map,
 * then rewrites the file. isSelected answers from the map; ObjectPickerComposite uses it for its
 * Recents filter.
 */
package com.raldefen.realfire.internal.common.widgets.objectpicker;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.widgets.objectpicker.model.ObjectPickerEntry;
import com.raldefen.realfire.internal.common.widgets.objectpicker.model.ObjectPickerSelections;
import com.raldefen.realfire.internal.connection.model.SobjectSummary;
import com.raldefen.realfire.internal.connection.model.sobject.Component;
import com.raldefen.realfire.internal.workspace.WorkspaceManager;

import java.util.List;
import java.util.Map;

public class ObjectPickerSelectionStore {

    /**
     * Created when the class is first used, which is when the history file is read.
     */
    public static final ObjectPickerSelectionStore INSTANCE = new ObjectPickerSelectionStore();

    private ObjectPickerSelections selections = new ObjectPickerSelections();

    private WorkspaceManager storage = WorkspaceManager.instance;

    /**
     * Only the keys matter: every value stored is true. The map comes from Dtils.newMapIgnoreCase.
     */
    private Map<String, Boolean> selectedNames = Dtils.newMapIgnoreCase();

    private ObjectPickerSelectionStore() {
        selections = storage.readJsonOrNew(storage.getObjectsPickerHistoryFile(), ObjectPickerSelections.class);
        for(ObjectPickerEntry entry: selections.getSelections()) {
            entry.getSobjects().forEach(s->selectedNames.put(s, true));
        }
    }

    public void addSobjects(List<SobjectSummary> sobjects) {
        // A list that Dtils.isBlank rejects leaves the record, the map and the file unchanged.
        if(Dtils.isBlank(sobjects)) {
            return;
        }

        // Each call adds a single entry holding the names of the whole batch.
        selections.add(Dtils.mapValues(sobjects, Component::getName));

        sobjects.forEach(s->selectedNames.put(s.getName(), true));

        save();
    }

    public List<ObjectPickerEntry> getSelections() {
        return selections.getSelections();
    }

    private void save() {
        storage.writeJson(storage.getObjectsPickerHistoryFile(), selections);
    }

    /**
     * Looks up by name only, with no connection involved.
     */
    public boolean isSelected(SobjectSummary sobj) {
        return selectedNames.containsKey(sobj.getName());
    }

    public void clear() {
        selections.clear();
        // Both the record and the map are cleared so that isSelected agrees with what is saved.
        selectedNames.clear();
        save();
    }
}
