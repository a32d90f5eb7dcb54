/*
 * Shows one object of a connection as an Eclipse editor with tabs for overview, fields, parent and
 * child relationships, data preview, search, list views and other details. init must run first: it
 * reads the ObjectEditorInput, stores the object and its connection, records the object as
 * recently opened and sets the titles. createPartControl then builds the tabs, some only under
 * license checks, fills the parent and child tables, and calls initEditor to pick the starting
 * tab. Every tab change goes through initTab, which loads data and list views once and stores the
 * chosen tab in preferences. Event handlers registered in the constructor replace the object or
 * list views when a refresh for the same connection and object name arrives.
 */
package com.raldefen.realfire.ui.editor.objecteditor;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.datatable.ColumnType;
import com.raldefen.realfire.internal.common.datatable.DatatableConfig;
import com.raldefen.realfire.internal.common.datatable.DatatableViewer;
import com.raldefen.realfire.internal.common.TitledPanel;
import com.raldefen.realfire.internal.common.MenuBuilder;
import com.raldefen.realfire.internal.common.widgets.ContentTabFolder;
import com.raldefen.realfire.internal.common.widgets.DisposableComposite;
import com.raldefen.realfire.internal.connection.ConnectionPanel;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.ListView;
import com.raldefen.realfire.internal.connection.model.ListViews;
import com.raldefen.realfire.internal.connection.model.SobjectSummary;
import com.raldefen.realfire.internal.connection.model.query.SoqlQueryOptions;
import com.raldefen.realfire.internal.connection.model.sobject.ChildField;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectField;
import com.raldefen.realfire.internal.editor.columns.RecordTypesPanel;
import com.raldefen.realfire.internal.editor.columns.TriggersTab;
import com.raldefen.realfire.internal.editor.columns.ValidationRulesTab;
import com.raldefen.realfire.internal.editor.columns.SobjectFieldsView;
import com.raldefen.realfire.internal.editor.columns.SobjectPreviewPanel;
import com.raldefen.realfire.internal.editor.columns.RecordCountWidget;
import com.raldefen.realfire.internal.editor.columns.SobjectDetailsComposite;
import com.raldefen.realfire.internal.editor.columns.PageLayoutsWidget;
import com.raldefen.realfire.internal.editor.columns.RenameListviewDialog;
import com.raldefen.realfire.internal.editor.details.SobjectDetailsPanel;
import com.raldefen.realfire.internal.editor.bindvariable.ScriptExecutor;
import com.raldefen.realfire.internal.events.Event2;
import com.raldefen.realfire.internal.events.EventSubscriptions;
import com.raldefen.realfire.internal.events.EventType;
import com.raldefen.realfire.internal.globalsearch.GlobalSearchWidget;
import com.raldefen.realfire.internal.license.check.LicenseGuard;
import com.raldefen.realfire.internal.model.ParentField;
import com.raldefen.realfire.internal.reports.objectlimits.ObjectLimitsWidget;
import com.raldefen.realfire.internal.ui.ExplorerActions;
import com.raldefen.realfire.internal.ui.ImageProvider;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.internal.view.recentobjects.RecentObjectsManager;
import com.raldefen.realfire.ui.UIResources;
import com.raldefen.realfire.ui.editor.RfeConnectionEditor;
import com.raldefen.realfire.ui.preferences.Preferences;
import com.raldefen.realfire.ui.view.explorer.ExplorerView;

import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.Separator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.wb.swt.ResourceManager;

/**
 * ObjectEditor - Shows SF object details - fields/ parent reference or child references etc.
 */
@SuppressWarnings("deprecation")
public class ObjectEditorOld extends RfeConnectionEditor {
	// Map object to Listview code to create new listview
	private Map<String, String> listViewCodes = Dtils.mapOf("campaign", "0", "account", "a", "lead", "l", "contact", "c",
			"opportunity", "o", "contract", "R", "order", "O", "case", "t", "solution", "f", "product2", "Product2");

