/*
 * Contract for the actions-toggler toolbar: fetching, searching, enabling, resetting, saving and
 * managing saved enablement states.
 */
package com.raldefen.realfire.internal.actionstoggler;

public interface ActionsToggler {
	void search(String text);
	
	void refresh();

	void disableSelected();

	void resetSelected();

	void saveChanges();

	void fetch(ActionFilters filters);

	void saveState();

	void loadState();

	void deleteStates();

	void setShowUpdatedOnly(boolean showUpdatedOnly);
}
