/*
 * Lists the distinct field paths found in the records of a record set, in the order first seen,
 * for use as grid columns. Related records are walked recursively and their fields joined with
 * dots, while child record sets and plain values each add one path. Duplicates are dropped
 * ignoring case. Each getPaths call walks the set again but keeps the seen names, so a repeat call
 * returns the same list.
 */
package com.raldefen.realfire.internal.view.datagrid;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.connection.model.query.FieldValue;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecord;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecordSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FieldPathCollector {

	private final SfdcRecordSet recordSet;
	private Map<String, String> seenPaths = Dtils.newMapIgnoreCase();
	private List<String> paths = new ArrayList<String>();

	public FieldPathCollector(SfdcRecordSet recordSet) {
		this.recordSet = recordSet;
	}

	public List<String> getPaths() {
		collectRecordSet(null, recordSet);
		return paths;
	}

	private void collectRecordSet(String prefix, SfdcRecordSet recordSet) {
		recordSet.getRecords().forEach(p -> collectRecord(prefix, p));
	}

	// Nested records are flattened into dotted paths; child record sets stay a single path
	public void collectRecord(String prefix, SfdcRecord record) {
		var  allFields = record.getValues().keySet();
		allFields.forEach(field -> {
			// A top-level field keeps its own name, while a field of a related record under
			// Account becomes Account.Name.
			String fullPath = prefix == null ? field : prefix + "." + field;

			FieldValue fieldValue = record.getFieldValue(field);
			if (fieldValue != null && fieldValue.getValue() != null) {
				if (fieldValue.getValue() instanceof SfdcRecordSet) {
					addPath(fullPath);
				} else if (fieldValue.getValue() instanceof SfdcRecord) {
					collectRecord(fullPath, (SfdcRecord) fieldValue.getValue());
				} else {
					addPath(fullPath);
				}
			} else {
				// A null or missing value adds a path only for a field that is not a reference
				// field on the record's own object. A null lookup such as Account therefore adds
				// neither Account nor any Account.* path for that record.
				if (!record.getSobject().isReferenceField(field)) {
					addPath(fullPath);
				}
			}
		});

	}

	private void addPath(String fullPath) {
		if (!seenPaths.containsKey(fullPath)) {
			paths.add(fullPath);
			seenPaths.put(fullPath, fullPath);
		}
	}

}
