/*
 * Exercises a set of small workbench features in a running workbench: opening local files and the
 * recent-files history, Open Resource, the formula playground, the UI legend, the log file,
 * release notes, view commands, scheduled jobs, the console tint and the Developer Console
 * commands. Most steps run a command and then poll with waitFor, since editors, views and dialogs
 * appear asynchronously; widget reads go through ui() on the UI thread. quietly turns a failed
 * read into null so a poll made before the widget exists just tries again. Several tests set a
 * paid edition through LicenseService to reach features the free edition withholds.
 */
package com.raldefen.realfire.ui.handler;

import static com.raldefen.realfire.test.Dialogs.command;
import static com.raldefen.realfire.test.Dialogs.dialog;
import static com.raldefen.realfire.test.Dialogs.texts;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

import com.raldefen.common.sfdc.model.OrgType;
import com.raldefen.license.common.license.ProductEdition;
import com.raldefen.realfire.internal.common.SourceEditor;
import com.raldefen.realfire.internal.common.datatable.DatatableViewer;
import com.raldefen.realfire.internal.common.widgets.RfeMessageDialog;
import com.raldefen.realfire.internal.connection.ConnectionService;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.formula.FormulaPlaygroundWidget;
import com.raldefen.realfire.internal.legend.UiLegendDialog;
import com.raldefen.realfire.internal.license.LicenseService;
import com.raldefen.realfire.internal.openresource.OpenResourceDialog;
import com.raldefen.realfire.internal.recent.RecentFiles;
import com.raldefen.realfire.internal.scheduledjobs.CronEditor;
import com.raldefen.realfire.internal.scheduledjobs.ScheduledJobDialog;
import com.raldefen.realfire.internal.scheduledjobs.ScheduledJobsWidget;
import com.raldefen.realfire.internal.scheduledjobs.SchedulingService;
import com.raldefen.realfire.internal.scheduledjobs.TaskListEditor;
import com.raldefen.realfire.internal.scheduledjobs.model.ScheduledJob;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.internal.workspace.WorkspaceManager;
import com.raldefen.realfire.test.Dialogs;
import com.raldefen.realfire.test.ExplorerMenus;
import com.raldefen.realfire.test.InWorkbench;
import com.raldefen.realfire.ui.model.AuthType;
import com.raldefen.realfire.ui.model.ConnectionConfig;
import com.raldefen.realfire.ui.preferences.Preferences;
import com.raldefen.realfire.ui.recent.RecentFilesMenu;
import com.raldefen.realfire.ui.view.console.RaldefenConsoleView;
import com.raldefen.realfire.ui.view.recentfiles.RecentFilesView;
import com.raldefen.realfire.ui.view.scheduling.ScheduledJobsView;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;

/** Z1-Z10: local files, recent files (view and menu), open resource, formula playground, legend, log, release notes, views. */
class MiscJobsIT extends InWorkbench {

	/**
	 * Null when no editor is open; callers compare with "expected".equals(...), so a null result
	 * simply keeps the poll waiting.
	 */
	private static String activeEditorId() throws Exception {
		return ui(() -> {
			IEditorPart e = page().getActiveEditor();
			return e == null ? null : e.getSite().getId();
		});
	}

	@Test
	void localFilesOpenInTheirEditorsAndAreRemembered() throws Exception {
		File file = packageXml();
		RealfireOpenLocalFileHandler handler = new RealfireOpenLocalFileHandler();
		// openFileInEditor returns 0 when the file opens and, as checked below, 1 for a missing
		// file.
		assertEquals(0, (int) ui(() -> handler.openFileInEditor(file.getPath(), true)));
		waitFor("the metadata XML editor", () -> "com.raldefen.realfire.ui.editor.metadataxmleditor.MetadataXmlEditor"
				.equals(quietly(MiscJobsIT::activeEditorId)));
		// Closed so the same file is opened again after the edition change and gets the editor
		// that edition chooses: the metadata XML editor before, the package.xml editor in
		// Enterprise.
		ui(() -> page().closeAllEditors(false));
		LicenseService.instance.setEdition(ProductEdition.enterprise);
		ui(() -> handler.openFileInEditor(file.getPath(), true));
		waitFor("the package.xml editor", () -> "com.raldefen.realfire.ui.editor.packagexmleditor.PackageXmlEditor"
				.equals(quietly(MiscJobsIT::activeEditorId)));
		String missing = new File(file.getParentFile(), "gone.txt").getPath();
		assertEquals(1, (int) ui(() -> handler.openFileInEditor(missing, true)));
		assertTrue(RecentFiles.instance.getItems().stream().anyMatch(i -> i.getFile().endsWith("package.xml")));
		// A path that failed to open is still recorded in the history.
		assertTrue(RecentFiles.instance.getItems().stream().anyMatch(i -> i.getFile().endsWith("gone.txt")));
	}

