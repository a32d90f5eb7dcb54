/*
 * Tests dataloads saved by DataloadService and handled from the New Dataload command and the
 * Explorer menus of a dataload or a run. Covered are creating, duplicating, deleting, updating the
 * dataloader engine, running a CSV insert into Contact (real, dry and cancelled), and Data Copy
 * runs and their config dialog. The helpers contactsImport and dataCopy create dataloads straight
 * through the service, and ended waits on the run files. cleanUp deletes every dataload file, so
 * each test starts with none. It also removes org records a test wrote: contacts with last name
 * Loaded always, plus any Account or Invoice__c Id missing from stock when a test filled it.
 */
package com.raldefen.realfire.internal.dataload;

import static com.raldefen.realfire.test.Dialogs.command;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.junit.jupiter.api.Test;

import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.dataloader.common.model.Dataload;
import com.raldefen.dataloader.common.model.DataloadMapping;
import com.raldefen.dataloader.common.model.DataloadMappingEntry;
import com.raldefen.dataloader.common.model.DataloadRun;
import com.raldefen.dataloader.common.model.DataloadStep;
import com.raldefen.dataloader.common.model.DataloadType;
import com.raldefen.dataloader.common.model.ProcessingStats;
import com.raldefen.dataloader.common.model.RunStatus;
import com.raldefen.dataloader.common.model.StepSource;
import com.raldefen.dataloader.common.model.datacopy.DataCopyConfig;
import com.raldefen.dataloader.common.model.datacopy.DataCopyObject;
import com.raldefen.license.common.license.ProductEdition;
import com.raldefen.realfire.internal.connection.api.PartnerApi;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecord;
import com.raldefen.realfire.internal.dataload.ui.DataloadEditorDialog;
import com.raldefen.realfire.internal.dataload.ui.mapping.datacopy.DataCopyDialog;
import com.raldefen.realfire.internal.dataload.ui.mapping.datacopy.DataCopyObjectEditor;
import com.raldefen.realfire.internal.dataload.ui.mapping.datacopy.DataCopyStatusPanel;
import com.raldefen.realfire.internal.dialogs.DataloadWarningDialog;
import com.raldefen.realfire.internal.dialogs.DataloaderJars;
import com.raldefen.realfire.internal.fields.FieldPickerDialog;
import com.raldefen.realfire.internal.fields.FieldPickerText;
import com.raldefen.realfire.internal.fields.PredicateBuilderDialog;
import com.raldefen.realfire.internal.license.LicenseService;
import com.raldefen.realfire.internal.common.DeleteConfirmDialog;
import com.raldefen.realfire.test.Dialogs;
import com.raldefen.realfire.test.ExplorerMenus;
import com.raldefen.realfire.test.InWorkbench;

/** Dataloads kept as JSON in the workspace, handled from the New command and the dataload's menu. */
public class DataloadIT extends InWorkbench {

	/** The accounts and invoices of the org before a data copy: the clean-up deletes the others. */
	private List<String> stock;

	@Override
	public void cleanUp() throws Exception {
		super.cleanUp();
		// Each dataload's file is deleted by its id; the duplicate test counts on starting from no
		// dataloads.
		DataloadService.instance.loadDataloads().forEach(d -> new File(DataloadService.instance.getDataloadFile(d.getId())).delete());
		// the contacts a run loaded and the records a data copy made go, so other tests see the stock data
		List<String> ids = ids("select Id from Contact where LastName = 'Loaded'");
		// Only the data copy test sets stock; JUnit makes a fresh instance for each test, so
		// elsewhere it is null and only Loaded contacts go.
		if (stock != null) {
			ids.addAll(ids("select Id from Account"));
			ids.addAll(ids("select Id from Invoice__c"));
			// removeAll leaves just the Ids the copy created. For example, a stock of 5 accounts
			// and 3 invoices against 6 accounts and 5 invoices now leaves 3 Ids to delete.
			ids.removeAll(stock);
		}
		// No delete call is made when there is nothing to delete.
		if (!ids.isEmpty()) {
			new PartnerApi(connection(), connection().getSession()).delete(ids);
		}
	}

