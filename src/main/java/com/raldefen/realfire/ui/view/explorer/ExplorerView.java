/*
 * Shows each connection as a filterable tree in a workbench view and keeps that tree in step with
 * application events. The constructor sets up actions, a part listener and event subscriptions,
 * and createPartControl builds the tree, toolbar, view menu and context menu, then loads the
 * connection list as the viewer input. Event handlers turn incoming connections, objects, metadata
 * results and favorites into tree entities through the shared connection registry. They then clear
 * cached labels or details and refresh or update the viewer on the UI thread. Label and stats
 * style choices are stored in preferences and pushed to every connected node by clearing labels in
 * a progress job.
 */
package com.raldefen.realfire.ui.view.explorer;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.StringMap;
import com.raldefen.common.sfdc.internal.MetadataUtils;
import com.raldefen.common.sfdc.model.MetadataListResult;
import com.raldefen.common.sfdc.model.MetadataResource;
import com.raldefen.realfire.internal.common.MenuBuilder;
import com.raldefen.realfire.internal.connection.ConnectionService;
import com.raldefen.realfire.internal.connection.ConnectionTypeDialog;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.SobjectsList;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.internal.events.Event2;
import com.raldefen.realfire.internal.events.EventSubscriptions;
import com.raldefen.realfire.internal.events.EventType;
import com.raldefen.realfire.internal.favorite.model.FavoriteItem;
import com.raldefen.realfire.internal.license.check.LicenseGuard;
import com.raldefen.realfire.internal.ui.ContextMenuPopulator;
import com.raldefen.realfire.internal.ui.PartListenerAdapter;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.internal.view.explorer.ExplorerConnectionRegistry;
import com.raldefen.realfire.internal.view.explorer.ExplorerDragListener;
import com.raldefen.realfire.internal.view.explorer.ExplorerFilteredTree;
import com.raldefen.realfire.internal.view.explorer.ExplorerLabelProvider;
import com.raldefen.realfire.internal.view.explorer.ExplorerPatternFilter;
import com.raldefen.realfire.internal.view.explorer.ExplorerSearchSettingsDialog;
import com.raldefen.realfire.internal.view.explorer.ExplorerSelection;
import com.raldefen.realfire.internal.view.explorer.MetadataFilterDialog;
import com.raldefen.realfire.internal.view.explorer.model.ExplorerBase;
import com.raldefen.realfire.internal.view.explorer.model.ExplorerChildFields;
import com.raldefen.realfire.internal.view.explorer.model.ExplorerConnection;
import com.raldefen.realfire.internal.view.explorer.model.ExplorerFavorites;
import com.raldefen.realfire.internal.view.explorer.model.ExplorerField;
import com.raldefen.realfire.internal.view.explorer.model.ExplorerFields;
import com.raldefen.realfire.internal.view.explorer.model.ExplorerMetadataBase;
import com.raldefen.realfire.internal.view.explorer.model.ExplorerMetadataFile;
import com.raldefen.realfire.internal.view.explorer.model.ExplorerMetadataMetaXmlFile;
import com.raldefen.realfire.internal.view.explorer.model.ExplorerObject;
import com.raldefen.realfire.internal.view.explorer.model.ExplorerObjects;
import com.raldefen.realfire.internal.view.explorer.model.ExplorerParentFields;
import com.raldefen.realfire.ui.editor.objecteditor.ObjectEditorInput;
import com.raldefen.realfire.ui.preferences.Preferences;
import com.raldefen.realfire.ui.view.console.RfeViewPart;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.text.DefaultInformationControl;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IWorkbenchPartReference;

public class ExplorerView extends RfeViewPart {

	/**
	 * Set by the full constructor; getDefault falls back to a placeholder instance that carries
	 * only a label provider when no real view has been built yet.
	 */
	private static ExplorerView instance = null;
	public static final String ID = "com.raldefen.ui.view.ExplorerView";

	private TreeViewer viewer;
	private Action actionCollapseAll;
	private Action actionLinkEditor;
	/**
	 * Serves as both content and label provider; it stays null until createPartControl runs,
	 * except in the placeholder instance.
	 */
	private ExplorerLabelProvider dataProvider = null;
	private Action actionFilterObjects;
	private Action actionStyleLabel;
	private Action actionStyleApi;
	private Action actionStyleLabelApi;
	private Action actionStyleApiLabel;
	private Action statsNone;
	private Action statsLong;
	private Action statsShort;
	/**
	 * Created in createPartControl over the view's shell with a size of 300 by 150.
	 */
	private DefaultInformationControl control = null;

