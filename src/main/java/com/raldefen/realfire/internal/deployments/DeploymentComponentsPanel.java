/*
 * An SWT panel that lists metadata components from a source or target connection, lets the user
 * check components into a selection list, and, in modes that involve a target, works out a diff
 * status and shows side-by-side diffs. ComponentTreePane reports the chosen nodes to setFilters.
 * loadComponents then builds list requests, fetchComponentList runs them (in parallel against both
 * connections in diff mode, then mergeDiff), and refreshTable renders the namespace-filtered
 * result. Both tables share selectedResources through their enabled rules and the select/unselect
 * methods. Slow work runs inside progressRunner, and widget changes are posted back with
 * UiUtils.runOnUiThread.
 */
package com.raldefen.realfire.internal.deployments;

import com.raldefen.common.core.model.Pair;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.MultiMap;
import com.raldefen.common.core.utils.ParallelExecutor;
import com.raldefen.common.core.utils.StringMap;
import com.raldefen.common.sfdc.SfdcConn;
import com.raldefen.common.sfdc.internal.MetadataUtils;
import com.raldefen.common.sfdc.model.DiffStatus;
import com.raldefen.common.sfdc.model.MetadataComponentContent;
import com.raldefen.common.sfdc.model.MetadataListReq;
import com.raldefen.common.sfdc.model.MetadataListResult;
import com.raldefen.common.sfdc.model.MetadataResource;
import com.raldefen.common.sfdc.model.MetadataType;
import com.raldefen.realfire.internal.common.MenuBuilder;
import com.raldefen.realfire.internal.common.datatable.ColumnType;
import com.raldefen.realfire.internal.common.datatable.DataTableColumn;
import com.raldefen.realfire.internal.common.datatable.DatatableConfig;
import com.raldefen.realfire.internal.common.datatable.DatatableViewer;
import com.raldefen.realfire.internal.common.datatable.filter.FilterPresets;
import com.raldefen.realfire.internal.common.widgets.ActionToolBar;
import com.raldefen.realfire.internal.common.widgets.ContentTabFolder;
import com.raldefen.realfire.internal.common.widgets.DialogMode2;
import com.raldefen.realfire.internal.common.widgets.DisposableComposite;
import com.raldefen.realfire.internal.common.widgets.GridSashForm;
import com.raldefen.realfire.internal.common.widgets.MarginDisposableComposite;
import com.raldefen.realfire.internal.connection.ConnectionCombo;
import com.raldefen.realfire.internal.connection.ConnectionPanel;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.diffviewer.DiffViewer;
import com.raldefen.realfire.internal.metadatacomponents.MetadataTypesDialog;
import com.raldefen.realfire.internal.ui.ExplorerActions;
import com.raldefen.realfire.internal.ui.ImageProvider;
import com.raldefen.realfire.internal.ui.Refresher;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.sforce.soap.metadata.Package;
import com.sforce.soap.metadata.PackageTypeMembers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * The tables, toolbar and panes are created in buildLayout before any data load, because the load
 * and status paths dereference componentTable and toolbar without null checks.
 */
public class DeploymentComponentsPanel extends DisposableComposite {

	/**
	 * Main table of loaded components. It is created in every mode, and refreshRow,
	 * updateStatusLine and the select methods use it unconditionally.
	 */
	private DatatableViewer<MetadataResource> componentTable;
	/**
	 * Right-hand table of checked components. It exists only in pickable mode, so every use checks
	 * it for null.
	 */
	private DatatableViewer<MetadataResource> diffTable;

	/**
	 * Both connections are replaced by onConnectionChanged whenever connection selectors exist.
	 */
	private SfdcConn sourceConn;
	private SfdcConn targetConn;

	/**
	 * Runs background tasks with a progress message over tablePane; the diff, load and compare
	 * tasks all go through it.
	 */
	private Refresher progressRunner = new Refresher();
	private ActionToolBar toolbar;
	/**
	 * The current selection. Membership uses contains and indexOf, so MetadataResource equality
	 * decides duplicates. loadCurrentSelection and loadComponents replace the list with a new one.
	 */
	private List<MetadataResource> selectedResources = new ArrayList<>();
	private Composite container;

	private ComponentPickerMode options;
	
	/**
	 * Nodes last reported by the tree pane. The first node decides the special "Selected" and
	 * "Wildcards" cases.
	 */
	private List<ComponentNode> filters = new ArrayList<>();
	
	/**
	 * When true, refreshTable nests child resources under their parents and displayName indents
	 * them by four spaces.
	 */
	private boolean showHierarchy = false;

	/**
	 * Null until the first load finishes; refreshTable does nothing while it is still the list
	 * chosen.
	 */
	private List<MetadataResource> allResources;

	/**
	 * Created only in compare mode (together with targetSelector) or in package.xml mode (alone);
	 * otherwise it stays null.
	 */
	private ConnectionCombo sourceSelector;

	private ConnectionCombo targetSelector;

	/**
	 * Receives the "Compare Metadata" title text, in compare mode only.
	 */
	private Consumer<String> statusListener;

	/**
	 * Host for progress overlays and the parent of the table area.
	 */
	private Composite tablePane;

	/**
	 * This and the following three diff widgets are created only in diff mode, by buildDiffViewer.
	 */
	private Label diffHeaderLabel;

	private MarginDisposableComposite diffPane;

	private Label diffStatusIcon;

	private ContentTabFolder diffTabs;

	private ComponentTreePane typeSelector;

	/**
	 * A null selection becomes an empty list, so the contains and add calls on selectedResources
	 * never meet null. The options must be set before buildLayout, which branches on them.
	 */
	public DeploymentComponentsPanel(Composite parent, 
			SfdcConn sourceConn, SfdcConn targetConn, 
			List<MetadataResource> selection, ComponentPickerMode options, Consumer<String> statusListener) {
		super(parent);
		this.sourceConn = sourceConn;
		this.targetConn = targetConn;
		this.statusListener = statusListener;
		this.selectedResources = UiUtils.nullToEmptyList(selection);
		this.options = options;
		
		// layout
		buildLayout(this);
	}

