/*
 * When the username field loses focus and the name field is empty, the username is copied into the
 * name. A name holding only spaces counts as non-empty and is kept.
 */
package com.raldefen.realfire.internal.connection;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;

class UsernameFocusListener extends FocusAdapter {

	UsernameFocusListener(ConnectionEditorDialog connectionEditorDialog) {
		this.dialog = connectionEditorDialog;
	}

	private final ConnectionEditorDialog dialog;

	@Override
	public void focusLost(FocusEvent e) {
		if(StringUtils.isEmpty(dialog.nameText.getText())) {
			dialog.nameText.setText(dialog.usernameText.getText());
		}
	}
}
