/*
 * Wraps an object component as its own distinct type, reachable through the public field or
 * getObject.
 */
package com.raldefen.realfire.ui.model;

public class ObjectChildren {
	public ObjectComponent object = null;

	public ObjectChildren(ObjectComponent object) {
		super();
		this.object = object;
	}

	public ObjectComponent getObject() {
		return object;
	}
}
