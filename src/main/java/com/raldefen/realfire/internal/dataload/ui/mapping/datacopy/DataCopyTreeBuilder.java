/*
 * Builds a tree of an object's child objects by following child relationships, reading each
 * object's details with getObjectDetailsNoCache. All children of a node are added before any of
 * them is expanded. A single case-insensitive lookup map, shared by the whole build, lets an
 * object appear only once in the tree, at the first place it is reached, which also stops
 * recursion on relationships that loop back. Children that are not found, are in the ignored
 * parent list or are not both creatable and updateable are left out.
 */
package com.raldefen.realfire.internal.dataload.ui.mapping.datacopy;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.dataloader.common.model.datacopy.DataCopyConsts;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.SobjectSummary;
import com.raldefen.realfire.internal.connection.model.sobject.ChildField;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.internal.dataload.ui.mapping.datacopy.model.DataCopyTreeObject;

import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

public class DataCopyTreeBuilder {
    /**
     * throwAllErrors is passed on to the connection; if the monitor is cancelled, the tree built
     * so far is returned.
     */
    public DataCopyTreeObject buildTree(SalesforceConnection conn, SobjectSummary baseObject, boolean throwAllErrors, IProgressMonitor subProgressMonitor) {
        Map<String, SobjectSummary> cache = Dtils.newMapIgnoreCase();
        cache.put(baseObject.getName(), baseObject);
        DataCopyTreeObject rootObject = new DataCopyTreeObject(baseObject.getName());

        Map<String, DataCopyTreeObject> lookup = Dtils.newMapIgnoreCase();
        lookup.put(rootObject.getSobject(), rootObject);
        addChildren(conn, cache, lookup, rootObject, throwAllErrors, subProgressMonitor);
        return rootObject;
    }

    /**
     * An object is copyable only when it is not in the ignored parent list and is both creatable
     * and updateable.
     */
    private boolean isCopyable(SobjectDetails details) {
        if(Dtils.containsIgnoreCase(DataCopyConsts.IGNORED_PARENT_OBJECTS, details.getName())
                || !details.isCreateable() || !details.isUpdateable()) {
            return false;
        }
        return true;
    }

    /**
     * Adds parent's new children in one pass, then recurses into each child.
     */
    private void addChildren(SalesforceConnection conn, Map<String, SobjectSummary> cache,
                             Map<String, DataCopyTreeObject> lookup, DataCopyTreeObject parent, boolean throwAllErrors, IProgressMonitor subProgressMonitor) {

        SobjectDetails details = conn.getObjectDetailsNoCache(parent.getSobject(), throwAllErrors);
        subProgressMonitor.subTask("Processing child fields of " + details.getUILabel());
        System.out.println("Processing child fields of " + details.getUILabel());

        Map<String, String> added = Dtils.newMapIgnoreCase();
        for (ChildField childField : details.getChildRelationships()) {
            if (subProgressMonitor.isCanceled()) {
                return;
            }
            String childName = childField.getChildSObject();
            SobjectDetails childDetails = fetchDetailsIfExists(conn, childName, throwAllErrors);
            if (childDetails == null || !isCopyable(childDetails)) {
                continue;
            }
            // lookup covers every node in the tree, and added covers the children already added
            // under this parent.
            if (lookup.containsKey(childName) || added.containsKey(childName)) {
                continue; // don't add objects that are already referenced in other parts of tree
            }

            DataCopyTreeObject newChild = new DataCopyTreeObject(childDetails.getName());
            parent.addChild(newChild);
            lookup.put(newChild.getSobject(), newChild);
            added.put(newChild.getSobject(), "");
        }
        for (DataCopyTreeObject child : parent.getChildren()) {
            if (subProgressMonitor.isCanceled()) {
                return;
            }
            addChildren(conn, cache, lookup, child, throwAllErrors, subProgressMonitor);
        }
    }

    /**
     * Returns null for an object whose lookup fails with a message containing "not found"; any
     * other BusinessException is rethrown and ends the build.
     */
    private SobjectDetails fetchDetailsIfExists(SalesforceConnection conn, String childName, boolean throwAllErrors) {
        try {
            return conn.getObjectDetailsNoCache(childName, throwAllErrors);
        } catch(BusinessException e) {
            if(e.getMessage().contains("not found")) {
                return null;
            }
            throw e;
        }
    }
}
