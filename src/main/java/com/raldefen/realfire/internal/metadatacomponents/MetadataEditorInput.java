/*
 * Editor input that shows the metadata components of one connection. It builds a
 * DeploymentComponentsPanel in view mode, with no target, no third argument and no title callback.
 * Name and tooltip come from the connection, and identity comes from a random key made for each
 * instance.
 */
package com.raldefen.realfire.internal.metadatacomponents;

import com.raldefen.common.sfdc.SfdcConn;
import com.raldefen.common.sfdc.internal.SfdcFileConn;
import com.raldefen.realfire.internal.deployments.ComponentPickerMode;
import com.raldefen.realfire.internal.deployments.DeploymentComponentsPanel;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.ui.UIResources;
import com.raldefen.realfire.ui.editor.widgeted.WidgetedEditorInput;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class MetadataEditorInput extends WidgetedEditorInput {
	/**
	 * Random per instance, so two inputs over the same connection never compare equal.
	 */
	private String key = UiUtils.randomUuid();
	private SfdcConn connection;

	public MetadataEditorInput(SfdcConn cn) {
		this.connection = cn;
	}

	@Override
	public Image getImage() {
		return UIResources.getImage("metadata_file.png");
	}

	@Override
	public Control createWidget(Composite comp) {
		return new DeploymentComponentsPanel(comp, this.connection, null, null, ComponentPickerMode.view, null);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((key == null) ? 0 : key.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// Equality needs the superclass check to pass and the keys to match.
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		MetadataEditorInput other = (MetadataEditorInput) obj;
		if (key == null) {
			if (other.key != null)
				return false;
		} else if (!key.equals(other.key))
			return false;
		return true;
	}

	@Override
	public String getName() {
		return "Metadata - " + this.connection.getName();
	}

	@Override
	public String getToolTipText() {
		// A file-based connection shows its directory's absolute path; any other connection shows
		// its name, as getName does.
		if (this.connection instanceof SfdcFileConn) {
			return "Metadata - " + ((SfdcFileConn)this.connection).getDir().getAbsolutePath();
		} else {
			return "Metadata - " + this.connection.getName();
		}
	}
}