	/**
	 * A supplier that may throw checked exceptions, so ui(...) calls can be passed to quietly.
	 */
	interface Call<T> {
		T call() throws Exception;
	}

	/**
	 * Any Exception becomes null; callers must treat null as "not yet", as the equals and ==
	 * Boolean.TRUE checks do.
	 */
	private static <T> T quietly(Call<T> c) {
		try {
			return c.call();
		} catch (Exception e) {
			return null;
		}
	}

	@Test
	void recentFilesViewListsTheFilesInPaidEditionsOnly() throws Exception {
		// Gives the history at least one RecentFileItem for the grid search below.
		RecentFiles.instance.add(packageXml().getPath());
		// Hides a view left open, so the command opens it anew under the free edition and shows
		// the notice.
		ui(() -> {
			IViewPart v = page().findView(RecentFilesView.ID);
			if (v != null) {
				page().hideView(v);
			}
		});
		command("com.raldefen.realfire.ui.command.ShowRecentFiles");
		// texts gathers the text shown in the window; the notice is matched as a substring.
		waitFor("the notice", () -> quietly(() -> ui(() -> texts(window())))
				.contains("Recent Files feature is available in Essential+ editions"));
		// Hidden before the edition change, so the reopened view builds its grid instead of
		// keeping the notice.
		ui(() -> page().hideView(page().findView(RecentFilesView.ID)));
		LicenseService.instance.setEdition(ProductEdition.enterprise);
		command("com.raldefen.realfire.ui.command.ShowRecentFiles");
		waitFor("the recent files grid", () -> quietly(() -> ui(() -> {
			// Picks the grid holding RecentFileItem rows rather than any DatatableViewer; it must
			// list the whole history.
			DatatableViewer<?> grid = find(window(), DatatableViewer.class,
					d -> d.getAllItems().stream().anyMatch(i -> i instanceof com.raldefen.realfire.internal.recent.model.RecentFileItem));
			return grid != null && grid.getAllItems().size() == RecentFiles.instance.getItems().size();
		})) == Boolean.TRUE);
		ui(() -> page().hideView(page().findView(RecentFilesView.ID)));
	}

	@Test
	void recentFilesMenuListsTheHistoryAndClearsIt() throws Exception {
		String file = packageXml().getPath();
		RecentFiles.instance.add(file);
		MenuManager menu = new MenuManager();
		ui(() -> {
			menu.add(new RecentFilesMenu());
			// The menu is built without being shown; the Show event below makes the MenuManager
			// fill in the dynamic RecentFilesMenu items as opening it would.
			menu.createContextMenu(window());
			menu.update(true);
			menu.getMenu().notifyListeners(SWT.Show, new Event());
		});
		// Only action items are kept, which drops separators, so index 0 is expected to be Clear
		// History.
		List<IAction> actions = ui(() -> Arrays.stream(menu.getItems()).filter(ActionContributionItem.class::isInstance)
				.map(i -> ((ActionContributionItem) i).getAction()).collect(Collectors.toList()));
		assertEquals("Clear History", actions.get(0).getText());
		assertTrue(actions.stream().anyMatch(a -> a.getText().equals(file)), actions.toString());
		// Run through Dialogs.later because the action opens a modal confirmation that would block
		// this thread; Yes is pressed in it next.
		Dialogs.later(() -> actions.get(0).run());
		press(shell("Clear Recent Files?"), "Yes");
		waitFor("an empty history", () -> RecentFiles.instance.getItems().isEmpty());
	}

