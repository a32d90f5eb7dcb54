/*
 * Shows per-class code coverage results of a deployment run in a filterable table above a
 * read-only pane that describes the selected rows. Construction builds the filter bar, then a 3:1
 * sash with the table and the pane, then loads rows from the run's deploy details. In the Status
 * column a row counts as Success when its message is blank and as Warning otherwise. The % Covered
 * column and the pane text both take their figure from coveragePercent.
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
import com.raldefen.realfire.internal.deployments.model.DeployResultCoverage;
import com.raldefen.realfire.internal.deployments.model.DeploymentRun;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.ui.UIResources;

import java.util.ArrayList;
import java.util.stream.Collectors;

import org.eclipse.swt.widgets.Composite;

public class CoveragesResultPanel extends MarginDisposableComposite {
    private DeploymentRun deploymentRun;
    private ActionToolBar filterBar;
    private DatatableViewer<DeployResultCoverage> coveragesTable;
    private SourceEditor messageArea;

    public CoveragesResultPanel(Composite parent, DeploymentRun deploymentRun) {
        super(parent);
        this.deploymentRun = deploymentRun;

        createFilter();
        GridSashForm sash = new GridSashForm(this);

        createTable(sash);
        createMessageArea(sash);
        sash.setWeights(3, 1);

        refreshRows();
    }

    private void createMessageArea(GridSashForm sash) {
        messageArea = new SourceEditor(sash, true, true, false);
    }

    private void createTable(GridSashForm sash) {
        DatatableConfig<DeployResultCoverage> options = new DatatableConfig<>();

        options.setResizable(false);
        options.setName(getClass().getCanonicalName());
        // Table status messages go to the blank status label that createFilter added.
        options.setMessageSink(msg -> this.filterBar.setStatusMessage(msg));
        // Whenever the table calls this listener, the pane is rebuilt from the selected rows.
        options.setAfterRowsListener(rows -> {
            updateMessage();
        });

        options.setItemLabel("Coverages");

        // Any non-blank message shows Warning, whatever the coverage figure; a blank or null
        // message shows Success.
        options.addColumnWithImage("Status", ColumnType.text, 100, r -> Dtils.isBlank(r.getMessage()) ? "Success" : "Warning", r -> {
            return Dtils.isBlank(r.getMessage()) ? UIResources.getImage("status_success.png") : UIResources.getImage("status_warning.png");
        });

        options.addColumn("Class", ColumnType.text, 200, r -> r.getName());
        options.addColumn("% Covered", ColumnType.percent, 75, r -> coveragePercent(r));
        options.addColumn("Message", ColumnType.text, 300, r -> r.getMessage());
        options.addColumn("Namespace", ColumnType.text, 300, r -> r.getNamespace());

        coveragesTable = new DatatableViewer<>(sash, options);
    }

    /**
     * Returns covered locations as a percentage of all locations: 20 total with 5 not covered
     * gives (20 - 5) / 20.0 * 100 = 75.0. The double cast keeps the division from truncating to 0,
     * and a zero total returns 0 instead of dividing by zero.
     */
    private double coveragePercent(DeployResultCoverage r) {
        if(r.getLocationsTotalCount() == 0) {
        return 0;
    }


        return (r.getLocationsTotalCount() - r.getLocationsNotCoveredCount())
                / ((double) r.getLocationsTotalCount())*100;
    }

    /**
     * One block per selected row, separated by a dashed line; an empty selection yields an empty
     * string.
     */
    private void updateMessage() {
        messageArea.setText(coveragesTable.getSelectedItems().stream()
                .map(c -> describeCoverage(c))
                .collect(Collectors.joining("\n------------------------------------------------\n")));
    }

    /**
     * Gives the name, the percentage formatted by UiUtils.formatDouble and the message, with a
     * null name or message rendered as empty text.
     */
    private String describeCoverage(DeployResultCoverage c) {
        return new StringBuilder().append(Dtils.emptyIfNull(c.getName()))
                .append(": Coverage: ")
                .append(UiUtils.formatDouble(coveragePercent(c)))
                .append("%, Message: ")
                .append(Dtils.emptyIfNull(c.getMessage()))
                .toString().trim();
    }

    private void createFilter() {
        filterBar = new ActionToolBar(this);

        filterBar.addDataSearch(text -> coveragesTable.setFilterText(text));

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
            coveragesTable.setItems(new ArrayList<>());
        } else {
            coveragesTable
                    .setItems(deploymentRun.getDeployDetails().getCoverages());
            coveragesTable
                .setItems(deploymentRun.getDeployDetails().getCoverages()
                            .stream()
                            .sorted(TypeUtils.compare(c -> {
                                // Rows with a null message get "Success-", other rows get
                                // "Error-", and "Error-" sorts first; within each group rows order
                                // by class name.
                                return (c.getMessage()  == null ? "Success" : "Error") + "-" + c.getName();
                            }))
                            .collect(Collectors.toList()));
        }
    }

    /**
     * Replaces the run and reloads rows; null leaves the current rows in place.
     */
    public void setDeploymentRun(DeploymentRun deploymentRun) {
        this.deploymentRun = deploymentRun;
        refreshRows();
    }

}
