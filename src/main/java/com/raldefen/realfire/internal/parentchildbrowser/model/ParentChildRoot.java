/*
 * Builds the top node of a parent/child tree from a list of record ids. On load it asks the
 * inherited connection to group the ids by key prefix, and it makes one ParentChildSobject child
 * for each distinct prefix, passing every child the full id list. After a successful load it
 * expands the inherited viewer two levels deep. The node has the fixed label "Root", no image and
 * no object name.
 */
package com.raldefen.realfire.internal.parentchildbrowser.model;

import com.raldefen.common.core.utils.MultiMap;
import com.raldefen.realfire.internal.ui.UiUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.StyledString;

public class ParentChildRoot extends ParentChildBase {

    private List<String> ids;

    public ParentChildRoot(List<String> ids) {
        super(null);
        this.ids = ids;
    }

    @Override
    protected StyledString getLabelInternal() {
        return new StyledString("Root");
    }

    @Override
    protected String getImageId() {
        return null;
    }

    @Override
    protected List<ParentChildBase> loadDetails(IProgressMonitor monitor) {
        // Only the map's keys are used below, so the grouped values are discarded.
        MultiMap<String, String> map = conn.groupKeysByPrefix(ids, false);
        List<ParentChildBase> list = new ArrayList<>();
        
        for (String prefix : (Set<String>) map.keySet()) {
            // The prefix becomes the child's object name. Each child gets the whole id list, not
            // just the ids grouped under its prefix.
            list.add(new ParentChildSobject(this, prefix, ids));
        }

        return list;
    }
    
    @Override
    protected void fireLoadingSuccess() {
        super.fireLoadingSuccess();
        // Level 2 reveals this node plus its object-type children. The call is routed through
        // runOnUiThread so the viewer is touched on the UI thread.
        UiUtils.runOnUiThread(() -> viewer.expandToLevel(this, 2));
    }

    @Override
    public String getSobjName() {
        return null;
    }

}
