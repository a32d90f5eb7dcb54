/*
 * Adds the source run's profile name, start time and analyzed record count to one field's analysis
 * result, so a single object can be one row of the stats table. The setters return this, so they
 * can be chained after the row is built.
 */
package com.raldefen.realfire.internal.editor.columns;

import com.raldefen.realfire.internal.fielddataanalysis.model.FieldDataAnalysisField;

import java.time.ZonedDateTime;

public class FieldAnalysisStats extends FieldDataAnalysisField {


	private String profileName;

	private ZonedDateTime analyzedAt;

	/**
	 * Total records the run analyzed; the stats table uses it as the base for the populated
	 * percentage.
	 */
	private int recordsProcessed;
	
	public String getProfileName() {
		return profileName;
	}

	public FieldAnalysisStats setProfileName(String profileName) {
		this.profileName = profileName;
		return this;
	}

	public ZonedDateTime getAnalyzedAt() {
		return analyzedAt;
	}

	public FieldAnalysisStats setAnalyzedAt(ZonedDateTime analyzedAt) {
		this.analyzedAt = analyzedAt;
		return this;
	}

	public int getRecordsProcessed() {
		return recordsProcessed;
	}

	public FieldAnalysisStats setRecordsProcessed(int recordsProcessed) {
		this.recordsProcessed = recordsProcessed;
		return this;
	}

	
	
}
