/*
 * Shows a checkbox tree dialog over the items of a SelectionConfig, with a text filter above the
 * tree and Select All / Unselect All buttons. The constructor drops disabled items and sorts the
 * rest with the config's comparator, or by label ignoring case. It also fills selectedItems from
 * the initial selection. selectedItems is the shared record of checks. The tree's check listener
 * updates it, SelectAllListener and UnselectAllListener change it along with filteredItems and
 * treeViewer, and applyFilter puts it back onto the tree each time the filter changes the tree
 * input. getSelectedItems hands out a copy of it.
 */
package com.raldefen.realfire.internal.common;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.sfsql.utils.WildCardCompare;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.CheckedTreeSelectionDialog;
import org.eclipse.ui.dialogs.ISelectionStatusValidator;

public class CheckedItemsDialog<T> extends CheckedTreeSelectionDialog {
		
	/**
	 * Package-visible so the Select All and Unselect All listeners can change it; it outlives each
	 * filter pass, so items hidden by the current filter stay selected.
	 */
	Set<T> selectedItems;
	/**
	 * Snapshot of selectedItems taken in applyFilter before the tree input is replaced; it is
	 * merged back and cleared there, and okPressed merges any snapshot still present.
	 */
	private List<T> pendingSelections;
	/**
	 * Sorted list of enabled items, built once in the constructor; every filter pass starts from
	 * it.
	 */
	private ArrayList<T> allItems;
	/**
	 * Null until createTreeViewer runs; applyFilter uses that to choose between setInput and
	 * updating the viewer directly.
	 */
	CheckboxTreeViewer treeViewer;
	private String filterText;
	/**
	 * Items currently shown in the tree; Select All and Unselect All act only on these.
	 */
	List<T> filteredItems;
	private SelectionConfig<T> config;
	private Comparator<T> comparator;
	
	public CheckedItemsDialog(Shell parent, SelectionConfig<T> selectionConfig) {
		super(parent, new SelectionConfigProvider(selectionConfig), new SelectionConfigProvider(selectionConfig));
		this.config = selectionConfig;
		
		// A HashSet, so duplicates in the initial selection collapse and the order is not kept.
		selectedItems = selectionConfig.getInitialSelection() == null ? new HashSet() : Sets.newHashSet(selectionConfig.getInitialSelection());
		
		if (selectionConfig.getComparator() != null) {
			this.comparator = selectionConfig.getComparator();
		}
		else {
			// Default order compares shown labels ignoring case, so "beta" sorts before "Gamma".
			this.comparator = (o, o1) -> {
				return Dtils.compareStringsIgnoreCase(labelOf(selectionConfig, o), labelOf(selectionConfig, o1));
			};
		}
		
		// The comparator must be set before this call, because sortedCopy reads it.
		allItems = sortedCopy(availableItems(selectionConfig));
		
		setInitialSelections(selectedItems.toArray());
		setContainerMode(true);
		setExpandedElements(selectionConfig.getItems().toArray());
		// The OK button is switched by hand from the checked count: a null or empty selection
		// disables it, anything else enables it.
		setValidator(new ISelectionStatusValidator() {
			@Override
			public IStatus validate(Object[] selection) {
				if (selection == null || selection.length == 0) {					
					getButton(IDialogConstants.OK_ID).setEnabled(false);
				}
				else {					
					getButton(IDialogConstants.OK_ID).setEnabled(true);
				}
				
				return Status.CANCEL_STATUS;
			}					
		});

		setTitle(Dtils.firstNotBlank(selectionConfig.getTitle(), "Select Items"));
		setMessage(Dtils.firstNotBlank(selectionConfig.getMessage(), "Select items and click 'Ok'"));
		
		// Runs before the viewer exists, so treeViewer is null and the filtered list goes to
		// setInput for the dialog to use when it builds the tree.
		applyFilter();
	}
	
	/**
	 * Returns a new list without the items found in disabledItems (matched by equals), keeping the
	 * config's order; sorting happens afterwards.
	 */
	protected List<T> availableItems(SelectionConfig<T> selectionConfig) {
		if (selectionConfig.getDisabledItems().isEmpty()) {
			return Lists.newArrayList(selectionConfig.getItems());
		}
		else {
			return selectionConfig.getItems().stream().filter(item -> !selectionConfig.getDisabledItems().contains(item)).collect(Collectors.toList());
		}
	}
	
	/**
	 * Without a label provider the item's String.valueOf is used, so a null item shows as "null".
	 */
	protected String labelOf(SelectionConfig<T> config, T beforeItem) {
		if (config.getLabelProvider() != null) {
			return config.getLabelProvider().getText(beforeItem);
		}
		else {
			return String.valueOf(beforeItem);
		}
	}
	
