/*
 * Turns explorer tree nodes into display text with a single instanceof chain, shared through the
 * INSTANCE singleton. Connections, data loads and metadata nodes show their names, and grouping
 * nodes show fixed headings such as Fields or Children. Runs show their formatted start time, and
 * a pending-update placeholder shows Loading... Anything unmatched falls back to toString.
 */
package com.raldefen.realfire.internal.ui;

import com.raldefen.dataloader.common.model.Dataload;
import com.raldefen.dataloader.common.model.DataloadRun;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectField;
import com.raldefen.realfire.internal.debuglogs.model.DebugLog;
import com.raldefen.realfire.internal.fieldgroup.model.FieldGroup;
import com.raldefen.realfire.internal.model.ChildRelationship;
import com.raldefen.realfire.internal.model.ParentField;
import com.raldefen.realfire.internal.view.explorer.model.ExplorerFavorites;
import com.raldefen.realfire.internal.view.explorer.model.ExplorerMetadata;
import com.raldefen.realfire.internal.view.explorer.model.ExplorerMetadataBase;
import com.raldefen.realfire.ui.model.Component;
import com.raldefen.realfire.ui.model.ObjectChildren;
import com.raldefen.realfire.ui.model.ObjectFieldGroups;
import com.raldefen.realfire.ui.model.ObjectFields;
import com.raldefen.realfire.ui.model.ObjectParents;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.ui.progress.PendingUpdateAdapter;

public class ExplorerLabelProvider implements LabelTextProvider {
    public static final ExplorerLabelProvider INSTANCE = new ExplorerLabelProvider();

    @Override
    public String getText(Object element) {
        return getLabel2(element);
    }

    /**
     * Branches are tested top to bottom and the first match wins, so an object matching several
     * types gets the label of the earliest branch; moving a branch can change the labels of
     * subclasses. Because the final fallback calls toString, a null element throws
     * NullPointerException.
     */
    public String getLabel2(Object element) {
        if(element instanceof SalesforceConnection) {
            return ((SalesforceConnection)element).getName();
        } else if (element instanceof ExplorerFavorites) {
            return "Favorites";
        } else if(element instanceof ExplorerMetadata) {
            return "Metadata";
        } else if(element instanceof ExplorerMetadataBase) {
            return ((ExplorerMetadataBase)element).getName();
        } else if(element instanceof FieldGroup) {
            return ((FieldGroup)element).getName();
        } else if(element instanceof Dataload) {
            return ((Dataload)element).getName();
        } else if(element instanceof DataloadRun) {
            // Runs are labelled by their start time, formatted through UiUtils.formatDatetime.
            return UiUtils.formatDatetime(((DataloadRun)element).getStarted_at());
        } else if(element instanceof DebugLog) {
            return ((Component)element).getId();
        } else if(element instanceof Component) {
            String label = ((Component)element).getLabel();
            // isEmpty treats both null and "" as missing, so a component without a label shows its
            // full name instead.
            if(StringUtils.isEmpty(label)) {
                label = ((Component) element).getFullName();
            }
            return label;
        } else if(element instanceof ObjectFieldGroups) {
            return "Field Groups";
        } else if(element instanceof ObjectFields) {
            return "Fields";
        } else if(element instanceof ObjectParents) {
            return "Parents";
        } else if(element instanceof ObjectChildren) {
            return "Children";
        } else if(element instanceof SobjectField) {
            return ((SobjectField)element).getLabel();
        } else if(element instanceof ChildRelationship) {
            return ((ChildRelationship)element).getUIText();
        } else if(element instanceof ParentField) {
            return ((ParentField)element).getUIText();
        } else if(element instanceof PendingUpdateAdapter) {
            // PendingUpdateAdapter is the placeholder Eclipse puts in a deferred tree while
            // children load.
            return "Loading...";
        }

        return element.toString();
    }
}