	/** The New Dataload dialog offers Data Copy among its step types and keeps the user in it until a name is given; Cancel creates nothing. */
	@Test
	void newDataloadDialogAsksForAName() throws Exception {
		connection();
		LicenseService.instance.setEdition(ProductEdition.enterprise);
		int before = DataloadService.instance.loadDataloads().size();
		// The shell is found among the visible shells by its "Dataload Name" label rather than by
		// dialog class, and the last match is kept.
		command("com.raldefen.realfire.ui.command.NewDataload");
		Shell[] dialog = new Shell[1];
		waitFor("the dataload dialog", () -> ExplorerMenus.check(() -> {
			for (Shell s : Display.getDefault().getShells()) {
				if (s.isVisible() && find(s, Label.class, l -> "Dataload Name".equals(l.getText())) != null) {
					dialog[0] = s;
				}
			}
			return dialog[0] != null;
		}));
		// Its step types include Data Copy
		Combo types = ui(() -> find(dialog[0], Combo.class, c -> Arrays.asList(c.getItems()).contains("Export Soql")));
		assertTrue(ui(() -> types.indexOf("Data Copy")) >= 0);
		// Create with an empty name sets the error and leaves the dialog open, as the next two
		// assertions check.
		press(dialog[0], "Create");
		assertEquals("Please enter dataload name", ui(() -> ((TitleAreaDialog) dialog[0].getData()).getErrorMessage()));
		assertTrue(ui(() -> !dialog[0].isDisposed()), "the dialog stays open");
		ui(() -> find(dialog[0], Text.class, t -> true).setText("Accounts export"));
		press(dialog[0], "Cancel");
		assertEquals(before, DataloadService.instance.loadDataloads().size(), "Cancel creates nothing");
	}

	/** Duplicate writes a second dataload file; Delete removes the file. */
	@Test
	void duplicateAndDeleteFromTheMenu() throws Exception {
		connection();
		LicenseService.instance.setEdition(ProductEdition.enterprise);
		// The dataload is created through the service rather than the dialog, so the menu actions
		// act on a known file; create returns that file's path.
		Dataload dataload = new Dataload().setName("Accounts export");
		dataload.getSteps().add(new DataloadStep().setName("Accounts").setType(DataloadType.export)
				.setInput(new StepSource().setUrl("sfdc://standin"))
				.setOutput(new StepSource().setUrl("file://" + new File("target/accounts.csv").getAbsolutePath())));
		String file = DataloadService.instance.create(dataload);
		assertTrue(new File(file).isFile());

		ExplorerMenus.click(dataload, "Duplicate");
		// Duplicate completes asynchronously, so the test waits for the service's list to reach
		// two.
		waitFor("the copy", () -> DataloadService.instance.getDataloads().size() == 2);
		List<String> names = DataloadService.instance.getDataloads().stream().map(Dataload::getName).collect(Collectors.toList());
		assertTrue(names.contains("Copy of Accounts export"), names.toString());
		// The copy is the dataload whose id differs from the original; its first step must carry
		// the same input URL.
		Dataload copy = DataloadService.instance.getDataloads().stream().filter(d -> !d.getId().equals(dataload.getId())).findFirst().orElseThrow();
		assertEquals("sfdc://standin", copy.getSteps().get(0).getInput().getUrl());

		ExplorerMenus.click(copy, "Delete");
		// Delete asks through a DeleteConfirmDialog, and only "Yes, Delete" removes the file.
		press(Dialogs.dialog(DeleteConfirmDialog.class), "Yes, Delete");
		waitFor("the copy deleted", () -> DataloadService.instance.getDataloads().size() == 1);
		assertEquals(dataload.getId(), DataloadService.instance.getDataloads().get(0).getId());
	}

