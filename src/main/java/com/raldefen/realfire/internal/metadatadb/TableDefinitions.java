/*
 * Factories for the six table layouts that fill the local metadata database: connections, objects,
 * fields, picklist values, child relationships and metadata components. Each call builds fresh
 * definitions. A column's property name is looked up among the bean properties of the inserted
 * objects, and its column name is the key the value is stored under. Columns created with a null
 * property name are filled instead from the mainData map that MetadataDatabase passes, whose keys
 * (conn, object, field) match those column names.
 */
package com.raldefen.realfire.internal.metadatadb;

import com.raldefen.common.core.model.FieldType;
import com.raldefen.common.core.utils.Dtils;

import java.util.List;

public class TableDefinitions {

    /**
     * Rows are the config objects of each connection, inserted with no mainData, so every column
     * here must name a property of the config.
     */
    public static TableDefinition createConnectionTable() {
        // All six are string columns: whatever type a property such as readonly has is converted
        // by TypeUtils.toString, and an enum is first turned into its name().
        List<ColumnDefinition> columns = Dtils.listOf(
                new ColumnDefinition("orgType", FieldType.string),
                new ColumnDefinition("name", FieldType.string),
                new ColumnDefinition("username", FieldType.string),
                new ColumnDefinition("version", FieldType.string),
                new ColumnDefinition("readonly", FieldType.string),
                new ColumnDefinition("authType", FieldType.string)
        );

        // The table name passed to LocalDatabase.insertRecords for these rows.
        return new TableDefinition("conn", columns);
    }

    /**
     * One row per SobjectDetails file of a connection; mainData supplies only conn.
     */
    public static TableDefinition createObjectTable() {
        // The conn column has a null property name, so insertRecords skips reading it and takes
        // the value from mainData under key conn; it is also marked with source conn and as
        // primary key. The other columns are SobjectDetails properties. The datetime columns go
        // through TypeUtils.toSqlTimestamp, and description and documentation raise the length
        // from 255 to 10000.
        List<ColumnDefinition> columns = Dtils.listOf(
                new ColumnDefinition(null, "conn", FieldType.string).setSource("conn").setPrimaryKey(true),
                new ColumnDefinition("id", FieldType.string),
                new ColumnDefinition("name", FieldType.string),
                new ColumnDefinition("namespace", FieldType.string),
                new ColumnDefinition("createdById", FieldType.string),
                new ColumnDefinition("createdByName", FieldType.string),
                new ColumnDefinition("createddate", FieldType.datetime),
                new ColumnDefinition("lastModifiedById", FieldType.string),
                new ColumnDefinition("lastModifiedByName", FieldType.string),
                new ColumnDefinition("lastModifiedDate", FieldType.datetime),

                new ColumnDefinition("label", FieldType.string),

                new ColumnDefinition("activateable", FieldType.boolean_),
                new ColumnDefinition("compactLayoutable", FieldType.boolean_),
                new ColumnDefinition("createable", FieldType.boolean_),
                new ColumnDefinition("custom", FieldType.boolean_),
                new ColumnDefinition("customSetting", FieldType.boolean_),
                new ColumnDefinition("deletable", FieldType.boolean_),
                new ColumnDefinition("deprecatedAndHidden", FieldType.boolean_),
                new ColumnDefinition("feedEnabled", FieldType.boolean_),
                new ColumnDefinition("hasSubtypes", FieldType.boolean_),
                new ColumnDefinition("isSubtype", FieldType.boolean_),
                new ColumnDefinition("keyPrefix", FieldType.string),
                new ColumnDefinition("labelPlural", FieldType.string),
                new ColumnDefinition("layoutable", FieldType.boolean_),
                new ColumnDefinition("lookupLayoutable", FieldType.boolean_),
                new ColumnDefinition("mergeable", FieldType.boolean_),
                new ColumnDefinition("mruEnabled", FieldType.boolean_),
                new ColumnDefinition("networkScopeFieldName", FieldType.string),
                new ColumnDefinition("queryable", FieldType.boolean_),
                new ColumnDefinition("replicateable", FieldType.boolean_),
                new ColumnDefinition("retrieveable", FieldType.boolean_),
                new ColumnDefinition("searchLayoutable", FieldType.boolean_),
                new ColumnDefinition("searchable", FieldType.boolean_),
                new ColumnDefinition("triggerable", FieldType.boolean_),
                new ColumnDefinition("undeletable", FieldType.boolean_),
                new ColumnDefinition("updateable", FieldType.boolean_),
                new ColumnDefinition("workflowEnabled", FieldType.boolean_),
                new ColumnDefinition("customizable", FieldType.boolean_),
                new ColumnDefinition("processEnabled", FieldType.boolean_),
                new ColumnDefinition("internalSharingModel", FieldType.string),
                new ColumnDefinition("externalSharingModel", FieldType.string),
                new ColumnDefinition("autoActivityCaptureEnabled", FieldType.boolean_),
                new ColumnDefinition("everCreatable", FieldType.boolean_),
                new ColumnDefinition("everUpdatable", FieldType.boolean_),
                new ColumnDefinition("everDeletable", FieldType.boolean_),

                new ColumnDefinition("description", FieldType.string).setLength(10000),
                new ColumnDefinition("documentation", FieldType.string).setLength(10000)
                );

        // Stored as table "object"; the field, picklist and child tables carry an object column
        // that holds the name from each SobjectDetails.
        return new TableDefinition("object", columns);
    }


