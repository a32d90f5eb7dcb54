/*
 * Rebuilds a local database of connections, sObject descriptions and metadata listings from JSON
 * files kept in the workspace. refresh decides whether a rebuild is needed. rebuild deletes the db
 * directory, re-initializes LocalDatabase and inserts one batch per table through insertRecords.
 * insertRecords turns bean properties into Records using the column lists from TableDefinitions.
 * The initialized flag is shared by refresh, rebuild and invalidate, and it decides whether the
 * next refresh rebuilds.
 */
package com.raldefen.realfire.internal.metadatadb;

import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.model.FieldType;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.internal.connection.ConnectionService;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.metadata.model.MetadataList;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectField;
import com.raldefen.realfire.internal.metadatadb.model.Record;
import com.raldefen.realfire.internal.workspace.WorkspaceManager;

import java.beans.PropertyDescriptor;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;

public class MetadataDatabase {

    /**
     * The single shared instance; the private constructor keeps other code from creating more.
     */
    public static MetadataDatabase instance = new MetadataDatabase();

    private boolean initialized;

    private MetadataDatabase() {

    }

    /**
     * Rebuilds when forced, when LocalDatabase reports no database, or when the database has not
     * been initialized or was invalidated; otherwise it returns without touching the database.
     */
    public void refresh(boolean forceRefresh, IProgressMonitor monitor) {

        if (forceRefresh || !LocalDatabase.instance.databaseExists() || !initialized) {
            rebuild(monitor);
        }
    }

    private void rebuild(IProgressMonitor monitor) {
        // The database is shut down before its directory is deleted and is initialized only
        // afterwards, so each rebuild starts from an empty store rather than adding to old rows.
        LocalDatabase.instance.shutdown();
        WorkspaceManager workspaceManager = WorkspaceManager.instance;

        Dtils.deleteDirQuietly(new File(workspaceManager.getCommonDir() + "/db"));

        LocalDatabase.instance.initialize(monitor);

        // Add connections

        insertRecords(TableDefinitions.createConnectionTable(),
                ConnectionService.instance.getConnections().stream().map(conn -> conn.getConfig()).collect(Collectors.toList()), null);

        // For each connection, object rows go in first. Then each object gets its fields, child
        // relationships and picklist values, and metadata listings come last. Every row carries
        // the connection name under conn from the mainData map.
        for (SalesforceConnection connection: ConnectionService.instance.getConnections()) {
            monitor.setTaskName("Initializing DB for Connection: " + connection.getName() + "...");

            // Each file in the connection's sObject details directory is read as SobjectDetails;
            // empty results become null and are filtered out.
            List<SobjectDetails> sobjectDetails =
                    Dtils.listFiles(new File(workspaceManager.getSobjectsDetailsDir(connection))).stream()
                    .map( file -> JsonMapper.INSTANCE.readFile(file, SobjectDetails.class).orElse(null))
                    .filter(Objects::nonNull).collect(Collectors.toList());

            if ( !sobjectDetails.isEmpty()) {
                insertRecords(TableDefinitions.createObjectTable(),
                        sobjectDetails, Dtils.mapOf("conn", connection.getName())
                );

                for (SobjectDetails details : sobjectDetails) {

                    monitor.setTaskName("Initializing DB for Connection: " + connection.getName() + ", Object: " + details.getName() + "...");

                    insertRecords(TableDefinitions.createFieldTable(),
                            details.getFields(), Dtils.mapOf("conn", connection.getName(), "object", details.getName())
                    );

                    insertRecords(TableDefinitions.createChildFieldTable(),
                            details.getChildRelationships(), Dtils.mapOf("conn", connection.getName(), "object", details.getName())
                    );


                    for (SobjectField field : details.getFields()) {
                        if (!field.getPicklistValues().isEmpty()) {
                            insertRecords(TableDefinitions.createPicklistValueTable(),
                                    field.getPicklistValues(), Dtils.mapOf("conn", connection.getName(), "object",
                                            details.getName(), "field", field.getName())
                            );
                        }
                    }



                }

            }

            loadMetadata(connection, monitor);

        }

        // Set only after every connection has loaded; if anything above throws, the flag stays
        // false and the next refresh rebuilds again.
        this.initialized = true;
    }

