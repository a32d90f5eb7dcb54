/*
 * Loads and saves Salesforce list views for one connection. fetchListViews runs a SOQL query over
 * ListView records and a metadata retrieve of the list views at the same time. It then pairs each
 * view read from the retrieved .object files with its record through an "object-developerName"
 * key. saveChanges deploys renames first, then deploys label changes grouped per object together
 * with deletes in one package, and writes any reported errors back onto the entries.
 */
package com.raldefen.realfire.internal.listviewmgmt;

import com.raldefen.common.core.model.Pair;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.ParallelExecutor;
import com.raldefen.common.sfdc.internal.MetadataUtils;
import com.raldefen.common.sfdc.model.DeployResult;
import com.raldefen.common.sfdc.model.MetadataPackage;
import com.raldefen.common.sfdc.model.MetadataResource;
import com.raldefen.common.sfdc.model.MetadataType;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.RetrieveResult;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecord;
import com.raldefen.realfire.internal.connection.model.query.SoqlQueryState;
import com.raldefen.realfire.internal.listviewmgmt.model.ListViewMgmtEntry;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.sforce.soap.metadata.CustomObject;
import com.sforce.soap.metadata.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;

public class ListViewManager {
    private SalesforceConnection connection;

    public ListViewManager(SalesforceConnection connection) {
        this.connection = connection;
    }

    public void initialize() {    }

    public List<ListViewMgmtEntry> fetchListViews(List<String> objects, IProgressMonitor progressMonitor) {
        List<ListViewMgmtEntry> entries = new ArrayList<>();
        // Query the ListView records and retrieve the metadata in parallel
        ParallelExecutor exec = new ParallelExecutor("getListViews", 2);
        exec.submit(() -> queryListViewRecords(objects, progressMonitor));
        exec.submit(() -> retrieveListViews(objects, progressMonitor));
        exec.await();

        // Results are read back by submission order: index 0 holds the record map from the query,
        // index 1 the retrieve result.
        Map<String, SfdcRecord> records = (Map<String, SfdcRecord>) exec.get(0);

        RetrieveResult result = (RetrieveResult) exec.get(1);
        // Null means no list view resource matched the requested objects, so the result is empty
        // even if the query returned records.
        if (result == null) {
            return new ArrayList<>();
        }

        Dtils.listFiles(result.getRetrieveDir(), ".object").forEach(file -> {
            CustomObject customObject = MetadataUtils.readFile(file, CustomObject.class);
            // An object file without list views adds no entries.
            if (customObject.getListViews() == null || customObject.getListViews().length == 0) {
                return;
            }
            String objectName = MetadataUtils.getComponentName(file);
            // The key is built as in queryListViewRecords, e.g. object "Account" and view "MyView"
            // give "Account-MyView"; map.get yields null when no record matches, and that null is
            // handed to the entry.
            entries.addAll(Arrays.asList(customObject.getListViews()).stream().map(
                    view -> new ListViewMgmtEntry(objectName, view,
                            records.get(objectName+"-" + view.getFullName()))).collect(Collectors.toList()));
        });

        return entries;
    }

    private RetrieveResult retrieveListViews(List<String> objects, IProgressMonitor progressMonitor) {
        List<MetadataResource> resources = connection.getMetadataManager().listMetadata(MetadataType.ListView);
        // An empty object list means no filter. Otherwise a resource named "Account.MyView" is
        // kept when "Account", the text before the first dot, is found in objects by
        // Dtils.containsIgnoreCase.
        if (!objects.isEmpty()) {
            resources = resources.stream().filter(res -> Dtils.containsIgnoreCase(objects, StringUtils.substringBefore(res.getFullName(), "."))).collect(Collectors.toList());
        }
        // Returns null instead of retrieving nothing; fetchListViews turns that into an empty
        // list.
        if (resources.isEmpty()) {
            return null;
        }
        return connection.getMetadataManager().retrieve(resources, progressMonitor);
    }

