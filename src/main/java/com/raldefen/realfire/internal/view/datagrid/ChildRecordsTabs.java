/*
 * Builds a tab folder with one tab per requested child relationship field of the queried object,
 * and each tab holds its own SoqlDataGrid. At construction, each grid gets a fresh SoqlQueryState
 * for the child object with no records, and its columns come from the field paths found in the
 * children of the current parent query. refreshRecords later fills those same grids from a new
 * list of parent records. Both steps gather children the same way, by reading the parent field's
 * value as a record set and linking each child back to its parent.
 */
package com.raldefen.realfire.internal.view.datagrid;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.widgets.ContentTabFolder;
import com.raldefen.realfire.internal.common.widgets.DisposableComposite;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecord;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecordSet;
import com.raldefen.realfire.internal.connection.model.query.SoqlField;
import com.raldefen.realfire.internal.connection.model.query.SoqlQueryState;
import com.raldefen.realfire.internal.connection.model.sobject.ChildField;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.ui.UIResources;
import com.vityuk.ginger.repackaged.guava.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class ChildRecordsTabs extends DisposableComposite {

	private ContentTabFolder tabFolder;
	private Composite container;
	/**
	 * Both maps are keyed by field name and ignore case, so refreshRecords finds a tab and grid
	 * however the name is cased.
	 */
	private Map<String, CTabItem> tabItemsByName = Dtils.newMapIgnoreCase();
	private Map<String, SoqlDataGrid> gridsByName = Dtils.newMapIgnoreCase();
	private List<String> parentFields;
	private SoqlQueryState queryState;

	/**
	 * Creates one tab with a grid for each child relationship field.
	 */
	public ChildRecordsTabs(Composite parent, SoqlQueryState queryState, List<String> parentFields) {
		super(parent);

		this.queryState = queryState;
		this.parentFields = parentFields;

		container = new Composite(this, SWT.NONE);
		container.setLayout(new GridLayout(1, false));
		container.setLayoutData(new GridData(GridData.FILL_BOTH));

		tabFolder = new ContentTabFolder(container);
		tabItemsByName.values().forEach(p -> UiUtils.disposeControl(p.getControl()));
		tabItemsByName.clear();

		parentFields.forEach(parentField -> {
			CTabItem tabItem = new CTabItem(tabFolder, SWT.NONE);
			DisposableComposite grid = new DisposableComposite(tabFolder);

			SobjectDetails sobject = queryState.getSobject();
			// The parent query's response names minus its child relationship fields, which seed
			// the columns of the grid before its real query state is set.
			List<String> filteredFields = queryState.getFieldSoqlResponseNames().stream()
					.filter(p -> !sobject.isChildField(p)).collect(Collectors.toList());

			// Only the first chunk of two is passed, so Id, Name, Email gives Id, Name; an empty
			// list is passed as it is, because partitioning it yields no first chunk to read.
			SoqlDataGrid view = new SoqlDataGrid(grid, null, true, null, false, true,
					(filteredFields.isEmpty() ? filteredFields : Lists.partition(filteredFields, 2).get(0)));

			SoqlQueryState queryState1 = new SoqlQueryState();

			ChildField childField = queryState.getConnection()
					.getCachedObjectDetails(queryState.getSobject().getName()).getChildField(parentField);

			// For a field that is not a child relationship of the object, only this iteration
			// ends. The tab item and composite created above stay in the folder, and no grid is
			// stored, so refreshRecords skips that field.
			if (childField == null) {
				return;
			}

			SobjectDetails childObject = queryState.getConnection().getCachedObjectDetails(childField.getChildSObject());

			List<SfdcRecord> records = new ArrayList<SfdcRecord>();
			// The child state starts empty and done with total size 0. Its fields are the dotted
			// paths collected from the current children of this relationship, and the grid keeps
			// these columns when refreshRecords loads records later.
			queryState1.setRecords(records).setSobject(childObject).setDone(true).setTotalSize(records.size())
					.setFields(collectFieldPaths(parentField).stream().map(p -> new SoqlField(p))
							.collect(Collectors.toList()));

			queryState1.setConnection(queryState.getConnection());
			view.displayQueryState(queryState1);

			tabItem.setControl(grid);
			// The count shown here is 0 because the record list was just created empty.
			tabItem.setText(parentField + " (" + queryState1.getRecords().size() + " records)");
			tabItem.setImage(UIResources.getImage("field_child.png"));

			tabItemsByName.put(parentField, tabItem);
			gridsByName.put(parentField, view);
		});

		// Selects the first tab when at least one was created, so a tab's content is visible at
		// once.
		if (tabFolder.getItems().length > 0) {
			tabFolder.setSelection(tabFolder.getItems()[0]);
		}

		tabFolder.layout();
		container.layout(true);
	}

	/**
	 * Paths are gathered from the children of this field across every record of the parent query,
	 * so a column appears if any child has that field. The set is labelled with the parent object,
	 * while the collector reads each record's own object.
	 */
	private Collection<String> collectFieldPaths(String parentField) {
		List<SfdcRecord> allChildRecords = extractChildRecords(queryState.getRecords(), parentField);
		SfdcRecordSet recordSet = new SfdcRecordSet(queryState.getSobject(), allChildRecords);
		FieldPathCollector fn = new FieldPathCollector(recordSet);
		Collection<String> paths = fn.getPaths();
		return paths;
	}

	/**
	 * For each field, replaces the grid's records with the children of the given parents, marks
	 * the state done with the child count as total, then refreshes status text, grid and tab
	 * label. For example, two parents with 2 and 3 children give "(5 Records)".
	 */
	public void refreshRecords(List<SfdcRecord> records) {

		parentFields.forEach(parentField -> {
			List<SfdcRecord> childRecords = extractChildRecords(records, parentField);

			SoqlDataGrid view = gridsByName.get(parentField);
			if (view == null) {
				return;
			}

			// Only the records change; the grid keeps the query state and the fields chosen when
			// the tabs were built.
			view.getQueryState().setRecords(childRecords).setDone(true).setTotalSize(childRecords.size());
			view.updateStatusText().refreshGrid();

			tabItemsByName.get(parentField).setText(parentField + " (" + childRecords.size() + " Records)");
		});
	}

	/**
	 * Flattens the child record sets under parentField into one list in parent order, setting each
	 * child's parent record. A value that is not a record set, such as null for a parent without
	 * children, adds nothing.
	 */
	private List<SfdcRecord> extractChildRecords(List<SfdcRecord> records, String parentField) {
		List<SfdcRecord> allChildRecords = new ArrayList<>();
		records.forEach(record -> {
			Object fieldValue = record.getFieldValue(parentField).getValue();
			if (fieldValue instanceof SfdcRecordSet) {
				SfdcRecordSet contacts = (SfdcRecordSet) fieldValue;
				contacts.getRecords().forEach(p -> {
					p.setParentRecord(record);
					allChildRecords.add(p);
				});
			}
		});
		return allChildRecords;
	}

}
