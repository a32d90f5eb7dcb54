/*
 * Searches the fields of every object in a Salesforce connection for wildcard text in the field
 * label, API name, picklist values, formula or help text. Results can be narrowed by object scope,
 * field scope and field type. createPartControl builds the form and a results table, and the
 * Search button runs search(). search() validates the scope checkboxes and makes sure the
 * connection and its object list are loaded, calling itself again from callbacks when they arrive.
 * It then matches objects whose details are already present and schedules a DetailsRetrievalJob
 * for the rest. Every match goes through matchObjectFields into the shared matchedFields list and
 * the table, and that list also supplies the final match count.
 */
package com.raldefen.realfire.ui.editor.searchfields;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.widgets.CheckedSelectionAdapter;
import com.raldefen.realfire.internal.common.widgets.HistoryCombo;
import com.raldefen.realfire.internal.connection.ConnectionCombo;
import com.raldefen.realfire.internal.connection.ConnectionService;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.sobject.PicklistValue;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectField;
import com.raldefen.realfire.internal.editor.bindvariable.ProgressComposite;
import com.raldefen.realfire.internal.retrieval.DetailsRetrievalJob;
import com.raldefen.realfire.internal.retrieval.ListRetrievalJob;
import com.raldefen.realfire.internal.retrieval.RetrievalListener;
import com.raldefen.realfire.internal.ui.ImageProvider;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.ui.RfeEditorPart;
import com.raldefen.realfire.ui.model.Component;
import com.raldefen.realfire.ui.model.ComponentGroup;
import com.raldefen.realfire.ui.model.ObjectComponent;
import com.raldefen.realfire.ui.view.explorer.ExplorerView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.forms.events.ExpansionEvent;
import org.eclipse.ui.forms.events.IExpansionListener;
import org.eclipse.ui.forms.widgets.ExpandableComposite;
import org.eclipse.wb.swt.ResourceManager;
import org.eclipse.wb.swt.SWTResourceManager;

public class SearchFieldsEditor extends RfeEditorPart {
  public static final String ID = "com.raldefen.ui.editor.searchfields.SearchFieldsEditor";
  private Combo cboType;
  private TableViewer tableViewer;
  /**
   * The list for the current search only. search() replaces it with a new list instead of clearing
   * it, so listeners of an older job can detect by reference comparison that their results belong
   * to a superseded search.
   */
  private List<MatchedField> matchedFields = new ArrayList<>();
  /**
   * Set true when a search passes validation and set false when a search finishes; if it is still
   * true when search() is entered again, the running details job is cancelled first.
   */
  AtomicBoolean searching = new AtomicBoolean();

  ProgressComposite lblStatus;
  /**
   * The most recently scheduled details job; it stays null until a search needs details retrieved,
   * which cancelSearch checks for.
   */
  private DetailsRetrievalJob searchJob;
  private Button chkCustomSettings;
  private Button chkStandardObjects;
  private Button chkCustomObjects;
  private Button chkCustomFields;
  private Button chkStandardFields;
  private ConnectionCombo connectionWidget;
  private Label lblFieldArea;
  private Button chkLabel;
  private Button chkApi;
  private Button chkPicklist;
  private Button chkHelp;
  private Button chkFormula;
  private ExpandableComposite searchScope;
  private Composite composite;
  Composite container;
  HistoryCombo cboSearch;
  HistoryCombo cboObject;
  private Menu menu;
  private MenuItem mntmClearHistory;
  private Menu menu_1;
  private MenuItem mntmClearHistory_1;

  public SearchFieldsEditor() {
    setTitleImage(ResourceManager.getPluginImage("com.raldefen.realfire.core", "icons/schema_search.png"));
    setPartName("Search Schema");
  }

