/*
 * Holds a named test data profile: an id, a locale, a creation time and an ordered list of
 * entries, each with a field and a data type. The row methods deleteEntries, duplicate and
 * getEntry treat an entry's list position as its row number. Setters return the profile so calls
 * can be chained.
 */
package com.raldefen.realfire.internal.testdatagenerator.model;

import com.raldefen.common.core.json.JsonSerializable;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class TestDataProfile implements JsonSerializable {
	
	private String id;
	private String name;
	private String locale;
	private ZonedDateTime createdAt;
	private List<TestDataProfileEntry> entries = new ArrayList<>();
	
	public String getName() {
		return name;
	}
	
	public TestDataProfile setName(String name) {
		this.name = name;
		return this;
	}

	public List<TestDataProfileEntry> getEntries() {
		return entries;
	}

	public TestDataProfile setEntries(List<TestDataProfileEntry> entries) {
		this.entries = entries;
		return this;
	}

	public String getId() {
		return id;
	}

	public TestDataProfile setId(String id) {
		this.id = id;
		return this;
	}

	public ZonedDateTime getCreatedAt() {
		return createdAt;
	}

	public TestDataProfile setCreatedAt(ZonedDateTime createdAt) {
		this.createdAt = createdAt;
		return this;
	}
	
	public void clearEntries() {
		entries.clear();
	}
	
	/**
	 * Keeps the entries whose index is not in selectedRows, in order: entries A, B, C with rows
	 * [1] give A, C. Indices outside the list are never matched.
	 */
	public void deleteEntries(List<Integer> selectedRows) {
		List<TestDataProfileEntry> list = new ArrayList<>();
		for (int i=0;i<entries.size();i++) {
			if (!selectedRows.contains(i)) {
				list.add(entries.get(i));
			}
		}
		
		entries = list;
	}
	
	public void duplicate(List<Integer> selectedRows) {
		// Copies are collected before addAll, so indices point at the original rows and the copies
		// go to the end; a row listed twice is copied twice.
		entries.addAll(selectedRows.stream().map(i -> new TestDataProfileEntry(entries.get(i)))
				.collect(Collectors.toList()));
	}
	
	public void addNew() {
		entries.add(new TestDataProfileEntry());
	}
	
	public TestDataProfileEntry getEntry(int rowIndex) {
		// An index at or past the end returns null; a negative index still reaches List.get.
		if (rowIndex < entries.size()) {
			return entries.get(rowIndex);
		}
		return null;
	}
	
	public List<String> getFields() {
		// Entries without a field are skipped, so the result can be shorter than the entry list.
		return entries.stream()
				.map(entry -> entry.getField())
				.filter(Objects::nonNull)
				.collect(Collectors.toList());
	}

	public String getLocale() {
		return locale;
	}

	public TestDataProfile setLocale(String locale) {
		this.locale = locale;
		return this;
	}
	
	public void add(String field, String type) {
		// The field name is trimmed with StringUtils.trim, which leaves null as null.
		entries.add(new TestDataProfileEntry()
				.setField(StringUtils.trim(field))
				.setType(type));
	}
	
	@Override
	public String toString() {
		return new StringBuilder().append("TestDataProfile [id=").append(id)
				.append(", name=").append(name)
				.append(", locale=").append(locale)
				.append(", createdAt=").append(createdAt)
				.append(", entries=").append(entries)
				.append("]").toString();
	}

}
