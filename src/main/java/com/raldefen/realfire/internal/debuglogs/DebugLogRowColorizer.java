/*
 * Chooses a background color and a style name for a debug log row. Error rows always get the error
 * color or error style. Otherwise both methods return null unless userDebugOnly is set, in which
 * case user-debug rows get their own marking and every other row is marked by its event type's
 * category. apply delegates to rowColor, so the colorizer can be passed wherever a Function is
 * expected.
 */
package com.raldefen.realfire.internal.debuglogs;

import com.raldefen.realfire.internal.debuglogs.model.DebugLogEntry;
import com.raldefen.realfire.ui.UIResources;

import java.util.function.Function;

import org.eclipse.swt.graphics.Color;

public class DebugLogRowColorizer implements Function<DebugLogEntry, Color> {
    private boolean userDebugOnly;

    public Color rowColor(DebugLogEntry o) {
        if (o.isError()) {
            return UIResources.getColor("#FFD2D2");
        }

        // When userDebugOnly is off, only error rows are colored.
        if (!getUserDebugOnly()) {
            return null;
        }

        if (o.isUserDebug()) {
            return UIResources.getColor("#a5d3f6");
        }
        // The category supplies its own color string, which is resolved the same way as the fixed
        // colors above.
        return UIResources.getColor(o.getEventType().getCategory().getColor());
    }

    public boolean getUserDebugOnly() {
        return userDebugOnly;
    }

    public DebugLogRowColorizer setUserDebugOnly(boolean userDebugOnly) {
        this.userDebugOnly = userDebugOnly;
        return this;
    }

    public String rowStyle(DebugLogEntry element) {
        if (element.isError()) {
            return "REALFIRE_ERROR_ROW";
        }

        if (!getUserDebugOnly()) {
            return null;
        }

        if (element.isUserDebug()) {
            return "ENTRY_USER_DEBUG";
        }
        // The style name is built from the category's string form, e.g. a category printing as X
        // gives "ENTRY_X".
        return "ENTRY_" + element.getEventType().getCategory();
    }

    @Override
    public Color apply(DebugLogEntry o) {
        return rowColor(o);
    }
}
