/*
 * Builds the "Children" grouping node under an object, holding one ExplorerChildField for each
 * child relationship in the object's details. Its label counts custom against standard
 * relationships, with the wording chosen by the explorer stats preference.
 */
package com.raldefen.realfire.internal.view.explorer.model;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.realfire.internal.connection.model.sobject.ChildField;
import com.raldefen.realfire.ui.preferences.Preferences;
import com.raldefen.realfire.ui.view.explorer.ExplorerView.StatsStyleType;

import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.StyledString;

public class ExplorerChildFields extends ExplorerBase {
	
	private ExplorerObject object;

	public ExplorerChildFields(ExplorerObject object) {
		super(object, null);
		this.object = object;
	}
	
	@Override
	public StyledString getLabelInternal() {
		
		int customChilds = 0;
		int standardChilds = 0;
		for (ChildField f : object.getDetails().getChildRelationships()) {
			// Only a name ending in "__r" counts as custom, so "Invoices__r" is custom while
			// "Contacts" and a null name count as standard.
			if (f.getRelationshipName() != null && f.getRelationshipName().endsWith("__r")) {
				customChilds += 1;
			} else {
				standardChilds += 1;
			}
		}
		
		StyledString s = new StyledString();
		s.append("Children");
        // Example with 3 standard and 1 custom: long style appends " [standard: 3, custom: 1]",
        // short style " [std: 3, ctm: 1]", none appends nothing.
        StatsStyleType type = Preferences.getExplorerStatsStyle();
		if (!type.isNone()) {
			String str = null;
			if (type.isLong()) {
				str = " [standard: " + standardChilds + ", custom: " + customChilds + "]";
			} else {
				str = " [std: " + standardChilds + ", ctm: " + customChilds + "]";
			}
			
			s.append(str, StyledString.QUALIFIER_STYLER);
		}
		return s;
	}
	
	@Override
	protected List<ExplorerBase> loadDetails(IProgressMonitor monitor) {
		
		// The child nodes are only built and sorted here, not fetched, so each relationship's
		// object is described when that node is expanded.
		return object.getDetails().getChildRelationships().stream()
					.map(fld -> {
						ExplorerChildField f = new ExplorerChildField(this, fld);
						return f;
					})
					.sorted(TypeUtils.compare(ExplorerChildField::getSortKey))
					.collect(Collectors.toList());
	}

	@Override
	protected String getImageId() {
		return "field_child.png";
	}
	
	/**
	 * Reports the owning object's flag, so a grouping node under a nested relationship object
	 * reports itself as a sub-level too.
	 */
	public boolean isSubLevel() {
		return object.isSubLevel();
	}

	@Override
	public String toString() {
		return "ExplorerChildFields"
				+ " ["
				+ conn.getName()
				+ "/"
				+ object.getSobject().getName()
				+ "]";
	}

	public ExplorerObject getObject() {
		return object;
	}
}
