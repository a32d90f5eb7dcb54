/*
 * Opens reports from a connection's Tools menu under a given license edition and checks the rows
 * each report loads from the org. Reports load after the click, so the tests poll with waitFor and
 * waitForControl and read widgets only inside ui(...). Reports built on chosen objects share
 * pickObjects and checkInPicker to tick objects in the object picker. rowsOf returns every item of
 * the first table that passes a given test. cleanUp runs after each test.
 */
package com.raldefen.realfire.internal.reports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.nebula.widgets.nattable.NatTable;
import org.eclipse.nebula.widgets.nattable.resize.command.ColumnResizeCommand;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.raldefen.license.common.license.ProductEdition;
import com.raldefen.realfire.internal.common.datatable.DatatableViewer;
import com.raldefen.realfire.internal.common.table2.DataTable;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.OrgLimitEntry;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectField;
import com.raldefen.realfire.internal.license.LicenseService;
import com.raldefen.realfire.internal.common.widgets.objectpicker.ObjectPickerDialog;
import com.raldefen.realfire.internal.fielddataanalysis.FieldDataAnalysisJobDialog;
import com.raldefen.realfire.internal.fielddataanalysis.model.FieldDataAnalysisField;
import com.raldefen.realfire.internal.reports.emaillog.model.EmailLogEntry;
import com.raldefen.realfire.internal.reports.emaillog.model.EmailLogFile;
import com.raldefen.realfire.internal.reports.loginhistory.LoginHistoryPanel;
import com.raldefen.realfire.internal.reports.objectlimits.model.ObjectLimitsEntry;
import com.raldefen.realfire.internal.reports.loginhistory.model.LoginHistoryEntry;
import com.raldefen.realfire.internal.reports.picklistvalues.model.PicklistValueReportEntry;
import com.raldefen.realfire.internal.reports.setupaudithistory.model.SetupAuditHistoryEntry;
import com.raldefen.realfire.test.Dialogs;
import com.raldefen.realfire.test.ExplorerMenus;
import com.raldefen.realfire.test.InWorkbench;

/** Reports reached from a connection's Tools menu, run against the stand-in. */
class ReportsIT extends InWorkbench {

	/**
	 * Runs the inherited cleanUp after every test, including failed ones.
	 */
	@AfterEach
	void after() throws Exception {
		cleanUp();
	}

	/** The org's /limits, most used first, with used and used % computed from max and remaining. */
	@Test
	void orgLimitsFromTheToolsMenu() throws Exception {
		SalesforceConnection connection = connection();
		LicenseService.instance.setEdition(ProductEdition.essential);
		// At Essential the Org Limits item is absent; raising the edition to Professional makes it
		// clickable.
		assertNull(ExplorerMenus.item(connection, "Tools", "Org Limits"), "Org Limits is a professional tool");
		LicenseService.instance.setEdition(ProductEdition.professional);
		ExplorerMenus.click(connection, "Tools", "Org Limits");

		// Waits until the table holds at least four limits. As an example, a limit with max 15000
		// and remaining 14990 has used 10 and used % of 100 × 10 / 15000 ≈ 0.0667; these are the
		// values the assertions below compare, within 0.0001.
		List<OrgLimitEntry> rows = rowsOf("the limits", t -> t.getItemCount() >= 4);
		OrgLimitEntry api = rows.stream().filter(r -> r.getName().equals("Daily Api Requests")).findFirst().orElseThrow();
		assertEquals(15000, api.getMax());
		assertTrue(api.getUsed() > 0, "the calls made so far count as used");
		assertEquals(api.getMax() - api.getRemaining(), api.getUsed());
		assertEquals(100.0 * api.getUsed() / api.getMax(), api.getUsedPercentage(), 0.0001);
		assertEquals("standin", api.getConnection());
		List<Double> used = rows.stream().map(OrgLimitEntry::getUsedPercentage).collect(Collectors.toList());
		// Sorting a copy by descending used % and comparing it with the shown order proves the
		// rows already came most used first. Stream.sorted is stable on this ordered list, so
		// equal percentages do not break the comparison.
		assertEquals(used.stream().sorted((a, b) -> Double.compare(b, a)).collect(Collectors.toList()), used, "most used first");
	}