	@Test
	void openResourceFindsAnObjectByPatternAndOpensIt() throws Exception {
		connection();
		command("com.raldefen.realfire.ui.command.OpenResource");
		Shell shell = dialog(OpenResourceDialog.class);
		// The filter field is found by its hint text; the wildcard pattern must narrow the results
		// to exactly one row.
		ui(() -> find(shell, Text.class, t -> t.getMessage().equals("Object or file name")).setText("Invoice*c"));
		waitFor("one match", () -> quietly(() -> ui(() -> find(shell, org.eclipse.swt.widgets.Table.class, t -> true).getItemCount())) == 1);
		press(shell, "Open");
		waitFor("the object editor", () -> "com.raldefen.ui.editor.objecteditor.ObjectEditor".equals(quietly(MiscJobsIT::activeEditorId)));
		// The editor title must carry the object's API name.
		assertTrue(ui(() -> page().getActiveEditor().getTitle()).contains("Invoice__c"));
	}

	/** Types into a source editor's text widget, as the keyboard does (its modify listeners run). */
	private static void type(SourceEditor editor, String text) {
		find(editor, StyledText.class, t -> true).setText(text);
	}

	@Test
	void formulaPlaygroundEvaluatesAndShowsErrors() throws Exception {
		command("com.raldefen.realfire.ui.command.OpenFormulaPlayground");
		// Polls until the playground widget exists, then fetches it once for the steps below.
		waitFor("the playground", () -> quietly(() -> ui(() -> find(window(), FormulaPlaygroundWidget.class, w -> true))) != null);
		FormulaPlaygroundWidget w = ui(() -> find(window(), FormulaPlaygroundWidget.class, x -> true));
		List<Text> texts = new java.util.ArrayList<>();
		List<SourceEditor> editors = new java.util.ArrayList<>();
		ui(() -> {
			// add always returns true, so each predicate is false, find never stops early and
			// every Text and SourceEditor is collected in order: texts 0, 1, 2 are the variable
			// name, its value and the result type; editors 0 and 1 the formula and the result.
			find(w, Text.class, t -> !texts.add(t));
			find(w, SourceEditor.class, e -> !editors.add(e));
			texts.get(0).setText("Amount");
			find(w, org.eclipse.swt.widgets.Combo.class, c -> true).setText("int");
			texts.get(1).setText("21");
			// With Amount an int of 21, Amount * 2 is 42 and & joins ' units', giving "42 units"
			// of type string.
			type(editors.get(0), "Amount * 2 & ' units'");
		});
		assertEquals("42 units", ui(() -> ((com.raldefen.realfire.internal.common.widgets.TextEditorPanel) editors.get(1)).getText()));
		assertEquals("string", ui(() -> texts.get(2).getText()));
		ui(() -> type(editors.get(0), "Amount * 2"));
		assertEquals("42", ui(() -> ((com.raldefen.realfire.internal.common.widgets.TextEditorPanel) editors.get(1)).getText()));
		assertEquals("int", ui(() -> texts.get(2).getText()));
		// An unclosed call is an error: the result panel shows text but the type field stays
		// empty.
		ui(() -> type(editors.get(0), "UPPER("));
		assertFalse(ui(() -> ((com.raldefen.realfire.internal.common.widgets.TextEditorPanel) editors.get(1)).getText()).isEmpty());
		assertEquals("", ui(() -> texts.get(2).getText()), "no type for an error");
		// Closing the editors must save the playground state; the settings file is checked for the
		// variable name.
		ui(() -> page().closeAllEditors(false));
		assertTrue(Files.readString(new File(WorkspaceManager.instance.getFormulaPlaygroundSettingsFile()).toPath())
				.contains("Amount"), "state kept for the next opening");
	}

	@Test
	void uiLegendExplainsTheIcons() throws Exception {
		command("com.raldefen.realfire.ui.command.OpenUILegend");
		Shell shell = dialog(UiLegendDialog.class);
		Table table = ui(() -> find(shell, Table.class, t -> true));
		assertEquals(31, (int) ui(() -> table.getItemCount()));
		// Every legend row needs an icon; a failure names the row by its text in column 1.
		for (int i = 0; i < 31; i++) {
			int row = i;
			assertNotNull(ui(() -> table.getItem(row).getImage(0)), "icon of " + ui(() -> table.getItem(row).getText(1)));
		}
		assertEquals("Custom object", ui(() -> table.getItem(4).getText(1)));
	}

