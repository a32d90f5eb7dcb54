/*
 * Builds named, ready-made DatatableFilter lists for the field, object, profile/permset and diff
 * tables. Each filter holds one or more DatatableFilterItems that FilterMatcher applies together,
 * so a row must pass every item of the chosen preset. Each list method builds its filters from
 * constants in a fresh list per call. The single instance is created when the class initializes,
 * and its constructor is where the license check and the workspace read happen.
 */
package com.raldefen.realfire.internal.common.datatable.filter;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.datatable.filter.model.DatatableFilter;
import com.raldefen.realfire.internal.common.datatable.filter.model.DatatableFilterItem;
import com.raldefen.realfire.internal.common.datatable.filter.model.DatatableFilters;
import com.raldefen.realfire.internal.license.LicenseService;
import com.raldefen.realfire.internal.workspace.WorkspaceManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Singleton that provides common filter presets.
 */
public class FilterPresets {

    /**
     * Created eagerly during class initialization, so the license check and the filters-file read
     * in the constructor happen once, the first time the class is used.
     */
    public static final FilterPresets INSTANCE = new FilterPresets();

    private WorkspaceManager workspace = WorkspaceManager.instance;
    /**
     * Starts as an empty container; in the paid edition the constructor replaces it with what the
     * workspace reads from its datatable filters file.
     */
    private DatatableFilters filters = new DatatableFilters();

    private FilterPresets() {
        // Only the paid edition touches the workspace file; other editions keep the empty
        // container built by the field initializer.
        if (LicenseService.instance.isPaidEdition())
            filters = workspace.readJsonOrNew(workspace.getDatatableFiltersFile(), DatatableFilters.class);
    }

    /**
     * Returns Field Filter Presets.
     */
    public List<DatatableFilter> fieldFilters() {
        // A new list and new filter objects are made on every call, so a caller may change what it
        // gets back without affecting later calls.
        List<DatatableFilter> filters = new ArrayList<>();

        // Contains matching ignores case and passes when the Type text holds any one of the item's
        // values.
        DatatableFilter boolFilter = new DatatableFilter().setName("Boolean Fields");
        boolFilter.setItems(Dtils.listOf(
                new DatatableFilterItem("Type", FilterOperator.contains, "Boolean|Checkbox")
        ));
        filters.add(boolFilter);

        DatatableFilter dateFilter = new DatatableFilter().setName("Date Fields");
        // The second item drops formula types: because contains ignores case, a Type such as
        // "Formula (Date)" passes the first item but fails the second, since it holds "formula".
        dateFilter.setItems(Dtils.listOf(
                new DatatableFilterItem("Type", FilterOperator.contains, "Date"),
                new DatatableFilterItem("Type", FilterOperator.does_not_contains, "formula")
        ));
        filters.add(dateFilter);

        DatatableFilter formulaFilter = new DatatableFilter().setName("Formula Fields");
        formulaFilter.setItems(Dtils.listOf(
                new DatatableFilterItem("Type", FilterOperator.contains, "Formula")
        ));
        filters.add(formulaFilter);

        DatatableFilter numberFilter = new DatatableFilter().setName("Number Fields");
        // Tests the Base Type column rather than Type, and like the date preset excludes any Type
        // containing formula in any case.
        numberFilter.setItems(Dtils.listOf(
                new DatatableFilterItem("Base Type", FilterOperator.contains, "Int|Integer|Double|Number|Percent|Currency"),
                new DatatableFilterItem("Type", FilterOperator.does_not_contains, "formula")
        ));
        filters.add(numberFilter);

        DatatableFilter pickListFilter = new DatatableFilter().setName("Picklist Fields");
        pickListFilter.setItems(Dtils.listOf(
                new DatatableFilterItem("Type", FilterOperator.contains, "Picklist")
        ));
        filters.add(pickListFilter);

        DatatableFilter refFilter = new DatatableFilter().setName("Reference Fields");
        refFilter.setItems(Dtils.listOf(
                new DatatableFilterItem("Type", FilterOperator.contains, "Lookup|Master/Detail")
        ));
        filters.add(refFilter);

        DatatableFilter rollupFilter = new DatatableFilter().setName("Rollup Fields");
        rollupFilter.setItems(Dtils.listOf(
                new DatatableFilterItem("Type", FilterOperator.contains, "Rollup")
        ));
        filters.add(rollupFilter);

        DatatableFilter textFilter = new DatatableFilter().setName("Text Fields");
        // Uses equals rather than contains, so Base Type must be the whole word Text ignoring
        // case; a Base Type of "Text Area" fails this item.
        textFilter.setItems(Dtils.listOf(
                new DatatableFilterItem("Base Type", FilterOperator.equals, "Text"),
                new DatatableFilterItem("Type", FilterOperator.does_not_contains, "formula")
        ));
        filters.add(textFilter);

        DatatableFilter textAreaFilter = new DatatableFilter().setName("Text Area Fields");
        textAreaFilter.setItems(Dtils.listOf(
                new DatatableFilterItem("Type", FilterOperator.contains, "Text Area")
        ));
        filters.add(textAreaFilter);

        // Has an empty name and no items set, unlike every other entry in this list.
        filters.add(new DatatableFilter().setName(""));

        DatatableFilter customFieldFilter = new DatatableFilter().setName("Custom Fields");
        // Custom Field is compared as text, so the text form of the row value must be "true" or
        // "false", ignoring case, for this and the next preset to match.
        customFieldFilter.setItems(Dtils.listOf(
                new DatatableFilterItem("Custom Field", FilterOperator.equals, "true")
        ));
        filters.add(customFieldFilter);

        DatatableFilter standardFieldFilter = new DatatableFilter().setName("Standard Fields");
        standardFieldFilter.setItems(Dtils.listOf(
                new DatatableFilterItem("Custom Field", FilterOperator.equals, "false")
        ));
        filters.add(standardFieldFilter);

        DatatableFilter exclSyFieldFilter = new DatatableFilter().setName("All except System Fields");
        // With not_equals the row is dropped when its Name equals, ignoring case, any one of the
        // item's values, and kept otherwise, including when exactly one side is blank.
        exclSyFieldFilter.setItems(Dtils.listOf(
                new DatatableFilterItem("Name", FilterOperator.not_equals, "CreatedById|LastModifiedById|CreatedDate|LastModifiedDate|SystemModstamp|ConnectionReceivedId|ConnectionSentId|IsDeleted|MasterRecordId|LastActivityDate|SetupOwnerId|LastReferencedDate|LastViewedDate")
        ));
        filters.add(exclSyFieldFilter);

        return filters;
    }

