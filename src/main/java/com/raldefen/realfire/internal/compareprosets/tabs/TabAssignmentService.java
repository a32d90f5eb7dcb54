/*
 * Loads a connection's tabs and its permission-set tab settings, and writes edited settings back.
 * Tab records are cached in a case-insensitive map keyed by tab name. The cache stays in use until
 * clearCache is called or a caller passes forceLoad. getTabSecurityInfo combines the sorted tab
 * list, the given prosets and one TabAssignment per queried setting row. saveAssignments sends
 * deletes, then updates, then inserts. After each call it copies per-record errors, or the record
 * id on success, back onto the TabAssignment attached to that record.
 */
package com.raldefen.realfire.internal.compareprosets.tabs;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.compareprosets.tabs.model.TabAssignment;
import com.raldefen.realfire.internal.compareprosets.tabs.model.TabSecurityInfo;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecord;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecordSet;
import com.raldefen.realfire.internal.connection.model.query.TabRecord;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.internal.prosetgroups.model.Proset;
import com.raldefen.realfire.internal.ui.UiUtils;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;

public class TabAssignmentService {
    private SalesforceConnection connection;
    /**
     * A null value means the tabs are not loaded yet; after loading it maps each tab name,
     * ignoring case, to its record.
     */
    private Map<String, TabRecord> tabRecordCache;

    public TabAssignmentService(SalesforceConnection connection) {
        this.connection = connection;
    }

    public void clearCache() {
        this.tabRecordCache = null;
    }

    /**
     * Reloads when nothing is cached or forceLoad is set; otherwise returns the same map instance
     * that was built by the last load.
     */
    private Map<String, TabRecord> getTabRecords(boolean forceLoad, IProgressMonitor monitor) {
        if (tabRecordCache == null || forceLoad) {
            loadTabRecords(monitor);
        }
        return tabRecordCache;
    }

    private void loadTabRecords(IProgressMonitor monitor) {
        // The map ignores case, so two tabs whose names differ only in case keep just the one put
        // last.
        Map<String, TabRecord> tabRecordMap = Dtils.newMapIgnoreCase();
        for (TabRecord record : connection.getObjectManager().getTabs(true, monitor)) {
            tabRecordMap.put(record.getName(), record);
        }
        // The field is assigned only after the loop completes, so the cache is replaced as a whole
        // rather than filled in place.
        this.tabRecordCache = tabRecordMap;
    }

    public List<TabRecord> listTabs(boolean forceLoad, IProgressMonitor monitor) {
        Map<String, TabRecord> recordMap = getTabRecords(forceLoad, monitor);
        return recordMap.values().stream().sorted(TypeUtils.compare(TabRecord::getLabel)).collect(Collectors.toList());
    }

    public TabSecurityInfo getTabSecurityInfo(List<Proset> prosets, boolean forceLoad, IProgressMonitor monitor) {
        TabSecurityInfo tabSecurityInfo = new TabSecurityInfo();
        // Assignments are never filtered against this tab list; every returned setting row for the
        // prosets becomes an assignment.
        tabSecurityInfo.setEntities(listTabs(forceLoad, monitor));
        tabSecurityInfo.setProsets(prosets);

        String soql = "select Id, ParentId, Name, Visibility from PermissionSetTabSetting";
        // Restricts the query to setting rows whose ParentId is one of the prosets' permission set
        // ids, joined by UiUtils.joinQuoted.
        String prosetIds = UiUtils.joinQuoted(Dtils.mapValues(prosets, Proset::getPermsetId));
        soql += " where ParentId in " + prosetIds;
        tabSecurityInfo.setAssignments(connection.queryAllSoql(soql, monitor).getRecords().stream().map(this::toTabAssignment).filter(Objects::nonNull).collect(Collectors.toList()));

        return tabSecurityInfo;
    }

    private TabAssignment toTabAssignment(SfdcRecord record) {
        // The row is default-on only when Visibility equals DefaultOn ignoring case; any other
        // value, including null, gives false. The row's own connection is attached, and
        // TabSecurityModel later uses it to build the assignment's key.
        return new TabAssignment(record.getId(), record.getString("Name"), record.getString("ParentId"), "DefaultOn".equalsIgnoreCase(record.getString("Visibility"))).setConnection(connection);
    }

    /**
     * Splits assignments by id and deleted flag: id set and deleted means delete, id set and not
     * deleted means update, no id and not deleted means insert. An assignment with no id that is
     * marked deleted matches none of the three filters and is not sent.
     */
    public void saveAssignments(List<TabAssignment> assignments, IProgressMonitor monitor) {
        // Looked up once and shared by all three record sets.
        SobjectDetails permsetSetting = connection.getCachedObjectDetails("PermissionSetTabSetting");

        List<SfdcRecord> records = assignments.stream().filter(e -> e.getId() != null && e.isDeleted()).map(e -> {
            SfdcRecord record = new SfdcRecord().setId(e.getId());
            // The assignment is attached as data so the loop after the call can write that
            // record's outcome back onto it.
            record.setData(e);
            return record;
        }).collect(Collectors.toList());
        if (!records.isEmpty()) {
            connection.deleteRecords(new SfdcRecordSet(permsetSetting, records), monitor);

            for (SfdcRecord record : records) {
                // Only a non-empty error list is copied; a deleted assignment that succeeds is
                // left as it is, for the model to drop on commit.
                if (!record.getErrors().isEmpty()) {
                    ((TabAssignment) record.getData()).setErrors(record.getErrors());
                }
            }
        }

        records = assignments.stream().filter(e -> e.getId() != null && !e.isDeleted()).map(e -> {
            SfdcRecord record = new SfdcRecord();
            record.setId(e.getId());
            // Only Visibility is sent on update; ParentId and Name of an existing setting are left
            // unchanged.
            record.updateField("Visibility", e.isDefaultOn() ? "DefaultOn" : "DefaultOff");
            record.setData(e);
            return record;
        }).collect(Collectors.toList());

        if (!records.isEmpty()) {
            connection.updateRecords(new SfdcRecordSet(permsetSetting, records), monitor);
            for (SfdcRecord record : records) {
                if (!record.getErrors().isEmpty()) {
                    ((TabAssignment) record.getData()).setErrors(record.getErrors());
                } else {
                    ((TabAssignment) record.getData()).setId(record.getId());
                }
            }
        }

        records = assignments.stream().filter(e -> e.getId() == null && !e.isDeleted()).map(e -> {
            SfdcRecord record = new SfdcRecord();
            // Inserts carry the parent permission set, the tab name and the visibility flag mapped
            // to DefaultOn or DefaultOff.
            record.setNewValue("ParentId", e.getProsetId());
            record.setNewValue("Name", e.getTabName());
            record.setNewValue("Visibility", e.isDefaultOn() ? "DefaultOn" : "DefaultOff");
            record.setNew(true);
            record.setData(e);
            return record;
        }).collect(Collectors.toList());

        if (!records.isEmpty()) {
            connection.insertRecords(new SfdcRecordSet(permsetSetting, records), monitor);

            for (SfdcRecord record : records) {
                if (!record.getErrors().isEmpty()) {
                    ((TabAssignment) record.getData()).setErrors(record.getErrors());
                } else {
                    ((TabAssignment) record.getData()).setId(record.getId());
                }
            }
        }
    }
}
