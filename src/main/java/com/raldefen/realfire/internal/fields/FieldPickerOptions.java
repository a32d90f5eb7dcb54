/*
 * Mutable settings shared by the field picking dialog and panel: single or multiple choice, a
 * required flag, select and cancel callbacks, a field predicate, display toggles and a source data
 * operation. Each setter returns this so calls chain, as in new
 * FieldPickerOptions().setOnSelect(...).setRequired(true). FieldPickerDialog reads multiple mode,
 * the cancel callback and selectionMade.
 */
package com.raldefen.realfire.internal.fields;

import com.raldefen.realfire.internal.connection.DataOperation;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectField;

import java.util.function.Predicate;

public class FieldPickerOptions {
	/**
	 * Defaults to true, so fresh options ask for one or more fields unless setMultiple(false) is
	 * called.
	 */
	private boolean multiple = true;
	private boolean required;
	private Runnable onSelect;
	/**
	 * FieldPickerDialog fills this with its own okPressed when it is still null at construction.
	 */
	private Runnable onCancel;
	private Predicate<SobjectField> filter;
	private boolean showRelationships;
	private boolean showFormulas;
	private DataOperation source;
	private boolean selectionMade;

	public boolean isRequired() {
		return required;
	}

	public FieldPickerOptions setRequired(boolean required) {
		this.required = required;
		return this;
	}

	public Runnable getOnSelect() {
		return onSelect;
	}

	public FieldPickerOptions setOnSelect(Runnable onSelect) {
		this.onSelect = onSelect;
		return this;
	}

	public Runnable getOnCancel() {
		return onCancel;
	}

	public FieldPickerOptions setOnCancel(Runnable onCancel) {
		this.onCancel = onCancel;
		return this;
	}

	public Predicate<SobjectField> getFilter() {
		return filter;
	}

	public FieldPickerOptions setFilter(Predicate<SobjectField> filter) {
		this.filter = filter;
		return this;
	}

	public boolean isShowRelationships() {
		return showRelationships;
	}

	public FieldPickerOptions setShowRelationships(boolean showRelationships) {
		this.showRelationships = showRelationships;
		return this;
	}

	public boolean isShowFormulas() {
		return showFormulas;
	}

	public FieldPickerOptions setShowFormulas(boolean showFormulas) {
		this.showFormulas = showFormulas;
		return this;
	}

	public DataOperation getSource() {
		return source;
	}

	public FieldPickerOptions setSource(DataOperation source) {
		this.source = source;
		return this;
	}

	public boolean isMultiple() {
		return multiple;
	}

	public FieldPickerOptions setMultiple(boolean multiple) {
		this.multiple = multiple;
		return this;
	}

	public boolean isSelectionMade() {
		return selectionMade;
	}
}
