/*
 * A folder node in a record tree. It holds child records in a list created on first use, and every
 * child added is pointed back at this folder as its parent. Flags record whether the folder's
 * reports were fetched and whether it is a root. Access type and read-only state come from the
 * record's fields. updateField keeps DeveloperName derived from the label, and
 * setDeletedRecursively marks the whole subtree.
 */
package com.raldefen.realfire.internal.connection.model.query;

import com.raldefen.common.core.model.ChildrenProvider;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.internal.MetadataUtils;
import com.raldefen.realfire.internal.reportsmgmt.model.ReportRecord;

import java.util.ArrayList;
import java.util.List;

public class FolderRecord extends SfdcRecord implements ChildrenProvider<SfdcRecord> {
    /**
     * Null until a child is added or setChildren runs, so getChildren can return null.
     */
    private List<SfdcRecord> children;
    private boolean reportsRetrieved = false;
    private boolean rootFolder = false;

    @Override
    public List<SfdcRecord> getChildren() {
        return children;
    }

    /**
     * Goes through addChild, so each report gets this folder as its parent.
     */
    public void addChildren(List<ReportRecord> children) {
        children.forEach(this::addChild);
    }

    public void setChildren(List<SfdcRecord> children) {
        if (this.children == null)
            this.children = new ArrayList<>();
        else
            this.children.clear();

        // Adding through addChild keeps the parent link on each new child.
        children.forEach(this::addChild);
    }

    public void addChild(SfdcRecord rec) {
        rec.setParentRecord(this);
        initChildren().add(rec);
    }

    private List<SfdcRecord> initChildren() {
        if (this.children == null) {
            this.children = new ArrayList<>();
        }
        return this.children;
    }

    public String getAccessType() {
        return getString("AccessType");
    }

    public boolean isReadonly() {
        return getBoolean("IsReadonly");
    }

    public boolean isReportsRetrieved() {
        return reportsRetrieved;
    }

    public FolderRecord setReportsRetrieved(boolean reportsRetrieved) {
        this.reportsRetrieved = reportsRetrieved;
        return this;
    }

    public boolean isRootFolder() {
        return rootFolder;
    }

    public FolderRecord setRootFolder(boolean rootFolder) {
        this.rootFolder = rootFolder;
        return this;
    }

    public String getPublicAccess() {
        return isReadonly() ? "Read Only" : "Read Write";
    }

    /**
     * Child folders are marked here and again inside their own recursive call; the result is the
     * same value at every level.
     */
    public void setDeletedRecursively(boolean value) {
        setDeleted(value);

        if (children == null) return;

        for (SfdcRecord record : children) {
            record.setDeleted(value);
            if (record instanceof FolderRecord) {
                ((FolderRecord) record).setDeletedRecursively(value);
            }
        }
    }

    @Override
    public SfdcRecord updateField(String field, Object value) {
        // Setting a non-blank Name while DeveloperName is blank also fills DeveloperName from the
        // name, and the Name itself is still stored below.
        if ("Name".equalsIgnoreCase(field) && Dtils.isNotBlank(value) && Dtils.isBlank(getDeveloperName())) {
            //Set developer name if it is blank
            super.updateField("DeveloperName", MetadataUtils.convertLabelToDeveloperName(value.toString()));
        }

        // Any DeveloperName input is normalized through convertLabelToDeveloperName before being
        // stored; a null value throws on toString.
        if ("DeveloperName".equalsIgnoreCase(field)) {
            //Ensure developer name is valid
            super.updateField("DeveloperName", MetadataUtils.convertLabelToDeveloperName(value.toString()));
            return this;
        }
        return super.updateField(field, value);
    }

    public void setAccessType(String value) {
        updateField("AccessType", value);
    }

    /**
     * Drops the child from the list only; its parent reference is left as it was.
     */
    public void removeChild(SfdcRecord rec) {
        this.children.remove(rec);
    }
}
