/*
 * Serves as both the label provider and the content provider of the explorer tree. Root elements
 * come from ExplorerConnectionRegistry. Children load lazily: the first request starts a
 * background fetch and returns placeholder elements, and later requests return the loaded
 * children. Cells get the node's styled label and image, and connection nodes get their configured
 * color when the license allows it. Double-clicks open the selected items through ExplorerActions.
 * connectAndRefresh runs a ConnectJob and then updates the connection node.
 */
package com.raldefen.realfire.internal.view.explorer;

import com.raldefen.realfire.internal.connection.ConnectJob;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.license.LicenseManager;
import com.raldefen.realfire.internal.ui.ExplorerActions;
import com.raldefen.realfire.internal.ui.ImageProvider;
import com.raldefen.realfire.internal.ui.LabelTextProvider;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.internal.view.explorer.model.ExplorerBase;
import com.raldefen.realfire.internal.view.explorer.model.ExplorerConnection;
import com.raldefen.realfire.ui.UIResources;

import java.util.function.Consumer;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.AbstractTreeViewer;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StyledCellLabelProvider;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.graphics.Image;

public class ExplorerLabelProvider extends StyledCellLabelProvider implements ILabelProvider, ITreeContentProvider {
    /**
     * This stays null with the no-argument constructor. The load error handler, connectAndRefresh
     * and onDoubleClick all dereference it, so they need the viewer constructor.
     */
    private TreeViewer viewer = null;
    private ExplorerConnectionRegistry contentSource = ExplorerConnectionRegistry.instance;
    private ExplorerActions actionHandler = ExplorerActions.instance;

    public ExplorerLabelProvider() {
        super();
    }

    public ExplorerLabelProvider(TreeViewer viewer) {
        this();
        this.viewer = viewer;
        viewer.addDoubleClickListener(this::onDoubleClick);
    }

    @Override
    public void dispose() {
    }

    @Override
    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
    }

    @Override
    public Object[] getElements(Object inputElement) {
        return contentSource.getConnections().toArray();
    }

    @Override
    public Object[] getChildren(Object ele) {
        ExplorerBase obj = (ExplorerBase) ele;
        // While a load is running, placeholders are returned so repeated calls do not start
        // another fetch.
        if (obj.isLoading()) { return obj.getLoaderArray(); }
        if (obj.hasChildren() && !obj.isLoaded()) {
            // Loading is marked before the fetch is scheduled, so any call made in the meantime
            // takes the isLoading branch above.
            obj.startLoading();
            // On failure the handler switches to the UI thread, reports the error, collapses the
            // node, clears its label and updates it in the viewer.
            Consumer<Throwable> handler = e -> {
                UiUtils.runOnUiThread(() -> {
                    UiUtils.handleError(e);
                    viewer.collapseToLevel(obj, AbstractTreeViewer.ALL_LEVELS);
                    obj.clearLabel();
                    UiUtils.updateViewer(viewer, obj);
                });
            };
            if (obj instanceof ExplorerConnection) System.out.println("Loading connection details...");
            SalesforceConnection connection = obj.getConnection();
            // A node with a connection runs the fetch through that connection's progress runner; a
            // node without one uses a plain job. Both paths call fetchDetails the same way.
            if (connection != null) {
                connection.runWithProgress(
                        obj.getLoadingStatus(),
                        (IProgressMonitor monitor) -> {
                            obj.fetchDetails(null, handler, monitor);
                        });
            } else {
                UiUtils.createJob(obj.getLoadingStatus(), (IProgressMonitor monitor) -> {
                    obj.fetchDetails(null, handler, monitor);
                });

            }
            // The caller gets placeholders right away, while the real children arrive after the
            // fetch.
            return obj.getLoaderArray();
        }
        // A node with null children shows as having none.
        return UiUtils.nullToEmptyList(obj.getChildren()).toArray();
    }

    @Override
    public Object getParent(Object element) {
        return ((ExplorerBase) element).getParent();
    }

    @Override
    public boolean hasChildren(Object element) {
        return ((ExplorerBase) element).hasChildren();
    }

    @Override
    public void update(ViewerCell cell) {
        Object element = cell.getElement();
        StyledString label = ((ExplorerBase) element).getLabel();
        cell.setImage(getImage(element));
        // A null label gives empty text with no style ranges.
        if (label != null) {
            cell.setText(label.toString());
            cell.setStyleRanges(label.getStyleRanges());
        } else {
            cell.setText("");
        }
        if (element instanceof ExplorerConnection) {
            if (LicenseManager.instance.isPackageXmlAllowed()) {
                cell.setForeground(UIResources
                        .getColor(((ExplorerConnection) element).getConnection().getConfig().getColor()));
            } else {
                // Resetting to null brings back the default color when the license check fails.
                cell.setForeground(null);
            }
        }
        // The superclass update is called last, after the text, style ranges and color are set on
        // the cell.
        super.update(cell);
    }

    @Override
    public String getToolTipText(Object element) {
        return ((ExplorerBase) element).getTooltip();
    }

    @Override
    public int getToolTipDisplayDelayTime(Object object) {
        // Tooltips appear after 500 ms.
        return 500;
    }

    @Override
    public int getToolTipStyle(Object object) {
        return super.getToolTipStyle(object);
    }

    @Override
    public String getText(Object element) {
        return LabelTextProvider.instance.getText(element);
    }

    @Override
    public Image getImage(Object element) {
        return ImageProvider.imageFor(element);
    }

    public void refreshConnection(final SalesforceConnection connection) {
        connectAndRefresh(connection, null);
    }

    public void connectAndRefresh(final SalesforceConnection connection, final Runnable runnable) {
        // A connection that is already connected is left as it is, so refreshConnection does
        // nothing for it.
        if (connection.isConnected()) { return; }
        // On success the connection node is updated and the optional runnable runs. On failure the
        // node is only updated.
        UiUtils.runJob(new ConnectJob(connection, () -> {
            viewer.update(connection, null);
            if (runnable != null) runnable.run();
        }, () -> {
            viewer.update(connection, null);
        }));
    }

    public void onDoubleClick(DoubleClickEvent event) {
        actionHandler.openExplorerItems(UiUtils.getSelectedElements(viewer));
    }

}