	/** The engine update asks the licence server, which refuses here; the installed dataloader stays as it is. */
	@Test
	void updateStopsAtTheLicenceServer() throws Exception {
		// The command runs on the UI thread through the handler service. The update is done once
		// no job named "Updating Dataloader..." remains, after which the jar must still exist at
		// version "1.0.0".
		ui(() -> PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand("com.raldefen.realfire.ui.command.UpdateDataloader", null));
		waitFor("the update job to end", () -> List.of(Job.getJobManager().find(null)).stream()
				.noneMatch(j -> j.getName().equals("Updating Dataloader...")));
		assertTrue(new File(DataloaderJars.getDataloaderJarPath()).isFile());
		assertEquals("1.0.0", DataloaderJars.getCurrentVersion());
	}

	/** Run imports a CSV into Contact through the mapping and its formula; the run completes with its counts and opens its success file. */
	@Test
	void runImportsACsvIntoTheOrg() throws Exception {
		// A batch size of 200 fits both rows in one batch.
		Dataload dataload = contactsImport(csv("Ann", "Bob"), 200);
		ExplorerMenus.click(dataload, "Run");
		press(Dialogs.dialog(DataloadWarningDialog.class), "Run Dataload");
		DataloadRun run = ended(dataload);
		assertEquals(RunStatus.completed, run.getStatus(), run.getMessage());
		ProcessingStats stats = run.getDataload().getSteps().get(0).getStats();
		// The counts read total, done, success and errors: two rows read and two written with no
		// errors.
		assertEquals(List.of(2, 2, 2, 0), List.of(stats.getTotal(), stats.getDone(), stats.getSuccess(), stats.getErrors()));
		assertEquals(List.of("Ann=ann@loaded.example", "Bob=bob@loaded.example"), loadedContacts());
		// The run's Open > Status Files opens its step's success file, named step-0-success.csv.
		ExplorerMenus.click(run, "Open", "Status Files");
		waitFor("the success file in an editor", () -> ExplorerMenus.check(() -> List.of(page().getEditorReferences()).stream()
				.anyMatch(e -> e.getName().equals("step-0-success.csv"))));
	}

	/** A dry run goes through the rows but writes nothing to the org. */
	@Test
	void dryRunChangesNothing() throws Exception {
		Dataload dataload = contactsImport(csv("Ann", "Bob"), 200);
		ExplorerMenus.click(dataload, "Other Actions", "Run Dry (Doesn't make any changes to sfdc)");
		DataloadRun run = ended(dataload);
		assertEquals(RunStatus.completed, run.getStatus(), run.getMessage());
		assertEquals(2, run.getDataload().getSteps().get(0).getStats().getSuccess());
		// A dry run still counts 2 successes, yet no Loaded contact reaches the org.
		assertEquals(List.of(), loadedContacts());
	}

	/** Cancel on a running run stops the dataloader between batches; the run ends cancelled with the rows written so far. */
	@Test
	void cancelStopsTheRun() throws Exception {
		// 500 rows at a batch size of 1 make 500 batches, so the run is still going when the
		// cancel arrives.
		String[] names = new String[500];
		Arrays.fill(names, "Ann");
		Dataload dataload = contactsImport(csv(names), 1);
		ExplorerMenus.click(dataload, "Run");
		press(Dialogs.dialog(DataloadWarningDialog.class), "Run Dataload");
		// The cancel is sent only after some rows are done, so it lands mid-run and the written
		// count below is above zero.
		waitFor("rows written", () -> DataloadService.instance.getSortedRuns(dataload).stream()
				.anyMatch(r -> r.getDataload() != null && r.getDataload().getSteps().get(0).getStats() != null
						&& r.getDataload().getSteps().get(0).getStats().getDone() > 0));
		// The run to cancel is the first of getSortedRuns, the same one ended returns.
		ExplorerMenus.click(DataloadService.instance.getSortedRuns(dataload).get(0), "Cancel");
		press(shell("Cancel the run?"), "Yes");
		File runFile = new File(DataloadService.instance.getSortedRuns(dataload).get(0).getDataload_run_file());
		// the run file as the dataloader left it (the app's own reading shows any run with a .cancel file as cancelled)
		waitFor("the dataloader to end", () -> JsonMapper.INSTANCE.toObject(runFile, DataloadRun.class).getCompleted_at() != null);
		DataloadRun run = JsonMapper.INSTANCE.toObject(runFile, DataloadRun.class);
		assertEquals(RunStatus.cancelled, run.getStatus());
		int written = run.getDataload().getSteps().get(0).getStats().getSuccess();
		// Fewer than 500 written proves the run stopped early; the Loaded contacts in the org must
		// match the count the run file reports.
		assertTrue(written < names.length, written + " rows written");
		assertEquals(written, loadedContacts().size());
	}

