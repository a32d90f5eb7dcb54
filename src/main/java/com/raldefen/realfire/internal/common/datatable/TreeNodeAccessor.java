/*
 * Lets tree code ask a node for its children and whether it has any.
 */
package com.raldefen.realfire.internal.common.datatable;

import java.util.List;

public interface TreeNodeAccessor<T> {

	List<T> getChildren(T t);

	Boolean hasChildren(T t);
}
