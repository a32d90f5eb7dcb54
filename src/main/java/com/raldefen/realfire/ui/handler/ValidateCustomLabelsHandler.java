/*
 * Checks the labels of the active custom labels editor and adds a warning marker for each label
 * with an empty default value or a gap in its translations. validateCustomLabels first clears the
 * existing "Translations" markers for the connection's config user and then walks every component
 * in the group. logWarning creates each marker under that same "Translations" type.
 */
package com.raldefen.realfire.ui.handler;

import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.ui.editor.customlabels.CustomLabelsEditor;
import com.raldefen.realfire.ui.model.Component;
import com.raldefen.realfire.ui.model.ComponentGroup;
import com.raldefen.realfire.ui.model.CustomLabel;
import com.raldefen.realfire.ui.model.Translations;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.resources.IMarker;

public class ValidateCustomLabelsHandler extends RfeHandler {
    public void execute(RfeExecutionEvent event) {
        var editor = UiUtils.getActiveEditor();
        // When any other editor is active, or none, the command does nothing.
        if (editor instanceof CustomLabelsEditor) {
            var group = ((CustomLabelsEditor) editor).getGroup();
            validateCustomLabels(group);
        }
    }

    public void validateCustomLabels(ComponentGroup group) {
        // Clearing first means a rerun replaces the old warnings instead of adding to them.
        UiUtils.clearProblemMarkers(group.getConnection().getConfigUsername(), "Translations");

        for (var c : group.getComponents()) {
            // Every component is cast to CustomLabel, so a component of any other type fails here.
            var customlabel = (CustomLabel) c;

            if (StringUtils.isEmpty(customlabel.getValue())) {
                logWarning(c, "Default value missing for key " + customlabel.getFullName());
            }

            boolean missingValue = false;
            // The map is read again for each label; a null map means no translation warning is
            // given at all.
            Map<String, Translations> map = (Map<String, Translations>) group.getAttribute("Translations");
            if (map != null) {
                for (var key : map.keySet()) {
                    var translations = (Translations) map.get(key);
                    var ct = translations.getCustomLabelTranslation(customlabel.getFullName());
                    // One absent or empty translation in any language is enough, and the loop stops
                    // there. A label can get both warnings.
                    if (ct == null || StringUtils.isEmpty(ct.getLabel())) {
                        missingValue = true;
                        break;
                    }
                }
            }

            if (missingValue) {
                // One warning per label, however many languages lack it: with de and fr both
                // missing, it is still logged once.
                logWarning(c, "Some Translations are missing for key " + customlabel.getFullName());
            }
        }
    }

    public void logWarning(Component component, String message) {
        UiUtils.createProblemMarker(component, "Translations", IMarker.SEVERITY_WARNING, message);
    }
}