	/**
	 * Context menu for the tree; its manager rebuilds the entries each time the menu is shown.
	 */
	private Menu menu;
	private MenuManager mgr;

	/**
	 * Holds every subscription made in the constructor, so dispose can drop them all with one
	 * unsubscribe call.
	 */
	private EventSubscriptions subs = new EventSubscriptions();
	/**
	 * Shared registry that maps connections and domain objects to tree entities; every handler
	 * below resolves its entity through it.
	 */
	private ExplorerConnectionRegistry service = ExplorerConnectionRegistry.instance;
	private PartListenerAdapter partListener;
	private ExplorerFilteredTree filteredTree;

	/**
	 * Order of name parts in object and field labels; the chosen value comes from one of four
	 * radio actions and is kept in preferences.
	 */
	public enum LabelStyleType {
		api, api_label, label, label_api;
	}

	/**
	 * Amount of statistics text shown in labels; it is forced to none when the license restricts
	 * package.xml features.
	 */
	public enum StatsStyleType {
		none, longform, shortform;

		public boolean isLong() {
			return longform == this;
		}

		public boolean isNone() {
			return none == this;
		}
	}

	/**
	 * Public no-argument constructor that builds the real view with listeners, actions and
	 * subscriptions.
	 */
	public ExplorerView() {
		this(false);
	}

	/**
	 * With placeHolder true, only a default label provider is made, and listeners, actions and
	 * subscriptions are skipped.
	 */
	private ExplorerView(boolean placeHolder) {
		if (placeHolder) {
			dataProvider = new ExplorerLabelProvider();
			return;
		}

		// The actions must exist before any subscription fires, because handleSelection reads
		// actionLinkEditor.
		registerForSelection();
		createActions();

		instance = this;

		// Register for events
		subs.subscribe(EventType.Connections_Updated, e -> setConnectionsInput());

		// Connection lifecycle events; a rename is handled exactly like an update, which
		// re-renders that connection's label.
		subs.subscribe(EventType.Connection_Added, e -> handleConnectionAdded(e.getData()));
		subs.subscribe(EventType.Connection_Updated, e -> handleConnectionUpdated(e.getData()));
		subs.subscribe(EventType.Connection_Renamed, e -> handleConnectionUpdated(e.getData()));
		subs.subscribe(EventType.Connection_Removed, e -> handleConnectionRemoved(e.getData()));
		subs.subscribe(EventType.Connection_Disconnected, e -> handleConnectionDisconnected(e.getData()));
		subs.subscribe(EventType.Connection_Connected, e -> handleConnectionConnected(e.getData()));

		// A stats change only updates the connection's label and does not reload its children.
		subs.subscribe(EventType.Connection_StatsUpdated, e -> updateConnection(e.getData()));

		// Refresh events for entities, object lists, single objects and metadata files and lists,
		// each mapped to its tree node below.
		subs.subscribe(EventType.Entity_Refreshed, e -> handleEntityRefreshed(e));
		subs.subscribe(EventType.Entity_Updated, e -> handleEntityUpdated(e));
		subs.subscribe(EventType.SobjectList_Refreshed, e -> handleSobjectListRefreshed(e));
		subs.subscribe(EventType.Sobject_Refreshed, e -> handleSobjectRefreshed(e));
		subs.subscribe(EventType.MetadataFile_Refreshed, e -> handleMetadataFileRefreshed(e));
		subs.subscribe(EventType.MetadataList_Refreshed, e -> handleMetadataListRefreshed(e));

		// Adding and removing a favorite both reload the whole favorites node of that item's
		// connection.
		subs.subscribe(EventType.Favorite_Added, e -> handleFavoriteItemChange(e));
		subs.subscribe(EventType.Favorite_Removed, e -> handleFavoriteItemChange(e));
		subs.subscribe(EventType.Favorite_Refreshed, e -> handleFavoriteRefresh(e));

		// These events let other components ask this view to refresh, toggle-expand or select a
		// given entity.
		subs.subscribe(EventType.Explorer_EntityUpdate, e -> refreshEntity(e.getData()));
		subs.subscribe(EventType.Explorer_Expand, e -> expandEntity(e.getData()));
		subs.subscribe(EventType.Explorer_Selection, e -> handleSelection(e.getData()));
	}

