/*
 * Gathers the explorer view's actions into one shared instance and turns selected tree nodes,
 * connections, fields and files into editors, dialogs, browser pages, clipboard text and progress
 * jobs. Methods that take a mixed selection usually filter it by type, group it per connection in
 * a MultiMap, then run one progress task per connection. Work that touches widgets is handed back
 * through runOnUiThread or callOnUiThread. Metadata files go through fetchFiles, which opens files
 * already on disk and downloads the rest through the connection's metadata handler before opening
 * them. The class holds no state of its own beyond the shared instance and the event service
 * reference.
 */
package com.raldefen.realfire.internal.ui;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.model.Pair;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.MultiMap;
import com.raldefen.common.sfdc.internal.MetadataUtils;
import com.raldefen.common.sfdc.model.MetadataPackage;
import com.raldefen.common.sfdc.model.MetadataType;
import com.raldefen.realfire.internal.connection.ConnectionService;
import com.raldefen.realfire.internal.connection.RecordCountRefreshJob;
import com.raldefen.realfire.internal.connection.RenameConnectionDialog;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.SobjectBase;
import com.raldefen.realfire.internal.connection.model.SobjectSummary;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectField;
import com.raldefen.realfire.internal.debuglogs.DebugLogService;
import com.raldefen.realfire.internal.debuglogs.OpenDebugLogsDialog;
import com.raldefen.realfire.internal.deployments.DeployMetadataDialog;
import com.raldefen.realfire.internal.deployments.DeploymentEditorInput;
import com.raldefen.realfire.internal.deployments.RetrieveMetadataDialog;
import com.raldefen.realfire.internal.deployments.model.DeploymentRun;
import com.raldefen.realfire.internal.editor.bindvariable.ScriptExecutor;
import com.raldefen.realfire.internal.editor.columns.NewFieldDialog;
import com.raldefen.realfire.internal.editor.columns.ObjectsEditDialog;
import com.raldefen.realfire.internal.editorfiles.model.EditorFileEntry;
import com.raldefen.realfire.internal.events.EventService;
import com.raldefen.realfire.internal.events.EventType;
import com.raldefen.realfire.internal.fielddataanalysis.FieldDataAnalysisEditorInput;
import com.raldefen.realfire.internal.compareprosets.CompareProsetsEditorInput;
import com.raldefen.realfire.internal.compareprosets.InitialView;
import com.raldefen.realfire.internal.comparepagelayouts.ComparePageLayoutsEditorInput;
import com.raldefen.realfire.internal.globalsearch.GlobalSearchEditorInput;
import com.raldefen.realfire.internal.license.check.LicenseGuard;
import com.raldefen.realfire.internal.metadata.search.MetadataSearchService;
import com.raldefen.realfire.internal.metadata.search.model.MetadataSearchRequest;
import com.raldefen.realfire.internal.metadatacomponents.MetadataCompareInput;
import com.raldefen.realfire.internal.metadatacomponents.MetadataEditorInput;
import com.raldefen.realfire.internal.openresource.OpenResourceDialog;
import com.raldefen.realfire.internal.parentchildbrowser.ParentChildBrowserEditorInput;
import com.raldefen.realfire.internal.recordpreview.RecordPreviewDialog;
import com.raldefen.realfire.internal.recordpreview.RecordPreviewSettingsStore;
import com.raldefen.realfire.internal.recordview.ViewRecordsEditorInput;
import com.raldefen.realfire.internal.scheduledjobs.ScheduledJobDialog;
import com.raldefen.realfire.internal.scheduledjobs.SchedulingService;
import com.raldefen.realfire.internal.sourceconnection.SourceConnectionDialog;
import com.raldefen.realfire.internal.view.executionhistory.model.ExecutionHistoryItem;
import com.raldefen.realfire.internal.view.explorer.ExplorerConnectionRegistry;
import com.raldefen.realfire.internal.view.explorer.MetadataHandler;
import com.raldefen.realfire.internal.view.explorer.model.ExplorerBase;
import com.raldefen.realfire.internal.view.explorer.model.ExplorerChildField;
import com.raldefen.realfire.internal.view.explorer.model.ExplorerChildFields;
import com.raldefen.realfire.internal.view.explorer.model.ExplorerConnection;
import com.raldefen.realfire.internal.view.explorer.model.ExplorerFavorites;
import com.raldefen.realfire.internal.view.explorer.model.ExplorerField;
import com.raldefen.realfire.internal.view.explorer.model.ExplorerFields;
import com.raldefen.realfire.internal.view.explorer.model.ExplorerMetadata;
import com.raldefen.realfire.internal.view.explorer.model.ExplorerMetadataBase;
import com.raldefen.realfire.internal.view.explorer.model.ExplorerMetadataContainer;
import com.raldefen.realfire.internal.view.explorer.model.ExplorerMetadataFile;
import com.raldefen.realfire.internal.view.explorer.model.ExplorerMetadataType;
import com.raldefen.realfire.internal.view.explorer.model.ExplorerObject;
import com.raldefen.realfire.internal.view.explorer.model.ExplorerObjects;
import com.raldefen.realfire.internal.view.explorer.model.ExplorerParentField;
import com.raldefen.realfire.internal.view.explorer.model.ExplorerParentFields;
import com.raldefen.realfire.internal.view.recentmetadata.RecentMetadataManager;
import com.raldefen.realfire.internal.view.scripts.model.SavedScript;
import com.raldefen.realfire.internal.workspace.ProjectService;
import com.raldefen.realfire.internal.workspace.WorkspaceManager;
import com.raldefen.realfire.ui.DialogMode;
import com.raldefen.realfire.ui.compare.RfeResourceCompareInput;
import com.raldefen.realfire.ui.editor.ConnectionTab;
import com.raldefen.realfire.ui.editor.debuglogeditor.DebugLogEditorInput;
import com.raldefen.realfire.ui.editor.objecteditor.ObjectEditor;
import com.raldefen.realfire.ui.editor.objecteditor.ObjectEditorInput;
import com.raldefen.realfire.ui.editor.objecteditor.ObjectEditorTab;
import com.raldefen.realfire.ui.editor.widgeted.WidgetedEditorInput;
import com.raldefen.realfire.ui.handler.NewApexEditorHandler;
import com.raldefen.realfire.ui.handler.NewCsvFileHandler;
import com.raldefen.realfire.ui.handler.NewQueryEditorHandler;
import com.raldefen.realfire.ui.handler.NewRestExplorerHandler;
import com.raldefen.realfire.ui.handler.OpenDebugLogFromClipboard;
import com.raldefen.realfire.ui.handler.OpenDebugLogsHandler;
import com.raldefen.realfire.ui.handler.OpenDebugLogsWithOptionsHandler;
import com.raldefen.realfire.ui.handler.RfeCommandParams;
import com.raldefen.realfire.ui.handler.RfeExecutionEvent;
import com.raldefen.realfire.ui.handler.ShowApexEditorHandler;
import com.raldefen.realfire.ui.handler.ShowQueryEditorHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.SuffixFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.compare.CompareConfiguration;
import org.eclipse.compare.CompareUI;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.search.ui.NewSearchUI;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.dialogs.PreferencesUtil;

/**
 * Stateless facade: every action reads or changes state held by connections, workspace services,
 * stores and the event bus, so callers can use the single instance from any menu handler.
 */
