/*
 * Builds an HTML report describing the picked objects and shows it in an embedded browser, with a
 * toolbar to pick objects, reload and save. Picking objects or reloading runs buildReport in a
 * background job. That job loads cached object details, renders them with a Pebble template into a
 * single temp file, and then points the browser at that file on the UI thread. The temp file is
 * shared state: each refresh overwrites it and saveReport copies it. The generated flag records
 * that a build has completed, and saving is refused until it is set.
 */
package com.raldefen.realfire.internal.reports.objectsfieldshtml;

import com.raldefen.common.core.exception.SystemException;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.widgets.ActionToolBar;
import com.raldefen.realfire.internal.common.widgets.BrowserComposite;
import com.raldefen.realfire.internal.common.widgets.objectpicker.ObjectPickerOptions;
import com.raldefen.realfire.internal.connection.ConnectionPanel;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.SobjectSummary;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.internal.reports.objectsfieldshtml.model.ObjectDetailsReport;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.internal.workspace.WorkspaceManager;
import com.mitchellbosecke.pebble.PebbleEngine;
import com.mitchellbosecke.pebble.template.PebbleTemplate;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.eclipse.swt.widgets.Composite;

public class ObjectsFieldsReportView extends ConnectionPanel {
    private SalesforceConnection connection;
    private ActionToolBar toolBar;
    private List<SobjectSummary> selectedObjects = new ArrayList<>();
    private BrowserComposite htmlBrowser;
    private File reportFile;

    private boolean generated;


    public ObjectsFieldsReportView(Composite parent, SalesforceConnection connection) {
        super(parent, connection);
        this.connection = connection;
        // One temp file per view, reused by every refresh and by saveReport.
        this.reportFile = WorkspaceManager.instance.createTempFile("objectsfields-report", ".html");

        createToolbar(this);
        createHtmlBrowser(this);
    }

    private void createHtmlBrowser(Composite parent) {
        htmlBrowser = new BrowserComposite(parent, false);
    }

    private void createToolbar(Composite c) {
        toolBar = new ActionToolBar(c);
        toolBar.addObjectPicker(connection, new ObjectPickerOptions(), () -> selectedObjects, this::setSelectedObjects);
        toolBar.addReloadItem(() -> refreshReport(true));
        toolBar.addSeparator();
        toolBar.addSaveItem(this::saveReport);
    }

    private void saveReport() {
        if (!generated) {
            UiUtils.showError("Select Objects", "Please select objects to generate the report for.");
            return;
        }
        String target = UiUtils.chooseSaveFile(connection.getName() + "-objectsfields-report.html", "html");
        // A blank target ends the save without copying anything.
        if (Dtils.isBlank(target)) {
            return;
        }

        try {
            // Copies the last rendered file, so the saved report matches what the browser shows;
            // an I/O failure is rethrown unchecked.
            FileUtils.copyFile(reportFile, new File(target));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        UiUtils.openFileOrEditor(target);
    }

    private void setSelectedObjects(List<SobjectSummary> objects) {
        this.selectedObjects = objects;
        refreshReport(false);
    }

    private void refreshReport(boolean force) {
        UiUtils.runWithProgress(this, "Refreshing Report...", (it) -> {
            buildReport();
            generated = true;
            UiUtils.runOnUiThread(()->{
                htmlBrowser.setUrl(reportFile.getAbsolutePath());
            });
        });
    }

    public void buildReport() {
        List<String> errors = new ArrayList<>();
        ObjectDetailsReport report = new ObjectDetailsReport();

        // A failure on one object is recorded and the loop goes on, so the report still lists the
        // objects that did load.
        selectedObjects.forEach(it -> {
            try {
                SobjectDetails details = connection.getCachedObjectDetails(it.getName());
                // The record count from the summary replaces the details' count only when it is
                // positive.
                if (it.getRecordCount() > 0) {
                    details.setRecordCount(it.getRecordCount());
                }
                report.addSobject(details);
            } catch (Exception e) {
                errors.add(e.toString());
            }
        });

        // Sorted by label ignoring case, so "account" comes before "Contact".
        report.getSobjects().sort((a, b) -> a.getLabel().compareToIgnoreCase(b.getLabel()));
        report.setUsername(connection.getSession().getUsername());
        report.setOrgName(connection.getSession().getOrgName());

        writeReport(report, reportFile);
        if (!errors.isEmpty()) {
            // buildReport runs inside the progress job, so the error dialog is posted to the UI
            // thread, with one line per failed object.
            UiUtils.runOnUiThread(() -> UiUtils.showError("Report Errors", String.join("\n", errors)));
        }
    }

    private void writeReport(ObjectDetailsReport report, File target) {
        try {
            PebbleEngine engine = new PebbleEngine.Builder().build();
            PebbleTemplate temp = engine
                    .getTemplate("com/raldefen/realfire/internal/reports/objectsfieldshtml/object-report-template-min.html");
            // The template receives exactly these four names: sobjects, createdAt, username and
            // orgName.
            Map<String, Object> context = Dtils.mapOf("sobjects", report.getSobjects(), "createdAt",
                    report.getCreatedAt(), "username", report.getUsername(), "orgName",
                    report.getOrgName());
            // The report is rendered fully into memory first, so the file is written in one call
            // after evaluation succeeds.
            StringWriter w = new StringWriter();
            temp.evaluate(w, context);
            Dtils.writeFile(target, w.toString());
        } catch (Exception e) {
            // Template and write failures are wrapped in SystemException, which ends the build
            // before generated is set.
            throw new SystemException(e);
        }
    }

}