	private void registerForSelection() {
		// When an editor becomes visible, its input goes to handleSelection so the tree can follow
		// the editor; runQuietly swallows any exception from that lookup.
		partListener = new PartListenerAdapter() {
			@Override
			public void partVisible(IWorkbenchPartReference partRef) {
				if (partRef instanceof IEditorReference) {
					Dtils.runQuietly(() -> handleSelection(((IEditorReference) partRef).getEditorInput()));
				}
			}
		};

		// Registered on the window active at construction; dispose removes it again.
		UiUtils.getActiveWindow().getPartService().addPartListener(partListener);

	}

	/**
	 * Does nothing unless Link Editor is checked. An object editor input is resolved to the
	 * sobject node of its connection. A workspace path for the input, when found, is then looked
	 * up and replaces that match. A null result leaves the current selection unchanged.
	 */
	final void handleSelection(Object input) {
		if (!actionLinkEditor.isChecked())
			return;

		ExplorerBase selEntity = null;
		if (input instanceof ObjectEditorInput) {
			ObjectEditorInput eInput = (ObjectEditorInput) input;

			ExplorerConnection conn = service.getConnectionFor(eInput.getConnection());
			if (conn != null)
				selEntity = conn
						.getExplorerEntity(conn.getConnection().getSobjectSummary(eInput.getObject().getName()));
		}

		String path = UiUtils.getWorkspaceRelativePath((IEditorInput) input);
		if (path != null)
			selEntity = service.getEntityByPath(path);

		selectEntity(selEntity);
	}

	/**
	 * Expands the node one level, then selects and reveals it; a null entity is ignored.
	 */
	private void selectEntity(ExplorerBase exEntity) {
		if (exEntity == null)
			return;

		viewer.expandToLevel(exEntity, 1);
		viewer.setSelection(new StructuredSelection(exEntity), true);
	}

	/**
	 * For each changed path, the matching metadata file node has its cached label cleared and is
	 * refreshed, which also refreshes its paired -meta.xml or main file. Paths without a node are
	 * skipped.
	 */
	private void handleMetadataFileRefreshed(Event2 e) {
		ExplorerSelection res = e.getData();
		if (res.getConnection() == null || Dtils.isBlank(res.getNames()))
			return;

		ExplorerConnection conn = service.getConnectionFor(res.getConnection());
		for (String path : res.getNames()) {
			ExplorerMetadataFile file = (ExplorerMetadataFile) conn.getExplorerEntity(path);

			if (file != null) {
				file.clearLabel();
				refreshEntity(file);
			}
		}
	}

	/**
	 * Collects the distinct folder keys of all components in the result, then for each key that
	 * has a node clears and re-fetches its children on the calling thread.
	 */
	private void handleMetadataListRefreshed(Event2 e) {
		MetadataListResult result = e.getData();
		if (result.getConnection() == null)
			return;

		// Create Key for refresh
		ExplorerConnection conn = service.getConnectionFor(result.getConnection());
		// Used as a set, so a folder with many changed components is reloaded once; three changed
		// components in one folder give a single key.
		Map<String, Boolean> toUpdate = new StringMap<>();

		for (MetadataResource res : result.getComponents()) {
			toUpdate.put(getMetadataListKey(res), true);
		}

		for (String path : toUpdate.keySet()) {
			ExplorerBase entity = conn.getExplorerEntity(path);
			if (entity != null) {
				// Details are cleared before fetching, so the node is rebuilt from the new list.
				entity.clearDetails(new NullProgressMonitor());
				entity.fetchDetails(new NullProgressMonitor());
			}
		}
	}

	/**
	 * The key is the type's folder, plus "/" and the parent name when the component has one; a
	 * folder "f" with parent "P" gives "f/P", and no parent gives "f".
	 */
	private String getMetadataListKey(MetadataResource res) {
		if (Dtils.isBlank(res.getParent()))
			return res.getType().getFolder();
		else
			return res.getType().getFolder() + "/" + res.getParent();
	}

	/**
	 * Toggles the node: one level is collapsed if it is expanded, otherwise one level is expanded.
	 * The work runs on the UI thread because SWT widgets may only be touched there.
	 */
	private void expandEntity(ExplorerBase entity) {
		if (entity == null)
			return;

		UiUtils.runOnUiThread(() -> {
			if (viewer.getExpandedState(entity))
				viewer.collapseToLevel(entity, 1);
			else
				viewer.expandToLevel(entity, 1);
		});
	}

	/**
	 * The registry is changed first, then the whole tree is refreshed on the UI thread.
	 */
	private void handleConnectionRemoved(SalesforceConnection conn) {
		service.removeConnection(conn);
		UiUtils.runOnUiThread(() -> {
			viewer.refresh();
		});
	}

