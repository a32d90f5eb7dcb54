/*
 * Builds the comparison screen: a toolbar with a proset picker menu, an object picker and a status
 * label, above a tab folder that holds one security panel per category. The picker drives the
 * rest. Each change of selected prosets goes through onProsetsChanged into every panel and clears
 * the cached object list. Choosing objects needs prosets first, loads the merged object list in
 * the background on first use, then pushes the chosen objects into the field and object panels.
 * The status label is rewritten after each of these changes.
 */
package com.raldefen.realfire.internal.compareprosets;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.StringMap;
import com.raldefen.realfire.internal.common.ListPickerDialog;
import com.raldefen.realfire.internal.common.TitledPanel;
import com.raldefen.realfire.internal.common.widgets.ActionToolBar;
import com.raldefen.realfire.internal.common.widgets.ContentTabFolder;
import com.raldefen.realfire.internal.common.widgets.ListPickerConfig;
import com.raldefen.realfire.internal.common.widgets.MarginDisposableComposite;
import com.raldefen.realfire.internal.compareprosets.fields.FieldSecurityView;
import com.raldefen.realfire.internal.compareprosets.objects.ObjectSecurityPanel;
import com.raldefen.realfire.internal.compareprosets.objects.model.SecuritySobject;
import com.raldefen.realfire.internal.compareprosets.permissions.PermissionsPanel;
import com.raldefen.realfire.internal.compareprosets.setupentity.SetupEntitySecurityPanel;
import com.raldefen.realfire.internal.compareprosets.tabs.TabSecurityPanel;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.internal.license.check.LicenseGuard;
import com.raldefen.realfire.internal.prosetgroups.model.Proset;
import com.raldefen.realfire.internal.ui.Refresher;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.internal.usersmgmt.model.SetupEntityType;
import com.raldefen.realfire.ui.UIResources;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.widgets.Composite;

public class CompareProsetsWidget extends MarginDisposableComposite {

  private ContentTabFolder tabFolder;
  private ActionToolBar toolBar;
  /**
   * Owns the current proset selection. Its listener is wired at the end of the constructor, after
   * all panels exist.
   */
  private ProsetPicker prosetPicker = new ProsetPicker();

  private ObjectSecurityPanel objectPanel;
  
  private SetupEntitySecurityPanel apexClassPanel;
  private SetupEntitySecurityPanel apexPagePanel;
  private SetupEntitySecurityPanel namedCredentialPanel;
  private SetupEntitySecurityPanel connectedAppPanel;
  private SetupEntitySecurityPanel networkPanel;
  private SetupEntitySecurityPanel externalSocialPanel;
  private SetupEntitySecurityPanel customPermissionPanel;
  private PermissionsPanel permissionsPanel;
  private TabSecurityPanel tabPanel;

  private FieldSecurityView fieldPanel;

  /**
   * Merged, sorted objects of the selected prosets' connections. Null means not loaded yet, and it
   * is reset to null whenever the proset selection changes.
   */
  private List<SecuritySobject> allObjects;
  private List<SecuritySobject> selectedObjects = new ArrayList<>();
  private List<Proset> selectedProsets = new ArrayList<>();
  private Refresher refresher = new Refresher();

  public CompareProsetsWidget(Composite parent, List<Proset> prosets, SalesforceConnection connection,
      String sobjectName, InitialView initialView) {
    super(parent);

    // When the license guard's check fails, only a notice panel is added and the constructor
    // returns. The toolbar, tabs and panels then stay null and no picker listener is set.
    if (!LicenseGuard.instance.isRestExplorerEnabled()) {
      new TitledPanel(this, "Compaare/Manage Profiles/Permsets Security module is available in Enterprise edition");
      return;
    }

    buildToolbar(this);

    tabFolder = new ContentTabFolder(this);
    tabFolder.addTab("Objects", "object_standard.png",
        objectPanel = new ObjectSecurityPanel(tabFolder, connection));

    // A non-blank object name preloads the field view with that one object's cached details;
    // otherwise the view gets null and starts empty.
    List<SobjectDetails> sobjects =
        Dtils.isBlank(sobjectName) ? null : Dtils.listOf(connection.getCachedObjectDetails(sobjectName));
    fieldPanel = new FieldSecurityView(tabFolder, connection, sobjects, true);
    tabFolder.addTab("Fields", "field_standard.png", fieldPanel);

    tabFolder.addTab("Apex Classes", "script.png",
        apexClassPanel = new SetupEntitySecurityPanel(tabFolder, SetupEntityType.ApexClass));

    tabFolder.addTab("VF Pages", "template_obj.gif",
        apexPagePanel = new SetupEntitySecurityPanel(tabFolder, SetupEntityType.ApexPage));

    tabFolder.addTab("Custom Permissions", "configure_build_path.gif",
        customPermissionPanel = new SetupEntitySecurityPanel(tabFolder, SetupEntityType.CustomPermission));

    tabFolder.addTab("System/App Permissions", "access_restriction_attrib.gif",
        permissionsPanel = new PermissionsPanel(tabFolder));

    tabFolder.addTab("Tabs", "workspace_obj.gif",
        tabPanel = new TabSecurityPanel(tabFolder));

    tabFolder.addTab("Named Credentials", "owned_monitor_obj.gif",
        namedCredentialPanel = new SetupEntitySecurityPanel(tabFolder, SetupEntityType.NamedCredential));

    tabFolder.addTab("Connected Apps", "inew_obj.gif",
        connectedAppPanel = new SetupEntitySecurityPanel(tabFolder, SetupEntityType.ConnectedApplication));

    tabFolder.addTab("Communities", "rep_editors_view.gif",
        networkPanel = new SetupEntitySecurityPanel(tabFolder, SetupEntityType.Network));

    tabFolder.addTab("External Social Accounts", "external_browser.gif",
        externalSocialPanel = new SetupEntitySecurityPanel(tabFolder, SetupEntityType.ExternalSocialAccount));

    // Only the fields value has a case, so any other non-null view selects no tab here, while null
    // selects Objects.
    if (initialView != null) {
      switch (initialView) {
        case fields:
          tabFolder.selectTab("Fields");
      }
    } else {
      tabFolder.selectTab("Objects");
    }

    // Order matters. setListener notifies at once with the picker's initial empty list, then
    // setSelected notifies again with the given prosets, so every panel sees two updates.
    prosetPicker.setListener(this::onProsetsChanged);
    prosetPicker.setSelected(prosets);
  }

