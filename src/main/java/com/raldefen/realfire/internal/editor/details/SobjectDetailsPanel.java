/*
 * Shows the details of one sObject taken from the connection's cached description: a summary grid,
 * description and documentation boxes, and a Properties tab of object flags and URLs. Building
 * waits for the first execute(), which reads the cached details, creates the widgets once, lays
 * them out and sets loaded. The six-column grid places widgets in the order they are created, so
 * each row of six captions is followed by a row of six values under them, and the last rows pair
 * two captions with two three-column text boxes.
 */
package com.raldefen.realfire.internal.editor.details;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.Executable;
import com.raldefen.realfire.internal.common.InfoText;
import com.raldefen.realfire.internal.common.widgets.MarginDisposableComposite;
import com.raldefen.realfire.internal.common.widgets.ContentTabFolder;
import com.raldefen.realfire.internal.common.widgets.TrimmedText;
import com.raldefen.realfire.internal.common.widgets.PropertyTable;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectUrls;
import com.raldefen.realfire.internal.ui.UiUtils;

import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class SobjectDetailsPanel extends MarginDisposableComposite implements Executable {
  private SobjectDetails sobjectDetails;
  private boolean loaded;
  private String sobjectName;
  private SalesforceConnection connection;

  public SobjectDetailsPanel(Composite parent, SalesforceConnection connection,
      String sobjectName) {
    super(parent, SWT.NONE);
    this.connection = connection;
    this.sobjectName = sobjectName;
  }

  /**
   * The empty override turns off SWT's subclass check for this widget.
   */
  @Override
  protected void checkSubclass() {}

  private void buildContent() {
    // Every value shown below, including those in the Properties tab, is read from this cached
    // object.
    this.sobjectDetails = connection.getCachedObjectDetails(sobjectName);

    // Six columns pair each row of six caption labels with the row of six values created after it.
    GridLayout fillLayout = new GridLayout(6, false);
    setLayout(fillLayout);

    Label label = new Label(this, SWT.NONE);
    label.setText("Connection");

    label = new Label(this, SWT.NONE);
    label.setText("Label");

    label = new Label(this, SWT.NONE);
    label.setText("API");

    label = new Label(this, SWT.NONE);
    label.setText("Type");

    label = new Label(this, SWT.NONE);
    label.setText("Created");

    label = new Label(this, SWT.NONE);
    label.setText("Modified");

    TrimmedText text = new TrimmedText(this, SWT.BORDER | SWT.READ_ONLY, TypeUtils.toString(connection.getName()));
    // The connection name is shown in the connection's own color.
    text.setForeground(connection.getColor());

    // These values fall in order under Label, API, Type, Created and Modified.
    text = new TrimmedText(this, SWT.BORDER | SWT.READ_ONLY, sobjectDetails.getLabel());
    text = new TrimmedText(this, SWT.BORDER | SWT.READ_ONLY, sobjectDetails.getName());
    text = new TrimmedText(this, SWT.BORDER | SWT.READ_ONLY, sobjectDetails.getObjectType().getUILabel());
    text = new TrimmedText(this, SWT.BORDER | SWT.READ_ONLY, getCreatedByText());
    text = new TrimmedText(this, SWT.BORDER | SWT.READ_ONLY, getLastModifiedByText());

    label = new Label(this, SWT.NONE);
    // The caption explains the letters of the CRUD string shown below it.
    label.setText("DB (C=Create, R=Read, U=Update, D=Delete)");

    label = new Label(this, SWT.NONE);
    label.setText("Standard Fields");

    label = new Label(this, SWT.NONE);
    label.setText("Custom Fields");

    label = new Label(this, SWT.NONE);
    label.setText("Parent Fields");

    label = new Label(this, SWT.NONE);
    label.setText("Child Fields");

    label = new Label(this, SWT.NONE);
    label.setText("Record Types");

    // The CRUD string followed by the five field and record-type counts, each under its caption
    // from the row above.
    text = new TrimmedText(this, SWT.BORDER | SWT.READ_ONLY, sobjectDetails.getCrud());
    text = new TrimmedText(this, SWT.BORDER | SWT.READ_ONLY,
        TypeUtils.toString(sobjectDetails.getStats().getStandardFields()));
    text = new TrimmedText(this, SWT.BORDER | SWT.READ_ONLY,
        TypeUtils.toString(sobjectDetails.getStats().getCustomFields()));
    text = new TrimmedText(this, SWT.BORDER | SWT.READ_ONLY,
        TypeUtils.toString(sobjectDetails.getStats().getParentRels()));
    text = new TrimmedText(this, SWT.BORDER | SWT.READ_ONLY,
        TypeUtils.toString(sobjectDetails.getStats().getChildRels()));
    text = new TrimmedText(this, SWT.BORDER | SWT.READ_ONLY,
        TypeUtils.toString(sobjectDetails.getStats().getRecordTypes()));

    label = new Label(this, SWT.NONE);
    label.setText("Description");

    // The two blank labels fill columns 2 and 3, so Documentation lands in column 4, above the
    // second text box.
    label = new Label(this, SWT.NONE);

    label = new Label(this, SWT.NONE);

    label = new Label(this, SWT.NONE);
    label.setText("Documentation");

    label = new Label(this, SWT.NONE);

    label = new Label(this, SWT.NONE);

    InfoText infoText =
        new InfoText(this, true, true, false, true, sobjectDetails.getDescription());
    // The span of 3 covers columns 1 to 3 under Description; the documentation box takes columns 4
    // to 6.
    GridData fillData = new GridData(SWT.FILL, SWT.TOP, false, false, 3, 1);
    // Both boxes are given a height hint of 50 and do not grow vertically, since
    // grabExcessVerticalSpace is false.
    fillData.heightHint = 50;
    infoText.setLayoutData(fillData);

    InfoText helpText =
        new InfoText(this, true, true, false, true, sobjectDetails.getDocumentation());
    GridData fillData2 = new GridData(SWT.FILL, SWT.TOP, false, false, 3, 1);
    fillData2.heightHint = 50;
    helpText.setLayoutData(fillData2);

    addPropertiesTab(this, connection, sobjectName);
  }

  private void addPropertiesTab(Composite mainComp, SalesforceConnection conn, String sobjectName) {
    ContentTabFolder tabFolder = new ContentTabFolder(mainComp);
    // The span of 6 gives the tab folder a full-width row; it takes the remaining space in both
    // directions.
    tabFolder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 6, 1));
    tabFolder.addTab("Properties", "overview_obj.gif",
        new PropertyTable(tabFolder, conn, getObjectProperties()));
    tabFolder.selectTab("Properties");
  }

  private String getCreatedByText() {
    // Gives "<name> on <formatted date>" when a creator name is present, and null otherwise.
    if (Dtils.isNotBlank(sobjectDetails.getCreatedByName())) {
      return sobjectDetails.getCreatedByName() + " on "
          + UiUtils.formatDatetime(sobjectDetails.getCreatedDate());
    }
    return null;
  }

  private String getLastModifiedByText() {
    // Built like getCreatedByText(), from the last-modifier name and date, and null when the name
    // is blank.
    if (Dtils.isNotBlank(sobjectDetails.getLastModifiedByName())) {
      return sobjectDetails.getLastModifiedByName() + " on "
          + UiUtils.formatDatetime(sobjectDetails.getLastModifiedDate());
    }
    return null;
  }

  private Map<String, Object> getObjectProperties() {
    SobjectUrls urls = sobjectDetails.getUrls();
    // Each key is a display name; the values are the object's labels, prefix, record URLs and
    // capability flags.
    return Dtils.mapOf("Label", sobjectDetails.getLabel(), "Api", sobjectDetails.getName(),
        "Object Type", sobjectDetails.getObjectType().getUILabel(), "CRUD",
        sobjectDetails.getCrud(), "Description", sobjectDetails.getDescription(), "Documentation",
        sobjectDetails.getDocumentation(), "Plural Label", sobjectDetails.getLabelPlural(),
        "Key Prefix", sobjectDetails.getKeyPrefix(), "Url New", urls.getUiNewRecord(), "Url Detail",
        urls.getUiDetailTemplate(), "Url Edit", urls.getUiEditTemplate(), "Activatable",
        sobjectDetails.isActivateable(), "Compact Layoutable",
        sobjectDetails.isCompactLayoutable(), "Search Layoutable",
        sobjectDetails.isSearchLayoutable(), "Deprecated and Hidden",
        sobjectDetails.isDeprecatedAndHidden(), "Feed Enabled", sobjectDetails.isFeedEnabled(),
        "Layoutable", sobjectDetails.isLayoutable(), "Lookup Layoutable",
        sobjectDetails.isLookupLayoutable(), "MRU Enabled", sobjectDetails.isMruEnabled(),
        "Listviewable", sobjectDetails.isListviewable(), "Mergeable", sobjectDetails.isMergeable(),
        "Replicatable", sobjectDetails.isReplicateable(), "Retrieveable",
        sobjectDetails.isRetrieveable(), "Searchable", sobjectDetails.isSearchable(), "Triggerable",
        sobjectDetails.isTriggerable(), "Undeletable", sobjectDetails.isUndeletable(),
        "Tooling API Object", sobjectDetails.isInitializedViaToolingApi());
  }

  @Override
  public void execute() {
    if (!loaded) {
      buildContent();
      layout();
      // Set after building, so a build that throws leaves it false for a later execute() to retry.
      loaded = true;
    }
  }
}
