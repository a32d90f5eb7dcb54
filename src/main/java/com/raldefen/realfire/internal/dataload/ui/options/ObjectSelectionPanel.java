/*
 * Lets the user pick the sobject a data load writes into and, for upserts, the field to match
 * records on. The picker lists objects from the connection, filtered by what the chosen operation
 * allows. Picking an object calls updateUpsertFields, which refills the upsert combo from that
 * object's cached details. The saved "sobject" and "upsert_field" properties are restored when the
 * panel is built and written back by applyChanges. isOptionsValid requires an object and, for
 * upserts, a non-blank upsert field.
 */
package com.raldefen.realfire.internal.dataload.ui.options;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.Properties;
import com.raldefen.dataloader.common.model.DataloadType;
import com.raldefen.realfire.internal.common.MappedCombo;
import com.raldefen.realfire.internal.common.StatusMessage;
import com.raldefen.realfire.internal.connection.DataOperation;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.SobjectSummary;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectField;
import com.raldefen.realfire.internal.connection.search.SobjectPicker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class ObjectSelectionPanel extends SourceOptionsPanel {
	private SalesforceConnection connection;

	private Properties<?> properties; 
	
	private SobjectPicker objectPicker;
	/**
	 * The full, unfiltered object list from the connection. getSelectableObjects fetches it on
	 * first use and then reuses it.
	 */
	private List<SobjectSummary> sobjects;
	
	// Upsert props
	private MappedCombo upsertFieldCombo;
	
	private DataloadType operation;

	public ObjectSelectionPanel(Composite sash, SalesforceConnection connection, DataloadType operation, Properties<?> properties, Runnable toggleSidebar, Consumer<StatusMessage> errorHandler) {
		super(sash, properties, toggleSidebar, errorHandler);

		this.connection = connection;
		this.operation = operation;
		this.properties = properties;
		
		GridLayout gl = new GridLayout(2, false);
		setLayout(gl);
		
		Label label = new Label(this, SWT.NONE);
		label.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1));
		label.setText("Object");
		
		// The picker is always given DataOperation.insert. Filtering for the real operation is
		// already done by getSelectableObjects. Each selection change calls updateUpsertFields.
		objectPicker = new SobjectPicker(this, DataOperation.insert,  getSelectableObjects(), null, this::updateUpsertFields);
		objectPicker.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		if(operation.isUpsert()) {
			label = new Label(this, SWT.NONE);
			label.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1));
			label.setText("Upsert Field");
			upsertFieldCombo = new MappedCombo(this, new HashMap<>(), null);
			upsertFieldCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
			
			// Fills the combo for whatever the picker holds at first. A null selection returns
			// early, leaving the combo with its empty mappings.
			updateUpsertFields(objectPicker.getSelection());
		}
		
		// Runs last, so the picker and, for upserts, the combo both exist before saved values are
		// applied to them.
		restoreSelection();
	}
	
	private List<SobjectSummary> getSelectableObjects() {
		// With a null connection, sobjects stays null and an empty list is returned. The fetch is
		// tried again on the next call.
		if(sobjects == null) {
			sobjects = connection == null ? null : connection.getSobjectsList(false).getSobjects();
		}

		if(sobjects != null) {
			return sobjects.stream().filter(this::isSelectable).collect(Collectors.toList());
		} else {
			return new ArrayList<>();
		}
	}
	
	/**
	 * Custom metadata objects pass for insert, update, upsert and delete whatever their flags are,
	 * but not for undelete or purge. An operation matching none of the checks allows every object.
	 * Example: an object that is updateable but not createable is offered for update and upsert,
	 * but not for insert.
	 */
	private boolean isSelectable(SobjectSummary summary) {
		if(operation.isInsert()) {
			return summary.isCreateable() || summary.isCustomMetadataObject();
		} else if(operation.isUpdate()) {
			return summary.isUpdateable() || summary.isCustomMetadataObject();
		} else if(operation.isUpsert()) {
			return summary.isCreateable() || summary.isUpdateable() || summary.isCustomMetadataObject();
		} else if(operation.isDelete()) {
			return summary.isDeletable() || summary.isCustomMetadataObject();
		} else if(operation.isUndelete()) {
			return summary.isUndeletable();
		} else if(operation.isPurge()) {
			return summary.isDeletable();
		} else {
			return true;
		}
	}
	
	private void updateUpsertFields(SobjectSummary obj) {
		// Also covers picker callbacks when the panel is not in upsert mode, where
		// upsertFieldCombo is null.
		if(!operation.isUpsert() || obj == null) {
			return;
		}
		
		SobjectDetails details = connection.getCachedObjectDetails(obj.getName());
		Map<String, String> mappings;
		// A custom metadata object gets the single choice DeveloperName. Other objects offer each
		// field from getUpsertFields, keyed and shown by its name. Collectors.toMap throws
		// IllegalStateException if two fields share a name.
		if(details.isCustomMetadataObject()) {
			mappings = Dtils.mapOf("DeveloperName", "DeveloperName");
		} else {
			mappings = details.getUpsertFields().stream().collect(Collectors.toMap(SobjectField::getName, SobjectField::getName));
		}
		upsertFieldCombo.setMappings(mappings);
		// Every object change resets the text to "Id", so a field chosen for the previous object
		// is not carried over.
		upsertFieldCombo.setText("Id");
	}
	
	private void restoreSelection() {
		String selectedObject = properties.getString("sobject");
		if(StringUtils.isNotBlank(selectedObject)) {
			// Resolves the saved name through the connection, so a connection is needed whenever a
			// saved object name exists.
			SobjectSummary summary = connection.getSobjectSummary(selectedObject);
			objectPicker.select(summary);
		}
		
		if(operation.isUpsert()) {
			String upsertField = properties.getString("upsert_field");
			// Replaces the "Id" that updateUpsertFields set with the saved value.
			upsertFieldCombo.setText(upsertField);
		}
	}

	@Override
	protected void checkSubclass() {
	}

	@Override
	protected void applyChanges() {
		// Object & Upsert name
		properties.setString("sobject", objectPicker.getSelection() == null ? null : objectPicker.getSelection().getName());
		// Operations other than upsert write null here, so no upsert field is stored for them.
		properties.setString("upsert_field", operation.isUpsert() ? upsertFieldCombo.getText() : null);
	}

	@Override
	public boolean isOptionsValid() {
		if(objectPicker.getSelection() == null) {
			errorHandler.accept(StatusMessage.createError("Please select sobject to import data into"));
			objectPicker.setFocus();
			return false;
		}
		
		if(operation.isUpsert()) {
			if(StringUtils.isBlank(upsertFieldCombo.getText())) {
				errorHandler.accept(StatusMessage.createError("Please select a Upsert field"));
				upsertFieldCombo.setFocus();
				return false;
			}
		}
		
		return true;
	}

}