    /**
     * Returns Object Filter Presets.
     */
    public List<DatatableFilter> objectFilters() {
        List<DatatableFilter> filters = new ArrayList<>();

        DatatableFilter favFilter = new DatatableFilter().setName("Favorite Objects");
        favFilter.setItems(Dtils.listOf(
                new DatatableFilterItem("Favorite", FilterOperator.equals, "true")
        ));
        filters.add(favFilter);

        DatatableFilter customFilter = new DatatableFilter().setName("Custom Objects");
        // Type containing Custom, ignoring case, marks a custom object; the next preset uses
        // does_not_contains, the exact negation, so every row falls in exactly one of the two.
        customFilter.setItems(Dtils.listOf(
                new DatatableFilterItem("Type", FilterOperator.contains, "Custom")
        ));
        filters.add(customFilter);

        DatatableFilter stdFilter = new DatatableFilter().setName("Standard Objects");
        stdFilter.setItems(Dtils.listOf(
                new DatatableFilterItem("Type", FilterOperator.does_not_contains, "Custom")
        ));
        filters.add(stdFilter);

        DatatableFilter stdDataFilter = new DatatableFilter().setName("Standard Data Objects");
        // Presets here may overlap: a row whose Type is "Standard Data" also passes Standard
        // Objects, because that text does not contain custom.
        stdDataFilter.setItems(Dtils.listOf(
                new DatatableFilterItem("Type", FilterOperator.contains, "Standard Data")
        ));
        filters.add(stdDataFilter);

        return filters;
    }


