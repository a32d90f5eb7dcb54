/*
 * Text editor for a metadata file that belongs to a connection's workspace folder, wrapped in a
 * connection panel with a reload button, an Actions menu and a last-retrieved status label. init
 * runs before createPartControl, working out from the file's workspace path which connection owns
 * it and its path inside that connection's metadata directory. createPartControl uses those values
 * to decide whether to build the toolbar; files outside any connection get a plain margin panel
 * with no toolbar. Reloading retrieves the file again in the background and then refreshes the
 * label and the editor text on the UI thread.
 */
package com.raldefen.realfire.ui.editor.apexeditor;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.widgets.ActionToolBar;
import com.raldefen.realfire.internal.common.widgets.MarginDisposableComposite;
import com.raldefen.realfire.internal.connection.ConnectionPanel;
import com.raldefen.realfire.internal.connection.ConnectionService;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.metadata.model.MetadataFileInfo;
import com.raldefen.realfire.internal.logging.AppLogger;
import com.raldefen.realfire.internal.ui.ContextMenuPopulator;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.internal.view.explorer.ExplorerConnectionRegistry;
import com.raldefen.realfire.internal.view.explorer.model.ExplorerBase;

import java.io.File;
import java.time.ZonedDateTime;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.internal.genericeditor.ExtensionBasedTextEditor;

public class MetadataClassEditor extends ExtensionBasedTextEditor {

  public static final String ID = "com.raldefen.ui.editor.apexeditor.MetadataClassEditor";
  private ActionToolBar toolbar;
  private Composite comp;
  private SalesforceConnection conn;
  private String fileName;
  private String metadataFileName;
  private ZonedDateTime refreshedAt;

  public MetadataClassEditor() {
    AppLogger.ErrorLogger.log(MetadataClassEditor.class);
  }

  /**
   * Builds the same panel and toolbar layout as createPartControl but does not place the text
   * editor inside the inner composite.
   */
  public void createPartControl1(Composite parent) {
    parent.setLayout(UiUtils.createGridLayout(1, 0, 0));

    comp = conn != null ? new ConnectionPanel(parent, conn) : new MarginDisposableComposite(parent);
    createToolbar(comp);
    Composite c = new Composite(comp, SWT.NONE);
    c.setLayoutData(UiUtils.createFillGridData());
    c.setLayout(new FillLayout());
  }

  @Override
  public void init(IEditorSite site, IEditorInput input) throws PartInitException {
    super.init(site, input);

    // The first path segment is taken as the connection name, e.g. MyOrg/src/classes/Foo.cls gives
    // MyOrg; if no connection has that name conn stays null and the editor runs without a toolbar.
    this.fileName = UiUtils.getWorkspaceRelativePath(input);
    if (this.fileName != null) {
      String name = StringUtils.substringBefore(this.fileName, "/");
      this.conn = ConnectionService.instance.findConnectionByName(name);

      if (conn != null) {
        System.out.println("worksapce " + conn.getExplorerView().getMetadataDir());
        System.out.println("file " + this.fileName);
        // Resolves the workspace-relative path to an absolute file and re-expresses it relative to
        // the connection's metadata directory, the key used for file info and for retrieval.
        metadataFileName = Dtils.relativize(conn.getExplorerView().getMetadataDir(), new File(UiUtils.getWorkspacePath(),
            this.fileName).getAbsolutePath());
        setPartName(getPartName() + " - " + conn.getName());
      }
    }
  }

  /**
   * Returns without building anything when no connection was found, which leaves toolbar null;
   * updateStatus and refreshFile are reached only after the toolbar exists.
   */
  private void createToolbar(Composite parent) {
    if (conn == null) {
      return;
    }
    toolbar = new ActionToolBar(parent);

    toolbar.addReloadItem(() -> refreshFile());

    // The menu is filled each time it opens from the explorer entry registered under the file's
    // path; if no entry is registered the menu stays empty.
    toolbar.addMenuItem("Actions", "thread_view.gif", mgr -> {
      ExplorerBase explorer = ExplorerConnectionRegistry.instance.getEntityByPath(fileName);
      if (explorer != null) {
        ContextMenuPopulator.addMetadataFileMenu(mgr, explorer, Dtils.listOf((Object) explorer), false);
      }
    });

    toolbar.addSeparator();
    toolbar.addBlankStatusLabel();

    // The label starts from the last retrieval time recorded for the file, and stays blank when no
    // info exists for it.
    MetadataFileInfo fileInfo = conn.getExplorerView().getFileInfo(metadataFileName);
    if (fileInfo != null) {
      this.refreshedAt = fileInfo.getRetrievedAt();
      updateStatus();
    }
  }

  private void updateStatus() {
    if (this.refreshedAt != null) {
      toolbar.setStatusMessage("Refreshed on " +
          UiUtils.formatShortDatetime(this.refreshedAt));
    }

  }

  @Override
  public void createPartControl(Composite parent) {
    parent.setLayout(UiUtils.createGridLayout(1, 0, 0));

    // Chooses a connection-aware panel only when init found an owning connection.
    comp = conn != null ? new ConnectionPanel(parent, conn) : new MarginDisposableComposite(parent);

    createToolbar(comp);
    // The inner composite fills the remaining space below the toolbar and hosts the text editor
    // created by the superclass.
    Composite c = new Composite(comp, SWT.NONE);
    c.setLayoutData(UiUtils.createFillGridData());
    c.setLayout(new FillLayout());
    super.createPartControl(c);
  }

  private void refreshFile() {
    // refreshedAt is set only after retrieval returns, and the label and the text (checked
    // against the file, as on activation) are then updated on the UI thread.
    this.conn.runWithProgress("Refreshing " + metadataFileName, (monitor) -> {
      conn.getExplorerView().readFilesIfStale(Dtils.listOf(metadataFileName), true, monitor);
      this.refreshedAt = ZonedDateTime.now();
      UiUtils.runOnUiThread(() -> {
        updateStatus();
        safelySanityCheckState(getEditorInput());
      });
    });
  }
}
