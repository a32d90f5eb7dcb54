/*
 * Jackson bean for one copied object: its getters and setters name the JSON properties after the
 * snake_case fields, and @JsonIgnore keeps the two derived checks out of the JSON. Setters return
 * the object so calls chain, and setParent_objects never stores null. The four record counts are
 * Integers that stay null until set, so a missing count is told apart from a real zero.
 */
package com.raldefen.dataloader.common.model.datacopy;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.raldefen.dataloader.common.model.DataloadMapping;

/**
 * An object copied by a data copy step: the source and target sobject, the parent objects whose
 * records are copied first, the where and limit clauses of the source query, an optional field
 * mapping, and the record counts written by the dataloader during the run.
 */
public class DataCopyObject {

	private String source_sobject;
	private String target_sobject;
	/**
	 * Names as given; DataCopyGraph drops the ones that are not among the copy's objects.
	 */
	private List<String> parent_objects = new ArrayList<>();
	private String where_clause;
	/**
	 * Null when unset; being an Integer, an absent limit differs from a limit of zero.
	 */
	private Integer limit_clause;
	private DataloadMapping mapping;
	/**
	 * Counts of the run; each stays null until its setter is called.
	 */
	private Integer total_records_count;
	private Integer copy_marked_records_count;
	private Integer success_records_count;
	private Integer error_records_count;

	public String getSource_sobject() {
		return source_sobject;
	}

	public DataCopyObject setSource_sobject(String source_sobject) {
		this.source_sobject = source_sobject;
		return this;
	}

	public String getTarget_sobject() {
		return target_sobject;
	}

	public DataCopyObject setTarget_sobject(String target_sobject) {
		this.target_sobject = target_sobject;
		return this;
	}

	/**
	 * True for an object that references none of the other objects: the copy starts with these,
	 * since their records need no parent copied first.
	 */
	@JsonIgnore
	public boolean isTopObject() {
		// True only for an empty or null list; any name at all, even one outside the copied
		// objects or in IGNORED_PARENT_OBJECTS, makes this false.
		return parent_objects == null || parent_objects.isEmpty();
	}

	public List<String> getParent_objects() {
		return parent_objects;
	}

	public DataCopyObject setParent_objects(List<String> parent_objects) {
		// Null becomes an empty list, so getParent_objects returns null neither to DataCopyGraph
		// nor to isTopObject after this setter.
		this.parent_objects = parent_objects == null ? new ArrayList<>() : parent_objects;
		return this;
	}

	public String getWhere_clause() {
		return where_clause;
	}

	public DataCopyObject setWhere_clause(String where_clause) {
		this.where_clause = where_clause;
		return this;
	}

	public Integer getLimit_clause() {
		return limit_clause;
	}

	public DataCopyObject setLimit_clause(Integer limit_clause) {
		this.limit_clause = limit_clause;
		return this;
	}

	public DataloadMapping getMapping() {
		return mapping;
	}

	public DataCopyObject setMapping(DataloadMapping mapping) {
		this.mapping = mapping;
		return this;
	}

	public Integer getTotal_records_count() {
		return total_records_count;
	}

	public DataCopyObject setTotal_records_count(Integer total_records_count) {
		this.total_records_count = total_records_count;
		return this;
	}

	public Integer getCopy_marked_records_count() {
		return copy_marked_records_count;
	}

	public DataCopyObject setCopy_marked_records_count(Integer copy_marked_records_count) {
		this.copy_marked_records_count = copy_marked_records_count;
		return this;
	}

	public Integer getSuccess_records_count() {
		return success_records_count;
	}

	public DataCopyObject setSuccess_records_count(Integer success_records_count) {
		this.success_records_count = success_records_count;
		return this;
	}

	public Integer getError_records_count() {
		return error_records_count;
	}

	public DataCopyObject setError_records_count(Integer error_records_count) {
		this.error_records_count = error_records_count;
		return this;
	}


	/**
	 * Declaring the String constructor removes Java's implicit no-argument one, so this explicit
	 * one keeps plain construction, which Jackson deserialization needs, available.
	 */
	public DataCopyObject() {
	}

	/**
	 * An object copied to the sobject of the same name.
	 */
	public DataCopyObject(String sobject) {
		// E.g. new DataCopyObject("Account") copies Account to Account with the initial empty
		// parent list and no mapping.
		this.source_sobject = sobject;
		this.target_sobject = sobject;
	}

	@JsonIgnore
	public boolean isMappingSpecified() {
		// False for a null mapping and for one with no entries, so an empty mapping counts as
		// none.
		return mapping != null && !mapping.getEntries().isEmpty();
	}

	@Override
	public String toString() {
		// E.g. "Account -> Account"; an unset side prints as null.
		return source_sobject + " -> " + target_sobject;
	}
}
