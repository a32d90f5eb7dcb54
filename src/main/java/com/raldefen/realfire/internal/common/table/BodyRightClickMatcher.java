/*
 * Decides whether a mouse press should open the body context menu. A press passes only if it comes
 * from button 3 and its region labels are absent or include the body region.
 */
package com.raldefen.realfire.internal.common.table;

import org.eclipse.nebula.widgets.nattable.NatTable;
import org.eclipse.nebula.widgets.nattable.grid.GridRegion;
import org.eclipse.nebula.widgets.nattable.layer.LabelStack;
import org.eclipse.nebula.widgets.nattable.ui.matcher.MouseEventMatcher;
import org.eclipse.swt.events.MouseEvent;

class BodyRightClickMatcher extends MouseEventMatcher {

    final BodyMenuConfiguration owner;

    BodyRightClickMatcher(BodyMenuConfiguration owner, int stateMask, String region, int button) {
        super(stateMask, region, button);
        
        this.owner = owner;
    }

    @Override
    public boolean matches(NatTable natTable, MouseEvent event, LabelStack regionLabels) {
        // The state mask, region and button given to the constructor are not consulted here,
        // because matches is overridden without calling super.
        if (event.button != 3) {
            return false;
        }

        // A null label stack counts as a match, so presses with no known region still open the
        // menu.
        if (regionLabels == null || regionLabels.getLabels().contains(GridRegion.BODY)) {
            return true;
        }
        
        return false;
    }

}
