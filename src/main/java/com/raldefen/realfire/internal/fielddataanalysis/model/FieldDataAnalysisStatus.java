/*
 * Lists the stages and outcomes of an analysis run, each carrying a display label returned through
 * getUILabel.
 */
package com.raldefen.realfire.internal.fielddataanalysis.model;

import com.raldefen.common.core.utils.UILabelProvider;

public enum FieldDataAnalysisStatus implements UILabelProvider {
	not_analyzed("Not Analyzed"), 
	querying("Querying"), 
	analyzing("Analyzing"),
	completed("Completed"),
	completed_with_errors("Completed with Errors"), 
	error("Error") 
	;
	
	private String label;
	FieldDataAnalysisStatus(String label) {
		this.label = label;
	}
	
	@Override
	public String getUILabel() {
		return label;
	}

}
