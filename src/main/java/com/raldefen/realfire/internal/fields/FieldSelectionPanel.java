/*
 * Shows the fields of one sobject in a tree, fed by a FieldContentProvider that supplies both the
 * tree's content and its labels, plus a debounced search box. The options add pieces:
 * relationships add a connection combo, formulas add an object picker, and multiple selection
 * turns the tree into a checkbox tree with Select All, Unselect All, Select and Unselect buttons.
 * Picking an object loads its details from the chosen connection into setSobjectDetails. Checking
 * items updates the provider's selection, and getSelectedFieldNames reads the result back.
 */
package com.raldefen.realfire.internal.fields;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.FieldLabelProvider;
import com.raldefen.realfire.internal.common.widgets.MarginDisposableComposite;
import com.raldefen.realfire.internal.common.DebouncedText;
import com.raldefen.realfire.internal.connection.ConnectionCombo;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.SobjectSummary;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.internal.connection.search.SobjectPicker;
import com.raldefen.realfire.internal.ui.UiUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;

public class FieldSelectionPanel extends Composite {
	private SalesforceConnection connection ;
	private SobjectDetails sobject;
	private TreeViewer fieldTree;
	private CheckboxTreeViewer checkFieldTree;
	private FieldLabelProvider labelProvider;
	private FieldContentProvider contentProvider;
	private FieldPickerOptions options;
	private ConnectionCombo sobjectTree;
	private SobjectPicker sobjectSelector;
	
	/**
	 * The combo and picker are built before the fields panel. restoreSelection runs last because
	 * it needs contentProvider, which createFieldsPanel creates.
	 */
	public FieldSelectionPanel (Composite parent, SalesforceConnection connection, FieldPickerOptions options) {
		super(parent, SWT.NONE);
		GridLayout layout = new GridLayout(2, false);
		setLayout(layout);

		this.connection = connection; 
		this.options = options;
		
		if (options.isShowRelationships())
			createSobjectTree(this);
		if (options.isShowFormulas())
			createSobjectSelector(this);
		
		createFieldsPanel(this);
		restoreSelection();
	}
	
	/**
	 * Applies the connection the combo starts with, so the picker and provider match it without
	 * waiting for a selection event. Without a combo or a selected connection, nothing happens.
	 */
	private void restoreSelection() {
		if (sobjectTree != null) {
			SalesforceConnection selectedConnection = sobjectTree.getSelectedConnection();
			if (selectedConnection != null) {
				applyConnection(selectedConnection);
			}
		}
	}
	
	/**
	 * Used at start and by the combo's selection listener. It reloads the picker's object list for
	 * the connection when a picker exists, and points the content provider at that connection.
	 */
	private void applyConnection(SalesforceConnection connection) {
		if (sobjectSelector != null)
			sobjectSelector.reload(connection);
		contentProvider.setConnection(connection);
	}

	private void createSobjectSelector(Composite parent) {
		// Without a connection the picker starts with an empty object list; choosing an entry
		// calls loadSobject.
		sobjectSelector = new SobjectPicker(parent, options.getSource(), 
				connection == null ? new ArrayList<>() : connection.getSobjectsList(false).getSobjects(), null, summary -> loadSobject(summary));
		sobjectSelector.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
	}

	/**
	 * Details come from the connection selected in the combo, falling back to the panel's own
	 * connection when there is no combo or no selection.
	 */
	private void loadSobject(SobjectSummary summary) {
		SalesforceConnection selected = sobjectTree == null ? null : sobjectTree.getSelectedConnection();
		if (selected == null)
			selected = connection;
		setSobjectDetails(selected.getObjectDetails(summary.getName()));
	}
	
	private void createSobjectTree(Composite parent) {
		sobjectTree = new ConnectionCombo(parent, connection);
		sobjectTree.setSelectionListener(this::applyConnection);
	}
	
	/**
	 * Gives the object to the provider first, then sets the tree input to its fields, or to an
	 * empty list for null, which empties the tree.
	 */
	public void setSobjectDetails(SobjectDetails sobject) {
		this.sobject = sobject;
		contentProvider.setSobject(sobject);
		if (sobject != null) {
			fieldTree.setInput(sobject.getFields());
		} else {
			fieldTree.setInput(new ArrayList<>());
		}
			
	}
	