	private void handleConnectionAdded(SalesforceConnection conn) {
		service.addConnection(conn);
		UiUtils.runOnUiThread(() -> {
			viewer.refresh();
		});
	}

	/**
	 * Loads the connection node's details inside the connection's own progress job and then
	 * refreshes the node; a connection without a node is ignored.
	 */
	private void handleConnectionConnected(SalesforceConnection conn) {
		ExplorerBase entity = service.getEntityFor(conn);
		if (entity != null)
			conn.runWithProgress("Initializing Connection Details...", monitor -> {
				entity.refreshDetails(new NullProgressMonitor());
				refreshEntity(entity);
			});
	}

	private void handleConnectionUpdated(SalesforceConnection conn) {
		updateEntity(service.getEntityFor(conn));
	}

	/**
	 * Collapses every level below the node (-1), drops its loaded details, then refreshes it so
	 * the tree shows it empty.
	 */
	private void handleConnectionDisconnected(SalesforceConnection conn) {
		ExplorerBase entity = service.getEntityFor(conn);
		if (entity != null) {
			UiUtils.runOnUiThread(() -> {
				viewer.collapseToLevel(entity, -1);
			});
			entity.clearDetails(new NullProgressMonitor());
			UiUtils.runOnUiThread(() -> {
				refreshEntity(entity);
			});
		}
	}

	/**
	 * Connection objects are skipped here; they are handled by the Connection_ handlers.
	 */
	private void handleEntityUpdated(Event2 e) {
		if (e.getData() instanceof SalesforceConnection)
			return;

		ExplorerBase entity = service.getEntityFor(e.getData());
		if (entity != null) {
			UiUtils.runOnUiThread(() -> {
				updateEntity(entity);
			});
		}
	}

	private void handleEntityRefreshed(Event2 e) {
		if (e.getData() instanceof SalesforceConnection)
			return;

		ExplorerBase entity = service.getEntityFor(e.getData());
		if (entity != null) {
			UiUtils.runOnUiThread(() -> {
				refreshEntity(entity);
			});
		}
	}

	@Override
	public void dispose() {
		if (partListener != null) {
			UiUtils.getActiveWindow().getPartService().removePartListener(partListener);
		}

		subs.unsubscribe();
		super.dispose();
	}

	/**
	 * Returns the constructed view when there is one; otherwise it creates and caches a
	 * placeholder, which the real view's constructor later replaces.
	 */
	public static ExplorerView getDefault() {
		if (instance == null)
			instance = new ExplorerView(true);

		return instance;
	}

	/**
	 * This is a callback that will allow us to create the viewer and initialize it.
	 */
	public void createPartControl(Composite parent) {

		// Create Filtered Tree
		ExplorerPatternFilter filter = new ExplorerPatternFilter();
		// Multi-select tree with both scrollbars and a border; the pattern filter gets the
		// viewer's tree right after, once the filtered tree exists.
		filteredTree = new ExplorerFilteredTree(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER, filter,
				true);
		viewer = filteredTree.getViewer();

		filter.setTree(viewer.getTree());

		dataProvider = new ExplorerLabelProvider(viewer);
		viewer.setContentProvider(dataProvider);
		viewer.setLabelProvider(dataProvider);
		// Makes the tree the site's selection provider, so other workbench parts receive its
		// selection.
		getSite().setSelectionProvider(viewer);

		// Dragging nodes out copies them as text through the drag listener.
		viewer.addDragSupport(DND.DROP_COPY, new Transfer[] { TextTransfer.getInstance() },
				new ExplorerDragListener(viewer));

		// Offer a new connection when nothing is selected
		MouseAdapter mouseAdapter = UiUtils.createMouseAdapter(e -> {
			// A click while nothing is selected offers to create a new connection.
			if (getSelectedObject() == null) {
				ConnectionTypeDialog dialog = new ConnectionTypeDialog(UiUtils.getModalShell(), false);
				dialog.open();
			}
		});

		viewer.getTree().addMouseListener(mouseAdapter);

		initializeViewToolBar();
		initializeViewMenu();

		createPopupMenu();

		control = new DefaultInformationControl(getViewSite().getShell());
		control.setSize(300, 150);

		// Loads the connection list in a progress job; setConnectionsInput moves to the UI thread
		// to set the input.
		UiUtils.runWithProgress("Initializing Connections...", monitor -> setConnectionsInput());
	}

	/**
	 * Also runs on Connections_Updated and replaces the whole input list.
	 */
	private void setConnectionsInput() {
		List<SalesforceConnection> connections = ConnectionService.instance.getConnections();

		UiUtils.runOnUiThread(() -> {
			viewer.setInput(connections);
		});
	}