	@Test
	void logFileIsWrittenOpenedAndCleanedUp() throws Exception {
		// The log path is the workspace path with the relative log path appended as a string.
		File log = new File(UiUtils.getWorkspacePath() + WorkspaceManager.instance.getRealfireLogPath());
		assertTrue(Files.readString(log.toPath()).contains("Starting migration with workspacePath="), "written since the start");
		File opened = File.createTempFile("opened", ".txt");
		File editor = File.createTempFile("editor", ".sh");
		// A shell script acts as the text editor: it writes its first argument into the opened
		// file. setPosixFilePermissions throws UnsupportedOperationException on a file system
		// without POSIX permissions, so this step needs one.
		Files.writeString(editor.toPath(), "#!/bin/sh\necho \"$1\" > " + opened + "\n");
		Files.setPosixFilePermissions(editor.toPath(), PosixFilePermissions.fromString("rwx------"));
		// Points Open Log at the script; the finally block clears it again so later tests do not
		// launch the script.
		Preferences.getPreferenceStore().setValue(Preferences.TextEditorPath, editor.getPath());
		try {
			ui(() -> PlatformUI.getWorkbench().getService(org.eclipse.ui.handlers.IHandlerService.class)
					.executeCommand("com.raldefen.realfire.ui.command.OpenRealfireLog", null));
			// The script received the log file's path as its argument.
			waitFor("the log opened", () -> quietly(() -> Files.readString(opened.toPath()).trim()).equals(log.getPath()));
		} finally {
			Preferences.getPreferenceStore().setValue(Preferences.TextEditorPath, "");
		}
		command("com.raldefen.realfire.ui.command.CleanupLogs");
		press(shell("Cleanup Logs?"), "Yes");
		// Cleanup removes the whole log folder, not just the file.
		waitFor("the logs removed", () -> !log.getParentFile().exists());
		// The log comes back as at the start (logback configured from /logback.xml).
		LoggerContext logging = (LoggerContext) LoggerFactory.getILoggerFactory();
		// reset drops the appenders that pointed at the removed folder before logback is
		// configured again.
		logging.reset();
		JoranConfigurator configurator = new JoranConfigurator();
		configurator.setContext(logging);
		configurator.doConfigure(getClass().getResourceAsStream("/logback.xml"));
	}

	@Test
	void releaseNotesOpenAtTheWebSiteInAnEditor() throws Exception {
		command("com.raldefen.realfire.ui.command.ViewRealfireReleaseNotes");
		waitFor("the release notes editor", () -> "Release Notes".equals(quietly(() -> ui(() -> {
			IEditorPart e = page().getActiveEditor();
			return e == null ? null : e.getTitle();
		}))));
		// The editor tooltip carries the full address built from the realfire.webBaseUrl system
		// property.
		assertEquals(System.getProperty("realfire.webBaseUrl") + "/products/realfire/release-notes",
				ui(() -> page().getActiveEditor().getTitleToolTip()));
		// The embedded browser (WebKitGTK) loads the web site stand-in's answer, its refusal.
		browserPage(window(), "Refused: this is a licence-server stand-in");
	}

	@Test
	void showViewCommandsOpenTheirViews() throws Exception {
		command("com.raldefen.realfire.ui.command.ShowRealfireExplorerView");
		// The explorer must become the active part, not just open.
		waitFor("the explorer active", () -> "com.raldefen.ui.view.ExplorerView"
				.equals(quietly(() -> ui(() -> page().getActivePart().getSite().getId()))));
		command("com.raldefen.realfire.ui.command.ShowProgressView");
		waitFor("the progress view", () -> quietly(() -> ui(() -> page().findView("org.eclipse.ui.views.ProgressView"))) != null);
		command("com.raldefen.realfire.ui.command.ShowScheduledJobs");
		waitFor("the scheduled jobs view", () -> quietly(() -> ui(() -> page().findView(ScheduledJobsView.ID))) != null);
		assertNotNull(ui(() -> find(window(), ScheduledJobsWidget.class, w -> true)));
	}