public class ExplorerActions {
	public static final ExplorerActions instance = new ExplorerActions();
	/**
	 * Event bus used to ask the explorer tree to expand folder nodes; other methods fire events
	 * through EventService.instance directly.
	 */
	private EventService tracker = EventService.instance;

	/**
	 * Private so the static instance stays the only one.
	 */
	private ExplorerActions() {
	}

	/**
	 * Copies only the selected items' own labels, one per line, without walking their children;
	 * the final trim drops the trailing newline added after the last label.
	 */
	public void copySelectedTreeText(TreeViewer treeViewer) {
		Tree tree = treeViewer.getTree();
		StringBuilder text = appendTreeItemText(new StringBuilder(), 0, tree.getSelection());
		UiUtils.copyToClipboard(text.toString().trim());
	}

	/**
	 * A null or empty list leaves the clipboard untouched rather than copying an empty string.
	 */
	public void copyJoinedList(List<String> list, String delimiter, String prefix, String suffix) {
		if (list == null || list.isEmpty()) {
			return;
		}
		UiUtils.copyToClipboard(Dtils.join(list, delimiter, prefix, suffix));
	}

	/**
	 * Prefixes each label with four spaces per indent level (level 0 here, so no prefix) and skips
	 * labels that come out blank; a null selection returns the builder unchanged.
	 */
	private StringBuilder appendTreeItemText(StringBuilder text, int indent, TreeItem[] selection) {
		if (selection == null) {
			return text;
		}
		for (TreeItem treeItem : selection) {
			String treeItemText = StringUtils.repeat(" ", indent * 4) + treeItem.getText();
			if (Dtils.isNotBlank(treeItemText)) {
				text.append(treeItemText).append("\n");
			}
		}
		return text;
	}

	/**
	 * After confirmation, runs the merge separately for query, Apex and metadata DB editor files,
	 * then fires EditorFiles_Updated once so listeners reload the file list after all three
	 * merges.
	 */
	public void mergeEditorFiles() {
		if (!UiUtils.askQuestion("Merge Editor Files?", "This action will take following steps."
				+ "\n\n* Close open editors" + "\n* Merge multiple editor files into one file."
				+ "\n\nAre you sure you want to continue?")) {
			return;
		}
		mergeEditorFilesOfType("com.raldefen.realfire.ui.editor.queryeditor.QueryEditor", ".sfsql",
				"realfire-query1.sfsql");
		mergeEditorFilesOfType("com.raldefen.ui.editor.apexeditor.ApexEditor", ".apex", "realfire-apex1.apex");
		mergeEditorFilesOfType("com.raldefen.realfire.ui.editor.metadatadb.MetadataDbEditor", ".sql",
				"realfire-metadata1.sql");
		EventService.instance.fire(EventType.EditorFiles_Updated);
	}

	/**
	 * Editors of the given id are closed first so none is left showing a file that the loop below
	 * deletes.
	 */
	private void mergeEditorFilesOfType(String editorId, String extension, String mergedFileName) {
		UiUtils.closeEditorsFor(editorId);

		StringBuilder allText = new StringBuilder();
		File dir = new File(WorkspaceManager.instance.getCommonFilesDir());
		// The suffix filter is matched against file names and TrueFileFilter lets the listing
		// descend into every subdirectory, so nested files with the extension are merged too.
		FileUtils.listFiles(dir, new SuffixFileFilter(extension), TrueFileFilter.INSTANCE).forEach(f -> {
			// Each non-blank file is appended after a blank line and every matched file is
			// deleted, including a merged file left by an earlier run. Example: files holding "a"
			// and "b" build "\n\na\n\nb", which the trim below turns into "a\n\nb".
			String s = Dtils.readFile(f);
			if (Dtils.isNotBlank(s)) {
				allText.append("\n\n").append(s);
			}
			f.delete();
		});
		// The merged file is written even when nothing matched, leaving one empty file of that
		// name in place.
		File file = new File(WorkspaceManager.instance.getCommonFilesDir(), mergedFileName);
		Dtils.writeFile(file, allText.toString().trim());
	}

	/**
	 * Runs each saved script in list order against the given connection, titling each run with the
	 * script's name.
	 */
	public void openSavedScripts(SalesforceConnection con, List<SavedScript> list) {
		for (SavedScript script : list) {
			ScriptExecutor.executeScript("Saved script [" + script.getName() + "]", con, script.getText());
		}
	}

	/**
	 * The connection argument is not used here: each history item is run against the connection
	 * looked up by its stored name. Items whose connection cannot be found are reported in the
	 * status line and skipped, and the remaining items still run.
	 */
	public void openExecutionHistory(SalesforceConnection con, List<ExecutionHistoryItem> list) {
		for (ExecutionHistoryItem item : list) {
			SalesforceConnection aCon = Dtils
					.firstNotNull(null, ConnectionService.instance.findConnectionByName(item.getConnection()));

			if (aCon == null) {
				UiUtils.showStatusError2("Could not get connection for '" + item.getConnection() + "'");
				continue;
			}

			ScriptExecutor.executeScript("Execution History", aCon, item.getText());
		}
	}

	public void openExecutionHistory(List<ExecutionHistoryItem> list) {
		openExecutionHistory(null, list);
	}

	/**
	 * An empty path makes openUrl open the connection's base address.
	 */
	public void openHomePage(SalesforceConnection con) {
		con.openUrl("");
	}

	public void openSetupHomePage(SalesforceConnection con) {
		con.openUrl("/setup/forcecomHomepage.apexp");
	}

	public void openApexDebugPage(SalesforceConnection con) {
		con.openUrl("/_ui/common/apex/debug/ApexCSIPage");
	}

	public void openCustomObjectsPage(SalesforceConnection con) {
		con.openUrl("/p/setup/custent/CustomObjectsPage");
	}

	/**
	 * Removes the IDE log file and the shared logs directory under the workspace; runQuietly wraps
	 * deleteDirectory because that call declares IOException, and deleteQuietly needs no wrapper.
	 */
	public void deleteWorkspaceCaches() {
		FileUtils.deleteQuietly(new File(UiUtils.getWorkspacePath() + WorkspaceManager.instance.getIdeLogPath()));
		Dtils.runQuietly(() -> {
			FileUtils.deleteDirectory(
					new File(UiUtils.getWorkspacePath() + WorkspaceManager.instance.getRfCommonLogsPath()));
		});
	}

	/**
	 * The workspace is cleared before the list is read, so listeners of SobjectList_Refreshed get
	 * the list read after the clear.
	 */
	public void refreshSobjectList(SalesforceConnection con) {
		con.clearWorkspace();
		EventService.instance.fire(EventType.SobjectList_Refreshed, con.getSobjectsList(false));
	}

	/**
	 * Nothing is opened unless the dialog's open() result is zero. Depending on the chosen option,
	 * each selected path gets its own debug log editor, or all paths are combined into one input.
	 */
	public void openDebugLogFiles(List<File> files) {
		OpenDebugLogsDialog dlg = new OpenDebugLogsDialog(UiUtils.getActiveWindow().getShell(), files);
		if (!UiUtils.isZero(dlg.open())) {
			return;
		}
		if (!dlg.getOptions().isOpenAsOneLog()) {
			for (String f : dlg.getFilePaths()) {
				DebugLogService.instance.openInput(new DebugLogEditorInput(new File(f), dlg.getOptions()));
			}
		} else {
			DebugLogService.instance
					.openInput(new DebugLogEditorInput(Dtils.toFiles(dlg.getFilePaths()), dlg.getOptions()));
		}
	}

