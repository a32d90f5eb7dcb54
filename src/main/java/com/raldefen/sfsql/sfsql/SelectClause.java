/*
 * Ordered list of the items of one select list, including the items of a subquery's own select
 * list.
 */
package com.raldefen.sfsql.sfsql;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The select list of a query, item by item.
 */
public class SelectClause {

	private final List<SelectField> fields = new ArrayList<>();

	public SelectClause(List<SelectField> fields) {
		// Copy of the given items, in the order they were written.
		this.fields.addAll(fields);
	}

	public List<SelectField> getFields() {
		return Collections.unmodifiableList(fields);
	}

	/**
	 * True as soon as any item is a bare *, whatever its position.
	 */
	public boolean hasStar() {
		return fields.stream().anyMatch(SelectField::isStar);
	}
}
