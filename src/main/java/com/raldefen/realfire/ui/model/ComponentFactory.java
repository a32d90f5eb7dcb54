/*
 * Hands out one shared factory that builds an empty component for a component type, picking a
 * subclass for objects, custom labels and static resources.
 */
package com.raldefen.realfire.ui.model;

import com.raldefen.realfire.internal.model.ComponentType;

public class ComponentFactory {
	private static ComponentFactory instance = new ComponentFactory();
	public static ComponentFactory getDefault() {
		return instance; 
	}
	
	public Component createComponent(ComponentType type) {
		Component comp = null;
		// A null type throws NullPointerException at this switch; any type not listed gets a plain
		// Component with the type still set.
		switch (type) {
		case OBJECTS:
			comp = new ObjectComponent();
			break;
		case CUSTOM_LABELS:
			comp = new CustomLabel();
			break;
		case STATIC_RESOURCES:
			comp = new StaticResource();
			break;
		default:
			comp = new Component();
			break;
		}
		
		comp.setType(type);
		return comp;
	}
}