	/**
	 * buildUrl with an empty path yields the connection's base URL, which is what gets copied.
	 */
	public void copyHomeUrl(SalesforceConnection con) {
		UiUtils.copyToClipboard(con.buildUrl(""));
	}

	public void openFolders(SalesforceConnection con, List<String> list) {
		con.openObjectNewPages(list);
	}

	public void openCustomObjectPages(SalesforceConnection con, List<String> list) {
		con.openCustomObjectPages(list);
	}

	/**
	 * A null list opens the browser without preselected objects, as the one-argument overload
	 * does.
	 */
	public void openParentChildBrowser(SalesforceConnection con, List<String> list) {
		UiUtils.openEditor2("com.raldefen.realfire.ui.editor.widgeted.WidgetedEditor",
				new ParentChildBrowserEditorInput(con, list));
	}

	public void openParentChildBrowser(SalesforceConnection con) {
		openParentChildBrowser(con, null);
	}

	/**
	 * The job is saved only when the dialog's open() result is zero; any other result discards it.
	 */
	public void openScheduledJobs() {
		ScheduledJobDialog dlg = new ScheduledJobDialog(UiUtils.getActiveWindow().getShell(), null);
		if (!UiUtils.isZero(dlg.open())) {
			return;
		}
		SchedulingService.INSTANCE.saveJob(dlg.getJob());
	}

	/**
	 * Custom fields, named with the "__c" suffix, open their own record page by Id and are skipped
	 * when the Id is blank. Standard fields open the standard field attributes page. Example:
	 * field Industry on Account opens
	 * "/_ui/common/config/field/StandardFieldAttributes/d?id=Industry&type=Account".
	 */
	public void openFieldPages(SalesforceConnection con, List<SobjectField> list) {
		for (SobjectField po : list) {
			if (po.getName().endsWith("__c")) {
				if (Dtils.isNotBlank(po.getId())) {
					con.openUrl("/" + po.getId());
				}
			} else {
				con.openUrl("/_ui/common/config/field/StandardFieldAttributes/d?id=" + po.getName() + "&type="
						+ po.getSobject());
			}
		}
	}

	/**
	 * Opens one object editor per field, each built from the object's cached details with that
	 * field preselected.
	 */
	public void openFieldObjectEditors(SalesforceConnection con, List<SobjectField> list) {
		for (SobjectField po : list) {
			final String sobject = po.getSobject();
			UiUtils.openEditor2("com.raldefen.ui.editor.objecteditor.ObjectEditor",
					new ObjectEditorInput(con.getCachedObjectDetails(sobject)).setField(po));
		}
	}

	public void openResource() {
		new OpenResourceDialog(UiUtils.getActiveWindow().getShell()).open();
	}

	public void disconnectConnections(List<SalesforceConnection> list) {
		list.forEach(cc -> cc.disconnect());
	}

	/**
	 * Opens the editor on its default tab with nothing preselected.
	 */
	public void openObject(SalesforceConnection con, String sobject) {
		openObject(con, sobject, null);
	}

	public void openObjects(SalesforceConnection con, List<String> list) {
		list.forEach(os -> openObject(con, os));
	}

	public void openObject(SalesforceConnection con, String sobject, ObjectEditorTab tab) {
		openObjectEditor(con, sobject, tab, null);
	}

	/**
	 * Opens the object editor on the given tab, fetching the object details first if they are not yet available.
	 *
	 * @param subObject value to select in the tab, such as a field
	 */
	public void openObjectEditor(SalesforceConnection con, String sobject, ObjectEditorTab tab, Object subObject) {
		// Objects absent from the connection's summary list are reported in the status line and no
		// editor opens.
		if (con.getSobjectSummary(sobject) == null) {
			UiUtils.showStatusError2("Object [" + sobject + "] not found in Connection [" + con.getName() + "]!");
			return;
		}

		// When isQueryableObject is false, the details are loaded inside a progress task and
		// editor opening is handed back to the UI thread afterwards; otherwise the cached details
		// are read and the editor opens directly.
		if (!con.isQueryableObject(sobject)) {
			con.runWithProgress("Fetching Object Details...", m -> {
				SobjectDetails details = con.getCachedObjectDetails(sobject);
				UiUtils.runOnUiThread(() -> showObjectEditor(details, tab, subObject));
			});
		} else {
			showObjectEditor(con.getCachedObjectDetails(sobject), tab, subObject);
		}
	}

	/**
	 * The input carries the tab and sub value so findEditorReference can match an editor that is
	 * already open for the object. When one matches, it is restored with getEditor(true), switched
	 * to the tab and sub value, and activated, so the same object never gets a second editor; the
	 * cast assumes the matched editor is an ObjectEditor.
	 */
	public void showObjectEditor(SobjectDetails details, ObjectEditorTab tab, Object subObject) {
		ObjectEditorInput input = new ObjectEditorInput(details);
		input.setSubValue(subObject);
		input.setTab(tab);
		IEditorReference er = UiUtils.findEditorReference(input);
		if (er != null) {
			ObjectEditor oe = (ObjectEditor) er.getEditor(true);
			oe.setTab(tab, subObject);
			er.getPage().activate(oe);
		} else {
			UiUtils.openEditor2("com.raldefen.ui.editor.objecteditor.ObjectEditor", input);
		}
	}

	public void openConnectionTab(SalesforceConnection con, ConnectionTab tab) {
		openConnectionTabs(Dtils.listOf(con), tab);
	}

	/**
	 * Each connection opens its editor through a command carrying "connection" and "tab"
	 * parameters, run inside runConnected so the command only executes once that connection is
	 * connected.
	 */
	public void openConnectionTabs(List<SalesforceConnection> list, ConnectionTab tab) {
		list.forEach((con) -> con.runConnected(() -> {
			UiUtils.executeCommandWithData("com.raldefen.realfire.ui.command.OpenConnectionEditor",
					new RfeCommandParams("connection", con).set("tab", tab));
		}));
	}

	/**
	 * The license requirement is checked before the user is asked, and the full recount job starts
	 * only if the user confirms.
	 */
	public void confirmAndRefreshRecordCounts(SalesforceConnection con) {
		LicenseGuard.instance.requireRecordCountViewing();

		if (UiUtils.askQuestion("Are you sure?",
				"Calculating accurate record counts of all Objects can take a while and would use same number of api calls as number of Objects."
						+ "\n\nIf you are looking for accurate count of few objects, you can select those objects and refresh accurate record count."
						+ "\n\nAre you sure you want to continue?")) {
			UiUtils.runJob(new RecordCountRefreshJob(con, true));
		}
	}

	/**
	 * Starts the same refresh job with its flag set to false, without a confirmation prompt.
	 */
	public void refreshObjectCounts(SalesforceConnection con) {
		UiUtils.runJob(new RecordCountRefreshJob(con, false));
	}

	public void refreshObjectsList(ExplorerObjects eo) {
		refreshObjectsList(eo.getConnection());
	}

	/**
	 * Calls getSobjectsList with true inside a progress task; the result is discarded here, so any
	 * update reaches the UI through whatever that call does.
	 */
	public void refreshObjectsList(SalesforceConnection con) {
		con.runWithProgress("Refreshing Objects List...", m -> {
			con.getSobjectsList(true);
		});
	}

