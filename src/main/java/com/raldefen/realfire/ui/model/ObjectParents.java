/*
 * Holds one ObjectComponent reference, exposed as a public field and through getObject.
 */
package com.raldefen.realfire.ui.model;

public class ObjectParents  {
	public ObjectComponent object = null;
	
	public ObjectParents(ObjectComponent object) {
		this.object = object;
	}

	public ObjectComponent getObject() {
		return object;
	}
}