    private void loadMetadata(SalesforceConnection connection, IProgressMonitor monitor) {
        // Each read goes through Dtils.tryOf and orElse(null), so a file that yields nothing
        // becomes null and is filtered out; the file path is printed to standard output first.
        List<MetadataList> metadataList =
                Dtils.listFiles(new File(WorkspaceManager.instance.getMetadataListDir(connection)))
                        .stream()
                        .map(file -> {
                            System.out.println("Reading file " + file);
                            return Dtils.tryOf(() -> JsonMapper.INSTANCE.readFile(file, MetadataList.class).orElse(null)).orElse(null);
                        })
                        .filter(Objects::nonNull).collect(Collectors.toList());


        for (MetadataList list : metadataList ) {
            monitor.setTaskName("Initializing DB for Connection: " + connection.getName() + ", Metadata Type: " + list.getType() + "...");

            insertRecords(TableDefinitions.createMetadataTable(), list.getComponents(),
                    Dtils.mapOf("conn", connection.getName()));
        }
    }

    /**
     * Builds one Record per data object. The mainData entries are copied in first, then each
     * column with a property name is read from the bean and stored under its column name. Columns
     * built with a null property name, such as conn, are passed over, so their value must come
     * from mainData under the same key. A null or empty list returns before touching the database.
     */
    private void insertRecords(TableDefinition table, List<?> dataObjects, Map<String, Object> mainData) {
        if ( dataObjects == null || dataObjects.isEmpty())
            return ;

        List<Record> records = new ArrayList<>();
        // all objects in the list share a type, so the first one's properties serve for all
        Map<String, PropertyDescriptor> propertyDescriptorMap = UiUtils.getPropertyMap(dataObjects.get(0));

        for (Object obj : dataObjects) {
            Record record = new Record();

            if ( mainData != null ) {
                for (String key : mainData.keySet()) {
                    record.set(key, mainData.get(key));
                }
            }


            for (ColumnDefinition column : table.getColumns()) {
                if (Dtils.isBlank(column.getColumnName()) || Dtils.isBlank(column.getPropertyName()))
                    continue;

                Object value = readColumnValue(propertyDescriptorMap, obj, column);

                record.set(column.getColumnName(), value);
            }

            records.add(record);
        }

        LocalDatabase.instance.insertRecords(table.getName(), records);
    }

    /**
     * A null property value is returned as null without conversion. An enum becomes its name()
     * first, so a string column stores that name. Only boolean_, string, int_ and datetime are
     * handled; any other FieldType in a table definition throws UnsupportedOperationException
     * during rebuild.
     */
    private Object readColumnValue(Map<String, PropertyDescriptor> descMap, Object obj, ColumnDefinition column) {
        Object value = UiUtils.readProperty(obj, descMap.get(column.getPropertyName()));

        if ( value == null)
            return value;

        if (value instanceof Enum)
            value = ((Enum)value).name();

        if (column.getFieldType() == FieldType.boolean_)
            return TypeUtils.toBoolean(value);
        else if (column.getFieldType() == FieldType.string)
            return TypeUtils.toString(value);
        else if (column.getFieldType() == FieldType.int_)
            return TypeUtils.toInteger(value);
        else if (column.getFieldType() == FieldType.datetime)
            return TypeUtils.toSqlTimestamp(value);
        else
            throw new UnsupportedOperationException("Field of type " + column.getFieldType() + " is not supported!");
    }

    public MetadataDatabase setInitialized(boolean initialized) {
        this.initialized = initialized;
        return this;
    }

    /**
     * The next refresh call rebuilds, even without forceRefresh.
     */
    public void invalidate() {
        setInitialized(false);
    }
}
