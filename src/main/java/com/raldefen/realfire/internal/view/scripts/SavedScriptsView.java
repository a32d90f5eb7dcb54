/*
 * Panel listing saved scripts in a table, with a read-only preview of the selected script below it
 * and a toolbar plus context menu for new, edit, duplicate, delete and execute. Every action
 * delegates to SavedScriptManager. The view does not reload itself after those changes; it relies
 * on the Scripts_Updated event, which reaches refreshDisplay and re-filters by type on the UI
 * thread. When the license restricts the feature, only a notice panel is built: the table, editor,
 * toolbar and subscription are never created. The subscription is released in dispose.
 */
package com.raldefen.realfire.internal.view.scripts;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.MenuBuilder;
import com.raldefen.realfire.internal.common.TitledPanel;
import com.raldefen.realfire.internal.common.datatable.ColumnType;
import com.raldefen.realfire.internal.common.datatable.DatatableConfig;
import com.raldefen.realfire.internal.common.datatable.DatatableViewer;
import com.raldefen.realfire.internal.common.widgets.MarginDisposableComposite;
import com.raldefen.realfire.internal.common.widgets.ActionToolBar;
import com.raldefen.realfire.internal.common.widgets.TMSourceViewer;
import com.raldefen.realfire.internal.connection.ConnectionService;
import com.raldefen.realfire.internal.editor.bindvariable.ScriptExecutor;
import com.raldefen.realfire.internal.events.EventSubscriptions;
import com.raldefen.realfire.internal.events.EventType;
import com.raldefen.realfire.internal.license.check.LicenseGuard;
import com.raldefen.realfire.internal.ui.ExplorerActions;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.internal.view.scripts.model.SavedScript;
import com.raldefen.realfire.internal.view.scripts.model.ScriptType;
import com.raldefen.realfire.ui.UIResources;

