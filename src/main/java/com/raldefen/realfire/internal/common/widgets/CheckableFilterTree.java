/*
 * A checkable, filterable list of items shown through a DatatableViewer, with a debounced filter
 * box, a summary label and, in filterable mode, bulk selection buttons. Selection is kept in a
 * master list (selectedItems) that is separate from the shown list (visibleItems), so items hidden
 * by the filter keep their state. The viewer type decides the mode: a CheckboxTreeViewer maps
 * check marks to selection, and any other viewer uses plain tree highlighting. Every refresh runs
 * through applyFilter. It first merges the viewer's check marks into the master list, then
 * replaces the table items and filter text, and then puts the check marks back from the master
 * list.
 */
package com.raldefen.realfire.internal.common.widgets;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.DebouncedText;
import com.raldefen.realfire.internal.common.datatable.ColumnType;
import com.raldefen.realfire.internal.common.datatable.DatatableViewer;
import com.raldefen.realfire.internal.ui.UiUtils;

import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.val;

import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;

public class CheckableFilterTree<T> extends MarginDisposableComposite {

	/**
	 * Outlives filtering and item replacement. In checkbox mode getSelectedItems returns this very
	 * list object.
	 */
	private List<T> selectedItems; // master list of selected items
	/**
	 * Handed to the table on each refresh, with nulls dropped. While "Show Selected" is on it is
	 * the same list object as selectedItems.
	 */
	private List<T> visibleItems; // current displayed items, filter is applied on this list
	private TreeViewer treeViewer;
	private CheckboxTreeViewer checkboxViewer;
	private DatatableConfig<T> config;
	private DatatableViewer<T> dataTable;
	private DebouncedText filterBox;
	private CLabel summaryLabel;
	private Composite container;

	public CheckableFilterTree(Composite parent, List<T> items, List<T> selected) {
		this(parent, items, selected, UiUtils::getLabel);
	}

	public CheckableFilterTree(Composite parent, List<T> items, List<T> selected, Function<T, String> labeller) {
		this(parent, new DatatableConfig<T>().setItems(items).setSelection(selected).setLabelFunction(labeller));
	}

	public CheckableFilterTree(Composite parent, DatatableConfig<T> config) {

		super(parent, SWT.NONE);

		// A null config falls back to a default one, so the config field itself is never null.
		this.config = Dtils.firstNotNull(config, new DatatableConfig<>());
		this.selectedItems = Dtils.initList(this.config.getSelection());
		this.visibleItems = Dtils.listOf(this.config.getItems());

		// --- defaults
		buildControls();

		// ---- datatable
		var dtConfig = this.config.getColumns();

		dtConfig.setResizable(false);
		dtConfig.setFilterable(this.config.isFilterable());
		dtConfig.setSortEnabled(true);
		// Text wrapping is turned on only in the non-filterable form.
		dtConfig.setWrapText(!this.config.isFilterable());

		// Without configured columns, one 800-wide "Name" column shows the label and image
		// functions.
		if (dtConfig.getColumns().isEmpty())
			dtConfig.addColumnWithImage("Name", ColumnType.text, 800, o -> this.config.getLabelFunction().apply(o),
					o -> this.config.getImageFunction().apply(o));

		// The filter box, container and summary label from buildControls must exist before refresh
		// and updateSummary run further down.
		dataTable = new DatatableViewer<>(this, dtConfig);
		// Check boxes exist only when the table supplies a CheckboxTreeViewer; otherwise
		// checkboxViewer stays null.
		treeViewer = dataTable.getViewer3();

		// -- if checkboxViewer
		if (treeViewer instanceof CheckboxTreeViewer)
			checkboxViewer = (CheckboxTreeViewer) dataTable.getViewer3();

		if (dtConfig.getColumns().isEmpty())
			treeViewer.setLabelProvider(UiUtils.<T>createLabelProvider(o -> this.config.getLabelFunction().apply(o),
					o -> this.config.getImageFunction().apply(o)));

		// --- setup widget
		refresh();
		// Runs after refresh so the check marks are set on items already in the viewer.
		syncCheckState();

		// Only the non-filterable form runs the configured action on mouse input over the tree.
		if (this.config.isFilterable() == false && this.config.getAction() != null)
			treeViewer.getTree().addMouseListener(UiUtils.createMouseAdapter(e -> this.config.getAction().run()));

		updateSummary();
	}