	/**
	 * With all set, every child is refreshed; otherwise only children for which isQueryableObject
	 * is false. Example: if 3 of 10 children are not queryable and all is false, the prompt
	 * mentions around [3] api calls and the progress total is 3. Children are cast to
	 * ExplorerObject, so the node must hold only object nodes.
	 */
	public void refreshObjectDetails(ExplorerObjects eo, boolean all) {
		SalesforceConnection con = eo.getConnection();
		final List<ExplorerBase> list = all ? eo.getChildren()
				: eo.getChildren().stream().filter(c -> !con.isQueryableObject(((ExplorerObject) c).getSobject().getName()))
						.collect(Collectors.toList());
		// An empty filtered list means nothing to fetch, so an info dialog replaces the
		// confirmation prompt.
		if (list.isEmpty()) {
			UiUtils.showInfoDialog("No details needs to be retrieved", "All objects details are available!");
			return;
		}

		if (!UiUtils.askQuestion("Refresh " + list.size() + " Objects details?",
				"Are you sure you want to refresh Objects details?\n\nThis would make around [" + list.size()
						+ "] api calls to get Object details. If you are looking to refresh specific object like Account or Contact, then you may want to select that object and refresh its details.")) {
			return;
		}

		con.runWithProgress("Refreshing Object Details...", m -> {
			m.beginTask("", list.size());
			// Cancellation is checked before each object, so a cancel stops before the next
			// uncached fetch while keeping details already fetched.
			for (ExplorerBase c : list) {
				if (m.isCanceled()) {
					break;
				}
				ExplorerObject ec = ((ExplorerObject) c);
				// Repeats the list filter so a list built with all=true still fetches every
				// object, and a filtered list fetches each of its members.
				if (all || !con.isQueryableObject(ec.getSobject().getName())) {
					con.getObjectDetailsNoCache(ec.getSobject().getName(), true);
				}
				m.worked(1);
			}
		});
	}

	public void openFieldDataAnalysis(SobjectBase sobjectPo) {
		UiUtils.openEditor2("com.raldefen.realfire.ui.editor.widgeted.WidgetedEditor",
				new FieldDataAnalysisEditorInput(sobjectPo.getConnection()));
	}

	public void openFieldComparison(SobjectBase sobjectPo) {
		UiUtils.openEditor2("com.raldefen.realfire.ui.editor.widgeted.WidgetedEditor",
				new CompareProsetsEditorInput(sobjectPo.getConnection(), null).setSobjectName(sobjectPo.getName())
						.setInitialView(InitialView.fields));
	}

	public void openPageLayoutComparison(SobjectBase sobjectPo) {
		UiUtils.openEditor2("com.raldefen.realfire.ui.editor.widgeted.WidgetedEditor",
				new ComparePageLayoutsEditorInput(sobjectPo.getConnection(), sobjectPo.getName()));
	}

	public void openWidgetedEditor(WidgetedEditorInput input) {
		UiUtils.openEditor2("com.raldefen.realfire.ui.editor.widgeted.WidgetedEditor", input);
	}

	/**
	 * Returns true only when the dialog's open() result is zero and its settings were stored; any
	 * other result returns false and leaves the stored settings unchanged.
	 */
	public boolean manageRecordPreviewFields() {
		RecordPreviewDialog dlg = new RecordPreviewDialog(UiUtils.getActiveWindow().getShell(), "Manage Preview Fields", null,
				RecordPreviewSettingsStore.instance.getSettings());
		if (!UiUtils.isZero(dlg.open())) {
			return false;
		}
		RecordPreviewSettingsStore.instance.setSettings(dlg.getSettings());
		return true;
	}

	/**
	 * Drops non-metadata items from the mixed selection and groups the rest by their connection,
	 * so each connection's items can be processed together.
	 */
	private MultiMap<SalesforceConnection, ExplorerMetadataBase> groupMetadataByConnection(List<Object> selection) {
		MultiMap<SalesforceConnection, ExplorerMetadataBase> map = new MultiMap<>();
		UiUtils.filterByType(selection, ExplorerMetadataBase.class).forEach(ema -> {
			map.put(ema.getConnection(), ema);
		});
		return map;
	}

	/**
	 * For each connection, turns its nodes' file names into metadata paths through the
	 * connection's explorer view and passes them to UiUtils.openPaths in one call.
	 */
	public void copyMetadataPaths(List<Object> selection) {
		MultiMap<SalesforceConnection, ExplorerMetadataBase> map = groupMetadataByConnection(selection);
		for (SalesforceConnection con : map.keySet()) {
			List<ExplorerMetadataBase> list = map.get(con);
			UiUtils.openPaths(list.stream().map(c -> con.getExplorerView().getMetadataPath(c.getFileName()))
					.collect(Collectors.toList()));
		}
	}

	/**
	 * Runs one progress task per connection. ExplorerMetadata nodes and foldered type nodes
	 * refresh themselves. Every other node only contributes list requests, which are collected and
	 * sent in one batch.
	 */
	public void refreshMetadataList(List<Object> selection, boolean forceRefresh) {
		List<ExplorerMetadataBase> emList = UiUtils.filterByType(selection, ExplorerMetadataBase.class);
		MultiMap<SalesforceConnection, ExplorerMetadataBase> map = groupByConnection(emList);
		for (SalesforceConnection con : map.keySet()) {
			con.runWithProgress("Refreshing Metadata List...", m -> {
				boolean refreshHompage = false;
				List metadataListReqs2 = new ArrayList<>();
				for (ExplorerMetadataBase emb : map.get(con)) {
					if (emb instanceof ExplorerMetadata) {
						// Marks that the ExplorerMetadata node itself was refreshed; the batched
						// list requests of the other nodes are then not sent for this connection.
						refreshHompage = true;
						// The force flag is set before refreshDetails so the refresh sees it.
						emb.setForceRefresh(forceRefresh);
						emb.refreshDetails(m);
					} else if (emb instanceof ExplorerMetadataType
							&& ((ExplorerMetadataType) emb).getType().isFolderedType()) {
						emb.setForceRefresh(forceRefresh);
						emb.refreshDetails(m);
					} else {
						var metadataListReqs = emb.getMetadataListReqs();
						if (metadataListReqs != null) {
							metadataListReqs2.addAll(metadataListReqs);
						}
					}
				}

				// Example: a selection holding an ExplorerMetadata node and a non-foldered type
				// node refreshes only the former, while two non-foldered type nodes send their
				// requests together in one call.
				if (!metadataListReqs2.isEmpty() && !refreshHompage) {
					con.getExplorerView().refreshMetadataList(metadataListReqs2, m);
				}
			});
		}
	}

	/**
	 * An empty selection returns before any grouping. Otherwise each connection collects every
	 * file under its selected nodes and fetches them in its own progress task, forcing a
	 * re-download when force is set.
	 */
	public void refreshMetadataFiles(List<Object> selection, boolean force) {
		if (selection.isEmpty()) {
			return;
		}
		List<ExplorerMetadataBase> emList = UiUtils.filterByType(selection, ExplorerMetadataBase.class);
		MultiMap<SalesforceConnection, ExplorerMetadataBase> map = groupByConnection(emList);
		for (SalesforceConnection con : map.keySet()) {
			con.runWithProgress("Refreshing Metadata Files...", m -> {
				List<String> files = collectFileNames(map.get(con));
				fetchFiles(con, files, force, m);
			});
		}
	}

