/*
 * Search dialog page that wraps a MetadataSearchComposite and turns its input into a
 * MetadataSearchRequest. The search action hands the request to MetadataSearchService as a
 * background job, while the replace action runs it in the foreground inside the dialog container's
 * runnable context. createControl must run before any callback that touches widget, and
 * setContainer must run before performReplace.
 */
package com.raldefen.realfire.ui.search;

import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.internal.metadata.search.MetadataSearchComposite;
import com.raldefen.realfire.internal.metadata.search.MetadataSearchService;
import com.raldefen.realfire.internal.metadata.search.model.MetadataSearchRequest;

import java.util.function.Consumer;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.search.ui.IReplacePage;
import org.eclipse.search.ui.ISearchPage;
import org.eclipse.search.ui.ISearchPageContainer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class MetadataSearchPage implements IReplacePage, ISearchPage {
	public static final String ID = "com.raldefen.realfire.ui.search.MetadataSearch";
	private Composite comp;
	private String message;
	private ISearchPageContainer container;
	private MetadataSearchComposite widget;
	
	@Override
	public void createControl(Composite parent) {
		comp = new Composite(parent, SWT.NONE);
		// The search fields live inside comp, which getControl hands to the dialog and dispose
		// releases.
		widget = new MetadataSearchComposite(comp);
	}

	@Override
	public void dispose() {
		UiUtils.disposeControl(comp);
	}

	@Override
	public Control getControl() {
		return comp;
	}

	@Override
	public String getDescription() {
		return "Search Metadata files";
	}

	@Override
	public String getErrorMessage() {
		return "Test";
	}

	@Override
	public Image getImage() {
		return null;
	}

	@Override
	public String getMessage() {
		return "Test";
	}

	@Override
	public String getTitle() {
		return "Metadata Search";
	}

	@Override
	public void performHelp() {

	}

	@Override
	public void setDescription(String description) {

	}

	@Override
	public void setImageDescriptor(ImageDescriptor image) {

	}

	@Override
	public void setTitle(String title) {

	}

	@Override
	public void setVisible(boolean visible) {
		if(visible) {
			// Focus moves to the search fields whenever the page is shown; hiding the page changes
			// nothing.
			UiUtils.setFocusQuietly(widget);
		}
	}

	@Override
	public boolean performAction() {
		// Returning false tells the search dialog to stay open, so an empty query neither searches
		// nor closes it.
		if(!widget.hasSearchText())
			return false;
		MetadataSearchRequest request = widget.buildRequest();
		// The job name embeds the search text, and the job's monitor is passed straight to the
		// service.
		UiUtils.createJob("Starting search for [" + request.getSearchText() + "]", 
			(Consumer<IProgressMonitor>) (monitor) -> MetadataSearchService.instance.runSearchInBackground(request, monitor));
		return true;
	}

	@Override
	public void setContainer(ISearchPageContainer container) {
		this.container = container;
	}
	
	@Override
	public boolean performReplace() {
		if(!widget.hasSearchText())
			return false;
		MetadataSearchRequest request = widget.buildRequest();
		// Runs through the container's runnable context instead of a job, so container must
		// already be set.
		MetadataSearchService.instance.runSearchInForeground(container.getRunnableContext(), request);
		return true;
	}

}