    /**
     * One row per SobjectField of each object, inserted with mainData holding conn and the
     * object's name.
     */
    public static TableDefinition createFieldTable() {
        // conn and object have null property names, so both come from mainData. Two columns rename
        // their property: type is stored as fieldtype and unique as isunique, so readers of this
        // table must use those column names. Integer columns such as byteLength, digits, length,
        // precision, scale and relationshipOrder go through TypeUtils.toInteger. The formula and
        // default-value text columns raise the length to 10000.
        List<ColumnDefinition> columns = Dtils.listOf(
                new ColumnDefinition(null, "conn", FieldType.string).setSource("conn").setPrimaryKey(true),
                new ColumnDefinition(null, "object", FieldType.string),
                new ColumnDefinition("id", FieldType.string),
                new ColumnDefinition("name", FieldType.string),
                new ColumnDefinition("namespace", FieldType.string),
                new ColumnDefinition("createdById", FieldType.string),
                new ColumnDefinition("createdByName", FieldType.string),
                new ColumnDefinition("createddate", FieldType.datetime),
                new ColumnDefinition("lastModifiedById", FieldType.string),
                new ColumnDefinition("lastModifiedByName", FieldType.string),
                new ColumnDefinition("lastModifiedDate", FieldType.datetime),

                new ColumnDefinition("label", FieldType.string),

                new ColumnDefinition("aggregatable", FieldType.boolean_),
                new ColumnDefinition("autoNumber", FieldType.boolean_),
                new ColumnDefinition("byteLength", FieldType.int_),
                new ColumnDefinition("calculated", FieldType.boolean_),
                new ColumnDefinition("calculatedFormula", FieldType.string).setLength(10000),
                new ColumnDefinition("cascadeDelete", FieldType.boolean_),
                new ColumnDefinition("caseSensitive", FieldType.boolean_),
                new ColumnDefinition("compoundFieldName", FieldType.string),
                new ColumnDefinition("controllerName", FieldType.string),
                new ColumnDefinition("createable", FieldType.boolean_),
                new ColumnDefinition("custom", FieldType.boolean_),
                new ColumnDefinition("defaultedOnCreate", FieldType.boolean_),
                new ColumnDefinition("defaultValue", FieldType.string).setLength(10000),
                new ColumnDefinition("defaultValueFormula", FieldType.string).setLength(10000),
                new ColumnDefinition("dependentPicklist", FieldType.boolean_),
                new ColumnDefinition("deprecatedAndHidden", FieldType.boolean_),
                new ColumnDefinition("digits", FieldType.int_),
                new ColumnDefinition("displayLocationInDecimal", FieldType.boolean_),
                new ColumnDefinition("encrypted", FieldType.boolean_),
                new ColumnDefinition("externalId", FieldType.boolean_),
                new ColumnDefinition("extraTypeInfo", FieldType.string),
                new ColumnDefinition("filterable", FieldType.boolean_),
                new ColumnDefinition("groupable", FieldType.boolean_),
                new ColumnDefinition("highScaleNumber", FieldType.boolean_),
                new ColumnDefinition("htmlFormatted", FieldType.boolean_),
                new ColumnDefinition("idLookup", FieldType.boolean_),
                new ColumnDefinition("inlineHelpText", FieldType.string),
                new ColumnDefinition("length", FieldType.int_),
                new ColumnDefinition("mask", FieldType.string),
                new ColumnDefinition("maskType", FieldType.string),
                new ColumnDefinition("nameField", FieldType.boolean_),
                new ColumnDefinition("namePointing", FieldType.boolean_),
                new ColumnDefinition("nillable", FieldType.boolean_),
                new ColumnDefinition("permissionable", FieldType.boolean_),
                new ColumnDefinition("polymorphicForeignKey", FieldType.boolean_),
                new ColumnDefinition("precision", FieldType.int_),
                new ColumnDefinition("queryByDistance", FieldType.boolean_),
                new ColumnDefinition("referenceTargetField", FieldType.string),
                new ColumnDefinition("relationshipName", FieldType.string),
                new ColumnDefinition("relationshipOrder", FieldType.int_),
                new ColumnDefinition("restrictedDelete", FieldType.boolean_),
                new ColumnDefinition("restrictedPicklist", FieldType.boolean_),
                new ColumnDefinition("scale", FieldType.int_),
                new ColumnDefinition("searchPrefilterable", FieldType.boolean_),
                new ColumnDefinition("soapType", FieldType.string),
                new ColumnDefinition("sortable", FieldType.boolean_),
                new ColumnDefinition("type", "fieldtype", FieldType.string),
                new ColumnDefinition("unique", "isunique", FieldType.boolean_),
                new ColumnDefinition("updateable", FieldType.boolean_),
                new ColumnDefinition("writeRequiresMasterRead", FieldType.boolean_),

                new ColumnDefinition("compactLayoutable", FieldType.boolean_),
                new ColumnDefinition("fieldHistoryTracked", FieldType.boolean_),
                new ColumnDefinition("indexed", FieldType.boolean_),
                new ColumnDefinition("listFilterable", FieldType.boolean_),
                new ColumnDefinition("listSortable", FieldType.boolean_),
                new ColumnDefinition("listVisible", FieldType.boolean_),
                new ColumnDefinition("workflowFilterable", FieldType.boolean_),

                new ColumnDefinition("description", FieldType.string).setLength(10000),
                new ColumnDefinition("documentation", FieldType.string).setLength(10000)
                );

        return new TableDefinition("field", columns);
    }

