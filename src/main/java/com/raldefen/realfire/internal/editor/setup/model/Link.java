/*
 * Tree node whose getParent and getChildren both return null, so each Link stands alone.
 */
package com.raldefen.realfire.internal.editor.setup.model;

import com.raldefen.realfire.internal.common.TreeNode;

import java.util.List;

public class Link implements TreeNode<Link> {
	private String label;

	@Override
	public Link getParent() {
		return null;
	}

	@Override
	public List<Link> getChildren() {
		return null;
	}

}
