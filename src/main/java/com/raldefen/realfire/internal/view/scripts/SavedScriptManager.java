/*
 * Singleton store for saved scripts, backed by a JSON file in the workspace. The field initializer
 * loads the file; the constructor then sorts the scripts by name and trims them to the license
 * limit. Every change (add, delete, edit, rename) goes through saveAndNotify, which writes the
 * whole ScriptsContent back and fires Scripts_Updated so open views reload. Creating and editing
 * open SavedScriptDialog and persist only when it returns OK. getAllScripts exposes the backing
 * list itself, so changes made through it by callers change the store directly.
 */
package com.raldefen.realfire.internal.view.scripts;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.events.EventService;
import com.raldefen.realfire.internal.events.EventType;
import com.raldefen.realfire.internal.license.LicenseService;
import com.raldefen.realfire.internal.license.check.LicenseGuard;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.internal.view.scripts.model.SavedScript;
import com.raldefen.realfire.internal.view.scripts.model.ScriptType;
import com.raldefen.realfire.internal.view.scripts.model.ScriptsContent;
import com.raldefen.realfire.internal.workspace.WorkspaceManager;
import com.google.common.collect.Lists;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

public class SavedScriptManager {
	public static final SavedScriptManager instance = new SavedScriptManager();
	private WorkspaceManager workspaceStore = WorkspaceManager.instance;
	private EventService eventBus = EventService.instance;
	/**
	 * Field initializers run before the constructor body, which is why the constructor checks this
	 * for null afterwards.
	 */
	private ScriptsContent scriptsContent = workspaceStore.readJsonOrNew(workspaceStore.getSavedScriptsFile(), ScriptsContent.class);

	public SavedScriptManager() {
		if(this.scriptsContent == null) {
			this.scriptsContent = new ScriptsContent();
		}
		sortByName();
		enforceLicenseLimit();
	}

	/**
	 * Does nothing when no license is loaded. A limit of 0 clears the list. Otherwise only the
	 * first maxScripts items are kept: with 5 scripts and a limit of 3, partition gives [0..2] and
	 * [3..4], and the first chunk survives. The isEmpty guard routes an empty list to clear,
	 * because partitioning an empty list yields no chunk for get(0).
	 */
	private void enforceLicenseLimit() {
		if(LicenseService.instance.loadLicense() == null) return;

		int maxScripts = LicenseGuard.instance.getMaxScripts();
		if(maxScripts == 0 || scriptsContent.getItems().isEmpty()) {
			scriptsContent.getItems().clear();
		}else {
			scriptsContent.setItems(Lists.newArrayList(Lists.partition(scriptsContent.getItems(), maxScripts).get(0)));
		}
	}

	/**
	 * Returns a new list, sorted by name, so sorting here does not reorder the stored list.
	 */
	public List<SavedScript> getScriptsForConnection(SalesforceConnection connection) {
		List<SavedScript> safeList = this.scriptsContent.getItems().stream()
				.filter(s -> matchesConnection(s, connection)).sorted(TypeUtils.compare(SavedScript::getName)).collect(Collectors.toList());
		return safeList;
	}

	/**
	 * A script with no connections matches every connection; otherwise the connection's name must
	 * appear in the list, compared ignoring case.
	 */
	private boolean matchesConnection(SavedScript script, SalesforceConnection connection) {
		if(script.getConnections().isEmpty() || Dtils.containsIgnoreCase(script.getConnections(), connection.getName()))
			return true;
		return false;
	}

	public List<SavedScript> getAllScripts() {
		return this.scriptsContent.getItems();
	}
	public List<SavedScript> getScriptsByType(ScriptType type) {
		return this.scriptsContent.getItems().stream().filter(e -> e.getType() == type).collect(Collectors.toList());
	}

	private void sortByName() {
		Comparator<? super SavedScript> comparator = (SavedScript s1, SavedScript s2) -> Dtils.compareStringsIgnoreCase(s1.getName(), s2.getName());
		scriptsContent.getItems().sort(comparator);
	}

	/**
	 * The probe object carries only the id, so the lookup finds a match only if SavedScript
	 * equality considers the id. An unknown id changes nothing and fires no event.
	 */
	public SavedScriptManager deleteScript(String id) {
		int index = getAllScripts().indexOf(new SavedScript().setId(id));

		if(index >= 0) {
			getAllScripts().remove(index);
			saveAndNotify();
		}
		return this;
	}

	public SavedScriptManager addScript(SavedScript savedScript) {
		// Inserted at index 0 before the limit is applied, so the new script survives trimming and
		// scripts at the end of the list are dropped first.
		getAllScripts().add(0, savedScript);
		enforceLicenseLimit();
		saveAndNotify();
		return this;
	}

	private void saveAndNotify() {
		save();
		this.eventBus.fire(EventType.Scripts_Updated);
	}

	public void save() {
		this.workspaceStore.writeJson(workspaceStore.getSavedScriptsFile(), this.scriptsContent);
	}

	public SavedScript createScriptForConnection(SalesforceConnection connection) {
		return  createScript(connection, null);
	}

	public SavedScript createScript(SalesforceConnection connection, String text) {
		// The limit is checked before any dialog opens.
		LicenseGuard.instance.requireScriptsWithinLimit();

		SavedScript newScript = new SavedScript();
		if(text != null)
			newScript.setText(text);

		if(connection != null)
			newScript.setConnections(Dtils.listOf(connection.getName()));

		SavedScriptDialog scriptDialog = new SavedScriptDialog(UiUtils.getModalShell(), newScript, true);
		int result = scriptDialog.open();

		// JFace returns 0 for OK, so only an OK-closed dialog adds and saves the script; cancel
		// returns null.
		if(UiUtils.isZero(result)) {
			addScript(scriptDialog.getSavedScript());
			return scriptDialog.getSavedScript();
		}
		return null;
	}

	public SavedScript copyScript(SavedScript source) {
		LicenseGuard.instance.requireScriptsWithinLimit();

		// The connection list is copied into a new list so later edits to the copy do not change
		// the source. The copy is saved right away, without a dialog.
		SavedScript copyScript = new SavedScript().setName("Copy of " + source.getName())
				.setText(source.getText())
				.setConnections(Lists.newArrayList(source.getConnections()))
				.setSobject(source.getSobject());
		copyScript.setType(source.getType());

		addScript(copyScript);
		return copyScript;
	}

	/**
	 * The dialog mutates the given script directly. On cancel it writes nothing, so there is
	 * nothing to save.
	 */
	public void editScript(SavedScript script) {
		SavedScriptDialog scriptDialog = new SavedScriptDialog(UiUtils.getModalShell(), script, false);
		int result = scriptDialog.open();

		if(UiUtils.isZero(result)) {
			saveAndNotify();
		}
	}

	/**
	 * Matches old names ignoring case, and saves and fires the event even when no script
	 * referenced the old name.
	 */
	public void renameConnection(String oldName, String newName) {
		scriptsContent.getItems().forEach(
				s -> s.setConnections(Dtils.map(s.getConnections(), (cname -> cname.equalsIgnoreCase(oldName) ? newName : cname))));
		saveAndNotify();
	}

	public List<SavedScript> getScriptsForObject(SalesforceConnection c, String sobject) {
		List<SavedScript> forConnection = getScriptsForConnection(c);
		// equalsIgnoreCase is called on the sobject argument, so it must be non-null. Scripts
		// whose sobject is null never match.
		return forConnection.stream().filter(s -> sobject.equalsIgnoreCase(s.getSobject())).collect(Collectors.toList());
	}
}