    private Map<String, SfdcRecord> queryListViewRecords(List<String> objects, IProgressMonitor progressMonitor) {
        String query = "select Id, NamespacePrefix, SobjectType, Name, DeveloperName, IsSoqlCompatible, LastReferencedDate, LastViewedDate, CreatedBy.Name, CreatedDate, LastModifiedBy.Name, LastModifiedDate from ListView";
        // Same rule as retrieveListViews: an empty list queries list views of all objects.
        if (!objects.isEmpty()){
            query += " where sobjecttype in " + UiUtils.joinQuoted(objects);
        }
        SoqlQueryState queryState = connection.queryAllSoql(query, progressMonitor);
        Map<String, SfdcRecord> records = Dtils.newMapIgnoreCase();
        for (SfdcRecord record : queryState.getRecords()) {
            // If two records produce the same key, the later one replaces the earlier.
            records.put(record.getString("SobjectType") + "-" + record.getString("DeveloperName"), record);
        }
        return records;
    }

    public void saveChanges(List<ListViewMgmtEntry> updatedEntries, List<ListViewMgmtEntry> deletedEntries, IProgressMonitor progressMonitor) {
        // Renames are deployed first; label changes and deletes then go in one package
        renameListViews(updatedEntries, progressMonitor);

        // Only entries with a changed label and no errors go in, which leaves out entries whose
        // rename failed. Grouping by sobject gives one CustomObject per object.
        Map<String, List<ListViewMgmtEntry>> changedObjects = updatedEntries.stream().filter(entry -> entry.isLabelChanged() && !entry.isErrored())
                .collect(Collectors.groupingBy(ListViewMgmtEntry::getSobject));
        MetadataPackage metadataPackage = new MetadataPackage(connection.getSession().getVersion());
        for (String obj : changedObjects.keySet()) {
            // The CustomObject carries just its full name and the changed views; the view names
            // are also added as ListView members of the package.
            CustomObject customObject = new CustomObject();
            customObject.setFullName(obj);
            customObject.setListViews(changedObjects.get(obj).stream().map(entry-> entry.getListview()).toArray(ListView[]::new));
            metadataPackage.save(MetadataType.CustomObject, customObject);
            metadataPackage.add(MetadataType.ListView, changedObjects.get(obj).stream().map(entry-> entry.getFullName()).collect(Collectors.toList()));
        }

        for (ListViewMgmtEntry entry : deletedEntries) {
            // Deletes use the old full name, while the error lookup below uses getFullName.
            metadataPackage.delete(MetadataType.ListView, entry.getOldFullName());
        }

        // One deploy covers both label changes and deletes, so a single failed result is checked
        // against both groups.
        DeployResult deployResult = connection.getMetadataManager().deploy(metadataPackage.createPackageZipBytes(), progressMonitor);
        if (!deployResult.isSuccess()) {
            for (ListViewMgmtEntry entry : deletedEntries) {
                entry.setErrors(deployResult.getErrors(entry.getFullName()));
            }

            for (ListViewMgmtEntry entry : updatedEntries) {
                // The same filter as the grouping above picks the entries that were in this
                // deploy, so errors from the rename step are not overwritten.
                if (entry.isLabelChanged() && !entry.isErrored()) {
                    entry.setErrors(deployResult.getErrors(entry.getFullName()));
                }
            }
        }
    }


    private boolean renameListViews(List<ListViewMgmtEntry> updatedEntries, IProgressMonitor progressMonitor) {
        // Each pair is (old full name, new full name) of an entry whose name changed.
        List<Pair<String, String>> nameChanges = updatedEntries.stream().filter(ListViewMgmtEntry::isNameChanged).map(
                entry -> new Pair<>(entry.getOldFullName(), entry.getFullName())).collect(Collectors.toList());
        // Nothing to rename counts as success without calling the server.
        if (nameChanges.isEmpty()) {
            return true;
        }
        DeployResult deployResult = connection.getMetadataManager().rename(MetadataType.ListView, nameChanges);
        if (!deployResult.isSuccess()) {
            // Every updated entry, renamed or not, gets the errors reported under its full name;
            // entries marked errored are then skipped by the label deploy in saveChanges.
            for (ListViewMgmtEntry entry : updatedEntries) {
                entry.setErrors(deployResult.getErrors(entry.getFullName()));
            }
            return false;
        }
        return true;
    }
}