	/**
	 * A Data Copy run copies the selected account, then the opportunities (listed first) that
	 * are its children into invoices pointing at the copy; View Data Copy Status shows each object with
	 * its target and counts.
	 */
	@Test
	void dataCopyCopiesParentsFirstAndShowsTheCounts() throws Exception {
		connection();
		LicenseService.instance.setEdition(ProductEdition.enterprise);
		// stock is taken before the run. The account count is kept separately because stock then
		// also gains the invoice Ids.
		stock = ids("select Id from Account");
		int accounts = stock.size();
		stock.addAll(ids("select Id from Invoice__c"));
		// Opportunity Name and AccountId map to invoice Name and Account__c, so each copied
		// invoice points at the copied account.
		DataloadMapping invoice = new DataloadMapping().addEntry(new DataloadMappingEntry().setInput_field("Name").setOutput_field("Name"))
				.addEntry(new DataloadMappingEntry().setInput_field("AccountId").setOutput_field("Account__c"));
		// Opportunity is listed before Account and names Account as its parent; the run must still
		// copy the account first.
		Dataload dataload = dataCopy(
				new DataCopyObject().setSource_sobject("Opportunity").setTarget_sobject("Invoice__c").setParent_objects(List.of("Account"))
						.setWhere_clause("Amount < 50000").setMapping(invoice),
				new DataCopyObject("Account").setWhere_clause("Name = 'Acme Corporation'"));
		ExplorerMenus.click(dataload, "Run");
		press(Dialogs.dialog(DataloadWarningDialog.class), "Run Dataload");
		DataloadRun run = ended(dataload);
		assertEquals(RunStatus.completed, run.getStatus(), run.getMessage());
		// The copied account is the Acme Corporation Id not in stock, and there must be exactly
		// one.
		List<String> copy = ids("select Id from Account where Name = 'Acme Corporation'");
		copy.removeAll(stock);
		assertEquals(1, copy.size());
		// Only opportunities under 50000 are copied, giving invoices named "Anvils" and "Rocket
		// skates", sorted by name.
		assertEquals(List.of("Anvils", "Rocket skates"), connection().querySoql("select Name from Invoice__c where Account__c = '" + copy.get(0)
				+ "' order by Name", new NullProgressMonitor()).getRecords().stream().map(r -> r.getValue("Name")).collect(Collectors.toList()));

		ExplorerMenus.click(run, "View Data Copy Status");
		// Waits until the status panel's tree has rows, then reads six columns per row joined with
		// "|".
		waitFor("the status table", () -> ExplorerMenus.check(() -> find(window(), DataCopyStatusPanel.class, p -> find(p, Tree.class, t -> t.getItemCount() > 0) != null) != null));
		Tree table = ui(() -> find(find(window(), DataCopyStatusPanel.class, p -> true), Tree.class, t -> true));
		// The Account row's first count equals the org's account count from before the copy, so it
		// follows the data, while the other counts are fixed.
		assertEquals(List.of("Opportunity|Invoice__c|3|2|2|0", "Account|Account|" + accounts + "|1|1|0"), ui(() -> Stream.of(table.getItems())
				.map(row -> IntStream.range(0, 6).mapToObj(row::getText).collect(Collectors.joining("|"))).collect(Collectors.toList())));
	}