	/** The ID of the editor as specified by the extension. */
	public static final String ID = "com.raldefen.ui.editor.objecteditor.ObjectEditor";

	/**
	 * Holds the two subscriptions registered in the constructor; dispose releases them so refresh
	 * handlers stop running once the editor is closed.
	 */
	private EventSubscriptions subs = new EventSubscriptions();

	// Editor input
	private ObjectEditorInput input = null;

	// SF Object details
	private SobjectDetails object = null;

	// Container for all tabs
	private ContentTabFolder tabFolder;
	/**
	 * These tab items are compared by identity in initTab to decide what to load and which name to
	 * store. Items created only under a license check stay null when that check fails.
	 */
	private CTabItem tabData;
	private CTabItem tabSearch;
	private CTabItem tbtmParentchild;
	private CTabItem tbtmOverview;
	private CTabItem tabListviews;

	/**
	 * Set on the first selection of View Data so the preview query runs only once per editor.
	 */
	private boolean dataInitialized = false;
	/**
	 * Set on the first selection of List Views; later loads come from the Refresh menu action or
	 * from Listviews_Refreshed events.
	 */
	private boolean listviewsInitialized = false;

	private SobjectPreviewPanel objectEditorDatatab;
	private ConnectionPanel connColor;

	/**
	 * Stays null when the list views tab is not created, which is why setListviewsInput checks it
	 * before use.
	 */
	private DatatableViewer<ListView> datatableListviews;
	private DatatableViewer<ParentField> datatableParents;
	private DatatableViewer<ChildField> datatableChildren;

	/**
	 * Disposed explicitly in dispose before the superclass dispose runs.
	 */
	private SobjectFieldsView fieldsWidget;

	private CTabItem tabFields;

	/**
	 * Taken from the object in init. Both event handlers compare it with the connection carried by
	 * the incoming data.
	 */
	private SalesforceConnection conn;

	private GlobalSearchWidget searchWidget;

	private CTabItem tabMetadata;

	/**
	 * Subscribes before init has run, but both handlers read conn and object, which init sets.
	 */
	public ObjectEditorOld() {
		subs.subscribe(EventType.Sobject_Refreshed, this::handleSobjectRefreshed);
		subs.subscribe(EventType.Listviews_Refreshed, this::handleListviewsRefreshed);
	}

	@Override
	public void dispose() {
		// Unsubscribing first means no refresh handler can post work against widgets that are
		// about to be disposed.
		subs.unsubscribe();
		UiUtils.disposeControl(fieldsWidget);
		super.dispose();
	}

	private void handleListviewsRefreshed(Event2 event) {
		// The payload of a Listviews_Refreshed event is cast to ListViews without a type check.
		ListViews views = (ListViews) event.getData();
		// List view refreshes are broadcast for every sobject of every connection. Only the ones
		// for this editor's connection and object name are applied.
		if (conn.equals(views.getConnection()) && views.isForSobject(object.getName())) {
			// The update is posted to the UI thread because SWT widgets may only be changed there.
			UiUtils.runOnUiThread(() -> {
				setListviewsInput(views);
				datatableListviews.refreshAll();
			});
		}
	}

	private void handleSobjectRefreshed(Event2 event) {
		// Ignores refresh events whose payload is not an SobjectDetails.
		if (event.getData() == null || !(event.getData() instanceof SobjectDetails)) {
			return;
		}

		// Check if refresh is for this editor
		SobjectDetails details = (SobjectDetails) event.getData();
		// A refresh for the same object name on another connection, or for another object on this
		// connection, is ignored.
		if (!conn.equals(details.getConnection()) || !details.getName().equals(object.getName())) {
			return;
		}

		// Update with refreshed object
		this.object = details;
		// object is replaced before posting, so the runnable and later menu actions read the new
		// details. The tables are checked because the editor may close between the event and the
		// UI runnable.
		UiUtils.runOnUiThread(() -> {
			// Refresh if the widgets are not disposed
			if (!UiUtils.isDisposedOrNull(datatableParents)) {
				datatableParents.setItems(object.getParentFields());
				datatableParents.refreshAll();
			}
			if (!UiUtils.isDisposedOrNull(datatableChildren)) {
				datatableChildren.setItems(object.getChildRelationships());
				datatableChildren.refreshAll();
			}
		});
	}