	/** Nothing loads until a period is picked from the refresh menu; then every login with its place. */
	@Test
	void loginHistoryLoadsThePickedPeriod() throws Exception {
		SalesforceConnection connection = connection();
		LicenseService.instance.setEdition(ProductEdition.enterprise);
		ExplorerMenus.click(connection, "Tools", "Login History");
		// Waits for the Refresh tool item, whose drop-down holds the periods.
		waitFor("the refresh menu", () -> ExplorerMenus.check(() -> ExplorerMenus.toolItem(window(), "Refresh") != null));
		assertNull(ui(() -> find(window(), DataTable.class, t -> true)), "no table before a period is picked");

		ExplorerMenus.clickDropDown(ui(() -> ExplorerMenus.toolItem(window(), "Refresh")), "All History");
		// Waits for a table with exactly two rows; the failed login, the newest, comes first.
		DataTable<LoginHistoryEntry> table = waitForControl("the logins", DataTable.class, t -> t.getVisibleRows().size() == 2);
		List<LoginHistoryEntry> rows = ui(() -> table.getVisibleRows());
		assertEquals("Invalid Password", rows.get(0).getStatus(), "newest first");
		assertNull(rows.get(0).getApplication(), "N/A is no application");
		assertEquals("SOAP Partner", rows.get(0).getApiType());
		LoginHistoryEntry admin = rows.get(1);
		assertEquals("0055g00000ADMINAAA", admin.getUserId());
		assertEquals("Berlin", admin.getCity());
		assertEquals(52.53, admin.getLat(), 0.001);
		assertNotNull(admin.getTime());

		// the search box leaves only the matching login in the grid
		NatTable grid = ui(() -> (NatTable) table.getTable().getControl());
		// The row count before the search is kept so the filtered count can be compared against
		// it. The result must be one login fewer, whatever other rows the grid holds besides the
		// logins.
		int shown = ui(grid::getRowCount);
		ui(() -> Dialogs.type(find(find(window(), LoginHistoryPanel.class, p -> true), Text.class, t -> "Search".equals(t.getMessage())), "Invalid"));
		waitFor("one login in the grid", () -> ExplorerMenus.check(() -> grid.getRowCount() == shown - 1));

		// the last month holds none of them; its new table keeps the column width set in the old one
		ui(() -> grid.doCommand(new ColumnResizeCommand(grid, 2, 333)));
		int width = ui(() -> grid.getColumnWidthByPosition(2));
		ExplorerMenus.clickDropDown(ui(() -> ExplorerMenus.toolItem(window(), "Refresh")), "Past 1 Month History");
		// The predicate skips a disposed table and needs zero rows, so it only matches the table
		// built for the new period and not the old one, which still shows a login.
		DataTable<?> again = waitForControl("no logins in the last month", DataTable.class, t -> !t.isDisposed() && t.getVisibleRows().isEmpty());
		assertEquals(width, (int) ui(() -> ((NatTable) again.getTable().getControl()).getColumnWidthByPosition(2)));
	}

	/** The values of every picklist of the picked objects, one row each, in label order with their own order. */
	@Test
	void picklistValuesOfThePickedObject() throws Exception {
		SalesforceConnection connection = connection();
		LicenseService.instance.setEdition(ProductEdition.essential);
		ExplorerMenus.click(connection, "Tools", "Picklist Values");
		// Only Account is ticked. The table is then taken only when its first item is a picklist
		// value row, so a table of another kind in the window is not read.
		pickObjects("Account");

		// Industry's rows (a picklist field another test added to Account has its own)
		List<PicklistValueReportEntry> rows = ReportsIT.<PicklistValueReportEntry>rowsOf("the values",
				t -> t.getItemCount() >= 4 && t.getAllItems().get(0) instanceof PicklistValueReportEntry).stream()
				.filter(r -> r.getField().getName().equals("Industry")).collect(Collectors.toList());
		assertEquals(List.of("Agriculture", "Banking", "Energy", "Technology"),
				rows.stream().map(PicklistValueReportEntry::getValue).collect(Collectors.toList()));
		assertEquals(List.of(0, 1, 2, 3), rows.stream().map(PicklistValueReportEntry::getOrder).collect(Collectors.toList()));
		assertTrue(rows.stream().noneMatch(PicklistValueReportEntry::isMultiPicklist));
	}

