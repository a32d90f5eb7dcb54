/*
 * Top-level Jackson target of the explain call: unknown attributes are ignored, and plans keeps
 * the order of the response.
 */
package com.raldefen.realfire.internal.soqlexplain.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * The REST response of /query?explain=soql: the plans Salesforce considered, cheapest first.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SoqlExplain {

	private List<Plan> plans = new ArrayList<>();
	private String sourceQuery;

	public List<Plan> getPlans() {
		return plans;
	}

	public void setPlans(List<Plan> plans) {
		// Null becomes an empty list, so getPlans never returns null and an empty result simply
		// lists no plans.
		this.plans = plans == null ? new ArrayList<>() : plans;
	}

	public String getSourceQuery() {
		return sourceQuery;
	}

	public void setSourceQuery(String sourceQuery) {
		this.sourceQuery = sourceQuery;
	}
}
