/*
 * Shows the per-step limit usage held in a DebugLogContent as a hierarchical table, or a read-only
 * message when there are no limit items. Root rows carry only the step number and code unit, and
 * child rows carry only the limit figures, because each column returns null for the other kind of
 * row. Child rows get a background colour chosen by how much of the limit is used, and every row
 * is expanded once the items are loaded.
 */
package com.raldefen.realfire.internal.debuglogs;

import com.raldefen.realfire.internal.common.SourceEditor;
import com.raldefen.realfire.internal.common.datatable.ColumnType;
import com.raldefen.realfire.internal.common.datatable.DatatableConfig;
import com.raldefen.realfire.internal.common.datatable.DatatableViewer;
import com.raldefen.realfire.internal.common.widgets.DisposableComposite;
import com.raldefen.realfire.internal.debuglogs.model.DebugLogContent;
import com.raldefen.realfire.internal.debuglogs.model.DebugLogLimitItem;
import com.raldefen.realfire.ui.UIResources;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class DebugLogLimitsWidget extends DisposableComposite {

	private DebugLogContent content;

	/**
	 * When the model has no limit items, only the message editor is created and the constructor
	 * returns early, so no table or viewer exists for an empty model.
	 */
	public DebugLogLimitsWidget(Composite parent, DebugLogContent model) {
		super(parent, SWT.NONE);
		this.content = model;

		List<DebugLogLimitItem> items = model.getLimitItems();
		if (items.isEmpty()) {
			new SourceEditor(this, true, true, false).setText("<no limits found - use Apex Profile Fine level to capture limits>");
			return;
		}

		DatatableConfig<DebugLogLimitItem> config = new DatatableConfig<>();
		config.setResizable(true);
		config.setAutoSize(false);
		config.setHierarchical(true);
		config.setExpandChildren(true);
		// Shading thresholds for child rows: 50% or less gets no colour, above 50% up to 75% gets
		// the first colour, and anything above 75% gets the second. For example, 60 gets the first
		// colour and 80 gets the second. Root rows are never shaded.
		config.setBackgroundColor(item -> {
			if (item.isRootNode()) {
				return null;
			} else if (item.getUsedPercentage() <= 50) {
				return null;
			} else if (item.getUsedPercentage() <= 75) {
				return UIResources.getColor("#fffde1");
			} else {
				return UIResources.getColor("#fceced");
			}
		});

		// Each column's value function returns null for the row kind it does not describe. This
		// keeps step and code-unit cells blank on limit rows and limit cells blank on step rows.
		config.addColumn("Step#", ColumnType.integer, 75, item -> item.isRootNode() ? item.getStepNum() : null);
		config.addColumn("Code Unit", ColumnType.text, 400, item -> item.isRootNode() ? item.getCodeUnit() : null);
		config.addColumn("Limit", ColumnType.text, 250, item -> item.isRootNode() ? null : item.getLimitName());

		config.addColumn("Used %", ColumnType.percent, 75, item -> item.isRootNode() ? null : item.getUsedPercentage());
		config.addColumn("Max", ColumnType.number, 75, item -> item.isRootNode() ? null : item.getMax());
		config.addColumn("Used", ColumnType.number, 75, item -> item.isRootNode() ? null : item.getUsed());
		config.addColumn("Remaining", ColumnType.number, 75, item -> item.isRootNode() ? null : item.getRemaining());

		DatatableViewer<DebugLogLimitItem> viewer = new DatatableViewer<>(this, config);
		viewer.setItems(items);
		// Expanding after setItems makes the child limit rows visible without the user opening
		// each step.
		viewer.expandAll();
	}

	/**
	 * The empty override stops SWT's subclass check from rejecting this Composite subclass.
	 */
	@Override
	protected void checkSubclass() {

	}
}
