/*
 * Opens debug logs in the debug log editor in several ways and checks the result. These are a
 * local file opened as the external-file handlers open it, a log cut at both ends, a log copied to
 * the clipboard, the options dialog with nothing chosen, and the handler's refusal on a free
 * edition. Pages are counted through tabs, which reads the tab folder that has an Overview tab.
 * The parsed content is read from the editor's content field.
 */
package com.raldefen.realfire.ui.editor.debuglogeditor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.raldefen.license.common.license.ProductEdition;
import com.raldefen.realfire.internal.debuglogs.model.DebugLogContent;
import com.raldefen.realfire.internal.debuglogs.model.DebugLogLimitItem;
import com.raldefen.realfire.internal.license.LicenseService;
import com.raldefen.realfire.internal.debuglogs.OpenDebugLogsDialog;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.test.Dialogs;
import com.raldefen.realfire.test.InWorkbench;
import com.raldefen.realfire.ui.handler.OpenDebugLogsHandler;

/** A local debug log file opened as the "Open external file" handlers do, parsed into its pages; from the clipboard; none chosen. */
class DebugLogEditorIT extends InWorkbench {
	/**
	 * A small log with a trigger code unit, a two-line USER_DEBUG, a query, an exception, a fatal
	 * error and a limits block. The second USER_DEBUG line has no timestamp, so it must be joined
	 * to the entry before it. The closing empty string makes the text end with a newline.
	 */
	static final String LOG = String.join("\n", "58.0 APEX_CODE,DEBUG;APEX_PROFILING,INFO",
			"Execute Anonymous: Integer i = 1/0;",
			"12:00:00.001 (1000)|EXECUTION_STARTED",
			"12:00:00.002 (2000)|CODE_UNIT_STARTED|[EXTERNAL]|01q5g00000ACCTRAAA|AccountTrigger on Account trigger event BeforeInsert|__sfdc_trigger/AccountTrigger",
			"12:00:00.003 (3000)|USER_DEBUG|[1]|DEBUG|first line", "second line",
			"12:00:00.004 (4000)|SOQL_EXECUTE_BEGIN|[2]|Aggregations:0|SELECT Id FROM Account",
			"12:00:00.005 (5000)|SOQL_EXECUTE_END|[2]|Rows:3",
			"12:00:00.006 (6000)|EXCEPTION_THROWN|[3]|System.MathException: Divide by 0",
			"12:00:00.007 (7000)|FATAL_ERROR|System.MathException: Divide by 0",
			"12:00:00.008 (8000)|CUMULATIVE_LIMIT_USAGE",
			"12:00:00.008 (8001)|LIMIT_USAGE_FOR_NS|(default)|",
			"  Number of SOQL queries: 1 out of 100",
			"  Number of DML statements: 0 out of 150",
			"12:00:00.009 (9000)|CUMULATIVE_LIMIT_USAGE_END",
			"12:00:00.010 (10000)|CODE_UNIT_FINISHED|AccountTrigger on Account trigger event BeforeInsert|__sfdc_trigger/AccountTrigger",
			"12:00:00.011 (11000)|EXECUTION_FINISHED", "");

	@AfterEach
	void after() throws Exception {
		cleanUp();
	}

