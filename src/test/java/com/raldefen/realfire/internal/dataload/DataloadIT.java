package com.raldefen.realfire.internal.dataload;

import static com.raldefen.realfire.test.Dialogs.command;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.raldefen.dataloader.common.model.Dataload;
import com.raldefen.dataloader.common.model.DataloadStep;
import com.raldefen.dataloader.common.model.DataloadType;
import com.raldefen.dataloader.common.model.StepSource;
import com.raldefen.license.common.license.ProductEdition;
import com.raldefen.realfire.internal.common.widgets.RfeMessageDialog;
import com.raldefen.realfire.internal.dialogs.DataloaderJars;
import com.raldefen.realfire.internal.license.LicenseService;
import com.raldefen.realfire.internal.common.DeleteConfirmDialog;
import com.raldefen.realfire.test.Dialogs;
import com.raldefen.realfire.test.ExplorerMenus;
import com.raldefen.realfire.test.InWorkbench;

/** D1: dataloads kept as JSON in the workspace, handled from the New command and the dataload's menu. */
class DataloadIT extends InWorkbench {

	@AfterEach
	void after() throws Exception {
		cleanUp();
		DataloadService.instance.loadDataloads().forEach(d -> new File(DataloadService.instance.getDataloadFile(d.getId())).delete());
	}

	/** The New Dataload dialog keeps the user in it until a name is given; Cancel creates nothing. */
	@Test
	void newDataloadDialogAsksForAName() throws Exception {
		connection();
		LicenseService.instance.setEdition(ProductEdition.enterprise);
		int before = DataloadService.instance.loadDataloads().size();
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
		press(dialog[0], "Create");
		assertEquals("Please enter dataload name", ui(() -> ((TitleAreaDialog) dialog[0].getData()).getErrorMessage()));
		assertTrue(ui(() -> !dialog[0].isDisposed()), "the dialog stays open");
		ui(() -> find(dialog[0], Text.class, t -> true).setText("Accounts export"));
		press(dialog[0], "Cancel");
		assertEquals(before, DataloadService.instance.loadDataloads().size(), "Cancel creates nothing");
	}

	/** Duplicate writes a second dataload file; Run stops at the missing dataloader jar; Delete removes the file. */
	@Test
	void duplicateRunAndDeleteFromTheMenu() throws Exception {
		connection();
		LicenseService.instance.setEdition(ProductEdition.enterprise);
		Dataload dataload = new Dataload().setName("Accounts export");
		dataload.getSteps().add(new DataloadStep().setName("Accounts").setType(DataloadType.export)
				.setInput(new StepSource().setUrl("sfdc://standin"))
				.setOutput(new StepSource().setUrl("file://" + new File("target/accounts.csv").getAbsolutePath())));
		String file = DataloadService.instance.create(dataload);
		assertTrue(new File(file).isFile());

		ExplorerMenus.click(dataload, "Duplicate");
		waitFor("the copy", () -> DataloadService.instance.getDataloads().size() == 2);
		List<String> names = DataloadService.instance.getDataloads().stream().map(Dataload::getName).collect(Collectors.toList());
		assertTrue(names.contains("Copy of Accounts export"), names.toString());
		Dataload copy = DataloadService.instance.getDataloads().stream().filter(d -> !d.getId().equals(dataload.getId())).findFirst().orElseThrow();
		assertEquals("sfdc://standin", copy.getSteps().get(0).getInput().getUrl());

		ExplorerMenus.click(dataload, "Run");
		Shell error = Dialogs.dialog(RfeMessageDialog.class);
		String shown = ui(() -> Dialogs.texts(error));
		assertTrue(shown.contains("Dataloader jar file doesn't exist"), shown);
		ui(() -> error.close());

		ExplorerMenus.click(copy, "Delete");
		press(Dialogs.dialog(DeleteConfirmDialog.class), "Yes, Delete");
		waitFor("the copy deleted", () -> DataloadService.instance.getDataloads().size() == 1);
		assertEquals(dataload.getId(), DataloadService.instance.getDataloads().get(0).getId());
	}

	/** D3: the engine update asks the licence server, which refuses here; no jar is installed and runs keep failing at the jar. */
	@Test
	void updateStopsAtTheLicenceServer() throws Exception {
		ui(() -> PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand("com.raldefen.realfire.ui.command.UpdateDataloader", null));
		waitFor("the update job to end", () -> List.of(Job.getJobManager().find(null)).stream()
				.noneMatch(j -> j.getName().equals("Updating Dataloader...")));
		assertFalse(new File(DataloaderJars.getDataloaderJarPath()).exists());
		assertEquals("0.0.0", DataloaderJars.getCurrentVersion());
	}
}
