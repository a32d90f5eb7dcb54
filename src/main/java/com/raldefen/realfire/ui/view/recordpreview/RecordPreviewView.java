/*
 * Shows record previews that arrive on the event bus, limited by licence edition. The constructor
 * subscribes to RecordPreview_Show events and raises a static enabled flag. Events reach the
 * widget only while this part is visible. Below Professional edition, createPartControl shows a
 * notice panel instead of the widget. dispose lowers the flag, disposes the widget and drops the
 * subscription.
 */
package com.raldefen.realfire.ui.view.recordpreview;

import com.raldefen.realfire.internal.common.TitledPanel;
import com.raldefen.realfire.internal.common.widgets.MarginDisposableComposite;
import com.raldefen.realfire.internal.events.Event2;
import com.raldefen.realfire.internal.events.EventSubscriptions;
import com.raldefen.realfire.internal.events.EventType;
import com.raldefen.realfire.internal.license.check.LicenseGuard;
import com.raldefen.realfire.internal.recordpreview.RecordPreviewView2;
import com.raldefen.realfire.internal.recordpreview.model.RecordPreviewRequest;
import com.raldefen.realfire.internal.ui.UiUtils;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.part.ViewPart;

public class RecordPreviewView extends ViewPart {

	/**
	 * Shared by all instances; true from construction until dispose.
	 */
	private static boolean enabled = false;
	public static final String ID = "com.raldefen.realfire.ui.view.recordpreview.RecordPreviewView";
	private EventSubscriptions subs = new EventSubscriptions();
	private Composite parent;
	private RecordPreviewView2 widget;

	public RecordPreviewView() {
		subs.subscribe(EventType.RecordPreview_Show, event -> {
			handleEvent(event);
		});
		enabled = true;
	}

	private void handleEvent(Event2 event) {
		// Events that arrive while the part is hidden are dropped, not queued.
		if(UiUtils.getActivePage2().isPartVisible(this) == false) {
			return;
		}
		
		// The event data must be a RecordPreviewRequest, or the cast throws.
		widget.show((RecordPreviewRequest)event.getData());
	}

	@Override
	public void createPartControl(Composite parent) {
		this.parent = parent;
		
		if(LicenseGuard.instance.isProfessionalOrAbove() == false) {
			 new TitledPanel(new MarginDisposableComposite(parent), "Record Preview is availale in Professional+ editions");
			 return;
		}
		
		widget = new RecordPreviewView2(parent);
		getViewSite().getActionBars().setGlobalActionHandler(ActionFactory.COPY.getId(), UiUtils.createAction("Test", () -> System.out.println("Copied!")));
	}
	
	@Override
	public void dispose() {
		enabled = false;
		super.dispose();
		// widget stays null when the licence notice was shown instead.
		if(widget != null) {
			widget.dispose();
		}
		subs.unsubscribe();
	}

	@Override
	public void setFocus() {
	}

	public static boolean isEnabled() {
		// Both must hold: an open view in an edition below Professional still reports false.
		if(enabled && LicenseGuard.instance.isProfessionalOrAbove()) return true;
		return false;
	}

}