	/**
	 * Replaces the rows of the list views table. It does nothing when that table was never created
	 * or is already disposed.
	 */
	private void setListviewsInput(ListViews listviews) {
		if (UiUtils.isDisposedOrNull(datatableListviews)) {
			return;
		}

		datatableListviews.setItems(listviews.getListViews());
	}

	@Override
	public boolean isSaveAsAllowed() {
		return false;
	}

	@Override
	public void doSave(IProgressMonitor monitor) {

	}

	@Override
	public void doSaveAs() {

	}

	@Override
	public void init(IEditorSite site, IEditorInput input) {
		// The input must be an ObjectEditorInput; any other input type throws a ClassCastException
		// here.
		this.input = (ObjectEditorInput) input;
		this.object = this.input.getObject();
		// The connection comes from the object. Other methods also use input.getConnection()
		// directly.
		this.conn = object.getConnection();

		// Track this object in recent objects map
		RecentObjectsManager.instance.addEntry(this.input.getConnection().getConfigId(),
				this.input.getObject().getName());

		setSite(site);
		setInput(input);

		// For an object named "Account" on a connection named "Dev", the part name is "Account -
		// Dev". The tooltip uses the object's UI label instead of its name.
		setPartName(getPartNameInternal());
		setTitleToolTip(getTooltipInternal());
		setTitleImage(ImageProvider.imageForSobject(object));

		// Always select object in tree
		ExplorerView.getDefault().selectObject(object);
	}

	private String getTooltipInternal() {
		return object.getUILabel() + " - " + input.getConnection().getName();
	}

	private String getPartNameInternal() {
		return object.getName() + " - " + input.getConnection().getName();
	}

	/**
	 * Only works after createPartControl, because tabFolder and fieldsWidget are created there.
	 */
	public void selectField(SobjectField field) {
		tabFolder.setSelection(tabFields);
		fieldsWidget.selectField(field);
	}

	@Override
	public boolean isDirty() {
		return false;
	}