	private List<String> collectFileNames(List<ExplorerMetadataBase> list) {
		List<String> files = new ArrayList<>();
		for (ExplorerMetadataBase emb : list) {
			collectFileNamesInto(files, emb);
		}
		return files;
	}

	/**
	 * Containers are walked recursively and only ExplorerMetadataFile leaves contribute names;
	 * children of any other kind are ignored. A non-container node adds its own file name. The
	 * same list is returned so calls can be chained.
	 */
	private List<String> collectFileNamesInto(List<String> files, ExplorerMetadataBase emb) {
		if (emb instanceof ExplorerMetadataContainer) {
			for (ExplorerBase eb : emb.getChildren()) {
				if (eb instanceof ExplorerMetadataContainer) {
					collectFileNamesInto(files, (ExplorerMetadataBase) eb);
				} else if (eb instanceof ExplorerMetadataFile) {
					files.add(((ExplorerMetadataFile) eb).getFileName());
				}
			}
		} else {
			files.add(emb.getFileName());
		}
		return files;
	}

	/**
	 * Runs as a job over all connections and reports how many files were fetched. The total is
	 * kept in an AtomicInteger because it is updated inside the job lambda and read later inside
	 * the UI-thread lambdas. Example: 2 files fetched on one connection and 3 on another show "5
	 * missing files fetched".
	 */
	public void fetchMissingMetadataFiles(List<ExplorerMetadataBase> list) {
		if (list.isEmpty()) {
			return;
		}
		UiUtils.createJob("Fetching Missing Metadata Files...", m -> {
			AtomicInteger totalFiles = new AtomicInteger();
			MultiMap<SalesforceConnection, ExplorerMetadataBase> map = groupByConnection(list);
			for (var con : map.keySet()) {
				var v = map.get(con);
				totalFiles.addAndGet(
						con.getExplorerView().fetchMissingFiles(collectFileNames(v), m).size());
			}
			if (totalFiles.get() == 0) {
				UiUtils.runOnUiThread(() -> {
					UiUtils.showInfoDialog("No File Details Missing", "All selected file details are already available");
				});
			} else {
				UiUtils.runOnUiThread(() -> {
					UiUtils.showInfoDialog(totalFiles.get() + " missing files fetched",
							totalFiles.get() + " files have been fetched");
				});
			}
		});
	}

	public void unsupportedAction(List<ExplorerMetadataContainer> selection) {
		throw new UnsupportedOperationException("Not implemented yet!");
	}

	public void compareMetadataFiles(List<ExplorerMetadataFile> selection) {
		// Inside a job, the local copies of the selected files are first fetched (without
		// forcing), so the workspace resources resolved afterwards have content to compare.
		UiUtils.createJob("Comparing Metadata files " + selection, m -> {
			MultiMap<SalesforceConnection, ExplorerMetadataFile> map = groupFilesByConnection(selection);
			for (SalesforceConnection con : map.keySet()) {
				fetchFiles(con, Dtils.mapValues(map.get(con), c -> c.getFileName()), false, m);
			}
			CompareConfiguration cc = new CompareConfiguration();
			// Sets the compare configuration's confirm-save property to false before the input is
			// built.
			cc.setProperty("org.eclipse.compare.internal.CONFIRM_SAVE_PROPERTY", Boolean.FALSE);
			RfeResourceCompareInput rfeResourceCompareInput = new RfeResourceCompareInput(cc);
			List<?> resources = selection.stream().map(
					c -> ProjectService.instance.getMetadataResource(c.getConnection(), c.getFileName()))
					.collect(Collectors.toList());
			StructuredSelection selection1 = new StructuredSelection(resources);
			// A selection the compare input rejects, or one whose setSelection fails on the UI
			// thread, ends the job with a BusinessException naming the resources.
			if (!rfeResourceCompareInput.isEnabled(selection1)) {
				throw new BusinessException("Cannot compare Metadata files " + resources);
			}
			// setSelection is given the active window, so it runs through callOnUiThread and its
			// result comes back to the job thread.
			boolean selectionSet = UiUtils.callOnUiThread(() -> rfeResourceCompareInput.setSelection(selection1,
					UiUtils.getActiveWindow(), true));

			if (!selectionSet) {
				throw new BusinessException("Cannot compare Metadata files " + resources);
			}
			// The configuration is initialized after the selection is set, and the editor is then
			// opened on the UI thread in the active page.
			rfeResourceCompareInput.initializeCompareConfiguration();
			UiUtils.runOnUiThread(() -> {
				CompareUI.openCompareEditorOnPage(rfeResourceCompareInput, UiUtils.getActivePage2());
			});
		});
	}

	/**
	 * Pairs each local file with the file of the same name on the target connection, found through
	 * the registry. Files without a counterpart are reported in the status line and left out. Each
	 * pair then starts its own comparison job, so n matched files open n compare editors.
	 */
	public void compareWithServer(List<ExplorerMetadataFile> selection, SalesforceConnection con) {
		con.ensureConnected();
		List<Pair> toCompare = new ArrayList<>();
		for (ExplorerMetadataFile f : selection) {
			ExplorerMetadataFile f2 = (ExplorerMetadataFile) ExplorerConnectionRegistry.instance.getMetadataFor(con,
					f.getFileName());
			if (f2 != null) {
				toCompare.add(new Pair(f, f2));
			} else {
				UiUtils.showStatusError("Metadata file [" + f.getFileName() + "] not found in [" + con.getName() + "]");
			}
		}

		for (Pair pair : toCompare) {
			compareMetadataFiles(Dtils.listOf((ExplorerMetadataFile) pair.getLeft(),
					(ExplorerMetadataFile) pair.getRight()));
		}
	}

	/**
	 * Folder nodes are expanded in the tree through an Explorer_Expand event. The other nodes are
	 * opened through fetchFiles, per connection and without forcing a download.
	 */
	public void expandMetadataFolders(List<Object> selection) {
		List<ExplorerMetadataBase> emList = UiUtils.filterByType(selection, ExplorerMetadataBase.class);
		MultiMap<SalesforceConnection, ExplorerMetadataBase> map = groupByConnection(emList);
		for (SalesforceConnection con : map.getMap().keySet()) {
			List<String> filesToFetch = new ArrayList<>();
			for (ExplorerMetadataBase emb : map.get(con)) {
				if (emb.isFolder()) {
					tracker.fire(EventType.Explorer_Expand, emb);
				} else {
					filesToFetch.add(emb.getFileName());
				}
			}
			fetchFiles(con, filesToFetch, false, false);
		}
	}

	private MultiMap<SalesforceConnection, ExplorerMetadataBase> groupByConnection(List<ExplorerMetadataBase> emList) {
		MultiMap<SalesforceConnection, ExplorerMetadataBase> map = new MultiMap<>();
		emList.forEach(emb -> {
			map.put(emb.getConnection(), emb);
		});
		return map;
	}

	private MultiMap<SalesforceConnection, ExplorerMetadataFile> groupFilesByConnection(
			List<ExplorerMetadataFile> emList) {
		MultiMap<SalesforceConnection, ExplorerMetadataFile> map = new MultiMap<>();
		emList.forEach(emb -> {
			map.put(emb.getConnection(), emb);
		});
		return map;
	}