	/**
	 * Builds the tree pane on the left and the tables on the right, loads data, and in pickable
	 * mode also reloads the given selection.
	 */
	private void buildLayout(Composite parent) {
		// View mode on a SalesforceConnection wraps everything in a ConnectionPanel; every other
		// case uses a plain margin composite.
		this.container = (options.isView() && sourceConn instanceof SalesforceConnection) ? 
				new ConnectionPanel(parent, (SalesforceConnection)sourceConn) : new MarginDisposableComposite(parent);
		
		GridSashForm sashForm = new GridSashForm(container, SWT.HORIZONTAL);
		// The tree pane calls back with its chosen nodes, which become the filters and trigger a
		// reload.
		typeSelector = 
				new ComponentTreePane(sashForm, sourceConn, targetConn, options, filters -> setFilters(filters));
	
		//  top bottom sash
		buildTopPane(sashForm);
		
		// The tree pane takes one sixth of the width and the tables take five sixths.
		sashForm.setWeights(1, 5);
		
		// load types and components 
		onConnectionChanged();
		
		// update status line
		updateStatusLine();
		
		// The right-hand table exists only in this mode, so it is filled here from the reloaded
		// selection.
		if(options.isPickable()) {
			loadCurrentSelection();
			refreshDiffTable();
		}
	}
	
	/**
	 * Pushes the whole selection into the right-hand table. This is called after every select or
	 * unselect so the two tables stay in step.
	 */
	private void refreshDiffTable() {
		if(diffTable != null) {
			diffTable.setItems(selectedResources);
		}
	}


	/**
	 * In diff mode the table area is split vertically in a 3:2 ratio between the tables and the
	 * diff viewer.
	 */
	private void buildTopPane(Composite parent) {
		tablePane = new MarginDisposableComposite(parent);
		
		if(isDiffMode()) {
			GridSashForm form = new GridSashForm(tablePane);
			// top table
			buildBody(form);
		
			// bottom diff viewer
			buildDiffViewer(form);
			
			form.setWeights(3, 2);
		} else {
			buildBody(tablePane);
		}
		
	}
	
	/**
	 * In pickable mode the component table and the selection table sit side by side in a 4:1
	 * ratio.
	 */
	private void buildBody(Composite parent) {
		if(options.isPickable()) {
			GridSashForm form = new GridSashForm(parent, SWT.HORIZONTAL);
			// left table
			buildComponentTable(form);
			
			// right table - selected components
			buildCompareTable(form);
			
			form.setWeights(4, 1);
		} else {
			buildComponentTable(parent);
		}
	}
	
	/**
	 * Builds the selection table. Its checkbox toggles, menus and highlight changes go through the
	 * same select, unselect and diff methods as the main table.
	 */
	private void buildCompareTable(Composite parent) {
		DisposableComposite comp = new DisposableComposite(parent);
		
		// add toolbar
		ActionToolBar toolBar = new ActionToolBar(comp);
		// The search box filters only the rows of this table.
		toolBar.addDataSearch(text -> diffTable.setFilterText(text));
		// Clicking the button itself unselects the highlighted rows; its drop-down also offers
		// unselecting every row.
		toolBar.addMenuItem("Unselect", "checkbox_unchecked.png", 
				() -> unselectComponents(diffTable.getSelectedItems()), menu -> {
					menu.addItem("Unselect Highlighted", () -> unselectComponents(diffTable.getSelectedItems()));
					menu.addItem("Unselect All", () -> unselectComponents(diffTable.getAllItems()));
				});
		toolBar.addBlankStatusLabel();
		
		DatatableConfig<MetadataResource> config = new DatatableConfig();
		config.setResizable(false);
		config.setItemLabel("Components");
		// The ".selection" suffix keeps this config name distinct from the main table's config
		// name.
		config.setName(this.getClass().getCanonicalName() + ".selection");
		config.setFilterable(options.isPickable());
		config.setHierarchical(false);
		config.setAutoSize(true);
		config.setMessageSink(message -> toolBar.setStatusMessage(message));	
		config.setExpandChildren(true);
		
		// A row counts as enabled while its resource is still in the selection.
		config.setEnabledRule(r -> selectedResources.contains(r));
		// Changing the highlighted row immediately shows the diff for it, without a forced
		// refresh.
		config.setRowsListener(rows -> { showDiff(diffTable.getSelectedItem(), false);});
		
		config.setActionHandler(menu -> {
				menu.addItem("Unselect Highlighted", () -> unselectComponents(diffTable.getSelectedItems()));
				menu.addItem("Unselect All", () -> unselectComponents(diffTable.getAllItems()));
				menu.addSeparator();
				
				// diff actions
				if(options.involvesTarget() && diffTable.getSelectedItems().size() == 1) {
					menu.addItem("View Diff", () -> showDiff(diffTable.getSelectedItem(), false));
					menu.addItem("Refresh and View Diff", () -> showDiff(diffTable.getSelectedItem(), true));
				}
				if(options.involvesTarget()) {
					menu.addItem("Deep Compare", () -> deepCompare(diffTable.getSelectedItems(), false));
					menu.addItem("Refresh and Deep Compare", () -> deepCompare(diffTable.getSelectedItems(), true));
				}
				
				
			});
		
		// enable selection predicate
		config.setSelectionPredicate((r, isSelect) -> {
			if(isSelect) {
				selectComponents(Dtils.listOf(r));
			} else {
				unselectComponents(Dtils.listOf(r));
			}
			return true;
		});
		
		// In diff mode a blank 30-pixel column is followed by a status icon column. That column
		// groups by the DiffStatus value and sorts by its enum name as text, so for example
		// "added" sorts before "deleted".
		if(isDiffMode()) {
			config.addColumn("", ColumnType.text, 30, r -> "");
			DataTableColumn col = config.addColumnWithImage("Diff", ColumnType.text, 50, 
					r -> "", r -> ImageProvider.imageForDiffStatus(r.getDiffStatus()));
			col.setGroupProvider((Function<MetadataResource, Object>) r -> r.getDiffStatus());
			col.setSortProvider((Function<MetadataResource, Object>) r -> r.getDiffStatus().name());
		}
		
		config.addColumn("Full Name", ColumnType.text, 200, r -> r.getFullName());
		config.addColumn("Type", ColumnType.text, 100, r -> r.getType().getInfo().getLabel());

		diffTable = new DatatableViewer<>(comp, config);
	}

	/**
	 * Replaces the filter nodes and reloads from cached data, since forceRefresh is false.
	 */
	private void setFilters(List<ComponentNode> filters) {
		this.filters = filters;
		loadComponents(false);
	}

	/**
	 * Builds a header holding the status icon and a text label above a tab folder with tabs at the
	 * bottom; showDiff fills both.
	 */
	private void buildDiffViewer(Composite parent) {
		diffPane = new MarginDisposableComposite(parent);
		
		// header
		DisposableComposite header = 
				new DisposableComposite(diffPane, 0, 3);
		header.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		
		diffStatusIcon = new Label(header, SWT.NONE);
		diffHeaderLabel = new Label(header, SWT.NONE);
		diffHeaderLabel.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		diffHeaderLabel.setText("Diff Viewer");
		// diff viewer
		diffTabs = new ContentTabFolder(diffPane, SWT.BOTTOM);
	}