	@Override
	public void createPartControl(Composite parent) {
		parent.setLayout(UiUtils.createSingleColumnLayout());

		// The connection panel is the parent of the tab folder and also of the details composite
		// added further down.
		this.connColor = new ConnectionPanel(parent, object.getConnection());

		this.tabFolder = new ContentTabFolder(connColor);
		tabFolder.setSelectionBackground(Display.getCurrent().getSystemColor(35));
		// Both normal and default selection route to initTab, so every tab change runs the lazy
		// loading and stores the selected tab.
		tabFolder.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				initTab();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				widgetSelected(e);
			}
		});

		// Create all tabs
		createOverviewTab(tabFolder);

		// The fields tab is created before the optional tabs, so tabFields always exists when
		// selectField runs at the end of this method.
		this.fieldsWidget = new SobjectFieldsView(tabFolder, object.getConnection(), object.getName());
		this.tabFields = tabFolder.addTab("Fields", "field_standard.gif", fieldsWidget);

		// Creates datatableParents and datatableChildren, which the setItems calls below use. This
		// call must stay ahead of them.
		createParentChildTabControls(tabFolder);

		// Record count, search, list views, object limits and the details composite need
		// isPackageXmlAllowed. Record types, triggers, validation rules and page layouts need
		// isProfessionalOrAbove.
		if (LicenseGuard.instance.isPackageXmlAllowed()) {
			tabFolder.addTab("Record Count", "record_count.png",
					new RecordCountWidget(tabFolder, object.getConnection(), object.getName()));
		}

		createDataTabControls(tabFolder);

		if (LicenseGuard.instance.isPackageXmlAllowed()) {
			// When this check fails, tabSearch, tabListviews and datatableListviews stay null.
			createSearchTabControls(tabFolder);
			createListviewsTabControls(tabFolder);
		}

		if (LicenseGuard.instance.isPackageXmlAllowed()) {
			tabFolder.addTab("Object Limits", "class_default_obj.gif",
					new ObjectLimitsWidget(tabFolder, conn, object.getName(), false));
		}

		if (LicenseGuard.instance.isProfessionalOrAbove()) {
			tabFolder.addTab("Record Types", "record_type.png", new RecordTypesPanel(tabFolder, conn, object.getName()));
			tabFolder.addTab("Triggers", "inher_co.gif", new TriggersTab(tabFolder, conn, object.getName()));
			tabFolder.addTab("Validation Rules", "custom_labels_validate.png",
					new ValidationRulesTab(tabFolder, conn, object.getName()));
			tabFolder.addTab("Page Layouts", "source.gif", new PageLayoutsWidget(tabFolder, conn, object.getName()));
		}

		// Set details to widgets
		datatableParents.setItems(object.getParentFields());
		datatableChildren.setItems(object.getChildRelationships());

		if (LicenseGuard.instance.isPackageXmlAllowed()) {
			// Added to the connection panel, not to the tab folder, so it sits beside the tabs.
			new SobjectDetailsComposite(connColor, object.getConnection(), object);
		}

		// Select field if requested
		if (input.getField() != null && tabFields != null) {
			// Opening the editor for a specific field switches to the Fields tab and selects that
			// field.
			selectField(input.getField());
		}

		// Runs last so that every tab item exists before the starting tab is chosen.
		initEditor();
	}

	private void createOverviewTab(CTabFolder tabFolder) {
		tbtmOverview = new CTabItem(tabFolder, SWT.NONE);
		tbtmOverview.setImage(ResourceManager.getPluginImage("com.raldefen.realfire.core", "icons/overview_obj.gif"));
		tbtmOverview.setText("Overview");

		SobjectDetailsPanel overviewPanel = new SobjectDetailsPanel(tabFolder, object.getConnection(),
				object.getName());
		tbtmOverview.setControl(overviewPanel);
	}

	private void createDataTabControls(CTabFolder tabFolder) {
		// Add DataTable tab
		tabData = new CTabItem(tabFolder, SWT.NONE);
		tabData.setImage(ResourceManager.getPluginImage("com.raldefen.realfire.core",
				"icons/application_view_detail.png"));
		tabData.setText("View Data");

		// The preview panel starts empty. Its query runs only when the View Data tab is first
		// selected.
		objectEditorDatatab = new SobjectPreviewPanel(tabFolder, object.getConnection(), object.getName());
		tabData.setControl(objectEditorDatatab);
	}

	private void createSearchTabControls(CTabFolder tabFolder) {
		// Search tab
		tabSearch = new CTabItem(tabFolder, SWT.NONE);
		tabSearch.setImage(UIResources.getImage("search4.png"));
		tabSearch.setText("Search Data");

		// The search widget is limited to this object's summary, passed as a one-element list.
		this.searchWidget = new GlobalSearchWidget(tabFolder, conn, false, false,
				Dtils.listOf(conn.getSobjectSummary(object.getName())));
		tabSearch.setControl(searchWidget);
	}

	private void createListviewsTabControls(CTabFolder tabFolder) {
		tabListviews = new CTabItem(tabFolder, SWT.NONE);
		tabListviews.setImage(ResourceManager.getPluginImage("com.raldefen.realfire.core", "icons/stckframe_obj.gif"));
		tabListviews.setText("List Views");
		DisposableComposite listviewHolder = new DisposableComposite(tabFolder, SWT.NONE);
		tabListviews.setControl(listviewHolder);

		if (!LicenseGuard.instance.isPackageXmlAllowed()) {
			new TitledPanel(listviewHolder, "List views feature is available in Essential+ editions");
		} else {
			DatatableConfig<ListView> listviewConfig = new DatatableConfig<>();
			// The table name is built from this class's canonical name with a "-listviews" suffix.
			listviewConfig.setName(this.getClass().getCanonicalName() + "-listviews");
			// The menu is built by addListviewMenuItems. Row activation goes to
			// viewListViewResults, which runs only the first row given.
			listviewConfig.setActionHandler(this::addListviewMenuItems);
			listviewConfig.setRowsListener(this::viewListViewResults);
			listviewConfig.addColumnWithImage("Label", ColumnType.text, 275, (ListView value) -> {
				return value.getLabel();
			}, (ListView value) -> {
				return UIResources.getImage("stckframe_obj.gif");
			});
			listviewConfig.addColumn("Developer Name", ColumnType.text, 275, (ListView value) -> {
				return value.getDeveloperName();
			});
			listviewConfig.addColumn("Id", ColumnType.text, 275, (ListView value) -> {
				return value.getId();
			});

			datatableListviews = new DatatableViewer<>(listviewHolder, listviewConfig);
		}
	}

	/**
	 * Builds the list view context menu. Items depend on the object name and on whether a row is
	 * selected.
	 */
	private void addListviewMenuItems(MenuBuilder mgr) {
		mgr.addContribution(new Separator());

		// Add new option for selected object
		if (listViewCodes.containsKey(object.getName().toLowerCase())) {
			mgr.addAction(UiUtils.createAction("New", () -> object.getConnection()
					.openUrl("/ui/list/FilterEditPage?ftype=" + listViewCodes.get(object.getName().toLowerCase()))));
		}

		mgr.addContribution(new Separator());

		datatableListviews.hasSelection();

		mgr.addContribution(new Separator());
		mgr.addAction(UiUtils.createAction("Refresh List Views", () -> refreshListViews(true)));

		// Copy Soql and View Soql are offered only when a row is selected.
		if (datatableListviews.hasSelection()) {
			mgr.addAction(UiUtils.createAction("Copy Soql", () -> copySoql(datatableListviews.getSelectedItem())));
			mgr.addAction(UiUtils.createAction("View Soql", () -> viewSoql(datatableListviews.getSelectedItem())));
		}

		mgr.addContribution(new Separator());

		// Execute is always added. With nothing selected, viewListViewResults receives an empty
		// list and returns.
		mgr.addAction(UiUtils.createAction("Execute", () -> viewListViewResults(datatableListviews.getSelectedItems())));
	}

	private void renameListview(ListView selection) {
		if (selection == null) {
			return;
		}

		new RenameListviewDialog(UiUtils.getModalShell(), conn, conn.getSobjectSummary(object.getName()), selection)
				.open();
	}

	/**
	 * Fetches the list view's query under a progress dialog every time and puts the text on the
	 * clipboard. It does not reuse the query cached by viewListViewResults.
	 */
	private void copySoql(ListView selectedListview) {
		if (selectedListview == null) {
			return;
		}

		String soql = UiUtils.runWithProgressResult("Fetching Soql", -1,
				monitor -> object.getConnection().queryRecordsByLabel(object.getName(), selectedListview.getId()));

		UiUtils.copyToClipboard(soql);
	}

	private void viewSoql(ListView selectedListview) {
		if (selectedListview == null) {
			return;
		}

		String soql = UiUtils.runWithProgressResult("Fetching Soql", -1,
				monitor -> object.getConnection().queryRecordsByLabel(object.getName(), selectedListview.getId()));
		// The dialog title quotes the list view label. The body is the fetched query text.
		UiUtils.showInfoDialog("Soql behind list view '" + selectedListview.getLabel() + "'", soql);
	}

	/**
	 * Runs only the first list view. Its query is fetched once and stored on the ListView with
	 * setSoql, so later runs of the same view skip the fetch.
	 */
	protected void viewListViewResults(List<ListView> listViews) {
		if (listViews.isEmpty()) {
			return;
		}

		ListView view = listViews.get(0);

		// Failures while fetching or running the query are handed to UiUtils.handleError instead
		// of propagating.
		try {
			String soql = view.getSoql();
			if (soql == null) {
				soql = object.getConnection().queryRecordsByLabel(object.getName(), view.getId());
				view.setSoql(soql);
			}

			ScriptExecutor.runSoql("List view " + view.getLabel(), object.getConnection(), soql, new SoqlQueryOptions(),
					view.getId());
		} catch (Exception e) {
			UiUtils.handleError(e);
		}
	}

	/** Initialize tab on selection change */
	protected void initTab() {
		// Called for every tab change, and directly by initEditor and setTab because setting the
		// selection programmatically does not notify SWT selection listeners.
		CTabItem selection = tabFolder.getSelection();

		// On selecting data tab, load previewBasicFields data
		if (selection == tabData && !dataInitialized) {
			dataInitialized = true;
			// The preview query is built from the object's field group and the preview row limit
			// in preferences.
			objectEditorDatatab.runQuery(ScriptExecutor.formatWithFieldGroup(object.getConnection(), object.getName(),
					Preferences.getPreviewDataLimit()));
		}

		if (selection == tabSearch) {
			searchWidget.setFocus();
		}

		if (selection == tabFields) {
			// Unlike data and list views, the fields widget runs execute on every selection of the
			// Fields tab.
			fieldsWidget.execute();
		}

		// List views are loaded without forcing on first selection. The Refresh List Views action
		// passes true.
		if (selection == tabListviews && !listviewsInitialized) {
			listviewsInitialized = true;
			refreshListViews(false);
		}

		// Remember selected tab
		String selTab = null;

		if (selection == tabData) {
			selTab = "data";
		} else if (selection == tbtmParentchild) {
			selTab = "parentChild";
		} else if (selection == tabMetadata) {
			selTab = "recordTypes";
		} else if (selection == tbtmOverview) {
			selTab = "overview";
		} else {
			selTab = "fields";
		}

		Preferences.setString("objectDetails.selectedTab", selTab);
	}

	/**
	 * Fetches the list views under the connection's progress monitor, then posts the result to the
	 * UI thread to fill the table.
	 */
	private void refreshListViews(boolean force) {
		conn.runWithProgress("Refreshing List Views", monitor -> {
			ListViews views = object.getConnection().getListViewsForObject(object.getName(), force, monitor);
			UiUtils.runOnUiThread(() -> {
				setListviewsInput(views);

			});
		});
	}

	/**
	 * Selects View Data or Search Data when the input asks for them, otherwise the Fields tab. It
	 * then calls initTab itself so the starting tab gets initialized.
	 */
	private void initEditor() {
		// Always show view data if requested
		if (input.getTab().isViewData()) {
			tabFolder.setSelection(tabData);
		} else if (input.getTab().isSearchData()) {
			tabFolder.setSelection(tabSearch);
		} else {
			String initTab = null;
			if ("overview".equalsIgnoreCase(initTab)) {
				tabFolder.setSelection(tbtmOverview);
			} else if ("parentChild".equalsIgnoreCase(initTab)) {
				tabFolder.setSelection(tbtmParentchild);
			} else if ("data".equalsIgnoreCase(initTab)) {
				tabFolder.setSelection(tabData);
			} else {
				tabFolder.setSelection(tabFields);
			}
		}

		initTab();
	}

	private void createParentChildTabControls(CTabFolder tabFolder) {
		tbtmParentchild = new CTabItem(tabFolder, SWT.NONE);
		tbtmParentchild.setImage(ResourceManager.getPluginImage("com.raldefen.realfire.core", "icons/hierarchy_co.png"));
		tbtmParentchild.setText("Parent/Child");

		// The parent table goes above the child table in a vertical sash, and the weights split
		// the space equally.
		SashForm form = new SashForm(tabFolder, SWT.VERTICAL);
		tbtmParentchild.setControl(form);

		DatatableConfig<ParentField> parentConfig = new DatatableConfig<>();
		// setRowsListener means activating a parent row opens that parent object in a new editor.
		parentConfig.setName(this.getClass().getCanonicalName() + "-parentfields");
		parentConfig.setRowsListener(this::viewParentObject);
		parentConfig.addColumnWithImage("Parent Field", ColumnType.text, 225, (ParentField value) -> {
			return value.getRelationshipName();
		}, (ParentField value) -> {
			return ImageProvider.imageForParentField(value);
		});
		parentConfig.addColumn("Parent Object", ColumnType.text, 200, (ParentField value) -> {
			return value.getObjectName();
		});
		parentConfig.addColumn("Relationship Type", ColumnType.text, 275, (ParentField value) -> {
			return value.getRelationshipType();
		});
		parentConfig.addColumn("Master/Detail Level", ColumnType.text, 275, (ParentField value) -> {
			return value.getMasterDetailLevel();
		});
		parentConfig.addColumn("Custom Object", ColumnType.text, 275,
				(ParentField value) -> value.getObjectName().endsWith("__c") || value.getObjectName().endsWith("__b"));
		datatableParents = new DatatableViewer<>(form, parentConfig);

		DatatableConfig<ChildField> childConfig = new DatatableConfig<>();
		// The child table uses a fixed name, while the parent table's name is built from the class
		// name.
		childConfig.setName("objecteditor-childfields");
		childConfig.setRowsListener(this::viewChildObject);
		childConfig.addColumnWithImage("Child Field", ColumnType.text, 225, (ChildField value) -> {
			return value.getRelationshipName();
		}, (ChildField value) -> {
			return ImageProvider.imageForChildField(value);
		});
		childConfig.addColumn("Child Object", ColumnType.text, 200, (ChildField value) -> {
			return value.getChildSObject();
		});
		childConfig.addColumn("Child Object Field", ColumnType.text, 275, (ChildField value) -> {
			return value.getField();
		});
		childConfig.addColumn("Cascade Delete", ColumnType.boolean_, 150, (ChildField value) -> {
			return value.isCascadeDelete();
		});
		childConfig.addColumn("Custom Object", ColumnType.text, 275, (ChildField value) -> {
			// Shows "?" when the child row has no resolved child object, otherwise the value from
			// yesOrEmpty for its custom flag.
			SobjectSummary childObject = value.getChildObject();
			if (childObject != null) {
				return UiUtils.yesOrEmpty(childObject.isCustomDataObject());
			}
			return "?";
		});
		datatableChildren = new DatatableViewer<>(form, childConfig);

		form.setWeights(new int[] { 1, 1 });
	}

	protected void viewChildObject(List<ChildField> children) {
		// Opens only the first child row, and does nothing when the list is empty or the child
		// object could not be resolved.
		if (children.isEmpty() || children.get(0).getChildObject() == null) {
			return;
		}

		ExplorerActions.instance.openObject(conn, children.get(0).getChildObject().getName());
	}

	protected void viewParentObject(List<ParentField> parents) {
		if (parents.isEmpty()) {
			return;
		}

		// Opens the first parent's object on the input's connection. viewChildObject uses conn for
		// the same purpose.
		ExplorerActions.instance.openObject(input.getConnection(), parents.get(0).getObjectName());
	}

	@Override
	public void setFocus() {
		// Each time the editor gains focus, the explorer tree is set to select this object, as
		// init also does.
		Dtils.runQuietly(() -> ExplorerView.getDefault().selectObject(object));
	}

	@Override
	public SalesforceConnection getConnection() {
		return object.getConnection();
	}

	@Override
	public String toString() {
		return "ObjectEditor (" + getPartName() + ")";
	}

	/**
	 * Set to tab requested
	 * 
	 * @param tab tab to select
	 */
	public void setTab(ObjectEditorTab tab) {
		// A null tab leaves the current selection as it is.
		if (tab == null) {
			return;
		}

		// View Data also calls initTab, so its preview query runs on first use. The Fields branch
		// only changes the selection.
		if (tab.isViewData()) {
			tabFolder.setSelection(tabData);
			initTab();
		} else if (tab.isFields()) {
			tabFolder.setSelection(tabFields);
		}
	}

}
