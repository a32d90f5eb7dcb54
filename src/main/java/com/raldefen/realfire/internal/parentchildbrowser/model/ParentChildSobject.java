/*
 * A tree node for one object type under the root, holding the object name, the shared id list and
 * the object details. The details are taken from the connection's cache when the node is built.
 * The label shows the plural label and the API name. Once children have been loaded, it also shows
 * their count. Loading hands the name, the ids and the monitor to the inherited getRecords.
 */
package com.raldefen.realfire.internal.parentchildbrowser.model;

import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.StyledString;

public class ParentChildSobject extends ParentChildBase {

    private List<String> ids;
    private String sobjName;
    private SobjectDetails sobj;

    public ParentChildSobject(ParentChildBase parent, String sobjName, List<String> ids) {
        super(parent);
        this.sobjName = sobjName;
        this.ids = ids;
        // The details are read once here, and getLabelInternal dereferences them. The cache must
        // therefore return details for this name before the node is labelled.
        this.sobj = conn.getCachedObjectDetails(sobjName);
    }

    @Override
    protected StyledString getLabelInternal() {
        StyledString label = new StyledString(sobj.getLabelPlural());
        label.append(" (" + sobj.getName() + ")", StyledString.QUALIFIER_STYLER);
        
        // Children stay null until loaded, so the count suffix appears only afterwards, e.g.
        // "Accounts (Account) [3]".
        if(children != null)
            label.append(" [" + children.size() + "]", StyledString.QUALIFIER_STYLER);
        return label;
    }

    @Override
    protected String getImageId() {
        return "object_standard.png";
    }

    @Override
    protected List<ParentChildBase> loadDetails(IProgressMonitor monitor) {
        return getRecords(sobjName, ids, monitor);
    }
    
    @Override
    public String getSobjName() {
        return sobjName;
    }
    
    public List<String> getIds() {
        return ids;
    }

}
