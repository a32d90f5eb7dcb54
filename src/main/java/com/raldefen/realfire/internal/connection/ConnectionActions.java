/*
 * Static UI entry points for one connection: deleting it after a confirmation question, running a
 * caller's action once the connection editor dialog is confirmed, and building a text summary of
 * one record. Each method returns at once when the connection is null. Deletion disconnects first,
 * then removes the connection through ConnectionService under a progress display, and only then
 * queues the caller's callback on the UI thread.
 */
package com.raldefen.realfire.internal.connection;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.license.check.LicenseGuard;
import com.raldefen.realfire.internal.recordpreview.model.RecordPreview;
import com.raldefen.realfire.internal.ui.UiUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.NullProgressMonitor;

public class ConnectionActions {
    public static void deleteConnection(SalesforceConnection connection, Runnable onDeleted) {
        if (connection == null) {
            return;
        }

        boolean yes = UiUtils.askQuestion("Delete Connection?",
                "You are deleting connection [" + connection.getName() + "].\n\n" +
                        "On deletion, connection would be disconnected, removed from Explorer and cached data like debug logs etc., " +
                        "related to connection would be deleted.\n\nAre you sure you want to delete the connection?");

        if (yes) {
            // Only a live session is disconnected; an already disconnected connection goes
            // straight to removal.
            if (connection.isConnected()) {
                connection.disconnect();
            }
            // Removal runs synchronously under the progress display, so onDeleted is queued only
            // after the connection, its project and its saved state are gone.
            UiUtils.runWithProgress("Deleting connection " + connection.getName(), -1, (monitor -> ConnectionService.instance.removeConnection(connection, monitor)));
            UiUtils.runOnUiThread(onDeleted);
        }
    }

    public static void confirmThenRun(SalesforceConnection connection, Runnable action) {
        if (connection == null) {
            return;
        }

        ConnectionEditorDialog dialog = new ConnectionEditorDialog(UiUtils.getModalShell());
        // The action runs only when the dialog's return code passes UiUtils.isZero; any other
        // close leaves the action unrun.
        int clicked = dialog.open2(connection.getConfig());
        if (UiUtils.isZero(clicked)) {
            UiUtils.runOnUiThread(action);
        }
    }

    /**
     * Returns null when the license guard restricts it, the connection is null, or tabId is blank
     * or not a Salesforce id. Otherwise it loads a preview for that one id and joins its non-null
     * fields as "field: value" lines sorted by field name. For example, values {Name=Acme,
     * Industry=Tech, Phone=null} give "Industry: Tech" then "Name: Acme" on separate lines.
     */
    public static String getRecordSummary(SalesforceConnection connection, String tabId) {
        if (LicenseGuard.instance.isPackageXmlRestricted() ||
                connection == null || Dtils.isBlank(tabId ) || !UiUtils.isSalesforceId(tabId)) {
            return null;
        }

        List<RecordPreview> recordPreview = connection.getCompareManager().loadPreviews(Dtils.listOf(tabId), false, new NullProgressMonitor());
        // No preview for the id gives null rather than an empty string.
        if (recordPreview.isEmpty())
            return null;
        else {
            // Only the first preview is used, since a single id was requested.
            RecordPreview p = recordPreview.get(0);
            List<String> fieldNames = p.getValues().keySet().stream()
                    .sorted()
                    .collect(Collectors.toList());

            List<String> data = new ArrayList<>();

            for (String field : fieldNames) {
                Object value = p.getValue(field);
                if (value != null) {
                    data.add(field + ": " + value);
                }
            }
            return Dtils.join(data, "\n");
        }
    }
}
