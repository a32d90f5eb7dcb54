/*
 * Base for dialogs that edit a caller-supplied Properties object in place through the protected
 * field; BaseDialog gets the section id and false.
 */
package com.raldefen.realfire.internal.dataload.ui.options;

import com.raldefen.common.core.utils.Properties;
import com.raldefen.realfire.internal.common.BaseDialog;

import org.eclipse.swt.widgets.Shell;

public abstract class PropertiesDialog extends BaseDialog {

	protected Properties<?> properties;
	
	public PropertiesDialog(Shell parent, String sectionId, Properties<?> props) {
		super(parent, sectionId, false);
		this.properties = props;
	}

}
