/*
 * Drives the ad hoc retrieve and deploy dialogs end to end through SWT. Helpers write a
 * package.xml, and for deploys a class folder, into a temp directory, then open the dialog
 * asynchronously. They find the dialog's shell by a button label, reach the dialog object through
 * the shell's data, set its named path fields, and press buttons. Retrieve results are checked on
 * the filesystem, and deploy results by listing the connection's Apex classes. cleanUp runs after
 * every test.
 */
package com.raldefen.realfire.internal.deployments;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.raldefen.common.sfdc.model.MetadataListReq;
import com.raldefen.common.sfdc.model.MetadataType;
import com.raldefen.license.common.license.ProductEdition;
import com.raldefen.realfire.internal.common.widgets.FilePathPicker;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.license.LicenseService;
import com.raldefen.realfire.internal.ui.ExplorerActions;
import com.raldefen.realfire.test.InWorkbench;

/** Tools > Retrieve (Adhoc) with a package.xml into a folder; Tools > Deploy (Adhoc) of a folder, validated then deployed. */
class RetrieveDeployIT extends InWorkbench {
	/**
	 * Format template with a single %s slot for the one ApexClass member, so
	 * String.format(PACKAGE, "HelloWorld") gives a manifest listing only HelloWorld.
	 */
	static final String PACKAGE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<Package xmlns=\"http://soap.sforce.com/2006/04/metadata\">\n"
			+ "    <types>\n        <members>%s</members>\n        <name>ApexClass</name>\n    </types>\n"
			+ "    <version>58.0</version>\n</Package>\n";

	@AfterEach
	void after() throws Exception {
		// Runs after each test whether it passed or failed, so cleanUp also follows a test that
		// stopped partway with a dialog still open.
		cleanUp();
	}