	/**
	 * Swaps each selected entry for the connection's full details in the background, so entries
	 * passed in by the caller get dates and diff status.
	 */
	private void loadCurrentSelection() {
		// With no connection there is nothing to look up, and the passed entries are kept as they
		// are.
		if(sourceConn == null && targetConn == null) {
			return;
		}
		
		progressRunner.run(tablePane, "Initializing current selection...", monitor -> {
			// Delete mode reads from the target and every other mode reads from the source.
			SfdcConn conn = activeConnection();
			
			boolean diffMode = isDiffMode();
			
			// reload details
			this.selectedResources = Dtils.listOf(selectedResources)
					.stream()
					.map(selectedR -> {
						// If the connection has no matching component, the original entry is kept.
						MetadataResource r = Dtils.firstNotNull(conn.getMetadataComponent(selectedR.getType(), 
								selectedR.getFullName()), selectedR);;
					
					// In diff mode each reloaded entry is also compared against the target right
					// away.
					if(diffMode) {
						compareOne(r);
					}
					return r;
				})
				.collect(Collectors.toList());;
			
			refreshTable();
		});
		
	}
	
	/**
	 * Builds the main table listing the components available in the connection.
	 */
	private void buildComponentTable(Composite parent) {
		// The toolbar is built first so it sits above the table in the same composite.
		MarginDisposableComposite comp = new MarginDisposableComposite(parent);
		
		buildToolbar(comp);

		DatatableConfig<MetadataResource> config = new DatatableConfig<>();
		
		config.setResizable(false);
		config.setName(this.getClass().getCanonicalName());
		// The message passed in is ignored; the status line is recomputed from the table counts.
		config.setMessageSink(item -> updateStatusLine());
		config.setItemLabel("Components");
		config.setFilterable(options.isPickable());
		
		// read only
		config.setReadOnly(true);
		
		// The action handler gives the table's action menu, and the selection handler on a later
		// line adds the copy items for highlighted rows.
		config.setActionHandler(menu -> addTableMenu(menu));
		
		// Highlighting a row shows its diff in diff mode, or opens its file in view mode.
		config.setRowsListener(rows -> { showDiff(componentTable.getSelectedItem(), false);});
		config.setHierarchical(false);
		config.setAutoSize(true);
		config.setExpandChildren(true);
		// Rows are enabled only while their resource is in the selection, the same rule the
		// selection table uses.
		config.setEnabledRule(r -> selectedResources.contains(r));
		config.setSelectionHandler(menu -> addContextMenu(menu));
		
		// enable selection predicate
		config.setSelectionPredicate((r, isSelect) -> {
			if(isSelect) {
				selectComponents(Dtils.listOf(r));
			} else {
				unselectComponents(Dtils.listOf(r));
			}
			return true;
		});
		
		// These are the same blank and status columns the selection table adds in diff mode.
		if(isDiffMode()) {
			config.addColumn("", ColumnType.text, 30, r -> "");
			DataTableColumn col = config.addColumnWithImage("Diff", ColumnType.text, 50, 
					r -> "", r -> ImageProvider.imageForDiffStatus(r.getDiffStatus()));
			col.setGroupProvider((Function<MetadataResource, Object>) r -> r.getDiffStatus());
			col.setSortProvider((Function<MetadataResource, Object>) r -> r.getDiffStatus().name());
		}
		
		// View mode shows a type icon next to the name.
		if(options.isView()) {
			config.addColumnWithImage("Name", ColumnType.text, 300, 
				r -> displayName(r),
				r -> ImageProvider.imageForMetadataResource(r));
		} else {
			config.addColumn("Name", ColumnType.text, 300, r -> displayName(r));
		}
		
		config.addColumn("Type", ColumnType.text, 150, r -> r.getType().getInfo().getLabel());
		config.addColumn("Parent", ColumnType.text, 200, r -> r.getParent());
		config.addColumn("Namespace", ColumnType.text, 100, r -> r.getNamespace());
		
		// In diff mode the source columns are blank for deleted rows, which exist only in the
		// target. The target columns come from otherResource and are blank when there is no target
		// match.
		if(isDiffMode()) {
			config.addColumn("Source Modified By", ColumnType.text, 150, 
				r -> r.getDiffStatus() == DiffStatus.deleted ? null : r.getLastModifiedByName());
			config.addColumn("Source Modified At", ColumnType.datetime, 175, 
				r -> r.getDiffStatus() == DiffStatus.deleted ? null : r.getLastModifiedDate());
			config.addColumn("Target Modified By", ColumnType.text, 150, 
				r -> r.getOtherResource() == null ? null : r.getOtherResource().getLastModifiedByName());
			config.addColumn("Target Modified At", ColumnType.datetime, 175,
				r -> r.getOtherResource() == null ? null : r.getOtherResource().getLastModifiedDate());
		} else {
			config.addColumn("Created By", ColumnType.text, 150, r -> r.getCreatedByName());
			config.addColumn("Created At", ColumnType.datetime, 175, r -> r.getCreatedDate());
			config.addColumn("Modified By", ColumnType.text, 150, r -> r.getLastModifiedByName());
			config.addColumn("Modified At", ColumnType.datetime, 175, r -> r.getLastModifiedDate());
		}
		
		config.addColumn("Full Name", ColumnType.text, 200, r -> r.getFullName());

		this.componentTable = new DatatableViewer(comp, config);
		
		
		
	}
	
	/**
	 * Adds the copy actions only when at least one row is highlighted.
	 */
	private void addContextMenu(MenuBuilder menu) {
		if(componentTable.getSelectedItems().isEmpty()) {
			return;
		}
		menu.addItem("Copy File Names", () -> copyFileNames());
		menu.addItem("Copy Names", () -> copyNames());
		menu.addItem("Copy as Package.xml", () -> copyPackageXml());
	}

	/**
	 * Collects names from highlighted rows, removes duplicates, sorts them and joins them with
	 * newlines; for example B, A, B gives "A\nB".
	 */
	private void copyNames() {
		String text = componentTable.getSelectedItems()
				.stream()
				.map(each -> each.getName())
				.distinct()
				.sorted()
				.collect(Collectors.joining("\n"));
		UiUtils.copyToClipboard(text);
	}

	/**
	 * Uses the same dedupe, sort and join steps as copyNames, but with file names.
	 */
	private void copyFileNames() {
		String text = componentTable.getSelectedItems()
			.stream()
			.map(each -> each.getFileName())
			.distinct()
			.sorted()
			.collect(Collectors.joining("\n"));
		UiUtils.copyToClipboard(text);
	}

