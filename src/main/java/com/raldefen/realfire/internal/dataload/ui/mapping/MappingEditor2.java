/*
 * Edits a DataloadMapping as an editable SWT table of input-to-output field pairs. The constructor
 * builds a toolbar and a panel, then refreshFields loads the input and output field lists from the
 * MappingFieldSource, rebuilds the table inside the panel and binds the mapping's entries as its
 * rows. The add, duplicate, delete and auto-map actions change the shared mapping and then call
 * refreshTable to push its entry list back into the table. The advancedView flag, kept in
 * preferences, decides which columns createTable adds, so toggling it rebuilds the table.
 * inputFields, outputFields and referenceFieldsByName are recomputed together on each refresh and
 * read by auto-mapping, the column option lists and the context menu.
 */
package com.raldefen.realfire.internal.dataload.ui.mapping;

import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.model.Field;
import com.raldefen.common.core.model.FieldType;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.dataloader.common.model.DataloadMapping;
import com.raldefen.dataloader.common.model.DataloadMappingEntry;
import com.raldefen.realfire.internal.common.MenuBuilder;
import com.raldefen.realfire.internal.common.StatusMessage;
import com.raldefen.realfire.internal.common.datatable.ColumnType;
import com.raldefen.realfire.internal.common.datatable.DatatableConfig;
import com.raldefen.realfire.internal.common.table2.DataTable;
import com.raldefen.realfire.internal.common.widgets.ActionToolBar;
import com.raldefen.realfire.internal.common.widgets.MarginDisposableComposite;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.SobjectSummary;
import com.raldefen.realfire.internal.dataload.ui.mapping.advanced.AdvancedMappingDialog;
import com.raldefen.realfire.internal.dataload.ui.mapping.advanced.LookupConfigDialog;
import com.raldefen.realfire.internal.license.check.LicenseGuard;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.ui.preferences.Preferences;

import java.util.ArrayList;
import java.util.Arrays;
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

public class MappingEditor2 extends MarginDisposableComposite {

    /**
     * Reference-typed output fields keyed by lower-cased name, so the context menu can look up the
     * selected output field without regard to case.
     */
    private Map<String, Field> referenceFieldsByName;
    private List<Field> outputFields;
    private List<Field> inputFields;
    private DataloadMapping mapping;
    /**
     * True only when the stored preference is set and the edition is enterprise; it is read once
     * here and then changed only by the toggle action.
     */
    private boolean advancedView = Preferences.getBoolean("realfire.mappingEditor.advancedFieldsView", false) &&
            LicenseGuard.instance.isEnterpriseEdition();
    /**
     * Holds the table; its children are disposed and recreated on every field refresh.
     */
    private Composite buttonPanel;
    private DataTable<DataloadMappingEntry> table;
    private MappingFieldSource sourceProvider;
    private Consumer<StatusMessage> messageHandler;

    public MappingEditor2(Composite parent, DataloadMapping mapping, MappingFieldSource sourceProvider,
                          Consumer<StatusMessage> messageHandler) {
        super(parent, SWT.NONE);

        this.mapping = mapping;
        this.sourceProvider = sourceProvider;
        this.messageHandler = messageHandler;

        // The toolbar lambdas read table lazily, so building them before the table exists is fine
        // as long as no action runs before refreshFields.
        buildToolbar(this);

        buttonPanel = new MarginDisposableComposite(this, SWT.NONE);

        // Must run after buttonPanel exists, because it disposes and recreates that panel's
        // children; passing false reuses cached fields.
        refreshFields(false);
    }

    /**
     * Only the first selected row is edited, together with both field lists; the table is not
     * refreshed after the dialog closes.
     */
    private void openAdvancedEditor() {
        if (!table.hasSelection()) return;

        DataloadMappingEntry entry = table.getFirstRow();
        new AdvancedMappingDialog(UiUtils.getModalShell(), entry, inputFields, outputFields).open();
    }