	/**
	 * In checkbox mode it pushes the master list into the check marks and keeps it in step through
	 * a check-state listener calling select or deselect. Otherwise the master list becomes the
	 * tree selection.
	 */
	private void syncCheckState() {

		if (null != checkboxViewer) {

			checkboxViewer.setCheckedElements(selectedItems.stream().filter(Objects::nonNull).toArray());

			checkboxViewer.addSelectionChangedListener(e -> updateSummary());

			checkboxViewer.addCheckStateListener(e -> {
				if (e.getChecked())
					select((T) e.getElement());

				else
					deselect((T) e.getElement());
			});

		} else {

			// select the items which are already selected
			treeViewer.setSelection(new StructuredSelection(selectedItems));
		}
	}

	/**
	 * Builds the controls row above the table: a 125-pixel filter box, the filter-mode buttons and
	 * the summary label.
	 */
	private void buildControls() {

		container = new DisposableComposite(this, SWT.NONE, 8);
		container.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		// A keystroke takes two paths. The modify listener refreshes at once with the raw text,
		// and the debounced callback later rebuilds visibleItems by label match.
		filterBox = new DebouncedText(container, (filter) -> filterItems(filter));
		var filterLD = new GridData();
		filterLD.widthHint = 125;
		filterBox.setLayoutData(filterLD);
		filterBox.addModifyListener(UiUtils.createModifyListener(target -> this.refresh()));

		if (config.isFilterable()) {

			val onlyCheckedButton = new Button(container, SWT.TOGGLE);
			onlyCheckedButton.setText("Show Selected");
			onlyCheckedButton.setToolTipText("Shows only selected items");
			onlyCheckedButton.addSelectionListener(UiUtils.createSelectionAdapter(o -> {

				if (onlyCheckedButton.getSelection()) {
					// Makes the shown list alias the master list and passes a null filter text, so
					// the table shows exactly the current selection.
					this.visibleItems = selectedItems;
					applyFilter(null);
				} else {
					this.visibleItems = Dtils.listOf(config.getItems());
					this.refresh();
				}

			}));

			val allButton = new Button(container, SWT.NONE);
			allButton.setText("All");
			allButton.setToolTipText("Selects all shown elements");
			allButton.addSelectionListener(UiUtils.createSelectionAdapter(o -> {

				// Acts only on the shown items, so items hidden by the filter keep their state.
				for (var item : Dtils.listOf(this.visibleItems))
					select(item);

				checkboxViewer.setCheckedElements(selectedItems.toArray());

				updateSummary();
			}));

			val noneButton = new Button(container, SWT.NONE);
			noneButton.setText("None");
			noneButton.setToolTipText("Unselects all shown elements");
			noneButton.addSelectionListener(UiUtils.createSelectionAdapter(o -> {

				for (var item : Dtils.listOf(this.visibleItems))
					deselect(item);

				checkboxViewer.setCheckedElements(selectedItems.toArray());

				updateSummary();

			}));

			val selectButton = new Button(container, SWT.NONE);
			selectButton.setText("Select");
			selectButton.setToolTipText("Selects all highlighted elements");
			selectButton.addSelectionListener(UiUtils.createSelectionAdapter(o -> {

				// Acts on highlighted rows, not on check marks, and checks each row as it goes.
				for (var item : checkboxViewer.getStructuredSelection().toList()) {
					select((T) item);
					checkboxViewer.setChecked(item, true);
					updateSummary();
				}

			}));

			val unselectButton = new Button(container, SWT.NONE);
			unselectButton.setText("Unselect");
			unselectButton.setToolTipText("Unselects all highlighted elements");
			unselectButton.addSelectionListener(UiUtils.createSelectionAdapter(o -> {

				for (var item : checkboxViewer.getStructuredSelection().toList()) {
					deselect((T) item);
					checkboxViewer.setChecked(item, false);
					updateSummary();
				}

			}));

			val resetButton = new Button(container, SWT.NONE);
			resetButton.setText("Reset");
			resetButton.setToolTipText("Resets selection to initial values");
			resetButton.addSelectionListener(UiUtils.createSelectionAdapter(o -> {
				// Restores the selection the widget was created with, taken again from the config.
				selectedItems.clear();
				selectedItems.addAll(config.getSelection());
				checkboxViewer.setCheckedElements(Dtils.initList(selectedItems).toArray());
				updateSummary();
			}));

		}

		summaryLabel = new CLabel(container, SWT.NONE);
	}