	/**
	 * Groups full names by type before building the XML; two ApexClass rows and one CustomObject
	 * row give two type entries.
	 */
	private void copyPackageXml() {
		MultiMap mm = new MultiMap();
		componentTable.getSelectedItems().forEach(each -> {
			mm.put(each.getType(), each.getFullName());
		});
		String xml = MetadataUtils.createPackageXmlString(mm.getMap());
		UiUtils.copyToClipboard(xml);
	}

	private String displayName(MetadataResource r) {
		// Falls back to the full name when a resource has no short name.
		String name = r.getName() == null ? r.getFullName() : r.getName();
		
		// The indent applies only in hierarchy mode, to child-type resources that name a parent.
		if(showHierarchy && r.getParent() != null && r.getType().isChild()) {
			name = "    " + name;
		}
		
		return name;
	}
	
	/**
	 * View mode opens the resource's file and returns. Outside diff mode nothing happens. In diff
	 * mode the content is fetched in the background and then rendered into the diff pane on the UI
	 * thread.
	 */
	private void showDiff(MetadataResource r, boolean forceRefresh) {
		if(r == null) {
			return;
		}
		
		if(options.isView()) {
			// open from source conn
			if(sourceConn instanceof SalesforceConnection) {
				// For a SalesforceConnection the file is refreshed through the explorer actions;
				// other connections open the local metadata file directly.
				ExplorerActions.instance.refreshFiles((SalesforceConnection)sourceConn, Dtils.listOf(r.getFileName()));
			} else {
				UiUtils.openExistingFile(sourceConn.getMetadataFile(r.getFileName()));
			}
			return;
		} else if(!isDiffMode()) {
			return;
		}
		
		// The row shows a calculating status while the fetch runs; fetchDiffContent later
		// overwrites it with the real status.
		r.setDiffStatus(DiffStatus.calcuating);
		refreshRow(r);
		
		String progressLabel = "Fetching Content of " 
				+ r.getType() + ": " + r.getFullName() + "...";
		
		progressRunner.run(tablePane, 
				progressLabel, monitor -> {
			
			// This call also sets the resource's final diff status, which the UI block below
			// reads.
			List<DiffItem> diffItems = fetchDiffContent(r, forceRefresh, monitor);
			
			UiUtils.runOnUiThread(() -> {
				
				// The panel may have been disposed while the fetch was running, so nothing is
				// drawn in that case.
				if(diffStatusIcon.isDisposed()) {
					return;
				}
				
				diffStatusIcon.setImage(ImageProvider.imageForDiffStatus(r.getDiffStatus()));
				
				// The header reads as status, then target, then source, then type label and full
				// name, for example "<status> - T [target] <- S [source] - <type>: <name>".
				diffHeaderLabel.setText(UiUtils.getLabel(r.getDiffStatus()) 
						+ " - " + targetConn.getName() + " [target] <- " 
						+ sourceConn.getName() + " [source] - "
						+ r.getType().getInfo().getLabel() + ": " + r.getFullName());
				
				// remove all existing tabs
				if(diffTabs != null) {
					// Old tabs are disposed first so that only the current resource's items are
					// shown.
					for(CTabItem item : diffTabs.getItems()) {
						item.dispose();
					}
				}
				
				// add all tabs
				if(!diffItems.isEmpty()) {
					for(DiffItem diffItem : diffItems) {
						
						// One tab is added per content item, each holding a DiffViewer of source
						// against target text.
						DiffViewer viewer = new DiffViewer(diffTabs, "", "");
						viewer.setContent(
								contentToText(diffItem.getSource()),
								contentToText(diffItem.getTarget()),
								diffItem.getView());
						diffTabs.addTab(diffItem.getName(), null, viewer)
							.setImage(ImageProvider.imageForDiffStatus(diffItem.getStatus()));
					}
					
					// Only the first tab's viewer is executed right away.
					diffTabs.setSelection(0);
					((DiffViewer)diffTabs.getItem(0).getControl()).execute();
				}
				diffPane.layout();
				
				// Redraws the row with the status the fetch produced.
				refreshRow(r);
			});
			
		});
	}
	
	/**
	 * Turns fetched content into diff text: null becomes empty, a String is used as it is, a byte
	 * array becomes a size and MD5 summary, and any other object uses toString.
	 */
	private String contentToText(Object content) {
		if(content == null) {
			return "";
		}
		
		if(content instanceof String) {
			return (String)content;
		} else if(content instanceof byte[]) {
			byte[] bytes = (byte[])content;
			return "Binary content [size=" + bytes.length 
					+ " bytes, md5=" + Dtils.getMd5Hash(bytes) + "]";
		}
		
		return content.toString();
	}

	/**
	 * Get list of source and target content and calc the diff status
	 */
	private List<DiffItem> fetchDiffContent(MetadataResource r, boolean forceRefresh, 
			IProgressMonitor monitor) {
		
		// Results come back in the order of the two suppliers, source first and then target.
		List<Object> results = ParallelExecutor.call("Getting Diff Content...", 
				() -> sourceConn.getMetadataContent(r, forceRefresh),
				() -> targetConn.getMetadataContent(r, forceRefresh));
		
		MetadataComponentContent sourceContent = (MetadataComponentContent) results.get(0);
		MetadataComponentContent targetContent = (MetadataComponentContent) results.get(1);

		List<DiffItem> diffItems = new ArrayList<>();
		
		// When neither side has content, the status is same and there are no tabs to show.
		if(sourceContent == null && targetContent == null) {
			r.setDiffStatus(DiffStatus.same);
			return diffItems;
		} else if(sourceContent == null) {
			r.setDiffStatus(DiffStatus.deleted);
			for(Pair<String, Object> x : targetContent.getItems()) {
				diffItems.add(new DiffItem(x.getLeft(), null, x.getRight()));
			}
			
			return diffItems;
		} else if(targetContent == null) {
			r.setDiffStatus(DiffStatus.added);
			for(Pair<String, Object> x : sourceContent.getItems()) {
				diffItems.add(new DiffItem(x.getLeft(), x.getRight(), null) );
			}
			
			return diffItems;
		}
		
		// Items are matched by name. For example, source items A and B with target items B and C
		// give A with source only, B with both sides, and C with target only, in that order.
		StringMap diffs = new StringMap();

		for(Pair<String, Object> x : sourceContent.getItems()) {
			DiffItem diffItem = new DiffItem(x.getLeft(), x.getRight(), null);
			diffs.put(diffItem.getName(), diffItem);
			diffItems.add(diffItem);
		}			
		
		for(Pair<String, Object> x : targetContent.getItems()) {
			// A target item whose name matches a source item fills in that item's target side
			// instead of adding a new entry.
			DiffItem exist = (DiffItem) diffs.get(x.getLeft());
			if(exist == null) {
				DiffItem diffItem = new DiffItem(x.getLeft(), null, x.getRight());
				diffs.put(diffItem.getName(), diffItem);
				diffItems.add(diffItem);
			} else {
				exist.setTarget(x.getRight());
				continue;
			}
		}

		// The resource is same unless some item reports its own status as something other than
		// same, in which case it is modified.
		r.setDiffStatus(DiffStatus.same);

		for(DiffItem di : diffItems) {
			if(di.getStatus() != DiffStatus.same) {
				r.setDiffStatus(DiffStatus.modified);
				break;
			}
		}

		return diffItems;
	}

