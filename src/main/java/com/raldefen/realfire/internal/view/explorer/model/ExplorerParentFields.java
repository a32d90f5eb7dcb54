/*
 * Groups an object's parent relationships under one explorer node labelled Parents, with optional
 * counts of standard and custom relationships. loadDetails builds one ExplorerParentField per
 * parent field in the object's details and gives each the object's own parent prefix, so nested
 * expansions extend the dotted path. The counts are recomputed from the details each time the
 * label is built, and their wording follows the explorer stats preference.
 */
package com.raldefen.realfire.internal.view.explorer.model;

import com.raldefen.realfire.internal.model.ParentField;
import com.raldefen.realfire.ui.preferences.Preferences;
import com.raldefen.realfire.ui.view.explorer.ExplorerView.StatsStyleType;

import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.StyledString;

public class ExplorerParentFields extends ExplorerBase {
	private ExplorerObject object;

	public ExplorerParentFields(ExplorerObject object) {
		super(object, null);
		this.object = object;
	}

	@Override
	public StyledString getLabelInternal() {
		StyledString str = new StyledString();
		
		// A relationship counts as custom only when its name ends in __r; a null name and every
		// other name count as standard, so two __r names and three others give [std: 3, ctm: 2].
		int customFieldCount = 0;
		int stdFieldCount = 0;
		for (ParentField field : object.getDetails().getParentFields()) {
			if (field.getRelationshipName() != null && 
					field.getRelationshipName().endsWith("__r")) {
				customFieldCount++;
			} else {
				stdFieldCount++;
			}
		}
		
		str.append("Parents");
		StatsStyleType statsStyle = Preferences.getExplorerStatsStyle();
		
		if (! statsStyle.isNone()) {
			String statsStr = null;
			if (statsStyle.isLong()) {
				statsStr = " [standard: " + stdFieldCount + ", custom: " + customFieldCount + "]";
			} else {
				statsStr = " [std: " + stdFieldCount + ", ctm: " + customFieldCount + "]";
			}
			
			str.append(statsStr, StyledString.QUALIFIER_STYLER);
		}
		
		return str;
	}

	@Override
	protected List<ExplorerBase> loadDetails(IProgressMonitor monitor) {
		return object.getDetails().getParentFields().stream()
				.map(field -> new ExplorerParentField(this, field)
						.setParentPrefix(object.getParentPrefix()))
				.collect(Collectors.toList());
	}

	@Override
	protected String getImageId() {
		return "field_parent.png";
	}

	public boolean isSubLevel() {
		return object.isSubLevel();
	}

	@Override
	public String toString() {
		return "ExplorerParentFields [" + conn.getName() + "/"
				+ object.getSobject().getName() + "]";
	}

	public ExplorerObject getObject() {
		return object;
	}

}
