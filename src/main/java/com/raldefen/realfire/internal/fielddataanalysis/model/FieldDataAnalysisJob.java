/*
 * Holds the settings of one saved field analysis job: its name, chosen objects and fields, whether
 * text fields get per-value analysis, a query suffix, and a thread count that defaults to 5. Each
 * instance gets a generated id when built, and equality and hashing use only that id. So two jobs
 * with the same settings are still distinct, and removing jobs from the saved list depends on
 * this.
 */
package com.raldefen.realfire.internal.fielddataanalysis.model;

import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.realfire.internal.ui.UiUtils;

import java.util.ArrayList;
import java.util.List;

public class FieldDataAnalysisJob {
	public static final String JOB_PREFIX = "field-data-analysis-job";
	/**
	 * Ids are JOB_PREFIX, a dash and a random UUID from UiUtils.
	 */
	private String newId() {
		return JOB_PREFIX + "-" + UiUtils.randomUuid();
	}
	private String id = newId();
	private String name;
	private List<String> sobjects = new ArrayList<>();
	private List<String> fields = new ArrayList<>();
	private boolean deepAnalyzeTextFields = false;
	private String soqlSuffix;
	private int threads = 5;

	public String getName() {
		return name;
	}

	public FieldDataAnalysisJob setName(String name) {
		this.name = name;
		return this;
	}

	public List<String> getFields() {
		return fields;
	}

	public FieldDataAnalysisJob setFields(List<String> fields) {
		this.fields = fields;
		return this;
	}

	public String getSoqlSuffix() {
		return soqlSuffix;
	}

	public FieldDataAnalysisJob setSoqlSuffix(String whereClause) {
		this.soqlSuffix = whereClause;
		return this;
	}

	/**
	 * Hash and equals use only id, which is only reassigned in deepClone, so a job stays findable
	 * in hashed collections while its other settings change.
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
		FieldDataAnalysisJob other = (FieldDataAnalysisJob) obj;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		return true;
	}

	public List<String> getSobjects() {
		return sobjects;
	}

	public FieldDataAnalysisJob setSobjects(List<String> sobjects) {
		this.sobjects = sobjects;
		return this;
	}

	public String getId() {
		return id;
	}

	/**
	 * The JSON copy carries every field, id included, so the id is replaced to keep the copy from
	 * equalling the original; " Copy" is then added to the name.
	 */
	public FieldDataAnalysisJob deepClone() {
		FieldDataAnalysisJob retVal = JsonMapper.INSTANCE.deepClone(this);
		retVal.id = newId();
		retVal.setName(retVal.getName() + " Copy");
		return retVal;
	}

	public boolean isDeepAnalyzeTextFields() {
		return deepAnalyzeTextFields;
	}

	public FieldDataAnalysisJob setDeepAnalyzeTextFields(boolean valueAnalysis) {
		this.deepAnalyzeTextFields = valueAnalysis;
		return this;
	}

	public int getThreads() {
		return threads;
	}

	public FieldDataAnalysisJob setThreads(int threads) {
		this.threads = threads;
		return this;
	}

}
