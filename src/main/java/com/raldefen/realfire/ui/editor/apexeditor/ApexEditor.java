/*
 * A text editor for Apex that runs either the selected text or the whole buffer against the
 * connection chosen in its toolbar. executeApex checks its preconditions, records the script in
 * execution history and schedules an ApexExecutorJob through the site's progress service. The job
 * reports back through handleOnSuccess or handleOnError, and both clear the executor field. That
 * field allows one run at a time per editor. init turns every accepted input into an
 * ApexEditorInput and adds it to recent files, and a static field remembers the editor that last
 * gained focus.
 */
package com.raldefen.realfire.ui.editor.apexeditor;

import com.raldefen.common.core.exception.SystemException;
import com.raldefen.common.core.exception.UserCanceledException;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.StopWatch;
import com.raldefen.realfire.internal.connection.ConnectionPanel;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.ExecuteApexContext;
import com.raldefen.realfire.internal.debuglogs.model.DebugLog;
import com.raldefen.realfire.internal.editor.bindvariable.ScriptExecutor;
import com.raldefen.realfire.internal.logging.AppLogger;
import com.raldefen.realfire.internal.recent.RecentFiles;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.internal.workspace.ExecutionHistoryService;
import com.raldefen.realfire.ui.editor.ConnectionProvider;
import com.raldefen.realfire.ui.view.executionhistory.ExecutionHistoryView;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.ide.FileStoreEditorInput;
import org.eclipse.ui.internal.genericeditor.ExtensionBasedTextEditor;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.progress.IWorkbenchSiteProgressService;

@SuppressWarnings("restriction")
public class ApexEditor extends ExtensionBasedTextEditor implements ConnectionProvider {
    /**
     * Shared by all instances and updated in setFocus, so other code can find the last focused
     * Apex editor.
     */
    private static ApexEditor latestApexEditor = null;

    public static final String ID = "com.raldefen.ui.editor.apexeditor.ApexEditor";
    /**
     * Holds the debug log from the last successful run, set in handleOnSuccess.
     */
    private DebugLog latestDebugLog = null;

    private ExecutionHistoryService historyService = ExecutionHistoryService.instance;
    private ApexEditorInput input;
    private ApexEditorToolbar toolbar;
    private Boolean dirty = null; // Explicitly set dirty flag. Returned by isDirty method.
    /**
     * Non-null from scheduling until a job callback runs. While it is set, executeApex refuses to
     * start another run.
     */
    private ApexExecutorJob executor = null;
    /**
     * Reset just before each job is scheduled.
     */
    private StopWatch stopWatch = new StopWatch();
	private ConnectionPanel connContainer;

    public ApexEditor() {
        AppLogger.ErrorLogger.register(ApexEditor.class);
    }

    /**
     * Failure callback from the job. It first clears the executor and resets the toolbar, so the
     * editor is usable again whatever went wrong. A user cancel stops there. Any other error goes
     * to the execution log with the response's Apex, if a response came back. The log shows the
     * exception message, or its toString when the message is blank.
     */
    private void handleOnError(ExecuteApexContext ctx, Throwable t) {
        executor = null;
        toolbar.executionCompleted();
        toolbar.setStatus("");

        if (t instanceof UserCanceledException) {
            return;
        }
        t.printStackTrace();
        ScriptExecutor.printExecutionLog(
        		ctx.getConnection(),
                ctx.getResponse() == null ? null : ctx.getResponse().getApex(), 
                Dtils.firstNotBlank(t.getMessage(), t.toString()), null);
    }

    /**
     * Success callback from the job. It frees the executor slot, clears the status, keeps the
     * debug log and prints the result. It expects the context to hold a non-null response.
     */
    protected void handleOnSuccess(ExecuteApexContext ctx) {
        executor = null;
        toolbar.executionCompleted();
        toolbar.setStatus("");
        latestDebugLog = ctx.getResponse().getDebugLog();
        ScriptExecutor.printApexResult(ctx);
    }