    /**
     * Refresh the fields data from the source provider
     *
     * @param reload If true fields are refreshed by re-fetching from the source even if they are cached
     */
    private void refreshFields(boolean reload) {
        // sort(null) orders by Field's natural ordering, which it must therefore implement.
        inputFields = sourceProvider.getInputFields(reload);
        inputFields.sort(null);
        outputFields = sourceProvider.getOutputFields(reload);
        outputFields.sort(null);

        // Use input fields as output if output is empty
        if (outputFields.isEmpty() && !sourceProvider.isReady()) {
            outputFields.addAll(inputFields);
        }

        // Two reference fields whose names differ only in case would give the same key and make
        // Collectors.toMap throw IllegalStateException.
        referenceFieldsByName = outputFields.stream()
                .filter(f -> f.getType() == FieldType.reference)
                .collect(Collectors.toMap(f -> f.getName().toLowerCase(), f -> f));

        // The table is rebuilt rather than refreshed because its columns and option lists depend
        // on the current fields and on advancedView.
        UiUtils.disposeChildren(buttonPanel);
        table = createTable(buttonPanel);
        table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

        // Re-binds the current mapping to the new table, adding a blank row if it is empty.
        setMapping(mapping);
        buttonPanel.layout(true, true);
    }

    /**
     * fix only lets an empty entry list pass the first check; every blank or repeated output field
     * then sends its own error message and fails the check. With fix true and no entries the loop
     * does nothing and true is returned. Row numbers are one-based: if rows 1 and 3 map Name and
     * name, the message names Row# 1 and Row# 3 and row 3 counts as an error.
     */
    public boolean validateMapping(boolean fix) {
        if (mapping == null || (mapping.getEntries().isEmpty() && !fix)) {
            messageHandler.accept(StatusMessage.createError("No mapping has been defined!"));
            return false;
        }

        Map<String, Object> updateToRows = new HashMap<>();
        List<DataloadMappingEntry> error = new ArrayList<>();

        mapping.forEachEntry((i, e) -> {
            if (Dtils.isBlank(e.getOutput_field())) {
                messageHandler.accept(StatusMessage.createError("Output field cannot be blank for Row# " + (i + 1)));
                error.add(e);
                return;
            }

            // The map keeps the latest row number for each field, so with duplicates in rows 1, 2
            // and 4 the second message names rows 2 and 4.
            if (updateToRows.containsKey(e.getOutput_field().toLowerCase())) {
                messageHandler.accept(StatusMessage.createError(
                        "Output Field [" + e.getOutput_field() + "] is mapped more than once in Row# " +
                                updateToRows.get(e.getOutput_field().toLowerCase()) + " and Row# " + (i + 1)));
                error.add(e);
            }

            updateToRows.put(e.getOutput_field().toLowerCase(), i + 1);
        });

        return error.isEmpty();
    }

    /**
     * Add blank row
     */
    protected void addRow() {
        mapping.addEntry(new DataloadMappingEntry());
        refreshTable();
    }

    /**
     * Duplicate the first selected row
     */
    protected void duplicateRow() {
        if (!table.hasSelection()) return;

        // The JSON deep clone gives the copy no shared nested objects with the original; it is
        // appended at the end of the mapping.
        mapping.addEntry(JsonMapper.INSTANCE.deepClone(table.getFirstRow()));
        refreshTable();
    }

    /**
     * Delete selected rows
     */
    protected void deleteSelected() {
        if (!table.hasSelection()) return;

        // Each entry returned by the table is removed; refreshTable does not re-add a blank row if
        // this empties the mapping.
        table.getRows().forEach(e -> mapping.delete(e));
        refreshTable();
    }

    protected void deleteAll() {
        if (mapping.getEntries().isEmpty()) return;
        // Declining leaves the mapping untouched.
        if (!UiUtils.askQuestion("Delete all mappings?", "Delete all mapping entries?")) return;

        mapping.deleteAll();
        refreshTable();
    }

