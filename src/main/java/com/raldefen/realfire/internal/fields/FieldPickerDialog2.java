/*
 * Modal JFace dialog for picking field names of one sobject from a checkable, filterable list; the
 * picks go to an onResult consumer. refreshFields loads the names from the connection cache or a
 * ParentFieldsJob, drops excluded names and, unless parent levels are requested, dotted paths,
 * then sorts them into allFields. filterFields or a debounced FieldSearchJob turns allFields into
 * selectedFields, which backs the visible list. In add mode each reported batch joins the
 * exclusion list and leaves the list, so the user can add repeatedly; otherwise one selection or
 * OK closes the dialog.
 */
package com.raldefen.realfire.internal.fields;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.ItemsList;
import com.raldefen.realfire.internal.connection.ParentFieldsJob;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.sfsql.utils.WildCardCompare;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class FieldPickerDialog2 extends Dialog {
	private Text filterText;
	
	private SalesforceConnection connection;
	private SobjectDetails sobject;
	/**
	 * Every field name left after exclusion, sorted ignoring case, and the unfiltered source for
	 * filtering. FieldSearchJob receives this same list object, so it sees the clear and refill
	 * done in refreshFields.
	 */
	private List<String> allFields = new ArrayList<>();
	
	private Button showParentsButton;
	
	org.eclipse.swt.widgets.List fieldList;
	/**
	 * Names currently shown in fieldList. The filter, the search callback, addSelectedFields and
	 * okPressed each clear and refill it.
	 */
	private ItemsList<String> selectedFields = new ItemsList<String> (String.CASE_INSENSITIVE_ORDER, true);
	private boolean addMode;
	/**
	 * Set only while a search job is pending; the job's result callback resets it, so the next
	 * edit starts a new job.
	 */
	private FieldSearchJob searchJob = null;
	private Consumer<ItemsList<String>> onResult;
	private List<String> excludedFields;
	/**
	 * Relationship names whose dotted paths are never offered; they are matched as substrings of
	 * each path.
	 */
	private List<String> hiddenFields = Dtils.listOf("ConnectionReceived", "ConnectionSent", "LastModifiedBy", "CreatedBy");
	private Combo levelCombo;
	private Label levelLabel;
	private boolean showParents;

	/**
	 * Create the dialog.
	 */
	public FieldPickerDialog2(Shell parentShell, SalesforceConnection connection, SobjectDetails sobject, boolean addMode, boolean showParents, List<String> excludedFields, Consumer<ItemsList<String>> onResult) {
		super(parentShell);

		this.connection = connection;
		this.sobject = sobject;
		this.addMode = addMode;
		this.showParents = showParents;
		this.excludedFields = Dtils.listOf(excludedFields);
		// A null argument is replaced by an empty list, so the later addAll and forEach calls have
		// a list to work on.
		if (excludedFields == null)
			this.excludedFields = new ArrayList<>();
		this.onResult = onResult;
		setShellStyle(SWT.CLOSE | SWT.MAX | SWT.RESIZE | SWT.PRIMARY_MODAL);
	}

	/**
	 * Create contents of the dialog.
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		GridLayout gridLayout = new GridLayout(4, false);
		container.setLayout(gridLayout);

		filterText = new Text(container, SWT.BORDER | SWT.SEARCH | SWT.ICON_CANCEL | SWT.ICON_SEARCH);
		filterText.addKeyListener(new SearchKeyListener(this));
		// While a job is pending, further edits only update its filter and timestamp, which
		// restarts its 250 ms wait instead of queueing another search.
		filterText.addModifyListener(event -> {
			if (searchJob == null) {
				searchJob = new FieldSearchJob(allFields, filterText.getText(), items -> {
							searchJob = null;
							selectedFields.clear();
							selectedFields.add(items);
							// FieldSearchJob delivers this callback through
							// UiUtils.acceptOnUiThread, and the list widget is refreshed from the
							// new selectedFields.
							fieldList.setItems(selectedFields.getItemsArray(new String[selectedFields.size()]));
						});
				UiUtils.runJob(searchJob);
			} else {
				searchJob.setFilter(filterText.getText());
			}
		});

		GridData gd_filterText = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		filterText.setLayoutData(gd_filterText);
		
		// The parent-field controls exist only when showParents is set, and refreshFields reads
		// them only under the same flag.
		if (showParents) {
			showParentsButton = new Button(container, SWT.CHECK);
			showParentsButton.setText("Show Parent Fields");
			showParentsButton.addSelectionListener(new ShowParentsListener(this));
			
			levelLabel = new Label(container, SWT.NONE);
			levelLabel.setLayoutData(new GridData(SWT.TRAIL, SWT.CENTER, false, false, 1, 1));
			levelLabel.setText("Levels");
			
			levelCombo = new Combo(container, SWT.READ_ONLY);
			levelCombo.addSelectionListener(new LevelChangeListener(this));
			levelCombo.setItems(new String[] {"1", "2", "3", "4", "5"});
			levelCombo.setText("1");
			// The level combo stays disabled until the Show Parent Fields box is ticked;
			// refreshFields toggles it.
			levelCombo.setEnabled(false);
		}
		
		// SWT.MULTI is added only in add mode, so in select mode the list allows one highlighted
		// row at a time.
		int style = SWT.BORDER | SWT.H_SCROLL |  SWT.V_SCROLL | SWT.CHECK;
		if (addMode)
			style |= SWT.MULTI;

		fieldList = new org.eclipse.swt.widgets.List(container, style);
		// In add mode the mouse handler reports the highlighted rows and then clears the
		// highlight; otherwise it confirms the dialog the same way OK does.
		fieldList.addMouseListener(UiUtils.createMouseAdapter( e -> {
			if (addMode) { 
				addSelectedFields(); 
				fieldList.setSelection(new int[] {});
			} else {
				okPressed();
			}}));

		GridData gd_fieldList = new GridData(SWT.FILL, SWT.FILL, true, true, 8, 1);
		fieldList.setLayoutData(gd_fieldList);
		fieldList.setFont(UiUtils.getGridFont());
		
		// Runs after the filter box and list exist, because refreshFields disables filterText and
		// the load then fills fieldList.
		refreshFields();
		
		return container;
	}

	/**
	 * Rebuilds selectedFields from allFields, using the filter text as a wildcard pattern with
	 * both sides lower-cased; a blank filter shows every field. This runs synchronously, unlike
	 * the FieldSearchJob path.
	 */
	protected void filterFields() {
		selectedFields.clear();
		if (Dtils.isBlank(filterText.getText())) {
			selectedFields.add(allFields);
		} else {
			selectedFields.add(allFields.stream().filter(s1 -> WildCardCompare.matches(s1.toLowerCase(), filterText.getText().toLowerCase())).collect(Collectors.toList()));
		}
		fieldList.setItems(selectedFields.getItemsArray(new String[selectedFields.size()]));
	}


	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, OK, addMode ? "Add and Close" : "Select", true);
		createButton(parent, CANCEL, addMode ? "Close" : "Cancel", false);
		// The Add button uses id 999, which is neither OK nor CANCEL, so JFace's default button
		// handling does not close the dialog; only its own listener acts on it.
		if (addMode)
			createButton(parent, 999, "Add" , false).addSelectionListener(new AddButtonListener(this));
	}

	/**
	 * Reports the highlighted rows, or every shown row when nothing is highlighted, then adds them
	 * to excludedFields and removes them from the list. Without onResult it does nothing. Example:
	 * shown [Id, Name, Phone] with Name highlighted sends [Name] and leaves [Id, Phone].
	 */
	final void addSelectedFields() {
		if (onResult == null)
			return;
		
		ItemsList<String> tmpSelection = new ItemsList<String>(String.CASE_INSENSITIVE_ORDER, true);
		if (fieldList.getSelection().length != 0) {
			tmpSelection.clear();
			tmpSelection.add(fieldList.getSelection());
		} else {
			tmpSelection.add(selectedFields.getItems());
		}

		onResult.accept(tmpSelection);
		excludedFields.addAll(tmpSelection.getItems());
		
		buildExcludedMap();
		
		ItemsList<String> nonExcludedItems = new ItemsList<>(String.CASE_INSENSITIVE_ORDER, true);
		selectedFields.getItems().forEach(item -> { if (!excludedFields.contains(item)) nonExcludedItems.add(item); });
		selectedFields = nonExcludedItems;
		fieldList.setItems(selectedFields.getItemsArray(new String[selectedFields.size()]));
	}

	@Override
	protected Point getInitialSize() {
		return new Point(499, 373);
	}

	/**
	 * Recomputes allFields for the current level choice and redisplays it. levels is 0 without the
	 * parents option or with its box unticked; otherwise it is the combo text parsed by
	 * Dtils.parseInt with 1 as second argument. For example, a ticked box and combo 3 give levels
	 * 3 and a cache key ending in -fields-level3.
	 */
	final void refreshFields() {
		// The filter box stays disabled during the load and is re-enabled only after the list is
		// refilled, so typing cannot filter a half-built list.
		filterText.setEnabled(false);
		
		if (showParents)
			levelCombo.setEnabled(showParentsButton.getSelection());
		
		int levels = showParents ? (showParentsButton.getSelection() ? Dtils.parseInt(levelCombo.getText(), 1) : 0) : 0;
		
		UiUtils.runWithProgress("Refreshing fields list...", -1, monitor -> {
			// Built once per refresh so lookups ignore case: excluding "name" also hides "Name".
			final Map<String, String> excludes = buildExcludedMap();
			loadFields(monitor, levels, fields -> {
				allFields.clear();
				fields.forEach(field -> {
					// Dotted names are kept only when levels is positive and no hidden
					// relationship name occurs in them. For example, CreatedBy.Name is dropped
					// even at level 2.
					if (field.contains(".")) {
						if (levels > 0 && !excludes.containsKey(field) && !hiddenFields.stream().filter(s -> field.contains(s)).findAny().isPresent() )
							allFields.add(field);
					} else if (!excludes.containsKey(field)) {
						allFields.add(field);
					}
				});
				
				allFields.sort((s1, s2) -> s1.compareToIgnoreCase(s2));
				// filterFields and setEnabled touch widgets, so they are posted through
				// UiUtils.runOnUiThread from the load callback.
				UiUtils.runOnUiThread(() -> {
					filterFields();
					filterText.setEnabled(true);
				});
			});
		});
	}

	/**
	 * Excluded names as keys of a TreeMap ordered ignoring case, with empty values, so containsKey
	 * ignores case.
	 */
	private Map<String, String> buildExcludedMap() {
		final Map<String, String> excludes = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		
		excludedFields.forEach(f -> excludes.put(f, "") );
		return excludes;
	}

	/**
	 * If rows are highlighted, they replace the shown list before it is reported; with no
	 * highlight, every shown name is reported. The dialog then closes through Dialog.okPressed.
	 */
	@Override
	protected void okPressed() {
		if (fieldList.getSelection().length != 0) {
			selectedFields.clear();
			selectedFields.add(fieldList.getSelection());
		}
		
		if (onResult != null)
			onResult.accept(selectedFields);

		super.okPressed();
	}

	/**
	 * Gives the consumer the names for one object and depth. They come from the connection cache
	 * when present; otherwise the ParentFieldsJob's run method is called directly on the given
	 * monitor and its result is cached for UiUtils.hoursToSeconds(24). A null sobject returns
	 * without calling the consumer, so allFields keeps its old contents.
	 */
	private void loadFields(IProgressMonitor monitor, int levels, Consumer<List<String>> consumer) {
		if (sobject == null)
			return;
		
		// One key per lower-cased object name and depth, e.g. Account at level 2 gives
		// account-fields-level2.
		String cacheKey = sobject.getName().toLowerCase() + "-fields-level" + levels;
		
		@SuppressWarnings("unchecked")
		List<String> cachedDate = (List<String>)connection.getFromCache(cacheKey, org.eclipse.swt.widgets.List.class);
		
		if (cachedDate == null) {
			ParentFieldsJob parentFieldsJob = new ParentFieldsJob(connection, sobject, levels, fields -> {
				connection.putInCache(cacheKey, fields, UiUtils.hoursToSeconds(24));
				consumer.accept(fields);
			});
			
			parentFieldsJob.run(monitor);
		} else {
			consumer.accept(cachedDate);
		}
	}
	
}
