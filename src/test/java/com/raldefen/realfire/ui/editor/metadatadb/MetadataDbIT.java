/*
 * Checks the schema DB feature from inside the workbench. One test fetches two object describes on
 * the connection, opens the schema DB editor by its command, and puts a SQL query into the
 * editor's document. It then clicks Execute and reads the rows that the SQL results view's
 * DataTable shows. The other test runs the editor command without setting an edition and expects
 * the licence message. cleanUp hides the results view, so a later test's search for a DataTable
 * cannot find this one's.
 */
package com.raldefen.realfire.ui.editor.metadatadb;

import static com.raldefen.realfire.test.Dialogs.command;
import static com.raldefen.realfire.test.Dialogs.dialogMessage;
import static com.raldefen.realfire.ui.editor.queryeditor.QueryEditorIT.click;
import static com.raldefen.realfire.ui.editor.queryeditor.QueryEditorIT.closeViews;
import static com.raldefen.realfire.ui.editor.queryeditor.QueryEditorIT.waitForUi;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.swt.widgets.Composite;
import org.junit.jupiter.api.Test;

import com.raldefen.license.common.license.ProductEdition;
import com.raldefen.realfire.internal.common.table2.DataTable;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.license.LicenseService;
import com.raldefen.realfire.internal.metadatadb.model.Record;
import com.raldefen.realfire.test.InWorkbench;

/** SQL over the metadata cached from the stand-in, in the H2 schema DB built by Flyway. */
public class MetadataDbIT extends InWorkbench {

	@Override
	public void cleanUp() throws Exception {
		// The results view is hidden before the base cleanUp runs, so its table does not outlive
		// this test.
		closeViews("com.raldefen.realfire.ui.view.sqlresult.SqlResultsView");
		super.cleanUp();
	}

	@Test
	void runsSqlOverTheCachedObjectsIntoTheSqlResultsView() throws Exception {
		// The edition is raised first, because the second test shows the feature is refused
		// otherwise.
		LicenseService.instance.setEdition(ProductEdition.enterprise);
		SalesforceConnection connection = connection();
		// Fetching both describes before the editor opens puts their object rows into the schema
		// DB. Without them the query matches nothing, and the table probe below never sees a
		// visible row.
		connection.getCachedObjectDetails("Account"); // the describes the explorer caches
		connection.getCachedObjectDetails("Contact");
		command("com.raldefen.realfire.ui.command.ShowMetadataDbEditor");
		// The probe returns null while some other editor is active, so waitForUi keeps polling
		// until the schema DB editor takes focus.
		MetadataDbEditor editor = waitForUi("the schema DB editor",
				() -> page().getActiveEditor() instanceof MetadataDbEditor ? (MetadataDbEditor) page().getActiveEditor() : null);
		ui(() -> editor.getDocumentProvider().getDocument(editor.getEditorInput())
				.set("select o.name, o.keyprefix, o.labelplural from object o where o.conn = 'standin' and o.name in ('Account', 'Contact') order by o.name"));
		click(editor, "Execute");
		@SuppressWarnings("unchecked")
		DataTable<Record> table = waitForUi("the SQL results", () -> {
			Composite view = (Composite) page().findView("com.raldefen.realfire.ui.view.sqlresult.SqlResultsView")
					.getSite().getShell();
			return find(view, DataTable.class, t -> !t.getVisibleRows().isEmpty());
		});
		// H2 folds unquoted identifiers to upper case, so the query's o.name column is read back
		// under the key "NAME".
		List<String> rows = ui(() -> table.getVisibleRows().stream()
				.map(r -> r.get("NAME") + " " + r.get("KEYPREFIX") + " " + r.get("LABELPLURAL")).collect(Collectors.toList()));
		assertEquals(List.of("Account 001 Accounts", "Contact 003 Contacts"), rows); // text columns hold the describe's text
	}

	@Test
	void schemaDbIsRefusedOutsideThePaidEditions() throws Exception {
		// No edition is set here, so the command runs under whatever edition is in force without a
		// test setting one.
		command("com.raldefen.realfire.ui.command.NewMetadataDbSqlEditor");
		dialogMessage("Schema DB feature is available in Professional+ Editions");
	}
}
