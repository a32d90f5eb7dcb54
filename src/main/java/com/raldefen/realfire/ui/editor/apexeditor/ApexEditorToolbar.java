/*
 * Hosts the Apex editor's top bar: a connection picker on the left followed by an action toolbar
 * that runs the script, edits debug log levels, optionally opens execution history, saves, and
 * shows status text. Button handlers delegate to the owning ApexEditor, while the chosen log
 * levels live in this widget and are read back through getLogLevels at execution time. The
 * constructor builds the widgets and then selects an initial connection, so callers can query the
 * selection as soon as construction returns.
 */
package com.raldefen.realfire.ui.editor.apexeditor;

import com.raldefen.realfire.internal.common.widgets.ActionToolBar;
import com.raldefen.realfire.internal.connection.ConnectionCombo;
import com.raldefen.realfire.internal.connection.ConnectionService;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.license.check.LicenseGuard;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.ui.editor.apexeditor.model.DebugLogLevels;
import com.raldefen.realfire.ui.preferences.Preferences;

import java.util.List;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolItem;

public class ApexEditorToolbar extends Composite {
  private ConnectionCombo connectionWidget;
  private ToolItem openDebugLog;
  /**
   * Starts from the persisted default, so a new toolbar picks up whatever levels were last
   * confirmed in the dialog.
   */
  private DebugLogLevels logLevels = Preferences.getDefaultDebugLogLevels();
  private ActionToolBar toolbar;

  public ApexEditorToolbar(Composite parent, ApexEditor editor) {
    super(parent, SWT.NONE);
    GridLayout layout = new GridLayout(4, false);
    layout.marginWidth = 2;
    layout.marginHeight = 2;
    layout.verticalSpacing = 0;
    layout.horizontalSpacing = 0;
    setLayout(layout);

    connectionWidget = new ConnectionCombo(this);
    GridData data = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
    data.widthHint = 300;
    connectionWidget.setLayoutData(data);

    toolbar = new ActionToolBar(this);
    toolbar.addExecuteItem(editor::executeApex);
    toolbar.addIconItem("log_levels.gif", "Log Levels", "Sets the log levels to be used for script execution", this::selectLogLevels);

    // The History button and its separator are added only when the license guard reports
    // package.xml support.
    if (LicenseGuard.instance.isPackageXmlAllowed()) {
      toolbar.addSeparator();
      toolbar.addIconItem("time_obj.png", "History", "Opens the Apex History dialog", editor::openExecutionHistory);
    }

    toolbar.addSeparator();
    toolbar.addSaveItem(() -> UiUtils.executeCommand("org.eclipse.ui.file.save"));

    toolbar.addSeparator();
    toolbar.addBlankStatusLabel();

    initDialog();
  }

  /**
   * Seeds the dialog with the current levels; on Cancel nothing changes, on OK the new levels
   * replace the field and are also stored as the default for toolbars created later.
   */
  protected void selectLogLevels() {
    DebugLogLevelsDialog dialog = new DebugLogLevelsDialog(UiUtils.getActiveShell(), logLevels);
    if (UiUtils.isOk(dialog.open())) {
      this.logLevels = dialog.getLogLevels();
      Preferences.setDefaultDebugLogLevels(logLevels);
    }
  }

  /**
   * @return the selected connection
   */
  public SalesforceConnection getSelectedConnection() {
    return connectionWidget.getSelectedConnection();
  }

  private void initDialog() {
    initConnections();
  }

  /**
   * Keeps an existing selection by selecting it again, or falls back to the first connection the
   * service returns; with no connections the picker is left untouched.
   */
  public void initConnections() {
    SalesforceConnection selectedConn = getSelectedConnection();

    List<SalesforceConnection> connections = ConnectionService.instance.getConnections();
    if (connections.size() > 0) {
      SalesforceConnection oconn;
      if (selectedConn == null) {
        oconn = connections.get(0);
      } else {
        oconn = selectedConn;
      }
      selectConnection(oconn);
    }
  }

  public void selectConnection(SalesforceConnection conn) {
    connectionWidget.setSelectedConnection(conn);
  }

  protected void checkSubclass() {
  }

  public boolean isCancelRequested() {
    return false;
  }

  public void enableOpenDebugLog() {
  }

  public void disableOpenDebugLog() {
  }

  public void setStatus(String message) {
    toolbar.setStatusMessage(message);
  }

  public void setError(String message) {
    toolbar.showError(message);
  }

  public void executionCompleted() {

  }

  public void execute() {

  }

  /**
   * The callback is handed straight to the picker, so it fires on the picker's selection changes.
   */
  public void setConnectionChangeCallback(Consumer<SalesforceConnection> callback) {
    connectionWidget.setSelectionListener(callback);
  }

  public DebugLogLevels getLogLevels() {
    return this.logLevels;
  }
}