	// --- other auxiliary operations

	private void deselect(T o) {
		// Removes the first equal element. Because select never adds an item twice, an item added
		// through select is fully removed.
		selectedItems.remove(o);
	}

	private void select(T o) {
		// The contains check means that pressing "All" twice leaves the count unchanged.
		if (!selectedItems.contains(o))
			selectedItems.add(o);
	}

	/**
	 * Merges the viewer's current check marks into the master list before the items are replaced,
	 * so new checks are not lost. It only adds; removals happen through deselect.
	 */
	private void readCheckedElements() {

		if (null == checkboxViewer)
			return;

		for (var checked : checkboxViewer.getCheckedElements()) {
			select((T) checked);
			checkboxViewer.setChecked(checked, true);
		}

		updateSummary();
	}

	private void updateSummary() {
		// For example, 3 checked out of 10 configured items gives "Selected 3 of 10 Items". The
		// count uses all configured items, not only the shown ones.
		if (checkboxViewer != null)
			summaryLabel.setText("Selected " + selectedItems.size() + " of " + config.getItems().size() + " Items");
		else
			summaryLabel.setText("Showing " + config.getItems().size() + " Items");

		// Relays out the row because the label text width may have changed.
		container.layout();
	}

	private void refresh() {
		applyFilter(filterBox.getText());
	}

	/**
	 * Order matters: read the checks, replace the items, apply the filter text, then re-apply the
	 * checks. Skipping the first step would drop checks made since the last refresh.
	 */
	private void applyFilter(String filter) {

		// --- read existing change so that it is not lost
		readCheckedElements();

		// set items
		dataTable.setItems(visibleItems.stream().filter(Objects::nonNull).collect(Collectors.toList()));
		updateSummary();

		dataTable.setFilterText(filter);
		layout(true);

		// if there is just one item, select the item
		if (visibleItems.size() == 1 && config.isFilterable() == false)
			dataTable.setSelectedItem(visibleItems.get(0));

		// Restores check marks on the new items from the master list.
		if (checkboxViewer != null)
			checkboxViewer.setCheckedElements(selectedItems.toArray());

		updateSummary();
	}

	/**
	 * Matching is a case-insensitive substring test on the label. For example, " Pump " becomes
	 * "pump" and matches "Water PUMP". A blank filter restores every configured item.
	 */
	private void filterItems(String filterText) {

		// keep only the items whose label contains the text
		if (Dtils.isBlank(filterText)) {
			visibleItems = Dtils.listOf(config.getItems());

		} else {
			var filter = filterText.toLowerCase().trim();

			visibleItems = config.getItems().stream()
					.filter(o -> ((String) config.getEffectiveLabelFunction().apply(o)).toLowerCase().contains(filter))
					.collect(Collectors.toList());

		}

		refresh();

		// Re-select after refresh
		if (checkboxViewer != null)
			checkboxViewer.setCheckedElements(selectedItems.stream().filter(Objects::nonNull).toArray());
	}

	/**
	 * In non-checkbox mode the master list is replaced by the current highlight on each call.
	 */
	public List<T> getSelectedItems() {
		if (checkboxViewer != null)
			return selectedItems;

		selectedItems = collectSelected();

		return selectedItems;
	}

	/**
	 * Without check boxes only the first highlighted element is taken, so the result holds at most
	 * one item. Nulls are dropped in both modes.
	 */
	private List<T> collectSelected() {

		List items;

		if (null != checkboxViewer)
			items = Dtils.listOf(checkboxViewer.getCheckedElements());
		else
			items = Dtils.listOf(treeViewer.getStructuredSelection().getFirstElement());

		return (List<T>) items.stream().filter(Objects::nonNull).collect(Collectors.toList());
	}

	public Tree getTree() {
		return treeViewer.getTree();
	}

	/**
	 * Resets the shown list to the new items, then refreshes and resyncs the check state, keeping
	 * the existing selection.
	 */
	public void setItems(List<T> items) {
		this.config.setItems(items);
		this.visibleItems = Dtils.listOf(config.getItems());

		refresh();
		syncCheckState();
	}
}
