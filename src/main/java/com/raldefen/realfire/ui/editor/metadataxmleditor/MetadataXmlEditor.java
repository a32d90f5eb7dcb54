/*
 * XML editor for a metadata file kept in a connection's workspace folder, with a toolbar to reload
 * the file and run metadata actions on it. init derives the connection from the first segment of
 * the workspace-relative path, and the file's path relative to that connection's metadata
 * directory. createPageContainer builds the toolbar and ConnectionPanel only when a connection was
 * found. The status label shows when the file was last retrieved or refreshed, as held in
 * refreshedAt.
 */
package com.raldefen.realfire.ui.editor.metadataxmleditor;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.widgets.ActionToolBar;
import com.raldefen.realfire.internal.common.widgets.MarginDisposableComposite;
import com.raldefen.realfire.internal.connection.ConnectionPanel;
import com.raldefen.realfire.internal.connection.ConnectionService;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.metadata.model.MetadataFileInfo;
import com.raldefen.realfire.internal.ui.ContextMenuPopulator;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.internal.view.explorer.ExplorerConnectionRegistry;
import com.raldefen.realfire.internal.view.explorer.model.ExplorerBase;

import java.io.File;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.wst.xml.ui.internal.tabletree.XMLMultiPageEditorPart;

public class MetadataXmlEditor extends XMLMultiPageEditorPart {
	private ActionToolBar toolBar;
	private Composite comp;
	private SalesforceConnection conn;
	private String fileName;
	
	// path of the file relative to the connection's workspace directory
	private String metadataFileName;

	private ZonedDateTime refreshedAt;
	
	@Override
	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
		super.init(site, input);

		fileName = UiUtils.getWorkspaceRelativePath(input);
		if (fileName != null) {
			// The first path segment names the connection, e.g. "MyOrg/classes/Foo.cls" looks up
			// "MyOrg"; a path with no slash uses the whole string as the name.
			conn = ConnectionService.instance.findConnectionByName(StringUtils.substringBefore(fileName, "/"));
			
			if(conn != null) {
				System.out.println("worksapce " + conn.getExplorerView().getMetadataDir());
				System.out.println("file " + fileName);
				// The absolute path is rebuilt from the workspace root and then made relative to
				// the metadata directory, which is the key that getFileInfo and readFilesIfStale
				// take.
				metadataFileName = Dtils.relativize(conn.getExplorerView().getMetadataDir(), new File(UiUtils.getWorkspacePath(), fileName).getAbsolutePath());
				setPartName(getPartName() + " - " + conn.getName());
			} 
		}
	}

	@Override
	protected Composite createPageContainer(Composite parent) {
		parent.setLayout(UiUtils.createGridLayout(1, 0, 0));

		// Without a connection the editor falls back to a plain margin composite, and
		// createToolbar returns at once, so toolBar stays null.
		comp = conn != null ? new ConnectionPanel(parent, conn) : new MarginDisposableComposite(parent);
		createToolbar(comp);
		Composite innerComp = new Composite(comp, 0);
		innerComp.setLayoutData(UiUtils.createFillGridData());
		innerComp.setLayout(new FillLayout());
		return innerComp;
	}

	private void createToolbar(Composite parent) {
		if(conn == null)
			return; 
		
		toolBar = new ActionToolBar(parent);
		toolBar.addReloadItem(() -> refreshFile());

		toolBar.addMenuItem("Actions", "thread_view.gif", mgr -> {
			// Looked up when the menu is filled; if no explorer entity matches the path, the menu
			// is left empty.
			ExplorerBase top = ExplorerConnectionRegistry.instance.getEntityByPath(fileName);

			if(top != null) {
				List<Object> selected = Dtils.listOf(top);
				ContextMenuPopulator.addMetadataFileMenu(mgr, top, selected, false);
			}
		});
		toolBar.addSeparator();
		toolBar.addBlankStatusLabel();
		MetadataFileInfo m = conn.getExplorerView().getFileInfo(metadataFileName);
		if(m != null) {
			// The status starts from the stored retrieval time, so a file with no recorded info
			// shows no status until it is refreshed.
			refreshedAt = m.getRetrievedAt();
			updateStatus();
		}
	}

	private void refreshFile() {
		conn.runWithProgress("Refreshing " + metadataFileName, (Consumer<IProgressMonitor>) monitor -> {
			conn.getExplorerView().readFilesIfStale(Dtils.listOf(metadataFileName), true, monitor);
			// refreshedAt takes the local time of the refresh; updateStatus touches the toolbar,
			// so it is posted to the UI thread.
			refreshedAt = ZonedDateTime.now();
			UiUtils.runOnUiThread(() -> {
				updateStatus();
			});
		});
	}


	private void updateStatus() {
		if(refreshedAt != null)
			toolBar.setStatusMessage("Refreshed on " + UiUtils.formatShortDatetime(refreshedAt));
		
	}
}