	/**
	 * Called from the constructor before createPartControl, so the viewer is only dereferenced
	 * when an action actually runs.
	 */
	private void createActions() {
		actionCollapseAll = UiUtils.createAction("Collapse All", "collapse_all.png", () -> viewer.collapseAll());
		actionFilterObjects = UiUtils.createAction("Filter Objects", this::openFilterObjects);
		// Toggling Link Editor stores its state under "explorer.linkEditor", and the value is
		// restored below with a default of false.
		actionLinkEditor = UiUtils.createAction("Link Editor", "link-editor.gif", () -> {
			linkEditor();
			Preferences.setBoolean("explorer.linkEditor", actionLinkEditor.isChecked());
		});

		boolean linkEditor = Preferences.getBoolean("explorer.linkEditor", false);
		actionLinkEditor.setChecked(linkEditor);

		addStyleMenuItems();
		addStatsMenuItems();
	}

	private void addStatsMenuItems() {
		// With a restricted license, the preference is forced to none and the three stats actions
		// are not created.
		if (LicenseGuard.instance.isPackageXmlRestricted()) {
			Preferences.setExplorerStatsStyle(StatsStyleType.none);
			return;
		}

		statsNone = UiUtils.createAction("No Stats", IAction.AS_RADIO_BUTTON, () -> updateStatsStyle(StatsStyleType.none));

		statsLong = UiUtils.createAction("Show Stats (Long)", IAction.AS_RADIO_BUTTON,
				() -> updateStatsStyle(StatsStyleType.longform));

		statsShort = UiUtils.createAction("Show Stats (Short)", IAction.AS_RADIO_BUTTON,
				() -> updateStatsStyle(StatsStyleType.shortform));

		// Set Stat Styles
		StatsStyleType type = Preferences.getExplorerStatsStyle();
		// Any value other than none or shortform checks the long option.
		if (type == StatsStyleType.none)
			statsNone.setChecked(true);
		else if (type == StatsStyleType.shortform)
			statsShort.setChecked(true);
		else
			statsLong.setChecked(true);

	}

	private void addStyleMenuItems() {
		actionStyleApi = UiUtils.createAction("Style \"Api\"", IAction.AS_RADIO_BUTTON, () -> updateLabelStyle(LabelStyleType.api));

		actionStyleApiLabel = UiUtils.createAction("Style \"Api (Label)\"", IAction.AS_RADIO_BUTTON,
				() -> updateLabelStyle(LabelStyleType.api_label));

		actionStyleLabel = UiUtils.createAction("Style \"Label\"", IAction.AS_RADIO_BUTTON, () -> updateLabelStyle(LabelStyleType.label));

		actionStyleLabelApi = UiUtils.createAction("Style \"Label (Api)\"", IAction.AS_RADIO_BUTTON,
				() -> updateLabelStyle(LabelStyleType.label_api));

		// Set Style Settings
		LabelStyleType type = Preferences.getExplorerLabelStyle();
		// Label is the fallback when the stored style is none of the other three.
		if (type == LabelStyleType.api)
			actionStyleApi.setChecked(true);
		else if (type == LabelStyleType.api_label)
			actionStyleApiLabel.setChecked(true);
		else if (type == LabelStyleType.label_api)
			actionStyleLabelApi.setChecked(true);
		else
			actionStyleLabel.setChecked(true);

	}

	private void openSearchSettings() {
		ExplorerSearchSettingsDialog dlg = new ExplorerSearchSettingsDialog(UiUtils.getModalShell(),
				Preferences.getExplorerSearchSettings());

		// Only a zero return code, which is Window.OK for JFace dialogs, saves the settings and
		// reapplies the filter.
		if (!UiUtils.isZero(dlg.open()))
			return;

		Preferences.setExplorerSearchSettings(dlg.getSettings());
		filteredTree.reapplyFilter();
	}

	private void openFilterObjects() {
		// Reloads object lists only when the filter editor returns true.
		if (ConnectionService.instance.editObjectFilters())
			refreshObjects();
	}

	/**
	 * Ignores a repeat of the current style and restricted licenses. Otherwise it stores the style
	 * and clears labels of favorites, object, field and metadata nodes without re-sorting.
	 */
	private void updateStatsStyle(StatsStyleType styleType) {
		if (Preferences.getExplorerStatsStyle() == styleType || LicenseGuard.instance.isPackageXmlRestricted())
			return;

		Preferences.setExplorerStatsStyle(styleType);
		refreshLabels(Dtils.listOf(ExplorerFavorites.class, ExplorerObjects.class, ExplorerObject.class, ExplorerFields.class,
				ExplorerParentFields.class, ExplorerChildFields.class, ExplorerMetadataBase.class), null);

	}

