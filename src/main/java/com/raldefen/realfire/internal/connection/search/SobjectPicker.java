/*
 * Composite widget with a search box and a read-only combo for choosing one sObject from a summary
 * list. The constructor resolves the preselected name, then builds the widgets and fills the
 * combo. Typing in the search box starts an SobjectSearchJob, which filters by label in the
 * background and hands the matches back on the UI thread to setFilteredObjects. That method
 * applies the filter for the data operation, sorts the list by label, and restores the stored
 * selection. Every change of selection goes through select, which keeps the field, the consumer
 * and the combo in step.
 */
package com.raldefen.realfire.internal.connection.search;

import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.internal.common.DebouncedText;
import com.raldefen.realfire.internal.common.SobjectContentProvider;
import com.raldefen.realfire.internal.connection.DataOperation;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.SobjectSummary;

import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class SobjectPicker extends Composite
{
    /**
     * Full unfiltered list that every search starts from; reload replaces it.
     */
    private List<SobjectSummary> summaries;
    /**
     * The picker's own record of the choice, applied to the combo again after each refilter so
     * that narrowing the list does not drop it.
     */
    private SobjectSummary selected;
    private Text searchBox;
    ComboViewer viewer;
    private Consumer<SobjectSummary> selectionListener;
    /**
     * Null means no filtering by operation.
     */
    private DataOperation filterType;

    public SobjectPicker(Composite parent, DataOperation filterType, List<SobjectSummary> summaries, String selectedSobject, Consumer<SobjectSummary> selectionListener)
    {
        super(parent, SWT.NONE);

        this.filterType = filterType;
        this.selectionListener = selectionListener;
        // A null list becomes empty, so later streams and searches need no null checks.
        this.summaries = UiUtils.nullToEmptyList(summaries);
        this.selected = findByName(this.summaries, selectedSobject);

        // Notifies the consumer of a preselected object right away, while viewer is still null, so
        // the consumer must not call getSelection here.
        if (selected != null) selectionListener.accept(selected);

        GridLayout sobjectCompositeLayout = new GridLayout(2, false);
        sobjectCompositeLayout.marginWidth = 0;
        sobjectCompositeLayout.marginHeight = 0;
        setLayout(sobjectCompositeLayout);

        SobjectLabelProvider labelProvider = new SobjectLabelProvider(this);

        // Searches run against the full summaries list, not against what the combo currently
        // shows.
        searchBox = new DebouncedText(this, (filterText) -> searchObjects(filterText));
        searchBox.setMessage("Search Objects");
        GridData searchBoxLayoutData = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
        searchBoxLayoutData.widthHint = 115;
        searchBox.setLayoutData(searchBoxLayoutData);

        viewer = new ComboViewer(this, SWT.READ_ONLY);
        viewer.setContentProvider(new SobjectContentProvider());
        viewer.setLabelProvider(labelProvider);

        Combo comboBox = viewer.getCombo();
        comboBox.addSelectionListener(new PickerSelectionListener(this));
        GridData comboLayoutData = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
        comboBox.setLayoutData(comboLayoutData);

        // Fills the combo with the operation-filtered list and selects the preselected object, if
        // any.
        setFilteredObjects(this.summaries);
    }

    private void searchObjects(String filterText)
    {
        // The callback runs on the UI thread and goes through setFilteredObjects, so the operation
        // filter and sorting apply to search results too.
        SobjectSearchJob searchJob = new SobjectSearchJob(summaries, filterText, t -> setFilteredObjects(t));
        UiUtils.runJob(searchJob);
    }

    @Override
    protected void checkSubclass()
    {
    }

    public void setFilteredObjects(List<SobjectSummary> objects)
    {
        if (filterType == null) {
            populateCombo(objects);
        }
        else
        {
            Predicate<SobjectSummary> objectPredicate = null;
            switch (filterType) {
                case delete:
                    // Custom metadata objects stay in the list even when not deletable. For
                    // example, with insert, an object that is not creatable but is custom metadata
                    // is kept.
                    objectPredicate = p -> p.isDeletable() || p.isCustomMetadataObject();
                    break;
                case export:
                case export_all:
                    objectPredicate = p -> p.isQueryable();
                    break;
                case insert:
                    objectPredicate = p -> p.isCreateable() || p.isCustomMetadataObject();
                    break;
                case insert_update:
                    objectPredicate = p -> p.isUpdateable() || p.isCreateable() || p.isCustomMetadataObject();
                    break;
                case update:
                    objectPredicate = p -> p.isUpdateable() || p.isCustomMetadataObject();
                    break;
                default:
                    break;
            }

            // A null list, or an operation with no predicate, goes to populateCombo unfiltered;
            // populateCombo ignores null and leaves the old input in place.
            if (objectPredicate != null && objects != null) {
                populateCombo(objects.stream().filter(objectPredicate).collect(Collectors.toList()));
            }
            else {
                populateCombo(objects);
            }
        }
        // Selection comes from the stored field, not from the combo, so it is restored after the
        // input is replaced.
        viewer.setSelection(selected == null ? new StructuredSelection() : new StructuredSelection(selected));

    }

    private void populateCombo(List<SobjectSummary> objects)
    {
        if (objects == null) return;
        // Sorts a new list by label, ignoring case, so the caller's list keeps its order.
        List<SobjectSummary> sorted = objects.stream().sorted((a, b) -> a.getLabel().compareToIgnoreCase(b.getLabel()))
                .collect(Collectors.toList());
        viewer.setInput(sorted);
    }

    private SobjectSummary findByName(List<SobjectSummary> summaries, String name)
    {
        if (summaries == null || name == null) return null;

        // Matches names ignoring case; if several match, findAny may return any of them.
        Optional<SobjectSummary> found = summaries.stream().filter(s -> s.getName().equalsIgnoreCase(name)).findAny();

        return found.orElseGet(() -> null);
    }

    public void selectByName(String objectName)
    {
        // An unknown name resolves to null and clears the selection.
        select(findByName(this.summaries, objectName));
    }

    public void select(SobjectSummary sobject)
    {
        this.selected = sobject;
        // The consumer is called even for null, so it must accept a cleared selection.
        if (selectionListener != null) selectionListener.accept(sobject);
        viewer.setSelection(selected == null ? new StructuredSelection() : new StructuredSelection(selected));
    }

    public SobjectSummary getSelection()
    {
        // Reads the combo, not the stored field; gives null when nothing is selected.
        return (SobjectSummary) viewer.getStructuredSelection().getFirstElement();
    }

    public String getSelectedName()
    {
        return getSelection() == null ? null : getSelection().getName();
    }

    public void reload(SalesforceConnection connection)
    {
        this.summaries = connection.getSobjectsList(false).getSobjects();
        // Reruns the current search text on the new list, so the filter the user typed is kept.
        searchObjects(searchBox.getText());
    }

}
