/*
 * Edits a package manifest as a table of type and name components. The constructor builds the
 * toolbar and table, then reads the file into packageManifest and expands its type members into
 * the resources list that the table shows. Each add path goes through addResource, which skips
 * keys already in a lazily built index and may set the dirty flag, which is reported to the change
 * listener. packageManifest keeps the version and other properties while resources holds the
 * members, and getPackageXml copies resources back into the manifest's types before serializing.
 * Saving runs the workbench save command instead of writing the file here.
 */
package com.raldefen.realfire.internal.packagexml;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.internal.MetadataUtils;
import com.raldefen.common.sfdc.model.MetadataResource;
import com.raldefen.common.sfdc.model.MetadataType;
import com.raldefen.realfire.internal.ui.ExplorerActions;
import com.raldefen.realfire.internal.ui.ListMultiMap;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.internal.common.datatable.ColumnType;
import com.raldefen.realfire.internal.common.datatable.DatatableConfig;
import com.raldefen.realfire.internal.common.datatable.DatatableViewer;
import com.raldefen.realfire.internal.common.widgets.MarginDisposableComposite;
import com.raldefen.realfire.internal.common.widgets.ActionToolBar;
import com.raldefen.realfire.internal.common.widgets.DatatableViewerDialog;
import com.raldefen.realfire.internal.deployments.ComponentsPickerDialog;
import com.raldefen.realfire.internal.deployments.ComponentPickerMode;
import com.raldefen.realfire.ui.UIResources;
import com.sforce.soap.metadata.Package;
import com.sforce.soap.metadata.PackageTypeMembers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class PackageXmlEditor extends MarginDisposableComposite {

	private ActionToolBar toolbar;
	private File packageFile;
	private DatatableViewer<MetadataResource> componentTable;
	/**
	 * Working list of components. removeResources replaces this list object, so views must be
	 * given it again after a delete.
	 */
	private List<MetadataResource> resources = new ArrayList<>();
	// Lazily built lookup of "type-name" keys for the current resources
	private Map<String, Boolean> resourceIndex;
	/**
	 * Holds manifest properties such as the version. Its types array is rewritten from resources
	 * only in syncPackageTypes.
	 */
	private Package packageManifest = new Package();
	private boolean dirty;
	/**
	 * Receives every setDirty value, including repeated ones, so it can mirror the editor's dirty
	 * state.
	 */
	private Consumer<Boolean> changeListener;

	public PackageXmlEditor(Composite parent, File packageFile) {
		super(parent, SWT.NONE);
		this.packageFile = packageFile;
		
		// The toolbar is created first so it comes before the table in this composite, and the
		// table's message sink writes into it.
		createToolbar();
		createTable();
		loadPackageFile();
		componentTable.setItems(resources);
		// The cast selects the String overload for a null argument.
		componentTable.setFilterText((String)null);
	}
	
	/**
	 * Reads the manifest only when the path is a valid file, otherwise keeps the current one.
	 * Members are appended to resources, so callers must clear them first, as reload does. Loading
	 * ends with the dirty flag cleared.
	 */
	private void loadPackageFile() {
		if(Dtils.isValidFile(packageFile.getAbsolutePath())) {
			packageManifest = (Package) MetadataUtils.readFile(packageFile, Package.class);
			addPackageMembers(packageManifest, false);
		}
		// String.valueOf(44.0) yields "44.0", the same default that loadPackageXml uses.
		if(Dtils.isBlank(packageManifest.getVersion())) packageManifest.setVersion(String.valueOf(44.0));
		setDirty(false);
	}

	private void createTable() {
		UiUtils.disposeControl(componentTable);
		DatatableConfig<MetadataResource> config = new DatatableConfig<>();
		config.setResizable(false);
		config.setItemLabel("Components");
		config.setMessageSink(s -> toolbar.setStatusMessage(s));
		config.addColumnWithImage("Type", ColumnType.text, 200, it -> it.getType(), it -> UIResources.getImage("metadata_file.png"));
		config.addColumn("Name", ColumnType.text, 300, it -> it.getName());
		config.addColumn("Namespace", ColumnType.text, 300, it -> it.getNamespace());
		config.addColumn("Parent", ColumnType.text, 300, it -> it.getParent());
		componentTable = new DatatableViewer<>(this, config);
	}

	private void createToolbar() {
		this.toolbar = new ActionToolBar(this);
		toolbar.addReloadItem(() -> reload());
		toolbar.addSeparator();
		toolbar.addTextField("default", "Search Components", "Searches for components in the package xml", it -> searchComponents());
		toolbar.addSeparator();
		
		toolbar.addMenuItem("Add Components", null, null, it -> {
			it.addItem("Manually", this::addManually);
			it.addItem("From Package.xml", this::addFromPackageXml);
			it.addItem("From Package.xml in Clipboard", this::addFromClipboard);
			it.addItem("From Multiple Package.xmls", this::addFromMultiplePackages);
			it.addItem("From Source Folder", this::addFromSourceFolder);
			it.addItem("From Connection", this::addFromConnection);
		});
		
		toolbar.addIconItem(null, "Edit Properties", "Edit Package Properties", this::editProperties);
		
		toolbar.addMenuItem("Delete", "progress_rem.gif", null, it -> {
			it.addItem("Selected", this::deleteSelected);
			it.addItem("All", this::deleteAll);
		});
		
		toolbar.addMenuItem("Actions", null, null, it -> {
			it.addItem("Retrieve", this::retrieve);
			it.addItem("Deploy",  this::deploy);
			it.addSeparator();
			it.addItem("View Summary",  this::showSummary);
		});
		
		toolbar.addSeparator();
		toolbar.addSaveItem(() -> save());
		toolbar.addSeparator();
		toolbar.addBlankStatusLabel();
	}
	
	private void reload() {
		// Asks for confirmation only when there are unsaved changes.
		if(isDirty() && !UiUtils.askQuestion("Discard Changes?", "Package details are updated. Do you wish to discard change refresh?")) return;
		// A fresh manifest keeps earlier properties from surviving when the file no longer exists.
		this.packageManifest = new Package();
		clearResources();
		loadPackageFile();
		refreshViews();
	}

	private void addFromConnection() {
		ComponentsPickerDialog dialog = new ComponentsPickerDialog(UiUtils.getModalShell(), null, null, null, ComponentPickerMode.packagexmlselect);
		// A dialog result of zero counts as confirmation, and any other value cancels without
		// changes.
		if(!UiUtils.isZero(dialog.open())) return;
		dialog.getComponents().forEach(it -> addResource(it.getType().name(), it.getFullName(), true));
		refreshViews();
	}

	private void deploy() {
		// Triggers a save first so the deployment action gets the file after the current edits.
		save();
		ExplorerActions.instance.openDeploymentFile(packageFile);
	}
	
	private void retrieve() {
		save();
		ExplorerActions.instance.openDeploymentDialog(packageFile);
	}
	
	public void save() {
		UiUtils.executeCommand2("org.eclipse.ui.file.save");
	}
	
	/**
	 * Groups full names by type name and replaces the manifest's types with one entry per type.
	 * For example, ApexClass/A, ApexClass/B and CustomObject/X become ApexClass [A, B] and
	 * CustomObject [X].
	 */
	private void syncPackageTypes() {
		ListMultiMap<String, String> mmap = new ListMultiMap<>();
		for (MetadataResource r : resources) mmap.put(r.getType().name(), r.getFullName());
		List<PackageTypeMembers> typeMembers = new ArrayList<>();
		for (String type : mmap.keys()) {
			PackageTypeMembers tm = new PackageTypeMembers();
			tm.setName(type);
			tm.setMembers(mmap.get2(type).toArray(new String[mmap.get2(type).size()]));
			typeMembers.add(tm);
		}
		packageManifest.setTypes(typeMembers.toArray(new PackageTypeMembers[typeMembers.size()]));
	}

	private void deleteSelected() {
		List<MetadataResource> toDeleteItems = componentTable.getSelectedItems();
		if(toDeleteItems.isEmpty()) {
			UiUtils.showStatusError2("No components are selected to delete. Please select few and try again");
			return;
		}
		removeResources(toDeleteItems);
	}

	/**
	 * Keys are built from each resource's stored type name, and the survivors are collected into a
	 * new list. The index is then dropped so getResourceIndex rebuilds it from that list.
	 */
	private void removeResources(List<MetadataResource> toDeleteItems) {
		Map<String, Boolean> toDeleteIndex = Dtils.newMapIgnoreCase();
		toDeleteItems.forEach(it -> toDeleteIndex.put(resourceKey(it.getType().name(), it.getFullName()), true));
		this.resources = resources.stream()
				.filter(it -> !toDeleteIndex.containsKey(resourceKey(it.getType().name(), it.getFullName())))
				.collect(Collectors.toList());
		this.resourceIndex = null;
		refreshViews();
		setDirty(true);
	}

	private void deleteAll() {
		if(!UiUtils.askQuestion("Delete All?", "Are you sure you delete all components from the package?")) return;
		// Passing resources itself works because removeResources reads it while building a
		// separate list.
		removeResources(resources);
	}

	private void addFromSourceFolder() {
		String path = UiUtils.chooseDirectory("Select folder containing source files", null);
		if(Dtils.isBlank(path)) return;
		if(!Dtils.isValidDir(path)) {
			UiUtils.showStatusError2("Specified path "+path+" is not valid!");
			return;
		}
		
		UiUtils.runWithProgress("Adding components from source...", -1, monitor -> {
			// Each file path is made relative to the chosen folder before it is mapped to a
			// resource. Paths that map to nothing give null and are dropped, and addResource skips
			// duplicates.
			Dtils.listFiles(new File(path)).stream()
			.map(f -> MetadataUtils.createResourceFromPath(Dtils.relativize(path, f.getAbsolutePath())))
			.filter(Objects::nonNull)
			.forEach(it -> addResource(it.getType().name(), it.getFullName(), true));
		});
		
		refreshViews();
	}

	/**
	 * Gives the table the list again because removeResources swaps in a new object, and reapplies
	 * the current search text.
	 */
	private void refreshViews() {
		componentTable.setItems(resources);
		componentTable.setFilterText(toolbar.getDefaultText());
		componentTable.refreshAll();
	}

	private void addManually() {
		// The dialog calls back with a map from type name to member names.
		new AddComponentsDialog(UiUtils.getModalShell(), map -> {
			for (String type : map.keySet()) {
				for (String name : map.get(type)) {
					addResource(type, name, true);
				}	
			}
		}).open();
		refreshViews();
	}
	
	private void addFromMultiplePackages() {
		PackageXmlMergeDialog dlg = new PackageXmlMergeDialog(UiUtils.getModalShell());
		if(UiUtils.isZero(dlg.open())) {
			addResourcesFromMap(dlg.getMergedMembers());
			refreshViews();
		}
	}

	private void addResourcesFromMap(Map<MetadataType, Set<String>> mergedMembers) {
		for (MetadataType type : mergedMembers.keySet()) {
			for (String name : mergedMembers.get(type))
				addResource(type.name(), name, true);
		}
	}

	private void addFromPackageXml() {
		String filePath = UiUtils.chooseOpenFile("package.xml", Dtils.listOf("*"));
		if(Dtils.isBlank(filePath)) return;
		// Any failure while parsing becomes null and is reported as a status error.
		Package pkg = Dtils.tryOf(() -> (Package)MetadataUtils.readFile(new File(filePath), Package.class), (Package)null);
		if(pkg == null) {
			UiUtils.showStatusError2("Could not parse the file "+filePath+". Please ensure that content is valid Package.xml format");
			return;	
		}
		addPackageMembers(pkg, true);
		refreshViews();
	}

	private void addFromClipboard() {
		String content = UiUtils.getClipboardText();
		if(Dtils.isBlank(content)) {
			UiUtils.showStatusError2("There is no text in clipboard");
			return;
		}
		Package pkg = Dtils.tryOf(() -> (Package)MetadataUtils.readMetadata(content, Package.class), (Package)null);
		if(pkg == null) {
			UiUtils.showStatusError2("Could not parse the clipboard content. Please ensure that content is valid Package.xml format");
			return;	
		}
		addPackageMembers(pkg, true);
		refreshViews();
	}

	/**
	 * markDirty is false when loading the editor's own file and true for imported content.
	 */
	private void addPackageMembers(Package pkg, boolean markDirty) {
		for(PackageTypeMembers members : pkg.getTypes()) {
			for (String member : members.getMembers()) {
				addResource(members.getName(), member, markDirty);
			}
		}
	}

	private void editProperties() {
		// The dialog edits packageManifest directly, and the editor becomes dirty only when the
		// dialog is confirmed.
		boolean saved = UiUtils.isZero(new PackagePropertiesDialog(UiUtils.getModalShell(), packageManifest).open());
		if(saved) setDirty(true);
	}

	private void searchComponents() {
		componentTable.setFilterText(toolbar.getDefaultText());
	}

	@Override
	protected void checkSubclass() {
	}
	
	/**
	 * Calling getResourceIndex here builds the index if needed, which is why addResource can use
	 * the field directly afterwards.
	 */
	private boolean containsResource(String type, String name) {
		return getResourceIndex().containsKey(resourceKey(type, name));
	}
	
	public void addResource(String type, String name, boolean markDirty) {
		// strip the wildcard marker from the type label
		type = StringUtils.remove(type, " (*)").trim();
		if(containsResource(type, name)) return;
		MetadataType mt = MetadataType.getType(type);
		// For a folder type, the resource is stored under its foldered type.
		MetadataResource r = new MetadataResource(mt.isFolderType()? mt.getFolderedType() : mt, name);
		this.resources.add(r);
		// The index field is non-null here because containsResource has just built it.
		this.resourceIndex.put(resourceKey(type, name), true);
		if(markDirty) setDirty(true);
	}
	
	/**
	 * Builds the index from resources on first use or after a reset, using the map that
	 * Dtils.newMapIgnoreCase returns.
	 */
	public Map<String, Boolean> getResourceIndex(){
		if(resourceIndex == null) {
			this.resourceIndex = Dtils.newMapIgnoreCase();
			for (MetadataResource r : resources) resourceIndex.put(resourceKey(r.getType().name(), r.getFullName()), true);
		}
		return resourceIndex;
	}
	
	/**
	 * For example, type ApexClass and name MyClass give "ApexClass-MyClass".
	 */
	private String resourceKey(String typeName, String name) {
		return typeName+"-"+name;
	}

	/**
	 * Tallies the members of each type name, and a "*" member sets the wildcard flag instead of
	 * being counted. For example, members A, B and * under ApexClass give a count of 2 with
	 * wildcards set.
	 */
	private void showSummary() {
		Map<String, TypeStats> stats = Dtils.newMapIgnoreCase();
		for(MetadataResource r : resources) {
			TypeStats ts = Dtils.firstNotNull(stats.get(r.getType().name()), new TypeStats());
			ts.setType(r.getType());
			if("*".equals(r.getFullName())) ts.setWildcards(true);
			else ts.setCount(ts.getCount()+1);
			stats.put(r.getType().name(), ts);
		}
		List<TypeStats> statsList = stats.values().stream().sorted(TypeUtils.compare(it -> it.getType())).collect(Collectors.toList());
		// The list is empty only when there are no resources.
		if(statsList.isEmpty()) {
			UiUtils.showStatusError2("No Components to show stats");
			return;
		}
		
		DatatableConfig<TypeStats> config = new DatatableConfig<>();
		config.addColumnWithImage("Type", ColumnType.text, 200, it -> it.getType(), it -> UIResources.getImage("metadata_folder.png"));
		config.addColumn("Members Count", ColumnType.number, 100, it -> it.getCount());
		config.addColumn("Uses Wildcards", ColumnType.boolean_, 100, it -> it.isWildcards());
		
		new DatatableViewerDialog<>(UiUtils.getModalShell(), "Package.xml Components Summary", "Shows the summary of Components in the package.xml", config, statsList).open();
	}

	private void setDirty(boolean dirty) {
		this.dirty = dirty;
		if(changeListener != null) changeListener.accept(dirty);
	}
	
	public void setChangeListener(Consumer<Boolean> changeListener) {
		this.changeListener = changeListener;
	}
	
	public boolean isDirty() {
		return dirty;
	}

	public void setPackageFile(File packageFile) {
		this.packageFile = packageFile;
	}
	
	/**
	 * Replaces the manifest with the parsed content, or with an empty one when the content is
	 * blank. Members are added without marking the editor dirty, and the dirty flag is left as it
	 * was.
	 */
	public void loadPackageXml(String content) {
		
		if(Dtils.isBlank(content)) {
			this.packageManifest = new Package();
		}else {
			this.packageManifest = (Package)MetadataUtils.readMetadata(content, Package.class);
		}
		if(Dtils.isBlank(packageManifest.getVersion())) packageManifest.setVersion("44.0");
		clearResources();
		addPackageMembers(packageManifest, false);
		refreshViews();
	}
	
	/**
	 * Empties the list and the index in place, so both stay in step and the index is not rebuilt.
	 */
	private void clearResources() {
		this.resources.clear();
		if(this.resourceIndex != null) resourceIndex.clear();
	}

	/**
	 * Syncs first so the output reflects adds and deletes made in the table.
	 */
	public String getPackageXml() {
		syncPackageTypes();
		return MetadataUtils.writeToString(packageManifest);
	}

	public void clearDirty() {
		setDirty(false);
		
	}

}