    /**
     * Only fields with a non-empty picklist list produce rows; mainData holds conn, object and the
     * field's name.
     */
    public static TableDefinition createPicklistValueTable() {
        // Three null-property columns (conn, object and field) are filled from mainData, so a row
        // is tied to its field only through them. The order property is stored as valueorder and
        // converted to an integer. Here defaultValue is a boolean flag, unlike the string
        // defaultValue column of the field table.
        List<ColumnDefinition> columns = Dtils.listOf(
                new ColumnDefinition(null, "conn", FieldType.string).setSource("conn").setPrimaryKey(true),
                new ColumnDefinition(null, "object", FieldType.string),
                new ColumnDefinition(null, "field", FieldType.string),

                new ColumnDefinition("active", FieldType.boolean_),
                new ColumnDefinition("defaultValue", FieldType.boolean_),
                new ColumnDefinition("label", FieldType.string),
                new ColumnDefinition("validFor", FieldType.string),
                new ColumnDefinition("value", FieldType.string),
                new ColumnDefinition("order", "valueorder", FieldType.int_)
        );

        return new TableDefinition("picklistvalue", columns);
    }

    /**
     * Rows are the child relationships of each object, with mainData holding conn and object.
     */
    public static TableDefinition createChildFieldTable() {
        // Unlike the picklist table, field here has a property name, so it is read from each child
        // relationship object and not from mainData, which has no field key for this call.
        // cascadeDelete and restrictedDelete are stored as booleans. junctionIdListNames and
        // junctionReferenceTo are string columns, so whatever those properties hold is passed
        // through TypeUtils.toString.
        List<ColumnDefinition> columns = Dtils.listOf(
                new ColumnDefinition(null, "conn", FieldType.string).setSource("conn").setPrimaryKey(true),
                new ColumnDefinition(null, "object", FieldType.string),
                new ColumnDefinition("field", FieldType.string),

                new ColumnDefinition("label", FieldType.string),
                new ColumnDefinition("relationshipName", FieldType.string),
                new ColumnDefinition("cascadeDelete", FieldType.boolean_),
                new ColumnDefinition("childSObject", FieldType.string),
                new ColumnDefinition("junctionIdListNames", FieldType.string),
                new ColumnDefinition("junctionReferenceTo", FieldType.string),
                new ColumnDefinition("restrictedDelete", FieldType.boolean_)
        );

        return new TableDefinition("childfield", columns);
    }

    /**
     * Rows are the components listed in each metadata list file of a connection; mainData supplies
     * only conn.
     */
    public static TableDefinition createMetadataTable() {
        // namespacePrefix is stored in a column named namespace, and type is stored as text, with
        // an enum value stored as its name(). retrievedAt, createdDate and lastModifiedDate go
        // through TypeUtils.toSqlTimestamp. A null value in any column is stored as null without
        // conversion.
        List<ColumnDefinition> columns = Dtils.listOf(
                new ColumnDefinition(null, "conn", FieldType.string).setSource("conn").setPrimaryKey(true),
                new ColumnDefinition("type", FieldType.string),
                new ColumnDefinition("namespacePrefix", "namespace", FieldType.string),
                new ColumnDefinition("folder", FieldType.string),

                new ColumnDefinition("fullName", FieldType.string),
                new ColumnDefinition("fileName", FieldType.string),
                new ColumnDefinition("id", FieldType.string),
                new ColumnDefinition("parentName", FieldType.string),

                new ColumnDefinition("retrievedAt", FieldType.datetime),

                new ColumnDefinition("createdById", FieldType.string),
                new ColumnDefinition("createdByName", FieldType.string),
                new ColumnDefinition("createdDate", FieldType.datetime),
                new ColumnDefinition("lastModifiedById", FieldType.string),
                new ColumnDefinition("lastModifiedByName", FieldType.string),
                new ColumnDefinition("lastModifiedDate", FieldType.datetime)
        );


        // Stored as table "metadata"; its namespace column shares its name with the object and
        // field tables, which read a namespace property directly.
        return new TableDefinition("metadata", columns);
    }
}
