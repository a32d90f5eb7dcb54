/*
 * Fetches records by id for preview and keeps each result as a RecordPreview in an ExpiringCache
 * sized to 50 megabytes, keyed by record id. Ids are grouped by the object their key prefix
 * belongs to, and one SOQL query per object selects the fields configured in
 * RecordPreviewSettingsStore, or a default set when none are configured. Results come back in the
 * order of the requested ids, with duplicates removed and ids that yield no record left out.
 */
package com.raldefen.realfire.internal.recordpreview;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.MultiMap;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecord;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectField;
import com.raldefen.realfire.internal.recordpreview.model.RecordPreview;
import com.raldefen.realfire.internal.ui.ExpiringCache;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.sfsql.utils.WildCardCompare;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Loads record preview for given list of ids. Supports caching and refresh of record preview
 * 
 */
public class RecordPreviewLoader {
	private SalesforceConnection connection;
	private ExpiringCache cache = new ExpiringCache(UiUtils.megabytesToBytes(50));

	public RecordPreviewLoader(SalesforceConnection connection) {
		this.connection = connection;
	}

	public List<RecordPreview> loadPreviews(List<String> recordIds, boolean refresh, IProgressMonitor monitor) {
		recordIds = Dtils.dedupe(recordIds);
		// Despite its name this list holds the ids that need loading: all of them on refresh,
		// otherwise those missing from the cache.
		List<String> cachedIds = Dtils.filter(recordIds, id -> refresh || !cache.contains(id));

		if (!cachedIds.isEmpty()) {
			// When at least one id needs loading, every requested id is queried again, not only
			// the missing ones, and fresh results overwrite cached ones.
			MultiMap idsBySobject = connection.groupKeysByPrefix(recordIds, false);

			for (String sobject : (Set<String>) idsBySobject.keySet()) {
				List<String> sobjectIds = idsBySobject.get(sobject);
				List<String> fields = getFieldsToSelect(sobject);
				String soql = "select " + Dtils.join(fields, ", ") + " from " + sobject + " where id in " + Dtils.joinAsInClause(sobjectIds);

				connection.querySoql(soql, monitor).getRecords().forEach(rec -> cache.put(rec.getId(), toPreview(sobject, rec)));
			}
		}

		// Order follows the deduplicated input: for ids b, a, b the result lists b then a, and an
		// id whose query returned no record is skipped by the non-null filter.
		return recordIds.stream().map(id -> cache.get(id, RecordPreview.class)).filter(Objects::nonNull).collect(Collectors.toList());
	}

	private RecordPreview toPreview(String sobject, SfdcRecord rec) {
		// Values are copied into a case-insensitive map so lookups such as Name or name find the
		// same value later.
		Map<String, Object> values = Dtils.newMapIgnoreCase();
		rec.getValues().keySet().forEach(key -> values.put(key, rec.getValue(key)));

		return new RecordPreview().setSobject(sobject).setValues(values);
	}

	/**
	 * Each configured entry is compared through WildCardCompare with every field name of the
	 * object, and only the object's own matching names are selected, so an entry matching no field
	 * adds nothing.
	 */
	private List<String> getFieldsToSelect(String sobject) {
		SobjectDetails details = connection.getCachedObjectDetails(sobject);

		List<String> requestedFields = Dtils.listOf(RecordPreviewSettingsStore.instance.getFields2(sobject));
		if (requestedFields.isEmpty()) {
			requestedFields.addAll(getDefaultFields(sobject));
		}

		List<String> expandedFields = new ArrayList<>();

		for (String requestedField : requestedFields) {
			WildCardCompare compare = new WildCardCompare(requestedField, false);

			for (SobjectField field : details.getFields()) {
				if (compare.matches(field.getName())) {
					expandedFields.add(field.getName());
				}
			}
		}

		// Id field must exists
		expandedFields.add(0, "Id");

		// Id is put first so every query returns the key used for caching; dedupeIgnoreCase then
		// drops repeats that differ only in case, such as an id matched by a pattern.
		return Dtils.dedupeIgnoreCase(expandedFields);
	}

	/**
	 * Defaults are Id plus any of Name, MasterLabel and DeveloperName the object has; these are
	 * the same fields RecordPreviewView2 reads for the record label.
	 */
	private List<String> getDefaultFields(String sobject) {
		SobjectDetails sobjDetails = connection.getCachedObjectDetails(sobject);
		List<String> fields = Dtils.listOf("Id");

		if (sobjDetails.hasNameField()) {
			fields.add("Name");
		}

		if (sobjDetails.isValidField("MasterLabel")) {
			fields.add("MasterLabel");
		}

		if (sobjDetails.isValidField("DeveloperName")) {
			fields.add("DeveloperName");

		}

		return fields;
	}

	public void close() {

	}

}
