/*
 * Maps one plan object through Jackson, tolerating unknown attributes; its notes deserialize as
 * Note objects, so a table can list a plan followed by its notes as SoqlExplainPlanEntry rows and
 * tell them apart by isNote.
 */
package com.raldefen.realfire.internal.soqlexplain.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * One query plan of the REST explain response. The plan number is not part of the response; the
 * caller numbers the plans from 1 in the order given.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Plan implements SoqlExplainPlanEntry {

	/**
	 * JsonIgnore on both accessors keeps Jackson from reading or writing it, so it stays 0 until
	 * the caller numbers the plan.
	 */
	private int planNumber;
	/**
	 * Boxed, so a value absent from the response stays null rather than 0; the same holds for
	 * relativeCost and sobjectCardinality.
	 */
	private Long cardinality;
	private List<String> fields = new ArrayList<>();
	private String leadingOperationType;
	private List<Note> notes = new ArrayList<>();
	private Double relativeCost;
	private Long sobjectCardinality;
	private String sobjectType;

	@JsonIgnore
	public int getPlanNumber() {
		return planNumber;
	}

	@JsonIgnore
	public void setPlanNumber(int planNumber) {
		this.planNumber = planNumber;
	}

	public Long getCardinality() {
		return cardinality;
	}

	public void setCardinality(Long cardinality) {
		this.cardinality = cardinality;
	}

	public List<String> getFields() {
		return fields;
	}

	public void setFields(List<String> fields) {
		this.fields = fields == null ? new ArrayList<>() : fields;
	}

	public String getLeadingOperationType() {
		return leadingOperationType;
	}

	public void setLeadingOperationType(String leadingOperationType) {
		this.leadingOperationType = leadingOperationType;
	}

	public List<Note> getNotes() {
		return notes;
	}

	public void setNotes(List<Note> notes) {
		// A null notes array becomes an empty list, so a caller can iterate getNotes without a
		// null check; fields is treated the same way.
		this.notes = notes == null ? new ArrayList<>() : notes;
	}

	public Double getRelativeCost() {
		return relativeCost;
	}

	public void setRelativeCost(Double relativeCost) {
		this.relativeCost = relativeCost;
	}

	public Long getSobjectCardinality() {
		return sobjectCardinality;
	}

	public void setSobjectCardinality(Long sobjectCardinality) {
		this.sobjectCardinality = sobjectCardinality;
	}

	public String getSobjectType() {
		return sobjectType;
	}

	public void setSobjectType(String sobjectType) {
		this.sobjectType = sobjectType;
	}

	@Override
	@JsonIgnore
	public boolean isNote() {
		return false;
	}
}
