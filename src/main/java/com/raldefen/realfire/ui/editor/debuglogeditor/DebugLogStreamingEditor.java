/*
 * Shows a live stream of debug logs for one connection, as a multi-page editor. init turns on
 * tracing for the chosen user and schedules a DebugLogStreamingJob. setNewLogs takes batches of
 * new logs and queues each one on a single daemon thread, which downloads and parses it. The
 * parsed result is merged into the shared DebugLogContent and appended to the synchronized
 * debugLogs list, and then every page widget is refreshed on the UI thread. Toolbar actions change
 * whose logs are streamed, pause, clear or set levels, and changing the user runs initStreaming
 * again. dispose cancels the job, cancels tracing and stops the parser thread.
 */
package com.raldefen.realfire.ui.editor.debuglogeditor;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.TitledPanel;
import com.raldefen.realfire.internal.common.datatable.ColumnType;
import com.raldefen.realfire.internal.common.datatable.DatatableConfig;
import com.raldefen.realfire.internal.common.datatable.DatatableViewer;
import com.raldefen.realfire.internal.common.widgets.ActionToolBar;
import com.raldefen.realfire.internal.connection.ConnectionPanel;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.query.UserRecord;
import com.raldefen.realfire.internal.debuglogs.ContentEditorPart;
import com.raldefen.realfire.internal.debuglogs.DebugLogErrorWidget;
import com.raldefen.realfire.internal.debuglogs.DebugLogListWidget;
import com.raldefen.realfire.internal.debuglogs.DebugLogParser;
import com.raldefen.realfire.internal.debuglogs.DebugLogService;
import com.raldefen.realfire.internal.debuglogs.DebugLogStreamingItem;
import com.raldefen.realfire.internal.debuglogs.DebugLogStreamingJob;
import com.raldefen.realfire.internal.debuglogs.DebugLogSummaryWidget;
import com.raldefen.realfire.internal.debuglogs.DebugLogTreeWidget;
import com.raldefen.realfire.internal.debuglogs.DebugLogViewerWidget;
import com.raldefen.realfire.internal.debuglogs.model.DebugLog;
import com.raldefen.realfire.internal.debuglogs.model.DebugLogContent;
import com.raldefen.realfire.internal.debuglogs.model.StringEditorInput;
import com.raldefen.realfire.internal.license.LicenseService;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.ui.UIResources;
import com.raldefen.realfire.ui.editor.apexeditor.DebugLogLevelsDialog;
import com.raldefen.realfire.ui.preferences.Preferences;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.StringReader;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.internal.genericeditor.ExtensionBasedTextEditor;
import org.eclipse.ui.part.MultiPageEditorPart;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DebugLogStreamingEditor extends MultiPageEditorPart {

	/**
	 * The logger name comes from the stack frame of the static initializer, which is this class.
	 */
	@SuppressWarnings("unused")
	private static final Logger logger = LoggerFactory
			.getLogger(new Throwable().getStackTrace()[0].getClassName());

	public DebugLogStreamingEditor() {
		super();
	}

	public static final String ID = DebugLogStreamingEditor.class.getCanonicalName();
	
	private DebugLogStreamingItem input;
	/**
	 * Holds the merged content of every streamed log. Each page widget is built with this same
	 * instance, so adding to it and then refreshing the widgets is how new logs appear.
	 */
	private DebugLogContent content = new DebugLogContent();
	
	private SalesforceConnection conn;
	/**
	 * Maps a page index to the widget made for that page. The reference is set once
	 * ContentEditorPart runs the creator function.
	 */
	private Map<Integer, AtomicReference<Composite>> widgetsMap = new HashMap<>();
	
	private DebugLogSummaryWidget overviewWidget;
	private DebugLogListWidget listWidget;
	private DebugLogTreeWidget callStackWidget;

	/**
	 * When true, the current user's logs are streamed. When false, streamForUser's logs are
	 * streamed; it stays null until selectUser picks someone.
	 */
	private boolean streamForMe = true;
	private UserRecord streamForUser = null;
	/**
	 * The user whose tracing is enabled right now, or null when none is. disableTracing reads it
	 * to know what to cancel.
	 */
	private UserRecord streamingUser;
	
	private ActionToolBar tb;
	
	private DebugLogStreamingJob streamingJob;
	private DebugLogParser logParser = new DebugLogParser();
	/**
	 * One thread means logs are parsed one at a time in the order submitted. The status task
	 * queued last in setNewLogs therefore runs only after that batch's parses. As a daemon thread
	 * it does not keep the JVM alive.
	 */
	private ExecutorService executor = Executors.newFixedThreadPool(1, new ThreadFactoryBuilder().setDaemon(true)
			.setNameFormat("realfire-logparser-%d").build());
	
	private DatatableViewer<DebugLog> debugLogsWidget;
	private DebugLogService debugLogService = DebugLogService.instance;
	/**
	 * Synchronized because the parser thread appends to it while the UI thread reads it through
	 * the table and clears it in clearLogs.
	 */
	private List<DebugLog> debugLogs =  Collections.synchronizedList(new ArrayList<>());

	private DebugLogErrorWidget errorsWidget;
	private DebugLogViewerWidget codeUnitsWidget;
	private DebugLogUserDebugWidget userDebugWidget;

	private ToolItem toggleButton;

	@Override
	public void dispose() {
		// The job is woken right after being cancelled so that it sees the cancel now, before
		// tracing is cancelled on the server and the parser thread is interrupted.
		streamingJob.cancel();
		streamingJob.wakeUpNow();
		
		conn.runWithProgress("Cancelling Log Streaming...", this::disableTracing);
		
		Dtils.runQuietly(() -> executor.shutdownNow());
		
		super.dispose();
	}
	
	/**
	 * Reload fetches nothing itself; it only wakes the streaming job so it checks for logs at
	 * once.
	 */
	private void refresh() {
		this.streamingJob.wakeUpNow();
	}
	
	/**
	 * Called before the pages exist; the composite returned is where the tab pages go. init runs
	 * before this, so the status calls from initStreaming find tb still null.
	 */
	@Override
	protected Composite createPageContainer(Composite parent) {
		ConnectionPanel connectionPanel = new ConnectionPanel(parent, conn);
		connectionPanel.setLayout(new GridLayout(1, false));

		Composite toolBarComposite = new Composite(connectionPanel, SWT.NONE);
		toolBarComposite.setLayout(UiUtils.createGridLayout(1, 0, 0));
		toolBarComposite.setLayoutData(new GridData(GridData.FILL, SWT.LEFT, true, false));
		
		createToolBar(toolBarComposite);

		Composite contentComposite = new Composite(connectionPanel, SWT.NONE);
		contentComposite.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
		
		return contentComposite;
	}
	
	private void createToolBar(Composite comp) {
		tb = new ActionToolBar(comp);
		
		// The menu lambda reads streamForMe and streamForUser to set its check marks. The
		// named-user entry appears only after a user has been chosen.
		UiUtils.addToolBarMenuItem(tb, "Stream Logs For", "debug_log_streaming.png", null, menu -> {
			UiUtils.addCheckMenuItem(menu, "For Me", streamForMe, val -> streamForMe());
			
			if(streamForUser != null) {
				UiUtils.addCheckMenuItem(menu, "For User (" + streamForUser.getName() +")", !streamForMe, val -> streamForUser());
			}
			
			UiUtils.addCheckMenuItem(menu, "For User (Select...)", false, val -> selectUser());
		});
		
		tb.addSeparator();
		
		tb.addReloadItem(() -> refresh());
		
		toggleButton = tb.addIconItem("suspend_co.gif", "Pause", "Pause or Resume the streaming", () -> toggleStreaming());
		
		tb.addIconItem("progress_rem.gif", "Clear", "Clears the currently shown logs details", () -> clearLogs());
		
		tb.addSeparator();
		
		tb.addIconItem("log_levels.gif", "Log Levels", "Set log levels for streaming", () -> setLogLevels());
		
		tb.addSeparator();
		tb.addStatusLabel("Initializing...");
		
		
	}
	
	/**
	 * On resume, the last check time is set to now before unpausing, so the job's next check
	 * starts from the moment of resuming.
	 */
	private void toggleStreaming() {
		if (streamingJob.getPaused()) {
			streamingJob.setLastCheckTime(ZonedDateTime.now());
			streamingJob.setPaused(false);

			// UI feedback
			toggleButton.setImage(UIResources.getImage("suspend_co.gif"));
			toggleButton.setText("Pause");
			tb.setStatusMessage("Waiting for logs...");
		} else {
			streamingJob.setPaused(true);

			// UI feedback
			toggleButton.setImage(UIResources.getImage("start_task.gif"));
			toggleButton.setText("Resume");
			tb.setStatusMessage("Paused...");
		}
	}

	/**
	 * A dialog result of 0 (OK) saves the levels. They take effect the next time initStreaming
	 * reads them; tracing that is already on is left as it is.
	 */
	private void setLogLevels() {
		DebugLogLevelsDialog dialog = new DebugLogLevelsDialog(UiUtils.getModalShell(), Preferences.getStreamingDebugLogLevels());
		if (UiUtils.isZero(dialog.open())) {
			Preferences.setStreamingDebugLogLevels(dialog.getLogLevels());
		}
	}
	
	/**
	 * Switching the target reruns initStreaming, which cancels the old trace and then starts a new
	 * one.
	 */
	private void streamForUser() {
		this.streamForMe = false;
		
		initStreaming();
	}

	private void streamForMe() {
		this.streamForMe = true;
		
		initStreaming();
	}
	
	/**
	 * Empties both the shared content and the table list, then refreshes every widget from the
	 * empty state.
	 */
	private void clearLogs() {
		content.clear();
		debugLogs.clear();
		refreshInput(null, null);
	}
	
	/**
	 * An empty selection leaves everything as it was. Only the first selected user is streamed.
	 */
	private void selectUser() {
		List<UserRecord> list = conn.getUsersManager().selectUsers("Select User to Stream Debug Logs", true);
		if (list.isEmpty()) {
			return;
		}
		
		this.streamForMe = false;
		this.streamForUser = list.get(0);
		
		initStreaming();
	}

	@Override
	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
		// Any other input type is rejected with a RuntimeException before the superclass sees it.
		if (!(input instanceof DebugLogStreamingItem)) {
			throw new RuntimeException("Invalid input for editor " + input.getClass().getCanonicalName());
		}
		
		this.input = (DebugLogStreamingItem) input;
		this.conn = this.input.getConnection();
		
		super.init(site, input);
		
		this.setPartName("Debug Log Streaming - " + this.conn.getName());
		this.setTitleImage(UIResources.getImage("debug_persp.png"));
		
		// The job has to exist before initStreaming runs, since that step calls
		// streamingJob.resetUser.
		initRefreshJob();
		initStreaming();
	}
	
	private void initRefreshJob() {
		this.streamingJob = new DebugLogStreamingJob(conn, conn.getCurrentUser(), this);
		this.streamingJob.schedule();
	}
	
	/**
	 * Runs in order: cancel any earlier trace, enable tracing for the chosen user with the stored
	 * levels, then point the job at that user. streamingUser is set only after enableTracing
	 * returns, so a failed enable leaves nothing to cancel.
	 */
	private void initStreaming() {
		this.conn.runWithProgress("Initializing Log Streaming...", monitor -> {
			disableTracing(monitor);
			
			UserRecord record = streamForMe ? this.conn.getCurrentUser() : streamForUser;
			
			setStatus("Enabling Log Streaming for " + record.getUsername());
			conn.enableTracing(record, "Stream", Preferences.getStreamingDebugLogLevels(), 6, monitor);
			streamingUser = record;
			streamingJob.resetUser(record);
			
			setStatus("Waiting for logs...");
		});
	}
	
	/**
	 * Does nothing when no trace is active. Clearing streamingUser means a second call, for
	 * example from dispose after a re-init, does not cancel twice.
	 */
	private void disableTracing(IProgressMonitor monitor) {
		if(streamingUser != null) {
			conn.cancelTracing(streamingUser, monitor);
			streamingUser = null;
		}
	}

	@Override
	protected void createPages() {
		((CTabFolder) this.getContainer()).setTabPosition(SWT.TOP);
		((CTabFolder) this.getContainer()).setBorderVisible(true);
		
		// The free edition gets one placeholder page and none of the widgets.
		if (LicenseService.instance.isFreeEdition()) {
			this.createPage("Overview", null, parent -> new TitledPanel(parent,
					"Debug Log viewer is not supported in Free edition"));

			return;
		}
		
		if (content.isMaxLogReached()) {
			((CTabFolder) this.getContainer()).setBackground(UIResources.getColor("#fffde1"));
		}

		// Pages are added in this order, from index 0: Logs, Overview, Errors, User Debug, List,
		// Call Stack, Executed Units. So setActivePage(3) opens User Debug.
		this.createPage("Logs", "application_view_detail.png", parent -> debugLogsWidget = createDebugLogsWidget(parent));
		this.createPage("Overview", "local_history_mode.gif", comp -> overviewWidget = new DebugLogSummaryWidget(comp, content));

		// Errors and User Debug are text editors whose StringEditorInput holds the text from when
		// they were created; their refresh methods replace it later.
		this.createEditorPage("Errors", "errors.gif", errorsWidget = new DebugLogErrorWidget(this.content), new StringEditorInput(this.content.getErrorLog()));
		this.createEditorPage("User Debug", "cu_obj.gif", userDebugWidget = new DebugLogUserDebugWidget(content), new StringEditorInput(this.content.getUserDebugLog()));

		this.createPage("List", "application_view_detail.png", parent -> listWidget = new DebugLogListWidget(parent, content));
		this.createPage("Call Stack", "ch_callees.gif", parent -> callStackWidget = new DebugLogTreeWidget(parent, content));
		this.createPage("Executed Units", "thread_obj.gif", parent -> this.codeUnitsWidget = new DebugLogViewerWidget(parent, this.content));

		this.setActivePage(3);
	}
	
	/**
	 * Builds the log table over the shared debugLogs list. Rows whose status is not "Success" get
	 * a pink background. Row selection opens the chosen logs.
	 */
	private DatatableViewer<DebugLog> createDebugLogsWidget(Composite parent) {
		DatatableConfig<DebugLog> config = new DatatableConfig<>();
		
		config.setResizable(true);
		config.setSelectable(true);
		
		config.setName(getClass().getCanonicalName());
		config.setAutoSize(true);
		
		config.setBackgroundColor(log -> {
			if(!log.getStatus().equals("Success")) {
				return UIResources.getColor("#fceced");
			} else {
				return null;
			}
		});
		
		config.setRowsListener(sel -> {
			openLogs(true);
		});
		
		config.addColumn("Start Time",   ColumnType.datetime, 225, value -> value.getStartTime());
		config.addColumn("User",         ColumnType.text, 150, value -> value.getUserName());
		config.addColumn("Operation",    ColumnType.text, 400, value -> value.getOperation());
		config.addColumn("Status",       ColumnType.text, 100, value -> value.getStatus());
		config.addColumn("Duration (ms)",    ColumnType.number,  100, value -> value.getDuration());
		config.addColumn("Size (bytes)", ColumnType.integer,  100, value -> value.getLogLength());
		config.addColumn("Request", ColumnType.text,  125, value -> value.getRequest());
		config.addColumn("Application",  ColumnType.text,  125, value -> value.getApplication());
		config.addColumn("Location",     ColumnType.text,  125, value -> value.getLocation());
		DatatableViewer<DebugLog> viewer = new DatatableViewer<>(parent, config);
		viewer.setLayoutData(UiUtils.createFillGridData());
		viewer.setItems(debugLogs);
		
		return viewer;
	}
	
	/**
	 * Selecting more than 5 logs shows an error and opens none. The ids are gathered on the UI
	 * thread, then each one is fetched, or taken from what the service already holds, and opened
	 * under a progress dialog.
	 */
	private void openLogs(boolean server) {
		if(debugLogsWidget.getSelectedItems().size() > 5) {
			UiUtils.showError("Cannot open logs", "You cannot open more than 5 logs at a time!");
			return;
		}

		List<String> list = debugLogsWidget.getSelectedItems().stream().map(DebugLog::getId).collect(Collectors.toList());
		conn.runWithProgress("Opening " + list.size() + " logs", monitor -> {
			list.forEach(id -> {
				debugLogService.openFile(debugLogService.getOrFetchLogFile(conn, id));
			});
		});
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

	/**
	 * Wraps the widget in a ContentEditorPart that shares the editor's own input. A failure is
	 * passed to handleError, so the other pages are still added.
	 */
	private void createPage(String label, String image, Function<Composite, Composite> widgetCreator)  {
		try {
			AtomicReference<Composite> widgetRef = new AtomicReference<Composite>();
			ContentEditorPart editorPart = new ContentEditorPart(parent -> widgetRef.set(widgetCreator.apply(parent)));
			
			int pageIndex = addPage(editorPart, getEditorInput());
			setPageText(pageIndex, label);
			setPageImage(pageIndex, UIResources.getImage(image));
			
			widgetsMap.put(pageIndex, widgetRef);
		} catch (Exception e) {
			UiUtils.handleError(e);
		}
	}
	
	private void createEditorPage(String label, String image, ExtensionBasedTextEditor editor, IEditorInput input)  {
		try {
			int pageIndex = addPage(editor, input);
			setPageText(pageIndex, label);
			setPageImage(pageIndex, UIResources.getImage(image));
		} catch (Exception e) {
			UiUtils.handleError(e);
		}
	}

	/**
	 * Logs are queued by ascending start time. For example, a batch of logs from 10:02 and 10:01
	 * parses 10:01 first, so the shared content grows in time order.
	 */
	public void setNewLogs(List<DebugLog> debugLogs) {
		setStatus("Found " + debugLogs.size() + " new logs. Loading content...");
		
		for (DebugLog log : debugLogs.stream().sorted(TypeUtils.compare(DebugLog::getStartTime)).collect(Collectors.toList())) {
			executor.submit(() -> parse(log));
		}
		
		executor.submit(() -> setStatus("Waiting for logs..."));
	}

	/**
	 * Runs on the parser thread, so downloading and parsing stay off the UI thread. The local
	 * content is one log's result; this.content is the shared total it is merged into.
	 */
	private void parse(DebugLog debugLog) {
		String logText = conn.downloadTrace(debugLog.getId());

		DebugLogContent content = logParser.parseReader(new StringReader(logText), null, new NullProgressMonitor());
		this.content.add(content);
		debugLogs.add(debugLog);
		
		// Widgets may only be touched on the UI thread, so the refresh is sent there.
		UiUtils.runOnUiThread(() -> refreshInput(debugLog, content));
	}
	
	/**
	 * Both arguments are unused; every widget refreshes from the shared content and list.
	 */
	private void refreshInput(DebugLog debugLog, DebugLogContent logState) {
		this.listWidget.refresh();
		this.debugLogsWidget.refreshAll();
		
		this.overviewWidget.refresh();
		this.errorsWidget.refresh();
		this.callStackWidget.refresh();
		this.codeUnitsWidget.refresh();
		this.userDebugWidget.refresh();
	}

	/**
	 * Can be called from any thread because the update is sent to the UI thread. Messages sent
	 * before the toolbar exists are dropped.
	 */
	public void setStatus(String msg) {
		if (this.tb != null) {
			UiUtils.runOnUiThread(() -> this.tb.setStatusMessage(msg));
		}
	}
}