	/** Z9: in the Enterprise edition a job made with New is listed, Edit saves and schedules its change (Settings > Show Scheduler Info), Delete removes it. */
	@Test
	void scheduledJobIsSavedEditedAndDeleted() throws Exception {
		LicenseService.instance.setEdition(ProductEdition.enterprise);
		// the startup starts the scheduler in the Enterprise edition only, which the test sets after it
		SchedulingService.INSTANCE.start();
		// Hides a view left open, so the command opens it anew with a scheduler running.
		ui(() -> {
			IViewPart old = page().findView(ScheduledJobsView.ID);
			if (old != null) {
				page().hideView(old);
			}
		});
		command("com.raldefen.realfire.ui.command.ShowScheduledJobs");
		waitFor("the jobs table", () -> quietly(() -> ui(() -> jobsTable())) != null);
		// Through Dialogs.later because New opens a modal dialog.
		Dialogs.later(() -> Dialogs.click(jobsTable(), "New"));
		Shell dialog = dialog(ScheduledJobDialog.class);
		ui(() -> {
			find(dialog, Text.class, t -> true).setText("Nightly");
			// A cron expression with seconds first: second 0, minute 0, hour 0 every day, which
			// the dialog describes as "at 00:00".
			find(find(dialog, CronEditor.class, c -> true), Text.class, t -> true).setText("0 0 0 * * ?");
			// Adds a task through the task list toolbar, so the job has something to run.
			ExplorerMenus.toolItem(find(dialog, TaskListEditor.class, e -> true), "New").notifyListeners(SWT.Selection, new Event());
		});
		// The description is awaited before OK, so the cron has been parsed.
		waitFor("the cron described", () -> quietly(() -> ui(() -> texts(dialog))).contains("at 00:00"));
		press(dialog, "OK");
		waitFor("the job listed", () -> Integer.valueOf(1).equals(quietly(() -> ui(() -> jobsTable().getAllItems().size()))));
		ScheduledJob job = SchedulingService.INSTANCE.getJobs().get(0);
		// Name and description are joined so one assertion shows both on failure.
		assertEquals("Nightly|at 00:00", job.getName() + "|" + job.getCronDescription());

		// Edit also opens a modal dialog, hence Dialogs.later.
		Dialogs.later(() -> {
			jobsTable().setSelectedItem(job);
			Dialogs.click(jobsTable(), "Edit");
		});
		Shell edit = dialog(ScheduledJobDialog.class);
		ui(() -> find(edit, Text.class, t -> true).setText("Nightly copy"));
		waitFor("the cron described", () -> quietly(() -> ui(() -> texts(edit))).contains("at 00:00"));
		press(edit, "OK");
		waitFor("the job renamed", () -> "Nightly copy".equals(SchedulingService.INSTANCE.getJobs().get(0).getName()));

		ToolItem settings = ui(() -> ExplorerMenus.toolItem(find(window(), ScheduledJobsWidget.class, w -> true), "Settings"));
		// Scheduler Info lists what the scheduler holds, so it shows that the edit was scheduled,
		// not only saved.
		ExplorerMenus.clickDropDown(settings, "Show Scheduler Info");
		Shell info = dialog(RfeMessageDialog.class);
		String scheduled = ui(() -> texts(info));
		assertTrue(scheduled.contains("Nightly copy with frequency 0 0 0 * * ?"), scheduled);
		press(info, "Close");

		// Run directly inside ui rather than through Dialogs.later, so this step expects no modal
		// dialog on Delete.
		ui(() -> {
			jobsTable().setSelectedItem(SchedulingService.INSTANCE.getJobs().get(0));
			Dialogs.click(jobsTable(), "Delete");
		});
		waitFor("the job deleted", () -> SchedulingService.INSTANCE.getJobs().isEmpty());
	}

	/** The scheduled jobs view's table of jobs. */
	@SuppressWarnings("unchecked")
	private static DatatableViewer<ScheduledJob> jobsTable() {
		// Null while the view is absent, which lets the poll at the view's opening keep waiting.
		ScheduledJobsWidget widget = find(window(), ScheduledJobsWidget.class, w -> true);
		return widget == null ? null : find(widget, DatatableViewer.class, d -> true);
	}

