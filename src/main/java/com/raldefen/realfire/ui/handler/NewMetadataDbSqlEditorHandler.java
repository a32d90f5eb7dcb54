/*
 * Opens the metadata DB SQL editor on the file that UiUtils.getMetadataDbFile returns for the
 * given starter SQL, but only in the enterprise edition. The starter text holds commented sample
 * queries. They list tables and columns through information_schema, then read the object, field,
 * picklist value, child field and metadata tables, either across all connections or filtered by
 * the conn column. Once the editor is open, an event reports that the editor files changed.
 */
package com.raldefen.realfire.ui.handler;

import com.raldefen.realfire.internal.events.EventService;
import com.raldefen.realfire.internal.events.EventType;
import com.raldefen.realfire.internal.license.check.LicenseGuard;
import com.raldefen.realfire.internal.license.check.LicenseLimitException;
import com.raldefen.realfire.internal.ui.UiUtils;

import org.eclipse.ui.ide.FileStoreEditorInput;

public class NewMetadataDbSqlEditorHandler extends RfeHandler {

    @Override
    public void execute(RfeExecutionEvent event) {
        // Any edition other than enterprise gets a LicenseLimitException, so nothing below runs.
        if (!LicenseGuard.instance.isEnterpriseEdition()) {
            throw new LicenseLimitException("Schema DB feature is available in Professional+ Editions");
        }

        FileStoreEditorInput input = new FileStoreEditorInput(UiUtils.getMetadataDbFile(
                "-- Shows the list of Realfire tables\n" +
                        "select table_name from information_schema.tables where table_schema = 'REALFIRE' order by table_name;\n" +
                        "\n" +
                        "-- Shows the list of all columns for a table\n" +
                        "select table_name, column_name from information_schema.columns where table_schema = 'REALFIRE' and table_name = 'OBJECT' order by table_name, column_name;\n"
                        +
                        "\n" +
                        "-- Selects objects across all connections\n" +
                        "select * from object;\n" +
                        "\n" +
                        "-- Selects objects for a connection\n" +
                        "select * from object where conn = 'dev1';\n" +
                        "\n" +
                        "-- Selects fields across all connections\n" +
                        "select * from field;\n" +
                        "\n" +
                        "-- Selects fields for a connection and an object\n" +
                        "select * from field where conn = 'dev1' and object = 'Account';\n" +
                        "\n" +
                        "-- Selects picklists\n" +
                        "select * from picklistvalue;\n" +
                        "\n" +
                        "-- Select child fields\n" +
                        "select * from childfield;\n" +
                        "\n" +
                        "-- Select metadata components\n" +
                        "select * from metadata;\n"));
        UiUtils.openEditor2("com.raldefen.realfire.ui.editor.metadatadb.MetadataDbEditor", input);

        // Fired after the editor opens, as the Apex editor handler does.
        EventService.instance.fire(EventType.EditorFiles_Updated);
    }

}
