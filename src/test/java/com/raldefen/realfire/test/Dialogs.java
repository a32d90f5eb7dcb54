package com.raldefen.realfire.test;

import java.util.Arrays;

import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;

/**
 * Dialogs as the code opens them: a command run as a menu click runs it (without waiting for the
 * modal dialogs it opens), the dialog found by its class (a JFace window is its shell's data), and
 * the texts it shows.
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
		Shell[] found = new Shell[1];
		InWorkbench.waitFor("a " + type.getSimpleName(), () -> {
			try {
				found[0] = InWorkbench.ui(() -> Arrays.stream(Display.getDefault().getShells())
						.filter(s -> s.isVisible() && type.isInstance(s.getData())).findFirst().orElse(null));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			return found[0] != null;
		});
		return found[0];
	}

	/** Waits for a visible dialog that shows the text (in a label, a text field or its message). */
	public static Shell showing(String text) throws Exception {
		Shell[] found = new Shell[1];
		InWorkbench.waitFor("a window showing " + text, () -> {
			try {
				found[0] = InWorkbench.ui(() -> Arrays.stream(Display.getDefault().getShells())
						.filter(s -> s.isVisible() && texts(s).contains(text)).findFirst().orElse(null));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			return found[0] != null;
		});
		return found[0];
	}

	/** Every text a shell shows: its title, labels, text fields, styled texts, one a line. */
	public static String texts(Shell shell) {
		StringBuilder all = new StringBuilder(shell.getText()).append('\n');
		collect(shell, all);
		return all.toString();
	}

	private static void collect(Composite parent, StringBuilder all) {
		for (Control c : parent.getChildren()) {
			if (c instanceof Label) {
				all.append(((Label) c).getText()).append('\n');
			} else if (c instanceof Text) {
				all.append(((Text) c).getText()).append('\n');
			} else if (c instanceof StyledText) {
				all.append(((StyledText) c).getText()).append('\n');
			}
			if (c instanceof Composite) {
				collect((Composite) c, all);
			}
		}
	}

	/** Sets a text field's value as typing does (its modify listeners run). */
	public static void type(Text text, String value) {
		text.setText(value);
	}
}