	private void createFieldsPanel(Composite parent) {
		Composite composite = new MarginDisposableComposite(parent);
		GridLayout gl = new GridLayout(5, false);
		composite.setLayout(gl);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		
		// The provider doubles as the label provider, and its callback runs notifySelection when
		// it reports a selection change.
		contentProvider = new FieldContentProvider(connection, options, this::notifySelection);
		labelProvider = contentProvider;
		
		// Each debounced search string goes to the provider's setFilter.
		DebouncedText filterText = new DebouncedText(composite, s -> contentProvider.setFilter(s));
		filterText.setMessage("Search Fields");

		GridData gd_filterText = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_filterText.widthHint = 115;
		filterText.setLayoutData(gd_filterText);
		
		createCheckButtons(composite);

		if (options == null)
			options = new FieldPickerOptions();
		// Single mode uses a plain tree, where the highlighted row is the pick; multiple mode uses
		// checkboxes, whose state the provider tracks.
		if (!options.isMultiple()) {
			fieldTree = new TreeViewer(composite, SWT.V_SCROLL | SWT.BORDER);
		} else {
			fieldTree = new CheckboxTreeViewer(composite, SWT.MULTI | SWT.V_SCROLL | SWT.BORDER);
			checkFieldTree = (CheckboxTreeViewer)fieldTree;
			checkFieldTree.addCheckStateListener(event -> {
				// Only elements other than AndGroup and OrGroup are cast to ColumnFilter and
				// passed to select or deselect.
				if (!(event.getElement() instanceof AndGroup) && !(event.getElement() instanceof OrGroup)) { 
					if (event.getChecked())
						contentProvider.select((ColumnFilter)event.getElement());
					else
						contentProvider.deselect((ColumnFilter)event.getElement());
				} else {
					// Groups themselves cannot be checked
					((CheckboxTreeViewer)fieldTree).setChecked(event.getElement(), false);
					contentProvider.deselect((SearchableItem)event.getElement());
				}
			});
		}

		// A double-click in the tree runs the onCancel callback when one is set.
		if (options.getOnCancel() != null)
			fieldTree.addDoubleClickListener(event -> options.getOnCancel().run());
		Tree tree = fieldTree.getTree();
		GridData gd_tree = new GridData(SWT.FILL, SWT.FILL, true, true, 5, 1);
		tree.setLayoutData(gd_tree);
		fieldTree.setContentProvider(contentProvider);
		fieldTree.setLabelProvider(labelProvider);
		contentProvider.setViewer(fieldTree);
	}

	/**
	 * Buttons exist only in multiple mode. With the search box they fill the five-column row, and
	 * the tree spans all five columns below.
	 */
	private void createCheckButtons(Composite composite) {
		if (options == null || !options.isMultiple())
			return;

		Button selectAll = new Button(composite, SWT.NONE);
		selectAll.setText("Select All");
		selectAll.addSelectionListener(UiUtils.createSelectionAdapter(e -> {
			// Clearing first makes Select All yield exactly what selectAll picks; the provider's
			// selection is then copied to the tree's check marks so both agree.
			contentProvider.clearSelection();
			contentProvider.selectAll();
			checkFieldTree.setCheckedElements(contentProvider.getSelectedFields().toArray());
		}));
		
		Button unselectAll = new Button(composite, SWT.NONE);
		unselectAll.setText("Unselect All");
		unselectAll.addSelectionListener(UiUtils.createSelectionAdapter(e -> {
			contentProvider.clearSelection();
			checkFieldTree.setCheckedElements(contentProvider.getSelectedFields().toArray());
		}));
		
		Button select = new Button(composite, SWT.NONE);
		select.setText("Select");
		select.addSelectionListener(UiUtils.createSelectionAdapter(e -> {
			checkSelectedFields();
		}));
		
		Button unselect = new Button(composite, SWT.NONE);
		unselect.setText("Unselect");
		unselect.addSelectionListener(UiUtils.createSelectionAdapter(e -> {
			// Acts on the highlighted rows, not the checked ones, unchecking each and deselecting
			// it in the provider.
			for (Object obj : fieldTree.getStructuredSelection().toList()) {
				((CheckboxTreeViewer)fieldTree).setChecked(obj, false);
				contentProvider.deselect((SearchableItem)obj);
			}
		}));

	}

	/**
	 * Checks and selects every highlighted row that is not a FilterGroup. It uses checkFieldTree,
	 * which is set only in multiple mode.
	 */
	public void checkSelectedFields() {
		fieldTree.getStructuredSelection().toList().stream()
			.filter(obj -> !(obj instanceof FilterGroup))
			.forEach(obj -> {
				checkFieldTree.setChecked(obj, true);
				contentProvider.select((ColumnFilter)obj);
			});
	}

	/**
	 * Tells the onSelect callback, if one is set, that the selection changed, without passing the
	 * list on.
	 */
	private void notifySelection(List<ColumnFilter> selection) {
		if (options.getOnSelect() != null)
			options.getOnSelect().run();
	}
	
	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}

	/**
	 * In single mode, returns the highlighted element's getName2 when it is a ColumnFilter, and an
	 * empty list for no selection or a group. In multiple mode, maps every column selected in the
	 * provider to getName2.
	 */
	public List<String> getSelectedFieldNames() {
		if (!options.isMultiple()) {
			SearchableItem column = (SearchableItem) fieldTree.getStructuredSelection().getFirstElement();
			if (column instanceof ColumnFilter)
				return Dtils.listOf(column.getName2());
			else
				return new ArrayList<>();
		} else {
			return contentProvider.getSelectedFields().stream().map(c -> c.getName2())
					.collect(Collectors.toList());
		}

	}

	public SobjectDetails getSobjectDetails() {
		return sobject;
	}
}
