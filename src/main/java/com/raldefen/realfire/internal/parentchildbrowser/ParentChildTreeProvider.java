/*
 * Acts as both content provider and label provider for the parent/child tree, and expects every
 * input and element to be a ParentChildBase. getChildren returns a node's loaded children; if the
 * node has no details yet, it starts a background fetch and returns the node's loader placeholder
 * meanwhile. getElements treats the viewer input as an ordinary node, so the top rows are the
 * input's children. Labels are drawn from the node's styled label and image.
 */
package com.raldefen.realfire.internal.parentchildbrowser;

import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.parentchildbrowser.model.ParentChildBase;
import com.raldefen.realfire.internal.ui.UiUtils;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StyledCellLabelProvider;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.graphics.Image;

class ParentChildTreeProvider extends StyledCellLabelProvider implements ILabelProvider, ITreeContentProvider {

	private SalesforceConnection connection;

	public ParentChildTreeProvider(SalesforceConnection conn) {
		this.connection = conn;
	}
	
	@Override
	public Object[] getElements(Object inputElement) {
		return getChildren(inputElement);
	}

	@Override
	public Object[] getChildren(Object parentElement) {
		ParentChildBase element = (ParentChildBase) parentElement;
		if (element.isDetailsAvailable()) {
			// A node with details but no child list shows no children rather than failing.
			return UiUtils.nullToEmptyList(element.getChildren()).toArray();
		} else {
			// Details are loaded in the background; a placeholder is shown meanwhile
			connection.runWithProgress("Loading Details", m -> {
				// The fetch result is not returned from here: this call answers with the
				// placeholder at once, and real children are returned once isDetailsAvailable
				// becomes true.
				element.fetchDetails(null, null, m);
			});
			return element.getLoaderArray();
		}
	}

	@Override
	public Object getParent(Object element) {
		// Under the JFace contract, null means the parent cannot be computed.
		return null;
	}

	@Override
	public boolean hasChildren(Object element) {
		ParentChildBase element2 = (ParentChildBase) element;
		return element2.hasChildren();
	}

	@Override
	public String getText(Object element) {
		ParentChildBase elem = (ParentChildBase) element;
		return elem.getLabel().toString();
	}

	@Override
	public Image getImage(Object element) {
		ParentChildBase elem = (ParentChildBase) element;
		return elem.getImage();
	}
	
	@Override
	public void update(ViewerCell cell) {
		Object element = cell.getElement();
		StyledString label = ((ParentChildBase) element).getLabel();

		cell.setImage(getImage(element));
		cell.setText(label.toString());
		// The style ranges mark the styled parts of the label text, which StyledCellLabelProvider
		// paints itself.
		cell.setStyleRanges(label.getStyleRanges());
		super.update(cell);
	}
}
