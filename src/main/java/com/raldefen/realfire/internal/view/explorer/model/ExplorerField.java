/*
 * Builds the tree node for one object field, with a label from the field's label, API name and a
 * type suffix. Picklist fields can be expanded into sorted value nodes when the license allows
 * package XML. An optional parent prefix gives the field a dotted qualified name when it sits
 * under a nested object.
 */
package com.raldefen.realfire.internal.view.explorer.model;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectField;
import com.raldefen.realfire.internal.license.check.LicenseGuard;
import com.raldefen.realfire.internal.ui.ImageProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.graphics.Image;

public class ExplorerField extends ExplorerBase {

	private SobjectField field;
	private String parentPrefix;

	public ExplorerField(ExplorerFields parent, SobjectField field) {
		super(parent, field);
		this.field = field;
	}

	@Override
	public StyledString getLabelInternal() {
		// The suffix marks required fields with "*", e.g. a required string field reads "string*".
		return getLableStyledString(field.getLabel(), field.getName(), getSuffix());
	}

	private String getSuffix() {
		return field.getType() + (field.isRequired() ? "*" : "");
	}

	/**
	 * The field icon is built once and cached in the base field.
	 */
	@Override
	public Image getImage() {
		if (image == null) {
			image = ImageProvider.imageForField(field);
		}
		return image;
	}

	@Override
	public boolean hasChildren() {
		// Uses the same condition as loadDetails, so the expand arrow shows exactly when values
		// would load.
		return field.isTypePicklist() && LicenseGuard.instance.isPackageXmlAllowed();
	}
	
	@Override
	protected List<ExplorerBase> loadDetails(IProgressMonitor monitor) {
		
		if (field.isTypePicklist() && LicenseGuard.instance.isPackageXmlAllowed()) {
			// Values are sorted by their label text.
			return field.getPicklistValues().stream()
            			.map(val -> new ExplorerPicklistValue(this, val))
            			.sorted(TypeUtils.compare(e -> e.getLabelInternal().toString()))
            			.collect(Collectors.toList());
		}
		return new ArrayList<>();
	}

	@Override
	public String toString() {
		return "ExplorerField [" + conn.getName() + "/" + field.getUILabel() + "]";
	}

	public String getParentPrefix() {
		return parentPrefix;
	}

	/**
	 * Returns this so the setter can be chained after the constructor, as ExplorerFields does.
	 */
	public ExplorerField setParentPrefix(String parentNamePrefix) {
		this.parentPrefix = parentNamePrefix;
		return this;
	}

	/**
	 * Example: prefix "Account" with field "Name" gives "Account.Name". A null or blank prefix
	 * gives just "Name".
	 */
	public String getQualifiedName() {
		return Dtils.isBlank(parentPrefix) ? field.getName() : (parentPrefix + "." + field.getName());
	}

	public SobjectField getField() {
		return field;
	}
}