	/**
	 * Builds the action menu for highlighted rows and shows nothing when no row is highlighted.
	 */
	private void addTableMenu(MenuBuilder menu) {
		if(!componentTable.hasSelection()) {
			return;
		}
		
		// Computed once, so the submenu lambdas below use the count from when the menu was built.
		boolean singleSelection = componentTable.getSelectedItems().size() == 1;
		

		if(options.isPickable()) {
			menu.addItem("Select Highlighted", 
					() -> selectComponents(componentTable.getSelectedItems()));
			menu.addItem("Select All", () -> selectComponents(componentTable.getAllItems()));

			menu.addItem("Unselect Highlighted", 
					() -> unselectComponents(componentTable.getSelectedItems()));
			menu.addItem("Unselect All", () -> unselectComponents(componentTable.getAllItems()));
			
		}
		
		menu.addSeparator();
		
		// diff actions
		if(options.involvesTarget() && singleSelection) {
			menu.addItem("View Diff", () -> showDiff(componentTable.getSelectedItem(), false));
			menu.addItem("Refresh and View Diff", () -> showDiff(componentTable.getSelectedItem(), true));
		}
		if(options.involvesTarget()) {
			menu.addItem("Deep Compare", () -> deepCompare(componentTable.getSelectedItems(), false));
			menu.addItem("Refresh and Deep Compare", () -> deepCompare(componentTable.getSelectedItems(), true));
		}
		
		menu.addSeparator();
		
		if(isDiffMode()) {
			menu.addSubmenu("Open Other", null, submenu -> {
				// The submenu checks diff mode again when it is filled.
				if(!isDiffMode()) {
					return;
				}
				
				MetadataResource r = componentTable.getSelectedItem();
						
				// A deleted resource has no source file and an added one has no target file, so
				// the matching entry is left out.
				if(singleSelection && sourceConn != null 
						&& r.getDiffStatus() != DiffStatus.deleted) {
					submenu.addItem("Open Source File Externally", () -> openSourceFile());
				}
				if(singleSelection && targetConn != null 
						&& r.getDiffStatus() != DiffStatus.added) {
					submenu.addItem("Open Target File Externally", () -> openTargetFile());
				}
			});
		}
		
		// open in SF UI
		menu.addSubmenu("Open Salesforce UI", null, sourceMenu -> {
			// Each org entry appears only for a SalesforceConnection, and each highlighted row
			// opens one URL built from its id.
			if(sourceConn != null && sourceConn instanceof SalesforceConnection) {
				sourceMenu.addItem("In Source", () -> {
					componentTable.getSelectedItems().forEach(r -> {
						((SalesforceConnection)sourceConn).openUrl(r.getId());
					});
				});
			}
			
			if(targetConn != null && targetConn instanceof SalesforceConnection) {
				sourceMenu.addItem("In Target", () -> {
					componentTable.getSelectedItems().forEach(r -> {
						((SalesforceConnection)targetConn).openUrl(r.getId());
					});
				});
			}
		});
		
	}


	/**
	 * Resolves the highlighted row's file name against the source connection.
	 */
	private void openSourceFile() {
		MetadataResource r = componentTable.getSelectedItem();
		UiUtils.openFileOrEditor(sourceConn.getMetadataFile(r.getFileName()));
	}
	
	/**
	 * Resolves the highlighted row's file name against the target connection.
	 */
	private void openTargetFile() {
		MetadataResource r = componentTable.getSelectedItem();
		UiUtils.openFileOrEditor(targetConn.getMetadataFile(r.getFileName()));
	}

	/**
	 * Hit source and target and calc the diff status of each
	 */
	private void deepCompare(List<MetadataResource> items, boolean forceDownload) {
		// With no items there is no background task and no progress display.
		if(items.isEmpty()) {
			return;
		}
		
		progressRunner.run(tablePane, "Deep Comparing...", monitor -> {
			// Progress counts one unit per item.
			monitor.beginTask("", items.size());
		
			// At most 10 workers run at once; 25 items use 10 workers and 3 items use 3.
			ParallelExecutor executor = new ParallelExecutor("Deep Compare", Math.min(items.size(), 10));
			for(MetadataResource r : items) {
				executor.submit(() -> {
					// Each task shows calculating, fetches content to set the real status, and
					// then redraws the row with the result.
					r.setDiffStatus(DiffStatus.calcuating);
					UiUtils.runOnUiThread(() -> {
						refreshRow(r);
					});
					fetchDiffContent(r, forceDownload, monitor);
					monitor.worked(1);
					UiUtils.runOnUiThread(() -> {
						refreshRow(r);
					});
				});
			}
			
			// Blocks the background task until every comparison has finished, so the progress
			// display stays up until then.
			executor.await();
		});
		
	}

	/**
	 * Updates the row in both tables. Any exception from either update is caught and dropped, so
	 * background callers continue.
	 */
	private void refreshRow(MetadataResource r) {
		try {
			componentTable.updateItem(r);
			
			if(diffTable != null) {
				diffTable.updateItem(r);
			}
		} catch(Exception ignore) {
			
		}
	}

	private void selectFromClipboard() {
		selectFromPackageXml(UiUtils.getClipboardText());
	}
	
	/**
	 * A blank choice or a path that is not a valid file ends the action with no message.
	 */
	private void selectFromPackageXmlFile() {
		String file = UiUtils.chooseFile("package.xml", null, null, DialogMode2.open);
		if(Dtils.isBlank(file) || !Dtils.isValidFile(file)) {
			return;
		}
		
		selectFromPackageXml(Dtils.readFile(file));
	}

