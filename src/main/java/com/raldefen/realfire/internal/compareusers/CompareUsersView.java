/*
 * Builds the Compare Users screen: a toolbar with a user picker, an object picker and a status
 * label, over a tab folder with one CompareUsersPanel per access category. Picking users passes
 * the new list to every panel and clears the cached object list. Picking objects first loads, in
 * the background, the union of objects from the selected users' connections, then shows a
 * multi-select dialog whose choice goes only to the Objects and Fields panels. Without the
 * required license, only a notice panel is built and no toolbar or tabs exist.
 */
package com.raldefen.realfire.internal.compareusers;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.StringMap;
import com.raldefen.realfire.internal.common.ListPickerDialog;
import com.raldefen.realfire.internal.common.TitledPanel;
import com.raldefen.realfire.internal.common.widgets.ActionToolBar;
import com.raldefen.realfire.internal.common.widgets.ContentTabFolder;
import com.raldefen.realfire.internal.common.widgets.DatatableConfig;
import com.raldefen.realfire.internal.common.widgets.MarginDisposableComposite;
import com.raldefen.realfire.internal.compareprosets.objects.model.SecuritySobject;
import com.raldefen.realfire.internal.connection.model.query.UserRecord;
import com.raldefen.realfire.internal.license.LicenseManager;
import com.raldefen.realfire.internal.ui.Refresher;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.ui.UIResources;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;

public class CompareUsersView extends MarginDisposableComposite {

	private ActionToolBar toolbar;
	private UserPickerMenu userSelector = new UserPickerMenu();
	private List<SecuritySobject> availableObjects;
	private List<SecuritySobject> selectedObjects = new ArrayList();
	private List<UserRecord> selectedUsers = new ArrayList();
	private Refresher progressRunner = new Refresher();
	private ContentTabFolder typePanel;
	private CompareUsersPanel detailsPane;
	private CompareUsersPanel objectsPane;
	private CompareUsersPanel apexClassPane;
	private CompareUsersPanel apexPagePane;
	private CompareUsersPanel connectedAppPane;
	private CompareUsersPanel customPermissionPane;
	private CompareUsersPanel externalDataSourcePane;
	private CompareUsersPanel externalSocialAccountPane;
	private CompareUsersPanel namedCredentialPane;
	private CompareUsersPanel networkPane;
	private CompareUsersPanel tabsPane;
	private CompareUsersPanel systemPermsPane;
	private CompareUsersPanel fieldsPane;

	public CompareUsersView(Composite parent, List<UserRecord> users) {
		super(parent);
		
		if (!LicenseManager.instance.isRestExplorerEnabled()) {
			new TitledPanel(this, "Compare Users feature is available in Enterprise edition");
			// The early return leaves the toolbar and every pane null, so none of the methods
			// below may run in this state.
			return;
		}
		
		// The toolbar must exist before updateStatus runs, since the status message is written to
		// it.
		createToolbar(this);
		createControls(this);

		userSelector.setListener(this::setSelectedUsers);
		selectedUsers = UiUtils.nullToEmptyList(users);
		userSelector.setUsers(selectedUsers);

		updateStatus();
	}
	
	private void createControls(Composite parent) {
		// Tabs are added in the order of the createPane calls below, and each tab is titled with
		// its category label.
		typePanel = new ContentTabFolder(this);
		
		detailsPane = createPane(AccessCategory.details, "det_pane_hide.gif");
		objectsPane = createPane(AccessCategory.objects, "object_standard.png");
		fieldsPane = createPane(AccessCategory.fields, "field_standard.png");
		apexClassPane = createPane(AccessCategory.ApexClass, "script.png");
		apexPagePane = createPane(AccessCategory.ApexPage, "template_obj.gif");
		
		connectedAppPane = createPane(AccessCategory.ConnectedApplication, "inew_obj.gif");
		customPermissionPane = createPane(AccessCategory.CustomPermission, "configure_build_path.gif");
		externalDataSourcePane = createPane(AccessCategory.ExternalDataSource, "configure_build_path.gif");
		externalSocialAccountPane = createPane(AccessCategory.ExternalSocialAccount, "external_browser.gif");
		namedCredentialPane = createPane(AccessCategory.NamedCredential, "owned_monitor_obj.gif");
		networkPane = createPane(AccessCategory.Network, "rep_editors_view.gif");
		tabsPane = createPane(AccessCategory.Tabs, "workspace_obj.gif");
		systemPermsPane = createPane(AccessCategory.SystemPerms, "access_restriction_attrib.gif");
		
		// By default show the Details tab
		detailsPane.execute();
		this.typePanel.selectTab("Details");
	}

