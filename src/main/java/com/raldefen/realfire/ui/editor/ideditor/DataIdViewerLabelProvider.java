/*
 * Turns elements of the Id viewer into one-line labels by joining a field part and a value part
 * with a space. A LoadingPlaceholder gives its own text and an empty value. Every other element is
 * cast to FieldValue, so an element of any other type throws ClassCastException.
 */
package com.raldefen.realfire.ui.editor.ideditor;

import com.raldefen.realfire.internal.connection.LoadingPlaceholder;
import com.raldefen.realfire.internal.connection.model.query.FieldValue;
import com.raldefen.realfire.internal.connection.model.query.RecordGroup;
import com.raldefen.realfire.ui.preferences.Preferences;

import org.eclipse.jface.viewers.LabelProvider;

public class DataIdViewerLabelProvider extends LabelProvider {
	@Override
	public String getText(Object element) {
		// For a placeholder this yields its text followed by a trailing space, because the value
		// part is empty.
		String text = getFieldText(element) + " " + getValueText(element);
		return text; 
	}
	
	public String getValueText(Object element){
		if(element instanceof LoadingPlaceholder)
			return "";
		
		FieldValue value = (FieldValue)element;
		Object fieldValue = value.getValue();
		if(fieldValue == null)
			return Preferences.getSoqlNullString();
		// A nested record group is shown by its size only, e.g. a group of 3 records reads "3
		// Records".
		if(fieldValue instanceof RecordGroup){
			return ((RecordGroup)fieldValue).getRecords().size() + " Records";
		}
		return fieldValue.toString();	
	}
	
	public String getFieldText(Object element) {
		if(element instanceof LoadingPlaceholder)
			return ((LoadingPlaceholder)element).toString();
		
		FieldValue element1 = (FieldValue)element;
		return element1.getName();
	}
}