    /**
     * Returns Profile/Permset Filter Presets.
     */
    public List<DatatableFilter> profileFilters() {
        List<DatatableFilter> filters = new ArrayList<>();

        // Profile and Permset use equals, so the Type must match the whole word ignoring case.
        DatatableFilter profileFilter = new DatatableFilter().setName("Profiles");
        profileFilter.setItems(Dtils.listOf(
                new DatatableFilterItem("Type", FilterOperator.equals, "Profile")
        ));
        filters.add(profileFilter);

        DatatableFilter permsetFilter = new DatatableFilter().setName("Permsets");
        permsetFilter.setItems(Dtils.listOf(
                new DatatableFilterItem("Type", FilterOperator.equals, "Permset")
        ));
        filters.add(permsetFilter);

        DatatableFilter stdProflFilter = new DatatableFilter().setName("Standard Profiles");
        // Each narrower preset pairs the Type test with a second item, and the row must pass both.
        stdProflFilter.setItems(Dtils.listOf(
                new DatatableFilterItem("Type", FilterOperator.equals, "Profile"),
                new DatatableFilterItem("Custom", FilterOperator.equals, "false")
        ));
        filters.add(stdProflFilter);

        DatatableFilter customProflFilter = new DatatableFilter().setName("Custom Profiles");
        customProflFilter.setItems(Dtils.listOf(
                new DatatableFilterItem("Type", FilterOperator.equals, "Profile"),
                new DatatableFilterItem("Custom", FilterOperator.equals, "true")
        ));
        filters.add(customProflFilter);

        DatatableFilter asnProflFilter = new DatatableFilter().setName("Assigned Profiles");
        asnProflFilter.setItems(Dtils.listOf(
                new DatatableFilterItem("Type", FilterOperator.equals, "Profile"),
                new DatatableFilterItem("Assigned Users", FilterOperator.greater_than, "0")
        ));
        filters.add(asnProflFilter);

        DatatableFilter unasnProflFilter = new DatatableFilter().setName("Unassigned Profiles");
        // Unassigned uses equals, a text comparison, so the text form of the row value must be
        // exactly "0"; a text form such as "0.0" would not match.
        unasnProflFilter.setItems(Dtils.listOf(
                new DatatableFilterItem("Type", FilterOperator.equals, "Profile"),
                new DatatableFilterItem("Assigned Users", FilterOperator.equals, "0")
        ));
        filters.add(unasnProflFilter);

        DatatableFilter asnPrmstFilter = new DatatableFilter().setName("Assigned Permsets");
        // Same pairing as the profile presets, with Type fixed to Permset.
        asnPrmstFilter.setItems(Dtils.listOf(
                new DatatableFilterItem("Type", FilterOperator.equals, "Permset"),
                new DatatableFilterItem("Assigned Users", FilterOperator.greater_than, "0")
        ));
        filters.add(asnPrmstFilter);

        DatatableFilter unasnPrmstFilter = new DatatableFilter().setName("Unassigned Permsets");
        unasnPrmstFilter.setItems(Dtils.listOf(
                new DatatableFilterItem("Type", FilterOperator.equals, "Permset"),
                new DatatableFilterItem("Assigned Users", FilterOperator.equals, "0")
        ));
        filters.add(unasnPrmstFilter);

        return filters;
    }

    /**
     * Returns Diff Record Filter Presets.
     */
    public List<DatatableFilter> diffFilters() {
        // Each preset matches one value of the Diff column as whole text ignoring case, so the
        // column must render exactly these words, including the underscore in not_calculated.
        List<DatatableFilter> filters = new ArrayList<>();

        DatatableFilter addedFilter = new DatatableFilter().setName("Added");
        addedFilter.setItems(Dtils.listOf(
                new DatatableFilterItem("Diff", FilterOperator.equals, "added")
        ));
        filters.add(addedFilter);

        DatatableFilter modifiedFilter = new DatatableFilter().setName("Modified");
        modifiedFilter.setItems(Dtils.listOf(
                new DatatableFilterItem("Diff", FilterOperator.equals, "modified")
        ));
        filters.add(modifiedFilter);

        DatatableFilter deletedFilter = new DatatableFilter().setName("Deleted");
        deletedFilter.setItems(Dtils.listOf(
                new DatatableFilterItem("Diff", FilterOperator.equals, "deleted")
        ));
        filters.add(deletedFilter);

        DatatableFilter sameFilter = new DatatableFilter().setName("Same");
        sameFilter.setItems(Dtils.listOf(
                new DatatableFilterItem("Diff", FilterOperator.equals, "same")
        ));
        filters.add(sameFilter);

        DatatableFilter notCalFilter = new DatatableFilter().setName("Not Calculated");
        notCalFilter.setItems(Dtils.listOf(
                new DatatableFilterItem("Diff", FilterOperator.equals, "not_calculated")
        ));
        filters.add(notCalFilter);

        return filters;
    }
}