    /**
     * Rules run from strictest to loosest; each pass rebuilds its set of mapped outputs from the
     * entries, so a later rule only fills outputs left unmatched by earlier ones. Blank entries,
     * such as the row setMapping adds, are pruned only when at least one match was made.
     */
    protected void autoMap() {
        if (inputFields.isEmpty() || outputFields.isEmpty()) {
            messageHandler.accept(StatusMessage.createError("Input or output fields list is empty!" +
                    " Please select input source/sobject and try again."));
            return;
        }

        int count = 0;
        count += autoMapByRule(MatchRule.exact);
        count += autoMapByRule(MatchRule.ignore_c);
        count += autoMapByRule(MatchRule.ingnore_underscore);
        count += autoMapByRule(MatchRule.ignore_spaceunderscore);

        if (count > 0) {
            // Delete blank entries
            mapping.setEntries(mapping.getEntries().stream()
                    .filter(e -> Dtils.isNotBlank(e.getInput_field()) || Dtils.isNotBlank(e.getOutput_field()))
                    .collect(Collectors.toList()));
            refreshTable();
        } else {
            messageHandler.accept(StatusMessage.createError("Could not auto map any new input fields to output fields"));
        }
    }

    /**
     * Compares every input with every output not yet mapped, after transforming both names by the
     * rule, ignoring case, and skips outputs the source reports as not writable. Marking an output
     * as mapped keeps it to one input, but an input may match several outputs and inputs already
     * mapped are not excluded. Example: input Account_Name against output Account_Name__c fails
     * the exact rule and matches under ignore_c, counting 1.
     */
    protected int autoMapByRule(MatchRule matchRule) {
        // An AtomicInteger is used because the lambdas below cannot assign to a local int.
        AtomicInteger count = new AtomicInteger(0);

        // The merge function keeps the first value when existing entries share an output field, so
        // duplicates do not make toMap throw.
        Map<String, String> mappedFields = mapping.getEntries().stream()
                .filter(e -> Dtils.isNotBlank(e.getOutput_field()))
                .map(e -> e.getOutput_field().toLowerCase()).collect(Collectors.toMap(f -> f, f -> f, (a, b) -> a));

        inputFields.forEach(inf -> {
            String input = inf.getName();

            outputFields.forEach(outf -> {
                String output = outf.getName();
                if (!mappedFields.containsKey(output.toLowerCase())) {
                    // Built for every candidate pair but added only when matched.
                    DataloadMappingEntry newEntry = new DataloadMappingEntry()
                            .setInput_field(input).setOutput_field(output);

                    boolean matched = applyMatchRule(input, matchRule).equalsIgnoreCase(applyMatchRule(output, matchRule));
                    if (!sourceProvider.isWritableField(output)) {
                        matched = false;
                    }

                    if (matched) {
                        count.incrementAndGet();
                        mapping.addEntry(newEntry);
                        // Recorded immediately so later inputs in this same pass cannot map to
                        // this output again.
                        mappedFields.put(output.toLowerCase(), "");
                    }
                }
            });
        });

        return count.get();
    }

    /**
     * Worked through First_Name__c: exact leaves it as is, ignore_c gives First_Name,
     * ingnore_underscore gives First Name, ignore_spaceunderscore gives FirstName.
     * StringUtils.replace removes every occurrence of __c, not only a trailing one.
     */
    private String applyMatchRule(String input, MatchRule matchRule) {
        switch (matchRule) {
            case exact:
                return input;
            case ignore_c:
                return StringUtils.replace(input, "__c", "");
            case ingnore_underscore:
                return StringUtils.replace(input, "__c", "").replaceAll("_", " ");
            case ignore_spaceunderscore:
                return StringUtils.replace(input, "__c", "")
                        .replaceAll("_", " ").replaceAll(" ", "");
            default:
                return input;
        }
    }