	/**
	 * Parses package.xml text in the background and selects every member of each recognised type.
	 * Types whose names are not valid MetadataType values are skipped.
	 */
	private void selectFromPackageXml(String txt) {
		if(Dtils.isBlank(txt)) {
			toolbar.showError("There is no text in clipboard");
			return;
		}
		progressRunner.run(tablePane, "Selecting Components from Clipboard...", m -> {
			//check it is package.xml format
			Package p = Dtils.tryOf(
					() -> MetadataUtils.readMetadata(txt, Package.class), 
					null);
			
			if(p == null) {
				UiUtils.runOnUiThread(() -> {	
					toolbar.showError("Could not parse the clipboard content. Please ensure that content is in valid Package.xml format");
				});
				return;
			}
			
			SfdcConn conn = activeConnection();
			
			List<String> added = new ArrayList<>();
			
			// With a connection, each member is looked up for full details, and a bare
			// MetadataResource is used when the lookup finds nothing.
			if(conn != null) {
				//use conn to get details
				for(PackageTypeMembers typeMembers : p.getTypes()) {
					if(MetadataType.isValid(typeMembers.getName())) {
						MetadataType type = MetadataType.valueOf(typeMembers.getName());
						for(String member: typeMembers.getMembers()) {
							MetadataResource r = conn.getMetadataComponent(type, member);
							if(r == null) {
								r = new MetadataResource(type, member);
							}
							
							// r is reassigned above, so this final copy is what the UI lambda can
							// capture.
							MetadataResource item = r; 
							// Each selection is posted to the UI thread because it updates
							// widgets.
							UiUtils.runOnUiThread(() -> {
								selectComponents(Dtils.listOf(item));
							});
							
							
							// Entries are recorded as "Type: member" for the summary dialog.
							added.add(type.name() + ": " + member);
						}
					}
				}
			} else {
				//create resource even if MetadataResource does not exist
				for(PackageTypeMembers typeMembers : p.getTypes()) {
					if(MetadataType.isValid(typeMembers.getName())) {
						MetadataType type = MetadataType.valueOf(typeMembers.getName());
						for(String member: typeMembers.getMembers()) {
							// Without a connection, bare resources are selected, so members need
							// not exist anywhere.
							UiUtils.runOnUiThread(() -> {
								selectComponents(Dtils.listOf(new MetadataResource(type, member)));
							});
							added.add(type.name() + ": " + member);
						}
					}
				}
			}
			
			// The summary dialog appears only when at least one member was added.
			if(!added.isEmpty()) {
				UiUtils.runOnUiThread(() -> {	
					UiUtils.showInfoDialog("Added Components", "Added following Components:\n" + Dtils.join(added, "\n"));
				});
			}
			
			UiUtils.runOnUiThread(() -> {
				updateStatusLine();
			});
		});
	}

	/**
	 * Adds the items to the selection, refreshes the status line and the selection table, and
	 * checks the items' rows in the main table.
	 */
	private void selectComponents(List<MetadataResource> items) {
		for(MetadataResource r : items) {
			selectOne(r);
		}
		
		updateStatusLine();
		refreshDiffTable();
		
		componentTable.setCheckedItems(items, true);
	}
	
	private void selectOne(MetadataResource r) {
		// Null entries are ignored, and entries already present by equality are not added again.
		if(r == null) {
			return;
		}
		
		if(!selectedResources.contains(r)) {
			selectedResources.add(r);
		}
	}

	/**
	 * Unchecks the rows, removes the items from the selection and refreshes the counts and the
	 * selection table.
	 */
	private void unselectComponents(List<MetadataResource> items) {
		componentTable.setCheckedItems(items, false);
		for(MetadataResource r : Dtils.listOf(items)) {
			unselectOne(r);
		}
		
		updateStatusLine();
		refreshDiffTable();
		
		componentTable.setCheckedItems(items, false);
	}


	private void unselectOne(MetadataResource r) {
		// Removes the first equal entry, if there is one.
		if(selectedResources.contains(r)) {
			selectedResources.remove(r);
		}
	}

	/**
	 * Which controls appear depends on the mode.
	 */
	private void buildToolbar(Composite parent) {
		this.toolbar = new ActionToolBar(parent);
		
		// Compare mode gets source and target combos with a swap button between them; any change
		// reloads.
		if(options.isCompare()) {
			
			sourceSelector = new ConnectionCombo(toolbar, (SalesforceConnection) sourceConn);
			sourceSelector.setSelectionListener(conn -> onConnectionChanged());
			
			this.toolbar.createStatusLabel("Source:", 40);
			toolbar.addControl(sourceSelector, 200);
			
			toolbar.addIconItem("link-editor.gif", null, "Switch connections", () -> swapConnections());
			
			targetSelector = new ConnectionCombo(toolbar, (SalesforceConnection) targetConn);
			targetSelector.setSelectionListener(conn -> onConnectionChanged());
			
			this.toolbar.createStatusLabel("Target:", 40);
			toolbar.addControl(targetSelector, 200);
		}
		
		// Package.xml mode has only a source combo.
		if(options.isPackageXml()) {
			sourceSelector = new ConnectionCombo(toolbar, (SalesforceConnection) sourceConn);
			sourceSelector.setSelectionListener(conn -> onConnectionChanged());
			toolbar.addControl(sourceSelector, 200);
		}
		
		toolbar.addSeparator();
		
		// Reload forces a fresh fetch instead of using cached lists.
		toolbar.addReloadItem(() -> loadComponents(true));
		toolbar.addDataSearch(text -> componentTable.setFilterText(text));
		
		// In diff mode a filter menu offers the preset diff-status filters for the main table.
		if(isDiffMode()) {
			toolbar.showFilterMenu(FilterPresets.INSTANCE.diffFilters(), 
				() ->  componentTable.getFilter(), f -> componentTable.setFilter(f));
		}
		
		// Pickable mode adds Select and Unselect buttons. Their drop-downs include the package.xml
		// import from the clipboard or from a file.
		if(options.isPickable()) {
			toolbar.addSeparator();
			toolbar.addMenuItem("Select", "checkbox_checked.png", 
					() -> selectComponents(componentTable.getSelectedItems()), menu -> {
				menu.addItem("Select Highlighted", 
						() -> selectComponents(componentTable.getSelectedItems()));
				menu.addItem("Select All", () -> selectComponents(componentTable.getAllItems()));
				
				menu.addItem("Select from Package.xml in Clipboard", this::selectFromClipboard);
				menu.addItem("Select from Package.xml File", this::selectFromPackageXmlFile);
			});
			
			toolbar.addMenuItem("Unselect", "checkbox_unchecked.png", 
					() -> unselectComponents(componentTable.getSelectedItems()), menu -> {
				menu.addItem("Unselect Highlighted", 
						() -> unselectComponents(componentTable.getSelectedItems()));
				menu.addItem("Unselect All", () -> unselectComponents(componentTable.getAllItems()));
			});
		}
		
		toolbar.addSeparator();
		
		// The Tools menu needs a SalesforceConnection in view mode, because openSupportedTypes
		// casts the source to that type.
		if(options.isView() && sourceConn instanceof SalesforceConnection) {
			toolbar.addMenuItem("Tools", null, menu -> {
				menu.addItem("View Supported Types", () -> openSupportedTypes());
			});
			
			toolbar.addSeparator();
		}
		
		toolbar.addBlankStatusLabel();
	}

