/*
 * Maps one note object of the explain response through Jackson; ignoreUnknown lets extra response
 * attributes pass without failing. isNote always returns true, and @JsonIgnore keeps it out of
 * serialized JSON.
 */
package com.raldefen.realfire.internal.soqlexplain.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * A note of a query plan, e.g. why a filter was not considered for optimization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Note implements SoqlExplainPlanEntry {

	private String description;
	private List<String> fields = new ArrayList<>();
	private String tableEnumOrId;

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public List<String> getFields() {
		return fields;
	}

	public void setFields(List<String> fields) {
		// A null from JSON or a caller becomes an empty list, so getFields never returns null; a
		// non-null list is kept, not copied.
		this.fields = fields == null ? new ArrayList<>() : fields;
	}

	public String getTableEnumOrId() {
		return tableEnumOrId;
	}

	public void setTableEnumOrId(String tableEnumOrId) {
		this.tableEnumOrId = tableEnumOrId;
	}

	@Override
	@JsonIgnore
	public boolean isNote() {
		return true;
	}
}
