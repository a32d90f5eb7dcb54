/*
 * Holds the editable grid of tab visibility settings, with tabs as rows and profiles or permission
 * sets as columns, across several connections. Two case-insensitive maps share one key format.
 * assignments holds the working state and savedAssignments holds deep clones of the last saved
 * state; a cell counts as modified when the two differ in deleted or default-on flags. Row and
 * column indices always refer to the current visibleTabs and visibleProfiles, so indices from
 * before a filter call are not valid afterwards. connectionTabNames decides which cells exist at
 * all, and commitChanges must run after a save to make the saved state match.
 */
package com.raldefen.realfire.internal.compareprosets.tabs;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.compareprosets.CompareMode;
import com.raldefen.realfire.internal.compareprosets.tabs.model.GlobalTabSecurityInfo;
import com.raldefen.realfire.internal.compareprosets.tabs.model.TabAssignType;
import com.raldefen.realfire.internal.compareprosets.tabs.model.TabAssignment;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.query.TabRecord;
import com.raldefen.realfire.internal.prosetgroups.model.Proset;
import com.raldefen.realfire.internal.ui.ListMultiMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class TabSecurityModel {

    private Map<String, String> typeLabels = Dtils.mapOf("Standard", "Salesforce", "PowerPartner",
            "Gold Partner", "CsnOnly", "Chatter Free", "Guest", "Chatter External");


    /**
     * The key is configId-permsetId-tabName; for example c1, p1 and Account give c1-p1-Account.
     * Because case is ignored, c1-p1-account finds the same entry.
     */
    private Map<String, TabAssignment> assignments = Dtils.newMapIgnoreCase();
    /**
     * Holds clones, so edits made to working objects leave this baseline untouched until
     * commitChanges or the constructor copies them in.
     */
    private Map<String, TabAssignment> savedAssignments = Dtils.newMapIgnoreCase();

    private List<Proset> profiles;
    private List<Proset> visibleProfiles;

    private List<TabRecord> allTabs;
    private List<TabRecord> visibleTabs;

    private CompareMode compareMode;
    /**
     * Maps each connection config id to the lower-cased names of the tabs that exist in that
     * connection.
     */
    private ListMultiMap<String, String> connectionTabNames = new ListMultiMap<>();


    private String tabFilterText;

    public TabSecurityModel(GlobalTabSecurityInfo info) {
        this.allTabs = info.getEntities();
        this.visibleTabs = allTabs;
        this.profiles = (List) info.getProsets().stream().sorted(TypeUtils.compare(Proset::getName)).collect(Collectors.toList());

        this.visibleProfiles = profiles;

        for (TabAssignment assignment : info.getAssignments()) {
            // Lookups build the key from profile.getConnectionId(), so a loaded assignment is
            // found only if that value equals its connection's config id.
            String key = buildKey(assignment.getConnection().getConfigId(), assignment.getProsetId(), assignment.getTabName());
            assignments.put(key, assignment);
            savedAssignments.put(key, assignment.deepClone());
        }

        for (SalesforceConnection connection : info.getInfoByConnMap().keySet()) {
            for (TabRecord record : info.getTabAccessInfo(connection).getEntities()) {
                connectionTabNames.put(connection.getConfigId(), record.getName().toLowerCase());
            }
        }
    }

    /**
     * The argument is matched case-insensitively as a substring of each profile's UI label; null
     * or blank keeps every profile.
     */
    public void filterProfiles(String tabFilter) {
        String profileFilter = Dtils.firstNotNull(tabFilter, "");
        this.visibleProfiles = profiles.stream().filter(p -> matchesProfile(p, profileFilter)).collect(Collectors.toList());
    }

    private boolean matchesProfile(Proset proset, String profileFilter) {
        if (Dtils.isNotBlank(profileFilter) && !proset.getUILabel().toLowerCase().contains(profileFilter.toLowerCase())) {
            return false;
        }

        return true;
    }

    public void setFilter(CompareMode compareMode, String tabFilter) {
        // This shortcut shows all tabs without updating compareMode or tabFilterText.
        if (Dtils.isBlank(tabFilter) && compareMode == CompareMode.all) {
            this.visibleTabs = allTabs;
            return;
        }

        this.compareMode = compareMode;
        this.tabFilterText = Dtils.emptyIfNull(tabFilter).toLowerCase();
        // The mode checks below read visibleProfiles, so the tabs that pass depend on the profile
        // filter in force when this runs.
        this.visibleTabs = allTabs.stream().filter(this::matchesFilter).collect(Collectors.toList());
    }

    private boolean matchesFilter(TabRecord record) {
        boolean retval = true;

        if (Dtils.isNotBlank(tabFilterText)) {
            retval = record.getUILabel().toLowerCase().contains(tabFilterText);
        }

        // A tab that fails the text match is hidden whatever the mode; the all mode keeps every
        // tab that passes the text match.
        if (!retval || compareMode == CompareMode.all) {
            return retval;
        }

        switch (compareMode) {
            case modified:
                return anyProfileMatches(record);
            case difference:
                return hasConflictingStates(record);
            case same:
                return !hasConflictingStates(record);
            case error:
                return hasErroredAssignment(record);
            case unassigned:
                return hasUnassignedProfile(record);
            case defaultoff:
                return hasDefaultOffAssignment(record);
            case defaulton:
                return hasDefaultOnAssignment(record);
        }

        return true;
    }

    private boolean hasDefaultOnAssignment(TabRecord record) {
        for (Proset profile : visibleProfiles) {
            if (!isTabInConnection(profile, record)) {
                continue;
            }

            TabAssignment assignment = getAssignment(profile, record);
            if (assignment == null || assignment.isDeleted()) {
                continue;
            }

            if (assignment.isDefaultOn()) {
                return true;
            }
        }

        return false;
    }

    private boolean hasDefaultOffAssignment(TabRecord record) {
        for (Proset profile : visibleProfiles) {
            if (!isTabInConnection(profile, record)) {
                continue;
            }

            TabAssignment assignment = getAssignment(profile, record);
            if (assignment == null || assignment.isDeleted()) {
                continue;
            }

            if (!assignment.isDefaultOn()) {
                return true;
            }
        }

        return false;
    }

    private boolean hasUnassignedProfile(TabRecord record) {
        for (Proset profile : visibleProfiles) {
            if (!isTabInConnection(profile, record)) {
                continue;
            }

            TabAssignment assignment = getAssignment(profile, record);
            // A deleted assignment counts as unassigned here, the same as a missing one.
            if (assignment == null || assignment.isDeleted()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Unlike the other checks, this one does not skip profiles that lack the tab.
     */
    private boolean anyProfileMatches(TabRecord record) {
        for (Proset profile : visibleProfiles) {
            if (!isModifiedFor(profile, record)) {
                continue;
            }
            return true;
        }

        return false;
    }

    /**
     * Checks every visible profile without an availability check and returns true on the first
     * errored assignment.
     */
    private boolean hasErroredAssignment(TabRecord record) {
        for (Proset profile : visibleProfiles) {
            TabAssignment assignment = getAssignment(profile, record);
            if (assignment == null) {
                continue;
            }

            if (assignment.isErrored()) {
                return true;
            }
        }

        return false;
    }

    public boolean isConflictingRow(int rowIndex) {
        return hasConflictingStates(getTabAt(rowIndex));
    }

    private TabRecord getTabAt(int rowIndex) {
        return visibleTabs.get(rowIndex);
    }

    /**
     * Puts each available profile's cell into one of three buckets: no assignment, default on, or
     * otherwise. A deleted assignment still falls into a bucket by its default-on flag. For
     * example, profiles with none, on and on give two buckets and so a conflict, while two
     * default-off profiles give one bucket and no conflict.
     */
    public boolean hasConflictingStates(TabRecord record) {
        Map<String, Boolean> stats = new HashMap<>();

        for (Proset profile : visibleProfiles) {
            if (!isTabInConnection(profile, record)) {
                continue;
            }

            TabAssignment assignment = getAssignment(profile, record);
            if (assignment == null) {
                stats.put("U", true);
            } else if (assignment.isDefaultOn()) {
                stats.put("D", true);
            } else {
                stats.put("A", true);
            }
        }

        if (stats.size() > 1) {
            return true;
        }  else {
            return false;
        }
    }

    /**
     * Returns null only for an unavailable cell; an available cell always yields one of the three
     * types.
     */
    public TabAssignType getAssignType(int colIndex, int rowIndex) {
        if (!isAvailable(colIndex, rowIndex)) {
            return null;
        }

        TabRecord record = getTabAt(rowIndex);
        return getAssignTypeFor(visibleProfiles.get(colIndex), record);
    }

    private TabAssignType getAssignTypeFor(Proset profile, TabRecord tab) {
        TabAssignment assignment = assignments.get(assignmentKey(profile, tab));
        if (assignment == null || assignment.isDeleted()) {
            return TabAssignType.unassigned;
        }

        return assignment.isDefaultOn() ? TabAssignType.DefaultOn : TabAssignType.DefaultOff;
    }

    private String assignmentKey(Proset profile, TabRecord tab) {
        return buildKey(profile.getConnectionId(), profile.getPermsetId(), tab.getName());
    }

    private String buildKey(String configId, String profileId, String tabName) {
        return configId + "-" + profileId + "-" + tabName;
    }

    public void setAssignType(int colIndex, int rowIndex, TabAssignType newType) {
        if (!isAvailable(colIndex, rowIndex)) {
            return;
        }

        TabRecord tab = getTabAt(rowIndex);
        Proset profile = visibleProfiles.get(colIndex);

        applyAssignType(profile, tab, newType);
    }

    /**
     * A missing assignment is created without an id, unless the new type is unassigned.
     * Unassigning an assignment that was never saved, with no id, removes it; one that has an id
     * is instead marked deleted so the next save deletes it. Any other type clears the deleted
     * mark and sets the flag. Errors are cleared either way so the cell shows its new state.
     */
    private void applyAssignType(Proset profile, TabRecord tab, TabAssignType newType) {
        String assignmentKey = assignmentKey(profile, tab);
        TabAssignment assignment = assignments.get(assignmentKey);

        if (assignment == null) {
            if (newType != TabAssignType.unassigned) {
                assignment = new TabAssignment(tab.getName(), profile.getPermsetId(), newType.isDefaultOn());
                assignment.setConnection(profile.getConnection());
                assignments.put(assignmentKey, assignment);
            }
        } else if (newType == TabAssignType.unassigned) {
            if (assignment.getId() == null) {
                assignments.remove(assignmentKey);
            } else {
                assignment.setDeleted(true);
            }
        } else {
            assignment.setDeleted(false);
            assignment.setDefaultOn(newType.isDefaultOn());
        }

        if (assignment != null) {
            assignment.clearErrors();
        }
    }

    public boolean isModified(int colIndex, int rowIndex) {
        if (!isAvailable(colIndex, rowIndex)) {
            return false;
        }

        TabRecord tab = getTabAt(rowIndex);
        Proset profile = visibleProfiles.get(colIndex);

        return isModifiedFor(profile, tab);
    }

    public boolean isModifiedFor(Proset profile, TabRecord tab) {
        String assignmentKey = assignmentKey(profile, tab);
        TabAssignment assignment = assignments.get(assignmentKey);

        return differs(savedAssignments.get(assignmentKey), assignment);
    }


    /**
     * Compares only the deleted and default-on flags. For example, a saved default-on entry whose
     * working copy is marked deleted differs; two missing entries do not.
     */
    private boolean differs(TabAssignment savedAssignment, TabAssignment newAssignment) {
        if (savedAssignment == null && newAssignment == null) {
            return false;
        }

        if (savedAssignment == null || newAssignment == null) {
            return true;
        }

        if (savedAssignment.isDeleted() != newAssignment.isDeleted()) {
            return true;
        }

        if (savedAssignment.isDefaultOn() != newAssignment.isDefaultOn()) {
            return true;
        }

        return false;
    }

    public String getErrorMessage(int colIndex, int rowIndex) {
        if (!isAvailable(colIndex, rowIndex)) {
            // For an unavailable cell the message names the tab and the profile's connection
            // instead of returning errors.
            return "Tab [" + getTabAt(rowIndex).getName() + "] is not available in connection [" + visibleProfiles.get(colIndex).getConnection().getName() + "]";
        }

        TabAssignment assignment = getAssignmentAt(colIndex, rowIndex);
        if (assignment == null) {
            return null;
        }

        if (!assignment.getErrors().isEmpty()) {
            return assignment.getErrors().toString();
        }

        if (!isModified(colIndex, rowIndex)) {
        }

        return null;
    }

    private TabAssignment getAssignmentAt(int colIndex, int rowIndex) {
        TabRecord tab = getTabAt(rowIndex);
        Proset profile = visibleProfiles.get(colIndex);

        return getAssignment(profile, tab);
    }

    private TabAssignment getAssignment(Proset profile, TabRecord tab) {
        String assignmentKey = assignmentKey(profile, tab);
        return assignments.get(assignmentKey);
    }

    /**
     * Returns the cell to its saved state: the working entry is dropped, and a clone of the saved
     * one is put back when one exists.
     */
    public void resetAssignment(Integer colIndex, Integer rowIndex) {
        if (!isAvailable(colIndex, rowIndex)) {
            return;
        }

        TabRecord tab = visibleTabs.get(rowIndex);
        Proset profile = visibleProfiles.get(colIndex);
        String assignmentKey = assignmentKey(profile, tab);

        assignments.remove(assignmentKey);

        TabAssignment assignment = savedAssignments.get(assignmentKey);
        if (assignment != null) {
            assignments.put(assignmentKey, assignment.deepClone());
        }
    }


    public void clearErrors() {
        for (TabAssignment assignment : assignments.values()) {
            assignment.clearErrors();
        }
    }

    public void commitChanges() {
        // iterate over a copy since deleted assignments are removed from the map
        for (TabAssignment assignment : (List<TabAssignment>) (List) Dtils.listOf(assignments.values())) {
            // Errored assignments are left out, so they keep differing from the saved state and
            // stay listed as changed.
            if (assignment.isErrored()) {
                continue;
            }

            String key = buildKey(assignment.getConnection().getConfigId(), assignment.getProsetId(), assignment.getTabName());
            // A deleted assignment leaves both maps; any other one becomes the new baseline as a
            // fresh clone.
            if (assignment.isDeleted()) {
                savedAssignments.remove(key);
                assignments.remove(key);
            } else {
                savedAssignments.put(key, assignment.deepClone());
            }
        }
    }

    public List<Proset> getVisibleProfiles() {
        return visibleProfiles;
    }

    public List<TabRecord> getVisibleTabs() {
        return visibleTabs;
    }


    public boolean hasErrors(int colIndex, int rowIndex) {
        // Negative indices return false before either list is read.
        if (rowIndex < 0 || colIndex < 0) {
            return false;
        }

        Proset profile = visibleProfiles.get(colIndex);
        TabRecord tab = getTabAt(rowIndex);
        String key = assignmentKey(profile, tab);

        TabAssignment assignment = assignments.get(key);
        if (assignment != null && !assignment.getErrors().isEmpty()) {
            return true;
        }

        return false;
    }

    public boolean hasAnyErrors() {
        // Scans all working assignments, including those in hidden rows or columns.
        return assignments.values().stream().filter(assignment -> !assignment.getErrors().isEmpty()).findFirst().isPresent();
    }

    public List<String> getErrors(int colIndex, int rowIndex) {
        TabAssignment assignment = getAssignmentAt(colIndex, rowIndex);
        return assignment == null ? new ArrayList<>() : assignment.getErrors();
    }


    /**
     * Reports new, changed and delete-marked working entries; these are the assignments to pass to
     * TabAssignmentService.saveAssignments.
     */
    public List<TabAssignment> getChangedAssignments() {
        List<TabAssignment> result = new ArrayList<>();

        for (String key : assignments.keySet()) {
            TabAssignment newAssignment = assignments.get(key);
            TabAssignment savedAssignment = savedAssignments.get(key);

            if (differs(savedAssignment, newAssignment)) {
                result.add(newAssignment);
            }
        }

        return result;
    }

    /**
     * Both indices must be within the visible lists, because both are used directly as list
     * positions.
     */
    public boolean isAvailable(int colIndex, int rowIndex) {
        Proset profile = visibleProfiles.get(colIndex);
        TabRecord tab = getTabAt(rowIndex);
        return isTabInConnection(profile, tab);

    }

    public boolean isTabInConnection(Proset profile, TabRecord tab) {
        // Tab names are lower-cased here to match how connectionTabNames was filled.
        return connectionTabNames.get(profile.getConnectionId()).contains(tab.getName().toLowerCase());
    }

    public String getSummary() {
        // Example: 10 of 25 tabs visible with all 4 profiles gives "Showing 10 of 25 Tabs and 4
        // Profiles/Permsets".
        String tabsText = allTabs.size() == visibleTabs.size() ? visibleTabs.size() + " Tabs" : visibleTabs.size() + " of " + allTabs.size() + " Tabs";
        String profilesText = profiles.size() == visibleProfiles.size() ? visibleProfiles.size() + " Profiles/Permsets" : visibleProfiles.size() + " of " + profiles.size() + " Profiles/Permsets";
        return "Showing " + tabsText + " and " + profilesText;
    }


    public String getProfileLabelAt(int columnIndex) {
        Proset proset = visibleProfiles.get(columnIndex);
        return getProfileLabel(proset);
    }

    public String getProfileLabel(Proset proset) {
        String label = Dtils.urlDecode(proset.getLabel());
        if (proset.isProfile() && label.equals("Admin")) {
            label = "System Administrator";
        }
        // A custom permission set labelled Sales with no license on connection Dev gives
        // "Sales\n(Permset) \n Dev". A non-custom one adds an asterisk after its kind, and a
        // license adds " - " followed by the license name.
        return (label + "\n(" + (proset.isProfile() ? "Profile" : "Permset") + (!proset.isCustom() ? "*" : "") + (Dtils.isBlank(proset.getLicense()) ? "" : " - " + proset.getLicense()) + ") \n " + proset.getConnection().getName()).trim();
    }
    public Proset getProfile(Integer index) {
        return visibleProfiles.get(index);
    }

    public void copyAssignments(int colIndex, List<Integer> rowIndices) {
        Proset fromProfile = getProfile(colIndex);
        // Copies into every other visible profile; profiles are told apart by getId.
        copyAssignmentsTo(rowIndices, fromProfile, visibleProfiles.stream().filter((p) -> !p.getId().equals(fromProfile.getId())).collect(Collectors.toList()));
    }
    public void copyAssignmentsTo(List<Integer> rowIndices, Proset profile, List<Proset> toProfiles) {
        for(Proset p : toProfiles) {
            for(Integer i : rowIndices) {
                // Target profiles whose connection lacks the tab are skipped. When the source has
                // no assignment the targets are set to unassigned.
                if (!isTabInConnection(p, getTabAt(i))) {
                    continue;
                }
                applyAssignType(p, getTabAt(i), getAssignTypeFor(profile, getTabAt(i)));
            }
        }

    }
}
