/*
 * Background job that collects an object's field names together with dotted paths through
 * reference fields, up to maxDepth relationship hops, and gives them to the callback sorted
 * without regard to case. Example with maxDepth 2: a reference field whose relationship is Account
 * adds "Account.Name", and Account's own Parent reference adds "Account.Parent.Name". Objects that
 * are reached are read through connection.getCachedObjectDetails, and every level stops once the
 * monitor is cancelled.
 */
package com.raldefen.realfire.internal.connection;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectField;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * For a given SObject, figure out all the parent fields recursively and finally output them as flat field names
 */
public class ParentFieldsJob extends Job {

    private final SalesforceConnection connection;
    private final SobjectDetails sobject;
    /**
     * Result list, built once per run and then passed to the callback.
     */
    private List<String> fieldNames;
    private Consumer<List<String>> callback;
    /**
     * 0 means only the object's own fields, with no relationship paths.
     */
    private int maxDepth;

    public ParentFieldsJob(SalesforceConnection connection, SobjectDetails sobject, int maxDepth, Consumer<List<String>> callback) {
        super("Initializing parent fields...");
        this.connection = connection;
        this.sobject = sobject;
        this.callback = callback;
        this.maxDepth = maxDepth;
    }

    @Override
    public IStatus run(IProgressMonitor monitor) {

        // A set, so a name reached more than once is listed only once.
        Set<String> fieldNameSet = new HashSet<>();

        sobject.getFields().forEach((field) -> {
            fieldNameSet.add(field.getName());
            // Only the first referenceTo target is followed. At this top level isTraversable is
            // not applied, so User, CreatedBy and similar relationships are still expanded by one
            // level.
            if (maxDepth > 0 && field.isReference() && Dtils.isNotBlank(field.getRelationshipName())) {
                collectFields(monitor, fieldNameSet, 1, field.getRelationshipName(), field.getReferenceTo().get(0));
            }
        });

        fieldNames = new ArrayList<>(fieldNameSet);
        fieldNames.sort((fieldName1, fieldName2) -> fieldName1.compareToIgnoreCase(fieldName2));

        if (!monitor.isCanceled()) {
            // The callback runs on the job's own thread, not the UI thread, and is skipped when
            // the job was cancelled; the status is OK either way.
            callback.accept(fieldNames);
        }
        return Status.OK_STATUS;
    }

    /**
     * level is the number of hops already in relationshipPath; a deeper hop is added only while
     * level < maxDepth, so with maxDepth 1 no recursion happens here.
     */
    private void collectFields(IProgressMonitor monitor, Set<String> fieldNameSet, int level, String relationshipPath, String sobjectName) {
        if (monitor.isCanceled()) {
            return;
        }
        // Gives other threads a chance to run between the many recursive calls on a large
        // relationship graph.
        Thread.yield();
        monitor.subTask("Initializing field set for " + sobject.getName() + "." + relationshipPath + " (" + sobjectName + ")");
        for (SobjectField field : connection.getCachedObjectDetails(sobjectName).getFields()) {
            if (monitor.isCanceled()) {
                return;
            }
            fieldNameSet.add(relationshipPath + "." + field.getName());

            if (level < maxDepth && field.isReference() && isTraversable(field)) {
                collectFields(monitor, fieldNameSet, level + 1, relationshipPath + "." + field.getRelationshipName(), field.getReferenceTo().get(0));
            }
        }
    }

    /**
     * Looks only at the first referenceTo target, the same one that collectFields follows.
     */
    private boolean isTraversable(SobjectField field) {
        // Do not traverse user object, lot of relationship to it
        if (field.getReferenceTo().get(0).equalsIgnoreCase("User")) {
            return false;
        }

        String relationName = field.getRelationshipName();
        // Do not traverse these as do not get any useful information and cause un necessary load
        if (Dtils.isBlank(relationName)
                || relationName.equalsIgnoreCase("LastModifiedBy")
                || relationName.equalsIgnoreCase("CreatedBy")
                || relationName.equalsIgnoreCase("MasterRecord")) {
            return false;
        }
        return true;
    }
}
