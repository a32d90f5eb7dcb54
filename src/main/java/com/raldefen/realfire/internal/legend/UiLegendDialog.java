/*
 * Shows a read-only two-column table. Each LEGEND row puts an icon, loaded through
 * UIResources.getImage, in the first column and its meaning in the second. The table is filled
 * once while the dialog area is built. Rows have no selection handling, and the only button closes
 * the dialog.
 */
package com.raldefen.realfire.internal.legend;

import com.raldefen.realfire.internal.common.BaseDialog;
import com.raldefen.realfire.ui.UIResources;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * Explains the icons used in the explorer and the results views (the same icons ImageProvider
 * picks for connections, objects, fields and records).
 */
public class UiLegendDialog extends BaseDialog {

	/**
	 * Each entry is a pair {image file name, meaning}, and the order here is the row order in the
	 * table. Adding a row needs only a new pair here, with an image name that UIResources.getImage
	 * can load.
	 */
	private static final String[][] LEGEND = {
			{ "database.png", "Connection, not connected" },
			{ "database_go.png", "Connection with details loaded, not connected" },
			{ "database_connect.png", "Connection, connected" },
			{ "object_standard.png", "Standard object" },
			{ "object_custom.png", "Custom object" },
			{ "object_metadata2.png", "Other object (tooling, setup or metadata object)" },
			{ "object_favorite.png", "Favorite object" },
			{ "field_id.png", "Id field" },
			{ "field_name.png", "Name field" },
			{ "field_standard.png", "Standard field" },
			{ "field_custom.png", "Custom field" },
			{ "field_parent.png", "Parent relationship (lookup / master-detail)" },
			{ "field_parent_custom.png", "Custom parent relationship (__r)" },
			{ "field_child.png", "Child relationship" },
			{ "field_child_custom.png", "Custom child relationship (__r)" },
			{ "field_group.png", "Field group" },
			{ "record_type.png", "Record type" },
			{ "metadata_folder.png", "Metadata folder" },
			{ "metadata_file.png", "Metadata file" },
			{ "debug_log.png", "Debug log in the org" },
			{ "debug_log_local.png", "Debug log saved locally" },
			{ "record_created.png", "Record created" },
			{ "record_updated.png", "Record updated" },
			{ "record_locked.png", "Record locked" },
			{ "record_unlocked.png", "Record unlocked" },
			{ "status_success.png", "Completed successfully" },
			{ "status_success_partial.png", "Completed with some errors" },
			{ "status_error2.png", "Failed" },
			{ "status_processing2.png", "In progress" },
			{ "status_cancelled2.png", "Cancelled" },
			{ "status_skipped2.png", "Skipped" },
	};

	public UiLegendDialog(Shell parentShell) {
		super(parentShell, "UiLegendDialog", false);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		setTitle("UI Legend");
		setMessage("What the icons in the explorer and the results views stand for");
		Composite container = (Composite) super.createDialogArea(parent);

		Composite composite = new Composite(container, SWT.NONE);
		composite.setLayout(new GridLayout(1, false));
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));

		// FULL_SELECTION highlights a whole row rather than one cell. V_SCROLL lets the rows
		// scroll when the dialog is shorter than the list.
		Table table = new Table(composite, SWT.BORDER | SWT.FULL_SELECTION | SWT.V_SCROLL);
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		table.setHeaderVisible(true);
		table.setLinesVisible(true);

		TableColumn iconColumn = new TableColumn(table, SWT.NONE);
		iconColumn.setText("Icon");
		// The column widths add up to 60 + 420 = 480 pixels, which fits inside the 550-pixel
		// initial width with room left for borders and the scroll bar.
		iconColumn.setWidth(60);
		TableColumn meaningColumn = new TableColumn(table, SWT.NONE);
		meaningColumn.setText("Meaning");
		meaningColumn.setWidth(420);

		for (String[] entry : LEGEND) {
			TableItem item = new TableItem(table, SWT.NONE);
			// Column 0 gets only the image and column 1 only the text, so each cell lines up with
			// its header.
			item.setImage(0, UIResources.getImage(entry[0]));
			item.setText(1, entry[1]);
		}

		return container;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// The single button uses the OK id with a Close label, so closing takes the ordinary OK
		// path.
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.CLOSE_LABEL, true);
	}

	@Override
	protected Point getRfeInitialSize() {
		// Sized so that both columns show in full without horizontal scrolling.
		return new Point(550, 600);
	}
}
