/*
 * Chooses which field names to show when previewing records of a Salesforce object, based on the
 * connection's cached object details. getNameFields picks one label-like field, and
 * getDefaultFieldsWithId adds Id to it. getPreviewFields returns every cached field, or the
 * configured preview fields that the object accepts, and falls back to those defaults when that
 * yields nothing.
 */
package com.raldefen.realfire.internal.editor.bindvariable;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.RecordPreviewFieldsType;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.internal.recordpreview.RecordPreviewSettingsStore;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class PreviewFields {
	public static List<String> getDefaultFieldsWithId(SalesforceConnection conn, String obj) {
		// Id is appended after the label field, giving for example [Name, Id]; when the label
		// fallback is itself Id, the list holds Id twice before dedupeIgnoreCase.
		List<String> fields = getNameFields(conn, obj);
		fields.add("Id");
		return Dtils.dedupeIgnoreCase(fields);
	}

	public static List<String> getNameFields(SalesforceConnection conn, String obj) {
		SobjectDetails cachedObj = conn.getCachedObjectDetails(obj);

		if (cachedObj == null) {
			// Without cached details no field can be checked, so only Id is offered.
			return Dtils.listOf("Id");
		}

		// if object has name field
		if (cachedObj.hasNameField()) {
			return Dtils.listOf("Name");
		}

		// otherwise fall back to the first available label-like field
		if (cachedObj.isValidField("MasterLabel")) {
			return Dtils.listOf("MasterLabel");
		}

		if (cachedObj.isValidField("DeveloperName")) {
			return Dtils.listOf("DeveloperName");
		}

		if (cachedObj.isValidField("Subject")) {
			return Dtils.listOf("Subject");
		}

		if (cachedObj.isValidField("Title")) {
			return Dtils.listOf("Title");
		}

		return Dtils.listOf("Id");
	}

	public static List<String> getPreviewFields(SalesforceConnection conn, String objName,
			RecordPreviewFieldsType fieldsType) {

		SobjectDetails cachedObj = conn.getCachedObjectDetails(objName);

		// All lists every cached field; without cached details it falls back to the defaults.
		if (fieldsType.isAll() && cachedObj != null) {
			return cachedObj.getFields().stream()
					.map(f -> f.getName())
					.collect(Collectors.toList());
		}

		List<String> fields = new ArrayList<>();

		if (fieldsType.isPreview() && cachedObj != null) {
			// Configured names that the cached object rejects are dropped.
			fields = RecordPreviewSettingsStore.instance.getFields2(objName).stream()
					.filter(f -> cachedObj.isValidField(f))
					.collect(Collectors.toList());
		}

		// This is reached with an empty list when details are not cached, when the type is neither
		// All nor Preview, or when no configured field is valid.
		if (fields.isEmpty()) {
			fields = PreviewFields.getDefaultFieldsWithId(conn, objName);
		}

		return fields;
	}

}
