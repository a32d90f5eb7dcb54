/*
 * Editor input that wraps one ComponentGroup. The name and tooltip both come from the group's
 * type, and equality and the hash code depend only on the group, so two inputs for the same group
 * compare equal.
 */
package com.raldefen.realfire.ui.editor.customlabels;

import com.raldefen.realfire.ui.model.ComponentGroup;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;

public class CustomLablesEditorInput implements IEditorInput {

	/**
	 * May be null here; equals and hashCode accept a null group, but getName and getToolTipText
	 * call getType on it.
	 */
	private ComponentGroup group = null;

	public CustomLablesEditorInput(ComponentGroup group) {
		this.group = group;
	}

	public ComponentGroup getGroup() {
		return group;
	}

	public void setGroup(ComponentGroup group) {
		this.group = group;
	}

	@SuppressWarnings("rawtypes")
	@Override
	public Object getAdapter(Class adapter) {
		return null;
	}

	@Override
	public boolean exists() {
		// Returning false keeps this input out of the workbench's recently opened list.
		return false;
	}

	@Override
	public ImageDescriptor getImageDescriptor() {
		return null;
	}

	@Override
	public String getName() {
		return getGroupTitle(group);
	}

	@Override
	public IPersistableElement getPersistable() {
		// With no persistable element, an editor on this input is not restored when the workbench
		// restarts.
		return null;
	}

	@Override
	public String getToolTipText() {
		return getGroupTitle(group);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// A null group gives 31 * 1 + 0 = 31; otherwise the group's hash is added to 31.
		result = prime * result + ((group == null) ? 0 : group.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		CustomLablesEditorInput other = (CustomLablesEditorInput) obj;
		if (group == null) {
			if (other.group != null)
				return false;
		} else if (!group.equals(other.group))
			return false;
		return true;
	}

	private String getGroupTitle(ComponentGroup group) {
		// Any type other than OBJECTS or CUSTOM_LABELS gets the title "Unknown".
		switch (group.getType()) {
		case OBJECTS:
			return "Objects";
		case CUSTOM_LABELS:
			return "Custom Lables";
		default:
			return "Unknown";
		}
	}
}
