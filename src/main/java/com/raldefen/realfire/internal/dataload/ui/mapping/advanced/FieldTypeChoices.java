/*
 * Builds a combo of field type codes that offers every FieldType except address, using each code
 * as both key and label.
 */
package com.raldefen.realfire.internal.dataload.ui.mapping.advanced;

import com.raldefen.common.core.model.FieldType;
import com.raldefen.realfire.internal.common.MappedCombo;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.swt.widgets.Composite;

public class FieldTypeChoices extends MappedCombo {

	public FieldTypeChoices(Composite parent, String value) {
		super(parent, getItemLabels(), value, false);
	}
	
	static private Map<String, String> getItemLabels() {
		// Collectors.toMap gives an unordered map, and it throws IllegalStateException if two
		// types share a code.
		return Arrays.asList(FieldType.values()) //
				.stream() //
				.filter(FieldTypeChoices::isChoosable) //
				.collect(Collectors.toMap(t -> t.getCode(), t -> t.getCode()));
	}
	
	static private boolean isChoosable(FieldType type) {
		if (type == FieldType.address) return false;
		return true;
	}
}
