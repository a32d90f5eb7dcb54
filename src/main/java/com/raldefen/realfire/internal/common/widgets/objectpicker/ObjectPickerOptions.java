/*
 * Holds mutable settings for ObjectPickerDialog and ObjectPickerComposite, set through chaining
 * setters. The initial selection, object predicate, multi-select flag, double-click action,
 * empty-selection allowance and maximum count are stored exactly as given. The title and message
 * getters substitute defaults, chosen by the multi-select flag, when Dtils.firstNotBlank finds the
 * set text blank.
 */
package com.raldefen.realfire.internal.common.widgets.objectpicker;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.connection.model.SobjectSummary;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public class ObjectPickerOptions {
    private String title;
    private String message;
    /**
     * Starts as an empty list and is passed to the tree as its initial selection.
     */
    private List<SobjectSummary> sobjects = new ArrayList<>();
    /**
     * A null predicate makes ObjectPickerComposite keep every object.
     */
    private Predicate<SobjectSummary> filter;
    private boolean multiSelect;
    private Runnable doubleClickAction;
    private boolean allowEmpty;
    /**
     * The default 0 means no limit, because the dialog only enforces positive values.
     */
    private int maxSelection;

    public List<SobjectSummary> getSobjects() {
        return sobjects;
    }

    public ObjectPickerOptions setSobjects(List<SobjectSummary> sobjects) {
        this.sobjects = sobjects;
        return this;
    }

    /**
     * Another name for setSobjects: the objects given here become the initial selection.
     */
    public ObjectPickerOptions setSelected(List<SobjectSummary> sobjects) {
        return setSobjects(sobjects);
    }

    public Predicate<SobjectSummary> getFilter() {
        return filter;
    }

    public ObjectPickerOptions setFilter(Predicate<SobjectSummary> filter) {
        this.filter = filter;
        return this;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public ObjectPickerOptions setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
        return this;
    }

    public String getTitle() {
        // The default is chosen on each call. For example, with no title set and multiSelect true,
        // this returns "Select Objects", even if multiSelect was changed after setTitle.
        return Dtils.firstNotBlank(title, multiSelect ? "Select Objects" : "Select Object");
    }

    public ObjectPickerOptions setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getMessage() {
        // Only the single-select default mentions that a double click also selects.
        return Dtils.firstNotBlank(message, multiSelect ?  "Select one or more Objects and click Ok"
                : "Select an Object and click Ok. You can also just double click on an Object to select it.");
    }

    public ObjectPickerOptions setMessage(String message) {
        this.message = message;
        return this;
    }

    public Runnable getDoubleClickAction() {
        return doubleClickAction;
    }

    public ObjectPickerOptions setDoubleClickAction(Runnable doubleClickAction) {
        this.doubleClickAction = doubleClickAction;
        return this;
    }

    public boolean isAllowEmpty() {
        return allowEmpty;
    }

    public ObjectPickerOptions setAllowEmpty(boolean allowEmpty) {
        this.allowEmpty = allowEmpty;
        return this;
    }

    public int getMaxSelection() {
        return maxSelection;
    }

    public ObjectPickerOptions setMaxSelection(int maxSelection) {
        this.maxSelection = maxSelection;
        return this;
    }
}