	/**
	 * Clears labels of object and field nodes, then re-sorts the object and field list nodes under
	 * the new style.
	 */
	private void updateLabelStyle(LabelStyleType styleType) {
		if (Preferences.getExplorerLabelStyle() == styleType)
			return;

		Preferences.setObjectDisplayStyle(styleType);
		refreshLabels(Dtils.listOf(ExplorerObject.class, ExplorerField.class),
				Dtils.listOf(ExplorerObjects.class, ExplorerFields.class));
	}

	private void refreshObjects() {
		// Reloads object lists only for connections that are currently connected, all in one
		// progress job.
		UiUtils.runWithProgress("Reloading Objects...", monitor -> service.getConnections().stream()
				.filter(e -> e.getConnection().isConnected()).forEach(c -> c.getObjects().refreshDetails(monitor)));
	}

	private void refreshMetadataList() {
		UiUtils.runWithProgress("Reloading Metadata List...", monitor -> service.getConnections().stream()
				.filter(e -> e.getConnection().isConnected()).forEach(c -> c.getMetadata().refreshDetails(monitor)));
	}

	/**
	 * For every connected connection, clears labels of the given node types, then sorts the given
	 * ones; the sort list is null when called from updateStatsStyle.
	 */
	@SuppressWarnings("rawtypes")
	private void refreshLabels(List<Class> clearForTypes, List<Class> sortDetailsForTypes) {
		UiUtils.runWithProgress("Reloading Labels...", monitor -> service.getConnections().stream()
				.filter(e -> e.getConnection().isConnected()).forEach(e -> {
					e.clearLabels(clearForTypes, monitor);
					e.sort(sortDetailsForTypes, monitor);
				}));
	}

	protected void linkEditor() {
	}

	/**
	 * Disconnects, then updates only that element's label rather than refreshing the tree.
	 */
	protected void logout(SalesforceConnection connection) {
		connection.disconnect();
		viewer.update(connection, null);
	}

	/**
	 * The toolbar holds a drop-down with new-connection items, then Link Editor and Collapse All.
	 */
	private void initializeViewToolBar() {
		IToolBarManager manager = getViewSite().getActionBars().getToolBarManager();

		UiUtils.addToolBarMenu(manager, null, "database_add.png", "Add new Connection", null,
				mgr -> ContextMenuPopulator.addNewConnectionItems(mgr, false));

		manager.add(actionLinkEditor);
		manager.add(actionCollapseAll);
	}

	/**
	 * Search Settings, Filter Metadata and the stats radio group appear only when the license
	 * checks allow them; the filter and label style items are always added.
	 */
	private void initializeViewMenu() {
		IMenuManager manager = getViewSite().getActionBars().getMenuManager();

		if (LicenseGuard.instance.isPackageXmlAllowed())
			manager.add(UiUtils.createAction("Search Settings", this::openSearchSettings));

		manager.add(actionFilterObjects);
		
		if (LicenseGuard.instance.isProfessionalOrAbove())
			manager.add(UiUtils.createAction("Filter Metadata", this::openFilterMetadata));

		manager.add(new Separator());
		manager.add(actionStyleApi);
		manager.add(actionStyleApiLabel);
		manager.add(actionStyleLabel);
		manager.add(actionStyleLabelApi);

		manager.add(new Separator());
		if (LicenseGuard.instance.isPackageXmlAllowed()) {
			manager.add(statsNone);
			manager.add(statsShort);
			manager.add(statsLong);
		}
	}

	/**
	 * Same pattern as search settings: the filters are saved and metadata lists of connected
	 * connections reloaded only on a zero return code.
	 */
	private void openFilterMetadata() {
		MetadataFilterDialog dlg = new MetadataFilterDialog(UiUtils.getModalShell(), true, true,
				Preferences.getExplorerMetadataFilters());

		if (!UiUtils.isZero(dlg.open()))
			return;

		Preferences.setExplorerMetadataFilters(dlg.getFilters());
		refreshMetadataList();
	}

	/**
	 * Passing the focus request to the viewer's control.
	 */
	public void setFocus() {
		UiUtils.setFocusQuietly((Control) viewer.getTree());
	}

	/**
	 * Refreshes the whole tree, including labels of existing items.
	 */
	public void connectionsUpdated() {
		viewer.refresh(true);
	}

	public void removeConnection(SalesforceConnection conn) {
		viewer.remove(conn);
	}

