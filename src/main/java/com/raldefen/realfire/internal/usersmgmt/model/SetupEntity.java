/*
 * Holds one setup item's type, id, namespace, name and label through chainable setters. It derives
 * two display strings from these fields, and both join a non-blank namespace to the name with a
 * double underscore. getUILabel also shows the label when it differs from the name.
 */
package com.raldefen.realfire.internal.usersmgmt.model;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.UILabelProvider;

public class SetupEntity implements UILabelProvider {
	private SetupEntityType type;
	private String id;
	private String namespace;
	private String name;
	private String label;

	public SetupEntityType getType() {
		return type;
	}

	public SetupEntity setType(SetupEntityType type) {
		this.type = type;
		return this;
	}

	public String getId() {
		return id;
	}

	public SetupEntity setId(String id) {
		this.id = id;
		return this;
	}

	public String getName() {
		return name;
	}

	public SetupEntity setName(String name) {
		this.name = name;
		return this;
	}

	public String getLabel() {
		return label;
	}

	public SetupEntity setLabel(String label) {
		this.label = label;
		return this;
	}

	public String getNamespace() {
		return namespace;
	}

	public SetupEntity setNamespace(String namespace) {
		this.namespace = namespace;
		return this;
	}

	@Override
	public String getUILabel() {
		// The namespace prefix is empty when Dtils.isBlank judges the namespace blank, so an item
		// with no namespace shows its bare name.
		String ns = Dtils.isBlank(namespace) ? "" : namespace + "__";
		// A blank label, or one equal to the name ignoring case, adds nothing, so only the
		// qualified name is shown. For example, namespace "acme", name "Foo" and label "foo" give
		// "acme__Foo", while label "Foo Bar" gives "Foo Bar (acme__Foo)".
		if (Dtils.isBlank(label) || label.equalsIgnoreCase(name))
			return ns + name;
		return getLabel() + " (" + ns + getName() + ")";
	}

	/**
	 * Uses the same "__" joining as getUILabel, so the two must be changed together to stay
	 * consistent.
	 */
	public String getFullName() {
		return Dtils.isBlank(namespace) ? name : namespace + "__" + name;
	}

	@Override
	public String toString() {
		return "SetupEntity [type=" + type + " fullName=" + getFullName() + "]";
	}

}
