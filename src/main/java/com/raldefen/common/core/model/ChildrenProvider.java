/*
 * One method gives the children as a list of T.
 */
package com.raldefen.common.core.model;

import java.util.List;

/**
 * A tree node that gives its child nodes.
 */
public interface ChildrenProvider<T> {

	List<T> getChildren();
}
