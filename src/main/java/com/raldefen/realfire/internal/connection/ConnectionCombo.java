/*
 * A read-only dropdown of connections, filled from ConnectionService and refreshed whenever a
 * connection is added, updated or removed. On each refresh it tries to keep the previous selection
 * by matching config ids. Selection changes are passed to one optional listener unless listening
 * is switched off. The event subscriptions live as long as the widget and are released in dispose.
 */
package com.raldefen.realfire.internal.connection;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.widgets.DisposableComposite;
import com.raldefen.realfire.internal.events.Event2;
import com.raldefen.realfire.internal.events.EventSubscriptions;
import com.raldefen.realfire.internal.events.EventType;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.ui.Application;

import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

public class ConnectionCombo extends DisposableComposite {

    private ComboViewer viewer;
    /**
     * One consumer only; setSelectionListener replaces any earlier one.
     */
    private Consumer<SalesforceConnection> selectionListener;

    private EventSubscriptions eventBus = new EventSubscriptions();
    /**
     * Used only by populate, to choose the first selection when more than one connection exists.
     */
    private SalesforceConnection initialConnection;
    /**
     * When false, selection changes still update the viewer but are not passed to
     * selectionListener.
     */
    private boolean listening = true;

    public ConnectionCombo(Composite parent) {
        this(parent, true);
    }

    public ConnectionCombo(Composite parent, boolean selectDefaultConnection) {
        // Passing false gives a null initial connection, so populate falls back to whatever the
        // default connection is at that time.
        this(parent, selectDefaultConnection ? ConnectionService.instance.getDefaultConnection() : null);
    }

    public ConnectionCombo(Composite parent, SalesforceConnection intialConnection) {
        super(parent, SWT.NONE);
        this.initialConnection = intialConnection;
        setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
        viewer = new ComboViewer(this, SWT.READ_ONLY);
        viewer.addSelectionChangedListener((SelectionChangedEvent event) -> {
            // populate runs inside the constructor, before setSelectionListener can be called, so
            // the first selection never reaches a listener.
            if (selectionListener != null && listening) {
                selectionListener.accept(getSelectedConnection());
            }
        });
        viewer.setContentProvider(new ArrayContentProvider());
        viewer.setLabelProvider(new ConnectionLabelProvider(this));
        viewer.getCombo().setLayoutData(UiUtils.createFillGridData());
        populate();

        // The three event types share one handler, so adds, updates and removals all reload the
        // whole list.
        eventBus.subscribe(EventType.Connection_Added, this::onConnectionsChanged);
        eventBus.subscribe(EventType.Connections_Updated, this::onConnectionsChanged);
        eventBus.subscribe(EventType.Connection_Removed, this::onConnectionsChanged);
    }

    @Override
    public void dispose() {
        // Unsubscribing first keeps later connection events from reaching a disposed combo.
        eventBus.unsubscribe();
        super.dispose();
    }

    private void populate() {

        // Without an Application instance the viewer gets no input, and the combo stays empty with
        // nothing selected.
        if (Application.getInstance() == null) return;

        List<SalesforceConnection> connections = ConnectionService.instance.getConnections();
        viewer.setInput(connections.toArray());

        // If only one connection then just select, else select the selected connection
        if (connections.size() == 1) {
            // A single connection is always selected, whatever the initial or default connection
            // is.
            setSelectedConnection(connections.get(0));
        } else {
            // initialConnection is passed ahead of the default connection, so a connection
            // supplied by the caller comes first.
            setSelectedConnection(Dtils.firstNotNull(initialConnection, ConnectionService.instance.getDefaultConnection()));
        }
    }

    private void onConnectionsChanged(Event2 event) {
        // Connections saved by a background job publish off the UI thread; the combo is touched on the UI thread only.
        if (!UiUtils.isUiThread()) {
            UiUtils.runOnUiThread(() -> onConnectionsChanged(event));
            return;
        }
        // The handler may run later on the UI thread, after the combo has been disposed.
        if (viewer.getCombo().isDisposed()) return;
        // Read before setInput, because the new input holds fresh connection objects and may drop
        // the current selection.
        SalesforceConnection prevSelected = getSelectedConnection();

        viewer.setInput(ConnectionService.instance.getConnections().toArray());

        if (prevSelected != null) {
            // Matched by config id, ignoring case, because the reloaded list holds different
            // objects. If the previous connection is gone, no selection is set here.
            Optional<SalesforceConnection> connOpt = ConnectionService.instance.getConnections().stream()
                    .filter(conn -> conn.getConfigId().equalsIgnoreCase(prevSelected.getConfigId())).findFirst();
            if (connOpt.isPresent()) {
                setSelectedConnection(connOpt.get());
            }
        }
    }

    public void setSelectedConnection(SalesforceConnection conn) {
        // A null connection clears the selection instead of selecting nothing in particular.
        if (conn != null) {
            viewer.setSelection(new StructuredSelection(conn));
        } else {
            viewer.setSelection(new StructuredSelection());
        }
    }

    public SalesforceConnection getSelectedConnection() {
        SalesforceConnection conn = (SalesforceConnection) UiUtils.getSelectedElement(viewer);
        return conn;
    }

    public ConnectionCombo setSelectionListener(Consumer<SalesforceConnection> selectionListener) {
        this.selectionListener = selectionListener;
        return this;
    }

    public SalesforceConnection getSelectedConnectionDetails() {
        // With nothing selected, getSelectedConnection returns null and this throws
        // NullPointerException.
        return getSelectedConnection().ensureConnected();
    }

    public void selectByName(String name) {
        // Blank names leave the selection as it is; a name that is not blank is looked up, and a
        // null result clears the selection.
        if (Dtils.isBlank(name)) {
            return;
        }
        setSelectedConnection(ConnectionService.instance.findConnectionByName(name));
    }

    public void setListening(boolean listening) {
        // Lets callers change the selection from code without the listener reacting.
        this.listening = listening;
    }
}