  /**
   * Create contents of the editor part.
   */
  @Override
  public void createPartControl(Composite parent) {
    container = new Composite(parent, SWT.NONE);
    // Five columns filled row by row in creation order, so the blank Labels created below serve as
    // spacers that keep the following controls in the intended columns.
    GridLayout gl_container = new GridLayout(5, false);
    container.setLayout(gl_container);
    
    Label lblConnection_1 = new Label(container, SWT.NONE);
    lblConnection_1.setFont(SWTResourceManager.getFont("Segoe UI", 9, SWT.BOLD));
    lblConnection_1.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
    lblConnection_1.setText("Connection");
    
    // Starts on the default connection; getSelectedConnection reads this widget when a search
    // runs.
    connectionWidget = new ConnectionCombo(container);
    connectionWidget.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
    connectionWidget.setSelectedConnection(ConnectionService.instance.getDefaultConnection());
    
    Label separator = new Label(container, SWT.NONE);

    Label label = new Label(container, SWT.NONE);
    label.setToolTipText("Enter the Object filter text. You can use * and ? wildsearch characters. To clear the previous search history, right click this label and select Clear History.");
    label.setFont(SWTResourceManager.getFont("Segoe UI", 9, SWT.BOLD));
    label.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
    label.setText("Object Label or API");
    
    // Right-clicking the label opens this menu, whose single item clears the object filter
    // history.
    menu_1 = new Menu(label);
    label.setMenu(menu_1);
    
    mntmClearHistory_1 = new MenuItem(menu_1, SWT.NONE);
    mntmClearHistory_1.addSelectionListener(new CheckedSelectionAdapter() {
      @Override
      public void rfeWidgetSelected(SelectionEvent e) {
        cboObject.clearHistory();
      }
    });
    mntmClearHistory_1.setText("Clear History");
    
    // Its text is the wildcard pattern that isObjectLabelNameMatches applies to each object's
    // label and full name.
    cboObject = new HistoryCombo(container, "ObjectFilterText", null);
    cboObject.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

    Label label_1 = new Label(container, SWT.NONE);
    label_1.setToolTipText("Enter the field search text. You can use * and ? wildsearch characters. To clear the previous search history, right click this label and select Clear History.");
    label_1.setFont(SWTResourceManager.getFont("Segoe UI", 9, SWT.BOLD));
    label_1.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
    label_1.setText("Search Text");
    
        menu = new Menu(label_1);
        label_1.setMenu(menu);
        
        mntmClearHistory = new MenuItem(menu, SWT.NONE);
        mntmClearHistory.addSelectionListener(new CheckedSelectionAdapter() {
          @Override
          public void rfeWidgetSelected(SelectionEvent e) {
            cboSearch.clearHistory();
          }
        });
        mntmClearHistory.setText("Clear History");

    // Its text is the wildcard pattern that isMatches applies to every selected field search area.
    cboSearch = new HistoryCombo(container, "FieldSearchText", null);
    cboSearch.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
    new Label(container, SWT.NONE);

    Label label_3 = new Label(container, SWT.NONE);
    label_3.setFont(SWTResourceManager.getFont("Segoe UI", 9, SWT.BOLD));
    label_3.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
    label_3.setText("Field Type");

    cboType = new Combo(container, SWT.READ_ONLY);
    // The empty first item means no type filter. isFieldTypeMatches uses startsWith, so choosing
    // "Text" also accepts any extended type beginning with "Text", such as "Text Area".
    cboType.setItems(new String[] {"", "Boolean", "Currency", "Date",
        "Datetime", "Double", "Email", "Formula", "Integer", "Lookup", "Master/Detail", "Multipicklist", "Number",
        "Percent", "Phone", "Picklist", "Text", "Text Area", "Text Area Long",
        "Text Area Rich", "URL"});
    cboType.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

    // A collapsible section holding the scope checkboxes; the listener re-lays out the container
    // because expanding or collapsing changes the height the section needs.
    searchScope = new ExpandableComposite(container, SWT.NONE, ExpandableComposite.TWISTIE);
    searchScope.addExpansionListener(new IExpansionListener() {
      
      @Override
      public void expansionStateChanging(ExpansionEvent e) {
      }
      
      @Override
      public void expansionStateChanged(ExpansionEvent e) {
        // Without this re-layout the controls below the section would keep their old positions
        // after it expands or collapses.
        container.layout();
      }
    });
    searchScope.setFont(SWTResourceManager.getFont("Segoe UI", 9, SWT.BOLD));
    searchScope.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 6, 1));
    searchScope.setText("Search Scope");
    
    composite = new Composite(searchScope, SWT.NONE);
    searchScope.setClient(composite);
    // Six columns arranged as label/checkbox pairs: object scope in columns 1–2, field scope in
    // 3–4 and search area in 5–6. The blank Labels below fill the cells that have no label, so
    // each checkbox stays under its heading.
    GridLayout gl_composite = new GridLayout(6, false);
    composite.setLayout(gl_composite);
    
    Label lblObjectScope = new Label(composite, SWT.NONE);
    lblObjectScope.setSize(74, 15);
    lblObjectScope.setFont(SWTResourceManager.getFont("Segoe UI", 9, SWT.BOLD));
    lblObjectScope.setText("Object Scope");
    
    chkStandardObjects = new Button(composite, SWT.CHECK);
    chkStandardObjects.setSize(111, 16);
    // Every scope and area checkbox starts selected, so a default search covers all objects, all
    // fields and all areas.
    chkStandardObjects.setSelection(true);
    chkStandardObjects.setText("Standard Objects");
    
    Label lblFieldScope = new Label(composite, SWT.NONE);
    lblFieldScope.setSize(63, 15);
    lblFieldScope.setFont(SWTResourceManager.getFont("Segoe UI", 9, SWT.BOLD));
    lblFieldScope.setText("Field Scope");
    
    chkStandardFields = new Button(composite, SWT.CHECK);
    chkStandardFields.setSize(101, 16);
    chkStandardFields.setSelection(true);
    chkStandardFields.setText("Standard Fields");
    
     lblFieldArea = new Label(composite, SWT.NONE);
    lblFieldArea.setSize(96, 15);
    lblFieldArea.setFont(SWTResourceManager.getFont("Segoe UI", 9, SWT.BOLD));
    lblFieldArea.setText("Field Search Area");
    
    chkLabel = new Button(composite, SWT.CHECK);
    chkLabel.setSize(49, 16);
    chkLabel.setSelection(true);
    chkLabel.setText("Label");
    new Label(composite, SWT.NONE);
    
    chkCustomObjects = new Button(composite, SWT.CHECK);
    chkCustomObjects.setSize(106, 16);
    chkCustomObjects.setSelection(true);
    chkCustomObjects.setText("Custom Objects");
    new Label(composite, SWT.NONE);
    
    chkCustomFields = new Button(composite, SWT.CHECK);
    chkCustomFields.setSize(96, 16);
    chkCustomFields.setSelection(true);
    chkCustomFields.setText("Custom Fields");
    new Label(composite, SWT.NONE);
    
    chkApi = new Button(composite, SWT.CHECK);
    chkApi.setSize(39, 16);
    chkApi.setSelection(true);
    chkApi.setText("API");
    new Label(composite, SWT.NONE);
    
    chkCustomSettings = new Button(composite, SWT.CHECK);
    chkCustomSettings.setSize(108, 16);
    chkCustomSettings.setSelection(true);
    chkCustomSettings.setText("Custom Settings");
    new Label(composite, SWT.NONE);
    new Label(composite, SWT.NONE);
    new Label(composite, SWT.NONE);
    
    chkPicklist = new Button(composite, SWT.CHECK);
    chkPicklist.setSize(95, 16);
    chkPicklist.setSelection(true);
    chkPicklist.setText("Picklist Values");
    new Label(composite, SWT.NONE);
    new Label(composite, SWT.NONE);
    new Label(composite, SWT.NONE);
    new Label(composite, SWT.NONE);
    new Label(composite, SWT.NONE);
    
    chkFormula = new Button(composite, SWT.CHECK);
    chkFormula.setSize(65, 16);
    chkFormula.setSelection(true);
    chkFormula.setText("Formula");
    new Label(composite, SWT.NONE);
    new Label(composite, SWT.NONE);
    new Label(composite, SWT.NONE);
    new Label(composite, SWT.NONE);
    new Label(composite, SWT.NONE);
    
        chkHelp = new Button(composite, SWT.CHECK);
        chkHelp.setSize(71, 16);
        chkHelp.setSelection(true);
        chkHelp.setText("Help Text");

    Button btnSearch = new Button(container, SWT.NONE);
    // The only trigger for search(); search() validates the scope checkboxes itself before doing
    // any work.
    btnSearch.addSelectionListener(new CheckedSelectionAdapter() {
      @Override
      public void rfeWidgetSelected(SelectionEvent e) {
        search();
      }
    });
    btnSearch.setImage(ResourceManager.getPluginImage("com.raldefen.realfire.core", "icons/tick.png"));
    GridData gd_btnSearch = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
    gd_btnSearch.widthHint = 100;
    btnSearch.setLayoutData(gd_btnSearch);
    btnSearch.setText("Search");
    // Spacer labels that fill the remaining cells of the button's row in the five-column grid.
    new Label(container, SWT.NONE);
    new Label(container, SWT.NONE);
    new Label(container, SWT.NONE);
    new Label(container, SWT.NONE);

    Label lblSearchStatus = new Label(container, SWT.NONE);
    lblSearchStatus.setText("Search Status:");

    lblStatus = new ProgressComposite(container);
    lblStatus.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 4, 1));
    // The cancel action on the status area reaches the running details job through cancelSearch.
    lblStatus.setCancelAction(() -> cancelSearch());

    tableViewer = new TableViewer(container, SWT.BORDER | SWT.FULL_SELECTION | SWT.MULTI);
    Table table = tableViewer.getTable();
    // Mouse events on the table call openField through the UiUtils adapter.
    table.addMouseListener(UiUtils.createMouseAdapter(event -> openField()));
    table.setLinesVisible(true);
    table.setHeaderVisible(true);
    table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 6, 2));
    // The viewer's input is the matchedFields list, but rows are also added one at a time through
    // tableViewer.add as matches are found.
    tableViewer.setContentProvider(new ArrayContentProvider());

    // Every column provider casts its element to MatchedField, so nothing else may be added to
    // this viewer.
    UiUtils.addTableColumn(tableViewer, "Object Label", 200, 1, new ColumnLabelProvider() {

      @Override
      public String getText(Object element) {
        MatchedField field = (MatchedField) element;
        return field.getObject().getLabel();
      }

      @Override
      public Image getImage(Object element) {
        return null;
      }
    });
    UiUtils.addTableColumn(tableViewer, "Object API", 200, 1, new ColumnLabelProvider() {

      @Override
      public String getText(Object element) {
        MatchedField field = (MatchedField) element;
        return field.getObject().getFullName();
      }
    });
    UiUtils.addTableColumn(tableViewer, "Match Areas", 150, 1, new ColumnLabelProvider() {

      @Override
      public String getText(Object element) {
        MatchedField field = (MatchedField) element;
        return StringUtils.join(field.getMatchAreas(), ", ");
      }
    });
    UiUtils.addTableColumn(tableViewer, "Field Label", 200, 1, new ColumnLabelProvider() {

      @Override
      public String getText(Object element) {
        MatchedField field = (MatchedField) element;
        return field.getField().getLabel();
      }

      @Override
      public Image getImage(Object element) {
        MatchedField field = (MatchedField) element;
        return ImageProvider.imageForField(field.getField());
      }
    });
    UiUtils.addTableColumn(tableViewer, "Field API", 200, 1, new ColumnLabelProvider() {

      @Override
      public String getText(Object element) {
        MatchedField field = (MatchedField) element;
        return field.getField().getName();
      }
    });
    UiUtils.addTableColumn(tableViewer, "Field Type", 75, 1, new ColumnLabelProvider() {

      @Override
      public String getText(Object element) {
        MatchedField field = (MatchedField) element;
        return field.getField().getTypeExtended();
      }
    });
    UiUtils.addTableColumn(tableViewer, "Help Text", 100, 1, new ColumnLabelProvider() {

      @Override
      public String getText(Object element) {
        MatchedField field = (MatchedField) element;
        return field.getField().getInlineHelpText();
      }
    });
    UiUtils.addTableColumn(tableViewer, "Relationship Name", 100, 1, new ColumnLabelProvider() {

      @Override
      public String getText(Object element) {
        MatchedField field = (MatchedField) element;
        return field.getField().getRelationshipName();
      }
    });
    UiUtils.addTableColumn(tableViewer, "Parent Object", 100, 1, new ColumnLabelProvider() {

      @Override
      public String getText(Object element) {
        MatchedField field = (MatchedField) element;
        // ArrayUtils.toString renders an array as "{a,b}", and the two replacements strip the
        // braces. For example, {"Account","Contact"} becomes "Account,Contact", and a null array,
        // rendered as "{}", becomes an empty string.
        return StringUtils.replace(
            StringUtils.replace(ArrayUtils.toString(field.getField().getReferenceTo()), "{", ""), "}", "");
      }
    });
    UiUtils.addTableColumn(tableViewer, "Custom Field?", 100, 1, new ColumnLabelProvider() {

      @Override
      public String getText(Object element) {
        MatchedField field = (MatchedField) element;
        return UiUtils.yesOrEmpty(field.getField().isCustom());
      }
    });
    UiUtils.addTableColumn(tableViewer, "Autonumber?", 100, 1, new ColumnLabelProvider() {

      @Override
      public String getText(Object element) {
        MatchedField field = (MatchedField) element;
        return UiUtils.yesOrEmpty(field.getField().isAutoNumber());
      }
    });
    UiUtils.addTableColumn(tableViewer, "Calculated?", 100, 1, new ColumnLabelProvider() {

      @Override
      public String getText(Object element) {
        MatchedField field = (MatchedField) element;
        return UiUtils.yesOrEmpty(field.getField().isCalculated());
      }
    });
    UiUtils.addTableColumn(tableViewer, "Case Sensitive?", 100, 1, new ColumnLabelProvider() {

      @Override
      public String getText(Object element) {
        MatchedField field = (MatchedField) element;
        return UiUtils.yesOrEmpty(field.getField().isCaseSensitive());
      }
    });
    UiUtils.addTableColumn(tableViewer, "Defaulted on Create?", 100, 1, new ColumnLabelProvider() {

      @Override
      public String getText(Object element) {
        MatchedField field = (MatchedField) element;
        return UiUtils.yesOrEmpty(field.getField().isDefaultedOnCreate());
      }
    });
    UiUtils.addTableColumn(tableViewer, "Deprecated?", 100, 1, new ColumnLabelProvider() {

      @Override
      public String getText(Object element) {
        MatchedField field = (MatchedField) element;
        return UiUtils.yesOrEmpty(field.getField().isDeprecatedAndHidden());
      }
    });
    UiUtils.addTableColumn(tableViewer, "External Id?", 100, 1, new ColumnLabelProvider() {

      @Override
      public String getText(Object element) {
        MatchedField field = (MatchedField) element;
        return UiUtils.yesOrEmpty(field.getField().isExternalId());
      }
    });
    UiUtils.addTableColumn(tableViewer, "Unique?", 100, 1, new ColumnLabelProvider() {

      @Override
      public String getText(Object element) {
        MatchedField field = (MatchedField) element;
        return UiUtils.yesOrEmpty(field.getField().isUnique());
      }
    });
    UiUtils.addTableColumn(tableViewer, "Dependent Picklist?", 100, 1, new ColumnLabelProvider() {

      @Override
      public String getText(Object element) {
        MatchedField field = (MatchedField) element;
        return UiUtils.yesOrEmpty(field.getField().isDependentPicklist());
      }
    });
    UiUtils.addTableColumn(tableViewer, "Name Field?", 100, 1, new ColumnLabelProvider() {

      @Override
      public String getText(Object element) {
        MatchedField field = (MatchedField) element;
        return UiUtils.yesOrEmpty(field.getField().isNameField());
      }
    });

  }

  @Override
  public void setFocus() {
  }

  @Override
  public void doSave(IProgressMonitor monitor) {
  }

  @Override
  public void doSaveAs() {
  }

  @Override
  public void init(IEditorSite site, IEditorInput input) {
    setSite(site);
    setInput(input);
    // Replaces the "Search Schema" part name set in the constructor with the editor input's name.
    setPartName(input.getName());
  }

  @Override
  public boolean isDirty() {
    // Nothing is ever saved, so the editor always reports itself clean and the save methods above
    // do nothing.
    return false;
  }

  @Override
  public boolean isSaveAsAllowed() {
    return false;
  }

  protected void openField() {
    MatchedField field = (MatchedField) UiUtils.getSelectedElement(tableViewer);

  }

  protected void cancelSearch() {
    // Does nothing before the first details job has been scheduled.
    if (searchJob != null)
      searchJob.cancel();
  }
  
  public SalesforceConnection getSelectedConnection() {
    return connectionWidget.getSelectedConnection();
  }
  
  public void selectConnection(SalesforceConnection connection) {
    connectionWidget.setSelectedConnection(connection);
  }

  /**
   * Runs in stages that can re-enter this method. If the connection is not connected or the object
   * list is not loaded, a callback calls search() again, and the checks repeat from the top with
   * the widget values current at that moment.
   */
  protected void search() {
    // At least one object scope must be checked; otherwise the scope section is expanded and focus
    // moves to the first unchecked box group.
    if (!chkCustomObjects.getSelection() && !chkStandardObjects.getSelection() && !chkCustomSettings.getSelection()) {
      UiUtils.showWarning("Objects Scope is required", "Please select atleast one Objects scope.");
      searchScope.setExpanded(true);
      container.layout();
      chkCustomObjects.setFocus();
      return;
    }

    if (!chkCustomFields.getSelection() && !chkStandardFields.getSelection()) {
      UiUtils.showWarning("Fields Scope is required", "Please select atleast one fields scope.");
      searchScope.setExpanded(true);
      container.layout();
      chkCustomFields.setFocus();
      return;
    }
    
    // With no search area selected, isFieldSearchAreaMatches would always return an empty list and
    // nothing could match.
    if (!chkApi.getSelection() && !chkLabel.getSelection() && !chkPicklist.getSelection() && !chkHelp.getSelection() && !chkFormula.getSelection()) {
      UiUtils.showWarning("Field Search Area is Required", "Please select atleast one fields search area.");
      searchScope.setExpanded(true);
      container.layout();
      chkApi.setFocus();
      return;
    }

    // Stops the previous details job so its remaining objects are not retrieved once this search
    // starts.
    if (searching.get())
      cancelSearch();
    searching.set(true);
    SalesforceConnection conn = getSelectedConnection();
    if (conn == null) {
      UiUtils.showWarning("No Connection", "Please select a connection to perform the search. If there are no connections listed, try adding a new connection using 'Manage Connections' option.");
      return;
    }

    // connect first, then run the search again
    if (!conn.isConnected()) {
      // Connects and refreshes the connection, then re-runs the whole search once that completes.
      ExplorerView.getDefault().getDataProvider().connectAndRefresh(conn, () -> search());
      return;
    }
    
    // A fresh list and resetting the input removes the rows of the previous search before new
    // matches are appended.
    matchedFields = new ArrayList<>();
    tableViewer.setInput(matchedFields);
    
    lblStatus.show();
    lblStatus.setMessage("Retrieving Objects List...");

    // The connection's group of objects; the list must be loaded before names and scopes can be
    // checked.
    ComponentGroup objectsGroup = conn.getObjectsGroup();

    if (!objectsGroup.isDetailsAvailable()) {
      // Loads the object list in a job whose callback calls search() again. On that re-run
      // matchedFields is replaced once more and the table is reset.
      UiUtils.scheduleJob(this,
          new ListRetrievalJob(objectsGroup, () -> search(), null, false));
      return;
    }

    List<ObjectComponent> toRetrieveDetails = new ArrayList<ObjectComponent>();
    // Objects are first filtered by the name pattern and then by scope. Those with details already
    // loaded are matched at once; the others are collected to be fetched.
    for (Component c : objectsGroup.getComponents()) {
      if (isObjectLabelNameMatches(c)) {
        // The casts assume every component in the objects group is an ObjectComponent.
        if (!isObjectScopeMatches((ObjectComponent) c))
          continue;

        if (!c.isDetailsAvailable())
          toRetrieveDetails.add((ObjectComponent) c);
        else
          matchObjectFields((ObjectComponent) c);
      }
    }

    // Fetching more than 10 objects needs confirmation: 11 objects prompts, 10 does not. Declining
    // still shows the count of fields already matched from objects that had details.
    if (toRetrieveDetails.size() > 10
        && !UiUtils.askQuestion("Retrieve Details?", "Details of "
            + toRetrieveDetails.size() + " more objects needs to be retrieved to complete the search. Are you sure you want to continue?")) {
      setFinalSearchStatus();
      return;
    }

    if (toRetrieveDetails.size() > 0) {
      // The list reference is captured so callbacks can tell whether a later search() has replaced
      // matchedFields since. If it has, they return before adding rows or overwriting the status.
      final List<MatchedField> results = matchedFields;
      searchJob = new DetailsRetrievalJob(toRetrieveDetails, false, new RetrievalListener() {

        @Override
        public void startingToRetrieveDetails(ObjectComponent object,
            int totalObjects, int doneObjects) {
          // doneObjects counts the objects already finished, so adding 1 gives the current
          // position; the first of 25 objects shows "(1 of 25)".
          lblStatus.setMessage("Retrieving details of " + object.getLabel() + " ("
              + (doneObjects + 1) + " of " + totalObjects + ")...");
        }

        @Override
        public void detailsRetrieved(final ObjectComponent object, int totalObjects,
            int doneObjects) {
          if (results != matchedFields)
            return;
          matchObjectFields(object);
        }

        @Override
        public void completed() {
          if (results != matchedFields)
            return;
          searching.set(false);
          setFinalSearchStatus();
        }
      });
      UiUtils.scheduleJob(this, searchJob);
    } else {
      // Every matching object already had details, so all matches were added in the loop above and
      // the search is complete.
      searching.set(false);
      setFinalSearchStatus();
    }
  }

  private boolean isObjectLabelNameMatches(Component obj) {
    // An object qualifies if the pattern matches either its label or its full API name.
    return (Dtils.isMatchesWildCard(cboObject.getText(), obj.getLabel()) || 
        Dtils.isMatchesWildCard(cboObject.getText(), obj.getFullName()));
  }

  protected void setFinalSearchStatus() {
    // Hides the progress display, then leaves a message with the total number of rows collected in
    // matchedFields.
    lblStatus.hide();
    lblStatus.setMessage("Matched " + matchedFields.size() + " fields.");
  }

  /**
   * For each field, the search areas are checked first, then the type filter, then the field
   * scope. Each surviving field is appended both to matchedFields and to the viewer, so the table
   * grows while a details job runs. It always appends to the current matchedFields list.
   */
  final void matchObjectFields(ObjectComponent obj) {
    lblStatus.setMessage("Searching Object " + obj.getLabel() + "...");

    for (SobjectField f : obj.getSobjectDetails().getFields()) {
      List<String> matched = isFieldSearchAreaMatches(f);
      if (!matched.isEmpty()) {
        if (!isFieldTypeMatches(f))
          continue;
        if (!isFieldScopeMatches(f))
          continue;

        MatchedField m = new MatchedField(obj, f, matched);
        matchedFields.add(m);
        tableViewer.add(m);
        tableViewer.refresh(m);
      }
    }

  }
  
  /**
   * Returns the names of the selected areas that match, in a fixed order; an empty list means no
   * match. For example, with Label and API checked and the pattern "*Number*", a field labelled
   * "Account Number" with the name "AccountNumber" yields ["Label", "API"], shown as "Label, API".
   */
  private List<String> isFieldSearchAreaMatches(SobjectField f) {
    List<String> areas = new ArrayList<String>();
    
    if (chkLabel.getSelection() && isMatches(f.getLabel()))
      areas.add("Label");
    
    if (chkApi.getSelection() && isMatches(f.getName()))
      areas.add("API");
    
    if (chkPicklist.getSelection() && isPicklistMatches(f.getPicklistValues())) {
      areas.add("Picklist");
    }
    
    if (chkFormula.getSelection() && isMatches(f.getCalculatedFormula()))
      areas.add("Formula");
    
    if (chkHelp.getSelection() && isMatches(f.getInlineHelpText()))
      areas.add("Help Text");
    
    return areas;
  }
  
  private boolean isPicklistMatches(List<PicklistValue> picklist) {
    // Stops at the first picklist entry whose value or label matches; an empty list yields false.
    for (PicklistValue p : picklist) {
      if (isMatches(p.getValue()) || isMatches(p.getLabel())) {
        return true;
      }
    }
    return false;
  }

  protected boolean isMatches(String value) {
    // Every field search area shares this single pattern from the Search Text combo.
    return Dtils.isMatchesWildCard(cboSearch.getText(), value);
  }

  private boolean isFieldScopeMatches(SobjectField field) {
    // Custom fields are governed only by the Custom Fields checkbox, and all other fields by
    // Standard Fields.
    return (field.isCustom() ? chkCustomFields.getSelection() : chkStandardFields.getSelection());
  }
  
  private boolean isObjectScopeMatches(ObjectComponent obj) {
    // History and sharing objects are always excluded whatever is checked. Custom settings are
    // tested before custom data objects, so a custom setting depends only on the Custom Settings
    // checkbox.
    if (obj.isHistoryObject() || obj.isSharingObject()) return false;
    return (obj.isCustomSettings() ? chkCustomSettings.getSelection() :
      obj.isCustomDataObject() ? chkCustomObjects.getSelection() :  chkStandardObjects.getSelection());
  }

  private boolean isFieldTypeMatches(SobjectField f) {
    // An empty selection, the combo's first item, disables type filtering.
    if (StringUtils.isEmpty(cboType.getText()))
      return true;
    // A prefix comparison, so one choice can cover several extended types that share its leading
    // text.
    return f.getTypeExtended().startsWith(cboType.getText());
  }

}
