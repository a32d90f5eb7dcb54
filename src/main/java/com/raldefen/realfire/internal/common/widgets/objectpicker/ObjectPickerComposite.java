/*
 * Lets the user pick Salesforce objects from a checkable tree whose contents are narrowed by
 * category check boxes. The constructor first loads object summaries from the connection, keeping
 * those that pass the options' predicate and sorting them by UI label. It then builds the tree
 * from the options, creates the buttons, restores their states from the JSON preference
 * "objectPicker.preferences", and applies the filter. Every change goes through applyFilter.
 * applyFilter saves the current check box states back to preferences, then keeps each object that
 * matches any enabled category: a shown object type, the "others" types, a favorite for this
 * connection, or a name recorded by ObjectPickerSelectionStore.
 */
package com.raldefen.realfire.internal.common.widgets.objectpicker;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.sfdc.model.ObjectType;
import com.raldefen.realfire.internal.common.widgets.CheckableFilterTree;
import com.raldefen.realfire.internal.common.widgets.CheckableFilterTreeConfig;
import com.raldefen.realfire.internal.common.widgets.DisposableComposite;
import com.raldefen.realfire.internal.common.widgets.objectpicker.model.ObjectPickerPrefs;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.SobjectSummary;
import com.raldefen.realfire.internal.favorite.FavoritesManager;
import com.raldefen.realfire.internal.favorite.model.FavoriteType;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.ui.preferences.Preferences;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class ObjectPickerComposite extends DisposableComposite {
    private SalesforceConnection connection;
    /**
     * The connection's objects after the options' predicate, sorted by label. Category filtering
     * works on this list and only changes what the tree shows.
     */
    private List<SobjectSummary> sobjects;
    private ObjectPickerOptions options;
    private CheckableFilterTree<SobjectSummary> table;
    private Button favoritesButton;
    private Button recentsButton;
    private Button standardDataButton;
    private Button customDataButton;
    private Button customSettingsButton;
    private Button othersButton;
    private Button metadataButton;
    private Button customMetadataButton;
    private Button refreshButton;

    public ObjectPickerComposite(Composite parent, SalesforceConnection connection, ObjectPickerOptions options) {
        super(parent);
        this.connection = connection;
        this.options = options;
        // Needs connection and options assigned first, and must run before applyFilter reads the
        // list.
        loadSobjects();

        CheckableFilterTreeConfig<SobjectSummary> config = new CheckableFilterTreeConfig<>();
        // Objects from the options start out selected in the tree.
        config.setSelection(options.getSobjects());
        config.setFilterable(options.isMultiSelect());
        // ObjectPickerDialog sets this to its okPressed before the composite is built.
        config.setAction(options.getDoubleClickAction());
        table = new CheckableFilterTree<>(this, config);

        Composite sobjects = new Composite(this, SWT.NONE);
        // Four columns: the label and the row of three buttons take two columns each. The next
        // four check boxes fill one row, the separator spans all four columns, and the last four
        // check boxes form a third row.
        sobjects.setLayout(new GridLayout(4, false));
        sobjects.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

        Label selectLabel = new Label(sobjects, SWT.NONE);
        selectLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
        selectLabel.setText("Select kind of Objects to show in the list");

        Composite sobjectsButtons = new Composite(sobjects, SWT.NONE);
        sobjectsButtons.setLayout(new GridLayout(3, false));
        sobjectsButtons.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, false, false, 2, 1));

        Button showAllButton = new Button(sobjectsButtons, SWT.NONE);
        showAllButton.setText("Show All");
        showAllButton.addSelectionListener(UiUtils.createSelectionAdapter(e -> showAll()));

        Button hideAllButton = new Button(sobjectsButtons, SWT.NONE);
        hideAllButton.setText("Hide All");
        hideAllButton.addSelectionListener(UiUtils.createSelectionAdapter(e -> hideAll()));

        refreshButton = new Button(sobjectsButtons, SWT.NONE);
        refreshButton.setText("Refresh List");
        refreshButton.addSelectionListener(UiUtils.createSelectionAdapter(e -> refreshSobjects()));

        favoritesButton = new Button(sobjects, SWT.CHECK);
        favoritesButton.setText("Favorites");
        favoritesButton.addSelectionListener(UiUtils.createSelectionAdapter(e -> applyFilter()));

        recentsButton = new Button(sobjects, SWT.CHECK);
        recentsButton.setText("Recents");
        recentsButton.addSelectionListener(UiUtils.createSelectionAdapter(e -> applyFilter()));

        standardDataButton = new Button(sobjects, SWT.CHECK);
        standardDataButton.setText("Standard Data");
        standardDataButton.addSelectionListener(UiUtils.createSelectionAdapter(e -> applyFilter()));

        customDataButton = new Button(sobjects, SWT.CHECK);
        customDataButton.setText("Custom Data");
        customDataButton.addSelectionListener(UiUtils.createSelectionAdapter(e -> applyFilter()));

        new Label(sobjects, SWT.SEPARATOR|SWT.HORIZONTAL).setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 4, 1));

        customSettingsButton = new Button(sobjects, SWT.CHECK);
        customSettingsButton.setText("Custom Settings");
        customSettingsButton.addSelectionListener(UiUtils.createSelectionAdapter(e -> applyFilter()));

        customMetadataButton = new Button(sobjects, SWT.CHECK);
        customMetadataButton.setText("Custom Metadata");
        customMetadataButton.addSelectionListener(UiUtils.createSelectionAdapter(e -> applyFilter()));

        metadataButton = new Button(sobjects, SWT.CHECK);
        metadataButton.setText("Metadata");
        metadataButton.addSelectionListener(UiUtils.createSelectionAdapter(e -> applyFilter()));

        othersButton = new Button(sobjects, SWT.CHECK);
        othersButton.setText("Others");
        othersButton.addSelectionListener(UiUtils.createSelectionAdapter(e -> applyFilter()));

        // The preferences can only be loaded once every check box exists. The filter is applied
        // afterwards so that the first list reflects the restored states; it also writes those
        // states straight back.
        loadPreferences();
        applyFilter();
    }

    private void loadSobjects() {
       // refreshSobjects calls getSobjectsList(true) first and then this method, which reads with
       // false. A null predicate keeps every object.
       this.sobjects = connection.getSobjectsList(false).getSobjects()
               .stream()
               .filter(s-> options.getFilter() == null ? true : options.getFilter().test(s))
               .sorted(TypeUtils.compare(s->s.getUILabel()))
               .collect(Collectors.toList());
    }


    private void loadPreferences() {
        ObjectPickerPrefs prefs = Preferences.getJson("objectPicker.preferences", ObjectPickerPrefs.class);
        // "Others", "Favorites" and "Recents" come from their own flags. Each type box is checked
        // when its ObjectType is in the saved list of shown types.
        othersButton.setSelection(prefs.isShowAllOthers());

        favoritesButton.setSelection(prefs.isShowFavorites());
        recentsButton.setSelection(prefs.isShowRecents());
        customDataButton.setSelection(prefs.getShownObjectTypes().contains(ObjectType.custom_data));
        customMetadataButton.setSelection(prefs.getShownObjectTypes().contains(ObjectType.custom_metadata));
        customSettingsButton.setSelection(prefs.getShownObjectTypes().contains(ObjectType.custom_settings));
        metadataButton.setSelection(prefs.getShownObjectTypes().contains(ObjectType.metadata));
        standardDataButton.setSelection(prefs.getShownObjectTypes().contains(ObjectType.standard_data));
    }

    /**
     * Writes the preference on every filter change, so the states persist even if the dialog is
     * later cancelled. The returned object is the snapshot that filteredSobjects matches against.
     */
    private ObjectPickerPrefs savePreferences() {
        ObjectPickerPrefs prefs = new ObjectPickerPrefs();
        prefs.setShowAllOthers(othersButton.getSelection());
        prefs.setShowFavorites(favoritesButton.getSelection());
        prefs.setShowRecents(recentsButton.getSelection());
        List<ObjectType> types = new ArrayList<>();
        if(customDataButton.getSelection()) {
            types.add(ObjectType.custom_data);
        }

        if(customMetadataButton.getSelection()) {
            types.add(ObjectType.custom_metadata);
        }

        if(customSettingsButton.getSelection()) {
            types.add(ObjectType.custom_settings);
        }

        if(metadataButton.getSelection()) {
            types.add(ObjectType.metadata);
        }

        if(standardDataButton.getSelection()) {
            types.add(ObjectType.standard_data);
        }

        prefs.setShownObjectTypes(types);
        Preferences.setJson("objectPicker.preferences", prefs);
        return prefs;
    }

    private void refreshSobjects() {
        // The connection's list is reloaded under a progress display, then the local list is
        // rebuilt and refiltered.
        UiUtils.runWithProgress("Refrshing Objects List...", -1, monitor -> {connection.getSobjectsList(true);});
        loadSobjects();
        applyFilter();
    }

    private void hideAll() {
        // Both lists cover all eight check boxes but not the three push buttons.
        UiUtils.deselectButtons(othersButton, customDataButton, customMetadataButton, customSettingsButton, favoritesButton,
                metadataButton, recentsButton, standardDataButton);
        applyFilter();
    }

    private void showAll() {
        UiUtils.selectButtons(othersButton, customDataButton, customMetadataButton, customSettingsButton, favoritesButton,
                metadataButton, recentsButton, standardDataButton);
        applyFilter();
    }

    private void applyFilter() {
        // Construction, every check box, Show All, Hide All and Refresh all end here.
        table.setItems(filteredSobjects());
    }

    private List<SobjectSummary> filteredSobjects() {
        ObjectPickerPrefs prefs = savePreferences();
        return sobjects.stream()
                .filter(s->matches(prefs, s))
                .collect(Collectors.toList());
    }

    /**
     * The categories are combined with OR, and the first one that matches returns true. For
     * example, a custom object whose type box is unchecked is still shown when Favorites is
     * checked and the object is a favorite. With every box unchecked, no object matches and the
     * tree is empty.
     */
    private boolean matches(ObjectPickerPrefs prefs, SobjectSummary sobject) {
        // check type match first
        if (prefs.getShownObjectTypes().contains(sobject.getObjectType())) {
            return true;
        }

        // check others
        if (prefs.isShowAllOthers() && prefs.getAllOtherObjectTypes().contains(sobject.getObjectType())) {
            return true;
        }

        // check if favorite
        if (prefs.isShowFavorites() && FavoritesManager.INSTANCE.isFavorite(connection.getConfigId(), FavoriteType.sobject,
                sobject.getName())) {
            return true;
        }

        // check if selected recently
        if (prefs.isShowRecents() && ObjectPickerSelectionStore.INSTANCE.isSelected(sobject)) {
            return true;
        }

        return false;
    }

    public List<SobjectSummary> getSelected() {
        return table.getSelectedItems();
    }


}