	/**
	 * Opens each file, downloading only those not present locally, in the editor.
	 */
	public void refreshFiles(SalesforceConnection con, List<String> filesToFetch) {
		fetchFiles(con, filesToFetch, false, false);
	}

	/**
	 * Every requested file is recorded in the recent metadata list under the connection's config
	 * id, even when it is already local. Local files open at once: in an editor by default, or
	 * through openFileOrEditor when alwaysOpenInBrowser is set. The force flag only reaches the
	 * download call, so it affects only files not found locally.
	 */
	public void fetchFiles(SalesforceConnection con, List<String> fileNames, boolean force,
			boolean alwaysOpenInBrowser) {
		con.ensureConnected();
		List<String> filesToFetch = new ArrayList<>();
		MetadataHandler metadataHandler = con.getExplorerView();
		for (String file : fileNames) {
			RecentMetadataManager.instance.addEntry(con.getConfigId(), file);
			if (!metadataHandler.hasLocalFile(file)) {
				filesToFetch.add(file);
			} else if (alwaysOpenInBrowser) {
				UiUtils.openFileOrEditor(metadataHandler.getMetadataDir() + "/" + file);
			} else {
				UiUtils.openFileInEditor3(metadataHandler.getMetadataDir() + "/" + file, false);
			}
		}
		if (!filesToFetch.isEmpty()) {
			// Missing files are downloaded in one progress task. Only files that exist afterwards
			// are opened, and PDF files always go through openFileOrEditor rather than the text
			// editor.
			con.runWithProgress("Fetching " + filesToFetch.size() + " Files from Server...", m -> {
				for (String file : metadataHandler.readFilesIfStale(filesToFetch, force, m).getFiles()) {
					File aFile = new File(metadataHandler.getMetadataDir() + "/" + file);
					if (aFile.exists()) {
						if (!alwaysOpenInBrowser && !aFile.getName().toLowerCase().endsWith(".pdf")) {
							UiUtils.openFileInEditor3(aFile.getPath(), false);
						} else {
							UiUtils.openFileOrEditor(aFile);
						}
					}
				}
			});
		}
	}

	/**
	 * Variant for callers already inside a progress task. Files are only downloaded, never opened.
	 * With force set, local files are fetched again as well. The monitor's total is UNKNOWN
	 * because the handler reports its own progress.
	 */
	public void fetchFiles(SalesforceConnection con, List<String> fileNames, boolean force, IProgressMonitor m) {
		con.ensureConnected();
		List<String> filesToFetch = new ArrayList<>();
		MetadataHandler metadataHandler = con.getExplorerView();
		for (String file : fileNames) {
			if (force || !metadataHandler.hasLocalFile(file)) {
				filesToFetch.add(file);
			}
		}
		if (!filesToFetch.isEmpty()) {
			m.beginTask("Fetching " + filesToFetch.size() + " Files from Server...", IProgressMonitor.UNKNOWN);
			metadataHandler.readFilesIfStale(filesToFetch, force, m);
		}
	}

	/**
	 * Joins the file names of the selected metadata nodes with newlines; nodes without a file name
	 * are dropped and other item types are ignored.
	 */
	public void copyFileNames(List<Object> selection) {
		String s = selection.stream().filter(ExplorerMetadataBase.class::isInstance)
				.map(ExplorerMetadataBase.class::cast).map(emb -> emb.getFileName()).filter(byName -> byName != null)
				.collect(Collectors.joining("\n"));

		UiUtils.copyToClipboard(s);
	}

	/**
	 * Copies the workspace file paths of the selected metadata nodes, one per line.
	 */
	public void copyWorkspaceFiles(List<Object> selection) {
		String s = selection.stream().filter(ExplorerMetadataBase.class::isInstance)
				.map(ExplorerMetadataBase.class::cast).map(emb -> emb.getWorkspaceFile())
				.collect(Collectors.joining("\n"));
		UiUtils.copyToClipboard(s);
	}

	/**
	 * Dispatches each selected item by type, and the first matching branch wins. ExplorerMetadata
	 * is tested before ExplorerMetadataBase, so the metadata root opens the components editor
	 * instead of being expanded. Remaining metadata nodes are gathered and expanded in one call,
	 * so their files are grouped per connection.
	 */
	public void openExplorerItems(List<Object> selection) {
		List<Object> metadataItems = new ArrayList<>();
		for (Object selectedItem : selection) {
			if (selectedItem instanceof SalesforceConnection) {
				openConnectionTab(((SalesforceConnection) selectedItem), ConnectionTab.overview);
			} else if (selectedItem instanceof ExplorerConnection) {
				openConnectionTab(((ExplorerConnection) selectedItem).getConnection(), ConnectionTab.overview);
			} else if (selectedItem instanceof ExplorerFavorites) {
				openConnectionTab(((ExplorerBase) selectedItem).getConnection(), ConnectionTab.favorites);
			} else if (selectedItem instanceof ExplorerObjects) {
				openConnectionTab(((ExplorerBase) selectedItem).getConnection(), ConnectionTab.objects);
			} else if (selectedItem instanceof ExplorerObject) {
				openObject(((ExplorerBase) selectedItem).getConnection(),
						((ExplorerObject) selectedItem).getSobject().getName());
			} else if (selectedItem instanceof ExplorerFields) {
				openObject(((ExplorerBase) selectedItem).getConnection(),
						((ExplorerFields) selectedItem).getObject().getSobjectName(), ObjectEditorTab.fields);
			} else if (selectedItem instanceof ExplorerField) {
				// A single field opens the fields tab with that field preselected; parent and
				// child relationship fields open the related object instead.
				openObjectEditor(((ExplorerBase) selectedItem).getConnection(),
						((ExplorerField) selectedItem).getField().getSobject(), ObjectEditorTab.fields,
						((ExplorerField) selectedItem).getField());
			} else if (selectedItem instanceof ExplorerParentFields) {
				openObject(((ExplorerBase) selectedItem).getConnection(),
						((ExplorerParentFields) selectedItem).getObject().getSobjectName(), ObjectEditorTab.parent_fields);
			} else if (selectedItem instanceof ExplorerChildFields) {
				openObject(((ExplorerBase) selectedItem).getConnection(),
						((ExplorerChildFields) selectedItem).getObject().getSobjectName(), ObjectEditorTab.child_fields);
			} else if (selectedItem instanceof ExplorerParentField) {
				openObject(((ExplorerBase) selectedItem).getConnection(),
						((ExplorerParentField) selectedItem).getParentField().getObjectName());
			} else if (selectedItem instanceof ExplorerChildField) {
				openObject(((ExplorerBase) selectedItem).getConnection(),
						((ExplorerChildField) selectedItem).getChildField().getChildSObject());
			} else if (selectedItem instanceof SobjectSummary) {
				SobjectSummary sobjectPo = (SobjectSummary) selectedItem;
				openObject(sobjectPo.getConnection(), sobjectPo.getName());
			} else if (selectedItem instanceof ExplorerMetadata) {
				openMetadataComponents(((ExplorerMetadata) selectedItem).getConnection());
			} else if (selectedItem instanceof ExplorerMetadataBase) {
				metadataItems.add(selectedItem);
			}
		}
		if (!metadataItems.isEmpty()) {
			expandMetadataFolders(metadataItems);
		}
	}

