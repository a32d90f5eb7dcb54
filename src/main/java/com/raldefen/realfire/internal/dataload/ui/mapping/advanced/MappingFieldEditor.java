/*
 * Edits one side of a DataloadMappingEntry (its field name, type and formats) through a field
 * combo, a FieldTypeChoices combo and a text box. load binds the editor to an entry and a
 * StepSourceMode and fills the widgets from the input_* or output_* properties; save writes the
 * widgets back to that same side. save relies on load having run first, since it uses the entry
 * and mode that load stores.
 */
package com.raldefen.realfire.internal.dataload.ui.mapping.advanced;

import com.raldefen.common.core.model.Field;
import com.raldefen.common.core.model.FieldType;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.dataloader.common.model.DataloadMappingEntry;
import com.raldefen.dataloader.common.model.StepSourceMode;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class MappingFieldEditor extends Composite {
	private Combo fieldCombo;
	private Text formatsText;
	private FieldTypeChoices typeChooser;

	private DataloadMappingEntry entry;

	private StepSourceMode sourceMode;

	/**
	 * Create the composite.
	 */
	public MappingFieldEditor(Composite parent, int style) {
		super(parent, style);
		
		Composite container = this;
		// Callers may replace this layout data; AdvancedMappingDialog sets its own right after
		// construction.
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		container.setLayout(new GridLayout(2, false));
		
		Label lblField = new Label(container, SWT.NONE);
		lblField.setLayoutData(new GridData(SWT.RIGHT, SWT.FILL, false, false, 1, 1));
		lblField.setText("Field");
		
		// Not read-only, so the user can type a field name that is not in the list, and it is
		// saved as entered.
		fieldCombo = new Combo(this, SWT.NONE);
		fieldCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Label lblType = new Label(container, SWT.NONE);
		lblType.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblType.setText("Type");
		
		// Created with no initial value; load sets the type code later.
		typeChooser = new FieldTypeChoices(container, null);
		typeChooser.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Label lblFormats = new Label(container, SWT.NONE);
		lblFormats.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblFormats.setText("Formats");
		
		formatsText = new Text(container, SWT.BORDER);
		formatsText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

	}

	public void load(DataloadMappingEntry entry, StepSourceMode sourceMode, List<Field> fields) {
		this.entry = entry;
		this.sourceMode = sourceMode;
		
		// The combo offers the names of the given fields, and the entry's current field is then
		// set as its text whether or not it is one of them.
		fieldCombo.setItems( //
				fields.stream() //				
				.map(f -> f.getName()) //
				.toArray(sz -> new String[sz] ));
		
		if (sourceMode.isInput()) {
			fieldCombo.setText(Dtils.emptyIfNull(entry.getInput_field()));
			// A null type passes null to the chooser, while a set type passes its code, which
			// matches the keys built by FieldTypeChoices.
			typeChooser.setText(entry.getInput_type() == null ? null: entry.getInput_type().getCode());
			formatsText.setText(Dtils.emptyIfNull(entry.getInput_formats()));
		}
		else {
			fieldCombo.setText(Dtils.emptyIfNull(entry.getOutput_field()));
			typeChooser.setText(entry.getOutput_type() == null ? null: entry.getOutput_type().getCode());
			formatsText.setText(Dtils.emptyIfNull(entry.getOutput_formats()));
		}
	}

	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}

	public void save() {
		if (sourceMode.isInput()) {
			entry.setInput_field(Dtils.nullIfEmpty(fieldCombo.getText()));
			// Blank type text gives a null type, and any other text is looked up with
			// FieldType.fromCode; empty field and formats text are stored as null through
			// Dtils.nullIfEmpty.
			entry.setInput_type(Dtils.isBlank(typeChooser.getText()) ? null : FieldType.fromCode(typeChooser.getText()));
			entry.setInput_formats(Dtils.nullIfEmpty(formatsText.getText()));
		}
		else {
			entry.setOutput_field(Dtils.nullIfEmpty(fieldCombo.getText()));
			entry.setOutput_type(Dtils.isBlank(typeChooser.getText()) ? null : FieldType.fromCode(typeChooser.getText()));
			entry.setOutput_formats(Dtils.nullIfEmpty(formatsText.getText()));			
		}
	}
}