	private void openSupportedTypes() {
		MetadataTypesDialog dlg = new MetadataTypesDialog(UiUtils.getModalShell(), (SalesforceConnection) sourceConn);
		dlg.open();
	}

	/**
	 * Swaps source and target. This is only reachable from the compare toolbar, where both
	 * selectors exist.
	 */
	private void swapConnections() {
		SalesforceConnection src = sourceSelector.getSelectedConnection();
		SalesforceConnection tg = targetSelector.getSelectedConnection();
		
		// disable listeners
		targetSelector.setListening(false);
		sourceSelector.setListening(false);

		// swap
		sourceSelector.setSelectedConnection(tg);
		targetSelector.setSelectedConnection(src);
		
		// enable listeners
		targetSelector.setListening(true);
		sourceSelector.setListening(true);
		
		this.onConnectionChanged();
	}

	/**
	 * Reads the connections from the combos, passes them to the tree pane, updates the title and
	 * reloads the components.
	 */
	private void onConnectionChanged() {
		// Modes without combos keep the connections given to the constructor.
		if(sourceSelector == null && this.targetSelector == null) {
			return;
		}
		
		// read the selected connections
		this.sourceConn = sourceSelector.getSelectedConnection();
		this.targetConn = targetSelector == null ? null : targetSelector.getSelectedConnection();
		
		// load types in dropdown
		typeSelector.setConnections(sourceConn, targetConn);
		
		if(statusListener != null && options.isCompare()) {
			// The title looks like "Compare Metadata - Dev [source] <-> Prod [target]", with a
			// blank name for a missing connection.
			statusListener.accept("Compare Metadata - " + (sourceConn == null ? "" : sourceConn.getName()) 
					+ " [source] <-> " 
					+ (targetConn == null ? "" : (targetConn.getName() + " [target]")));
		}
		
		// load components for selected type
		this.loadComponents(false);
	}
	
	/**
	 * Called from background tasks, so the filter is read on the UI thread. The list shown is the
	 * selection when there is no filter or the first node is "Selected", and the loaded components
	 * otherwise.
	 */
	private void refreshTable() {
		List<MetadataResource> list = UiUtils.callOnUiThread(() -> 
			filters.isEmpty() || filters.get(0).getName().equalsIgnoreCase("Selected")) 
			? selectedResources : allResources;
			
		if(list == null) {
			return;
		}
		
		// The hierarchy is built on the calling thread, and only the widget update goes to the UI
		// thread.
		List<MetadataResource> items = showHierarchy ? hierarchyList(list) : plainList(list);
		UiUtils.runOnUiThread(() -> {
			if(componentTable.isDisposed()) {
				return;
			}

			// The highlight is cleared before new rows are set.
			componentTable.setSelectedItem((MetadataResource)null);
			componentTable.setItems(items);
			if(showHierarchy) {
				componentTable.expandAll();
			}
		});
	}
	
	/**
	 * Clears the links left by an earlier hierarchy build, in place, and returns the same list.
	 */
	private List<MetadataResource> plainList(List<MetadataResource> list) {
		// clear any parent/child links
		list.forEach(r -> {
			r.clearChildren();
			r.setParentResource(null);
		});
		return list;
	}
	
	/**
	 * The first pass clears old links and indexes every resource by "type/fullName", so the second
	 * pass can find parents in any order. Children whose parent is missing stay at the top level.
	 */
	private List<MetadataResource> hierarchyList(List<MetadataResource> list) {
		StringMap map = new StringMap();
		List<MetadataResource> newList = new ArrayList<>();
		
		list.forEach(r -> {
			r.clearChildren();
			r.setParentResource(null);
			map.put(r.getType() + "/" + r.getFullName(), r);
		});
		
		list.forEach(r -> {
			if(r.getParent() != null && r.getType().isChild()) {
				// Folder types look up their parent under their own type, and other child types
				// under the parent type. For example, a child with parent "Account" is looked up
				// as "<parent type>/Account".
				MetadataResource parentR = (MetadataResource) map.get((r.getType().isFolderType() ? r.getType() : r.getType().getParent()) 
						+ "/" + r.getParent());
				
				if(parentR == null) {
					newList.add(r);
				} else {
					parentR.addChild(r);
					r.setParentResource(parentR);
				}

			} else {
				newList.add(r);
			}
			
		});
			
		return newList;
	}
	
	/**
	 * Turns the filter nodes into list requests, fetches them in the background, filters by
	 * namespace, sorts, reconciles the selection and redraws the table.
	 */
	private void loadComponents(boolean forceRefresh) {
		if(filters.isEmpty()) {
			return;
		}
		
		String name = filters.get(0).getDisplayName();
		boolean isSelected = name.equalsIgnoreCase("Selected");
		// A "Wildcards" node uses its name as table filter text and does not fetch anything.
		if(name.equalsIgnoreCase("Wildcards")) {
			componentTable.setFilterText(filters.get(0).getName());
			return;
		}
		
		List<MetadataListReq> reqs = new ArrayList<>();
		
		if(!isSelected) {
			for(ComponentNode filter : filters) {
				// if type is present then its a folder type
				if(filter.getType() != null) {
					reqs.add(new MetadataListReq(filter.getType().getFolderedType(), filter.getName()));
				} else {
					// A node without a type is a label that the tree pane maps to one or more
					// types.
					List<MetadataType> childTypes = typeSelector.getSelection().getTypesForLabel(filter.getName());
				
					if(childTypes != null && !childTypes.isEmpty()) {
						reqs.addAll(Dtils.map(childTypes, t -> new MetadataListReq(t)));
					}
				}
			}
		} else {
			// For "Selected", one request is made per distinct type among the selected resources.
			reqs.addAll(selectedResources.stream()
					.map(r -> r.getType())
					.distinct()
					.map(t -> new MetadataListReq(t))
					.collect(Collectors.toList()));
		}
		
		if(reqs.isEmpty()) {
			// Without requests, "Selected" shows the selection directly; other nodes leave the
			// table unchanged.
			if(isSelected) {
				componentTable.setItems(selectedResources);
			}
			return;
		}
		
		// The connection is captured before the task starts, so the whole run uses one connection.
		SfdcConn conn = activeConnection();
		
		progressRunner.run(tablePane, "Loading Components...", monitor -> {

			MetadataListResult result = fetchComponentList(reqs, forceRefresh);
			
			String orgNamespace = conn.getOrgNamespace();
			// Pickable mode lists the most recently modified components first; other modes sort by
			// name.
			this.allResources = options.isPickable() ? result.getComponents().stream()
					.filter(r -> inNamespace(r, orgNamespace))
					.sorted(TypeUtils.compareReverse(MetadataResource::getLastModifiedDate))
					.collect(Collectors.toList())
					:
					result.getComponents().stream()
						.filter(r -> inNamespace(r, orgNamespace))
						.sorted(TypeUtils.compare(MetadataResource::getName))
						.collect(Collectors.toList());
			
			// reconcile the selection with the loaded details
			selectedResources = selectedResources.stream().map(r -> {
				// A selected entry equal to a loaded one is replaced by the loaded instance, so
				// checks and row updates act on the objects the table holds. Entries that were not
				// loaded stay as they were.
				int index = allResources.indexOf(r);
				return index < 0 ? r : allResources.get(index); 
			}).collect(Collectors.toList());
			
			refreshTable();
		});
	}