	/** Setup changes of the picked period, newest first, the action text taken from what the trail displays. */
	@Test
	void setupAuditHistoryOfAllTime() throws Exception {
		SalesforceConnection connection = connection();
		LicenseService.instance.setEdition(ProductEdition.enterprise);
		ExplorerMenus.click(connection, "Tools", "Setup Audit History");
		// Same Refresh pattern as the login history: the trail loads only after All History is
		// chosen.
		waitFor("the refresh menu", () -> ExplorerMenus.check(() -> ExplorerMenus.toolItem(window(), "Refresh") != null));
		ExplorerMenus.clickDropDown(ui(() -> ExplorerMenus.toolItem(window(), "Refresh")), "All History");
		DataTable<SetupAuditHistoryEntry> table = waitForControl("the trail", DataTable.class, t -> t.getVisibleRows().size() == 2);
		List<SetupAuditHistoryEntry> rows = ui(() -> table.getVisibleRows());
		assertEquals("Changed profile Standard User", rows.get(0).getAction());
		assertEquals("0055g00000SALESAAA", rows.get(0).getUserId());
		assertEquals("admin@standin.test", rows.get(0).getDelegateUser());
		assertEquals("Customize Invoices", rows.get(1).getSection());
		// The first row being later than the second shows the newest-first order.
		assertTrue(rows.get(0).getTime().isAfter(rows.get(1).getTime()));
	}

	/** The fields of the picked object with their describe details. */
	@Test
	void fieldsListOfThePickedObject() throws Exception {
		SalesforceConnection connection = connection();
		LicenseService.instance.setEdition(ProductEdition.essential);
		ExplorerMenus.click(connection, "Tools", "Fields List");
		pickObjects("Invoice");

		List<SobjectField> fields = rowsOf("the fields", t -> t.getItemCount() > 0 && t.getAllItems().get(0) instanceof SobjectField);
		// Collectors.toMap throws IllegalStateException on a repeated field name, so each field
		// must appear only once in the table.
		Map<String, SobjectField> byName = fields.stream().collect(Collectors.toMap(SobjectField::getName, f -> f));
		// The key set is passed as the message, so a failure shows which fields came back.
		assertTrue(byName.keySet().containsAll(List.of("Id", "Name", "Status__c", "Total__c", "Due_Date__c", "Account__c")), byName.keySet().toString());
		assertEquals(3, byName.get("Status__c").getPicklistValues().size());
		assertEquals(2, byName.get("Total__c").getScale());
		assertTrue(byName.get("Status__c").isCustom());
	}

