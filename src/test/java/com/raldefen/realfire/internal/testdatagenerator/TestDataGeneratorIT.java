/*
 * Creates a three-field profile through TestDataProfileManager and confirms the Test Data
 * Generators view lists it. It then runs TestDataGenerationJob straight into a temporary CSV file
 * and checks the header, the row count and every cell. The profile is the only thing the view
 * check and the job share. The enterprise edition is set before anything else.
 */
package com.raldefen.realfire.internal.testdatagenerator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.raldefen.license.common.license.ProductEdition;
import com.raldefen.realfire.internal.common.datatable.DatatableViewer;
import com.raldefen.realfire.internal.license.LicenseService;
import com.raldefen.realfire.internal.testdatagenerator.model.TestDataProfile;
import com.raldefen.realfire.test.ExplorerMenus;
import com.raldefen.realfire.test.InWorkbench;

/**
 * A saved profile shows in the Test Data Generators view, and the generation job (what Generate
 * runs after the native save dialog) writes fake rows for its fields as CSV.
 */
class TestDataGeneratorIT extends InWorkbench {

	@AfterEach
	void after() throws Exception {
		cleanUp();
	}

	@SuppressWarnings("unchecked")
	@Test
	void profileListedAndItsRowsGenerated() throws Exception {
		LicenseService.instance.setEdition(ProductEdition.enterprise);
		TestDataProfile profile = new TestDataProfile().setName("Contacts");
		// Each add pairs a column name with a generator key, and the key decides what that column
		// gets; the checks below expect a first name, an email and a counter.
		profile.add("FirstName", "person.firstName");
		profile.add("Email", "Email");
		profile.add("Row", "sequence");
		TestDataProfileManager.INSTANCE.create(profile);

		ui(() -> PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand("com.raldefen.realfire.ui.command.ShowTestDataProfiles", null));
		// Items are matched by profile id rather than by name, so another profile called Contacts
		// cannot satisfy the wait.
		waitFor("the profile in the view", () -> ExplorerMenus.check(() -> find(window(), DatatableViewer.class,
				t -> t.getAllItems() != null && t.getAllItems().stream().anyMatch(p -> p instanceof TestDataProfile
						&& ((TestDataProfile) p).getId().equals(profile.getId()))) != null));

		File csv = new File(Files.createTempDirectory("testdata").toFile(), "contacts.csv");
		TestDataGenerationJob job = new TestDataGenerationJob(profile, csv.getAbsolutePath(), 5);
		job.schedule();
		// join waits for the scheduled job to end, so the file is complete before it is read.
		job.join();

		List<String> lines = Files.readAllLines(csv.toPath());
		// Quotes are removed so the checks hold whether or not the writer quotes its cells.
		assertEquals("FirstName,Email,Row", lines.get(0).replace("\"", ""));
		// One header line plus the 5 rows asked of the job.
		assertEquals(6, lines.size(), lines.toString());
		for (int i = 1; i <= 5; i++) {
			String[] cells = lines.get(i).replace("\"", "").split(",");
			// Only the shape of the random fields is checked: the first name must not be blank and
			// the email must contain @.
			assertTrue(!cells[0].isBlank() && cells[1].contains("@"), lines.get(i));
			assertEquals(String.valueOf(i - 1), cells[2], "the sequence starts at 0 and counts up by 1");
		}
	}
}
