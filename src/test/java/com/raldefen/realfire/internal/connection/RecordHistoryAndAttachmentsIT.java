package com.raldefen.realfire.internal.connection;

import static com.raldefen.realfire.test.Dialogs.dialogMessage;
import static com.raldefen.realfire.ui.editor.queryeditor.QueryEditorIT.closeResultViews;
import static com.raldefen.realfire.ui.editor.queryeditor.QueryEditorIT.waitForUi;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.Test;

import com.raldefen.license.common.license.ProductEdition;
import com.raldefen.realfire.internal.license.LicenseService;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.internal.view.datagrid.SoqlErrorPanel;
import com.raldefen.realfire.test.InWorkbench;

/**
 * Q13 record history and Q14 attachments, as the grid's "Other Actions" items run them (paid). The
 * stand-in org has no history objects and no Attachment object, so both end at the code's own error.
 */
public class RecordHistoryAndAttachmentsIT extends InWorkbench {
	private static final List<String> IDS = List.of("0015g00000ACMEAAAA");

	@Override
	public void cleanUp() throws Exception {
		closeResultViews();
		super.cleanUp();
	}

	/** Runs a grid menu item's code as its action does (errors go to a dialog). */
	private static void menuItem(Runnable code) {
		Display.getDefault().asyncExec(() -> UiUtils.createAction("item", code).run());
	}

	@Test
	void recordHistoryIsPaidAndNeedsTheObjectsHistoryObject() throws Exception {
		SalesforceConnection connection = connection();
		menuItem(() -> ConnectionService.instance.showRecordHistory(connection, "Account", IDS));
		dialogMessage("edition does not have \"View Record History\" feature enabled");
		cleanUp();

		LicenseService.instance.setEdition(ProductEdition.enterprise);
		menuItem(() -> ConnectionService.instance.showRecordHistory(connection, "Account", IDS));
		dialogMessage("History not available for Account");
	}

	@Test
	void viewAttachmentsQueriesTheRecordsAttachments() throws Exception {
		LicenseService.instance.setEdition(ProductEdition.enterprise);
		SalesforceConnection connection = connection();
		menuItem(() -> ConnectionService.instance.queryAttachments(connection, IDS));
		String soql = waitForUi("the query's error panel", () -> {
			SoqlErrorPanel panel = find(window(), SoqlErrorPanel.class, p -> true);
			StyledText text = panel == null ? null : find(panel, StyledText.class, t -> t.getText().contains("from Attachment"));
			return text == null ? null : text.getText();
		});
		assertTrue(soql.contains("from Attachment where ParentId in ('0015g00000ACMEAAAA')"), soql);
	}
}
