package com.raldefen.realfire.test;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import org.apache.commons.io.output.TeeOutputStream;
import org.apache.commons.lang3.reflect.FieldUtils;
import org.eclipse.core.runtime.NullProgressMonitor;
import java.util.function.Predicate;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;

import com.raldefen.common.sfdc.model.OrgType;
import com.raldefen.realfire.internal.connection.ConnectionService;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.events.EventService;
import com.raldefen.realfire.internal.events.EventType;
import com.raldefen.realfire.internal.license.LicenseService;
import com.raldefen.realfire.ui.model.AuthType;
import com.raldefen.realfire.ui.model.ConnectionConfig;

import sfstandin.SalesforceStandIn;

/**
 * Base of the tests that run inside the workbench (classes named *IT, run by WorkbenchSuiteTest):
 * running code on the UI thread, waiting for background jobs, and a connection to the Salesforce
 * stand-in, started once on a free localhost port that realfire.salesforceLoginUrl points at (by the
 * test launcher, before the workbench starts).
 */
public abstract class InWorkbench {
	public static final String STAND_IN_USER = "admin@standin.test";
	public static final String STAND_IN_PASSWORD = "standin-pass1";
	private static final String PACKAGE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<Package xmlns=\"http://soap.sforce.com/2006/04/metadata\">\n"
			+ "    <types>\n        <members>HelloWorld</members>\n        <name>ApexClass</name>\n    </types>\n"
			+ "    <version>58.0</version>\n</Package>\n";
	private static SalesforceStandIn standIn;

	static {
		// The real start constructs the Application (Application.getInstance(), read by e.g. ConnectionCombo).
		if (com.raldefen.realfire.ui.Application.getInstance() == null) {
			new com.raldefen.realfire.ui.Application();
		}
	}

	public interface UiRunnable {
		void run() throws Exception;
	}

	/** Runs on the UI thread and returns its result; its exception is rethrown here. */
	public static <T> T ui(Callable<T> code) throws Exception {
		Object[] result = new Object[1];
		Throwable[] error = new Throwable[1];
		Display.getDefault().syncExec(() -> {
			try {
				result[0] = code.call();
			} catch (Exception | AssertionError e) {
				error[0] = e;
			}
		});
		if (error[0] instanceof AssertionError) {
			throw (AssertionError) error[0];
		}
		if (error[0] != null) {
			throw (Exception) error[0];
		}
		@SuppressWarnings("unchecked")
		T value = (T) result[0];
		return value;
	}

	public static void ui(UiRunnable code) throws Exception {
		ui(() -> {
			code.run();
			return null;
		});
	}

