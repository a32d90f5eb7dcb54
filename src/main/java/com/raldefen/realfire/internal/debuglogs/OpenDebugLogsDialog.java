/*
 * Collects debug log file paths and opening options from the user in a dialog built on BaseDialog.
 * The constructor turns the incoming files into distinct absolute paths. createDialogArea builds
 * the file picker and checkbox, then fills the picker from those paths. okPressed reads the picker
 * and checkbox back into filePaths and options before closing. The Open as One button marks
 * options for a combined log and then follows the same okPressed path, and callers read
 * getFilePaths and getOptions once the dialog has closed.
 */
package com.raldefen.realfire.internal.debuglogs;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.BaseDialog;
import com.raldefen.realfire.internal.common.widgets.FilePathPicker;
import com.raldefen.realfire.internal.common.widgets.FilePickerOptions;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.ui.editor.debuglogeditor.OpenDebugLogsOptions;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class OpenDebugLogsDialog extends BaseDialog {

	private FilePathPicker fileList;
	private Button ignoreUnimportantCheck;

	/**
	 * Holds the constructor's distinct absolute paths until a successful OK, then the picker's
	 * paths; it stays null when Dtils.isNotBlank rejects the constructor's list.
	 */
	private List<String> filePaths;
	private OpenDebugLogsOptions options = new OpenDebugLogsOptions();

	public OpenDebugLogsDialog(Shell parentShell, List<File> filePaths) {
		super(parentShell, "OpenDebugLogsWithOptions", true);
		if (Dtils.isNotBlank(filePaths)) {
			// Duplicates are removed after conversion to absolute paths, so two File objects that
			// resolve to the same absolute path collapse into one entry.
			this.filePaths = filePaths.stream().map(f -> f.getAbsolutePath()).distinct().collect(Collectors.toList());
		}
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		this.setMessage("Select one or more debug logs and applicable options");
		this.setTitle("Open Debug Logs with Options");
		Composite container = (Composite) super.createDialogArea(parent);

		Composite top = new Composite(container, SWT.NONE);
		top.setLayout(new GridLayout(2, false));
		top.setLayoutData(new GridData(GridData.FILL_BOTH));

		Label label = new Label(top, SWT.NONE);
		label.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false, 1, 1));
		label.setText("Files");

		label = new Label(top, SWT.WRAP);
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		label.setText(
				"Select list of debug log files you want to open. If you want to combine these into single log file, click on Open as One");

		// This empty label fills the first column of the two-column grid, so the picker lines up
		// under the description text.
		new Label(top, SWT.NONE);
		fileList = new FilePathPicker(top,
				new FilePickerOptions().setRichText(true).openMode().fileTarget());
		fileList.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		label = new Label(top, SWT.NONE);
		label.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1));
		label.setText("Options");
		Composite optionsComp = new Composite(top, SWT.NONE);
		GridLayout gl = new GridLayout(1, false);
		// Zero margins and spacing keep the nested options composite flush with the grid's second
		// column.
		gl.marginWidth = gl.marginHeight = gl.horizontalSpacing = 0;
		optionsComp.setLayout(gl);
		optionsComp.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		label = new Label(optionsComp, SWT.WRAP);
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		label.setText("If checked, unimportant events (Heap allocation, system calls etc) will be ignored.");

		ignoreUnimportantCheck = new Button(optionsComp, SWT.CHECK);
		ignoreUnimportantCheck.setText("Ignore Unimportant Events");

		// This runs last because fileList must exist before it can receive the preset paths.
		populateFileList();

		return container;
	}

	private void populateFileList() {
		if (Dtils.isNotBlank(filePaths)) {
			fileList.setPaths(filePaths);
		}
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, "Open", true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
		// The listener on this extra button sets the combine flag before delegating to okPressed,
		// so validation and option capture match the Open button.
		Button b = createButton(parent, 999, "Open as One", false);
		b.addSelectionListener(UiUtils.createSelectionAdapter((SelectionEvent event) -> {
			options.setOpenAsOneLog(true);
			okPressed();
		}));
	}

	@Override
	protected Point getRfeInitialSize() {
		return new Point(600, 400);
	}

	@Override
	protected void okPressed() {
		// An empty picker shows an error and returns without calling super.okPressed, so the
		// dialog stays open and filePaths keeps its earlier value.
		if (fileList.getPaths().isEmpty()) {
			this.setErrorMessage("Please select one or more options");
			return;
		}
		filePaths = fileList.getPaths();
		// The checkbox state is copied only on a successful OK, so getOptions reflects it only
		// after the dialog closes this way.
		options.setIgnoreUnimportant(ignoreUnimportantCheck.getSelection());
		super.okPressed();
	}

	/**
	 * Returns null if the dialog was built without paths and never confirmed.
	 */
	public List<String> getFilePaths() {
		return filePaths;
	}

	public OpenDebugLogsOptions getOptions() {
		return options;
	}

}
