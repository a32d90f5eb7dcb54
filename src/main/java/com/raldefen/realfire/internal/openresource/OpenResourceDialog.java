/*
 * createDialogArea builds a debounced filter box and a four-column table. loadResources then
 * gathers every candidate once into resources, and each later keystroke runs applyFilter, which
 * narrows that cached list without reloading. okPressed closes the dialog first and then hands
 * each selected entry to open. For an object entry, open finds the connection again by name; for a
 * file entry, it opens the file by path. In each OpenResourceSavedEntry, the file name field holds
 * an object's name for objects and an absolute path for metadata files.
 */
package com.raldefen.realfire.internal.openresource;

import com.raldefen.realfire.internal.common.BaseDialog;
import com.raldefen.realfire.internal.common.DebouncedText;
import com.raldefen.realfire.internal.connection.ConnectionService;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.SobjectSummary;
import com.raldefen.realfire.internal.openresource.model.OpenResourceSavedEntry;
import com.raldefen.realfire.internal.ui.ExplorerActions;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.sfsql.utils.WildCardCompare;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Quick open: finds objects and retrieved metadata files of the connected connections by name
 * (wildcards * and ? allowed, matched anywhere, ignoring case) and opens the chosen ones - an
 * object in the object editor, a metadata file in its editor.
 */
public class OpenResourceDialog extends BaseDialog {

	private static final Logger logger = LoggerFactory.getLogger(OpenResourceDialog.class);

	/** At most this many matches are listed. */
	private static final int MAX_ITEMS = 500;

	/**
	 * Loaded once per dialog. Connections made later, and files retrieved after the dialog opened,
	 * are not listed until it is reopened.
	 */
	private List<OpenResourceSavedEntry> resources;
	private TableViewer viewer;

	public OpenResourceDialog(Shell parentShell) {
		super(parentShell, "OpenResourceDialog", true);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		setTitle("Open Resource");
		setMessage("Enter a name or pattern (* = any string, ? = any character) of an object or metadata file");
		Composite main = (Composite) super.createDialogArea(parent);

		DebouncedText filterText = new DebouncedText(main, this::applyFilter);
		filterText.setMessage("Object or file name");
		filterText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		viewer = new TableViewer(main, SWT.MULTI | SWT.FULL_SELECTION | SWT.BORDER | SWT.V_SCROLL);
		viewer.getTable().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		viewer.getTable().setHeaderVisible(true);
		viewer.setContentProvider(ArrayContentProvider.getInstance());
		// For an object, getName returns the stored name unchanged when it has no separator; for a
		// file, it returns the last path segment.
		addColumn("Name", 350, e -> new File(e.getFileName()).getName());
		addColumn("Type", 100, e -> e.getType().isSobject() ? "Object" : "Metadata File");
		addColumn("Connection", 150, OpenResourceSavedEntry::getConnectionId);
		addColumn("Path", 300, e -> e.getType().isSobject() ? "" : e.getFileName());
		// Double-clicking opens the selection exactly as the Open button does.
		viewer.addDoubleClickListener(e -> okPressed());

		resources = loadResources();
		// Fills the table at once with an empty pattern instead of waiting for the first
		// keystroke.
		applyFilter(null);
		return main;
	}

	private void addColumn(String title, int width, java.util.function.Function<OpenResourceSavedEntry, String> text) {
		TableViewerColumn column = new TableViewerColumn(viewer, SWT.NONE);
		column.getColumn().setText(title);
		column.getColumn().setWidth(width);
		column.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				return text.apply((OpenResourceSavedEntry) element);
			}
		});
	}

	/**
	 * Objects of every connected connection, and the metadata files retrieved into its workspace
	 * folder.
	 */
	private List<OpenResourceSavedEntry> loadResources() {
		List<OpenResourceSavedEntry> list = new ArrayList<>();
		for (SalesforceConnection conn : ConnectionService.instance.getConnectedConnections()) {
			// A failure on one connection is logged and skipped, so the other connections still
			// contribute. Entries already added for the failing connection before the error stay
			// in the list.
			try {
				for (SobjectSummary s : conn.getSobjectsList(false).getSobjects()) {
					list.add(new OpenResourceSavedEntry().setType(OpenResourceSavedEntry.Type.sobject)
							.setConnectionId(conn.getName()).setFileName(s.getName()));
				}
				list.addAll(listMetadataFiles(conn));
			} catch (Exception e) {
				logger.warn("Could not list resources of connection " + conn.getName(), e);
			}
		}
		return list;
	}

	private List<OpenResourceSavedEntry> listMetadataFiles(SalesforceConnection conn) throws IOException {
		File dir = new File(conn.getExplorerView().getMetadataDir());
		// A connection with nothing retrieved yet has no metadata folder; that case gives no
		// entries instead of an error.
		if (!dir.isDirectory()) {
			return new ArrayList<>();
		}
		// Files.walk keeps directories open while the stream is read, so try-with-resources closes
		// it. Only regular files become entries, so folders are never listed.
		try (Stream<Path> paths = Files.walk(dir.toPath())) {
			return paths.filter(Files::isRegularFile)
					.map(p -> new OpenResourceSavedEntry().setType(OpenResourceSavedEntry.Type.metadata_file)
							.setConnectionId(conn.getName()).setFileName(p.toFile().getAbsolutePath()))
					.collect(Collectors.toList());
		}
	}

	private void applyFilter(String text) {
		// Guards against a call before the table exists or after it has been disposed.
		if (viewer == null || viewer.getControl().isDisposed()) {
			return;
		}
		// Only the last name segment is matched, not the folder path, so a pattern that matches
		// only a folder name finds nothing.
		WildCardCompare compare = new WildCardCompare(text == null ? "" : text.trim());
		// limit keeps at most MAX_ITEMS matches, in load order: each connection's objects first,
		// then its files.
		viewer.setInput(resources.stream().filter(e -> compare.matches(new File(e.getFileName()).getName()))
				.limit(MAX_ITEMS).collect(Collectors.toList()));
		// Selecting the first row lets Enter open the first match straight away.
		if (viewer.getTable().getItemCount() > 0) {
			viewer.getTable().select(0);
		}
	}

	@Override
	protected void okPressed() {
		List<?> selected = viewer.getStructuredSelection().toList();
		// With nothing selected, the dialog stays open and shows an error instead of closing with
		// nothing to open.
		if (selected.isEmpty()) {
			setErrorMessage("Select a resource to open");
			return;
		}
		// The selection was read before this call because closing disposes the table. The editors
		// then open after the dialog is gone.
		super.okPressed();
		for (Object o : selected) {
			open((OpenResourceSavedEntry) o);
		}
	}

	private void open(OpenResourceSavedEntry entry) {
		UiUtils.runSafely(() -> {
			if (entry.getType().isSobject()) {
				// The connection is looked up again by name because it may have disconnected since
				// the list was loaded. If it is gone, the object is not opened and no message is
				// shown.
				SalesforceConnection conn = ConnectionService.instance.getConnectedConnections().stream()
						.filter(c -> c.getName().equals(entry.getConnectionId())).findFirst().orElse(null);
				if (conn != null) {
					ExplorerActions.instance.openObject(conn, entry.getFileName());
				}
			} else {
				// A file is opened by its absolute path, whichever connection it came from.
				UiUtils.openFileOrEditor(entry.getFileName());
			}
		});
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, "Open", true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected Point getRfeInitialSize() {
		return new Point(900, 600);
	}
}