	/** The email log files listed from the org's email log page; one opened shows its mails with their delivery status. */
	@SuppressWarnings("unchecked")
	@Test
	void emailLogsListedAndOneOpened() throws Exception {
		SalesforceConnection connection = connection();
		LicenseService.instance.setEdition(ProductEdition.enterprise);
		ExplorerMenus.click(connection, "Tools", "Email Logs");
		List<EmailLogFile> logs = rowsOf("the email logs", t -> t.getItemCount() > 0 && t.getAllItems().get(0) instanceof EmailLogFile);
		assertEquals("Invoice mails of January", logs.get(0).getDescription());
		assertEquals(2, logs.get(0).getRecordsCount());

		// The list table is the DatatableViewer holding this exact log object. Selecting that
		// object first lets the Open item act on it, and clickLater runs the click asynchronously
		// so this thread is free to wait for the opened table.
		DatatableViewer<EmailLogFile> list = ui(() -> find(window(), DatatableViewer.class, t -> t.getAllItems().contains(logs.get(0))));
		ui(() -> list.setSelectedItem(logs.get(0)));
		ExplorerMenus.clickLater(list.getTree(), "Open");
		// The !isDisposed check skips tables that are no longer live; the opened log must show two
		// mails.
		DataTable<EmailLogEntry> mails = waitForControl("the opened log", DataTable.class, t -> !t.isDisposed() && t.getVisibleRows().size() == 2);
		List<EmailLogEntry> rows = ui(() -> mails.getVisibleRows());
		assertEquals(List.of("Delivery Success", "Permanent Failure"), rows.stream().map(EmailLogEntry::getStatus).collect(Collectors.toList()));
		assertEquals("nobody@globex.example", rows.get(1).getRecipient());
	}

	/** The fields of every picked object, in label order, rendered into the report's HTML page, which its browser loads. */
	@Test
	void objectsFieldsReportOfThePickedObjects() throws Exception {
		SalesforceConnection connection = connection();
		LicenseService.instance.setEdition(ProductEdition.essential);
		ExplorerMenus.click(connection, "Tools", "Objects/Fields (Html) Report");
		pickObjects("Invoice", "Account");

		// browserPage waits for the page to contain the Invoice__c heading. Although Invoice is
		// picked before Account, Account's heading must come first. The check account > 0 also
		// rules out -1, which would mean a missing heading. Industry must fall between the two
		// headings, inside Account's section, and Status__c must come after the Invoice__c
		// heading.
		String html = browserPage(window(), "<h2 id=\"Invoice__c\">");
		int account = html.indexOf("<h2 id=\"Account\">");
		int invoice = html.indexOf("<h2 id=\"Invoice__c\">");
		assertTrue(account > 0 && invoice > account, "both objects, Account first: " + html);
		assertTrue(html.indexOf("<td>Industry</td>") > account && html.indexOf("<td>Industry</td>") < invoice, html);
		assertTrue(html.indexOf("<td>Status__c</td>") > invoice, html);
	}

	/** The EntityLimit rows of every picked object, by object then limit, used computed from max and remaining. */
	@Test
	void objectLimitsOfThePickedObjects() throws Exception {
		SalesforceConnection connection = connection();
		LicenseService.instance.setEdition(ProductEdition.professional);
		ExplorerMenus.click(connection, "Tools", "Object Limits");
		pickObjects("Invoice", "Account");

		// Six rows are three limits for each of the two picked objects, with Account's rows first.
		List<ObjectLimitsEntry> rows = rowsOf("the limits", t -> t.getItemCount() == 6);
		assertEquals(List.of("Account", "Account", "Account", "Invoice__c", "Invoice__c", "Invoice__c"),
				rows.stream().map(r -> r.getObject().getName()).collect(Collectors.toList()));
		ObjectLimitsEntry relationships = rows.stream().filter(r -> r.getObject().getName().equals("Invoice__c")
				&& r.getLabel().equals("Custom Relationship Fields")).findFirst().orElseThrow();
		assertEquals(1, relationships.getUsed(), "Account__c");
		// Used % is 100 × used / max; for example, 1 used of a max of 40 gives 2.5.
		assertEquals(100.0 * relationships.getUsed() / relationships.getMax(), relationships.getUsedPercentage(), 0.0001);
		assertTrue(rows.stream().allMatch(r -> r.getUsed() == r.getMax() - r.getRemaining()));
	}

