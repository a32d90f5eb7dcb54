/*
 * Test helpers for dialogs the app opens, built on InWorkbench's visibleShell, ui and find.
 * command and later queue work with asyncExec, so a modal dialog it opens does not block the test
 * thread. dialog and showing then wait for that dialog's shell, and texts gathers what the dialog
 * shows for assertions. Exceptions in queued work are wrapped and thrown on the UI thread, since
 * the caller has already returned.
 */
package com.raldefen.realfire.test;

import java.util.Arrays;

import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;

/**
 * Dialogs as the code opens them: a command run as a menu click runs it (without waiting for the
 * modal dialogs it opens), the dialog found by its class (a JFace window is its shell's data) or by
 * a text it shows, the texts and error it shows, typing and tool bar clicks.
 */
public final class Dialogs {

	private Dialogs() {
	}

	/** Runs a command through the command service later on the UI thread, as a menu click does. */
	public static void command(String id) {
		Display.getDefault().asyncExec(() -> {
			try {
				PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand(id, null);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
	}

	/** Runs code later on the UI thread (for code that opens a modal dialog). */
	public static void later(InWorkbench.UiRunnable code) {
		Display.getDefault().asyncExec(() -> {
			try {
				code.run();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
	}

	/** Presses a button later on the UI thread, for a press that opens a modal dialog. */
	public static void pressLater(Shell shell, String text) {
		later(() -> InWorkbench.press(shell, text));
	}

	/** Waits for a visible dialog of the type (the JFace window kept as its shell's data). */
	public static Shell dialog(Class<?> type) throws Exception {
		// JFace windows store themselves as their shell's data, so isInstance on getData matches a
		// shell by its dialog class. For example, dialog(UsersImportDialog.class) finds the shell
		// whose data is a UsersImportDialog.
		return InWorkbench.visibleShell("a " + type.getSimpleName(), s -> type.isInstance(s.getData()));
	}

	/** Waits for a visible dialog (not the workbench window) that shows the text (in a label, a text field or its message). */
	public static Shell showing(String text) throws Exception {
		Shell window = InWorkbench.window();
		// The workbench window is excluded, since its own labels could contain the same text.
		return InWorkbench.visibleShell("a window showing " + text, s -> s != window && texts(s).contains(text));
	}

	/** Waits for a dialog that shows the text and gives all the text it shows. */
	public static String dialogMessage(String text) throws Exception {
		Shell shell = showing(text);
		return InWorkbench.ui(() -> texts(shell));
	}

	/** The error message of a TitleAreaDialog (the app's dialogs), null when none is shown. */
	public static String error(Shell shell) throws Exception {
		// Throws ClassCastException when the shell's data is not a TitleAreaDialog.
		return InWorkbench.ui(() -> ((TitleAreaDialog) shell.getData()).getErrorMessage());
	}

	/** Every text a shell or composite shows: a shell's title, labels, text fields, styled texts, one a line. */
	public static String texts(Composite parent) {
		// A shell's title comes first, so showing("Add Saved Script") can match a dialog by its
		// title alone.
		StringBuilder all = new StringBuilder(parent instanceof Shell ? ((Shell) parent).getText() + "\n" : "");
		collect(parent, all);
		return all.toString();
	}

	private static void collect(Composite parent, StringBuilder all) {
		for (Control c : parent.getChildren()) {
			if (c instanceof Label) {
				all.append(((Label) c).getText()).append('\n');
			} else if (c instanceof CLabel) {
				all.append(((CLabel) c).getText()).append('\n');
			} else if (c instanceof Text) {
				all.append(((Text) c).getText()).append('\n');
			} else if (c instanceof StyledText) {
				all.append(((StyledText) c).getText()).append('\n');
			}
			// Every composite is searched after its own text is taken, so text at any depth
			// counts.
			if (c instanceof Composite) {
				collect((Composite) c, all);
			}
		}
	}

	/** Clicks the tool item with the text in the nearest tool bar above the control's ancestors. */
	public static void click(Control from, String text) {
		// Climbs from the parent towards the shell, so the nearest ancestor whose subtree holds a
		// matching bar wins.
		for (Composite c = from.getParent(); c != null; c = c.getParent()) {
			ToolBar bar = InWorkbench.find(c, ToolBar.class, b -> Arrays.stream(b.getItems()).anyMatch(i -> text.equals(i.getText())));
			if (bar != null) {
				for (ToolItem i : bar.getItems()) {
					if (text.equals(i.getText())) {
						i.notifyListeners(SWT.Selection, new Event());
						return;
					}
				}
			}
		}
		// Reached only when no ancestor up to the top holds a tool item with that text.
		throw new AssertionError("No tool item " + text);
	}

	/** Sets a text field's value as typing does (its modify listeners run) and leaves it (its focus-out listeners run). */
	public static void type(Text text, String value) {
		text.setText(value);
		// setText already runs the modify listeners. FocusOut is sent by hand because focus does
		// not move when text is set in code.
		text.notifyListeners(SWT.FocusOut, new Event());
	}
}
