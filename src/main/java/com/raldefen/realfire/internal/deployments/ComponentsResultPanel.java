/*
 * Shows the per-component results of a deployment run as a filterable table above a read-only text
 * pane that describes whichever rows are selected. The constructor builds the filter bar first,
 * then a sash holding the table and the pane, and finally loads rows. The filter and status
 * callbacks reach the table and the bar through fields, so they only work once both fields are
 * assigned. Rows come from the run's deploy details, sorted so failures precede successes, and
 * setDeploymentRun swaps the run and reloads them.
 */
package com.raldefen.realfire.internal.deployments;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.SourceEditor;
import com.raldefen.realfire.internal.common.datatable.ColumnType;
import com.raldefen.realfire.internal.common.datatable.DatatableConfig;
import com.raldefen.realfire.internal.common.datatable.DatatableViewer;
import com.raldefen.realfire.internal.common.widgets.ActionToolBar;
import com.raldefen.realfire.internal.common.widgets.GridSashForm;
import com.raldefen.realfire.internal.common.widgets.MarginDisposableComposite;
import com.raldefen.realfire.internal.deployments.model.DeployResultComponent;
import com.raldefen.realfire.internal.deployments.model.DeploymentRun;
import com.raldefen.realfire.ui.UIResources;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.swt.widgets.Composite;

public class ComponentsResultPanel extends MarginDisposableComposite {
    private DeploymentRun deploymentRun;
    private ActionToolBar filterBar;
    private DatatableViewer<DeployResultComponent> componentsTable;
    private SourceEditor messageArea;

    public ComponentsResultPanel(Composite parent, DeploymentRun deploymentRun) {
        super(parent);
        this.deploymentRun = deploymentRun;

        // The filter bar is created first so it precedes the sash among this composite's children;
        // its search callback only touches componentsTable when the user types, by which time
        // createTable has assigned it.
        createFilter();
        GridSashForm sash = new GridSashForm(this);

        createTable(sash);
        createMessageArea(sash);
        // The table gets three quarters of the sash and the message pane one quarter.
        sash.setWeights(3, 1);

        // With a null run this returns at once, leaving the table empty until setDeploymentRun
        // supplies one.
        refreshRows();
    }

    private void createMessageArea(GridSashForm sash) {
        messageArea = new SourceEditor(sash, true, true, false);
    }

    private void createTable(GridSashForm sash) {
        DatatableConfig<DeployResultComponent> options = new DatatableConfig<>();

        options.setResizable(false);
        options.setName(getClass().getCanonicalName());
        // Table status messages go to the blank status label that createFilter added to the filter
        // bar.
        options.setMessageSink(msg -> this.filterBar.setStatusMessage(msg));
        // Whenever the table calls this listener, the message pane is rebuilt from the current
        // selection.
        options.setAfterRowsListener(rows -> {
            updateMessage();
        });

        options.setItemLabel("Components");

        // Status depends only on isSuccess: true shows Success with the success icon, false shows
        // Error with the error icon.
        options.addColumnWithImage("Status", ColumnType.text, 100, r -> r.isSuccess() ? "Success" : "Error", r -> {
            return r.isSuccess() ? UIResources.getImage("status_success.png")
                    : UIResources.getImage("status_error2.png");
        });
        options.addColumn("Component Type", ColumnType.text, 125, r -> r.getComponentType());
        options.addColumn("Full Name", ColumnType.text, 200, r -> r.getFullName());
        options.addColumn("Problem", ColumnType.text, 200, r -> problemText(r));
        options.addColumn("File Name", ColumnType.text, 200, r -> r.getFileName());
        options.addColumn("Location", ColumnType.text, 50,
                r -> r.getLineNumber() + ":" + r.getColumnNumber());

        options.addColumn("Created", ColumnType.boolean_, 50, r -> r.isCreated());
        options.addColumn("Updated", ColumnType.boolean_, 50, r -> r.isChanged());
        options.addColumn("Deleted", ColumnType.boolean_, 50, r -> r.isDeleted());

        componentsTable = new DatatableViewer<>(sash, options);
    }

    /**
     * Joins the problem type and the problem text with ": " and skips blank parts, so type T and
     * text P give "T: P", while a type alone gives just T.
     */
    private String problemText(DeployResultComponent r) {
        List<String> problems = new ArrayList<>();

        if (Dtils.isNotBlank(r.getProblemType())) {
            problems.add(r.getProblemType());
        }

        if (Dtils.isNotBlank(r.getProblem())) {
            problems.add(r.getProblem());
        }

        return Dtils.join(problems, ": ");
    }

    /**
     * Each selected row becomes one block, and the blocks are separated by a dashed line; with
     * nothing selected the joined result is an empty string, which clears the pane.
     */
    private void updateMessage() {
        messageArea.setText(componentsTable.getSelectedItems().stream()
                .map(c -> describeComponent(c))
                .collect(Collectors.joining("\n------------------------------------------------\n")));
    }

    /**
     * Produces "type:fullName/fileName (line:column)" with the problem on the next line; trim
     * drops the trailing newline when the problem is null or empty, and other null getters append
     * as "null".
     */
    private String describeComponent(DeployResultComponent c) {
        return new StringBuilder().append(c.getComponentType())
                .append(":")
                .append(c.getFullName())
                .append("/")
                .append(c.getFileName())
                .append(" (")
                .append(c.getLineNumber())
                .append(":")
                .append(c.getColumnNumber())
                .append(")\n")
                .append(Dtils.emptyIfNull(c.getProblem()))
                .toString().trim();
    }

    private void createFilter() {
        filterBar = new ActionToolBar(this);

        // Typed search text is passed straight to the table's filter.
        filterBar.addDataSearch(text -> componentsTable.setFilterText(text));

        filterBar.addSeparator();
        filterBar.addBlankStatusLabel();
    }

    private void refreshRows() {
        if (deploymentRun == null) {
            return;
        }

        // A run without deploy details clears the table rather than keeping rows from an earlier
        // run.
        if (deploymentRun.getDeployDetails() == null) {
            componentsTable.setItems(new ArrayList<>());
        } else {
            componentsTable
                    .setItems(deploymentRun.getDeployDetails().getComponents()
                            .stream()
                            .sorted(TypeUtils.compare(c -> {
                                // The sort key is status then name, so "Error-Account" sorts
                                // before "Success-Account" because 'E' < 'S': failures come first,
                                // each group ordered by full name.
                                return (c.isSuccess() ? "Success" : "Error") + "-" + c.getFullName();
                            }))
                            .collect(Collectors.toList()));
        }
    }

    /**
     * Replaces the run and reloads rows; passing null leaves the current rows in place.
     */
    public void setDeploymentRun(DeploymentRun deploymentRun) {
        this.deploymentRun = deploymentRun;
        refreshRows();
    }

}