	@Test
	void consoleIsTintedWithTheUpdatedConnectionsColour() throws Exception {
		RaldefenConsoleView view = (RaldefenConsoleView) ui(() -> page().showView(RaldefenConsoleView.Id));
		ConnectionConfig config = new ConnectionConfig().setName("console-tint").setOrgType(OrgType.production)
				.setAuthType(AuthType.credentials).setUsername("tint@example.test").setVersion("58.0");
		// Added without a password; the test never connects it.
		ConnectionService.instance.addConnection(config);
		SalesforceConnection added = ConnectionService.instance.findConnectionByName("console-tint");
		try {
			// An open editor's connection combo hears the same event.
			ui(() -> PlatformUI.getWorkbench().getService(org.eclipse.ui.handlers.IHandlerService.class)
					.executeCommand("com.raldefen.realfire.ui.command.NewApexEditor", null));
			// Colour and name are changed on the config and then pushed through updateConnection,
			// which must notify both the console and the editor's combo.
			added.getConfig().setColor("#3366cc");
			added.getConfig().setName("console-tinted");
			// Off the UI thread, as a background job updates a connection.
			ConnectionService.instance.updateConnection(added.getConfig());
			// The tinted area is a private field of the view.
			Composite tinted = (Composite) field(view, "bgParent");
			// Compares RGB values, since the two Color objects need not be the same.
			waitFor("the tint", () -> Boolean.TRUE.equals(quietly(() -> ui(() -> added.getColor().getRGB().equals(tinted.getBackground().getRGB())))));
			waitFor("the combo to list the renamed connection", () -> Boolean.TRUE.equals(quietly(() -> ui(() ->
					find(window(), Combo.class, c -> Arrays.asList(c.getItems()).contains("console-tinted")) != null))));
		} finally {
			// Removed in finally so the renamed connection does not leak into other tests.
			ConnectionService.instance.removeConnection(added, new NullProgressMonitor());
			ui(() -> page().hideView(view));
		}
	}

	/** Admin > Open Developer Console and Open Salesforce Home Page with nothing selected in the Explorer ask for a selection and stop there;
	 * with a connection selected, Open Developer Console opens its Developer Console page. */
	@Test
	void developerConsoleAndHomePageAskForAnObjectAndTheConsoleOpensForAConnection() throws Exception {
		// An empty Explorer selection makes both commands ask for an object.
		ui(() -> ExplorerMenus.explorer().setSelection(StructuredSelection.EMPTY));
		for (String command : List.of("OpenSalesforceDevConsole", "OpenSalesforceHomePage")) {
			// A one-element array serves as a flag the lambda can set; it turns true only if
			// executeCommand returns without throwing.
			boolean[] ended = new boolean[1];
			Dialogs.later(() -> {
				PlatformUI.getWorkbench().getService(org.eclipse.ui.handlers.IHandlerService.class)
						.executeCommand("com.raldefen.realfire.ui.command." + command, null);
				ended[0] = true;
			});
			// The prompt is answered with OK; the command must then end with no further dialog.
			press(shell("Select Object"), "OK");
			waitFor(command + " to end with no error dialog", () -> ended[0]);
		}
		// With the connection selected, the Developer Console opens, not the home page.
		TreeViewer viewer = ExplorerMenus.explorer();
		// connection() makes sure a connection exists, so its Explorer node can be found by name.
		TreeItem node = ExplorerMenus.node(viewer, connection().getName());
		ui(() -> viewer.setSelection(new StructuredSelection(node.getData())));
		// The address the handler opens is read from the output captured by printed.
		String out = printed(() -> ui(() -> PlatformUI.getWorkbench().getService(org.eclipse.ui.handlers.IHandlerService.class)
				.executeCommand("com.raldefen.realfire.ui.command.OpenSalesforceDevConsole", null)));
		// %2F encodes "/", so retURL is /_ui/common/apex/debug/ApexCSIPage, the Developer Console
		// page, and the line must end there.
		assertTrue(out.contains("/secur/frontdoor.jsp?sid=") && out.contains("&retURL=%2F_ui%2Fcommon%2Fapex%2Fdebug%2FApexCSIPage\n"), out);
	}
}
