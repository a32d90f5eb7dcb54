/*
 * Editor input that compares metadata components between a source and a target connection. When
 * asked for its widget, it builds a DeploymentComponentsPanel in compare mode. Its identity rests
 * on a random key made for each instance.
 */
package com.raldefen.realfire.internal.metadatacomponents;

import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.deployments.ComponentPickerMode;
import com.raldefen.realfire.internal.deployments.DeploymentComponentsPanel;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.ui.UIResources;
import com.raldefen.realfire.ui.editor.widgeted.WidgetedEditorInput;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class MetadataCompareInput extends WidgetedEditorInput{
	/**
	 * Random per instance, so two inputs built from the same pair of connections never compare
	 * equal.
	 */
	private String key = UiUtils.randomUuid();
	private SalesforceConnection targetConnection;
	private SalesforceConnection sourceConnection;

	public MetadataCompareInput(SalesforceConnection sourceConnection, SalesforceConnection targetConnection) {
		this.sourceConnection = sourceConnection;
		this.targetConnection = targetConnection;
	}

	@Override
	public Image getImage() {
		return UIResources.getImage("metadata_file.png");
	}
	
	@Override
	public String getToolTipText() {
		return null;
	}

	@Override
	public Control createWidget(Composite comp) {
		// The source connection goes first and the target second; the third argument is left null
		// and getTitleCallback is passed on to the panel.
		return new DeploymentComponentsPanel(comp, this.sourceConnection, this.targetConnection, null,
				ComponentPickerMode.compare, getTitleCallback());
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
		// Equality needs the superclass check to pass as well as a matching key.
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		MetadataCompareInput other = (MetadataCompareInput) obj;
		if (key == null) {
			if (other.key != null)
				return false;
		} else if (!key.equals(other.key))
			return false;
		return true;
	}

	@Override
	public String getName() {
		return "Metadata Components Compare";
	}
}
