/*
 * Table-based editor for the field mapping of one data-load step. reloadFields asks a
 * FieldDiscoverer for the step's input and output fields, rebuilds the DataTable with those names
 * as column options, and rebinds the current DataloadMapping. The toolbar and context menu add,
 * clone, delete, auto-map and validate entries, and each edit changes the mapping's entry list and
 * then reloads the table from it. Auto-mapping runs four name-matching rules in turn. Validation
 * reports problems through the errorHandler callback instead of throwing, and the enterprise
 * edition adds advanced columns, advanced mapping and lookup configuration.
 */
package com.raldefen.realfire.internal.dataload.ui.mapping;

import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.model.Field;
import com.raldefen.common.core.model.FieldType;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.dataloader.common.model.DataloadMapping;
import com.raldefen.dataloader.common.model.DataloadMappingEntry;
import com.raldefen.dataloader.common.model.DataloadStep;
import com.raldefen.dataloader.common.model.StepSourceMode;
import com.raldefen.realfire.internal.common.MenuBuilder;
import com.raldefen.realfire.internal.common.datatable.ColumnType;
import com.raldefen.realfire.internal.common.datatable.DatatableConfig;
import com.raldefen.realfire.internal.common.table2.DataTable;
import com.raldefen.realfire.internal.common.widgets.ActionToolBar;
import com.raldefen.realfire.internal.common.widgets.MarginDisposableComposite;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.ConnectionService;
import com.raldefen.realfire.internal.connection.model.SobjectSummary;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.internal.dataload.ui.mapping.advanced.AdvancedMappingDialog;
import com.raldefen.realfire.internal.dataload.ui.mapping.advanced.LookupConfigDialog;
import com.raldefen.realfire.internal.dataload.ui.options.FieldDiscoverer;
import com.raldefen.realfire.internal.license.check.LicenseGuard;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.ui.preferences.Preferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.action.Separator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

public class MappingEditor extends MarginDisposableComposite {
  private FieldDiscoverer fieldDiscoverer = new FieldDiscoverer();

  private DataloadStep step;

  private List<Field> inputFields;
  private List<Field> outputFields;

  private DataTable<DataloadMappingEntry> table;

  private DataloadMapping mapping;
  private Consumer<String> errorHandler;
  private Composite contentArea;
  /**
   * Holds the output fields of reference type, keyed by lower-cased name; the context menu uses it
   * to decide whether to offer lookup configuration.
   */
  private Map<String, Field> referenceFields;
  /**
   * Advanced columns appear only when the stored preference is on and the edition is enterprise;
   * the toolbar toggle flips this flag and rebuilds the table.
   */
  private boolean advancedView = Preferences.getBoolean("realfire.mappingEditor.advancedFieldsView", false)
      && LicenseGuard.instance.isEnterpriseEdition();

  public MappingEditor(Composite contentArea, DataloadStep step, DataloadMapping mapping, Consumer<String> errorHandler) {
    super(contentArea, SWT.NONE);

    this.step = step;
    this.mapping = mapping;
    this.errorHandler = errorHandler;

    createToolbar(this);

    this.contentArea = new MarginDisposableComposite(this, SWT.NONE);

    // This must run after contentArea exists, because reloadFields disposes its children and
    // builds the table inside it, and setMapping needs that table.
    reloadFields(false);
  }

  private void openAdvancedMapping() {
    if (!table.hasSelection()) return;
    // Only the first selected entry goes to the advanced dialog, together with the current field
    // lists; the dialog's return code is not used here.
    DataloadMappingEntry firstEntry = table.getFirstRow();

    AdvancedMappingDialog dialog = new AdvancedMappingDialog(UiUtils.modalShell(), firstEntry, inputFields, outputFields);
    dialog.open();

  }