	/**
	 * In a Data Copy config, Build Where Clause turns a field picked in the Where Clause Builder
	 * and its value into the object's where clause, and the pick logs no error (the workbench logs
	 * an exception from a listener and goes on).
	 */
	@Test
	void whereClauseBuilderBuildsFromAPickedField() throws Exception {
		connection();
		LicenseService.instance.setEdition(ProductEdition.enterprise);
		Dataload dataload = dataCopy(new DataCopyObject("Account"));
		ExplorerMenus.click(dataload, "Edit");
		Dialogs.pressLater(Dialogs.dialog(DataloadEditorDialog.class), "Edit Data Copy Config");
		Shell config = Dialogs.dialog(DataCopyDialog.class);
		// Ticking Account in the objects tree makes it the object the where clause is built for.
		ui(() -> ExplorerMenus.checkItems(find(config, Tree.class, t -> true), "Account"));
		List<String> errors = new CopyOnWriteArrayList<>();
		// ERROR entries are collected while the builder runs, because the workbench logs an
		// exception from a listener instead of letting it propagate.
		ILogListener log = (status, plugin) -> {
			if (status.matches(IStatus.ERROR)) {
				errors.add(status.getMessage() + ": " + status.getException());
			}
		};
		Platform.addLogListener(log);
		Dialogs.pressLater(config, "Build Where Clause");
		Shell builder = Dialogs.dialog(PredicateBuilderDialog.class);
		// the field picker's search button
		Dialogs.later(() -> find(find(builder, FieldPickerText.class, p -> true), ToolBar.class, b -> true).getItem(0).notifyListeners(SWT.Selection, new Event()));
		Shell picker = Dialogs.dialog(FieldPickerDialog.class);
		// The picker's tree is used once it has items, and Name is ticked in it.
		ui(() -> ExplorerMenus.checkItems(find(picker, Tree.class, t -> t.getItemCount() > 0), "Name"));
		press(picker, "OK");
		// The value field is the first Text that is not read-only.
		ui(() -> Dialogs.type(find(builder, Text.class, t -> (t.getStyle() & SWT.READ_ONLY) == 0), "Acme"));
		press(builder, "OK");
		StyledText where = ui(() -> find(find(config, DataCopyObjectEditor.class, e -> true), StyledText.class, t -> true));
		// The clause reaches the config's editor only after the builder closes, so the test waits
		// for it.
		waitFor("the built where clause", () -> ExplorerMenus.check(() -> "Name = 'Acme'".equals(where.getText())));
		Platform.removeLogListener(log);
		assertEquals(List.of(), errors);
	}

	/** A where clause typed in a Data Copy config that is then cancelled is not saved with the dataload. */
	@Test
	void cancelledDataCopyConfigIsNotSaved() throws Exception {
		connection();
		LicenseService.instance.setEdition(ProductEdition.enterprise);
		Dataload dataload = dataCopy(new DataCopyObject("Account"), new DataCopyObject("Contact"));
		ExplorerMenus.click(dataload, "Edit");
		Shell editor = Dialogs.dialog(DataloadEditorDialog.class);
		Dialogs.pressLater(editor, "Edit Data Copy Config");
		Shell config = Dialogs.dialog(DataCopyDialog.class);
		Tree objects = ui(() -> find(config, Tree.class, t -> true));
		ui(() -> ExplorerMenus.checkItems(objects, "Account"));
		// This changes Account's where clause in the dialog only.
		ui(() -> find(find(config, DataCopyObjectEditor.class, e -> true), StyledText.class, t -> true).setText("Name = 'Changed'"));
		// selecting another object keeps the typed clause in the config being edited
		ui(() -> ExplorerMenus.checkItems(objects, "Contact"));
		// Cancel discards the config dialog's edits, and Save then writes only the editor's own
		// state.
		press(config, "Cancel");
		press(editor, "Save");
		waitFor("the dialog saved", () -> ExplorerMenus.check(editor::isDisposed));
		// Account, the first object, must keep its null where clause in the saved dataload.
		assertEquals(null, DataloadService.instance.findDataloadById(dataload.getId()).getSteps().get(0).getDatacopy_config().getObjects().get(0).getWhere_clause());
	}

