/*
 * A path input made of either a single-line text field or a multi-line editor (rich text, one path
 * per line), plus a "Browse..." drop-down menu. Menu entries, clicks in the field and chooser
 * results all go through applyPath, which adds the required extension, shows the path and then
 * calls fireChangeIfChanged. That call, and the focus-lost listeners, notify the change listener
 * only when the text differs from the last value reported. getPath falls back to the configured
 * initial value and records the result in the recent-files list.
 */
package com.raldefen.realfire.internal.common.widgets;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.SourceEditor;
import com.raldefen.realfire.internal.editor.csvdialogs.CsvPreviewDialog;
import com.raldefen.realfire.internal.recent.RecentFiles;
import com.raldefen.realfire.internal.ui.UiUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public class FilePathPicker extends Composite {

	private List<String> filterExtensions = new ArrayList<>();
	private List<String> filterNames = new ArrayList<>();
	private Text textField;
	private boolean editable = true;

	private Shell shell;
	private Button offRadio;
	private Button onRadio;
	private Consumer<String> changeListener;
	/**
	 * The last text reported to the listener. It starts null, so the first check always fires,
	 * even for empty text.
	 */
	private String lastValue;
	private FilePickerOptions options;
	private ToolBar toolBar;
	private SourceEditor pathField;

	public FilePathPicker(Composite parent, FilePickerOptions givenOptions) {
		super(parent, SWT.NONE);
		options = Dtils.firstNotNull(givenOptions, new FilePickerOptions());

		shell = parent.getShell();
		// Three columns hold the field, the toolbar and a trailing empty label.
		var layout = new GridLayout(3, false);
		layout.verticalSpacing = 0;
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.horizontalSpacing = 3;
		setLayout(layout);

		if (options.isRichText()) {
			pathField = new SourceEditor(this);
			pathField.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
			pathField.addFocusListener(new PathFieldFocusListener(this));
			// A click in the field opens the file chooser if the target accepts files, otherwise
			// the folder chooser.
			pathField.addMouseListener(UiUtils.createMouseAdapter(e -> pickPath(options.getTarget().acceptsFiles() ? PickTarget.file : PickTarget.folder)));
		} else {
			textField = new Text(this, SWT.BORDER);
			textField.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
			textField.addFocusListener(new TextFieldFocusListener(this));
			textField.addMouseListener(UiUtils.createMouseAdapter(e -> pickPath(options.getTarget().acceptsFiles() ? PickTarget.file : PickTarget.folder)));
		}
		toolBar = new ToolBar(this, SWT.NONE);
		toolBar.setLayoutData(new GridData(SWT.TOP, SWT.LEFT, false, false, 1, 1));

		Menu menu = new Menu(shell, SWT.POP_UP);

		if (options.getTarget().acceptsFiles())
			addMenuItem(menu, "Pick File", () -> pickPath(PickTarget.file));

		if (options.getTarget().acceptsFolders())
			addMenuItem(menu, "Pick Folder", () -> pickPath(PickTarget.folder));

		addMenuItem(menu, "Pick from Recent", () -> pickRecent());

		// Each preconfigured entry shows its left value as the caption and applies its right value
		// as the path.
		if (options.getRecentEntries().isEmpty() == false) {

			new MenuItem(menu, SWT.SEPARATOR);

			for (var item : options.getRecentEntries())
				addMenuItem(menu, item.getLeft(), () -> applyPath(item.getRight()));
		}

		new MenuItem(menu, SWT.SEPARATOR);

		// Preview is offered only for open-mode pickers that accept files.
		if (options.getMode().isOpen() && options.getTarget().acceptsFiles())
			addMenuItem(menu, "Preview File", () -> previewCsv());

		addMenuItem(menu, "Open Exernally", () -> openPath());
		addMenuItem(menu, "Open Folder", () -> revealPath());

		new MenuItem(menu, SWT.SEPARATOR);

		// The recent list is read once here, so files added later appear only in pickers built
		// afterwards.
		RecentFiles.instance.getFiles().stream().filter(s -> accepts(s)).forEach(s -> addMenuItem(menu, s, () -> applyPath(s)));

		// drop down button which shows the menu below itself
		var item = new ToolItem(toolBar, SWT.DROP_DOWN | SWT.ARROW);
		item.setSelection(true);
		item.setText("Browse...");
		item.addListener(SWT.Selection, e -> {

			// Places the menu just below the tool item, converting toolbar coordinates to display
			// coordinates.
			Rectangle rect = item.getBounds();
			Point pt = new Point(rect.x, rect.y + rect.height);
			pt = toolBar.toDisplay(pt);
			menu.setLocation(pt.x, pt.y);
			menu.setVisible(true);
		});

		toolBar.pack();

		new Label(this, SWT.NONE);

	}

	/**
	 * For example, with target file and extension ".csv": "a.txt" is rejected, a missing "b.csv"
	 * is accepted, and an existing folder named "x.csv" is rejected.
	 */
	private boolean accepts(String s) {
		if (null != options.getExtension() && !s.endsWith(options.getExtension()))
			return false;
		
		File file = new File(s);
		
		// A path that does not exist cannot be checked as file or folder, so it is accepted.
		if(!file.exists())
			return true;
		
		if(options.getTarget().acceptsFolders() && file.isDirectory())
			return true;
		
		if(options.getTarget().acceptsFiles() && file.isFile())
			return true;
		
		return false;
	}

	/**
	 * Uses getPath, so a blank field falls back to the initial value. A missing path shows an
	 * error instead of opening.
	 */
	private void revealPath() {
		var path = getPath();
		if (StringUtils.isBlank(path))
			return;

		File f = new File(path);
		
		if(!f.exists()) {
			UiUtils.showError("File doesn't exists", "File [" +path + "] doesn't exists");
			return;
		}

		UiUtils.openPathInDesktop(f.getAbsolutePath());
	}

	private void openPath() {
		var path = getPath();
		if (StringUtils.isBlank(path))
			return;

		File f = new File(path);
		
		if(!f.exists()) {
			UiUtils.showError("File doesn't exists", "File [" +path + "] doesn't exists");
			return;
		}

		UiUtils.openFileOrEditor(f.getAbsolutePath());
	}

	/**
	 * Only paths ending in ".csv" can be previewed, and the file must exist.
	 */
	private void previewCsv() {
		var path = getPath();
		if (StringUtils.isBlank(path))
			return;

		if (path.endsWith(".csv") == false) {
			UiUtils.showError("File Preview Not Supported", "File preview is supported only for .csv files");
			return;
		}

		File f = new File(path);
		
		if(!f.exists()) {
			UiUtils.showError("File doesn't exists", "File [" +path + "] doesn't exists");
			return;
		}

		new CsvPreviewDialog(UiUtils.getModalShell(), "Preview of " + path, f).open();
	}

	private MenuItem addMenuItem(Menu menu, String caption, Runnable action) {

		var item = new MenuItem(menu, SWT.PUSH);
		item.setText(caption);
		item.addSelectionListener(new RunnableSelectionListener(this, action));

		return item;
	}

	/**
	 * Zero from open() is taken as confirmation. The path is only shown here; the listener is not
	 * called by this method.
	 */
	protected void pickRecent() {
		var dialog = new RecentFileDialog(getShell());
		if (UiUtils.isZero(dialog.open())) {
			showPath(withSuffix(dialog.getSelectedFile()));
		}
	}

	/**
	 * Rich mode appends on a new line. For example, "a.csv" plus "b.csv" gives "a.csv\nb.csv".
	 * Plain mode replaces the text.
	 */
	private void showPath(String path) {
		if (options.isRichText())
			pathField.setText((Dtils.emptyIfNull(pathField.getText2()) + "\n" + Dtils.emptyIfNull(path)).trim());
		else
			textField.setText(Dtils.emptyIfNull(path));
	}

	private String getText() {
		return options.isRichText() ? Dtils.emptyIfNull(pathField.getText2()) : textField.getText();
	}

	/**
	 * Compares against lastValue and updates it before notifying, so repeated calls with the same
	 * text notify only once.
	 */
	protected void fireChangeIfChanged() {
		if (getText().equals(lastValue))
			return;

		lastValue = getText();

		if (null != changeListener)
			changeListener.accept(lastValue);
	}

	protected void updateRadios() {
		if (onRadio != null)
			onRadio.setSelection(true);
		if (offRadio != null)
			offRadio.setSelection(false);
	}

	public void setEditable(boolean check) {
		editable = check;
		if (textField != null)
			textField.setEditable(editable);
	}

	/**
	 * The file chooser starts from getPath(); the folder chooser gets no starting path.
	 */
	protected void pickPath(PickTarget targetMode) {
		updateRadios();

		String path = null;

		if (targetMode == PickTarget.folder)
			path = UiUtils.chooseDirectoryWith(null, null, options.getMode());
		else
			path = UiUtils.chooseFile(getPath(), filterNames, filterExtensions, options.getMode());

		// The raw chooser result is recorded before normalisation.
		RecentFiles.instance.add(path);
		applyPath(Dtils.normalizeFilePath(path));
	}

	private void applyPath(String path) {
		// A null path leaves the field and the listener untouched.
		if (path != null) {
			showPath(withSuffix(path));
			fireChangeIfChanged();
		}
	}

	/**
	 * A blank extension leaves the path unchanged; otherwise Dtils.ensureSuffix is given the
	 * extension.
	 */
	private String withSuffix(String path) {
		if (StringUtils.isBlank(options.getExtension()))
			return path;

		return Dtils.ensureSuffix(path, options.getExtension());
	}

	/**
	 * Each call adds the result to the recent files, including calls from the menu actions and
	 * pickPath.
	 */
	public String getPath() {

		var s = Dtils.firstNotBlank(getText(), options.getInitialValue());

		RecentFiles.instance.add(s);

		return s;
	}

	public List<String> getPaths() {
		// For example, "a\n\na\nb" gives [a, b]: blank lines are dropped and duplicates removed in
		// first-seen order.
		return Arrays.asList(getText().split("\n")).stream().filter(s -> Dtils.isNotBlank(s)).distinct().collect(Collectors.toList());
	}

	/**
	 * Goes through showPath, so in rich mode it appends rather than replaces, and it does not
	 * notify the listener.
	 */
	public void setPath(String path) {
		showPath(path);
	}

	public FilePathPicker setChangeListener(Consumer<String> changeListener) {
		this.changeListener = changeListener;

		return this;
	}

	@Override
	public void setEnabled(boolean enabled) {
		// Only the plain text field and the toolbar are switched; the composite's own state is not
		// changed.
		if (textField != null)
			textField.setEnabled(enabled);
		toolBar.setEnabled(enabled);
	}

	@Override
	public void setBackground(Color color) {
		if (textField != null)
			textField.setBackground(color);
	}

	public void setPaths(List<String> modelFiles) {
		// Replaces the editor text with one path per line; pathField is created only in rich-text
		// mode.
		pathField.setText(Dtils.join(modelFiles, "\n"));
	}
}
