/*
 * Base for list entries matched against a typed filter. The constructor builds a display label
 * from the name and the namespace in parentheses, and keeps a lower-cased copy as search text.
 * applyFilter sets the visible flag from a case-insensitive substring test. The setters return
 * this so calls can be chained, and subclasses supply getPriority.
 */
package com.raldefen.realfire.internal.fields;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.UILabelProvider;
import com.raldefen.realfire.internal.common.NameHolder;

abstract class SearchableItem extends NameHolder implements UILabelProvider {

	private String name2;
	private String namespace;
	private Object value;
	private String description;
	private String packageName;
	private String label;
	private String searchText;
	private String filterText;
	protected boolean visible = true;
	private int order;
	
	public SearchableItem(String namespace, String name) {
		this(namespace, name, null);
	}
	
	public SearchableItem(String namespace, String name, Object value) {
		this.namespace = namespace;
		this.name2 = name;
		this.value = value;
		
		// For example, name Account and namespace core give the label Account (core) and the
		// search text account (core); a null part shows as null.
		this.label = getName2() + " (" + getNamespace() + ")";
		this.searchText = label.toLowerCase();
	}

	@Override
	public String getUILabel() {
		return label;
	}
	
	public int getOrder() {
		return order;
	}

	public SearchableItem setOrder(int order) {
		this.order = order;
		return this;
	}

	public String getName2() {
		return name2;
	}

	public String getNamespace() {
		return namespace;
	}

	public abstract int getPriority();

	public SearchableItem applyFilter(String filterExp) {
		// A null filter counts as empty, and a blank filter makes the item visible. Otherwise
		// visibility depends on whether the lower-cased filter occurs in the search text; for
		// example, COUN matches account (core).
		filterText = Dtils.emptyIfNull(filterExp).toLowerCase();
		
		if(Dtils.isNotBlank(filterText)) {
			visible = searchText.contains(filterText);
		} else {
			visible = true;
		}
		
		return this;
	}
	
	public boolean isVisible() {
		return visible;
	}

	public SearchableItem setDescription(String description) {
		this.description = description;
		return this;
	}
	
	public String getQualifiedName() {
		// Without a package name this is just the namespace; package p with namespace ns gives
		// p.ns.
		return Dtils.isBlank(packageName) ? namespace : packageName + "." + namespace;
	}

	public SearchableItem setPackageName(String packageName) {
		this.packageName = packageName;
		return this;
	}
	
}