	/**
	 * Diff mode lists both sides in parallel and returns the source result with diff data merged
	 * in. Other modes list from the target in delete mode and from the source otherwise.
	 */
	private MetadataListResult fetchComponentList(List<MetadataListReq> reqs, boolean forceRefresh) {
		if(isDiffMode()) {
			//  fetch from source and target and compute diff status
			
			List<Object> results = ParallelExecutor.call("Refreshing Components....",
					() -> sourceConn.getMetadataList(reqs, forceRefresh),
					() -> targetConn.getMetadataList(reqs, forceRefresh));
			
			MetadataListResult result = (MetadataListResult) results.get(0);
			MetadataListResult targetResult = (MetadataListResult) results.get(1);
			
			// merge diff
			mergeDiff(result.getComponents(), targetResult.getComponents(), options.isCompare());
			
			return result;
		} else {
			if(options.isDelete()) {
				return targetConn.getMetadataList(reqs, forceRefresh);
			}
			
			return sourceConn.getMetadataList(reqs, forceRefresh);
		}
	}

	private boolean isDiffMode() {
		return options.involvesTarget();
	}

	/**
	 * Every source component gets a status from a per-component target lookup. With merge set,
	 * target components whose unique key is missing from the source are appended as deleted, which
	 * changes the passed list in place.
	 */
	private void mergeDiff(List<MetadataResource> components, List<MetadataResource> targetComponents,
			boolean merge) {
		for(MetadataResource r : components) {
			compareOne(r);
		}
		
		if(merge) {
			// find deleted components
			StringMap m = new StringMap();
			for(MetadataResource r : components) {
				m.put(r.getUniqueKey(), r);
			}
			
			for(MetadataResource r : targetComponents) {
				if(!m.containsKey(r.getUniqueKey())) {
					r.setDiffStatus(DiffStatus.deleted);
					r.setOtherResource(r);
					components.add(r);
				}
			}
		}
	}

	/**
	 * Find the other resource for this source resource and set diff status
	 */
	private void compareOne(MetadataResource r) {
		// The target is matched by type and full name; a null result later makes the status added.
		MetadataResource otherResource = targetConn.getMetadataComponent(r.getType(), r.getFullName());
		r.setOtherResource(otherResource);
		r.setDiffStatus(diffStatusOf(r, r.getOtherResource()));
		
		// compareOne runs on background threads, so the row update is posted to the UI thread.
		UiUtils.runOnUiThread(() -> {
			refreshRow(r);
		});
	}

	/**
	 * Decides status from timestamps alone. Equal last-modified dates give same, different or
	 * missing dates give not_calculated, and only a content fetch can mark a resource modified.
	 */
	private DiffStatus diffStatusOf(MetadataResource src, MetadataResource target) {
		// it only exists in source
		if(target == null) {
			return DiffStatus.added;
		}
		
		// it only exists in target
		if(src == null) {
			return DiffStatus.deleted;
		}
		
		// if no modified datetime present, just say not calculated
		if(src.getLastModifiedDate() == null || target.getLastModifiedDate() == null) {
			return DiffStatus.not_calculated;
		}
		
		if(src.getLastModifiedDate().equals(target.getLastModifiedDate())) {
			return DiffStatus.same;
		}
		
		return DiffStatus.not_calculated;
	}
	
	/**
	 * Delete mode works against the target and every other mode against the source.
	 */
	private SfdcConn activeConnection() {
		return options.isDelete() ? targetConn : sourceConn;
	}

	// return true if resource match expected namespace
	private boolean inNamespace(MetadataResource r, String orgNamespace) {
		// This sentinel value accepts every resource.
		if("__NAMESPACE_UNKNOWN__".equals(orgNamespace)) {
			return true;
		}
		
		// An org with no namespace keeps only resources that have no namespace.
		if(orgNamespace == null) {
			if(r.getNamespace() == null) {
				return true;
			}
			return false;
		}
		
		// The match ignores case, so "abc" matches "ABC"; a resource without a namespace never
		// matches a non-null org namespace.
		return orgNamespace.equalsIgnoreCase(r.getNamespace());
	}

	/**
	 * Builds the status text from the main table's counts. Equal counts give "Showing N
	 * Components"; for example, 3 and 10 give "Showing 10 of 3 Components".
	 */
	private void updateStatusLine() {
		int selected = componentTable.getSelectedCount();
		int all = componentTable.getItemCount();
		String msg = "";
		if(selected == all) {
			msg = "Showing " + selected + " Components";
		} else {
			msg = "Showing " + all + " of " + selected 
					+ " Components";
		}
		
		toolbar.setStatusMessage(msg);
	}
	
	/**
	 * Get selected resources
	 */
	public List<MetadataResource> getSelectedResources() {
		// Returns the field itself, so changes made by a caller change the panel's selection.
		return selectedResources;
	}
	
	/**
	 * Copies of the selected resources holding only their identifying fields
	 */
	public List<MetadataResource> copySelectedResources() {
		// Each copy is a new object, so callers can change the copies without touching the panel's
		// rows.
		return getSelectedResources().stream().map(r -> copyResource(r)).collect(Collectors.toList());
	}

	/**
	 * Only the six identifying fields are copied; diff status, target match, dates and children
	 * are left unset.
	 */
	private MetadataResource copyResource(MetadataResource r) {
		MetadataResource copy = new MetadataResource();
		copy.setFullName(r.getFullName());
		copy.setFileName(r.getFileName());
		copy.setName(r.getName());
		copy.setNamespace(r.getNamespace());
		copy.setParent(r.getParent());
		copy.setType(r.getType());
		return copy;
	}

	/**
	 * Get selected resources
	 */
	public List<MetadataResource> getSelection() {
		// Returns the same live list as getSelectedResources.
		return selectedResources;
	}
	
	
}
