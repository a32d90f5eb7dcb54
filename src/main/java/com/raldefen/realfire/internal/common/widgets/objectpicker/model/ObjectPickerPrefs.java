/*
 * Holds the display preferences of an object picker as a bean that can be serialized to JSON.
 * Three flags switch favorites, recents and all other types on or off, and a list names the object
 * types to show. Each setter returns the same instance, so calls can be chained.
 * getAllOtherObjectTypes reads no state and always returns the same fixed set of types.
 */
package com.raldefen.realfire.internal.common.widgets.objectpicker.model;

import com.raldefen.common.core.json.JsonSerializable;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.model.ObjectType;

import java.util.List;

public class ObjectPickerPrefs implements JsonSerializable {

    private boolean showFavorites = true;
    private boolean showRecents = true;
    private boolean showAllOthers = false;

    /**
     * Defaults to custom and standard data. The setter replaces this reference and the getter
     * returns the stored list itself, so callers share one list.
     */
    private List<ObjectType> shownObjectTypes = Dtils.listOf(ObjectType.custom_data, ObjectType.standard_data);

    public boolean isShowFavorites() {
        return showFavorites;
    }

    public ObjectPickerPrefs setShowFavorites(boolean showFavorites) {
        this.showFavorites = showFavorites;
        return this;
    }

    public boolean isShowRecents() {
        return showRecents;
    }

    public ObjectPickerPrefs setShowRecents(boolean showRecents) {
        this.showRecents = showRecents;
        return this;
    }

    public List<ObjectType> getShownObjectTypes() {
        return shownObjectTypes;
    }

    public ObjectPickerPrefs setShownObjectTypes(List<ObjectType> shownObjectTypes) {
        this.shownObjectTypes = shownObjectTypes;
        return this;
    }

    public boolean isShowAllOthers() {
        return showAllOthers;
    }

    public ObjectPickerPrefs setShowAllOthers(boolean showAllOthers) {
        this.showAllOthers = showAllOthers;
        return this;
    }

    /**
     * Builds a new list on every call and does not look at showAllOthers; the caller decides
     * whether to use it.
     */
    public List<ObjectType> getAllOtherObjectTypes() {
        return Dtils.listOf(
                ObjectType.data_category,
                ObjectType.feed,
                ObjectType.history,
                ObjectType.knowledge_article,
                ObjectType.localization,
                ObjectType.sharing,
                ObjectType.stats,
                ObjectType.tag
        );
    }
}
