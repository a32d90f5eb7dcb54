/*
 * Builds the tree node for one child relationship of an object, labelled with its relationship
 * name and child object type. Expanding it describes the child object through the connection and
 * shows that object's own nodes in place, so relationships can be followed level by level. The
 * explorerSobject field starts as the grandparent object node and is replaced by the nested child
 * object once details load.
 */
package com.raldefen.realfire.internal.view.explorer.model;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.connection.model.SobjectSummary;
import com.raldefen.realfire.internal.connection.model.sobject.ChildField;
import com.raldefen.realfire.internal.license.check.LicenseGuard;
import com.raldefen.realfire.internal.ui.ImageProvider;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.StyledString;

public class ExplorerChildField extends ExplorerBase {
	
	private ChildField childField;
	private ExplorerObject explorerSobject;
	
	public ExplorerChildField(ExplorerChildFields parent, ChildField field) {
		super(parent, field);
		this.childField = field;
		// The parent of an ExplorerChildFields is always the ExplorerObject it was built with, so
		// this cast holds until loadDetails replaces the field with the child's own object node.
		this.explorerSobject = (ExplorerObject) parent.getParent();
	}
	
	@Override
	public StyledString getLabelInternal() {
		StyledString s = new StyledString();
		s.append(Dtils.emptyIfNull(childField.getRelationshipName()));
		// Example: relationship "Contacts" on child "Contact" shows as "Contacts (Contact)", with
		// the object name in qualifier style.
		s.append(" (" + childField.getChildSObject() + ")", StyledString.QUALIFIER_STYLER);
		return s;
	}
	
	@Override
	protected String getImageId() {
		return ImageProvider.iconNameForChildField(childField);
	}
	
	@Override
    public String getSortKey() {
        // A blank relationship name is replaced by "Z", so "Contacts Contact" keeps its name while
        // an unnamed relationship to Task sorts as "Z Task".
        return Dtils.firstNotBlank(childField.getRelationshipName(), "Z") + " " + childField.getChildSObject(); 
    }
	
	@Override
	public boolean hasChildren() {
		// Always true so the node shows an expand arrow before the child object is described; the
		// load may still return no children.
		return true;
	}
	
	@Override
	protected List<ExplorerBase> loadDetails(IProgressMonitor monitor) {
		// With no child object type there is nothing to describe, so the connection is not
		// queried.
		if (Dtils.isBlank(childField.getChildSObject())) {
		    return new ArrayList<ExplorerBase>();
		}
		
		SobjectSummary summary = conn.getSobjectSummary(childField.getChildSObject());
		// The nested object is fetched at once and its children become this node's children, so no
		// extra object level appears in the tree.
		explorerSobject = new ExplorerObject(this, summary, LicenseGuard.instance.isPackageXmlAllowed(), LicenseGuard.instance.isPackageXmlAllowed());
		explorerSobject.setSubLevel(true);
		explorerSobject.fetchDetails(monitor);
		return explorerSobject.getChildren();
	}
	
	
	@Override
	public String toString() {
		return "ExplorerChildField"
				+ " ["
				+ conn.getName()
				+ "/"
				+ explorerSobject.getSobject().getName()
				+ "/"
				+ childField.getRelationshipName()
				+ "]";
	}

	public ChildField getChildField() {
		return childField;
	}
}
