/*
 * Holds a SOSL search string, its connection and the result record sets, with chained setters.
 * setNewInput replaces the results with a new empty list, so a list obtained earlier from
 * getResults keeps its old contents.
 */
package com.raldefen.realfire.internal.connection.model.query;

import com.raldefen.realfire.internal.connection.SalesforceConnection;

import java.util.ArrayList;
import java.util.List;

public class SoslQueryState {
	
	private String sosl;
	private SalesforceConnection connection;
	private List<SfdcRecordSet> results = new ArrayList<>();;
	
	public SoslQueryState() {
	}
	
	public SoslQueryState(SalesforceConnection connection, String soql) {
		this.connection = connection;
		this.sosl = soql;
	}
	
	public String getSosl() {
		return sosl;
	}
	
	public SoslQueryState setSosl(String soql) {
		this.sosl = soql;
		return this;
	}

	public SalesforceConnection getConnection() {
		return connection;
	}

	public SoslQueryState setConnection(SalesforceConnection connection) {
		this.connection = connection;
		return this;
	}

	public void setNewInput(SalesforceConnection connection, String soql) {
		this.connection = connection;
		this.sosl = soql;
		results = new ArrayList<>();
	}

	public List<SfdcRecordSet> getResults() {
		return results;
	}

	/**
	 * Stores the given list itself; a later setNewInput swaps it out rather than clearing it.
	 */
	public SoslQueryState setResults(List<SfdcRecordSet> results) {
		this.results = results;
		return this;
	}
}