	/**
	 * Groups object names from ExplorerObject and SobjectBase items by connection and refreshes
	 * each group; items of other types are ignored.
	 */
	public void refreshObjectsOf(List<Object> selection) {
		MultiMap<SalesforceConnection, String> map = new MultiMap<>();
		for (Object o : selection) {
			if (o instanceof ExplorerObject) {
				ExplorerObject e = (ExplorerObject) o;
				map.put(e.getConnection(), e.getSobject().getName());
			} else if (o instanceof SobjectBase) {
				SobjectBase s = (SobjectBase) o;
				map.put(s.getConnection(), s.getName());
			}
		}
		map.keySet().forEach(k -> {
			refreshObjects(k, map.get(k));
		});
	}

	/**
	 * Does nothing for a null connection or an empty list. Otherwise it fetches each object's
	 * details in order, one progress unit per object. The sub task shows the name before the
	 * cancel check, so a cancel stops before that object is fetched.
	 */
	public void refreshObjects(SalesforceConnection con, List<String> objects) {
		if (con == null || objects.isEmpty()) {
			return;
		}

		con.runWithProgress("Refrshing " + objects.size() + " Objects...", m -> {
			m.beginTask("Processing", objects.size());
			for (String c : objects) {
				m.subTask(c);
				if (m.isCanceled()) {
					break;
				}
				con.fetchObjectDetails(c, true, false);
				m.worked(1);
			}
		});
	}

	/**
	 * A blank page id falls back to the plugin's main preference page.
	 */
	public void openPreferences(String pageId) {
		PreferencesUtil
				.createPreferenceDialogOn(UiUtils.getActiveWindow().getShell(),
						Dtils.firstNotBlank(pageId, "com.raldefen.ui.preferences.Realfire"), null, null)
				.open();
	}

	/**
	 * These handlers are run directly with a null event instead of through the command framework.
	 */
	public void runOpenDebugLogs() {
		new OpenDebugLogsHandler().execute((RfeExecutionEvent) null);
	}

	public void runOpenDebugLogsWithOptions() {
		new OpenDebugLogsWithOptionsHandler().execute((RfeExecutionEvent) null);
	}

	public void runOpenDebugLogFromClipboard() {
		new OpenDebugLogFromClipboard().execute((RfeExecutionEvent) null);
	}

	/**
	 * Lists the shared editor files with the three editor extensions and turns each into an entry
	 * for the editor files list.
	 */
	public List<EditorFileEntry> listEditorFiles() {
		return Dtils.listFiles(new File(WorkspaceManager.instance.getCommonFilesDir()))
				.stream()
				.filter(f -> f.getName().endsWith(".sql") || f.getName().endsWith(".sfsql")
						|| f.getName().endsWith(".apex"))
				.map(f -> toEditorFileEntry(f))
				.collect(Collectors.toList());
	}

	/**
	 * Maps the extension to a type label, such as "a.apex" to Apex and "b.sfsql" to Query. Files
	 * matching none of the extensions keep a null type, but listEditorFiles only passes matching
	 * files.
	 */
	private EditorFileEntry toEditorFileEntry(File f) {
		String type = null;
		if (f.getName().endsWith(".apex")) {
			type = "Apex";
		} else if (f.getName().endsWith(".sfsql")) {
			type = "Query";
		} else if (f.getName().endsWith(".sql")) {
			type = "Metadata DB";
		}

		return new EditorFileEntry()
				.setName(f.getName())
				.setType(type)
				.setLastModifiedAt(TypeUtils.toDateTime(f.lastModified()))
				.setFile(f);
	}

	/**
	 * The "new" actions run inside runSafely, while the "show" and openRestExplorer actions below
	 * call their handlers directly.
	 */
	public void newQueryEditor() {
		UiUtils.runSafely(() -> new NewQueryEditorHandler().execute((RfeExecutionEvent) null));
	}

	public void newApexEditor() {
		UiUtils.runSafely(() -> new NewApexEditorHandler().execute((RfeExecutionEvent) null));
	}

	public void newRestExplorer() {
		UiUtils.runSafely(() -> new NewRestExplorerHandler().execute((RfeExecutionEvent) null));
	}

	public void newCsvFile() {
		UiUtils.runSafely(() -> new NewCsvFileHandler().execute(null));
	}

	public void showQueryEditor() {
		new ShowQueryEditorHandler().execute((RfeExecutionEvent) null);
	}

	public void showApexEditor() {
		new ShowApexEditorHandler().execute((RfeExecutionEvent) null);
	}

	public void openRestExplorer() {
		new NewRestExplorerHandler().execute((RfeExecutionEvent) null);
	}

	public void openMetadataSearch() {
		openMetadataSearch((List<Object>) null);
	}

	/**
	 * A non-blank selection prefills the search. Connections are collected from connection items
	 * and explorer nodes. Metadata nodes without a file name add only their connection. Containers
	 * add their path as a folder, and files add their parent path as a folder plus their name.
	 * Example: "classes/Foo.cls" adds folder "classes" and file "Foo.cls".
	 */
	public void openMetadataSearch(List<Object> selection) {
		if (Dtils.isNotBlank(selection)) {
			List<String> connections = new ArrayList<>();
			List<String> folders = new ArrayList<>();
			List<String> files = new ArrayList<>();

			for (Object sl : selection) {
				if (sl instanceof SalesforceConnection) {
					connections.add(((SalesforceConnection) sl).getName());
				}

				if (sl instanceof ExplorerBase) {
					connections.add(((ExplorerBase) sl).getConnection().getName());
				}

				if ((sl instanceof ExplorerMetadataBase) && Dtils.isBlank(((ExplorerMetadataBase) sl).getFileName())) {
					continue;
				}

				if (sl instanceof ExplorerMetadataContainer) {
					folders.add(((ExplorerMetadataContainer) sl).getFileName());
				}

				if (sl instanceof ExplorerMetadataFile) {
					File f = new File(((ExplorerMetadataBase) sl).getFileName());
					folders.add(f.getParent());
					files.add(f.getName());
				}
			}

			MetadataSearchRequest request = new MetadataSearchRequest();
			// Connections and folders are de-duplicated and sorted ignoring case, while file names
			// are only de-duplicated. The request is stored as pending before the dialog opens so
			// the search page can pick it up.
			request.setConnections(Dtils.dedupeAndSortIgnoreCase(connections));
			request.setFolders(Dtils.dedupeAndSortIgnoreCase(folders));
			request.setFileNames(Dtils.dedupeIgnoreCase(files));
			MetadataSearchService.instance.setPendingRequest(request);
		}

		NewSearchUI.openSearchDialog(UiUtils.getActiveWorkbenchWindow(), "com.raldefen.realfire.ui.search.MetadataSearch");
	}