	/**
	 * Sorts a copy so the caller's list keeps its order; a null comparator keeps the input order.
	 */
	private ArrayList<T> sortedCopy(List<T> filteredItems2) {
		ArrayList<T> copy = Lists.newArrayList(filteredItems2);
		if (comparator == null) {
			return copy;
		}
		copy.sort(comparator);
		return copy;
	}

	/**
	 * Override this method if you want to override 'Select all' and 'Unselect all' buttons
	 * @param composite
	 */	
	protected Composite createSelectionButtons(Composite composite) {
		// The row uses four columns (createButtonLayout), leaving two cells for createExtraButtons
		// before it wraps.
		Composite buttonComposite = new Composite(composite, SWT.NONE);
		buttonComposite.setLayout(createButtonLayout());
		Button selectButton = new Button(buttonComposite, SWT.NONE);
		selectButton.setText("Select All");
		selectButton.addSelectionListener(new SelectAllListener(this));
		Button deselectButton = new Button(buttonComposite, SWT.NONE);
		deselectButton.setText("Unselect All");

		deselectButton.addSelectionListener(new UnselectAllListener(this));
		createExtraButtons(buttonComposite);
		return buttonComposite;
	}
	
	/**
	 * To be overridden for add additional buttons
	 * @param buttonComposite
	 */
	protected void createExtraButtons(Composite buttonComposite) {
	}

	private GridLayout createButtonLayout() {
		GridLayout layout = new GridLayout();
		layout.numColumns = 4;
		layout.marginWidth = 0;
		return layout;
	}
		
	/**
	 * Rebuilds filteredItems from allItems, keeping items whose label matches the wildcard
	 * pattern; a blank filter keeps all of them.
	 */
	protected void applyFilter() {
		
		filteredItems = getAllItems();
		
		if (Dtils.isNotBlank(filterText)) {
			WildCardCompare filter = new WildCardCompare(this.filterText);

			filteredItems = filteredItems.stream().filter(element -> {
				String displayText;
				if (config.getLabelProvider() == null) {
					displayText = String.valueOf(element);
				}
				else {
					displayText = config.getLabelProvider().getText(element);
				}

				return filter.matches(displayText);
			}).collect(Collectors.toList());
		}
		
		if (treeViewer == null) {		
			setInput(filteredItems);
		}
		else {
			// Replacing the input can fire uncheck events for rows that go away; snapshotting
			// selectedItems first and adding it back keeps those selections.
			pendingSelections = Lists.newArrayList(selectedItems);
			treeViewer.setInput(filteredItems);
			if (pendingSelections != null) {
				selectedItems.addAll(pendingSelections);
				pendingSelections = null;
			}
			// Puts the checks from the merged set back onto the new input.
			treeViewer.setCheckedElements(selectedItems.toArray());
		}
	}
		
	private List<T> getAllItems() {
		return allItems;
	}

	@Override
	protected void okPressed() {
		// Merges any snapshot left by applyFilter before the dialog closes.
		if (pendingSelections != null) {
			selectedItems.addAll(pendingSelections);
			pendingSelections = null;
		}
		
		super.okPressed();
	}
	
	/**
	 * Returns a new list, so changes by the caller do not reach the dialog's set.
	 */
	public List<T> getSelectedItems() {
		return Lists.newArrayList(selectedItems);
	}		
	
	@Override
	protected Label createMessageArea(Composite composite) {
		Label label = new Label(composite, SWT.NONE);		
        label.setText(Dtils.firstNotBlank(config.getTitle(), "Select Items"));
        label.setFont(composite.getFont());
        // The filter box sits in the message area above the tree; each edit stores the text and
        // filters again.
        Text filterText = new Text(composite, SWT.BORDER | SWT.SINGLE | SWT.SEARCH | SWT.CANCEL);
        filterText.setMessage("type here to filter items");
        filterText.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        filterText.addModifyListener((e) -> {
        	this.filterText = filterText.getText();
        	applyFilter();
        });
        return label;
	}
	
	@Override
	protected Point getInitialSize() {
		return new Point(600, 500);
	}
	
	@Override
	protected void updateOKStatus() {
		
		Object[] checkedElements = getTreeViewer().getCheckedElements();
		
		super.updateOKStatus();
	}
	
	@Override
	protected CheckboxTreeViewer createTreeViewer(Composite parent) {
		// The listener keeps selectedItems in step with user clicks; the cast is unchecked, so
		// every tree element is taken to be a T.
		treeViewer = super.createTreeViewer(parent);		
		treeViewer.addCheckStateListener((checkEvent) -> {
			Object element = checkEvent.getElement();
			if (checkEvent.getChecked()) {
				selectedItems.add((T) element);
			}
			else {
				selectedItems.remove(element);
			}
		});
		return treeViewer;
	}
}