  /**
   * The refresh flag is passed to the discoverer. The toolbar's Refresh Fields passes true, while
   * the constructor and the advanced-view toggle pass false.
   */
  private void reloadFields(boolean refresh) {
    this.inputFields = fieldDiscoverer.discoverFields(step.getType(), StepSourceMode.input, step.getInput(), refresh);
    // Both lists are sorted by Field's natural order, so the column options appear in that order.
    Collections.sort(this.inputFields);

    this.outputFields = fieldDiscoverer.discoverFields(step.getType(), StepSourceMode.output, step.getOutput(), refresh);
    Collections.sort(this.outputFields);

    // if no output fields were found and the output type has no typed fields, then just copy the input fields
    if (outputFields.isEmpty() && !step.getOutput().getType().isSupportsTypedFields())
      outputFields.addAll(inputFields);

    // Collectors.toMap has no merge function here, so two reference fields whose names match
    // ignoring case make it throw.
    referenceFields = outputFields.stream().filter(f -> f.getType() == FieldType.reference).collect(Collectors.toMap(o -> o.getName().toLowerCase(), o -> o));

    // The old table is discarded because its column options and advanced columns were built from
    // the previous field lists and view flag.
    UiUtils.disposeChildren(contentArea);
    table = createTable(contentArea);
    table.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 1, 1));

    // Rebinds the current mapping to the new table; an empty mapping gets one blank row here.
    setMapping(mapping);

    contentArea.layout(true, true);
  }

  /**
   * Every entry is visited, so each problem is passed to errorHandler in turn, and the method
   * returns false if any entry failed. Example: entries n = 0, 1, 2 with outputs Name, Phone, name
   * report that [name] is mapped more than once in Row# 1 and Row# 3.
   */
  public boolean validate(boolean showInform) {
    // A null mapping always fails. An empty entry list fails here only when showInform is false;
    // with showInform true it falls through and passes, because no entry can fail.
    if (mapping == null || (mapping.getEntries().isEmpty() && !showInform)) {
      errorHandler.accept(("No mapping has been defined!"));
      return false;
    }

    HashMap<String, Integer> outputFieldMap = new HashMap<>();
    List<DataloadMappingEntry> errorEntries = new ArrayList<DataloadMappingEntry>();

    mapping.forEachEntry((n, e) -> {

      // A blank output field is reported and the entry is skipped, so it takes no part in the
      // duplicate check.
      if (Dtils.isBlank(e.getOutput_field())) {
        errorHandler.accept(("Output field cannot be blank for Row# "+(n + 1)));
        errorEntries.add(e);
        return;
      }

      if (outputFieldMap.containsKey(e.getOutput_field().toLowerCase())) {
        errorHandler.accept(("Output Field [" + e.getOutput_field() + "] is mapped more than once in Row# " + outputFieldMap.get(e.getOutput_field().toLowerCase()) + " and Row# " + (n + 1)));
        errorEntries.add(e);
      }

      // The map keeps the latest row number for each lower-cased name, so a third repeat of a name
      // cites the second occurrence, not the first.
      outputFieldMap.put(e.getOutput_field().toLowerCase(), n + 1);
    });

    return errorEntries.isEmpty();
  }

  protected void addEntry() {
    mapping.addEntry(new DataloadMappingEntry());

    refreshTable();
  }

  /**
   * Appends what deepClone returns for the first selected entry to the end of the list, not beside
   * the original.
   */
  protected void duplicateEntry() {
    if (!table.hasSelection()) return;

    mapping.addEntry(JsonMapper.INSTANCE.deepClone(table.getFirstRow()));

    refreshTable();
  }

  protected void deleteSelected() {
    if (!table.hasSelection()) return;

    // Each row returned by getRows is removed from the mapping, and then the table is reloaded
    // from the remaining entries.
    table.getRows().forEach(row -> mapping.delete(row));
    refreshTable();
  }


  protected void deleteAll() {

    if (mapping.getEntries().isEmpty()) return;

    // Confirmation is asked only when there is something to delete; declining leaves the mapping
    // unchanged.
    if (!UiUtils.askQuestion("Delete all mappings?", "Delete all mapping entries?")) return;

    mapping.deleteAll();

    refreshTable();
  }

  protected void autoMap() {

    if (inputFields.isEmpty() || outputFields.isEmpty()) {
      errorHandler.accept("Input or output fields list is empty! Please select input source/sobject and try again.");
      return;
    }

    int count = 0;

    // Rules run from strictest to loosest. Each autoMatch call rebuilds its set of output fields
    // that are already mapped, so an output taken by an existing entry or an earlier rule is not
    // mapped again.
    count += autoMatch(MatchRule.exact);
    count += autoMatch(MatchRule.ignore_c);
    count += autoMatch(MatchRule.ingnore_underscore);
    count += autoMatch(MatchRule.ignore_spaceunderscore);

    if (count > 0) {

      // After a successful run, entries with both fields blank are dropped, such as the
      // placeholder row setMapping adds to an empty mapping. When nothing matched, the list is
      // left as it was.
      mapping.setEntries(mapping.getEntries().stream().filter(e -> Dtils.isNotBlank(e.getInput_field()) || Dtils.isNotBlank(e.getOutput_field())).collect(Collectors.toList()));
      refreshTable();
    }
    else
      errorHandler.accept("Could not auto map any new input fields to output fields");
  }

  private void refreshTable() {
    table.setRows(mapping.getEntries());
    table.refresh();
  }

  /**
   * Returns how many entries were appended. An input field is not marked after it matches, so one
   * input can map to several outputs. Each output is mapped at most once, because it enters oMap
   * as soon as it is used.
   */
  protected int autoMatch(MatchRule rule) {
    AtomicInteger cnt = new AtomicInteger(0);

    // Holds the lower-cased output names already mapped. The (a, b) -> a merge keeps toMap from
    // throwing when two entries share an output field.
    Map<String, String> oMap = mapping.getEntries().stream().filter(e -> Dtils.isNotBlank(e.getOutput_field())).map(e -> e.getOutput_field().toLowerCase()).collect(Collectors.toMap(s -> s, s -> s, (a, b) -> a, HashMap::new));

    for (Field f : inputFields) {
      String inputName = f.getName();

      for (Field o : outputFields) {
        String outputName = o.getName();

        if (oMap.containsKey(outputName.toLowerCase())) continue;

        DataloadMappingEntry m = new DataloadMappingEntry()
            .setInput_field(inputName)
            .setOutput_field(outputName);

        // Names are compared after normalize and ignoring case. For example, input "account name"
        // and output "Account_Name__c" match under ingnore_underscore, because the output becomes
        // "Account Name".
        boolean auto = normalize(inputName, rule).equalsIgnoreCase(normalize(outputName, rule));

        if (! isMappable(outputName)) auto = false;

        if (auto) {
          cnt.incrementAndGet();

          mapping.addEntry(m);
          // Marking the output as used at once stops a later input in the same pass from claiming
          // it.
          oMap.put(outputName.toLowerCase(), "");
        }
      }
    }

    return cnt.get();
  }

  /**
   * Only "id" is ever rejected: for insert steps, and when the output is a custom metadata object.
   * With no step type or no sobject details, every name is accepted.
   */
  private boolean isMappable(String name) {

    if (step.getType() == null) return true;

    if (step.getType().isInsert() && name.equalsIgnoreCase("id")) return false;

    SobjectDetails sobject = fieldDiscoverer.getSobjectDetails(step.getType(), StepSourceMode.output, step.getOutput());

    if (sobject == null) return true;
    if (sobject.isCustomMetadataObject() && name.equalsIgnoreCase("id")) return false;

    return true;
  }

  // strips the "__c" suffix and, depending on the rule, turns underscores into spaces or drops them
  private String normalize(String value, MatchRule rule) {
    switch (rule) {
      case exact:
        return value;
      case ingnore_underscore:
        return StringUtils.replace(value, "__c", "").replaceAll("_", " ");
      case ignore_spaceunderscore:
        // For "Account_Name__c" this gives "AccountName", so it also matches inputs named "Account
        // Name" or "AccountName".
        return StringUtils.replace(value, "__c", "").replaceAll("_", " ").replaceAll(" ", "");
      case ignore_c:
        return StringUtils.replace(value, "__c", "");
    }

    return value;
  }

  private void createToolbar(Composite parent) {
    ActionToolBar toolbar = new ActionToolBar(parent);

    // Passing true makes the discoverer fetch the fields again; the table is then rebuilt and the
    // current mapping rebound.
    toolbar.addIconItem("refresh.png", "Refresh Fields", "Removes the fields cache and retrieves the Sobject field details", () -> reloadFields(true));
    toolbar.addSeparator();

    toolbar.addDataSearch(s -> setSearchText(s));
    toolbar.addFieldsSearch(s -> setFilterText(s));

    toolbar.addIconItem(null, "Auto Map", "Auto maps the fields from input to output based on various matching rules", this::autoMap);
    toolbar.addSeparator();

    toolbar.addNewItem("Add", "Adds new empty mapping record", () -> addEntry());
    toolbar.addCloneItem("Duplicates selected mapping records", () -> duplicateEntry());
    if (LicenseGuard.instance.isEnterpriseEdition())
      toolbar.addEditItem(() -> openAdvancedMapping());
    toolbar.addDeleteItem(() -> deleteSelected());

    toolbar.addValidateItem(() -> validate(true));

    if (LicenseGuard.instance.isEnterpriseEdition()) {
      toolbar.addSeparator();
      // The new value is stored before reloadFields runs, so the rebuilt table and later editors
      // use the same view.
      toolbar.addIconItem(null, "Toggle Advanced Fields", "Toggles the advnaced fields", () -> {
        advancedView = ! advancedView;

        Preferences.setBoolean("realfire.mappingEditor.advancedFieldsView", advancedView);
        reloadFields(false);
      });
    }

    toolbar.addSeparator();
  }

  private void setFilterText(String text) {
    table.filterColumns(text);
  }

  private void setSearchText(String text) {
    table.filterRows(text);
  }

  private DataTable<DataloadMappingEntry> createTable(Composite tableArea) {

    DatatableConfig<DataloadMappingEntry> config = new DatatableConfig<>();

    // The name includes the view flag, which gives the two column layouts separate table names.
    config.setName(this.getClass().getCanonicalName() + "-" + (advancedView ? "simple" : "advanced"));
    config.setActionHandler(this::fillContextMenu);
    config.setRowsListener(this::onEntriesChanged);
    config.setHeaderVisible(true);
    config.setResizeColumns(true);
    config.setLocked(true);

    // The Input Field and Output Field columns offer the discovered field names as options, and
    // edited values are stored through TypeUtils.toString.
    config.addColumn("Input Field", ColumnType.text, 200, v -> v.getInput_field())
        .setValueSetter((v, o) -> v.setInput_field(TypeUtils.toString(o)))
        .setOptions(inputFields.stream().map(o -> o.getName()).collect(Collectors.toList()))
        .setSortable(false)
    ;

    if (advancedView) {
    config.addColumn("Input Type", ColumnType.text, 100, v -> v.getInput_type() == null ? null : v.getInput_type().getCode())
        .setOptions(typeCodes())
        .setValueSetter((v, o) -> v.setInput_type(FieldType.fromCode(Dtils.firstNotBlank(TypeUtils.toString(o), "string")))); // FIXME should the default be string or stored?

    config.addColumn("Input Formats", ColumnType.text, 100, v -> v.getInput_formats())
        .setValueSetter((v, o) -> v.setInput_formats(TypeUtils.toString(o)));

    // The formula columns are read-only in this table.
    config.addColumn("Default Formula", ColumnType.text, 200, v -> v.getDefault_formula())
        .setEditable(false)
    ;
    config.addColumn("Transform Formula", ColumnType.text, 200, v -> v.getTransform_formula())
        .setEditable(false)
    ;
    }

    config.addColumn("Output Field", ColumnType.text, 200, v -> v.getOutput_field())
            .setValueSetter((v, o) -> v.setOutput_field(TypeUtils.toString(o)))
            .setOptions(outputFields.stream().map(o -> o.getName()).collect(Collectors.toList()))
            .setSortable(false)
    ;

    if (advancedView) {
    config.addColumn("Output Type", ColumnType.text, 100, v -> v.getOutput_type() == null ? null : v.getOutput_type().getCode())
            .setOptions(typeCodes())
            .setValueSetter((v, o) -> v.setOutput_type(FieldType.fromCode(Dtils.firstNotBlank(TypeUtils.toString(o), "string"))));

    config.addColumn("Output Formats", ColumnType.text, 100, v -> v.getOutput_formats())
            .setValueSetter((v, o) -> v.setOutput_formats(TypeUtils.toString(o)));
    }

    return new DataTable<>(tableArea, config);
  }

  private List<String> typeCodes() {
    // Returns the codes of every FieldType, sorted alphabetically, as the options for both type
    // columns.
    return Arrays.asList(FieldType.values()).stream().map(FieldType::getCode).sorted().collect(Collectors.toList());
  }

  private void onEntriesChanged(List<DataloadMappingEntry> entries) {
  }

  /**
   * Add and Delete All are always offered, while Duplicate and Delete need a selection. The
   * enterprise edition also adds advanced editing, plus lookup editing when the first selected
   * row's output field is a reference field.
   */
  private void fillContextMenu(MenuBuilder menu) {
    menu.addContribution(new Separator());

    menu.addAction(UiUtils.createAction("Add", () -> addEntry()));

    if (table.hasSelection()) {
      menu.addAction(UiUtils.createAction("Duplicate", () -> duplicateEntry()));
      menu.addContribution(new Separator());

      if (LicenseGuard.instance.isEnterpriseEdition()) {
        menu.addAction(UiUtils.createAction("Edit Advanced Mapping", this::openAdvancedMapping));
        String output_field = table.getFirstRow().getOutput_field();
        if (Dtils.isNotBlank(output_field) && referenceFields.containsKey(output_field.toLowerCase()))
          menu.addAction(UiUtils.createAction("Edit Lookup Config", () -> editLookup(table.getFirstRow())));
        menu.addContribution(new Separator());
      }

      menu.addAction(UiUtils.createAction("Delete", () -> deleteSelected()));
    }

    menu.addAction(UiUtils.createAction("Delete All", () -> deleteAll()));
  }

  private void editLookup(DataloadMappingEntry mappingEntry) {
    // The license check runs before any lookup data is gathered or the dialog is built.
    LicenseGuard.instance.requireDataloadLookupConfig();

    LookupConfigDialog dialog = new LookupConfigDialog(UiUtils.modalShell(), mappingEntry.getOutput_field(), mappingEntry.getValue_lookup(), getConnection(), findReferencedSobject(mappingEntry));
    // A non-zero return code, such as Cancel in JFace, leaves the existing lookup config
    // untouched.
    if (!UiUtils.isZero(dialog.open())) return;

    mappingEntry.setValue_lookup(dialog.getConfig());
  }

  private SobjectSummary findReferencedSobject(DataloadMappingEntry mappingEntry) {
    SalesforceConnection connection = getConnection();
    // Returns null when the output is not a Salesforce connection.
    if (connection == null) return null;

    SobjectDetails sobject = connection.getObjectDetails(step.getOutput().getString("sobject"));

    var lookup = sobject.getField(mappingEntry.getOutput_field());
    // Only the first referenced object is used, so a lookup that can point to several objects is
    // configured against the first one.
    String refObject = (String)lookup.getReferenceTo().get(0);

    return connection.getSobjectSummary(refObject);
  }

  private SalesforceConnection getConnection() {
    // Non-Salesforce outputs have no connection, so callers get null.
    if (!step.getOutput().getUrlObj().isSfdc())
      return null;

    return ConnectionService.instance.findConnectionByName(step.getOutput().getUrlObj().getName());
  }

  /**
   * The empty body turns off the subclass check that SWT widgets inherit.
   */
  @Override
  protected void checkSubclass() {

  }

  /**
   * A null argument is replaced by a new mapping, and an empty one gets a single blank entry so
   * the table has a row to edit. The object passed in becomes the mapping that is edited.
   */
  public void setMapping(DataloadMapping mapping) {
    if (mapping == null) mapping = new DataloadMapping();

    if (mapping.getEntries().isEmpty()) mapping.addEntry(new DataloadMappingEntry());

    this.mapping = mapping;
    table.setRows(mapping.getEntries());
    table.refresh();
  }


}
