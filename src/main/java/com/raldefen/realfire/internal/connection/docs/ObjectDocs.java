/*
 * Resolves documentation text for sObjects and their fields from two JSON resources on the context
 * class loader, parsed once into a shared cache. The fill methods pass names to getObjectDoc or
 * getFieldDoc, which go through findObject and loadDocs to reach a map laid out as objects, then
 * lowercase object name, then doc and fields, then lowercase field name, then doc. A missing
 * object, field or doc yields null, and that null is what gets stored as the documentation. Common
 * system fields such as Id and CreatedDate are answered from a built-in table before any resource
 * is read.
 */
package com.raldefen.realfire.internal.connection.docs;

import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.internal.connection.model.SobjectSummary;
import com.raldefen.realfire.internal.connection.model.SobjectsList;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectField;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;

/*
    Looks up documentation for objects and fields from the bundled JSON docs
 */
public class ObjectDocs {

    /**
     * Eagerly created; the private constructor keeps this the only instance, so every caller
     * shares one cache.
     */
    public static final ObjectDocs INSTANCE = new ObjectDocs();

    /**
     * Null until the first loadDocs call, after which it is always a map, even when loading
     * failed, so the resources are not read again.
     */
    private Map<String, Object> docsCache = null;

    /**
     * Keys are lowercase because getFieldDoc lowercases the requested name; these entries win over
     * any per-object doc for the same field.
     */
    private Map<String, String> standardFieldDocs = Dtils.mapOf("id",
            "Globally unique string that identifies a record. For information on IDs, see ID Field Type. Because this field exists in every object, it is not listed in the field table for each object. Id fields have Defaulted on create and Filter access.",
            "isdeleted",
            "Indicates whether the record has been moved to the Recycle Bin (true) or not (false). Because this field does not appear in all objects, it is listed in the field table for each object.",
            "createdbyid",
            "ID of the User who created this record. CreatedById fields have Defaulted on create and Filter access.",
            "createddate",
            "Date and time when this record was created. CreatedDate fields have Defaulted on create and Filter access.",
            "lastmodifiedbyid",
            "ID of the User who last updated this record. LastModifiedById fields have Defaulted on create and Filter access.",
            "lastmodifieddate",
            "Date and time when a user last modified this record. LastModifiedDate fields have Defaulted on create and Filter access.",
            "systemmodstamp",
            "Date and time when a user or automated process (such as a trigger) last modified this record. SystemModstamp fields have Defaulted on create and Filter access.");

    private ObjectDocs() {
    }

    /**
     * Returns null when the name is blank, the object is absent, or it has no doc entry.
     */
    public String getObjectDoc(String objectName) {
        Map<String, Object> object = findObject(objectName);

        if (object == null) {
            return null;
        }

        return (String) object.get("doc");
    }

    public String getFieldDoc(String objectName, String fieldName) {
        // Standard fields match regardless of object, so getFieldDoc(null, "CreatedDate") returns
        // the createddate text without loading any JSON; a null fieldName fails here.
        String fieldNameL = fieldName.toLowerCase();
        if (standardFieldDocs.containsKey(fieldNameL)) {
            return standardFieldDocs.get(fieldNameL);
        }

        Map<String, Object> object = findObject(objectName);
        if (object == null) {
            return null;
        }

        // Objects without a fields map, or without this lowercased field, yield null.
        Map<String, Object> fields = (Map<String, Object>) object.get("fields");
        if (fields == null) {
            return null;
        }
        Map<String, Object> field = (Map<String, Object>) fields.get(fieldNameL);
        if (field == null) {
            return null;
        }
        return (String) field.get("doc");
    }

    private Map<String, Object> findObject(String objectName) {
        // Blank names return early, so no resource is loaded for them.
        if (Dtils.isBlank(objectName)) {
            return null;
        }

        Map<String, Object> jsonDoc = loadDocs();
        if (jsonDoc == null) {
            return null;
        }
        Map<String, Object> objects = (Map<String, Object>) jsonDoc.get("objects");

        if (objects == null) {
            return null;
        }

        // Lookup ignores case only through this lowercasing, so Account and ACCOUNT both reach the
        // account entry.
        Object ob = objects.get(objectName.toLowerCase());
        if (ob == null) {
            return null;
        }

        return (Map<String, Object>) ob;
    }

    // Loads partner docs, then overlays tooling docs; falls back to an empty map on failure
    private Map<String, Object> loadDocs() {
        if (docsCache == null) {
            try {
                String jsonStr = IOUtils.toString(Thread.currentThread().getContextClassLoader().getResourceAsStream("com/raldefen/realfire/internal/connection/docs/partner-objects-docs.json"), StandardCharsets.UTF_8);
                docsCache = (Map<String, Object>) JsonMapper.INSTANCE.toObject(jsonStr);

                jsonStr = IOUtils.toString(Thread.currentThread().getContextClassLoader().getResourceAsStream("com/raldefen/realfire/internal/connection/docs/tooling-objects-docs.json"), StandardCharsets.UTF_8);
                Map<String, Object> tData = (Map<String, Object>) JsonMapper.INSTANCE.toObject(jsonStr);
                // A top-level map present in both files, such as "objects", is merged one level
                // deep; tooling entries win where keys clash. Other values are replaced.
                for (String key : (Set<String>) tData.keySet()) {
                    Object existing = docsCache.get(key);
                    Object value = tData.get(key);
                    if (existing instanceof Map && value instanceof Map) {
                        // Builds a new map rather than writing into the partner one; for example,
                        // partner objects account and contact plus tooling objects account and
                        // apexclass give all three, with account taken from tooling.
                        Map<String, Object> merged = new HashMap<>((Map<String, Object>) existing);
                        merged.putAll((Map<String, Object>) value);
                        docsCache.put(key, merged);
                    } else {
                        docsCache.put(key, value);
                    }
                }
            } catch (Exception e) {
                UiUtils.logError(e);
                // Any failure in either file replaces the whole cache, dropping partner data
                // already loaded, so every later lookup returns null.
                docsCache = new HashMap<>();
            }
        }

        return docsCache;
    }

    public void fillListDocs(SobjectsList list) {

        // Null summaries are only reported on standard output; each other summary gets its object
        // doc, possibly null.
        for (SobjectSummary sobject : list.getSobjects()) {
            if (sobject == null) {
                System.out.println("Sobject is null in filldocs " + sobject);
            } else {
                Dtils.runQuietly(() -> {
                    String objDoc = getObjectDoc(sobject.getName());
                    sobject.setDocumentation(objDoc);
                });
            }
        }
    }

    public void fillFieldDocs(SobjectDetails sobj, SobjectField field) {
        // Stores null when neither the standard table nor the object's fields give a doc.
        field.setDocumentation(getFieldDoc(sobj.getName(), field.getName()));
    }

    public void fillObjectDocs(SobjectDetails sobj) {
        // Overwrites any existing documentation, with null when the object is unknown.
        sobj.setDocumentation(getObjectDoc(sobj.getName()));
    }
}
