/*
 * Edits one DataCopyObject at a time inside a bordered container whose StackLayout shows either a
 * "No Object Selected!" panel or the properties group. setObject is the entry point. It first
 * writes the widget values back into the object being left through saveToObject, then swaps in the
 * new object, switches the stacked panel and fills the widgets through refreshFields. The group's
 * buttons open the where-clause builder, validate the clause or count matching records on the
 * source connection in the background, and open the parent-object and field-mapping dialogs, which
 * write straight into the current object.
 */
package com.raldefen.realfire.internal.dataload.ui.mapping.datacopy;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.dataloader.common.model.datacopy.DataCopyConsts;
import com.raldefen.dataloader.common.model.datacopy.DataCopyObject;
import com.raldefen.realfire.internal.ui.Refresher;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.internal.common.MessageConsumer;
import com.raldefen.realfire.internal.common.SourceEditor;
import com.raldefen.realfire.internal.common.StatusMessage;
import com.raldefen.realfire.internal.common.widgets.MarginDisposableComposite;
import com.raldefen.realfire.internal.common.widgets.MessagePanel;
import com.raldefen.realfire.internal.connection.DataOperation;
import com.raldefen.realfire.internal.connection.model.SobjectSummary;
import com.raldefen.realfire.internal.connection.search.SobjectPicker;
import com.raldefen.realfire.internal.dataload.ui.mapping.MappingDialog;
import com.raldefen.realfire.internal.dataload.ui.mapping.datacopy.model.DataCopyUIContext;
import com.raldefen.realfire.internal.fields.PredicateBuilderDialog;

