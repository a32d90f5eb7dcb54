/*
 * A Component that reports no details available and does nothing when wired to a parent group.
 */
package com.raldefen.realfire.ui.model;

public class Profile extends Component {

	@Override
	public boolean isDetailsAvailable() {
		return false;
	}

	@Override
	public void wireUpHierarchy(ComponentGroup parent) {

	}
}