	/** A new job on the picked object, analyzed: each field's analyzed, populated and distinct counts from its records. */
	@Test
	void fieldDataAnalysisOfANewJob() throws Exception {
		SalesforceConnection connection = connection();
		LicenseService.instance.setEdition(ProductEdition.enterprise);
		ExplorerMenus.click(connection, "Tools", "Field Data Analysis");
		// The Analyze tool item appearing marks the jobs view as built.
		waitFor("the jobs", () -> ExplorerMenus.check(() -> ExplorerMenus.toolItem(window(), "Analyze") != null));
		ToolItem newJob = ui(() -> ExplorerMenus.toolItem(window(), "New"));
		// New opens a modal dialog, so its Selection event is posted with asyncExec and the dialog
		// is then found from this thread.
		ui(() -> Display.getDefault().asyncExec(() -> newJob.notifyListeners(SWT.Selection, new Event())));
		Shell dialog = Dialogs.dialog(FieldDataAnalysisJobDialog.class);
		// The job name goes into the first editable Text; read-only fields are skipped.
		ui(() -> Dialogs.type(find(dialog, Text.class, t -> (t.getStyle() & SWT.READ_ONLY) == 0), "Invoices"));
		press(dialog, "OK");
		// OK with no objects leaves the dialog open. Select is then pressed asynchronously to open
		// the picker, where Invoice is checked before OK is pressed again.
		assertFalse(ui(() -> dialog.isDisposed()), "a job with no objects is refused");
		Dialogs.pressLater(dialog, "Select");
		checkInPicker("Invoice");
		press(dialog, "OK");

		ToolItem analyze = ui(() -> ExplorerMenus.toolItem(window(), "Analyze"));
		ui(() -> analyze.notifyListeners(SWT.Selection, new Event()));
		List<FieldDataAnalysisField> fields = rowsOf("the analysed fields",
				t -> t.getItemCount() > 0 && t.getAllItems().get(0) instanceof FieldDataAnalysisField);
		Map<String, FieldDataAnalysisField> byName = fields.stream().collect(Collectors.toMap(FieldDataAnalysisField::getFieldName, f -> f));
		// Two invoices both have a Status__c value and those values differ, giving 2 analyzed, 2
		// populated and 2 distinct. Because one invoice lacks a due date, Due_Date__c has only 1
		// populated.
		assertEquals(2, byName.get("Status__c").getAnalyzedCount());
		assertEquals(2, byName.get("Status__c").getPopulatedCount());
		assertEquals(2, byName.get("Status__c").getDistinctCount());
		assertEquals(1, byName.get("Due_Date__c").getPopulatedCount(), "one invoice has no due date");
	}

	/** Waits for a table in the window that passes the test and gives its rows. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static <T> List<T> rowsOf(String what, Predicate<DatatableViewer> test) throws Exception {
		// waitForControl matches the raw DatatableViewer class, hence the unchecked cast to the
		// row type T the caller names; the items are read inside ui(...).
		DatatableViewer<T> table = waitForControl(what, DatatableViewer.class, test);
		return ui(() -> table.getAllItems());
	}

	/** Opens the report's object picker from its tool item and checks the objects, as the user does. */
	private static void pickObjects(String... names) throws Exception {
		waitFor("the object picker", () -> ExplorerMenus.check(() -> ExplorerMenus.toolItem(window(), "Select Objects") != null));
		ToolItem select = ui(() -> ExplorerMenus.toolItem(window(), "Select Objects"));
		// The picker is modal, so the click is posted with asyncExec and the picker is then
		// handled from this thread in checkInPicker.
		ui(() -> Display.getDefault().asyncExec(() -> select.notifyListeners(SWT.Selection, new Event())));
		checkInPicker(names);
	}

	private static void checkInPicker(String... names) throws Exception {
		Shell picker = Dialogs.dialog(ObjectPickerDialog.class);
		// The picker's tree fills after it opens, so the test waits for a tree with items. The
		// same predicate then finds that populated tree to check the named objects before OK is
		// pressed.
		waitFor("the objects to pick", () -> ExplorerMenus.check(() -> find(picker, Tree.class, t -> t.getItemCount() > 0) != null));
		ui(() -> ExplorerMenus.checkItems(find(picker, Tree.class, t -> t.getItemCount() > 0), names));
		press(picker, "OK");
	}
}