	/** The open dialog that has a button with the text. */
	static Shell dialogWith(String button) throws Exception {
		// A one-slot array lets the waitFor lambda hand the found shell back, since a lambda
		// cannot assign a local variable.
		Shell[] found = new Shell[1];
		waitFor("a dialog with " + button, () -> {
			try {
				// Shells are scanned on the UI thread through ui, and a checked exception is
				// wrapped unchecked so the condition lambda can throw it.
				found[0] = ui(() -> {
					for (Shell s : Display.getDefault().getShells()) {
						// Mnemonic ampersands are dropped before comparing, so a button labelled
						// &Retrieve matches "Retrieve"; shells that are not visible are skipped.
						if (s.isVisible() && find(s, Button.class, b -> button.equals(b.getText().replace("&", ""))) != null) {
							return s;
						}
					}
					return null;
				});
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			// waitFor keeps polling until a shell is found, and the last value stored in the slot
			// is returned afterwards.
			return found[0] != null;
		});
		return found[0];
	}

	static void setPath(Object dialog, String field, String path) throws Exception {
		// The cast requires the named field to hold a FilePathPicker, and setPath runs on the UI
		// thread.
		ui(() -> ((FilePathPicker) field(dialog, field)).setPath(path));
	}

	static List<String> apexClasses(SalesforceConnection c) {
		// Gives the full names of the org's Apex classes, used to tell whether a validation or a
		// deploy changed the org.
		return c.getMetadataList(List.of(new MetadataListReq(MetadataType.ApexClass)), true).getComponents().stream()
				.map(r -> r.getFullName()).toList();
	}

	/** Retrieve (Adhoc) opened on a package.xml of HelloWorld, with the package names typed, into a new folder. */
	static File retrieve(String packageNames) throws Exception {
		LicenseService.instance.setEdition(ProductEdition.professional);
		connection();
		File dir = Files.createTempDirectory("m5").toFile();
		File pkg = new File(dir, "package.xml");
		Files.writeString(pkg.toPath(), String.format(PACKAGE, "HelloWorld"));
		File target = new File(dir, "retrieved");
		// Opened with asyncExec so this thread goes on to wait for the shell instead of blocking
		// while the dialog is open.
		Display.getDefault().asyncExec(() -> ExplorerActions.instance.openDeploymentDialog(pkg));
		Shell shell = dialogWith("Retrieve");
		// The dialog object comes from the shell's data, and its fields are filled through it.
		Object dialog = ui(() -> shell.getData());
		setPath(dialog, "saveDirChooser", target.getPath());
		ui(() -> ((org.eclipse.swt.widgets.Text) field(dialog, "packageNamesText")).setText(packageNames));
		// Only presses Retrieve and returns the target, which does not exist yet; callers poll for
		// the files to appear.
		press(shell, "Retrieve");
		return target;
	}

	@Test
	void retrievesAPackageXmlIntoAFolder() throws Exception {
		// With empty package names the class lands directly under target/classes.
		File target = retrieve("");
		File cls = new File(target, "classes/HelloWorld.cls");
		waitFor("the retrieved class", cls::exists);
		assertTrue(Files.readString(cls.toPath()).contains("public class HelloWorld"));
		assertTrue(new File(target, "classes/HelloWorld.cls-meta.xml").exists());
	}

	/** With package names the retrieve asks for those packages too, so the package.xml's part comes as the unpackaged one. */
	@Test
	void retrievesWithPackageNames() throws Exception {
		// Unlike the empty-names case, the manifest's class arrives under unpackaged/ once package
		// names are given.
		File target = retrieve("Standin Tools");
		waitFor("the retrieved class", new File(target, "unpackaged/classes/HelloWorld.cls")::exists);
	}

	/** A folder to deploy: package.xml and the class. */
	static File classFolder(String name) throws Exception {
		File dir = Files.createTempDirectory("m6").toFile();
		Files.writeString(new File(dir, "package.xml").toPath(), String.format(PACKAGE, name));
		// The classes directory has to exist before the .cls and meta files are written into it.
		new File(dir, "classes").mkdirs();
		Files.writeString(new File(dir, "classes/" + name + ".cls").toPath(), "public class " + name + " {\n}\n");
		Files.writeString(new File(dir, "classes/" + name + ".cls-meta.xml").toPath(),
				"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ApexClass xmlns=\"http://soap.sforce.com/2006/04/metadata\">\n"
						+ "    <apiVersion>58.0</apiVersion>\n    <status>Active</status>\n</ApexClass>\n");
		return dir;
	}

	/** Presses Deploy (its confirmation is modal: the click is queued, not waited for) and confirms. */
	static void deploy(Shell shell) throws Exception {
		// The Deploy click is dispatched asynchronously because its confirmation opens modally,
		// and a synchronous call would not return until that dialog closed. The Yes press below
		// then answers the confirmation.
		Display.getDefault().asyncExec(() -> find(shell, Button.class, b -> "Deploy".equals(b.getText().replace("&", "")))
				.notifyListeners(org.eclipse.swt.SWT.Selection, new org.eclipse.swt.widgets.Event()));
		press(shell("Deploy Metadata?"), "Yes");
	}

	@Test
	void validatesThenDeploysAFolder() throws Exception {
		LicenseService.instance.setEdition(ProductEdition.professional);
		SalesforceConnection connection = connection();
		File dir = classFolder("DeployedByTest");
		File pkg = new File(dir, "package.xml");
		Display.getDefault().asyncExec(() -> ExplorerActions.instance.openDeploymentFile(pkg));
		Shell shell = dialogWith("Validate Deployment");
		// the source is the folder holding the file
		assertEquals(dir.getPath(), ui(() -> ((FilePathPicker) field(shell.getData(), "sourcePath")).getPath()));
		// the target is picked by the user
		ui(() -> find(shell, com.raldefen.realfire.internal.connection.ConnectionCombo.class, c -> true).setSelectedConnection(connection));
		press(shell, "Validate Deployment");
		press(messageDialog("Validation Successful"), "Close");
		assertFalse(apexClasses(connection).contains("DeployedByTest"), "a validation changes nothing");
		// The same shell is reused after validation, so the dialog stays open between the validate
		// and deploy steps.
		deploy(shell);
		press(messageDialog("Deployment Successful"), "Close");
		assertTrue(apexClasses(connection).contains("DeployedByTest"));
	}

	/** Tools > Deploy (Adhoc) of a zip picked as the source sends the zip as it is. */
	@Test
	void deploysAZip() throws Exception {
		LicenseService.instance.setEdition(ProductEdition.professional);
		SalesforceConnection connection = connection();
		File dir = classFolder("ZippedByTest");
		// The zip is placed beside the folder rather than inside it, so packing the folder does
		// not pick up the zip itself.
		File zip = new File(dir.getParentFile(), dir.getName() + ".zip");
		org.zeroturnaround.zip.ZipUtil.pack(dir, zip);
		com.raldefen.realfire.test.ExplorerMenus.click(new com.raldefen.realfire.internal.view.explorer.model.ExplorerConnection(connection),
				"Tools", "Deploy (Adhoc)");
		Shell shell = dialogWith("Validate Deployment");
		// No package.xml is opened on this path, so the source is set by hand to the zip file.
		setPath(ui(() -> shell.getData()), "sourcePath", zip.getPath());
		ui(() -> find(shell, com.raldefen.realfire.internal.connection.ConnectionCombo.class, c -> true).setSelectedConnection(connection));
		deploy(shell);
		press(messageDialog("Deployment Successful"), "Close");
		assertTrue(apexClasses(connection).contains("ZippedByTest"));
	}
}