import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.eclipse.jface.action.Separator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class SavedScriptsView extends MarginDisposableComposite {
	private SavedScriptManager scripts = SavedScriptManager.instance;
	private ScriptType scriptType;
	private EventSubscriptions listener = new EventSubscriptions();
	private DatatableViewer<SavedScript> table;
	private TMSourceViewer editorPanel;
	private ActionToolBar actionBar;

	public SavedScriptsView(Composite parent, ScriptType type, Consumer<SavedScript> handler) {
		super(parent, SWT.NONE);
		this.scriptType = type;

		// Returns before any other widget exists, so table, editorPanel and actionBar stay null in
		// restricted mode.
		if(LicenseGuard.instance.isPackageXmlRestricted()) {
			new TitledPanel(this, "Saved Scripts feature is available in Essential+ editions");
			return;
		}

		// The toolbar is created first so it lays out above the sash. The table's message sink and
		// search action use actionBar and table only when called, so the order between them is
		// safe at run time.
		this.createActions();
		SashForm sashForm = new SashForm(this, SWT.NONE);
		sashForm.setOrientation(SWT.VERTICAL);
		sashForm.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		createTable(sashForm);
		this.editorPanel = new TMSourceViewer(sashForm, true, false);
		// Gives the table roughly two thirds of the height (255 to 123) and the preview the rest.
		sashForm.setWeights(new int[] {255, 123});
		// Passing a null type shows scripts of every type.
		this.filterByType(type);

		this.listener.subscribe(EventType.Scripts_Updated, (e) -> refreshDisplay());
	}

	private void createTable(SashForm sashForm) {
		DatatableConfig<SavedScript> config = new DatatableConfig<SavedScript>();
		config.setName(this.getClass().getCanonicalName());
		config.setResizable(false);
		config.setActionHandler(this::fillContextMenu);
		// Opening rows edits only the first row of the list passed in.
		config.setRowsListener(e -> {this.scripts.editScript(e.get(0));});
		config.setAfterRowsListener(this::onSelectionChanged);
		config.setItemLabel("Saved Scripts");
		config.setMessageSink(s -> actionBar.setStatusMessage(s));
		// "Copy to Editor" is offered only when exactly one script is selected, since it sends
		// that single script's text to a new editor.
		config.setSelectionHandler(e -> {
			if(table.getSelectedItems().size() == 1) {
				e.addItem("Copy to Editor", () -> {
					ScriptExecutor.openInEditor(null, table.getSelectedItem().getType(), table.getSelectedItem().getText());
				});
			}
		});

		config.addColumnWithImage("Name", ColumnType.text, 150, s -> s.getName(), 
				e -> UIResources.getImage("restart_cheatsheet.gif"));
		config.addColumn("Type", ColumnType.text, 75, s -> s.getType().getLabel());
		// An empty cell means the script applies to all connections, matching how the manager
		// filters by connection.
		config.addColumn("Connections", ColumnType.text, 150, script -> Dtils.toSpacedCsv(Dtils.initList(script.getConnections())));
		config.addColumn("Object", ColumnType.text, 150, s -> s.getSobject());
		config.addColumn("Text", ColumnType.text, 500, s -> s.getText());
		this.table = new DatatableViewer<SavedScript>(sashForm, config);
	}

	private void createActions() {
		this.actionBar = new ActionToolBar(this);
		this.actionBar.addDataSearch(s -> this.table.setFilterText(s));
		this.actionBar.addSeparator();
		// The submenu is rebuilt from the current selection each time it opens.
		this.actionBar.addMenuItem("Execute In", "execute.gif", e -> addExecuteMenu(e));
		this.actionBar.addSeparator();

		this.actionBar.addNewItem("New", "Create new Saved Script", () -> createScript());
		this.actionBar.addEditItem("Edit", "Edit selected Saved Script", () -> editSelected());
		this.actionBar.addCopyItem("Duplicate", "Duplicated selected Saved Scripts", () -> duplicateSelected());
		this.actionBar.addDeleteItem("Delete", "Delete selected Saved Scripts", () -> deleteSelected());
		this.actionBar.addSeparator();
		this.actionBar.addBlankStatusLabel();
	}

	private void deleteSelected() {
		if(!this.table.hasSelection()) {
			this.actionBar.showError("Please select one or more Saved Scripts and try again.");
			return;
		}

		if(!UiUtils.askQuestion("Deleted Saved Scripts?", "Are you sure you want to delete selected " + this.table.getSelectedItems().size() + " Saved Script?")) return;

		// Each deletion saves and fires Scripts_Updated on its own, so deleting three scripts
		// queues three refreshes. After each one, the first script of the full, type-unfiltered
		// list is selected and previewed, or the preview is cleared when none remain.
		this.table.getSelectedItems().forEach(scr -> {
			this.scripts.deleteScript(scr.getId());
			this.table.getTree().setFocus();
			this.table.getViewer3().remove(scr);
			if(!this.scripts.getAllScripts().isEmpty()) {
				this.table.setSelectedItem(this.scripts.getAllScripts().get(0));
				showScript(this.scripts.getAllScripts().get(0));
			}else {
				this.table.clearSelection();
				showScript((SavedScript)null);
			}
		});
		table.refreshAll();
	}

	private void editSelected() {
		if(!this.table.hasSelection()) {
			this.actionBar.showError("Please select a Saved Script and try again.");
			return;
		}

		// Editing works on a single script, so a multi-selection is rejected with its own message.
		if(this.table.getSelectedItems().size() != 1) {
			this.actionBar.showError("Please select one Saved Script and try again.");
			return;
		}

		this.scripts.editScript(this.table.getSelectedItem());
	}

	private void onSelectionChanged(List<SavedScript> sel) {
		this.showScript(this.table.getSelectedItem());
	}

	/**
	 * A null script clears the preview; otherwise the text is shown with the language of the
	 * script's type.
	 */
	private void showScript(SavedScript script) {
		if(script == null) {
			this.editorPanel.setText((String) null);
		}else {
			this.editorPanel.setTextForLanguage(script.getType().getCodeLanguage(), script.getText());
		}
	}

	@Override
	public void dispose() {
		// Unsubscribing before disposal stops later Scripts_Updated events from scheduling
		// refreshes for this view.
		this.listener.unsubscribe();
		super.dispose();
	}

	/**
	 * New is always offered. Duplicate, Edit and Delete appear only with a selection, and Execute
	 * In only when exactly one script is selected.
	 */
	private void fillContextMenu(MenuBuilder menu) {
		menu.addItem("New", () -> createScript());
		SavedScript firstScript = this.table.getSelectedItem();
		if(firstScript != null) {
			menu.addItem("Duplicate", () -> duplicateSelected());
			menu.addItem("Edit", () -> editSelected());
			menu.addItem("Delete", () -> deleteSelected());
		}

		menu.addContribution(new Separator());
		if(this.table.getSelectedItems().size() == 1) {
			addExecuteMenu(menu.addSubmenu("Execute In", "execute.gif"));
		}
	}

	/**
	 * Which connections are offered depends only on the first selected script, but every selected
	 * script is passed to the chosen connection. An empty connection list offers all connections.
	 * Names are compared in lower case, so a script listing "Prod" shows a connection named
	 * "PROD".
	 */
	private void addExecuteMenu(MenuBuilder em) {
		SavedScript firstScript = this.table.getSelectedItem();
		if(firstScript == null) return;
		List<SavedScript> selItems = this.table.getSelectedItems();

		List<String> lowerCaseConnectionNames = UiUtils.toLowerCaseList(firstScript.getConnections());
		ConnectionService.instance.getConnections().stream().sorted().forEach(c -> {
			if(lowerCaseConnectionNames.isEmpty() || lowerCaseConnectionNames.contains(c.getName().toLowerCase())) {
				em.addAction(UiUtils.createAction(c.getName(), () -> ExplorerActions.instance.openSavedScripts(c, selItems)));
			}
		});
	}

	private void duplicateSelected() {
		if(!this.table.hasSelection()) {
			this.actionBar.showError("Please select a Saved Script and try again.");
			return;
		}

		// Each copy is added and saved separately, firing one update event per script.
		this.table.getSelectedItems().forEach(s -> this.scripts.copyScript(s));
	}

	private SavedScript createScript() {
		return this.scripts.createScriptForConnection(null);
	}

	/**
	 * The first filtered script is selected, or null when nothing matches the type.
	 */
	private void filterByType(ScriptType type) {
		List<SavedScript> filteredScripts = this.scripts.getAllScripts().stream()
				.filter(s -> type == null || s.getType().equals(type)).collect(Collectors.toList());
		this.table.setItems(filteredScripts);
		this.table.setSelectedItem(Dtils.firstOrNull(filteredScripts));
	}

	private void refreshDisplay() {
		// Runs the refresh on the UI thread and skips it if the table is already disposed by the
		// time it runs.
		UiUtils.runOnUiThread(() -> {
			if(!UiUtils.isDisposedOrNull((Object) this.table))
				this.filterByType(this.scriptType);
		});
	}

	@Override
	public boolean setFocus() {
		// Reports success even when focusing the table does nothing.
		UiUtils.setFocusQuietly((Control) this.table);
		return true;
	}
}