  /**
   * Fans the new selection out to all eleven panels and drops the cached object list, so the next
   * object pick reloads it for the new prosets. Already selected objects are kept.
   */
  private void onProsetsChanged(List<Proset> prosets) {
    selectedProsets = prosets;
    allObjects = null;

    objectPanel.setProsets(prosets);

    fieldPanel.setProsets(prosets);

    apexClassPanel.setSelectedProsets(prosets);
    apexPagePanel.setSelectedProsets(prosets);
    namedCredentialPanel.setSelectedProsets(prosets);
    connectedAppPanel.setSelectedProsets(prosets);
    networkPanel.setSelectedProsets(prosets);
    externalSocialPanel.setSelectedProsets(prosets);
    customPermissionPanel.setSelectedProsets(prosets);
    permissionsPanel.setProsets(prosets);
    tabPanel.setProsets(prosets);

    updateStatus();
  }

  private void buildToolbar(Composite parent) {
    toolBar = new ActionToolBar(parent);
    // The picker serves both as the click action and as the builder of this item's drop-down menu.
    toolBar.addMenuItem("Select Profiles/Permsets", null, () -> prosetPicker.open(), prosetPicker);

    toolBar.addSeparator();

    toolBar.addIconItem(null, "Select Objects", "Select one or more Objects", () -> selectObjects());

    toolBar.addSeparator();

    toolBar.addStatusLabel((String) null, 500);
  }

  /**
   * Runs in two passes when the list is not cached. The first pass schedules loadObjects in the
   * background and then calls itself again on the UI thread, where allObjects is now set and the
   * dialog opens.
   */
  private void selectObjects() {
    if (selectedProsets.isEmpty()) {
      toolBar.showError("Please select one more Profiles/Permsets before selecting Objects");
      return;
    }
    if (allObjects == null) {
      refresher.run(this, "Getting Objects List...", pm -> {
        loadObjects(pm);
        UiUtils.runOnUiThread(() -> selectObjects());
      });
    } else {
      if (allObjects.isEmpty()) {
        toolBar.showError("There are no Objects whose Fields permissions can be managed!");
        return;
      }

      ListPickerConfig<SecuritySobject> config = new ListPickerConfig<>();
      config.setItems(allObjects);
      config.setSelection(selectedObjects);
      config.setFilterable(true);
      config.setMultiSelect(true);
      config.setImageFunction(obj -> UIResources.getImage("object_standard.png"));
      config.setDefaultIndex(100);

      ListPickerDialog<SecuritySobject> picker = new ListPickerDialog<SecuritySobject>(UiUtils.getModalShell(), "Select Objects",
          "Select or more Objects whose Fields permissions needs to be managed", config);

      int ret = picker.open();
      // Any non-zero return, such as a cancel, leaves the current object selection unchanged.
      if (!UiUtils.isZero(ret)) {
        return;
      }

      // The same chosen list goes to both the field and object panels, so the two tabs cover the
      // same objects.
      selectedObjects = picker.getSelectedItems();
      fieldPanel.setSobjects(selectedObjects);
      objectPanel.setObjects(selectedObjects);
      updateStatus();
    }
  }

  /**
   * Merges the objects of each selected proset's connection, keyed by name. The first object seen
   * for a name wins, so two prosets on one connection that both list Account yield a single entry.
   * The result is sorted by UI label, ignoring case.
   */
  private void loadObjects(IProgressMonitor pm) {
    StringMap<SecuritySobject> map = new StringMap<>();
    for (Proset profile : selectedProsets) {
      for (SecuritySobject sobject : profile.getConnection().getComparisonManager().getObjectLoader().getSobjects()) {
        if (!map.containsKey(sobject.getName())) {
          map.put(sobject.getName(), sobject);
        }
      }
    }
    allObjects = map.values().stream()
        .sorted((a, b) -> Dtils.compareStringsIgnoreCase(a.getUILabel(), b.getUILabel()))
        .collect(Collectors.toList());
  }

  /**
   * For example, two prosets and three objects give "Selected 2 Profiles/Permsets and 3 Objects".
   */
  private void updateStatus() {
    toolBar.setStatusMessage(
        "Selected " + selectedProsets.size() + " Profiles/Permsets and " + selectedObjects.size() + " Objects");
  }
  
}