	/** What the code prints to System.out while it runs, still shown on the console; UiUtils.openUrl prints each page it opens. */
	public static String printed(UiRunnable code) throws Exception {
		PrintStream console = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(new TeeOutputStream(console, out), true));
		try {
			code.run();
		} finally {
			System.setOut(console);
		}
		return out.toString();
	}

	/** Waits up to a minute for a condition that background jobs make true. */
	public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 60_000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("Timed out waiting for " + what);
			}
			Thread.sleep(100);
		}
	}

	public static IWorkbenchPage page() throws Exception {
		return ui(() -> PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage());
	}

	/** The workbench window's shell, where views and editors show their widgets. */
	public static Shell window() {
		return PlatformUI.getWorkbench().getWorkbenchWindows()[0].getShell();
	}

	/** Waits for a control of the type in the workbench window that passes the test, and gives it. */
	public static <T extends Control> T waitForControl(String what, Class<T> type, Predicate<T> test) throws Exception {
		Object[] found = new Object[1];
		waitFor(what, () -> ExplorerMenus.check(() -> (found[0] = find(window(), type, test)) != null));
		return type.cast(found[0]);
	}

	/** Waits for a Browser under the parent to load a page whose source contains the part, and gives that source. */
	public static String browserPage(Composite parent, String part) throws Exception {
		String[] page = new String[1];
		waitFor("a page with " + part, () -> ExplorerMenus.check(() -> {
			Browser browser = find(parent, Browser.class, b -> true);
			page[0] = browser == null ? null : browser.getText();
			return page[0] != null && page[0].contains(part);
		}));
		return page[0];
	}

	/** A package.xml listing one Apex class, in a new temporary folder. */
	public static File packageXml() throws Exception {
		File file = new File(Files.createTempDirectory("rf-local").toFile(), "package.xml");
		Files.writeString(file.toPath(), PACKAGE);
		return file;
	}

	/** Calls a method the object declares (a private one, as its buttons or menus do) on the UI thread. */
	public static Object call(Object target, String name, Object... args) throws Exception {
		for (Method m : target.getClass().getDeclaredMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				return ui(() -> m.invoke(target, args));
			}
		}
		throw new AssertionError(name);
	}

	/** The value of a field the object's class or a superclass declares (a private one, as its widgets are). */
	public static Object field(Object target, String name) throws Exception {
		return FieldUtils.readField(target, name, true);
	}

	/** Closes the active editor; the subscriptions to the event type with these ids are there before and gone after. */
	public static void closeEditorUnsubscribes(List<?> ids, EventType type) throws Exception {
		Map<?, ?> subscribers = (Map<?, ?>) ((Map<?, ?>) field(EventService.instance, "subscribers")).get(type);
		assertTrue(ids.stream().anyMatch(subscribers::containsKey));
		ui(() -> page().closeEditor(page().getActiveEditor(), false));
		assertTrue(ids.stream().noneMatch(subscribers::containsKey), "still subscribed: " + ids);
	}

	public static synchronized SalesforceStandIn standIn() throws Exception {
		if (standIn == null) {
			standIn = new SalesforceStandIn(0, new File("stubs/salesforce/org.json"));
			standIn.start();
			System.setProperty(OrgType.LOGIN_URL_PROPERTY, standIn.baseUrl());
		}
		return standIn;
	}

	/** The workspace's connection to the stand-in, added as the user adds one, and connected. */
	public static SalesforceConnection connection() throws Exception {
		standIn();
		SalesforceConnection connection = ConnectionService.instance.findConnectionByName("standin");
		if (connection == null) {
			ConnectionConfig config = new ConnectionConfig().setName("standin").setOrgType(OrgType.production)
					.setAuthType(AuthType.credentials).setUsername(STAND_IN_USER).setVersion("58.0");
			ConnectionService.instance.setPassword(config, STAND_IN_PASSWORD);
			ConnectionService.instance.addConnection(config);
			connection = ConnectionService.instance.findConnectionByName("standin");
		}
		SalesforceConnection c = connection;
		// A test that changes the master password leaves the saved password unreadable; the user enters it again.
		if (!STAND_IN_PASSWORD.equals(ConnectionService.instance.getPassword(c.getConfig()))) {
			ConnectionService.instance.setPassword(c, STAND_IN_PASSWORD);
		}
		if (!c.isConnected()) {
			c.connect(new NullProgressMonitor());
		}
		return c;
	}

	/** Waits for a shell (a dialog the code opened) whose title contains the text. */
	public static Shell shell(String title) throws Exception {
		return visibleShell("a window titled " + title, s -> s.getText().contains(title));
	}

	/**
	 * Waits for one of the app's message dialogs (UiUtils.showInfoDialog/showError: the title is in the
	 * dialog's title area, not the shell's) whose title area or message contains the text.
	 */
	public static Shell messageDialog(String text) throws Exception {
		return visibleShell("a message dialog with " + text, s -> s.getData() instanceof org.eclipse.jface.dialogs.TitleAreaDialog
				&& (find(s, org.eclipse.swt.widgets.Label.class, l -> l.getText().contains(text)) != null
						|| find(s, org.eclipse.swt.widgets.Text.class, t -> t.getText().contains(text)) != null
						|| find(s, org.eclipse.swt.custom.StyledText.class, t -> t.getText().contains(text)) != null));
	}

	static Shell visibleShell(String what, Predicate<Shell> test) throws Exception {
		Shell[] found = new Shell[1];
		waitFor(what, () -> {
			try {
				found[0] = ui(() -> {
					for (Shell s : Display.getDefault().getShells()) {
						if (s.isVisible() && test.test(s)) {
							return s;
						}
					}
					return null;
				});
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			return found[0] != null;
		});
		return found[0];
	}

	/** Presses the button with the given text in a shell, as a click does. */
	public static void press(Shell shell, String text) throws Exception {
		ui(() -> {
			Button button = find(shell, Button.class, b -> text.equals(b.getText().replace("&", "")));
			if (button == null) {
				throw new AssertionError("No button " + text + " in " + shell.getText());
			}
			button.notifyListeners(SWT.Selection, new Event());
		});
	}

	/** The first control of a type under a parent that passes the test, depth first. */
	public static <T extends Control> T find(Composite parent, Class<T> type, Predicate<T> test) {
		for (Control child : parent.getChildren()) {
			if (type.isInstance(child) && test.test(type.cast(child))) {
				return type.cast(child);
			}
			if (child instanceof Composite) {
				T inner = find((Composite) child, type, test);
				if (inner != null) {
					return inner;
				}
			}
		}
		return null;
	}

	/**
	 * After each test: windows a test left open closed, editors closed without saving, the edition
	 * back to what the code computes, and only the stand-in connection kept, so the next test
	 * starts from a clean page.
	 */
	public void cleanUp() throws Exception {
		ui(() -> {
			Shell main = PlatformUI.getWorkbench().getActiveWorkbenchWindow() == null ? null
					: PlatformUI.getWorkbench().getWorkbenchWindows()[0].getShell();
			for (Shell s : Display.getDefault().getShells()) {
				if (s != main && !s.isDisposed()) {
					s.close();
				}
			}
			page().closeAllEditors(false);
		});
		LicenseService.instance.setEdition(null);
		// A connection a test added and could not delete would count against the free edition's limit.
		for (SalesforceConnection c : new java.util.ArrayList<>(ConnectionService.instance.getConnections())) {
			// Its project's folder may still be written by the connection's background jobs for a moment.
			for (int attempt = 0; !c.getName().equals("standin"); attempt++) {
				try {
					ConnectionService.instance.removeConnection(c, new NullProgressMonitor());
					break;
				} catch (RuntimeException e) {
					if (attempt == 40) {
						throw e;
					}
					Thread.sleep(500);
				}
			}
		}
	}
}