    /**
     * The <code>init</code> method is called by the framework to initialize this
     * editor against a given site and input.
     */
    @Override
    public void init(IEditorSite site, IEditorInput input) throws PartInitException {
        // Three input kinds are accepted. An ApexEditorInput is used as it is. File-store and
        // workspace file inputs are wrapped again with no connection, so ApexEditorInput falls
        // back to the default connection. Any other input raises SystemException.
        if (input instanceof ApexEditorInput) {
            this.input = (ApexEditorInput) input;
        } else if (input instanceof FileStoreEditorInput) {
            this.input = new ApexEditorInput(null, UiUtils.toFileStore(((FileStoreEditorInput) input).getURI()));
        } else if (input instanceof FileEditorInput) {
            this.input = new ApexEditorInput(null, UiUtils.toFileStore(((FileEditorInput) input).getURI()));
        } else {
            throw new SystemException("Unrecognized input format " + input.getClass().getName());
        }

        // The wrapped input, not the one passed in, is what the base editor receives, so later
        // code can always cast to ApexEditorInput.
        RecentFiles.instance.addFile(UiUtils.toFile2(this.input.getURI()));
        super.init(site, this.input);
    }

    /**
     * Create contents of the editor part.
     * 
     * This method is called by Eclipse, when the editor tab is opened or the layout
     * need to be created.
     */
    @Override
    public void createPartControl(Composite parentPanel) {
        // Zero margins and spacing let the connection panel and the text fill the whole editor
        // area.
        final GridLayout gridLayout = new GridLayout(1, false);
        gridLayout.marginWidth = 0;
        gridLayout.marginHeight = 0;
        gridLayout.verticalSpacing = 0;
        parentPanel.setLayout(gridLayout);
        GridData toolbarGrid = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
        parentPanel.setLayoutData(toolbarGrid);

        // Created without a connection. It gets the toolbar's selection below, then follows each
        // later toolbar change through the callback.
        this.connContainer = new ConnectionPanel(parentPanel, null);

        // The sash holds a single pane, so setWeights later passes exactly one weight to match its
        // one child.
        SashForm sashForm = new SashForm(connContainer, SWT.VERTICAL | SWT.SMOOTH);
        sashForm.setLayoutData(GridDataFactory.fillDefaults().grab(true, true).create());
        sashForm.setSashWidth(1);

        Composite editorAreaComposite = new Composite(sashForm, SWT.NONE);
        GridLayout layout = new GridLayout(1, false);
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        layout.verticalSpacing = 0;
        editorAreaComposite.setLayout(layout);
        editorAreaComposite.setLayoutData(GridDataFactory.fillDefaults().grab(true, true).create());

        toolbar = new ApexEditorToolbar(editorAreaComposite, this);
        toolbar.setLayoutData(GridDataFactory.fillDefaults().grab(true, false).create());

        toolbar.setConnectionChangeCallback(conn -> this.connContainer.setConnection(conn));
        
        // The input's connection, when present, preselects the toolbar combo; otherwise the
        // toolbar keeps its own selection.
        if (input.getConnection() != null) {
            toolbar.selectConnection(input.getConnection());
        }

        this.connContainer.setConnection(toolbar.getSelectedConnection());
        Composite comp = new Composite(editorAreaComposite, SWT.NONE);
        comp.setLayout(new FillLayout());
        comp.setLayoutData(UiUtils.createFillGridData());

        // The base text editor builds its source viewer inside this fill-layout composite, below
        // the toolbar.
        super.createPartControl(comp);

        sashForm.setWeights(new int[] { 1 });

    }

    @Override
    public String getTitleToolTip() {
        // From ide.FileStoreEditorInput. Enables tooltip on tab.
        return input.getToolTipText();
    }

    /**
     * Returns false, with a toolbar message, when a job is already running, no connection is
     * selected or there is no text. It returns true once the job is scheduled.
     */
    public boolean executeApex() {
        if (executor != null) {
            toolbar.setError(
                    "There is already a apex being executed. Please cancel that or wait for it to complete before executing another one.");
            return false;
        }

        SalesforceConnection conn = toolbar.getSelectedConnection();
        if (conn == null) {
            toolbar.setError(
                    "Please select a connection to execute the apex. If there are no connections listed, try adding a new connection using 'Manage Connection' option.");
            return false;
        }

        conn.ensureConnected();

        // If there any selection, then execute that, if not execute entire apex.
        String execute = getSelectedText();
        if (StringUtils.isEmpty(execute))
            execute = getText();

        // For example, with nothing selected and an empty buffer, nothing can run, so focus goes
        // back to the text for typing.
        if (StringUtils.isEmpty(execute)) {
            toolbar.setError("Please enter apex to execute and try again.");
            setFocusToText();
            return false;
        }

        // The history entry is written under the connection name before scheduling, so a run that
        // later fails still appears in history.
        historyService.addExecution(this.toolbar.getSelectedConnection().getName(), execute);

        toolbar.setStatus("Executing Apex...");

        // The log levels are read from the toolbar now, at scheduling time, and the callbacks
        // receive the execution context from the job.
        executor = new ApexExecutorJob(conn, this::handleOnSuccess, this::handleOnError, execute,
                toolbar.getLogLevels());
        stopWatch.reset();
        // Scheduling through the site's progress service links the job to this part's busy
        // indication.
        getSchedulingService().schedule(executor);
        return true;
    }