import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class DataCopyObjectEditor extends MarginDisposableComposite {

	/**
	 * Supplies the source and target connections and the target objects offered by the target
	 * picker.
	 */
	private DataCopyUIContext context;
	/**
	 * Called with the current object only after editParentObjects has replaced its parent list.
	 */
	private Consumer<DataCopyObject> objectChangedListener;
	/**
	 * Built only when showTargetObject is true and null otherwise, so refreshFields and
	 * saveToObject check it before use.
	 */
	private SobjectPicker targetObjectCombo;
	private Composite container;
	private StackLayout stackLayout;
	private Group propertiesGroup;
	private MessagePanel emptyPanel;
	/**
	 * Runs the count and validation queries with progress off the UI thread; their results come
	 * back through UiUtils.runOnUiThread.
	 */
	private Refresher progressRunner = new Refresher();
	private SourceEditor whereClauseEditor;
	private Text limitText;
	private Consumer<StatusMessage> messageConsumer;
	/**
	 * Null while the empty panel is on top; the buttons that read it are reachable only once
	 * setObject has shown the properties group for a non-null object.
	 */
	private DataCopyObject copyObject;
	private boolean showTargetObject;

	public DataCopyObjectEditor(Composite parent, DataCopyUIContext context, Consumer<StatusMessage> messageConsumer,
			Consumer<DataCopyObject> objectChangedListener, boolean showTargetObject_) {
		super(parent);

		this.context = context;
		this.objectChangedListener = objectChangedListener;
		this.showTargetObject = showTargetObject_;
		// Falls back to a new MessageConsumer when none is given, so the handlers can report
		// errors without null checks.
		this.messageConsumer = Dtils.firstNotNull(messageConsumer, new MessageConsumer());

		container = new Composite(this, SWT.BORDER);
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		stackLayout = new StackLayout();
		container.setLayout(stackLayout);

		// Both children are built up front and StackLayout shows only topControl, which stays the
		// empty panel until setObject receives a non-null object.
		propertiesGroup = createPropertiesGroup(container);
		emptyPanel = createEmptyPanel(container);

		stackLayout.topControl = emptyPanel;
	}

	private MessagePanel createEmptyPanel(Composite container) {
		MessagePanel emptyPanel = new MessagePanel(container, "No Object Selected!");
		return emptyPanel;
	}

	private Group createPropertiesGroup(Composite container) {
		Group group = new Group(container, SWT.NONE);
		group.setText("Object Properties");
		group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		group.setLayout(new GridLayout(1, false));

		Label whereLabel = new Label(group, SWT.NONE);
		whereLabel.setText("Where (do not specify 'where' keyword)");

		whereClauseEditor = new SourceEditor(group, true, false, false);
		GridData gd_sourceText = new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1);
		gd_sourceText.heightHint = 102;
		whereClauseEditor.setLayoutData(gd_sourceText);

		Composite limitComposite = new Composite(group, SWT.NONE);
		GridLayout gl_composite_2 = new GridLayout(2, false);
		gl_composite_2.verticalSpacing = 0;
		gl_composite_2.marginWidth = 0;
		gl_composite_2.marginHeight = 0;
		gl_composite_2.horizontalSpacing = 0;
		limitComposite.setLayout(gl_composite_2);
		limitComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		Label limitLabel = new Label(limitComposite, SWT.NONE);
		limitLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		limitLabel.setText("Limit");

		limitText = new Text(limitComposite, SWT.BORDER);
		GridData gd_text = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_text.widthHint = 118;
		limitText.setLayoutData(gd_text);

		Composite whereToolbarComposite = new Composite(group, SWT.NONE);
		whereToolbarComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
		GridLayout gridLayout = new GridLayout(3, false);
		gridLayout.verticalSpacing = 0;
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		gridLayout.horizontalSpacing = 0;
		whereToolbarComposite.setLayout(gridLayout);

		Button addWhereButton = new Button(whereToolbarComposite, SWT.NONE);
		addWhereButton.setText("Build Where Clause");
		addWhereButton.addSelectionListener(UiUtils.createSelectionAdapter(__ -> buildWhereClause()));

		Button validateWhereButton = new Button(whereToolbarComposite, SWT.NONE);
		validateWhereButton.setText("Validate");
		validateWhereButton.addSelectionListener(UiUtils.createSelectionAdapter(__ -> validateWhereClause()));

		Button theViewRecordCountButton = new Button(whereToolbarComposite, SWT.NONE);
		theViewRecordCountButton.setText("View Record Count");
		theViewRecordCountButton.addSelectionListener(UiUtils.createSelectionAdapter(__ -> showRecordCount()));

		Label blankLabel = new Label(group, SWT.NONE);
		blankLabel.setText(" ");

		Composite composite = new Composite(group, 0);
		GridLayout gl_composite = new GridLayout(2, false);
		gl_composite.verticalSpacing = 0;
		gl_composite.marginWidth = 0;
		gl_composite.marginHeight = 0;
		gl_composite.horizontalSpacing = 0;
		composite.setLayout(gl_composite);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		// The composite is a two-column grid of label and control, so each pair of blank labels
		// fills a whole row as a spacer and keeps the next label in the first column.
		if(showTargetObject) {
			Label targetSobjectLabel = new Label(composite, 0);
			targetSobjectLabel.setText("Target Object");

			targetObjectCombo = new SobjectPicker(composite, DataOperation.insert_update,
					context.getTargetAvailableObjects(), null, null);
			targetObjectCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
			new Label(composite, SWT.NONE);
			new Label(composite, SWT.NONE);
		}

		Label lblParentObjects = new Label(composite, SWT.NONE);
		lblParentObjects.setText("Parent Objects");

		Button btnEditParentObjects = new Button(composite, SWT.NONE);
		btnEditParentObjects.setText("Edit Parent Objects");
		btnEditParentObjects.addSelectionListener(UiUtils.createSelectionAdapter(__ -> editParentObjects()));
		
		// Spacer row between the parent-objects and field-mapping rows.
		new Label(composite, SWT.NONE);
		new Label(composite, SWT.NONE);

		Label lblFieldMapping = new Label(composite, SWT.NONE);
		lblFieldMapping.setText("Field Mapping");

		Button editFieldMappingsButton = new Button(composite, SWT.NONE);
		editFieldMappingsButton.setText("Edit Field Mapping");
		editFieldMappingsButton.addSelectionListener(UiUtils.createSelectionAdapter(__ -> editFieldMapping()));		

		return group;
	}

	private void editParentObjects() {
		List<SobjectSummary> candidates = findParentCandidates();
		// An empty candidate list reports an error naming the source object and opens no dialog.
		if (candidates.isEmpty()) {
			messageConsumer.accept(
					StatusMessage.createError("There are no selectable Parent references in object ["+copyObject.getSource_sobject()+"]"));
			return;
		}

		ParentObjectsPickerDialog dialog = new ParentObjectsPickerDialog(UiUtils.getModalShell(), context, copyObject,
				candidates);
		// JFace returns 0 (OK) from open when OK is pressed; any other code, such as Cancel,
		// leaves the parent list as it was.
		if (!UiUtils.isZero(dialog.open())) {
			return;
		}

		// Only the object names are stored, and they replace the previous list entirely.
		this.copyObject
				.setParent_objects(dialog.getSelectedParents().stream().map(__ -> __.getName()).collect(Collectors.toList()));
		objectChangedListener.accept(copyObject);
	}	

	private List<SobjectSummary> findParentCandidates() {
		// Each parent reference field maps to the summary of the object it points to; distinct
		// collapses several fields that point at the same object (by equals), and sorting by UI
		// label gives the picker a fixed order.
		List<SobjectSummary> parentSobjects = context.getSourceConn().getObjectDetails(copyObject.getSource_sobject())
				.getParentFields().stream()
				.map(__ -> context.getSourceConn().getSobjectSummary(__.getObjectName()))
				.filter(__ -> isSelectableParent(__))
				.distinct()
				.sorted(TypeUtils.compare(__ -> __.getUILabel()))
				.collect(Collectors.toList());
		return parentSobjects;
	}

	private boolean isSelectableParent(SobjectSummary sobject) {
		// Excludes, in this order, names in IGNORED_PARENT_OBJECTS (case-insensitive), the source
		// object itself when it references its own type, and any object that is not both
		// createable and updateable.
		if(Dtils.containsIgnoreCase(DataCopyConsts.IGNORED_PARENT_OBJECTS, sobject.getName())) {
			return false;	
		}
		if(sobject.getName().equalsIgnoreCase(copyObject.getSource_sobject())) {
			return false;	
		}
		if(!sobject.isCreateable() || !sobject.isUpdateable()) {
			return false;		
		}
		return true;
	}

	private void showRecordCount() {
		// The query text is built here on the UI thread because it reads the editor widgets.
		String soql = buildRecordCountSoql();

		progressRunner.run(this,
				"Getting Record Count of " + copyObject.getSource_sobject() + "...", __ -> {

					// The lambda argument is the progress monitor that Refresher hands to the
					// query.
					long count = context.getSourceConn().countRecordsWithDeleted(soql, false, __);
					// The info dialog is SWT UI, so it must be opened on the UI thread.
					UiUtils.runOnUiThread(() -> {
						UiUtils.showInfoDialog("" + copyObject.getSource_sobject() + " Record Count",
								"Matched " + count + " records");
					});
				});

	}

	private String buildRecordCountSoql() {
		// Uses the live widget text rather than the saved clauses, so unsaved edits are counted;
		// for example, Account with where Industry = 'Energy' and limit 50 gives "select id from
		// Account where Industry = 'Energy' limit 50", and blank fields give "select id from
		// Account".
		String soql = "select id from " + copyObject.getSource_sobject();
		if (Dtils.isNotBlank(whereClauseEditor.getText2())) {
			soql += " where " + whereClauseEditor.getText2();
		}
		if (Dtils.isNotBlank(limitText.getText())) {
			soql += " limit " + limitText.getText();
		}
		return soql;
	}

	private void editFieldMapping() {
		// The dialog receives the current mapping and a DataCopyFieldSource over both connections
		// for this object.
		MappingDialog dialog = new MappingDialog(UiUtils.getModalShell(), copyObject.getMapping(),
				new DataCopyFieldSource(context.getSourceConn(), context.getTargetConn(), copyObject));
		// The mapping is replaced only on OK; Cancel keeps the old one.
		if (UiUtils.isZero(dialog.open())) {
			copyObject.setMapping(dialog.getMapping());
		}
	}

	private void validateWhereClause() {
		String whereClause = whereClauseEditor.getText2();
		// A blank clause is rejected before any query is sent.
		if (Dtils.isBlank(whereClause)) {
			messageConsumer.accept(StatusMessage.createError("Please specify a where clause and try again!"));
			return;
		}

		progressRunner.run(this, "Validating Soql...", __ -> {
			// The query itself is the check: the success message is reached only if querySoql
			// returns without throwing.
			context.getSourceConn()
					.querySoql("select id from " + copyObject.getSource_sobject() + " where " + whereClause, __);

			UiUtils.runOnUiThread(() -> {
				messageConsumer.accept(StatusMessage.createInfo("Where clause validated successfully"));
			});
		});
	}

	private void buildWhereClause() {
		PredicateBuilderDialog dialog = new PredicateBuilderDialog(UiUtils.getModalShell(), context.getSourceConn(),
				copyObject.getSource_sobject());
		if (!UiUtils.isZero(dialog.open())) {
			return;
		}

		// Replaces any text already in the editor rather than appending to it.
		whereClauseEditor.setText(dialog.getResult());
	}

	private void refreshFields() {
		if (copyObject == null) {
			return;
		}
		
		// The group heading names the source object being edited.
		propertiesGroup.setText("Object [" + copyObject.getSource_sobject() + "] Properties");
		
		whereClauseEditor.setText(copyObject.getWhere_clause());
		if(targetObjectCombo != null) {
			// A blank target name, or one the target connection does not know, selects null and
			// clears the picker.
			targetObjectCombo.selectByName(Dtils.isBlank(copyObject.getTarget_sobject()) || !context.getTargetConn().isObjectKnown(copyObject.getTarget_sobject()) 
					? null : copyObject.getTarget_sobject());
		}
		// A null limit shows as empty text, which saveToObject stores back as null, so "no limit"
		// survives a round trip.
		limitText.setText(copyObject.getLimit_clause() == null ? "" : String.valueOf(copyObject.getLimit_clause()));		
	}

	public void saveToObject() {
		// Nothing to save on the first setObject call or while no object is shown.
		if (copyObject == null) {
			return;
		}

		copyObject.setWhere_clause(whereClauseEditor.getText2());
		
		if(targetObjectCombo != null) {
			copyObject.setTarget_sobject(targetObjectCombo.getSelectedName());
		}

		// an empty, invalid or zero limit is stored as no limit
		int interval = Dtils.parseInt(limitText.getText(), 0);
		copyObject.setLimit_clause(interval == 0 ? null : interval);
	}

	public void setObject(DataCopyObject object) {
		// Must run before copyObject is reassigned; otherwise the old object's widget text would
		// be written into the new object.
		saveToObject();
		this.copyObject = object;
		stackLayout.topControl = (object == null ? emptyPanel : propertiesGroup);
		// layout() is needed for StackLayout to show the new topControl.
		container.layout();

		// For a null object this returns at once, and the old widget text stays behind the empty
		// panel.
		refreshFields();
	}
}