	/** A saved dataload of one Data Copy step from the stand-in org into itself, copying the objects. */
	private static Dataload dataCopy(DataCopyObject... objects) throws Exception {
		// Input and output are both "sfdc:standin", so the copy goes from the org into itself.
		Dataload dataload = new Dataload().setName("Acme copy");
		dataload.getSteps().add(new DataloadStep().setName("Acme").setType(DataloadType.data_copy)
				.setInput(new StepSource().setUrl("sfdc:standin")).setOutput(new StepSource().setUrl("sfdc:standin"))
				.setDatacopy_config(new DataCopyConfig().setObjects(List.of(objects))));
		DataloadService.instance.create(dataload);
		return dataload;
	}

	/** A CSV of contacts with the given first names, all with the last name Loaded. */
	private static File csv(String... firstNames) throws Exception {
		// The CSV sits at a fixed path under target and is overwritten on each call. For example,
		// csv("Ann", "Bob") writes "First,Last\nAnn,Loaded\nBob,Loaded\n".
		File csv = new File("target/dataload-contacts.csv").getAbsoluteFile();
		Files.writeString(csv.toPath(), "First,Last\n" + Stream.of(firstNames).map(n -> n + ",Loaded\n").collect(Collectors.joining()));
		return csv;
	}

	/** A dataload of one insert step from the CSV into Contact, its e-mail made by a formula. */
	private static Dataload contactsImport(File csv, int batchSize) throws Exception {
		connection();
		LicenseService.instance.setEdition(ProductEdition.enterprise);
		// "First" feeds two targets: FirstName directly, and Email through the formula.
		DataloadMapping mapping = new DataloadMapping()
				.addEntry(new DataloadMappingEntry().setInput_field("First").setOutput_field("FirstName"))
				.addEntry(new DataloadMappingEntry().setInput_field("Last").setOutput_field("LastName"))
				.addEntry(new DataloadMappingEntry().setInput_field("First").setOutput_field("Email").setTransform_formula("LOWER(First) & '@loaded.example'"));
		Dataload dataload = new Dataload().setName("Contacts import");
		dataload.getSteps().add(new DataloadStep().setName("Contacts").setType(DataloadType.insert).setMapping(mapping)
				.setInput(new StepSource().setUrl("file://" + csv.getPath()))
				.setOutput((StepSource) new StepSource().setUrl("sfdc:standin").setString("sobject", "Contact").setInt("write_batch_size", batchSize)));
		DataloadService.instance.create(dataload);
		return dataload;
	}

	/** The dataload's run once its run file shows a finished status. */
	private static DataloadRun ended(Dataload dataload) throws Exception {
		// Waits until any run shows a finished status, then returns the first of the sorted runs
		// as the one just made.
		waitFor("the run to end", () -> DataloadService.instance.getSortedRuns(dataload).stream().anyMatch(r -> r.getStatus().isFinished()));
		return DataloadService.instance.getSortedRuns(dataload).get(0);
	}

	private static List<String> ids(String soql) throws Exception {
		// Returns the Ids of every record the query yields, in the order returned.
		return connection().querySoql(soql, new NullProgressMonitor()).getRecords().stream().map(SfdcRecord::getId).collect(Collectors.toList());
	}

	/** FirstName=Email of the org's contacts named Loaded. */
	private static List<String> loadedContacts() throws Exception {
		// Ordering by FirstName keeps the "FirstName=Email" list stable for comparison.
		return connection().querySoql("select FirstName, Email from Contact where LastName = 'Loaded' order by FirstName", new NullProgressMonitor())
				.getRecords().stream().map(r -> r.getValue("FirstName") + "=" + r.getValue("Email")).collect(Collectors.toList());
	}
}
