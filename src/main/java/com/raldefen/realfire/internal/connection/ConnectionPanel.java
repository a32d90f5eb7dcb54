/*
 * Base composite for panels tied to one connection. The panel places itself inside an extra
 * wrapper composite, whose background shows the connection's color when
 * LicenseGuard.isCsvEditingEnabled() is true. The color is applied again when an event carries a
 * connection with the same config id. Event subscriptions and the Refresher are released both in
 * dispose and through a dispose listener.
 */
package com.raldefen.realfire.internal.connection;

import com.raldefen.realfire.internal.events.Event2;
import com.raldefen.realfire.internal.events.EventSubscriptions;
import com.raldefen.realfire.internal.events.EventType;
import com.raldefen.realfire.internal.license.check.LicenseGuard;
import com.raldefen.realfire.internal.ui.Refresher;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.wb.swt.SWTResourceManager;

public class ConnectionPanel extends Composite {

    /**
     * Protected so subclasses can add their own subscriptions, which are released together with
     * these.
     */
    protected EventSubscriptions eventBus = new EventSubscriptions();
    protected SalesforceConnection connection;
    private Composite parentComposite;
    /**
     * Cancelled whenever the panel is disposed.
     */
    protected Refresher resources = new Refresher();

    public ConnectionPanel(Composite parent, SalesforceConnection connection) {
        // The panel is placed inside an extra wrapper composite
        super(createInnerComposite(parent), SWT.NONE);

        // The wrapper composite gets the connection color as its background
        this.parentComposite = getParent();

        // With these 3 px margins and the wrapper's own 3 px margins, the panel's widget-colored
        // background covers everything except a 3 px band of the wrapper, and that band shows the
        // connection color.
        GridLayout gridLayout = new GridLayout(1, false);
        gridLayout.marginWidth = 3;
        gridLayout.marginHeight = 3;
        gridLayout.verticalSpacing = 0;
        setLayout(gridLayout);
        this.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
        setBackground(SWTResourceManager.getColor(SWT.COLOR_WIDGET_BACKGROUND));

        // Must come after parentComposite is assigned, since setConnection reads it.
        setConnection(connection);

        eventBus.subscribe(EventType.Connections_Updated, this::onEvent);
        eventBus.subscribe(EventType.Connection_Removed, this::onEvent);
        // A closed parent releases this panel without calling dispose, so the listener does the same.
        addDisposeListener(e -> {
            eventBus.unsubscribe();
            resources.cancel();
        });
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.widgets.Widget#dispose()
     */
    @Override
    public void dispose() {
        eventBus.unsubscribe();
        resources.cancel();
        super.dispose();
    }

    /**
     * Creates the wrapper composite which hosts this panel
     *
     * @param parent the parent
     *
     * @return the composite
     */
    private static Composite createInnerComposite(Composite parent) {
        // Static because it runs inside the super() argument, before any instance field exists. It
        // replaces the caller's layout on parent with a grid that has no margins or spacing.
        GridLayout parentLayout = new GridLayout(1, false);
        parentLayout.marginBottom = 0;
        parentLayout.marginTop = 0;
        parentLayout.marginLeft = 0;
        parentLayout.marginRight = 0;
        parentLayout.marginWidth = 0;
        parentLayout.marginHeight = 0;
        parentLayout.verticalSpacing = 0;
        parentLayout.horizontalSpacing = 0;
        parent.setLayout(parentLayout);

        Composite container = new Composite(parent, SWT.NONE);
        GridLayout grid = new GridLayout(1, false);
        grid.marginWidth = 3;
        grid.marginHeight = 3;
        grid.verticalSpacing = 0;
        container.setLayout(grid);
        container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
        return container;
    }

    private void onEvent(Event2 event) {
        // Event data is cast to a connection, so an event carrying other data would throw
        // ClassCastException.
        SalesforceConnection conn = (SalesforceConnection) event.getData();
        // Events for other connections are ignored, and so are events when this panel has no
        // connection; update and remove events are handled the same way.
        if (this.connection != null && conn != null && connection.getConfigId().equals(conn.getConfigId())) {
            setConnection(conn);
        }
    }

    public void setConnection(SalesforceConnection conn) {
        // The connection is stored even when the wrapper is already disposed; only the color
        // update is skipped.
        connection = conn;
        if (parentComposite.isDisposed()) return;
        // When the check returns false, the wrapper's background is left unchanged, so a color
        // already set stays in place.
        if (LicenseGuard.instance.isCsvEditingEnabled()) {
            if (conn != null) {
                parentComposite.setBackground(conn.getColor());
            } else {
                parentComposite.setBackground(null);
            }
        }
    }


    /**
     * Allows this SWT widget to be subclassed
     */
    protected void checkSubclass() {
    }

}
