/*
 * Shows per-object limits from the EntityLimit query as a table, with a used-percentage threshold
 * and a text search. The selected objects come either from a fixed object name or from a toolbar
 * picker. refreshLimits queries each object in a background job, turns each record into an entry,
 * sorts the entries and hands them to applyUsedFilter on the UI thread; applyUsedFilter is the one
 * place the viewer receives items. entries holds the full unfiltered set shared by refresh and
 * filter, and nothing loads until execute is first called.
 */
package com.raldefen.realfire.internal.reports.objectlimits;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.Executable;
import com.raldefen.realfire.internal.common.datatable.ColumnType;
import com.raldefen.realfire.internal.common.datatable.DatatableConfig;
import com.raldefen.realfire.internal.common.datatable.DatatableViewer;
import com.raldefen.realfire.internal.common.widgets.ActionToolBar;
import com.raldefen.realfire.internal.common.widgets.MarginDisposableComposite;
import com.raldefen.realfire.internal.common.widgets.objectpicker.ObjectPickerOptions;
import com.raldefen.realfire.internal.connection.ConnectionPanel;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.SobjectSummary;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecord;
import com.raldefen.realfire.internal.reports.objectlimits.model.ObjectLimitsEntry;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.ui.UIResources;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.swt.widgets.Composite;

public class ObjectLimitsWidget extends MarginDisposableComposite implements Executable {
    private SalesforceConnection connection;
    private ActionToolBar toolBar;
    private DatatableViewer<ObjectLimitsEntry> viewer;

    private List<SobjectSummary> selectedObjects;
    private List<ObjectLimitsEntry> entries = new ArrayList<>();
    /**
     * True when built for a named object; the object picker and the Object column are then left
     * out.
     */
    private boolean singleObjectMode;
    private boolean loaded;


    public ObjectLimitsWidget(Composite parent, SalesforceConnection conn, String object,
                              boolean showConnectionPanel) {
        super(parent);
        this.connection = conn;
        // A blank name starts with an empty selection, so the table stays empty until objects are
        // picked.
        selectedObjects = Dtils.isBlank(object)
                ? new ArrayList<>() : Dtils.listOf(conn.getSobjectSummary(object));
        singleObjectMode = Dtils.isNotBlank(object);
        // The toolbar is created before the table so it sits above it in c, and toolBar is set
        // before the table's message sink can use it.
        Composite c = showConnectionPanel
                ? new ConnectionPanel(this, conn) : this;
        createToolbar(c);
        createTable(c);
    }

    private void createTable(Composite container) {
        DatatableConfig<ObjectLimitsEntry> config = new DatatableConfig<>();
        config.setResizable(false);
        config.setName(getClass().getCanonicalName());
        config.setMessageSink(msg -> toolBar.setStatusMessage(msg));
        config.setItemLabel("Limits");
        // Rows up to 50% used get no colour, rows over 50 and up to 75 get the first colour, and
        // rows above 75 get the second; a row at 60% is tinted with the first.
        config.setBackgroundColor(
                it -> it.getUsedPercentage() <= 50 ? null :
                        (it.getUsedPercentage() <= 75 ? UIResources.getColor("#fffde1") : UIResources.getColor("#fceced")));
        if (!singleObjectMode) {
            config.addColumn("Object", ColumnType.text, 200, it -> it.getObject().getUILabel());
        }
        config.addColumn("Limit", ColumnType.text, 350, it -> it.getLabel());
        config.addColumn("Used %", ColumnType.percent, 75, it -> it.getUsedPercentage());
        config.addColumn("Max", ColumnType.number, 75, it -> it.getMax());
        config.addColumn("Used", ColumnType.number, 75, it -> it.getUsed());
        config.addColumn("Remaining", ColumnType.number, 75, it -> it.getRemaining());
        viewer = new DatatableViewer<>(container, config);
    }

    private void createToolbar(Composite c) {
        toolBar = new ActionToolBar(c);
        if (!singleObjectMode) {
            toolBar.addObjectPicker(connection, new ObjectPickerOptions(), () -> selectedObjects, this::setSelectedObjects);
        }
        toolBar.addReloadItem(this::refreshLimits);
        toolBar.addSeparator();
        toolBar.addDataSearch(it -> applyUsedFilter());
        toolBar.addTextField("used", "Used % >", "Shows the records with used percentage greater than specified value",
                it -> applyUsedFilter());
        toolBar.addSeparator();
        toolBar.addBlankStatusLabel();
    }

    private void applyUsedFilter() {
        // An empty or unparsable threshold falls back to 0.0, which keeps every row. With 80, a
        // row at exactly 80% stays, because the test is >=.
        double used = Dtils.parseDouble(toolBar.getText("used"), 0.0);
        viewer.setItems(entries.stream().filter(it -> it.getUsedPercentage() >= used).collect(Collectors.toList()));
        viewer.setFilterText(toolBar.getDataText());
    }

    private void setSelectedObjects(List<SobjectSummary> objects) {
        selectedObjects = objects;
        refreshLimits();
    }

    private void refreshLimits() {
        // With no objects to query, the old rows are cleared and the table redrawn instead of
        // starting a job.
        if (selectedObjects.isEmpty()) {
            entries.clear();
            applyUsedFilter();
            return;
        }
        UiUtils.runWithProgress(this, "Refreshing Limits", monitor -> {
            // A new list is built for this run, so rows from the previous selection are dropped.
            entries = new ArrayList<>();
            for (SobjectSummary summary : selectedObjects) {
                String qry = "select Label, Max, Remaining, Type from EntityLimit where EntityDefinition.QualifiedApiName = '" +
                        summary.getName() + "'";
                connection.queryAllSoql(qry, monitor).getRecords().forEach(it -> entries.add(toEntry(summary, it)));
            }
            // Sorted by object label, then limit label, joined with "-", so the rows of one object
            // stay together.
            Collections.sort(entries, TypeUtils.compare(it -> it.getObject().getUILabel() + "-" + it.getLabel()));
            // The job runs off the UI thread, so the table update is posted back to it.
            UiUtils.runOnUiThread(() -> {
                applyUsedFilter();
            });
        });
    }

    private ObjectLimitsEntry toEntry(SobjectSummary object, SfdcRecord rec) {
        var entry = new ObjectLimitsEntry();
        entry.setObject(object);
        entry.setLabel(rec.getString("Label"));
        entry.setMax(rec.getInteger("Max"));
        entry.setRemaining(rec.getInteger("Remaining"));
        // Used is derived from Max and Remaining, and the percentage expression reduces to Used /
        // Max × 100: Max 500 and Remaining 400 give Used 100 and 20%. With Max 0 the double
        // division gives NaN or infinity rather than an exception.
        entry.setUsed(entry.getMax() - entry.getRemaining());
        entry.setUsedPercentage((entry.getMax()- (entry.getMax() - entry.getUsed())) / (double) entry.getMax() * 100.0);
        return entry;
    }

    @Override
    public void execute() {
        // Loads only on the first execute; later reloads go through the toolbar's reload item.
        if (loaded) {
            return;
        }
        loaded = true;
        refreshLimits();
    }
}
