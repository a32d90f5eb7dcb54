/*
 * Project property page that shows and edits the metadata source path stored for a source
 * connection project. createContents resolves the project from the page element, builds the form
 * and loads the current path through ProjectService. performOk writes the text back for that same
 * project, so it depends on createContents having set both the project and the text field.
 */
package com.raldefen.realfire.ui.sourceconnection;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.widgets.MarginDisposableComposite;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.internal.workspace.ProjectService;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchPropertyPage;
import org.eclipse.ui.dialogs.PropertyPage;

public class RealfireSourceConnectionPropertyPage extends PropertyPage implements IWorkbenchPropertyPage {

	private Text txtMetadataPath;
	private IProject project;

	@Override
	protected Control createContents(Composite parent) {
		parent.setLayout(new GridLayout(1, false));
		parent.setLayoutData(UiUtils.createFillGridData());

		// The page element is adapted to a resource and cast to IProject, so the page only works
		// when it is shown for projects.
		project = (IProject) getElement().getAdapter(IResource.class);

		MarginDisposableComposite composite = new MarginDisposableComposite(parent, 0, 2);

		Label label1 = new Label(composite, SWT.NONE);
		label1.setText("Metadata Source Path");

		txtMetadataPath = new Text(composite, SWT.BORDER);
		// A path that is not set (null) appears as an empty field.
		txtMetadataPath.setText(Dtils.emptyIfNull(ProjectService.instance.getMetadataPath(project)));
		txtMetadataPath.setLayoutData(UiUtils.createFormGridData());

		// Empty placeholder label that takes one grid cell before the hint text.
		new Label(composite, SWT.NONE);

		Label label2 = new Label(composite, SWT.WRAP);
		label2.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		label2.setText(
				"Path with in this Source Connection that points to Metadata source.\nThis path should contain metadata folders like classes, pages etc.,");

		return composite;
	}

	@Override
	public boolean performOk() {
		// An empty field is saved as null, which mirrors the emptyIfNull mapping used when
		// loading.
		UiUtils.runSafely(() -> ProjectService.instance.setMetadataPath(project, Dtils.nullIfEmpty(txtMetadataPath.getText())));
		
		return super.performOk();
	}
}
