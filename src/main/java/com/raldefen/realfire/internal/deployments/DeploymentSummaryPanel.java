/*
 * Summarises one deployment run with four coloured proportion bars, a matching label under each,
 * and a read-only text area across the full width. Because the grid has four columns and fills
 * cells in creation order, the bars form the first row and the labels the second. refresh repaints
 * all of these from the run; the constructor and setDeploymentRun both call it. buildSummaryText
 * assembles the longer text, which ends with the ten slowest tests when test details exist.
 */
package com.raldefen.realfire.internal.deployments;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.dataloader.common.model.Url;
import com.raldefen.realfire.internal.common.SourceEditor;
import com.raldefen.realfire.internal.common.widgets.BarColor;
import com.raldefen.realfire.internal.common.widgets.MarginDisposableComposite;
import com.raldefen.realfire.internal.common.widgets.ProportionBar;
import com.raldefen.realfire.internal.deployments.model.DeploymentRun;
import com.raldefen.realfire.internal.deployments.model.DeploymentStatus;
import com.raldefen.realfire.internal.ui.UiUtils;

import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class DeploymentSummaryPanel extends MarginDisposableComposite {
    private DeploymentRun deploymentRun;

    private Label statusLabel;
    private Label componentsLabel;
    private Label testsLabel;
    private Label coverageLabel;

    private ProportionBar statusBar;
    private ProportionBar componentsBar;
    private ProportionBar testsBar;
    private ProportionBar coverageBar;

    private SourceEditor summaryArea;

    public DeploymentSummaryPanel(Composite parent, DeploymentRun deploymentRun) {
        super(parent);
        this.deploymentRun = deploymentRun;

        // Four columns, one per bar, so the labels created afterwards wrap to a second row.
        this.setLayout(new GridLayout(4, false));

        statusBar = new ProportionBar(this, 250);
        componentsBar = new ProportionBar(this, 250);
        testsBar = new ProportionBar(this, 250);
        coverageBar = new ProportionBar(this, 250);

        // The labels are created after all four bars so each one lands under its bar.
        statusLabel = new Label(this, SWT.NONE);
        componentsLabel = new Label(this, SWT.NONE);
        testsLabel = new Label(this, SWT.NONE);
        coverageLabel = new Label(this, SWT.NONE);

        summaryArea = new SourceEditor(this, true, true, false);
        // Spans all four columns and takes the remaining space in both directions.
        summaryArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 4, 1));

        refresh();
    }

    public void setDeploymentRun(DeploymentRun deploymentRun) {
        this.deploymentRun = deploymentRun;

        refresh();
    }

    private void refresh() {
        // A null run leaves the bars, labels and text as they are.
        if (deploymentRun == null) {
            return;
        }

        // Colour and proportions follow status: an unfinished run uses purple, completed uses
        // green, error moves the full 100 from the second argument to the third, and any other
        // finished status uses orange.
        if (!deploymentRun.getStatus().isFinished()) {
            statusBar.setColors(BarColor.purple, BarColor.red);
            statusBar.setProportions(100, 100, 0);
        } else if (deploymentRun.getStatus() == DeploymentStatus.completed) {
            statusBar.setColors(BarColor.green, BarColor.red);
            statusBar.setProportions(100, 100, 0);
        } else if (deploymentRun.getStatus() == DeploymentStatus.error) {
            statusBar.setColors(BarColor.green, BarColor.red);
            statusBar.setProportions(100, 0, 100);
        }  else {
            statusBar.setColors(BarColor.orange, BarColor.red);
            statusBar.setProportions(100, 100, 0);
        }

        // A null or zero total uses a fixed 100/0/0 in place of the run's counts.
        if (Dtils.zeroIfNull(deploymentRun.getComponentsTotalCount()) == 0) {
            componentsBar.setProportions(100, 0, 0);
        } else {
            componentsBar.setProportions(deploymentRun.getComponentsTotalCount(),
                    deploymentRun.getComponentsCompletedCount(), deploymentRun.getComponentsErrorsCount());
        }

        if (Dtils.zeroIfNull(deploymentRun.getTestsTotalCount()) == 0) {
            testsBar.setProportions(100, 0, 0);
        } else {
            testsBar.setProportions(deploymentRun.getTestsTotalCount(),
                    deploymentRun.getTestsCompletedCount(), deploymentRun.getTestsErrorsCount());
        }

        // The coverage bar is all or nothing: any coverage error fills the third slot, otherwise
        // the second slot is full.
        if (Dtils.zeroIfNull(deploymentRun.getCoveragesTotalCount()) == 0) {
            coverageBar.setProportions(100, 0, 0);
        } else if (Dtils.zeroIfNull(deploymentRun.getCoveragesErrorsCount()) == 0) {
            coverageBar.setProportions(100, 100, 0);
        } else {
            coverageBar.setProportions(100, 0, 100);
        }

        statusLabel.setText("Status: " + deploymentRun.getStatus().getLabel());
        componentsLabel.setText("Components: " + deploymentRun.getComponentsLabel());
        testsLabel.setText("Tests: " + deploymentRun.getTestsLabel());
        coverageLabel.setText("Coverage: " + deploymentRun.getCoverageLabel());
        summaryArea.setText(buildSummaryText());

        // The label texts change length, so layout is redone to resize the labels.
        layout();
    }

    /**
     * Lines are joined with a blank line between them. The job name, error, source/target and
     * canceller lines appear only when their values are present.
     */
    private String buildSummaryText() {
        if (deploymentRun == null) {
            return null;
        }

        List<String> lines = new ArrayList<>();

        lines.add("Status: " + deploymentRun.getStatus().getLabel());
        lines.add("Operation: " + deploymentRun.getOperation().getUILabel());
        // With a deployment name the job reads "Name (id)"; otherwise it is just the id.
        if (Dtils.isNotBlank(deploymentRun.getDeployment().getName())) {
            lines.add("Job: " + deploymentRun.getDeployment().getName() + " ("
                    + deploymentRun.getSfdcDeploymentId() + ")");
        } else {
            lines.add("Job: " + deploymentRun.getSfdcDeploymentId());
        }

        if (Dtils.isNotBlank(deploymentRun.getMessage())) {
            lines.add("Error: " + deploymentRun.getMessage());
        }

        // Source and target are printed only when a source is set.
        if (deploymentRun.getDeployment().getSource() != null) {
            lines.add("Source/Target: " + sourceName() + " to " + Url.getSfdcConnectionName(deploymentRun.getDeployment().getTarget()));
        }

        lines.add("Deployed By: " + deploymentRun.getCreatedByName());
        if (Dtils.isNotBlank(deploymentRun.getCanceledByName())) {
            lines.add("Canceled By: " + deploymentRun.getCanceledByName());
        }

        // A running job shows only its start time; a finished one adds the end time and the
        // duration in seconds.
        if (deploymentRun.getEndTime() == null) {
            lines.add("Time: From " + UiUtils.formatDatetime(deploymentRun.getStartTime()));
        } else {
            lines.add("Time: From " + UiUtils.formatDatetime(deploymentRun.getStartTime()) + " - "
                + UiUtils.formatDatetime(deploymentRun.getEndTime()) + " ("
                + durationSeconds(deploymentRun) + " secs)");
        }

        lines.add("Components: " + deploymentRun.getComponentsLabel());
        lines.add("Tests: " + deploymentRun.getTestsLabel());
        lines.add("Coverage: " + deploymentRun.getCoverageLabel());

        if (deploymentRun.getDeployDetails() != null && !deploymentRun.getDeployDetails().getTests().isEmpty()) {
            // Tests are sorted by time in descending order and capped at ten, one per line as
            // Class.method (time); with fewer than ten tests, all are listed.
            String top10 = deploymentRun.getDeployDetails().getTests()
                .stream()
                .sorted(TypeUtils.compareReverse(r -> r.getTime()))
                .limit(10)
                .map(r -> r.getClassName() + "." + r.getMethod() + " (" + r.getTime() + ")")
                .collect(Collectors.joining("\n"));

            lines.add("Top 10 tests by time (ms):\n" + top10);
        }

        String message = Dtils.join(lines, "\n\n");

        // trim removes any whitespace left at either end of the joined block.
        return message.trim();
    }

    /**
     * When the source Url reports isSfdc its name is shown; otherwise its path is shown.
     */
    private String sourceName() {
        Url source = new Url(deploymentRun.getDeployment().getSource());
        return source.isSfdc() ? source.getName() : source.getPath();
    }

    /**
     * The caller only uses this after checking the end time. Math.abs keeps the result
     * non-negative, and the long seconds count is narrowed to int, so a start of 10:00:00 and an
     * end of 10:01:30 give 90.
     */
    private Integer durationSeconds(DeploymentRun deploymentRun) {
        if (deploymentRun.getEndTime() == null) {
            return null;
        }

        return ((int) Math.abs(ChronoUnit.SECONDS.between(deploymentRun.getStartTime(), deploymentRun.getEndTime())));
    }
}