    /**
     * The Edit item and the advanced-fields toggle are added only in enterprise edition; the
     * validate item passes fix as true, so an empty mapping validates.
     */
    private void buildToolbar(Composite parent) {
        ActionToolBar toolBar = new ActionToolBar(parent);

        toolBar.addIconItem("refresh.png", "Refresh Fields",
                "Removes the fields cache and retrieves the Sobject field details", () -> refreshFields(true));
        toolBar.addSeparator();
        toolBar.addDataSearch(this::setSearchFilter);
        toolBar.addFieldsSearch(this::setQuickFilter);
        toolBar.addIconItem(null, "Auto Map",
                "Auto maps the fields from input to output based on various matching rules", this::autoMap);

        toolBar.addSeparator();
        toolBar.addNewItem("Add", "Adds new empty mapping row", () -> addRow());
        toolBar.addCloneItem("Duplicates selected mapping rows", () -> duplicateRow());
        if (LicenseGuard.instance.isEnterpriseEdition())
            toolBar.addEditItem("Edit", "Edits first selected mapping row", () -> openAdvancedEditor());
        toolBar.addDeleteItem(() -> deleteSelected());
        toolBar.addValidateItem(() -> {
            if (validateMapping(true))
                messageHandler.accept(StatusMessage.createInfo("Validated successfully"));
        });

        if (LicenseGuard.instance.isEnterpriseEdition()) {
            toolBar.addSeparator();
            // Saves the new flag so it survives restarts, then rebuilds the table with the other
            // column set using cached fields.
            toolBar.addIconItem(null, "Toggle Advanced Fields", "Toggles the advnaced fields", () -> {
                advancedView = !advancedView;
                Preferences.setBoolean("realfire.mappingEditor.advancedFieldsView", advancedView);
                refreshFields(false);
            });
        }

        toolBar.addSeparator();
    }

    private void setQuickFilter(String filterText) {
        table.filterColumns(filterText);
    }

    private void setSearchFilter(String filterText) {
        table.filterRows(filterText);
    }

    private DataTable<DataloadMappingEntry> createTable(Composite parent) {
        DatatableConfig<DataloadMappingEntry> conf = new DatatableConfig<>();
        // The name differs between the two views, so each column layout is configured under its
        // own name.
        conf.setName(getClass().getCanonicalName() + "-" + (advancedView ? "simple" : "advanced"));
        conf.setActionHandler(this::fillContextMenu);
        conf.setRowsListener(this::onEntriesChanged);
        conf.setHeaderVisible(true);
        conf.setLocked(true);
        conf.setResizeColumns(false);

        // The known input field names are offered as choices, but setOptionsOnly(false) also
        // accepts typed names not in the list.
        conf.addColumn("Input Field", ColumnType.text, 200, DataloadMappingEntry::getInput_field)
                .setEditValue(DataloadMappingEntry::getInput_field)
                .setValueSetter((e, v) -> e.setInput_field(TypeUtils.toString(v)))
                .setOptions(inputFields.stream().map(Field::getName).collect(Collectors.toList()))
                .setOptionsOnly(false).setEditable(true);
        if (advancedView) {
            // Shows the FieldType code; a blank edit falls back to the string code before
            // FieldType.fromCode is applied.
            conf.addColumn("Input Type", ColumnType.text, 100,
                    e -> e.getInput_type() == null ? null : e.getInput_type().getCode())
                    .setOptions(getFieldTypeCodes())
                    .setEditValue(e -> e.getInput_type() == null ? null : e.getInput_type().getCode())
                    .setValueSetter((e, v) -> e.setInput_type(FieldType.fromCode(Dtils.firstNotBlank(TypeUtils.toString(v), "string"))))
                    .setEditable(true);

            conf.addColumn("Input Formats", ColumnType.text, 100, DataloadMappingEntry::getInput_formats)
                    .setEditValue(DataloadMappingEntry::getInput_formats)
                    .setValueSetter((e, v) -> e.setInput_formats(TypeUtils.toString(v))).setEditable(true);

            // The formula columns are shown read-only in this table.
            conf.addColumn("Default Formula", ColumnType.text, 200, DataloadMappingEntry::getDefault_formula).setEditable(false);

            conf.addColumn("Transform Formula", ColumnType.text, 200, DataloadMappingEntry::getTransform_formula).setEditable(false);
        }

        conf.addColumn("Output Field", ColumnType.text, 200, DataloadMappingEntry::getOutput_field)
                .setEditValue(DataloadMappingEntry::getOutput_field)
                .setValueSetter((e, v) -> e.setOutput_field(TypeUtils.toString(v)))
                .setOptions(outputFields.stream().map(Field::getName).collect(Collectors.toList()))
                .setOptionsOnly(false).setEditable(true);
        if (advancedView) {
            conf.addColumn("Output Type", ColumnType.text, 100,
                    e -> e.getOutput_type() == null ? null : e.getOutput_type().getCode())
                    .setOptions(getFieldTypeCodes())
                    .setEditValue(e -> e.getOutput_type() == null ? null : e.getOutput_type().getCode())
                    .setValueSetter((e, v) -> e.setOutput_type(FieldType.fromCode(Dtils.firstNotBlank(TypeUtils.toString(v), "string"))))
                    .setEditable(true);

            conf.addColumn("Output Formats", ColumnType.text, 100, DataloadMappingEntry::getOutput_formats)
                    .setEditValue(DataloadMappingEntry::getOutput_formats)
                    .setValueSetter((e, v) -> e.setOutput_formats(TypeUtils.toString(v))).setEditable(true);
        }

        return new DataTable<>(parent, conf);
    }

