/*
 * Represents one parent relationship of an object as an explorer node which, when expanded, loads
 * the related parent object and shows that object's own nodes in its place. getLabelInternal
 * builds the label from the relationship and its target object. loadDetails creates a fresh
 * ExplorerObject for the target, marks it as a sub level with an accumulated dotted prefix,
 * fetches its details and returns its children. The owning ExplorerParentFields sets the prefix
 * before loading, so chained relationships build paths such as Account.Owner.
 */
package com.raldefen.realfire.internal.view.explorer.model;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.connection.model.SobjectSummary;
import com.raldefen.realfire.internal.license.check.LicenseGuard;
import com.raldefen.realfire.internal.model.ParentField;
import com.raldefen.realfire.internal.ui.ImageProvider;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.StyledString;

public class ExplorerParentField extends ExplorerBase {
	private ParentField parentField;
	private ExplorerObject explorerSobject;
	private String parentPrefix;

	public ExplorerParentField(ExplorerParentFields parent, ParentField field) {
		super(parent, field);
		this.parentField = field;
		// Until loadDetails runs, this holds the object that owns the parent list, which is the
		// parent of the ExplorerParentFields node; the cast requires that node to sit under an
		// ExplorerObject.
		this.explorerSobject = (ExplorerObject) parent.getParent();
	}

	@Override
	public StyledString getLabelInternal() {
		StyledString str = new StyledString();

		str.append(Dtils.emptyIfNull(parentField.getRelationshipName()));
		// The caret marks every relationship type other than Lookup, compared ignoring case:
		// relationship Owner to User reads Owner (User) as a Lookup and Owner (User^) as any other
		// type.
		str.append(" (" + parentField.getObjectName()
				+ (("Lookup".equalsIgnoreCase(parentField.getRelationshipType())) ? "" : "^")
				+ ")", StyledString.QUALIFIER_STYLER);

		return str;
	}

	@Override
	protected String getImageId() {
		return ImageProvider.iconNameForParentField(parentField);
	}

	@Override
	public boolean hasChildren() {
		return true;
	}

	@Override
	protected List<ExplorerBase> loadDetails(IProgressMonitor monitor) {
		// Without a target object name there is nothing to fetch, so the node expands to an empty
		// list.
		if (Dtils.isBlank(parentField.getObjectName())) {
			return new ArrayList<>();
		}
		SobjectSummary sobject = conn.getSobjectSummary(parentField.getObjectName());
		this.explorerSobject = new ExplorerObject(this, sobject,
				LicenseGuard.instance.isPackageXmlAllowed(),
				LicenseGuard.instance.isPackageXmlAllowed());

		if (Dtils.isNotBlank(parentField.getRelationshipName())) {
			// With no prefix yet, the path starts at this relationship; otherwise the relationship
			// is appended, so prefix Account and relationship Owner give Account.Owner.
			explorerSobject.setSubLevel(true).setParentPrefix(Dtils.isBlank(parentPrefix) ? parentField.getRelationshipName() : parentPrefix + "." + parentField.getRelationshipName());
		}
		explorerSobject.fetchDetails(monitor);

		return explorerSobject.getChildren();
	}

	public String getParentPrefix() {
		return parentPrefix;
	}

	public ExplorerParentField setParentPrefix(String parentPrefix) {
		this.parentPrefix = parentPrefix;
		return this;
	}

	@Override
	public String toString() {
		return "ExplorerParentField [" + conn.getName() + "/"
				+ explorerSobject.getSobject().getName() + "/"
				+ parentField.getRelationshipName() + "]";
	}

	public ParentField getParentField() {
		return parentField;
	}

	@Override
	protected boolean isSortChildrenAfterLoading() {
		return false;
	}
}
