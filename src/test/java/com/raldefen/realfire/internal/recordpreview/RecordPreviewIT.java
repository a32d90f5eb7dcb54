/*
 * Checks that the record preview view lists a record with its fields. The test sets the enterprise
 * edition and replaces the preview view made at start with a fresh one opened by command. It fires
 * the same RecordPreview_Show event a table sends for selected text holding an id. It then polls
 * the view's tree and flattens the first record and its child items into one string to compare.
 */
package com.raldefen.realfire.internal.recordpreview;

import static com.raldefen.realfire.ui.editor.queryeditor.QueryEditorIT.closeViews;
import static com.raldefen.realfire.ui.editor.queryeditor.QueryEditorIT.waitForUi;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.junit.jupiter.api.Test;

import com.raldefen.license.common.license.ProductEdition;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.events.EventService;
import com.raldefen.realfire.internal.events.EventType;
import com.raldefen.realfire.internal.license.LicenseService;
import com.raldefen.realfire.internal.recordpreview.model.RecordPreviewRequest;
import com.raldefen.realfire.test.InWorkbench;

/** The record preview panel shows the records whose ids a grid selection holds (Pro+). */
public class RecordPreviewIT extends InWorkbench {

	/**
	 * The preview view is closed by its id before the inherited cleanup runs, so the view opened
	 * here does not outlive the test.
	 */
	@Override
	public void cleanUp() throws Exception {
		closeViews("com.raldefen.realfire.ui.view.recordpreview.RecordPreviewView");
		super.cleanUp();
	}

	@Test
	void previewShowsTheSelectedRecordWithItsFields() throws Exception {
		// The edition must be set before the view is reopened below, because the view built under
		// the earlier edition shows only a notice.
		LicenseService.instance.setEdition(ProductEdition.enterprise);
		SalesforceConnection connection = connection();
		IViewPart view = ui(() -> { // the view made at start (Free) shows a notice only
			IViewReference old = page().findViewReference("com.raldefen.realfire.ui.view.recordpreview.RecordPreviewView");
			if (old != null) {
				// The old view is hidden first so that the command creates a new view under the
				// current edition instead of bringing the old one back.
				page().hideView(old);
			}
			// Running the command with a null event goes through the same handler as the menu
			// entry.
			PlatformUI.getWorkbench().getService(IHandlerService.class)
					.executeCommand("com.raldefen.realfire.ui.command.ShowRecordPreview", null);
			return page().findView("com.raldefen.realfire.ui.view.recordpreview.RecordPreviewView");
		});
		// as a table does when the user selects text holding an id
		ui(() -> EventService.instance.fire(EventType.RecordPreview_Show,
				new RecordPreviewRequest(connection, "id: 0035g00000HANKAAAA")));
		// waitForUi keeps polling while the supplier returns null, so each early return below
		// means "not ready yet".
		String rows = waitForUi("the preview", () -> {
			// The search starts from the view's shell, because the preview composite sits
			// somewhere beneath it.
			RecordPreviewView2 preview = find((Composite) view.getSite().getShell(), RecordPreviewView2.class, p -> true);
			// A tree with no items means the record has not loaded yet, so it is treated as not
			// ready.
			Tree tree = preview == null ? null : find(preview, Tree.class, t -> t.getItemCount() > 0);
			if (tree == null) {
				return null;
			}
			TreeItem record = tree.getItem(0);
			// This builds "label=value", then "|" and a "name=value" pair for each field item, all
			// taken from the tree's first two columns.
			return record.getText(0) + "=" + record.getText(1) + "|" + Arrays.stream(record.getItems())
					.map(i -> i.getText(0) + "=" + i.getText(1)).collect(Collectors.joining("|"));
		});
		// the object's preview fields: Id and Name
		assertEquals("Contact (Contact)=Hank Scorpio|Id (Id)=0035g00000HANKAAAA|Name (Name)=Hank Scorpio", rows);
	}
}
