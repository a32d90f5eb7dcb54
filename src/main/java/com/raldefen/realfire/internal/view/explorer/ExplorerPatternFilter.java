/*
 * Decides which explorer nodes stay visible for the current pattern. Connection nodes are shown
 * exactly when connected, whatever the pattern. Patterns shorter than 3 characters show every
 * other node. Search settings from preferences can hide fields, relationship fields or metadata
 * nodes. Nodes that cannot be searched inside are matched on their search key, ignoring case. All
 * others are handed to PatternBackgroundFilter.
 */
package com.raldefen.realfire.internal.view.explorer;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.PatternBackgroundFilter;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.view.explorer.model.ExplorerBase;
import com.raldefen.realfire.internal.view.explorer.model.ExplorerChildField;
import com.raldefen.realfire.internal.view.explorer.model.ExplorerConnection;
import com.raldefen.realfire.internal.view.explorer.model.ExplorerField;
import com.raldefen.realfire.internal.view.explorer.model.ExplorerMetadataBase;
import com.raldefen.realfire.internal.view.explorer.model.ExplorerParentField;
import com.raldefen.realfire.internal.view.explorer.model.ExplorerSearchSettings;
import com.raldefen.realfire.ui.preferences.Preferences;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.viewers.Viewer;

public class ExplorerPatternFilter extends PatternBackgroundFilter {
    private String lowerPattern;
    private ExplorerSearchSettings searchSettings = new ExplorerSearchSettings();

    @Override
    public void setPattern(String pattern) {
        // A null or blank pattern becomes "", so the length checks below never see null. The
        // settings are reloaded on each call, so a preference change applies the next time the
        // pattern is set.
        lowerPattern = Dtils.isBlank(pattern) ? "" : pattern.toLowerCase();
        searchSettings = Preferences.getExplorerSearchSettings();
        super.setPattern(pattern);
    }

    @Override
    public boolean isElementVisible(Viewer viewer, Object element) {
        if (element instanceof ExplorerConnection) {
            SalesforceConnection connection = ((ExplorerConnection) element).getConnection();
            return connection.isConnected();
        }
        // For example, "ac" shows everything, while "acc" starts filtering.
        if (lowerPattern.length() < 3) { return true; }
        if (element instanceof ExplorerField && !searchSettings.isSearchFields()) { return false; }
        if ((element instanceof ExplorerParentField || element instanceof ExplorerChildField) && !searchSettings.isSearchRels()) { return false; }
        if (element instanceof ExplorerMetadataBase && !searchSettings.isSearchMetadata()) { return false; }

        if (!((ExplorerBase) element).canSearchInside()) {
            // A node that cannot be searched inside is decided by its own key and is not checked
            // through the superclass.
            return matchesSearchKey(element);
        } else {
            return super.isElementVisible(viewer, element);
        }
    }

    private boolean matchesSearchKey(Object ele) {
        if (lowerPattern.length() < 3) { return false; }
        if (ele instanceof ExplorerConnection && !((ExplorerConnection) ele).getConnection().isConnected()) { return false; }
        String label = ((ExplorerBase) ele).getSearchKey();
        boolean match = false;
        if (label != null) {
            // For example, the key "Account" matches the pattern "cou". A null key never matches.
            match = StringUtils.containsIgnoreCase(label, lowerPattern);
        }
        return match;
    }

    protected boolean isLeafMatch(Viewer viewer, Object element) {
        // Leaf matches use the same key test, so a pattern under 3 characters never matches a
        // leaf.
        return matchesSearchKey(element);
    }

}
