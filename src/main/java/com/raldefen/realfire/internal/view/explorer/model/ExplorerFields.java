/*
 * Builds the "Fields" group under an object. Loading creates one ExplorerField for each field in
 * the object's details, with the object's parent prefix, and fetches each one at once so picklist
 * values are ready. The label adds standard and custom field counts from the object's stats when
 * the preference asks for them and the object can be searched.
 */
package com.raldefen.realfire.internal.view.explorer.model;

import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.ui.preferences.Preferences;
import com.raldefen.realfire.ui.view.explorer.ExplorerView.StatsStyleType;

import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.StyledString;

public class ExplorerFields extends ExplorerBase {
	
	private ExplorerObject object;

	public ExplorerFields(ExplorerObject object) {
		super(object, null);
		this.object = object;
	}
	
	@Override
	public StyledString getLabelInternal() {
		StyledString s = new StyledString();
		s.append("Fields");

		StatsStyleType type = Preferences.getExplorerStatsStyle();
		// Counts are skipped when the style is none or the object cannot be searched inside.
		if (!type.isNone() && object.canSearchInside()) {
			SobjectDetails sobjectDetails = object.getDetails();
	        if (type.isLong()) {
				// Long form example: " [standard: 40  custom_data: 5]". The short form uses "std"
				// and "ctm".
				s.append(" [standard: " + sobjectDetails.getStats().getStandardFields()
						+ "  custom_data: " + sobjectDetails.getStats().getCustomFields() + "]", StyledString.QUALIFIER_STYLER);
			} else {
				s.append(" [std: " + sobjectDetails.getStats().getStandardFields()
						+ "  ctm: " + sobjectDetails.getStats().getCustomFields() + "]", StyledString.QUALIFIER_STYLER);
			}
		}
		
		return s;
	}
	
	@Override
	public String getImageId() {
		return "field_standard.gif";
	}
	
	@Override
	protected List<ExplorerBase> loadDetails(IProgressMonitor monitor) {
		
		// retry when the field list is modified while it is being read
		
		try {
			return object.getDetails().getFields().stream()
					.map(fld -> {
						// The object's parent prefix is passed on so fields of a nested object get
						// dotted qualified names.
						ExplorerField field = new ExplorerField(this, fld).setParentPrefix(object.getParentPrefix());
						// Each field is fetched while the list is built, so picklist values load
						// with the field list rather than on expand.
						field.fetchDetails(monitor);
						return field;
					})
					.collect(Collectors.toList());
		} catch (ConcurrentModificationException e) {
			// A retry restarts from the current field list and drops the nodes built so far.
			return loadDetails(monitor);
		}		
	}

	/**
	 * Reports the owning object's flag.
	 */
	public boolean isSubLevel() {
		return object.isSubLevel();
	}

	public ExplorerObject getObject() {
		return object;
	}
}
