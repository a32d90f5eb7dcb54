/*
 * Models a named list of field-name patterns for one object, with an optional reverse match, and
 * decides whether a field belongs to the group. Matching is handed to a FieldGroupPattern that is
 * built lazily from the current patterns and flag. setFields and setReverseMatch drop it so it is
 * rebuilt on next use. Equality and hashing use only the id, while natural ordering is by name.
 */
package com.raldefen.realfire.internal.fieldgroup.model;

import com.raldefen.common.core.json.JsonSerializable;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.ui.editor.ConnectionProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class FieldGroup implements JsonSerializable, ConnectionProvider, Comparable<FieldGroup> {

	private String id;
	private String name;
	private String sobject;
	private boolean reverseMatch;
	private List<String> fields = new ArrayList<String>();
	private boolean custom;

	/**
	 * Transient cache and runtime link; changing the list returned by getFields in place does not
	 * clear this cache, only setFields does.
	 */
	private transient FieldGroupPattern fgPattern = null;
	private transient SalesforceConnection connection = null;
	
	public FieldGroup() {}

	public FieldGroup(String id, String name, List<String> fields) { 
		this.id = id; 
		this.name = name;  
		this.fields = fields;
	}

	public String getId() {
		return id;
	}

	public FieldGroup setId(String id) {
		this.id = id;
		return this;
	}

	public String getName() {
		return name;
	}

	public FieldGroup setName(String name) {
		this.name = name;
		return this;
	}

	public List<String> getFields() {
		return fields;
	}
	
	public List<String> getFieldsTrimmed() {
		// Drops blank entries and trims the rest, e.g. [" Name ", "", "Phone"] gives ["Name",
		// "Phone"].
		return fields.stream().filter(x -> Dtils.isNotBlank(x)).map(x -> x.trim()).collect(Collectors.toList());
	}

	public FieldGroup setFields(List<String> fields) {
		this.fields = fields;
		this.fgPattern = null;
		return this;
	}
	
	/**
	 * Hash uses the id alone to stay consistent with equals.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		FieldGroup other = (FieldGroup) obj;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		return true;
	}

	public boolean isCustom() {
		return custom;
	}

	public FieldGroup setCustom(boolean custom) {
		this.custom = custom;
		return this;
	}

	public boolean isMatches(String field) {
		return getFieldGroupPattern().isMatches(field);
	}

	private FieldGroupPattern getFieldGroupPattern() {
		if ( this.fgPattern == null ) {
			this.fgPattern = new FieldGroupPattern(this.reverseMatch, this.fields);
		}
		
		return this.fgPattern;
	}

	public boolean isReverseMatch() {
		return reverseMatch;
	}

	public FieldGroup setReverseMatch(boolean negated) {
		this.reverseMatch = negated;
		this.fgPattern = null;
		return this;
	}
	
	public boolean isAllFields() {
		return id.equalsIgnoreCase("all_fields");
	}

	@Override
	public SalesforceConnection getConnection() {
		return connection;
	}

	public FieldGroup setConnection(SalesforceConnection connection) {
		this.connection = connection;
		return this;
	}

	public String getSobject() {
		return sobject;
	}

	public FieldGroup setSobject(String sobject) {
		this.sobject = sobject;
		return this;
	}

	@Override
	public int compareTo(FieldGroup o) {
		return TypeUtils.compare(this.name, o.getName());
	}

	public void removePatterns(List<String> fields) {
		// Compares whole entries case-insensitively, so removing ["name"] from ["Name", "Phone"]
		// leaves ["Phone"]; entries are not trimmed before comparing.
		List<String> list2 = fields.stream().map(x -> x.toLowerCase()).collect(Collectors.toList());
		setFields(getFields().stream().filter(x -> !list2.contains(x.toLowerCase())).collect(Collectors.toList()));
		
	}

	public void addPatterns(List<String> fields) {
		// The case-insensitive map collapses entries that differ only in case, so adding ["NAME"]
		// to ["Name"] still leaves one entry; the result follows the map's key order.
		Map<String, String> newFields = Dtils.newMapIgnoreCase();
		getFields().forEach(x -> newFields.put(x, x));
		fields.forEach(x -> newFields.put(x, x));
		
		// Going through setFields clears the cached matcher.
		setFields(Dtils.listOf(newFields.keySet()));
	}
	
}