	/**
	 * The menu listener below rebuilds the entries on every show, because setRemoveAllWhenShown
	 * clears the manager first.
	 */
	private void createPopupMenu() {
		// create dymanic context menu

		mgr = new MenuManager("TreeViewer");
		menu = mgr.createContextMenu(viewer.getControl());
		mgr.setRemoveAllWhenShown(true);

		mgr.add(actionCollapseAll);

		// The last mouse-down position is kept in atomics because the listener and lambda below
		// need effectively final holders; the menu uses it to find the item under the click.
		AtomicInteger mouseX = new AtomicInteger();
		AtomicInteger mouseY = new AtomicInteger();

		viewer.getControl().setMenu(menu);
		viewer.getControl().addMouseListener(new MouseListener() {

			@Override
			public void mouseUp(MouseEvent arg0) {
				// intentionally blank
			}

			@Override
			public void mouseDown(MouseEvent arg0) {
				mouseX.set(arg0.x);
				mouseY.set(arg0.y);
			}

			@Override
			public void mouseDoubleClick(MouseEvent e) {
				// intentionally blank
			}
		});

		mgr.addMenuListener(menuParam -> {

			MenuBuilder mgr = new MenuBuilder(menuParam);

			@SuppressWarnings("unchecked")
			List<Object> selection = UiUtils.getSelectedElements(viewer);

			Object element = null;
			// The item under the last mouse-down wins; otherwise the first selected element is
			// used, and an empty area with no selection gives null.
			TreeItem item = viewer.getTree().getItem(new Point(mouseX.get(), mouseY.get()));
			if (item != null && item.getData() != null) {
				element = item.getData();
			} else {
				element = selection.isEmpty() ? null : selection.get(0);
			}

			// create root object for no connections
			if (element == null) {
				// Add shortcuts for no element
				ContextMenuPopulator.addNewSubmenu((SalesforceConnection) null, mgr);
				// With no element, a new-connection submenu comes first, then, when licensed,
				// query and Apex editor shortcuts whose connection parameter is null.
				mgr.addSeparator();
				if (LicenseGuard.instance.isPackageXmlAllowed()) {
					mgr.addItem("Open Query Editor", () -> UiUtils.executeCommandWithParams(
							"com.raldefen.realfire.ui.command.ShowQueryEditor", "connection", null));
					mgr.addItem("Open Apex Editor", () -> UiUtils.executeCommandWithParams(
							"com.raldefen.realfire.ui.command.ShowApexEditor", "connection", null));
				}
			}

			// Runs for every menu, with or without an element, to add the element-specific
			// entries.
			ContextMenuPopulator.populate(viewer, mgr, element, selection);
		});
	}

	public void selectObject(Object data) {
		actionLinkEditor.isChecked();
	}

	@SuppressWarnings("unchecked")
	public Object getSelectedObject() {
		return UiUtils.getSelectedElement(viewer);
	}

	public ExplorerLabelProvider getDataProvider() {
		return dataProvider;
	}

	@Override
	public void showBusy(boolean showBusy) {
		super.showBusy(showBusy);
	}

	/**
	 * A null list or connection refreshes the whole tree. Otherwise the connection's object list
	 * is rebuilt in its progress job and the connection node is refreshed.
	 */
	private void handleSobjectListRefreshed(Event2 e) {
		SobjectsList objects = e.getData();
		if (objects == null || objects.getConnection() == null) {
			viewer.refresh(true);
			return;
		}

		ExplorerConnection conn = service.getConnectionFor(objects.getConnection());
		if (conn != null)
			objects.getConnection().runWithProgress("Reloading Objects List...", monitor -> {
				conn.reinitObjects(monitor);
				refreshEntity(conn);
			});
	}

	/**
	 * Re-fetches details of the matching object node on the calling thread; unknown connections or
	 * objects are ignored.
	 */
	private void handleSobjectRefreshed(Event2 e) {
		SobjectDetails details = e.getData();
		if (details == null || details.getConnection() == null)
			return;

		ExplorerConnection conn = service.getConnectionFor(details.getConnection());
		if (conn == null)
			return;

		ExplorerObject exObj = (ExplorerObject) conn
				.getExplorerEntity(details.getConnection().getSobjectSummary(details.getName()));

		if (exObj != null) // Refresh object details
			exObj.refreshDetails(new NullProgressMonitor());
	}

	private void handleFavoriteItemChange(Event2 e) {
		System.out.println("Coming to handleFavoriteItemChange " + e.getData());
		refreshFavorites(getExplorerFavorites(e));
	}

