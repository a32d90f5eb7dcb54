/*
 * Console view whose console content sits inside a padded composite. The composite's background
 * takes the color of the connection carried by each Connections_Updated event.
 */
package com.raldefen.realfire.ui.view.console;

import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.events.Event2;
import com.raldefen.realfire.internal.events.EventSubscriptions;
import com.raldefen.realfire.internal.events.EventType;
import com.raldefen.realfire.internal.ui.UiUtils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.internal.console.ConsoleView;

@SuppressWarnings("restriction")
public class RaldefenConsoleView extends ConsoleView {

	public static final String Id = "com.raldefen.realfire.ui.view.console.RaldefenConsoleView";

	private Composite bgParent;

	/**
	 * Registered when the view object is created and released in dispose, so updates are handled
	 * for the whole lifetime of the view.
	 */
	private EventSubscriptions subs = new EventSubscriptions()
			.subscribe(EventType.Connections_Updated, this::handleConnectionUpdated);

	public RaldefenConsoleView() {
		super();
	}

	@Override
	public void dispose() {
		subs.unsubscribe();

		super.dispose();
	}

	private void handleConnectionUpdated(Event2 evt) {
		SalesforceConnection conn = (SalesforceConnection) evt.getData();

		// The event data is cast to SalesforceConnection, and the background change is queued with
		// asyncExec because widgets may only be touched on the UI thread.
		UiUtils.asyncExec(() -> bgParent.setBackground(conn.getColor()));
	}

	@Override
	public void createPartControl(Composite parent) {
		bgParent = new Composite(parent, SWT.NONE);

		GridLayout gl_composite = new GridLayout(1, false);
		gl_composite.marginWidth = 4;
		gl_composite.marginHeight = 4;
		gl_composite.verticalSpacing = 0;

		bgParent.setLayout(gl_composite);

		super.createPartControl(bgParent);
		// The console's own control is the first child of bgParent, created by
		// super.createPartControl, and is made to fill the single column inside the 4-pixel
		// margins.
		bgParent.getChildren()[0].setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
	}
}
