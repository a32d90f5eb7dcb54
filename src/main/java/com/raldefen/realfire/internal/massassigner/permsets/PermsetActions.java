/*
 * Callbacks that PermsetToolbar fires from its refresh control, search boxes, filter dialog and
 * buttons; the implementor decides what each one does.
 */
package com.raldefen.realfire.internal.massassigner.permsets;

import com.raldefen.realfire.internal.prosetgroups.model.ProsetGroup;
import com.raldefen.realfire.internal.usersmgmt.UserFilter;

public interface PermsetActions {
	public void applyUserFilter(UserFilter userFilter);

	public void applyPermsetSearch(String text);

	public void assignAll();

	public void unassignAll();

	public void undoChanges();

	public void saveChanges();

	public void applyGroup(ProsetGroup g);

}
