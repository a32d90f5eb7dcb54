/*
 * Generic node contract that gives access to a node's parent and children, both of type T.
 */
package com.raldefen.realfire.internal.common;

import java.util.List;

public interface TreeNode<T> {

	public T getParent();

	public List<T> getChildren();
	
}
