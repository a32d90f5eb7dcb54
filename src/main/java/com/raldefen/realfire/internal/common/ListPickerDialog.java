/*
 * Lets the user pick items of type T from a CheckableFilterTree built from a DatatableConfig. The
 * config sets the rules that okPressed checks: whether an empty pick is allowed, whether exactly
 * one item is required, and an upper limit on the count. When the config is not filterable, a
 * mouse listener from UiUtils on the tree also calls okPressed. A failed check shows an error and
 * keeps the dialog open. Otherwise the picked list is kept for getSelectedItems.
 */
package com.raldefen.realfire.internal.common;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.widgets.CheckableFilterTree;
import com.raldefen.realfire.internal.common.widgets.DatatableConfig;
import com.raldefen.realfire.internal.ui.UiUtils;

import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class ListPickerDialog<T> extends BaseDialog {

	private DatatableConfig<T> config;
	private CheckableFilterTree<T> listWidget;
	private List<T> selectedItems;

	private String title;
	private String message;

	public ListPickerDialog(Shell parent, String title, String message, DatatableConfig<T> config) {
		super(parent, "ListSelectionDialog", true);
		this.title = title;
		this.message = message;
		this.config = config;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);

		final Composite composite = new Composite(container, SWT.NONE);
		composite.setLayout(UiUtils.createGridLayout(1, 5, 0));
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));

		listWidget = new CheckableFilterTree<T>(composite, config);

		if (!config.isFilterable()) {
			listWidget.getTree().addMouseListener(UiUtils.createMouseListener(() -> {
				okPressed();
			}));
		}

		setTitle(title);
		setMessage(Dtils.emptyIfNull(message));
		return container;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		buttonsComposite = parent;

		createButton(parent, OK, IDialogConstants.OK_LABEL, true);
		createButton(parent, CANCEL, IDialogConstants.CANCEL_LABEL, false);

		// The onSelect hook receives the dialog after OK and Cancel exist.
		if (config.getOnSelect() != null) {
			config.getOnSelect().accept(this);
		}
	}

	@Override
	protected Point getRfeInitialSize() {
		return new Point(800, 600);
	}

	@Override
	protected void okPressed() {
		// The checks run in order, and the first one that fails stops OK.
		selectedItems = listWidget.getSelectedItems();

		// Check whether any items selected
		if (selectedItems.isEmpty() && !config.isMultiSelect()) {
			setErrorMessage("Please select at least one item");
			return;
		}

		// Check if multiple selected if no filter on
		if (selectedItems.size() != 1 && !config.isFilterable()) {
			setErrorMessage("Please select one item and click Ok. You can also doubleclick an item to select it.");
			return;
		}
		
		// getDefaultIndex acts as an upper limit here and only when it is positive: with 3,
		// picking 4 fails and picking 3 passes.
		if (config.getDefaultIndex() > 0 && selectedItems.size() > config.getDefaultIndex()) {
			setErrorMessage("You can select max " + config.getDefaultIndex() + " items but have selected " + selectedItems.size() + " items. Please unselect a few and try again.");
			return;
		}

		super.okPressed();
	}

	/**
	 * Null until OK is pressed; after a failed OK it holds the rejected list.
	 */
	public List<T> getSelectedItems() {
		return selectedItems;
	}
}
