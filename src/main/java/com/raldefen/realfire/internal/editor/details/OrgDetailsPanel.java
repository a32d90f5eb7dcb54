/*
 * Shows a read-only summary of the connected org and user, with a Properties tab below it that
 * lists the session details. Nothing is built in the constructor. The first execute() fetches the
 * session and org info from the connection, builds the widgets and lays them out, and later calls
 * do nothing. The summary is a ten-column grid of label and text pairs, so five pairs fill each
 * row. The session id is stretched across the columns that remain in its row, and a mouse event on
 * it or its label copies it to the clipboard.
 */
package com.raldefen.realfire.internal.editor.details;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.model.OrgInfo;
import com.raldefen.realfire.internal.common.Executable;
import com.raldefen.realfire.internal.common.widgets.DisposableComposite;
import com.raldefen.realfire.internal.common.widgets.MarginDisposableComposite;
import com.raldefen.realfire.internal.common.widgets.ContentTabFolder;
import com.raldefen.realfire.internal.common.widgets.TrimmedText;
import com.raldefen.realfire.internal.common.widgets.PropertyTable;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.SfdcSession;
import com.raldefen.realfire.internal.ui.UiUtils;

import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class OrgDetailsPanel extends MarginDisposableComposite implements Executable {

  private SalesforceConnection connection;
  private SfdcSession session;
  private OrgInfo orgInfo;
  /**
   * Set only after the content is built; execute() tests it so the widgets are created a single
   * time.
   */
  private boolean loaded;

  public OrgDetailsPanel(Composite parent, SalesforceConnection connection) {
    super(parent);
    this.connection = connection;
  }

  @Override
  public void execute() {
    if (!loaded) {
      // Both values are fetched before buildContent(), which reads these fields for most summary
      // rows.
      this.session = this.connection.getSession();
      this.orgInfo = this.connection.getOrgInfo();
      buildContent();
      layout();
      // Set after building, so an exception during the build leaves it false and the next
      // execute() tries again.
      loaded = true;
    }
  }

  private void buildContent() {
    DisposableComposite fieldsComp = new DisposableComposite(this);
    // Ten columns hold five label and text pairs per row: row one runs from Org Id to Namespace,
    // and row two from User Id to User Type.
    fieldsComp.setLayout(new GridLayout(10, false));

    Label label = new Label(fieldsComp, SWT.NONE);
    label.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
    label.setText("Org Id");
    new TrimmedText(fieldsComp, SWT.BORDER | SWT.READ_ONLY, TypeUtils.toString(orgInfo.getId()));

    label = new Label(fieldsComp, SWT.NONE);
    label.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
    label.setText("Org Name");
    new TrimmedText(fieldsComp, SWT.BORDER | SWT.READ_ONLY, TypeUtils.toString(orgInfo.getName()));

    label = new Label(fieldsComp, SWT.NONE);
    label.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
    label.setText("Org Type");
    new TrimmedText(fieldsComp, SWT.BORDER | SWT.READ_ONLY, TypeUtils.toString(orgInfo.getOrgType()));

    label = new Label(fieldsComp, SWT.NONE);
    label.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
    label.setText("Api Version");
    new TrimmedText(fieldsComp, SWT.BORDER | SWT.READ_ONLY, TypeUtils.toString(session.getVersion()));

    label = new Label(fieldsComp, SWT.NONE);
    label.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
    label.setText("Namespace");
    new TrimmedText(fieldsComp, SWT.BORDER | SWT.READ_ONLY, orgInfo.getNamespace());

    label = new Label(fieldsComp, SWT.NONE);
    label.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
    label.setText("User Id");
    new TrimmedText(fieldsComp, SWT.BORDER | SWT.READ_ONLY, session.getUserId());

    label = new Label(fieldsComp, SWT.NONE);
    label.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
    label.setText("User Name");
    // The full name joins first and last names, so it differs from the login Username shown next.
    new TrimmedText(fieldsComp, SWT.BORDER | SWT.READ_ONLY, getUserFullName());

    label = new Label(fieldsComp, SWT.NONE);
    label.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
    label.setText("Username");
    new TrimmedText(fieldsComp, SWT.BORDER | SWT.READ_ONLY, session.getUsername());

    label = new Label(fieldsComp, SWT.NONE);
    label.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
    label.setText("Email");
    new TrimmedText(fieldsComp, SWT.BORDER | SWT.READ_ONLY, session.getEmail());

    label = new Label(fieldsComp, SWT.NONE);
    label.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
    label.setText("User Type");
    new TrimmedText(fieldsComp, SWT.BORDER | SWT.READ_ONLY, session.getUserType());

    label = new Label(fieldsComp, SWT.NONE);
    label.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
    label.setText("Session Id");
    TrimmedText sessionText =
        new TrimmedText(fieldsComp, SWT.BORDER | SWT.READ_ONLY, session.getSessionId());
    // The span of 7 fills the third row: Session Id label (1) + text (7) + Timezone label and text
    // (2) = 10 columns.
    sessionText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 7, 1));
    // One listener is shared by the text and its label, so acting on either copies the id and
    // reports it in the status bar.
    MouseListener mouseListener = UiUtils.createMouseListener(() -> {
      // The text is read when the event fires, not when the listener is created.
      UiUtils.copyToClipboard(sessionText.getText());
      UiUtils.showStatusMessage("Copied to Clipboard!");
    });
    sessionText.addMouseListener(mouseListener);
    label.addMouseListener(mouseListener);

    label = new Label(fieldsComp, SWT.NONE);
    label.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
    label.setText("Timezone");
    new TrimmedText(fieldsComp, SWT.BORDER | SWT.READ_ONLY, session.getTimezoneId());

    addPropertiesTab(fieldsComp);

  }

  private String getUserFullName() {
    // Null parts become empty and the result is trimmed, so a null first name and last name
    // "Smith" gives "Smith", and two nulls give "". The names come from a fresh
    // connection.getSession() call, not from the session field.
    return (Dtils.emptyIfNull(connection.getSession().getFirstName()) + " "
        + Dtils.emptyIfNull(connection.getSession().getLastName())).trim();
  }

  private void addPropertiesTab(Composite mainComp) {
    ContentTabFolder tabFolder = new ContentTabFolder(mainComp);
    // The span of 10 makes the tab folder a full-width row below the summary, and it takes the
    // remaining space in both directions.
    tabFolder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 10, 1));
    tabFolder.addTab("Properties", "overview_obj.gif",
        new PropertyTable(tabFolder, connection, getSessionProperties()));
    tabFolder.selectTab("Properties");
  }

  private Map<String, Object> getSessionProperties() {
    SfdcSession s = connection.getSession();
    OrgInfo orgInfo = connection.getOrgInfo();
    // Each key is a display name paired with a value from the current session or org info.
    return Dtils.mapOf("User Id", s.getUserId(), "Apex Url", s.getApexUrl(), "Email", s.getEmail(),
        "First Name", s.getFirstName(), "Instance Id", s.getInstanceId(), "Instance Url",
        s.getServerUrl(), "Language", s.getLanguage(), "Last Name", s.getLastName(), "Locale",
        s.getLocale(), "Metadata Url", s.getMetadataUrl(), "Org Id", s.getOrgId(), "Org Name",
        orgInfo.getName(), "Org Type", orgInfo.getOrgType(), "Namespace", orgInfo.getNamespace(),
        "Partner Url", s.getPartnerUrl(), "Rest Url", s.getRestUrl(), "Session Id",
        s.getSessionId(), "Timezone Id", s.getTimezoneId(), "User Id", s.getUserId(), "Username",
        s.getUsername(), "User Type", s.getUserType(), "Version", s.getVersion());
  }
}