    /**
     * Codes are sorted alphabetically for the type drop-downs.
     */
    private List<String> getFieldTypeCodes() {
        return Arrays.asList(FieldType.values()).stream().map(FieldType::getCode)
                .sorted().collect(Collectors.toList());
    }

    /**
     * Duplicate, Delete and the enterprise items appear only with a selection; the lookup item
     * also needs the first selected row's output field to be a known reference field, matched
     * without regard to case.
     */
    private void fillContextMenu(MenuBuilder mgr) {
        mgr.addContribution(new Separator());

        mgr.addAction(UiUtils.createAction("Add", () -> addRow()));
        if (table.hasSelection()) {
            mgr.addAction(UiUtils.createAction("Duplicate", () -> duplicateRow()));
            mgr.addContribution(new Separator());
            if (LicenseGuard.instance.isEnterpriseEdition()) {
                mgr.addAction(UiUtils.createAction("Edit Advanced Mapping", this::openAdvancedEditor));
                String outputField = table.getFirstRow().getOutput_field();
                if (Dtils.isNotBlank(outputField) && referenceFieldsByName.containsKey(outputField.toLowerCase()))
                    mgr.addAction(UiUtils.createAction("Edit Lookup Config", () -> editLookup(table.getFirstRow())));
                mgr.addContribution(new Separator());
            }
            mgr.addAction(UiUtils.createAction("Delete", () -> deleteSelected()));
        }
        mgr.addAction(UiUtils.createAction("Delete All", () -> deleteAll()));
    }

    /**
     * The license check runs before the dialog opens.
     */
    private void editLookup(DataloadMappingEntry entry) {
        LicenseGuard.instance.requireDataloadLookupConfig();

        LookupConfigDialog dlg = new LookupConfigDialog(UiUtils.getModalShell(),
                entry.getOutput_field(), entry.getValue_lookup(),
                sourceProvider.getConnection(), findReferencedSobject(entry));

        // Only a zero result from open stores the config; any other result leaves the entry
        // unchanged.
        if (!UiUtils.isZero(dlg.open())) return;

        entry.setValue_lookup(dlg.getConfig());
    }

    /**
     * Returns null without a connection; otherwise it needs the output field to exist on the
     * source object and have at least one reference target, and it uses the first target when
     * there are several.
     */
    private SobjectSummary findReferencedSobject(DataloadMappingEntry entry) {
        SalesforceConnection sf = sourceProvider.getConnection();
        if (sf == null) return null;

        return sf.getSobjectSummary((String) sf.getObjectDetails(sourceProvider.getObjectName())
                .getField(entry.getOutput_field()).getReferenceTo().get(0));
    }

    /**
     * SWT's checkSubclass normally rejects widget subclasses; the empty override allows this class
     * to extend a composite.
     */
    @Override
    protected void checkSubclass() {
    }

    /**
     * A null mapping is replaced by a new one, and the blank row is added to the given mapping
     * object itself, so the caller's mapping gains that entry.
     */
    public void setMapping(DataloadMapping mapping) {
        if (mapping == null) {
            mapping = new DataloadMapping();
        }
        // Always have one blank row
        if (mapping.getEntries().isEmpty()) mapping.addEntry(new DataloadMappingEntry());

        this.mapping = mapping;

        refreshTable();
    }

    private void onEntriesChanged(List<DataloadMappingEntry> entries) {

    }

    /**
     * Requires table to exist, so it can only run after createTable; the table receives the
     * mapping's entry list directly.
     */
    private void refreshTable() {
        table.setRows(mapping.getEntries());
        table.refresh();
    }
}