	private CompareUsersPanel createPane(AccessCategory type, String iconName) {
		CompareUsersPanel panel = new CompareUsersPanel(typePanel, type);
		typePanel.addTab(type.getLabel(), iconName, panel);
		return panel;
	}

	private void setSelectedUsers(List<UserRecord> users) {
		this.selectedUsers = users;
		// The cached object list comes from the previous users' connections, so it is cleared here
		// to force a reload on the next object pick. Objects already selected are kept.
		availableObjects = null;
		
		// All 13 panes receive the same list instance.
		detailsPane.setUsers(users);
		objectsPane.setUsers(users);
		fieldsPane.setUsers(users);
		tabsPane.setUsers(users);
		systemPermsPane.setUsers(users);
		apexClassPane.setUsers(users);
		apexPagePane.setUsers(users);
		connectedAppPane.setUsers(users);
		customPermissionPane.setUsers(users);
		externalDataSourcePane.setUsers(users);
		externalSocialAccountPane.setUsers(users);
		namedCredentialPane.setUsers(users);
		networkPane.setUsers(users);
		
		updateStatus();		
	}

	private void createToolbar(Composite parent) {
		this.toolbar = new ActionToolBar(parent);
		
		toolbar.addMenuItem("Select Users", null, () -> userSelector.openDialog(), userSelector);
		toolbar.addSeparator();
		toolbar.addIconItem(null, "Select Objects", "Select one or more Objects", () -> selectObjects());
		toolbar.addSeparator();
		toolbar.addStatusLabel((String)null, 500);
	}
	
	private void selectObjects() {
		// Objects come from the selected users' connections, so with no users there is nothing to
		// load.
		if (selectedUsers.isEmpty()) {
			toolbar.showError("Please select one more Users before selecting Objects");
			return;
		}
		
		// On the first call the list is loaded off the UI thread, and then this method runs again
		// on the UI thread. That second pass finds the cache filled and shows the picker.
		if (availableObjects == null) {
			// Load the objects in the background, then come back here to show the picker
			progressRunner.run(this, "Getting Objects List...", monitor -> {
				loadObjects(monitor);
				UiUtils.runOnUiThread(() -> selectObjects());
			});
		} else {
			if (availableObjects.isEmpty()) {
				toolbar.showError("There are no Objects whose Fields permissions can be managed!");
				return;
			}

			DatatableConfig config = new DatatableConfig<>();
			config.setItems(availableObjects);
			config.setSelection(selectedObjects);
			config.setFilterable(true);
			config.setMultiSelect(true);
			config.setImageFunction((Function<SecuritySobject, Image>) obj -> UIResources.getImage("object_standard.png"));
			
			ListPickerDialog dialog = new ListPickerDialog<>(UiUtils.getModalShell(), 
				"Select Objects", "Select or more Objects whose Fields permissions needs to be managed", 
				config);

			// Any non-zero dialog result leaves the current selection unchanged.
			if (!UiUtils.isZero(dialog.open())) return;
			
			selectedObjects = (List<SecuritySobject>) dialog.getSelectedItems();
			// Only the Fields and Objects panes use the selected objects.
			fieldsPane.setSecuritySobjects(selectedObjects);
			objectsPane.setSecuritySobjects(selectedObjects);
			
			updateStatus();
		}
	}

	private void loadObjects(IProgressMonitor monitor) {
		Map<String, SecuritySobject> objectsMap = new StringMap();
		for (UserRecord user: selectedUsers) {
			// For similar named objects from other connections we treat them same
			for (SecuritySobject object: user.getConnection().getComparisonManager().getObjectLoader().getSobjects()) {
				if (objectsMap.containsKey(object.getName())) continue;
				objectsMap.put(object.getName(), object);
			}
		}
		
		// Sorted case-insensitively by UI label for the picker.
		availableObjects  = objectsMap.values().stream()
				.sorted((obj1, obj2) -> Dtils.compareStringsIgnoreCase(obj1.getUILabel(), obj2.getUILabel()))
				.collect(Collectors.toList());
	}

	private void updateStatus() {
		// For example, 2 users and 5 objects give "Selected 2 Users and 5 Objects".
		toolbar.setStatusMessage("Selected " + selectedUsers.size() + " Users and " + selectedObjects.size() + " Objects");		
	}
}