	/**
	 * Returns the tab texts of the first folder under the active window's shell that has an
	 * Overview tab, or an empty list while the editor has not yet built its pages.
	 */
	static List<String> tabs() throws Exception {
		return ui(() -> {
			CTabFolder folder = find(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), CTabFolder.class,
					f -> Arrays.stream(f.getItems()).anyMatch(i -> i.getText().equals("Overview")));
			return folder == null ? List.<String>of()
					: Arrays.stream(folder.getItems()).map(CTabItem::getText).collect(Collectors.toList());
		});
	}

	@Test
	void localLogOpensWithItsPagesAndParsedContent() throws Exception {
		LicenseService.instance.setEdition(ProductEdition.professional);
		openLogFile(LOG);
		// Eight tabs in this order, the same count openLogFile waits for.
		assertEquals(List.of("Overview", "Errors", "User Debug", "Limits", "List", "Call Stack", "Executed Units", "Raw"), tabs());
		DebugLogEditor editor = ui(() -> (DebugLogEditor) page().getActiveEditor());
		DebugLogContent content = (DebugLogContent) field(editor, "content");
		assertTrue(content.getUserDebugLog().contains("first line\nsecond line"), content.getUserDebugLog());
		// Two lines are expected in the error log, one of them the FATAL_ERROR entry with its
		// exception text.
		assertEquals(2, content.getErrorLog().split("\n").length, content.getErrorLog());
		assertTrue(content.getErrorLog().contains("FATAL_ERROR] System.MathException: Divide by 0"), content.getErrorLog());
		DebugLogLimitItem limits = content.getLimitItems().get(0);
		// The code unit is the name from CODE_UNIT_STARTED followed by the LIMIT_USAGE_FOR_NS
		// namespace in parentheses.
		assertEquals("AccountTrigger on Account trigger event BeforeInsert (default)", limits.getCodeUnit());
		assertEquals("Soql Queries", limits.getChildren().get(0).getLimitName());
		// Remaining is the limit minus the amount used: for the SOQL line, 100 - 1 = 99, under the
		// display name Soql Queries.
		assertEquals(99, limits.getChildren().get(0).getRemaining());
	}

	/** Opens the log text as a local file, as the "Open external file" handlers do, and waits for its pages. */
	private void openLogFile(String log) throws Exception {
		File file = Files.createTempFile("apex-", ".log").toFile();
		Files.writeString(file.toPath(), log);
		// The handler method must return 0 here; the pages may be built after it returns, so the
		// wait that follows covers them.
		assertEquals(0, (int) ui(() -> new OpenDebugLogsHandler().openFileInEditor(file.getPath(), false)));
		waitFor("the debug log pages", () -> {
			try {
				return tabs().size() == 8;
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
	}

	/** A log cut at both ends (it starts at a query's end and stops at a namespace's limits header) still opens with its pages. */
	@Test
	void cutLogOpensWithItsPages() throws Exception {
		LicenseService.instance.setEdition(ProductEdition.professional);
		openLogFile(String.join("\n", "58.0 APEX_CODE,DEBUG;APEX_PROFILING,INFO",
				"12:00:00.005 (5000)|SOQL_EXECUTE_END|[2]|Rows:3", "12:00:00.008 (8001)|LIMIT_USAGE_FOR_NS|(default)|", ""));
		DebugLogContent content = (DebugLogContent) field(ui(() -> page().getActiveEditor()), "content");
		// With no CODE_UNIT_STARTED before the limits header, the unit gets a numbered name, here
		// Code Unit #2, still followed by the namespace.
		assertEquals("Code Unit #2 (default)", content.getLimitItems().get(0).getCodeUnit());
	}

	/** Apex & Logs > Open Debug Log from Clipboard opens the copied log in the debug log editor. */
	@Test
	void logFromTheClipboardOpensInTheDebugLogEditor() throws Exception {
		LicenseService.instance.setEdition(ProductEdition.professional);
		ui(() -> UiUtils.copyToClipboard(LOG));
		Dialogs.command("com.raldefen.realfire.ui.command.OpenDebugLogFromClipboard");
		waitFor("the debug log pages", () -> {
			try {
				// The pages count as built once the Call Stack tab is present, checked after the
				// clipboard command.
				return tabs().contains("Call Stack");
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		assertTrue(ui(() -> page().getActiveEditor() instanceof DebugLogEditor));
	}

	/** Apex & Logs > Open Debug Logs with Options: Open with no file chosen keeps the dialog open with its message. */
	@Test
	void openWithNoFileShowsTheDialogsMessage() throws Exception {
		LicenseService.instance.setEdition(ProductEdition.professional);
		Dialogs.command("com.raldefen.realfire.ui.command.OpenDebugLogsWithOptions");
		Shell dialog = Dialogs.dialog(OpenDebugLogsDialog.class);
		press(dialog, "Open");
		// After Open the dialog must still be open and show its message; a dialog that Open closed
		// would fail the isDisposed check.
		assertTrue(ui(() -> !dialog.isDisposed() && Dialogs.texts(dialog).contains("Please select one or more options")));
	}

	@Test
	void freeEditionRefusesTheDebugLogHandler() throws Exception {
		// execute is called with a null event, so the refusal must come before the event is used,
		// and its message must name Professional+.
		RuntimeException refusal = org.junit.jupiter.api.Assertions.assertThrows(RuntimeException.class,
				() -> new OpenDebugLogsHandler().execute((com.raldefen.realfire.ui.handler.RfeExecutionEvent) null));
		assertTrue(refusal.getMessage().contains("Professional+"), refusal.getMessage());
	}
}