	private void handleFavoriteRefresh(Event2 e) {
		System.out.println("Coming to handleFavoriteRefresh");
		// Event data here is a connection id string, not a favorite item.
		SalesforceConnection conn = ConnectionService.instance.findConnectionById((String) e.getData());

		if (conn != null)
			refreshFavorites(getExplorerFavoritesByConnId(conn.getConfigId()));
	}

	/**
	 * Forces a reload of the favorites node in a progress job; null is ignored.
	 */
	private void refreshFavorites(ExplorerFavorites favs) {
		if (favs != null) {
			UiUtils.runWithProgress("Refreshing Favorites...", monitor -> favs.forceRefreshDetails(monitor));
		}
	}

	private ExplorerFavorites getExplorerFavorites(Event2 e) {
		FavoriteItem item = e.getData();
		if (item == null)
			return null;

		return getExplorerFavoritesByConnId(item.getConnectionId());
	}

	/**
	 * Returns null when the id matches no connection or the connection has no tree node.
	 */
	private ExplorerFavorites getExplorerFavoritesByConnId(String connId) {
		SalesforceConnection conn = ConnectionService.instance.findConnectionById(connId);

		if (conn == null)
			return null;

		ExplorerConnection exConn = service.getConnectionFor(conn);
		if (exConn == null)
			return null;

		return exConn.getFavorites();
	}

	/**
	 * Clears the cached label and refreshes the node, then does the same for its paired file: a
	 * -meta.xml file's main file, or a metadata file's -meta.xml companion. For example,
	 * refreshing "a.cls" also refreshes "a.cls-meta.xml".
	 */
	private void refreshEntity(ExplorerBase entity) {
		if (entity == null)
			return;

		entity.clearLabel();
		UiUtils.refreshViewer(viewer, entity);

		if (entity instanceof ExplorerMetadataMetaXmlFile) {
			ExplorerBase cmp = getMainMetadataFile(entity);
			if (cmp != null) {
				cmp.clearLabel();
				UiUtils.refreshViewer(viewer, cmp);
			}
		} else if (entity instanceof ExplorerMetadataBase) {
			ExplorerBase cmp = getMetaXmlMetadataFile(entity);
			if (cmp != null) {
				cmp.clearLabel();
				UiUtils.refreshViewer(viewer, cmp);
			}
		}
	}

	/**
	 * A companion is looked up only for names not already ending in "-meta.xml" whose metadata
	 * type has a meta xml file; the key is the name plus "-meta.xml".
	 */
	private ExplorerBase getMetaXmlMetadataFile(ExplorerBase entity) {
		if (entity instanceof ExplorerMetadataBase) {
			String fileName = ((ExplorerMetadataBase) entity).getFileName();

			if (fileName != null && !fileName.endsWith("-meta.xml")
					&& MetadataUtils.getMetadataTypeFromFile(fileName).isHasMetaXml()) {
				return service.getConnectionFor(entity.getConnection())
						.getExplorerEntity(fileName + "-meta.xml");
			}
		}

		return null;
	}

	/**
	 * Strips a trailing "-meta.xml" to get the main file's key; a name without that suffix is used
	 * unchanged.
	 */
	private ExplorerBase getMainMetadataFile(ExplorerBase entity) {
		if (entity instanceof ExplorerMetadataMetaXmlFile) {
			String fileName = ((ExplorerMetadataBase) entity).getFileName();

			return service.getConnectionFor(entity.getConnection())
					.getExplorerEntity(StringUtils.removeEnd(fileName, "-meta.xml"));
		}

		return null;
	}

	private void updateConnection(SalesforceConnection data) {
		updateEntity(service.getEntityFor(data));
	}

	/**
	 * Same pairing as refreshEntity, but through updateViewer instead of refreshViewer, and
	 * without the UI-thread hop the event handlers add.
	 */
	private void updateEntity(ExplorerBase entity) {
		if (entity == null)
			return;

		entity.clearLabel();
		UiUtils.updateViewer(viewer, entity);

		if (entity instanceof ExplorerMetadataMetaXmlFile) {
			ExplorerBase cmp = getMainMetadataFile(entity);
			if (cmp != null) {
				cmp.clearLabel();
				UiUtils.updateViewer(viewer, cmp);
			}
		} else if (entity instanceof ExplorerMetadataBase) {
			ExplorerBase cmp = getMetaXmlMetadataFile(entity);
			if (cmp != null) {
				cmp.clearLabel();
				UiUtils.updateViewer(viewer, cmp);
			}
		}
	}
}