    public void refreshConnectionsCombo() {
        toolbar.initConnections();
    }

    public ApexEditorInput getInput() {
        return input;
    }

    /**
     * Reads straight from the StyledText widget, so createPartControl must have run first.
     */
    public String getSelectedText() {
        return this.getSourceViewer().getTextWidget().getSelectionText();
    }

    public String getText() {
        return getSourceViewer().getTextWidget().getText();
    }

    /**
     * Returns the editor that last had focus, or null when no editor has gained focus yet or that
     * editor's viewer is gone.
     */
    public static ApexEditor getLatestApexEditor() {
        // Drop the reference once the editor's viewer is gone.
        if (latestApexEditor != null && latestApexEditor.getSourceViewer() == null)
            latestApexEditor = null;

        return latestApexEditor;
    }

    /**
     * Each time this editor gains focus it becomes the latest, before the base class moves focus
     * into the text.
     */
    public void setFocus() {
        latestApexEditor = this;
        super.setFocus();
    }

    public void setFocusToText() {
        getSourceViewer().getTextWidget().setFocus();
    }

    private StyledText getTextWidget() {
        return this.getSourceViewer().getTextWidget();
    }

    @Override
    public boolean isDirty() {
        // A forced dirty flag is reported once, then the editor's own state is used again.
        if (dirty == null) {
            return super.isDirty();
        }
        dirty = null;
        return true;
    }

    public void insertApex(String src) {
        UiUtils.insertOrSelectSnippet(getTextWidget(), src);

        // Above method insert directly into the editor. So, there won't be any key stroke even and documentChanged event never called. So, dirty indicator never set. So, fire it.
        firePropertyChange(IEditorPart.PROP_DIRTY);
    }
    
    /**
     * Looks up the progress service on this part's site; executeApex schedules its jobs with it.
     */
    public IWorkbenchSiteProgressService getSchedulingService() {
        return (IWorkbenchSiteProgressService) getSite().getService(IWorkbenchSiteProgressService.class);
    }

	@Override
	public void showBusy(boolean busy) {
		super.showBusy(busy);
	}

	@Override
	public void close(boolean save) {
		super.close(save);
	}

	/**
	 * Returns true even when nothing was running. Clearing the executor is left to the job's
	 * callbacks.
	 */
	public boolean cancelExecuteApex() {
        if (executor != null)
            executor.cancel();
        return true;
	}

	public void openDebugLog() {
	}

	/**
	 * Runs executeApex and discards its result.
	 */
	public void execute() {
		executeApex();
	}

	public void openExecutionHistory() {
        // The history view is opened through its command first, and then filtered to Apex entries.
        UiUtils.executeCommand("com.raldefen.realfire.ui.command.ShowExecutionHistory", (Event) null);
        ExecutionHistoryView.setExecutionHistoryFilter("Apex");
	}

	@Override
	public SalesforceConnection getConnection() {
		// Returns the toolbar's current choice, which can differ from the input's connection. The
		// toolbar exists only after createPartControl.
		return toolbar.getSelectedConnection();
	}

    @Override
    protected void doSetInput(IEditorInput input) throws CoreException {
        super.doSetInput(input);
        
        // File store inputs are added to recent files.
        if (input instanceof FileStoreEditorInput) {
            // ApexEditorInput is itself a FileStoreEditorInput, so inputs built in init also pass
            // this check.
            RecentFiles.instance.addFile(UiUtils.toFile2(((FileStoreEditorInput)input).getURI()));
        }
    }
    
    @Override
    protected void editorContextMenuAboutToShow(IMenuManager menu) {
    	// Puts an Execute entry before the base editor's items. It calls executeApex, so the same
    	// preconditions and messages apply.
    	menu.add(UiUtils.createAction("Execute", "execute.gif", () -> {
    		executeApex();
    	}));

    	super.editorContextMenuAboutToShow(menu);
    }
}