	/**
	 * Files are taken as they are and containers contribute all their descendants, cast to
	 * ExplorerMetadataBase. Distinct non-blank file names are resolved to a metadata type and full
	 * name, and names where either part cannot be resolved are dropped. The resulting package XML
	 * is copied to the clipboard, and a selection without metadata nodes copies nothing.
	 */
	public void generatePackageXml(List<Object> selection) {
		List<ExplorerMetadataBase> selectedMembers = UiUtils.filterByType(selection, ExplorerMetadataBase.class);
		if (selectedMembers.isEmpty()) {
			return;
		}

		List<ExplorerMetadataBase> allMembers = new ArrayList<>();
		for (ExplorerMetadataBase m : selectedMembers) {
			if (m instanceof ExplorerMetadataFile) {
				allMembers.add(m);
			} else if (m instanceof ExplorerMetadataContainer) {
				allMembers.addAll(Dtils.mapValues(((ExplorerMetadataContainer) m).getChildrenDeep(),
						(ExplorerBase b) -> (ExplorerMetadataBase) b));
			}
		}

		MultiMap<MetadataType, String> mm = new MultiMap<>();
		allMembers.stream().filter(m -> Dtils.isNotBlank(m.getFileName())).map(m -> m.getFileName()).distinct()
				.forEach(m -> {
					MetadataType ty = MetadataUtils.getMetadataTypeFromFile(m);
					String nm = MetadataUtils.getFullNameFromFile(m);
					if (ty != null && nm != null) {
						mm.put(ty, nm);
					}
				});

		var pkg = new MetadataPackage();
		pkg.add(mm.getMap());

		UiUtils.copyToClipboard(pkg.createPackageXml());
	}

	/**
	 * Runs the show-in-system-explorer command once per path, passing the path as the command
	 * parameter.
	 */
	public void showInSystemExplorer(List<String> files) {
		for (String file : files) {
			UiUtils.executeCommandWithParameter("com.raldefen.realfire.core.showInSystemExplorer",
					"org.eclipse.ui.ide.showInSystemExplorer.path", file);
		}
	}

	public void openFilePaths(List<String> files) {
		for (String file : files) {
			UiUtils.openFileOrEditor(file);
		}
	}

	/**
	 * Duplicate workspace paths are removed so each file is shown or opened only once.
	 */
	public void showInSystemExplorer2(List<ExplorerMetadataFile> selection) {
		List<String> files = selection.stream().map(file -> file.getWorkspaceFile()).distinct()
				.collect(Collectors.toList());
		showInSystemExplorer(files);
	}

	public void openFiles(List<ExplorerMetadataFile> selection) {
		List<String> files = selection.stream().map(file -> file.getWorkspaceFile()).distinct()
				.collect(Collectors.toList());
		openFilePaths(files);
	}

	/**
	 * Delegates to the single-connection refreshFiles, opening the named files and downloading
	 * only those not present locally.
	 */
	public void refreshFiles(List<ExplorerMetadataFile> selection, SalesforceConnection con) {
		refreshFiles(con, selection.stream().map(f -> f.getFileName())
				.collect(Collectors.toList()));
	}

	/**
	 * Calls reconnect on each connection in turn.
	 */
	public void connectConnections(List<SalesforceConnection> connections) {
		connections.forEach(c -> {
			c.reconnect();
		});
	}

	/**
	 * Activation is carried out by locking each connection in ConnectionService, and deactivation
	 * below by unlocking it.
	 */
	public void activateConnections(List<SalesforceConnection> connections) {
		connections.forEach(c -> {
			ConnectionService.instance.lockConnection(c);
		});
	}

	public void deactivateConnections(List<SalesforceConnection> connections) {
		connections.forEach(c -> {
			ConnectionService.instance.unlockConnection(c);
		});
	}

	public void openMetadataComponents(SalesforceConnection con) {
		openWidgetedEditor(new MetadataEditorInput(con));
	}

	public void newPackageXml() {
		UiUtils.executeCommand2("com.raldefen.realfire.ui.command.NewPackageXml");
	}

	/**
	 * Copies the session id to the clipboard, going through getSessionChecked.
	 */
	public void showSessionId(SalesforceConnection con) {
		UiUtils.copyToClipboard(con.getSessionChecked().getSessionId());
	}

	/**
	 * Opens the global search editor for the connection in the widgeted editor.
	 */
	public void openKeySettings(SalesforceConnection con) {
		openWidgetedEditor(new GlobalSearchEditorInput(con));
	}

	/**
	 * Opens the view records editor for the connection in the widgeted editor.
	 */
	public void openSecuritySettings(SalesforceConnection con) {
		openWidgetedEditor(new ViewRecordsEditorInput(con));
	}

	public void openConnectionDialog(SalesforceConnection con) {
		RenameConnectionDialog dlg = new RenameConnectionDialog(UiUtils.getActiveWindow().getShell(), con, false);
		dlg.open();
	}

	public void openPackageXmls() {
		UiUtils.executeCommand2("com.raldefen.realfire.ui.command.OpenPackageXmls");
	}

	public void showMetadataDbEditor() {
		UiUtils.executeCommand2("com.raldefen.realfire.ui.command.ShowMetadataDbEditor");
	}

	public void openFormulaPlayground() {
		UiUtils.executeCommand2("com.raldefen.realfire.ui.command.OpenFormulaPlayground");
	}

	public void generateUploadManifest() {
		UiUtils.executeCommand2("com.raldefen.realfire.ui.command.GenerateFileUploadManifestFile");
	}

	/**
	 * Opens the retrieve dialog preloaded with the given package XML file; the deploy dialog below
	 * gets the sync file instead.
	 */
	public void openDeploymentDialog(File packageXmlFile) {
		RetrieveMetadataDialog dlg = new RetrieveMetadataDialog(UiUtils.getActiveWindow().getShell(), null, packageXmlFile);
		dlg.open();
	}

	public void openDeploymentFile(File syncFile) {
		DeployMetadataDialog dlg = new DeployMetadataDialog(UiUtils.getActiveWindow().getShell(), null, syncFile);
		dlg.open();
	}

	public void showText(String text) {
		UiUtils.showView2(text);
	}

	public void openDeploymentRun(SalesforceConnection con, DeploymentRun run) {
		UiUtils.openEditor2("com.raldefen.realfire.ui.editor.widgeted.WidgetedEditor",
				new DeploymentEditorInput(con, run));
	}

	/**
	 * Either connection may be null; each non-null one is connected before the comparison editor
	 * opens with both.
	 */
	public void compareConnections(SalesforceConnection con1, SalesforceConnection con2) {
		if (con1 != null) {
			con1.ensureConnected();
		}
		if (con2 != null) {
			con2.ensureConnected();
		}
		UiUtils.openEditor2("com.raldefen.realfire.ui.editor.widgeted.WidgetedEditor",
				new MetadataCompareInput(con1, con2));
	}

	/**
	 * Opens the current user's record page, with the user id taken from the session and two query
	 * parameters appended.
	 */
	public void openUserPage(SalesforceConnection con) {
		con.openUrl("/" + con.getSessionChecked().getUserId() + "?noredirect=1&isUserEntityOverride=1");
	}

	/**
	 * Opens the source connection dialog.
	 */
	public void openVersionInfo() {
		SourceConnectionDialog dlg = new SourceConnectionDialog(UiUtils.getActiveWindow().getShell());
		dlg.open();
	}

	public void showServerUrl(SalesforceConnection con) {
		UiUtils.copyToClipboard(con.getSessionChecked().getServerUrl());
	}

	/**
	 * Opens the objects edit dialog in add mode for the connection.
	 */
	public void openAddConnectionDialog(SalesforceConnection con) {
		ObjectsEditDialog dlg = new ObjectsEditDialog(UiUtils.getActiveWindow().getShell(), con, null, DialogMode.add);
		dlg.open();
	}
	
	/**
	 * Opens the new field dialog in add mode for the given object.
	 */
	public void openAddDialog(SalesforceConnection con, String sobject) {
		NewFieldDialog dlg = new NewFieldDialog(UiUtils.getActiveWindow().getShell(), con, sobject,DialogMode.add);
		dlg.open();
	}
	
}
