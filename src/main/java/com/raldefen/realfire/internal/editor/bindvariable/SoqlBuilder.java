/*
 * Produces a SOQL select statement for one object. With a field group, the statement is built from
 * the cached object's fields that the group matches. Otherwise the query comes from the
 * SoqlBuilderDialog. Group-built field lists are sorted case-insensitively, with Id and then Name
 * moved to the front, before assembleQuery joins them with the object name and an optional limit.
 */
package com.raldefen.realfire.internal.editor.bindvariable;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.SfdcRefData;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectField;
import com.raldefen.realfire.internal.fieldgroup.model.FieldGroup;
import com.raldefen.realfire.internal.fields.SoqlBuilderDialog;
import com.raldefen.realfire.internal.ui.UiUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SoqlBuilder {

	public String buildSelectQuery(SalesforceConnection connection, String sobjectName,
			FieldGroup selectedSelectFieldsGroup, Integer limit) {
		List<String> fields = new ArrayList<String>();

		if (selectedSelectFieldsGroup != null) {
			// Reads only cached details; the object must already be cached on this connection.
			SobjectDetails obj = connection.getCachedObjectDetails(sobjectName);
			for (SobjectField f : obj.getFields()) {
				String fldName = f.getName();
				if (selectedSelectFieldsGroup.isMatches(fldName)) {
					// Metadata is skipped only for tooling objects, while Fullname is skipped for
					// every object; both comparisons ignore case.
					if (SfdcRefData.INSTANCE.isToolingObject(obj.getName())
							&& fldName.equalsIgnoreCase("Metadata"))
						continue;

					if (fldName.equalsIgnoreCase("Fullname"))
						continue;

					fields.add(fldName);
				}
			}
		} else {
			SoqlBuilderDialog dialog = new SoqlBuilderDialog(UiUtils.getModalShell(), connection, sobjectName, true);
			// A zero return code, which is JFace OK, returns the dialog's query as is; on cancel,
			// fields stays empty and the method returns null.
			if (UiUtils.isZero(dialog.open())) {
				return dialog.getSoql();
			}
		}

		// Null also results when the group matched no usable field.
		if (fields.size() == 0) {
			return null;
		}

		// display sorted list
		Collections.sort(fields, (s1, s2) -> Dtils.compareStringsIgnoreCase(s1, s2));

		// show Name/Id column at the top
		if (fields.contains("Name")) {
			fields.remove("Name");
			fields.add(0, "Name");
		}

		// Id is moved after Name, so it ends up first: sorted [Amount, Id, Name] becomes [Id,
		// Name, Amount]. These checks are case-sensitive.
		if (fields.contains("Id")) {
			fields.remove("Id");
			fields.add(0, "Id");
		}

		return assembleQuery(fields, sobjectName, limit);
	}

	private String assembleQuery(List<String> fields, String sobjectName, Integer limit) {
		StringBuilder buffer = new StringBuilder();
		for (String f : fields) {
			// The first field replaces the empty buffer with the select prefix; later fields are
			// preceded by a comma.
			if (buffer.length() == 0) {
				buffer = new StringBuilder("select ");
			} else {
				buffer.append(", ");
			}
			buffer.append(f);
		}

		buffer.append(" from ").append(sobjectName);

		// A null, zero or negative limit adds no limit clause; for example [Id, Name], Account and
		// 10 give "select Id, Name from Account limit 10".
		if (limit != null && limit > 0)
			buffer.append(" limit ").append(limit);

		return buffer.toString();
	}

}
