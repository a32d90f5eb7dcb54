/*
 * Mutable description of one list view: its ids, its label, the REST URLs for its describe and
 * results, whether it can be run as SOQL, and the SOQL once set. Setters chain, and the natural
 * order is by label.
 */
package com.raldefen.realfire.internal.connection.model;

/**
 * A list view of an object (REST /sobjects/{object}/listviews). soql is filled from the list view's
 * describe when needed. Ordered by label.
 */
public class ListView implements Comparable<ListView> {
	private String id;
	private String developerName;
	private String label;
	private String describeUrl;
	private String resultsUrl;
	private String url;
	/**
	 * soql stays null until set, separately from soqlCompatible.
	 */
	private boolean soqlCompatible;
	private String soql;

	public String getId() {
		return id;
	}

	public ListView setId(String id) {
		this.id = id;
		return this;
	}

	public String getDeveloperName() {
		return developerName;
	}

	public ListView setDeveloperName(String developerName) {
		this.developerName = developerName;
		return this;
	}

	public String getLabel() {
		return label;
	}

	public ListView setLabel(String label) {
		this.label = label;
		return this;
	}

	public String getDescribeUrl() {
		return describeUrl;
	}

	public ListView setDescribeUrl(String describeUrl) {
		this.describeUrl = describeUrl;
		return this;
	}

	public String getResultsUrl() {
		return resultsUrl;
	}

	public ListView setResultsUrl(String resultsUrl) {
		this.resultsUrl = resultsUrl;
		return this;
	}

	public String getUrl() {
		return url;
	}

	public ListView setUrl(String url) {
		this.url = url;
		return this;
	}

	public boolean isSoqlCompatible() {
		return soqlCompatible;
	}

	public ListView setSoqlCompatible(boolean soqlCompatible) {
		this.soqlCompatible = soqlCompatible;
		return this;
	}

	public String getSoql() {
		return soql;
	}

	public ListView setSoql(String soql) {
		this.soql = soql;
		return this;
	}
	@Override
	public int compareTo(ListView o) {
		// Labels compare ignoring case, with null treated as empty. "apple" sorts before "Banana",
		// and a view without a label sorts before any labelled one. Two views whose labels differ
		// only in case compare as 0, so a sorted set keeps just one of them.
		return String.CASE_INSENSITIVE_ORDER.compare(label == null ? "" : label, o.label == null ? "" : o.label);
	}
}
