/*
 * Shows SOQL results from a Salesforce connection in a record grid. A query runs in a background
 * job behind a progress panel. The resulting SoqlQueryState is then rebuilt either as a table (one
 * record per row) or as a form (one record per column), with an optional child-records pane below
 * in a vertical SashForm. The query state is the shared model: paging jobs append batches to it,
 * and cell edits, new rows and deletion flags are kept on its SfdcRecord entries until saveChanges
 * sends inserts, updates and deletes back in batches. Each rebuild disposes the old views first,
 * and displayQueryState marks the grid clean, so a caller that must stay dirty calls markDirty
 * afterwards. Highlighting, field filtering, sorting and the clipboard exports all work on the
 * same records and the current selection, while the toolbar and dirty listener are kept in step.
 */
package com.raldefen.realfire.internal.view.datagrid;

import com.brsanthu.dataexporter.LineSeparatorType;
import com.brsanthu.dataexporter.model.StringColumn;
import com.brsanthu.dataexporter.output.texttable.TextTableExportOptions;
import com.brsanthu.dataexporter.output.texttable.TextTableExportStyle;
import com.brsanthu.dataexporter.output.texttable.TextTableExporter;
import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.exception.SystemException;
import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.type.DateHandler;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.SubclassableComposite;
import com.raldefen.realfire.internal.common.MenuBuilder;
import com.raldefen.realfire.internal.common.SearchQuery;
import com.raldefen.realfire.internal.common.SourceEditor;
import com.raldefen.realfire.internal.common.table.DatagridMenuBuilderRequest;
import com.raldefen.realfire.internal.common.table.DatagridConfig;
import com.raldefen.realfire.internal.common.table.DatagridSelection;
import com.raldefen.realfire.internal.common.table.SortState;
import com.raldefen.realfire.internal.common.table.TablePanel;
import com.raldefen.realfire.internal.common.widgets.DisposableComposite;
import com.raldefen.realfire.internal.connection.SoqlException;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.ListView;
import com.raldefen.realfire.internal.connection.model.ListViews;
import com.raldefen.realfire.internal.connection.model.RestError;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecord;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecordSet;
import com.raldefen.realfire.internal.connection.model.query.SoqlField;
import com.raldefen.realfire.internal.connection.model.query.SoqlQueryOptions;
import com.raldefen.realfire.internal.connection.model.query.SoqlQueryState;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectField;
import com.raldefen.realfire.internal.editor.bindvariable.ScriptExecutor;
import com.raldefen.realfire.internal.license.LicenseService;
import com.raldefen.realfire.internal.license.check.LicenseGuard;
import com.raldefen.realfire.internal.restclient.RestException;
import com.raldefen.realfire.internal.ui.ExplorerActions;
import com.raldefen.realfire.internal.ui.Refresher;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.internal.view.scripts.SavedScriptManager;
import com.raldefen.realfire.internal.view.scripts.model.SavedScript;
import com.raldefen.realfire.ui.preferences.Preferences;
import com.raldefen.sfsql.utils.SfSqlUtils;
import com.google.common.collect.Lists;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.nebula.widgets.nattable.sort.SortDirectionEnum;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class SoqlDataGrid extends DisposableComposite implements GridController {

	/**
	 * Starts from the preference; startNewRecords forces it on, and setShowFieldInfo redraws the
	 * grid after changing it.
	 */
	private boolean showFieldInfo = Preferences.isSoqlShowFieldInfo();
	/**
	 * Holds at most one entry, because sortByColumn clears the list before adding the latest
	 * column and direction.
	 */
	private List<SortState> sortStates = new ArrayList<SortState>();
	/**
	 * The model every view is built from; displayQueryState and refreshRecords replace it, while
	 * queries, paging, edits and saves change it in place.
	 */
	private SoqlQueryState queryState;

	private String sobjectName;
	/**
	 * Non-blank only after handleQueryError or handleCountError. While it is set, the status shows
	 * an error, export is disabled and hasChildRecords returns false. Each new query and each
	 * display clears it.
	 */
	private String errorMessage;
	private TablePanel grid;
	private SoqlErrorPanel errorView;
	private SourceEditor busyView;
	/**
	 * Never null: the constructor puts in a NoOpViewListener when no controller is given, so
	 * markDirty and markClean can call it without a check.
	 */
	private ViewCallbacks dirtyListener;
	private SubclassableComposite monitorView;
	/**
	 * True while a query job or batch chain is running; cleared by display, by either error
	 * handler and when the batch chain ends.
	 */
	private boolean queryRunning;
	/**
	 * Chosen from the license and preference when the grid is built; toggleGridView flips it and
	 * setFormMode overrides it.
	 */
	private boolean formMode = isFormViewMode();
	/**
	 * Row selected in table mode after each rebuild; set back to 0 whenever a new query starts.
	 */
	private int queryStartRow;
	private boolean dirty;
	/**
	 * Set only by startNewRecords; addNewRow and duplicateRow throw unless it is true.
	 */
	private boolean newRecordMode;
	private boolean queryLoaded;
	private ProgressPanel progressIndicator;
	private ChildRecordsDialog childRecordsWindow;
	/**
	 * Cache of child relationship names parsed from the SOQL by hasChildRecords; set back to null
	 * when a new query starts so the next check parses the new SOQL.
	 */
	private List<String> childFieldNames;
	private GridToolbar actionBar;
	private boolean showActions;
	/**
	 * Last highlight text applied; applySearchHighlight compares new text against it and skips
	 * text that has not changed.
	 */
	private SearchQuery searchQuery = new SearchQuery(true);
	/**
	 * Number of records left visible by the last highlight pass; the status line shows it only
	 * while more batches remain.
	 */
	private int searchMatchCount;
	/**
	 * Flag of the highlight pass now running; applyFilter sets the old flag before making a new
	 * one, so the earlier pass stops at its next check.
	 */
	private AtomicBoolean searchCancelled;
	private boolean readOnly;
	private boolean showTableToolbar = true;
	private RecordGridDataProvider recordTableModel;
	private FieldGridDataProvider headerModel;
	private RecordRowHeaderDataProvider childTableModel;
	private RecordBodyDataProvider formModel;
	private RecordHeaderDataProvider formFieldModel;
	private FieldListDataProvider formLabelModel;
	private List<String> parentFieldFilter;
	private ChildRecordsTabs childRecordsPanel;

	private SashForm splitter;
	private Label childCountLabel;
	private DisposableComposite childRecordsContainer;
	private Consumer<DatagridSelection> onSelectionChanged;
	private boolean isChildGrid;
	private Refresher refresher = new Refresher();
	private DisposableComposite tableContainer;
	/**
	 * Field-name filter text from applySearch, kept so that displayQueryState applies it again to
	 * the rebuilt grid.
	 */
	private String filterText;
	/**
	 * Record highlight text from applyFilter, kept so that displayQueryState reapplies it after
	 * each rebuild.
	 */
	private String searchText;

	/**
	 * createSoql grid with existing records mode
	 */
	public SoqlDataGrid(Composite parent, ViewCallbacks controller, boolean showActions) {
		this(parent, controller, showActions, null, false, false, null);
	}

	public SoqlDataGrid(Composite parent, ViewCallbacks controller, boolean showActions, String sobjectName,
			boolean isChildGrid, boolean isReadOnly, List<String> parentFieldFilter) {
		super(parent, SWT.NONE);
		this.showActions = showActions;
		this.sobjectName = sobjectName;
		this.isChildGrid = isChildGrid;
		this.readOnly = isReadOnly;
		this.parentFieldFilter = parentFieldFilter;
		// One-column grid layout, so the toolbar and then the progress panel, error panel or table
		// container stack from top to bottom in creation order.
		GridLayout gl = new GridLayout(1, false);
		gl.verticalSpacing = 3;
		gl.marginWidth = 3;
		gl.marginHeight = 3;
		gl.horizontalSpacing = 3;
		setLayout(gl);

		this.dirtyListener = controller == null ? new NoOpViewListener() : controller;
		this.queryState = new SoqlQueryState();

		createActions();
	}

	/**
	 * The toolbar exists only when showActions is set; without it actionBar stays null and status
	 * updates do nothing.
	 */
	private void createActions() {
		if (this.showActions) {
			this.actionBar = new GridToolbar(this, sobjectName, isChildGrid, this);
			this.actionBar.withController(this);
			this.actionBar.refreshActionsState();
		}
	}

	/**
	 * The free edition always starts in table mode. Otherwise the stored view mode, "normal" when
	 * blank, selects form mode only when it equals "form", ignoring case.
	 */
	private static boolean isFormViewMode() {
		if (LicenseService.instance.isFreeEdition())
			return false;

		String gridMode = Dtils.firstNotBlank(Preferences.getString("soqlDatagrid.viewMode"), "normal");
		return gridMode.equalsIgnoreCase("form");
	}

	/**
	 * Set ups grid in new-records mode
	 */
	public void startNewRecords(SalesforceConnection connection, String sobjectName, List<SfdcRecord> records) {
		// Field info is always shown while entering new records. The state gets the connection but
		// no SOQL, so hasChildRecords returns false and no child pane is built.
		this.showFieldInfo = true;

		this.queryState.setNewInput(connection, null);
		SobjectDetails sobject = connection.getObjectDetails(sobjectName);
		this.queryState.setSobject(sobject);

		// Custom metadata types take their custom fields plus Label and DeveloperName; other
		// objects take every creatable field. isFieldUpdateable and isFieldCreateable accept the
		// same pair of names.
		if (sobject.isCustomMetadataObject()) {
			sobject.getFields().stream().filter(f -> f.isCustom() || f.getName().equalsIgnoreCase("label")
					|| f.getName().equalsIgnoreCase("developername"))
					.forEach(f -> this.queryState.addField(f.getName()));
		} else {
			this.queryState.getSobject().getCreatableFields().forEach(f -> this.queryState.addField(f.getName()));
		}

		// When no records are supplied, one blank record is added so the grid has a row to edit.
		if (records == null || records.isEmpty()) {
			records = new ArrayList<>();
			records.add(new SfdcRecord());
		}

		// Each record loses its id and its "id" value and is flagged new, so saveChanges counts it
		// as an insert. For example, a copied record keeps its other values but would be inserted
		// as a new record.
		for (SfdcRecord rec : records) {
			rec.setId(null);
			rec.getValues().remove("id");
			rec.setNew(true);
			this.queryState.getRecords().add(rec);
		}
		this.newRecordMode = true;
		this.queryLoaded = false;
		// Display marks the grid clean, so markDirty must come after it to report the pending
		// inserts.
		displayQueryState(queryState);
		markDirty();
	}

	public void showRecordSet(SalesforceConnection connection, String soql, SfdcRecordSet recordSet) {
		// Builds a new state from a record set that is already fetched, marked done so no more
		// batches are offered. The field list is set twice, and the second value, collected from
		// the assembled state, is the one that stays. With a null record set, only the SOQL and
		// the connection are set.
		SoqlQueryState queryState = new SoqlQueryState().setSoql(soql);
		if (recordSet != null) {
			queryState.setRecords(recordSet.getRecords()).setSobject(recordSet.getSobject()).setDone(true)
					.setTotalSize(recordSet.getTotalSize());
			queryState.setFields(new FieldPathCollector(recordSet).getPaths().stream().map(p -> new SoqlField(p))
					.collect(Collectors.toList()));
			queryState.setFields(new FieldPathCollector(queryState).getPaths().stream().map(p -> new SoqlField(p))
					.collect(Collectors.toList()));
		}
		queryState.setConnection(connection);
		displayQueryState(queryState);
	}

	/**
	 * Runs soql and displays results
	 * 
	 * @param connection
	 * @param soql
	 */
	public void runSoql(SalesforceConnection connection, String soql) {
		runSoqlWithOptions(connection, soql, SoqlQueryState.default_batchsize, new SoqlQueryOptions());
		this.queryLoaded = true;
	}

	public void runSoqlWithOptions(SalesforceConnection connection, String soql, int batchSize,
			SoqlQueryOptions options) {
		// setNewInput resets the state for the new connection and SOQL. The options then choose
		// whether deleted records are included, whether the Tooling API is used and whether the
		// query runs pass-through, all before the job starts.
		this.queryState.setNewInput(connection, soql);
		this.queryState.setBatchSize(batchSize);
		this.queryState.setIncludeDeleted(options.isIncludeDeletedRecords());
		this.queryState.setToolingApi(options.isForceUseToolingApi());
		this.queryState.setQueryPassThrough(options.isExecuteDirect());
		this.queryStartRow = 0;
		this.queryLoaded = true;
		// Cleared so that hasChildRecords parses the new SOQL.
		this.childFieldNames = null;

		runQuery();
	}

	public void runSoqlWithFilter(SalesforceConnection connection, String soql, String filter) {
		this.queryState.setNewInput(connection, soql, filter);
		this.queryStartRow = 0;
		this.queryLoaded = true;
		this.childFieldNames = null;
		// An open child-records dialog belongs to the previous result, so it is closed before the
		// new query runs.
		if (this.childRecordsWindow != null) {
			this.childRecordsWindow.close();
			this.childRecordsWindow = null;
		}
		runQuery();
	}

	private void runQuery() {
		// The old views and any earlier error are cleared before the progress panel is shown, so
		// only one of progress, error and grid is visible. The job calls displayQueryState on
		// success and handleQueryError on failure.
		queryRunning = true;
		errorMessage = null;
		disposeViews();
		showQueryProgress();

		UiUtils.runJob(
				new SoqlQueryJob(this.queryState, -1, queryState -> displayQueryState(queryState), this::handleQueryError));
	}

	private void showQueryProgress() {
		// No cancel action is passed, unlike the batch progress panel in loadBatch.
		progressIndicator = new ProgressPanel(this, "Executing Soql...", null);
		layout(true);
	}

	@Override
	public void loadBatch(final int initialCount) {
		// Both license checks run before any state changes, so if either one throws, no job
		// starts.
		LicenseGuard.instance.requireDatagridRecordsWithinLimit(queryState.getRecords().size());
		LicenseGuard.instance.requireBatchSizeWithinLimit(initialCount);
		queryRunning = true;
		if (this.progressIndicator != null) {
			this.progressIndicator.dispose();
		}

		final BatchProgress progress = new BatchProgress();
		// A count of 0 or 1 means a single batch; batchStatusText shows Integer.MAX_VALUE as
		// "all".
		progress.totalBatches = initialCount <= 1 ? 1 : initialCount;
		progress.currentBatch = 1;

		// The cancel action only sets the flag. The job already running finishes, and
		// fetchNextBatch then ends the chain.
		this.progressIndicator = new ProgressPanel(this, batchStatusText(progress), () -> progress.cancelled.set(true));
		layout(true);
		if (this.actionBar != null) {
			this.actionBar.refreshActionsState();
			this.actionBar.setStatus(batchStatusText(progress));
		}

		// Each job is told how many more records the license still allows in the view.
		UiUtils.runJob(new SoqlQueryJob(this.queryState, remainingViewCapacity(),
				(state) -> fetchNextBatch(state, progress), (error) -> handleCountError(error)));
	}

	/**
	 * Example: a limit of 50000 with 12000 records loaded leaves 38000.
	 */
	private int remainingViewCapacity() {
		return LicenseGuard.instance.getMaxViewRecords() - queryState.getRecords().size();
	}

	/**
	 * Examples: totalBatches 1 gives "Fetching next batch"; batch 2 of 5 gives "Fetching 2 of 5
	 * batches"; batch 2 of Integer.MAX_VALUE gives "Fetching 2 of all batches".
	 */
	private String batchStatusText(BatchProgress progress) {
		return progress.totalBatches <= 1 ? "Fetching next batch"
				: "Fetching " + progress.currentBatch + " of "
						+ (progress.totalBatches == Integer.MAX_VALUE ? "all" : String.valueOf(progress.totalBatches))
						+ " batches";
	}

	/**
	 * Success callback of each batch job. It refreshes the status and the table, then either
	 * starts the next job with itself as the callback or ends the chain. The chain ends when the
	 * requested count is reached, the state reports done, or the user cancelled. For example,
	 * totalBatches 3 runs jobs for batches 1, 2 and 3 unless the state finishes sooner.
	 */
	private void fetchNextBatch(SoqlQueryState queryState, BatchProgress progress) {
		updateStatusText();
		refreshActions();
		grid.refreshTable();
		boolean done = progress.currentBatch >= progress.totalBatches || queryState.isDone()
				|| progress.cancelled.get();
		if (!done) {
			progress.currentBatch++;
			String status = batchStatusText(progress);
			progressIndicator.setMessage(status);
			if (this.actionBar != null) {
				this.actionBar.setStatus(status);
			}

			UiUtils.runJob(new SoqlQueryJob(queryState, remainingViewCapacity(),
					(state) -> fetchNextBatch(state, progress), (error) -> handleCountError(error)));
		} else {
			// Chain finished: the running flag is cleared so the toolbar enables its actions
			// again, and the progress panel is removed.
			queryRunning = false;
			refreshActions();
			if (progressIndicator != null) {
				progressIndicator.dispose();
				this.layout(true);
			}
		}
	}

	/**
	 * Rebuilds every view from the given state and makes that state current. It returns at once
	 * when the control is disposed, since a job can finish after the grid is closed. The sObject
	 * name follows the state and the grid is marked clean.
	 */
	public void displayQueryState(SoqlQueryState queryState) {
		if (isDisposed())
			return;
		queryRunning = false;
		errorMessage = null;
		this.queryState = queryState;
		this.sobjectName = queryState.getSobject() != null ? queryState.getSobject().getName() : null;
		markClean();
		updateStatusText();

		disposeViews();

		// All views sit in a new container that holds a vertical sash, with the grid on top and
		// below it either the child-records pane or an empty filler.
		tableContainer = new DisposableComposite(this);
		// All six providers are cleared so that only the set for the current mode is non-null;
		// getDataValue and copyAsTable read the set for their mode.
		formModel = null;
		formFieldModel = null;
		formLabelModel = null;
		recordTableModel = null;
		headerModel = null;
		childTableModel = null;
		splitter = new SashForm(tableContainer, SWT.VERTICAL);
		splitter.setLayoutData(UiUtils.createFillGridData());
		splitter.setLayout(UiUtils.createSingleColumnLayout());

		// Form mode applies only to queries that are not counts; a count query always shows as a
		// table.
		if (isFormMode() && !queryState.isCountQuery()) {
			formModel = new RecordBodyDataProvider(this, queryState);
			formFieldModel = new RecordHeaderDataProvider(queryState, parentFieldFilter);
			formLabelModel = new FieldListDataProvider(this, queryState);
			DatagridConfig gridConfig = new DatagridConfig().setConnection(queryState.getConnection())
					.setDataProvider(formModel).setColumnSource(formLabelModel).setTextProvider(formFieldModel)
					.setNullText(Preferences.getSoqlNullString())
					.setCellStyler(new CellStyleProvider(this, queryState.getConnection(), queryState, recordTableModel))
					.setMenuPopulator(new RecordGridMenuPopulator(this, queryState.getConnection(), queryState, recordTableModel))
					.setEditable(isEditingAllowed(queryState));
			grid = new TablePanel(splitter, gridConfig);
		} else {
			// Table mode also gets sorting, the refresh action and a selection handler that feeds
			// the child-records pane.
			recordTableModel = new RecordGridDataProvider(this, queryState);
			headerModel = new FieldGridDataProvider(this, queryState);
			childTableModel = new RecordRowHeaderDataProvider(this, queryState, parentFieldFilter);
			DatagridConfig gridConfig = new DatagridConfig().setConnection(queryState.getConnection())
					.setDataProvider(recordTableModel).setColumnSource(childTableModel).setTextProvider(headerModel)
					.setCellStyler(new CellStyleProvider(this, queryState.getConnection(), queryState, recordTableModel))
					.setSortModel(new ColumnSortState(this)).setNullText(Preferences.getSoqlNullString())
					.setRefreshAction(this::resetPaging).setSelectionHandler(this::refreshChildRecords)
					.setMenuPopulator(new RecordGridMenuPopulator(this, queryState.getConnection(), queryState, recordTableModel))
					.setEditable(isEditingAllowed(queryState));
			grid = new TablePanel(splitter, gridConfig);
			// Selects the remembered starting row, which is 0 after a new query.
			grid.selectRow(queryStartRow);
		}
		// The filler keeps two sash children in both cases. setChildRecordsVisible always passes
		// two weights, and SWT's SashForm needs one weight per child.
		if (hasChildRecords()) {
			childRecordsContainer = new DisposableComposite(splitter);
			childCountLabel = new Label(childRecordsContainer, SWT.NONE);
			childRecordsPanel = new ChildRecordsTabs(childRecordsContainer, queryState, childFieldNames);
		} else {
			new Composite(splitter, SWT.NONE);
		}
		this.tableContainer.layout();
		// The preference decides whether the lower pane gets any height.
		setChildRecordsVisible(Preferences.isSoqlShowChildRecords());
		refreshActions();

		// The current query is cleared before the stored highlight text is reapplied, so
		// applySearchHighlight does not skip it as unchanged and highlights the rebuilt records.
		if (Dtils.isNotBlank(searchText)) {
			searchQuery.setQuery(null);
			applyFilter(searchText);
		}
		// The field-name filter is applied again to the new grid.
		if (Dtils.isNotBlank(filterText)) {
			this.applySearch(filterText);
		}

		layout();
	}

	/**
	 * Selection handler. The pane shows the children of every selected parent, for example "Child
	 * Records of 3 Parent Records", and the optional external listener is then called.
	 */
	private void refreshChildRecords(DatagridSelection selection) {
		if (childRecordsPanel != null) {
			List<SfdcRecord> recs = getSelectedRecords();
			childCountLabel.setText("Child Records of " + recs.size() + " Parent Records");
			childRecordsContainer.layout();
			childRecordsPanel.refreshRecords(recs);
		}
		if (this.onSelectionChanged != null) {
			onSelectionChanged.accept(selection);
		}
	}

	private void refreshActions() {
		if (actionBar != null) {
			actionBar.refreshActionsState();
		}
	}

	/**
	 * Editing needs a query that is not a count and the licensed editing feature.
	 */
	private boolean isEditingAllowed(SoqlQueryState queryState) {
		if (!queryState.isCountQuery() && LicenseGuard.instance.isSoqlEditingAvailable()) {
			return true;
		}
		return false;
	}

	/**
	 * Bound as the grid's refresh action. Despite its name, it saves pending changes, or reports
	 * that there are none.
	 */
	@Override
	public void resetPaging() {
		if (hasUnsavedChanges()) {
			saveChanges(null, true);
		} else {
			UiUtils.showError("No Changes", "No changes have been made");
		}
	}

	/**
	 * Collects pending inserts, updates and deletes from the state, asks for confirmation, then
	 * sends them in batches under a progress dialog. Any exception is passed to
	 * UiUtils.handleError.
	 */
	public void saveChanges(IProgressMonitor monitor, boolean showProgress) {
		try {
			List<SfdcRecord> newRecords = this.queryState.getNewRecords();
			List<SfdcRecord> updatedRecords = this.queryState.getUpdatedRecords();
			List<SfdcRecord> deletedRecords = this.queryState.getDeletedRecords();

			// Nothing pending: warn and stop before asking the user.
			if (deletedRecords.isEmpty() && updatedRecords.isEmpty() && newRecords.isEmpty()) {
				UiUtils.showWarning("Nothing to Save", "No updates have been made hence nothing to save");
				return;
			}

			// Builds the prompt summary, for example "Save [2 inserts, 1 deletes] changes to
			// Server?"; kinds with nothing pending are left out.
			List<String> messages = new ArrayList<>();
			if (!newRecords.isEmpty()) {
				messages.add(newRecords.size() + " inserts");
			}
			if (!updatedRecords.isEmpty()) {
				messages.add(updatedRecords.size() + " updates");
			}
			if (!deletedRecords.isEmpty()) {
				messages.add(deletedRecords.size() + " deletes");
			}
			boolean apply = UiUtils.askQuestion("Save changes?",
					"Save [" + messages.stream().collect(Collectors.joining(", ")) + "] changes to Server?");

			if (!apply) {
				return;
			}

			// Errors from an earlier attempt are cleared so that hasErrors reflects only this
			// save.
			newRecords.forEach(r -> r.clearErrors());
			updatedRecords.forEach(r -> r.clearErrors());
			deletedRecords.forEach(r -> r.clearErrors());

			UiUtils.runWithProgress("Saving Changes...", -1, (m) -> {
				SalesforceConnection connection = queryState.getConnection();
				AtomicBoolean allOk = new AtomicBoolean(true);
				// Inserts, updates and deletes run in that order. A batch with errors stops the
				// rest of its own kind, but the next kind still runs. Any errored batch sets allOk
				// to false.
				saveRecordBatches(m, newRecords, "Inserted", (batch) -> {
					connection.insertRecords(new SfdcRecordSet(queryState.getSobject(), batch), m);
					// Records that hold an id after the insert call are no longer flagged new, so
					// a later save does not insert them again.
					for (SfdcRecord rec : batch) {
						if (Dtils.isNotBlank(rec.getId())) {
							rec.setNew(false);
						}
					}
					if (hasErrors(batch)) {
						allOk.set(false);
					} else {
						queryLoaded = true;
					}
				});

				saveRecordBatches(m, updatedRecords, "Updated", (batch) -> {
					connection.updateRecords(new SfdcRecordSet(queryState.getSobject(), batch), new NullProgressMonitor());
					if (hasErrors(batch)) {
						allOk.set(false);
					}
				});

				saveRecordBatches(m, deletedRecords, "Deleted", (batch) -> {
					connection.deleteRecords(new SfdcRecordSet(queryState.getSobject(), batch), new NullProgressMonitor());
					if (hasErrors(batch)) {
						allOk.set(false);
					}
				});

				// The state's saved markers are applied for all three kinds whether or not errors
				// occurred, but the dirty flag is cleared only when every batch succeeded.
				queryState.updatesSaved();
				queryState.deletesSaved();
				queryState.insertsSaved();

				if (allOk.get()) {
					markClean();
				}
				// The status label is a widget, so it is updated through UiUtils.runOnUiThread.
				UiUtils.runOnUiThread(() -> updateStatusText());
			});
		} catch (Exception e) {
			UiUtils.handleError(e);
		}
	}

	/**
	 * Splits the records into fixed-size batches and passes each one to call. The sub-task reports
	 * the records completed before each batch. Example: with a batch size of 200, 450 records go
	 * as 200, 200 and 50, with sub-tasks "Inserted 0 of 450", "Inserted 200 of 450" and "Inserted
	 * 400 of 450". It returns at the first batch with an errored record, so later batches are not
	 * sent and the table is not refreshed.
	 */
	private void saveRecordBatches(IProgressMonitor m, List<SfdcRecord> records, String operationName,
			Consumer<List<SfdcRecord>> call) {

		// Empty list: no calls and no refresh.
		if (records.isEmpty()) {
			return;
		}

		int batchSize = Preferences.getQueryResultsWriteBatchSize();
		// The preference is passed through Dtils.getInt with 1 and 200 as its bounds.
		batchSize = Dtils.getInt(batchSize, 1, 200);

		int completed = 0;
		List<List<SfdcRecord>> batches = Lists.partition(records, batchSize);
		for (List<SfdcRecord> batch : batches) {
			m.subTask(operationName + " " + completed + " of " + records.size() + " Records");
			call.accept(batch);
			if (hasErrors(batch)) {
				return;
			}
			completed += batch.size();
		}
		grid.refreshTable();
	}

	/**
	 * True when any record in the batch is marked errored after its call.
	 */
	private boolean hasErrors(List<SfdcRecord> batch) {
		return batch.stream().filter(r -> r.isErrored()).findAny().isPresent();
	}

	/**
	 * Picks one status line from the current state and returns this for chaining; it does nothing
	 * when there is no toolbar. An error message takes priority over every other case.
	 */
	public SoqlDataGrid updateStatusText() {
		if (actionBar == null)
			return this;

		if (Dtils.isNotBlank(errorMessage)) {
			actionBar.setStatusError("Query Execution Error");
		} else {
			if (queryState == null) {
				actionBar.setStatus("");
			} else if (queryState.isCountQuery()) {
				this.actionBar.setStatus("Count is " + queryState.getTotalSize());
			} else {
				// No records: read-only grids show "Showing 0 records", and others show "Soql
				// returned no records".
				if (queryState.getRecords().isEmpty()) {
					if (this.readOnly) {
						this.actionBar.setStatus("Showing 0 records");
					} else
						this.actionBar.setStatus("Soql returned no records");
				} else if (queryState.getTotalSize() < 0) {
					// A negative total size means the total is unknown, so only the count is
					// shown.
					this.actionBar.setStatus(queryState.getRecords().size() + " Records");
				} else if (queryState.isDone()) {
					this.actionBar.setStatus("Fetched " + queryState.getRecords().size() + " Records");
				} else {
					// Partial results show fetched against total, for example "Fetched 2000 of
					// 10000 Records" with both numbers formatted by formatLong. While a highlight
					// query is active, the match count is put in front.
					String status = "Fetched " + UiUtils.formatLong(queryState.getRecords().size()) + " of "
							+ UiUtils.formatLong(queryState.getTotalSize()) + " Records";
					if (Dtils.isNotBlank(this.searchQuery.getQuery())) {
						status = "Search matched " + UiUtils.formatLong(searchMatchCount) + " Records" + " (" + status + ")";
					}
					this.actionBar.setStatus(status);
				}
			}
		}
		return this;
	}

	/**
	 * Failure callback of the first query and of refresh. It turns the exception into readable
	 * text, sets the toolbar's error state and replaces the views with an error panel. The panel
	 * gets the state's SOQL and, for a SoqlException, the SOQL that exception carries.
	 */
	private void handleQueryError(Exception e) {
		queryRunning = false;
		errorMessage = e.getMessage();
		// An overlong request URI gets a fixed hint to remove fields in place of the server text.
		if (errorMessage != null && errorMessage.contains("Request-URI Too Long")) {
			errorMessage = "The query is too long. Please remove few fields and try again.";
		} else {
			// A SystemException goes to the general error handler and leaves the grid empty with
			// no error panel. errorMessage stays set, so the status and export still reflect the
			// failure.
			if (e instanceof SystemException) {
				UiUtils.handleError(e);
				disposeViews();
				return;
			}
			if (e instanceof RestException) {
				// The REST reason is preferred, with the exception message as fallback when it is
				// blank. A JSON error list, detected by the text "errorCode", is reduced to the
				// trimmed message of its first entry.
				errorMessage = ((RestException) e).getReason();
				if (Dtils.isBlank(errorMessage)) {
					errorMessage = e.getMessage();
				}
				if (errorMessage.contains("errorCode")) {
					List<RestError> errors = JsonMapper.INSTANCE.toList(errorMessage, RestError.class);
					errorMessage = errors.get(0).getMessage().trim();
				}
			}
		}
		// Every message given to the error panel ends with a newline.
		errorMessage += "\n";
		if (this.actionBar != null) {
			this.actionBar.refreshActionsState();
			actionBar.setStatusError("Query execution error");
		}

		disposeViews();

		errorView = new SoqlErrorPanel(this, queryState.getConnection(), queryState.getSoql(),
				e instanceof SoqlException ? ((SoqlException) e).getSoql() : queryState.getSoql(),
				errorMessage);
		errorView.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		layout();
	}

	/**
	 * Failure callback of batch jobs. It clears the running state, refreshes the status and
	 * removes the progress panel, but keeps the current grid. The message is stored after the same
	 * REST reduction as in handleQueryError.
	 */
	private void handleCountError(Exception e) {
		this.queryRunning = false;
		updateStatusText();
		if (this.progressIndicator != null) {
			progressIndicator.dispose();
		}
		this.errorMessage = e.getMessage();
		if (e instanceof RestException) {
			errorMessage = ((RestException) e).getReason();
			if (errorMessage.contains("errorCode")) {
				List<RestError> errors = JsonMapper.INSTANCE.toList(errorMessage, RestError.class);
				errorMessage = errors.get(0).getMessage().trim();
			}
		}
	}

	/**
	 * Disposes each temporary view and sets its field to null, so later null checks such as
	 * isGridViewShown and applySearchHighlight see no grid. It also closes any open child-records
	 * dialog. It is called before each rebuild, on errors and on dispose.
	 */
	private void disposeViews() {
		UiUtils.disposeControl(monitorView);
		monitorView = null;

		UiUtils.disposeControl(grid == null ? null : grid.getControl());
		grid = null;

		UiUtils.disposeControl(errorView);
		errorView = null;

		UiUtils.disposeControl(busyView);
		busyView = null;

		UiUtils.disposeControl(progressIndicator);
		progressIndicator = null;

		UiUtils.disposeControl(childRecordsPanel);
		childRecordsPanel = null;

		UiUtils.disposeControl(splitter);
		splitter = null;

		UiUtils.disposeControl(tableContainer);
		tableContainer = null;

		if (childRecordsWindow != null) {
			childRecordsWindow.close();
			childRecordsWindow = null;
		}
	}

	/**
	 * More batches exist only for an unfinished query that is not a count and still has a
	 * next-page URL.
	 */
	@Override
	public boolean hasNextBatch() {
		return queryState != null && !queryState.isCountQuery() && !queryState.isDone()
				&& !Dtils.isBlank(queryState.getNextPageUrl());
	}

	/**
	 * True when the state carries non-blank SOQL.
	 */
	public boolean hasSoql() {
		return !Dtils.isBlank(this.queryState.getSoql());
	}

	@Override
	public boolean isQueryRunning() {
		return queryRunning;
	}

	/**
	 * Pending edits first ask whether to discard them. A new state with only the connection and
	 * SOQL replaces the old one, so edits and earlier batches are dropped. The query then runs
	 * again through the refresher, whose busy flag isLoading reports.
	 */
	@Override
	public void refreshRecords() {
		if (hasUnsavedChanges()) {
			boolean discard = UiUtils.askQuestion("Discard changes?",
					"Some of the records updated but not saved yet. Do you want to discard the changes and refresh?");
			if (!discard) {
				return;
			}
		}
		this.queryState = new SoqlQueryState(this.queryState.getConnection(), this.queryState.getSoql());
		refresher.run(this, "Refeshing Results...",
				(monitor) -> new SoqlQueryJob(queryState, -1, (state) -> displayQueryState(state), this::handleQueryError)
						.run(monitor));
	}

	/**
	 * True when the state has any new, updated or deleted record.
	 */
	private boolean hasUnsavedChanges() {
		List<SfdcRecord> newRecords = this.queryState.getNewRecords();
		List<SfdcRecord> updatedRecords = this.queryState.getUpdatedRecords();
		List<SfdcRecord> deletedRecords = this.queryState.getDeletedRecords();

		if (deletedRecords.isEmpty() && updatedRecords.isEmpty() && newRecords.isEmpty()) {
			return false;
		}
		return true;
	}

	/**
	 * Shows the SOQL with the connection name in an info dialog; does nothing when there is no
	 * SOQL.
	 */
	public void logSoql() {
		if (Dtils.isNotBlank(queryState.getSoql())) {
			UiUtils.showInfo("Soql - Connection: " + queryState.getConnection().getName(),
					queryState.getSoql());
		}
	}

	/**
	 * Reports whether there is something to load: a connection plus either SOQL or a single-record
	 * id. The number of loaded records plays no part.
	 */
	@Override
	public boolean hasRecords() {
		if (queryState.getConnection() != null
				&& (Dtils.isNotBlank(queryState.getSoql())
						|| (queryState.isSingleRecordMode() && Dtils.isNotBlank(queryState.getId())))) {
			return true;
		}
		return false;
	}

	public boolean isFormMode() {
		return formMode;
	}

	/**
	 * Count queries cannot change mode. The new mode is saved as the preference only when the
	 * table toolbar is shown. The dirty flag is read first because displayQueryState marks the
	 * grid clean, and it is restored afterwards so pending edits still show.
	 */
	@Override
	public void toggleGridView() {
		if (queryState.isCountQuery())
			return;
		setFormMode(!isFormMode());
		if (showTableToolbar) {
			Preferences.setString("soqlDatagrid.viewMode", isFormMode() ? "form" : "normal");
		}
		boolean wasDirty = this.dirty;
		displayQueryState(queryState);
		if (wasDirty) {
			markDirty();
		}
	}

	/**
	 * Despite its name, this flags the selected records for deletion. Selected records that have
	 * no id are then removed from the list outright, while saved records stay with their deleted
	 * flag for saveChanges. The final dirty state follows hasUnsavedChanges, so removing only
	 * unsaved rows can leave the grid clean.
	 */
	@Override
	public void toggleChildRecords() {
		if (getSelectedRecords().isEmpty())
			return;

		for (SfdcRecord rec : getSelectedRecords()) {
			rec.setDeleted(true);
		}
		queryState.setRecords(queryState.getRecords().stream()
				.filter(r -> Dtils.isNotBlank(r.getId()) || r.isDeleted() == false).collect(Collectors.toList()));

		markDirty();
		this.grid.refreshTable();
		updateStatusText();
		if (hasUnsavedChanges()) {
			markDirty();
		} else {
			markClean();
		}
	}

	/**
	 * Stores the flag and passes it to the listener; markClean does the same with false.
	 */
	private void markDirty() {
		this.dirty = true;
		this.dirtyListener.setDirty(dirty);
	}

	/**
	 * Without a grid, an empty selection is returned, so actions based on the selection find
	 * nothing selected.
	 */
	public DatagridSelection getSelectionModel() {
		if (grid == null)
			return new DatagridSelection();
		return grid.getSelection();
	}

	/**
	 * Clears the shared record list, disposes the toolbar and all views, then disposes the
	 * composite itself.
	 */
	@Override
	public void dispose() {
		queryState.getRecords().clear();
		if (actionBar != null) {
			actionBar.dispose();
		}
		disposeViews();
		super.dispose();
	}

	public List<SortState> getSortStates() {
		return sortStates;
	}

	/**
	 * Sorts the state's records by one column. NONE is sent to the state as ascending, while the
	 * stored sort state keeps the requested direction. Only when the state reports a change is the
	 * single sort state replaced and the table redrawn on the UI thread. More than 1000 records
	 * run under a progress dialog.
	 */
	public void sortByColumn(int columnIndex, SortDirectionEnum sortDirection, boolean isMultiSort) {
		runWithProgress("Sorting...", () -> {
			if (queryState.sort(columnIndex, sortDirection == SortDirectionEnum.NONE ? SortDirectionEnum.ASC : sortDirection)) {
				this.sortStates.clear();
				this.sortStates.add(new SortState(columnIndex, sortDirection));
				UiUtils.runOnUiThread(() -> {
					grid.redrawTable();
				});
			}
		});
	}

	public void onRefreshHook() {
	}

	/**
	 * Calls clearChanges on every record, redraws the grid and marks it clean.
	 */
	public void revertChanges() {
		queryState.getRecords().forEach(r -> r.clearChanges());
		grid.redrawTable();
		markClean();
	}

	private void markClean() {
		this.dirty = false;
		this.dirtyListener.setDirty(dirty);
	}

	/**
	 * Same as revertChanges but only for the selected records, and the dirty flag is left as it
	 * is.
	 */
	public void clearChangesOfSelected() {
		getSelectedRecords().forEach(r -> r.clearChanges());
		grid.redrawTable();
	}

	/**
	 * Applies an edited cell value to one record and marks the grid dirty. Dotted names such as
	 * "Account.Name" are refused as parent fields. New records need a creatable field and existing
	 * ones an updateable field; otherwise a warning is shown and nothing changes.
	 */
	public void updateFieldValue(int rowIndex, String fieldName, Object value) {
		SobjectDetails sobject = queryState.getSobject();

		if (fieldName.contains(".")) {
			UiUtils.showWarning("Cannot Update",
					"Parent relationship field " + sobject.getName() + "." + fieldName + " cannot be updated!");
			return;
		}
		SfdcRecord rec = queryState.getRecords().get(rowIndex);

		if (rec.isNew()) {
			if (!isFieldCreateable(sobject, fieldName)) {
				UiUtils.showWarning("Cannot Create", "Field " + sobject.getName() + "." + fieldName + " cannot be created!");
				return;
			}
		} else if (!isFieldUpdateable(sobject, fieldName)) {
			UiUtils.showWarning("Cannot Update", "Field " + sobject.getName() + "." + fieldName + " cannot be updated!");
			return;
		}

		// Blank text becomes null, so clearing a cell clears the field.
		if (value instanceof String && Dtils.isBlank(value)) {
			value = null;
		}
		SobjectField field = sobject.getField(fieldName);
		// Datetime and date text are parsed with the user's preferred format tried first, ahead of
		// the default formats.
		if (value != null && field.isTypeDatetime()) {
			List<String> dateFormats = Lists.newArrayList(DateHandler.defaultDateTimeFormats);
			dateFormats.add(0, Preferences.getDatetimeFormat());
			value = TypeUtils.toDateTime(value, dateFormats, null);
		}
		if (value != null && field.isTypeDate()) {
			List<String> dateFormats = Lists.newArrayList(DateHandler.defaultDateFormats);
			dateFormats.add(0, Preferences.getDateFormat());
			value = TypeUtils.toDate(value, dateFormats, null);
		}
		rec.setNewValue(fieldName, value);
		markDirty();
	}

	/**
	 * Unknown fields are refused. Custom metadata objects also accept custom fields, Label and
	 * DeveloperName whatever their updateable flag, which matches the fields startNewRecords
	 * picks.
	 */
	private boolean isFieldUpdateable(SobjectDetails sobject, String fieldName) {
		SobjectField field = sobject.getField(fieldName);
		if (field == null) {
			return false;
		}

		if (field.isUpdateable() || (sobject.isCustomMetadataObject() && (field.isCustom()
				|| field.getName().equalsIgnoreCase("label") || field.getName().equalsIgnoreCase("developername")))) {
			return true;
		}
		return false;
	}

	/**
	 * Same rule as isFieldUpdateable, using the creatable flag.
	 */
	private boolean isFieldCreateable(SobjectDetails sobject, String fieldName) {
		SobjectField field = sobject.getField(fieldName);
		if (field == null) {
			return false;
		}

		if (field.isCreateable() || (sobject.isCustomMetadataObject() && (field.isCustom()
				|| field.getName().equalsIgnoreCase("label") || field.getName().equalsIgnoreCase("developername")))) {
			return true;
		}
		return false;
	}

	public boolean isDirty() {
		return dirty;
	}

	public boolean isShowFieldInfo() {
		return showFieldInfo;
	}

	public SoqlDataGrid setShowFieldInfo(boolean showFieldInfo) {
		this.showFieldInfo = showFieldInfo;
		this.grid.redrawTable();
		return this;
	}

	public SobjectDetails getSobjectDetails() {
		return this.queryState.getSobject();
	}

	public boolean isExistingRecordsMode() {
		return !newRecordMode;
	}

	public boolean isNewRecordsMode() {
		return newRecordMode;
	}

	/**
	 * Works only in new-records mode and throws BusinessException otherwise. The position given to
	 * the state is rowIndex in form mode and columnIndex in table mode, as in duplicateRow.
	 */
	public void addNewRow(int rowIndex, int columnIndex) {
		if (!newRecordMode) {
			throw new BusinessException("Adding new row is supported only in New Records mode");
		}
		this.queryState.addRecord((isFormMode() ? rowIndex : columnIndex), new SfdcRecord().setNew(true));
		grid.refreshTable();
		updateStatusText();
	}

	public void duplicateRow(int rowIndex, int columnIndex) {
		if (!newRecordMode) {
			throw new BusinessException("Adding new row is supported only in New Records mode");
		}
		if (isFormMode()) {
			this.queryState.duplicateRow(rowIndex);
		} else {
			this.queryState.duplicateRow(columnIndex);
		}
		grid.refreshTable();
		updateStatusText();
	}

	/**
	 * Set by runSoql, by new queries and by insert batches without errors; left false by
	 * startNewRecords.
	 */
	public boolean isQueryLoaded() {
		return queryLoaded;
	}

	/**
	 * Up to 1000 records run directly on the calling thread; larger sets run under a progress
	 * dialog.
	 */
	private void runWithProgress(String name, Runnable runnable) {
		if (this.queryState.getRecords().size() > 1000) {
			UiUtils.runWithProgress(name, -1, (m) -> runnable.run());
		} else {
			runnable.run();
		}
	}

	/**
	 * Returns false after an error, without SOQL, or for pass-through queries, since those are not
	 * parsed. Otherwise the selected child relationship names are parsed once and cached until the
	 * next query.
	 */
	public boolean hasChildRecords() {
		if (Dtils.isNotBlank(this.errorMessage)) {
			return false;
		}

		if (Dtils.isBlank(queryState.getSoql()) || queryState.isQueryPassThrough()) {
			return false;
		}

		if (childFieldNames == null) {
			childFieldNames = SfSqlUtils.parse(queryState.getSoql()).getSelectedChildFields();
		}
		return !childFieldNames.isEmpty();
	}

	/**
	 * Reuses the dialog while its content is still alive, or else opens a new one that does not
	 * block. In both cases it is loaded with the current selection.
	 */
	public void openChildRecordsWindow() {
		if (childRecordsWindow == null || childRecordsWindow.isContentDisposed()) {
			childRecordsWindow = new ChildRecordsDialog(UiUtils.getModalShell(), queryState, childFieldNames);
			childRecordsWindow.setBlockOnOpen(false);
			childRecordsWindow.open();
		}
		childRecordsWindow.refreshRecords(getSelectedRecords());
	}

	/**
	 * Needs a known sObject that reports itself creatable; copyRecordsAs checks this before doing
	 * anything.
	 */
	public boolean canCreateRecords() {
		if (queryState == null || queryState.getSobject() == null || queryState.getSobject().isCreateable() == false)
			return false;
		return true;
	}

	/**
	 * Used for Apex variable names. Example: "My_Object__c" gives "m" plus "y_Object" once "__c"
	 * is dropped, then "yObject" once underscores go, so the result is "myObject".
	 */
	private String toLowerCamel(String name) {
		return name.substring(0, 1).toLowerCase() + name.substring(1).replace("__c", "").replace("_", "");
	}

	/**
	 * Highlights records that match the text. A running pass is told to stop through its flag
	 * before a new flag is made. Under 5000 records the pass runs on the calling thread; larger
	 * sets run in a background job behind a searching panel, which is disposed when the pass ends.
	 */
	@Override
	public synchronized void applyFilter(String filterText) {
		this.searchText = filterText;
		if (searchCancelled != null) {
			searchCancelled.set(true);
		}
		searchCancelled = new AtomicBoolean();
		if (this.queryState.getRecords().size() < 5000) {
			applySearchHighlight(filterText, searchCancelled);
		} else {
			UiUtils.disposeControl(progressIndicator);
			progressIndicator = new ProgressPanel(this, "Searching...", null);
			UiUtils.createJob("Searching for records...", (m) -> {
				m.beginTask("Searching for records...", IProgressMonitor.UNKNOWN);
				applySearchHighlight(filterText, searchCancelled);
				UiUtils.disposeControl(progressIndicator);
			});
		}
	}

	/**
	 * Filters the visible fields by name. Every field is shown again first, and blank text leaves
	 * them all shown. The text is lower-cased and split on commas without trimming. A field stays
	 * when its response name contains any term, or, for the term "{req}", when the sObject marks
	 * it required. Example: "name,{req}" keeps every field containing "name" and every required
	 * field.
	 */
	@Override
	public void applySearch(String filterText) {
		// Stored before the grid check so that displayQueryState can apply it once a grid exists.
		this.filterText = filterText;
		if (UiUtils.isDisposedOrNull(this.grid)) {
			return;
		}
		if (isFormMode()) {
			this.grid.showAllRows();
		} else {
			this.grid.showAllColumns();
		}

		if (Dtils.isBlank(filterText)) {
			return;
		}
		filterText = filterText.toLowerCase();
		List<String> filters = Arrays.asList(filterText.split(","));
		List<Integer> hiddenColumns = new ArrayList<>();
		List<String> names = queryState.getFieldSoqlResponseNames();
		for (int i = 0; i < names.size(); i++) {
			String name = names.get(i);
			boolean found = false;
			for (String filter : filters) {
				// "{req}" matches required fields
				if (filter.equalsIgnoreCase("{req}")) {
					SobjectField field = queryState.getSobject().getField(name);
					if (field == null || !field.isRequired()) {
						continue;
					}
					found = true;
				} else if (!name.toLowerCase().contains(filter)) {
					continue;
				}
				found = true;
				break;
			}
			if (!found) {
				hiddenColumns.add(i);
			}
		}

		// Form mode shows fields as rows, so rows are hidden there and columns in table mode.
		if (isFormMode()) {
			this.grid.hideRows(hiddenColumns);
		} else {
			this.grid.hideColumns(hiddenColumns);
		}
		grid.refreshTable();
	}

	/**
	 * Runs one highlight pass. It returns without work when there is no grid or the text matches
	 * the current query. Each record is tested with highlightIfMatches, and with a non-empty query
	 * the records that do not match are collected and hidden. The cancel flag is checked for each
	 * record and again before the UI update, so a pass that has been replaced changes nothing on
	 * screen.
	 */
	private void applySearchHighlight(String filterText, AtomicBoolean cancelled) {
		if (grid == null)
			return;

		if (!searchQuery.isChanged(filterText)) {
			return;
		}
		this.searchQuery.setQuery(filterText);
		// Widget changes are posted to the UI thread because this code can run inside a background
		// job.
		UiUtils.runOnUiThread(() -> {
			if (isFormMode()) {
				grid.showAllColumns();
			} else {
				grid.showAllRows();
			}
		});

		List<Integer> nonMatching = new ArrayList<>();
		for (int i = 0; i < this.queryState.getRecords().size(); i++) {
			if (cancelled.get())
				return;
			boolean match = this.queryState.getRecords().get(i).highlightIfMatches(this.searchQuery);
			if (!this.searchQuery.isEmpty() && !match) {
				nonMatching.add(i);
			}
		}
		// Example: 300 records with 40 that do not match give a match count of 260.
		searchMatchCount = queryState.getRecords().size() - nonMatching.size();

		if (cancelled.get())
			return;
		// In form mode records are columns, so records that do not match hide columns there and
		// rows in table mode. After the refresh, the grid moves to a highlighted cell when a query
		// is active.
		UiUtils.runOnUiThread(() -> {
			Dtils.runQuietly(() -> {
				if (isFormMode()) {
					grid.hideColumns(nonMatching);
				} else {
					grid.hideRows(nonMatching);
				}
				updateStatusText();
				grid.refreshTable();
				if (!this.searchQuery.isEmpty()) {
					grid.showCellWithLabel("REALFIRE_HIGHLIGHT");
				}
			});

		});
	}

	/**
	 * Maps the selection to records: record index r is a column in form mode and a row in table
	 * mode. Returns an empty list when nothing is selected, and skips null records.
	 */
	public List<SfdcRecord> getSelectedRecords() {
		DatagridSelection selectionModel = getSelectionModel();

		if (selectionModel.hasSelection() == false) {
			return new ArrayList<>();
		}
		List<SfdcRecord> recs = new ArrayList<>();
		for (int r = 0; r < queryState.getRecords().size(); r++) {
			if (isFormMode()) {
				if (!selectionModel.containsColumn(r)) {
					continue;
				}
			} else {
				if (!selectionModel.containsRow(r)) {
					continue;
				}
			}
			if (queryState.getRecord(r) != null) {
				recs.add(queryState.getRecord(r));
			}
		}
		return recs;
	}

	/**
	 * Builds a select-by-ids query for the given fields on the current sObject and runs it through
	 * ScriptExecutor with default options.
	 */
	public void openEditorForFields(List<String> fields) {
		String soql = ScriptExecutor.buildSelectByIds(queryState.getSobject(), fields);
		ScriptExecutor.runSoql(null, queryState.getConnection(), soql, new SoqlQueryOptions(), null);
	}

	/**
	 * Reads from the provider for the current mode; a negative index gives null.
	 */
	public Object getDataValue(int rowIndex, int columnIndex) {
		if (rowIndex >= 0 && columnIndex >= 0) {
			if (isFormMode()) {
				return formModel.getDataValue(rowIndex, columnIndex);
			} else {
				return recordTableModel.getDataValue(rowIndex, columnIndex);
			}
		}
		return null;
	}

	/**
	 * A negative index gives null; the field index is columnIndex in form mode and rowIndex in
	 * table mode.
	 */
	public SobjectField getSobjectFieldAt(int rowIndex, int columnIndex) {
		if (rowIndex >= 0 && columnIndex >= 0) {
			if (isFormMode()) {
				return queryState.getSobjectField(columnIndex);
			} else {
				return queryState.getSobjectField(rowIndex);
			}
		}
		return null;
	}

	public SoqlQueryState getQueryState() {
		return queryState;
	}

	public void refreshGrid() {
		this.grid.refreshTable();
	}

	/**
	 * Gives the child pane half the height only with the paid edition, an editable grid and child
	 * fields in the SOQL; otherwise the pane gets no height. Both arrays hold two weights,
	 * matching the two sash children that displayQueryState always creates.
	 */
	@Override
	public void setChildRecordsVisible(boolean visible) {
		if (visible && LicenseService.instance.isPaidEdition() && !readOnly && hasChildRecords()) {
			splitter.setWeights(new int[] { 1, 1 });
		} else {
			splitter.setWeights(new int[] { 1, 0 });
		}
		splitter.layout();
	}

	public SoqlDataGrid setShowTableToolbar(boolean showTableToolbar) {
		this.showTableToolbar = showTableToolbar;
		return this;
	}

	public SoqlDataGrid setFormMode(boolean isFormMode) {
		this.formMode = isFormMode;
		return this;
	}

	/**
	 * Opens the parent-child browser with the chosen fields; nothing is stored here.
	 */
	public void saveFieldList(List<String> selectedFields) {
		ExplorerActions.instance.openParentChildBrowser(queryState.getConnection(), selectedFields);
	}

	/**
	 * Fills the dataset menu for an sObject, and does nothing without a connection. "Limited
	 * Records" uses the preview limit and "All Records" passes -1 to formatWithFieldGroup. Saved
	 * scripts are sorted when their submenu is built, and list views are fetched from the
	 * connection while the menu is filled. Each item sets the toolbar's label and runs its SOQL
	 * through runSoql.
	 */
	@Override
	public void runDatasetAction(String sobjectName, MenuBuilder menu) {
		if (this.queryState == null || this.queryState.getConnection() == null) {
			return;
		}
		menu.addItem("Limited Records", () -> {
			this.actionBar.setLimitedRecordsText("Limited Records");
			runSoql(queryState.getConnection(), ScriptExecutor.formatWithFieldGroup(queryState.getConnection(), sobjectName,
					Preferences.getPreviewDataLimit()));
		});
		menu.addItem("All Records", () -> {
			this.actionBar.setLimitedRecordsText("All Records");
			runSoql(queryState.getConnection(),
					ScriptExecutor.formatWithFieldGroup(queryState.getConnection(), sobjectName, -1));
		});
		menu.addSeparator();
		List<SavedScript> scripts = SavedScriptManager.instance.getScriptsForObject(this.queryState.getConnection(),
				sobjectName);
		if (!scripts.isEmpty()) {
			menu.addSubmenu("Saved Scripts", null, (sm) -> {
				Collections.sort(scripts);
				for (SavedScript script : scripts) {
					sm.addItem(script.getName(), () -> {
						this.actionBar.setLimitedRecordsText("Saved Script: " + script.getName());
						runSoql(queryState.getConnection(), script.getText());
					});
				}
			});
		}
		ListViews listViews = queryState.getConnection().getListViewsForObject(sobjectName, false,
				new NullProgressMonitor());
		if (!listViews.getListViews().isEmpty()) {
			menu.addSubmenu("List Views", null, (sm) -> {
				for (ListView listView : listViews.getListViews()) {
					sm.addItem(listView.getLabel(), () -> {
						this.actionBar.setLimitedRecordsText("List View: " + listView.getLabel());
						runSoql(queryState.getConnection(),
								queryState.getConnection().queryRecordsByLabel(sobjectName, listView.getId()));
					});
				}
			});
		}
	}

	/**
	 * Needs an editable grid and child fields in the SOQL; unlike setChildRecordsVisible, the
	 * edition is not checked.
	 */
	@Override
	public boolean isChildRecordsVisible() {
		return !readOnly && this.hasChildRecords();
	}

	/**
	 * Export is offered only while there is no error message.
	 */
	@Override
	public boolean isExportEnabled() {
		return Dtils.isBlank(errorMessage);
	}

	@Override
	public boolean isGridViewShown() {
		return grid != null;
	}

	@Override
	public boolean isLoading() {
		return this.refresher.isBusy();
	}

	public GridToolbar getActionBar() {
		return actionBar;
	}

	/**
	 * Copies the field names of the first selected record, sorted and joined by spaces; no values
	 * are copied.
	 */
	public void copySelectedAsText() {
		DatagridSelection selectionModel = getSelectionModel();
		if (selectionModel == null || selectionModel.hasSelection() == false)
			return;

		SfdcRecord record = null;
		for (int r = 0; r < queryState.getRecords().size(); r++) {
			if (isFormMode() ? selectionModel.containsColumn(r) : selectionModel.containsRow(r)) {
				record = queryState.getRecord(r);
				break;
			}
		}
		if (record == null)
			return;
		UiUtils.copyToClipboard(Dtils.listOf(record.getValues().keySet()).stream().sorted()
				.collect(Collectors.joining(" ")));
	}

	/**
	 * Turns the selected records into statements and copies them; nothing happens without a
	 * creatable sObject or a selection. Delete builds one statement listing the ids of the records
	 * that have one. Insert and update build one variable per record, named by toLowerCamel plus a
	 * 1-based index, for example account1 for the first Account.
	 */
	public void copyRecordsAs(DmlOperation operation) {
		DatagridSelection selectionModel = getSelectionModel();
		if (selectionModel == null || !canCreateRecords())
			return;

		List<SfdcRecord> recs = new ArrayList<>();
		for (int r = 0; r < queryState.getRecords().size(); r++) {
			if (isFormMode() ? selectionModel.containsColumn(r) : selectionModel.containsRow(r)) {
				recs.add(queryState.getRecord(r));
			}
		}
		if (recs.isEmpty())
			return;
		List<String> statements = new ArrayList<>();
		SobjectDetails sobject = queryState.getSobject();

		if (operation == DmlOperation.delete) {
			List<String> ids = recs.stream().filter(rec -> Dtils.isNotBlank(rec.getId())).map(rec -> rec.getId())
					.collect(Collectors.toList());
			statements.add("delete from " + sobject.getName() + " where id in "
					+ Dtils.join(ids, "(\n    '", "',\n    '", "'\n);"));
		} else {
			int index = 0;
			for (SfdcRecord rec : recs) {
				index++;
				statements.add("");
				List<String> fields = new ArrayList<>();
				rec.getValues().forEach((key, data) -> {
					Object value = data == null ? null : data.getValue();
					SobjectField field = sobject.getField(key);
					// Unknown fields and null values are left out. Insert keeps only creatable
					// fields, and update keeps the id and updateable fields.
					if(field == null || value == null) {
						return;
					}

					if(operation == DmlOperation.insert && !field.isCreateable()) {
						return;
					}
					if(operation == DmlOperation.update && !field.isId() && !field.isUpdateable()) {
						return;
					}

					String s = "    " + field.getName() + " = ";
					// Datetimes become DateTime.valueOfGmt with a UTC "yyyy-MM-dd HH:mm:ss"
					// string, and dates become Date.valueOf with "yyyy-MM-dd". Booleans and
					// numbers go in unquoted, and any other value is single-quoted with newlines
					// written as \n.
					if (field.isTypeDatetime()) {
						s += " DateTime.valueOfGmt('" + DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
								.withZone(ZoneId.of("Z")).format(TypeUtils.toDateTime(value)) + "')";
					} else if (field.isTypeDate()) {
						s += " Date.valueOf('" + DateTimeFormatter.ofPattern("yyyy-MM-dd").withZone(ZoneId.of("Z"))
								.format(TypeUtils.toDate(value)) + "')";
					} else if (field.isTypeBoolean() || field.isTypeNumberBased()) {
						s += value;
					} else {
						s += "'" + value.toString().replaceAll("\n", "\\\\n") + "'";
					}

					fields.add(s);
				});
				// Each line begins with the field name, so sorting orders the lines by field name.
				Collections.sort(fields);
				String varName = toLowerCamel(sobject.getName()) + index;
				statements.add(sobject.getName() + " " + varName + " = new " + sobject.getName() + "(");
				statements.add(Dtils.join(fields, ",\n"));
				statements.add(");");
				statements.add((operation == DmlOperation.insert ? "insert" : "update") + " " + varName + ";");
			}
		}
		if (!statements.isEmpty()) {
			UiUtils.copyToClipboard(statements.stream().collect(Collectors.joining("\n")).trim());
		}
	}

	/**
	 * Despite its name, this copies a "Name: value" line for each non-null field of each selected
	 * record. A blank line comes before each record, and date and datetime values are formatted by
	 * UiUtils.
	 */
	public void copySelectedFieldNames() {
		DatagridSelection selectionModel = getSelectionModel();
		if (selectionModel == null || selectionModel.hasSelection() == false)
			return;

		List<SfdcRecord> recs = new ArrayList<>();
		for (int r = 0; r < queryState.getRecords().size(); r++) {
			if (isFormMode() ? selectionModel.containsColumn(r) : selectionModel.containsRow(r)) {
				recs.add(queryState.getRecord(r));
			}
		}
		if (recs.isEmpty())
			return;
		List<String> statements = new ArrayList<>();
		SobjectDetails sobject = queryState.getSobject();

		for (SfdcRecord rec : recs) {
			statements.add("");
			rec.getValues().forEach((key, data) -> {
				SobjectField field = sobject.getField(key);
				Object value = data == null ? data : data.getValue();
				if (field == null || value == null) {
					return;
				}
				String s = null;
				if (field.isTypeDatetime()) {
					s = UiUtils.formatDatetime(TypeUtils.toDateTime(value));
				} else if (field.isTypeDate()) {
					s = UiUtils.formatDate(TypeUtils.toDate(value));
				} else {
					s = value.toString();
				}
				statements.add(field.getName() + ": " + s);
			});
		}
		UiUtils.copyToClipboard(Dtils.join(statements, "\n").trim());
	}

	public void copySelection() {
		this.grid.copySelection();
	}

	public void copySoql() {
		if (Dtils.isNotBlank(this.queryState.getSoql())) {
			UiUtils.copyToClipboard(this.queryState.getSoql());
		}
	}

	/**
	 * Renders the selected cells as a classic text table with headers. Headers come from the field
	 * header provider, and each column is a sixth of the grid column's width but at least 10. Cell
	 * values are read from the table-mode record provider.
	 */
	public void copyAsTable() {
		DatagridSelection selectionModel = getSelectionModel();
		if (selectionModel == null || selectionModel.hasSelection() == false)
			return;

		TextTableExportOptions options = new TextTableExportOptions();
		options.setStyle(TextTableExportStyle.CLASSIC);
		ByteArrayOutputStream bs = new ByteArrayOutputStream();
		TextTableExporter exporter = new TextTableExporter(options, bs);

		exporter.getOptions().setPrintHeaders(true);
		exporter.getOptions().setLineSeparator(LineSeparatorType.NATIVE);

		List<StringColumn> cols = new ArrayList<>();
		for (int i = 0; i < selectionModel.getSelectedColumns().size(); i++) {
			cols.add(new StringColumn(TypeUtils.toString(headerModel.getDataValue(selectionModel.getSelectedColumns().get(i), 0)),
					Math.max(10, this.grid.getColumnWidth(selectionModel.getSelectedColumns().get(i) + 1) / 6)));
		}
		exporter.addColumns(cols.toArray(new StringColumn[cols.size()]));
		for (int r = 0; r < selectionModel.getSelectedRows().size(); r++) {
			List<String> rec = new ArrayList<>();
			for (int c = 0; c < selectionModel.getSelectedColumns().size(); c++) {
				rec.add(TypeUtils.toString(this.recordTableModel.getCellValue(selectionModel.getSelectedColumns().get(c), selectionModel.getSelectedRows().get(r))));
			}
			exporter.addRow(rec.toArray());
		}
		exporter.finishExporting();
		// The exporter writes bytes, which are decoded as UTF-8 and trimmed before copying.
		UiUtils.copyToClipboard((new String(bs.toByteArray(), StandardCharsets.UTF_8)).trim());
	}

	/**
	 * Joins the selected cell values with commas. Null, or the configured null text, becomes an
	 * unquoted null, and other values are single-quoted, for example 'abc', null, '42'.
	 */
	public void copySelectedCells() {
		String s = this.grid.getSelectedCells().stream().map(cell -> {
			if (cell.getDataValue() == null || cell.getDataValue().equals(Preferences.getSoqlNullString())) {
				return "null";
			} else {
				return "'" + cell.getDataValue() + "'";
			}
		}).collect(Collectors.joining(", "));
		if (Dtils.isNotBlank(s)) {
			UiUtils.copyToClipboard(s);
		}
	}

	/**
	 * Shows the anchor cell's value in a dialog, with the field name in the title when a field is
	 * found.
	 */
	public void showCellValue(DatagridMenuBuilderRequest menuContext) {
		SobjectField field = getSobjectFieldAt(menuContext.getAnchorColumn(), menuContext.getAnchorRow());
		Object value = getDataValue(menuContext.getAnchorColumn(), menuContext.getAnchorRow());
		UiUtils.showInfo((field == null ? "" : field.getName() + " - ") + "Value", value);
	}
}
