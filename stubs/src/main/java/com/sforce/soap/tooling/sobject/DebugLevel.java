/*
 * Stand-in for the Salesforce Tooling API client's com.sforce.soap.tooling.sobject.DebugLevel
 * (force-tooling-api; not served by Maven Central): the writable fields of the DebugLevel object.
 * Field names are the API field names, as they are written into the request.
 */
package com.sforce.soap.tooling.sobject;

/**
 * Only the writable fields are kept; the generated class also carries read-only ones such as
 * CreatedDate, and since bind skips unmatched elements, those values from a query are dropped.
 */
public class DebugLevel extends SObject {

	private String ApexCode;
	private String ApexProfiling;
	private String Callout;
	private String Database;
	private String DeveloperName;
	private String Language;
	private String MasterLabel;
	private String Nba;
	private String System;
	private String Validation;
	private String Visualforce;
	private String Wave;
	private String Workflow;

	public String getApexCode() {
		return ApexCode;
	}

	public void setApexCode(String apexCode) {
		this.ApexCode = apexCode;
	}

	public String getApexProfiling() {
		return ApexProfiling;
	}

	public void setApexProfiling(String apexProfiling) {
		this.ApexProfiling = apexProfiling;
	}

	public String getCallout() {
		return Callout;
	}

	public void setCallout(String callout) {
		this.Callout = callout;
	}

	public String getDatabase() {
		return Database;
	}

	public void setDatabase(String database) {
		this.Database = database;
	}

	public String getDeveloperName() {
		return DeveloperName;
	}

	public void setDeveloperName(String developerName) {
		this.DeveloperName = developerName;
	}

	public String getLanguage() {
		return Language;
	}

	public void setLanguage(String language) {
		this.Language = language;
	}

	public String getMasterLabel() {
		return MasterLabel;
	}

	public void setMasterLabel(String masterLabel) {
		this.MasterLabel = masterLabel;
	}

	public String getNba() {
		return Nba;
	}

	public void setNba(String nba) {
		this.Nba = nba;
	}

	public String getSystem() {
		return System;
	}

	public void setSystem(String system) {
		this.System = system;
	}

	public String getValidation() {
		return Validation;
	}

	public void setValidation(String validation) {
		this.Validation = validation;
	}

	public String getVisualforce() {
		return Visualforce;
	}

	public void setVisualforce(String visualforce) {
		this.Visualforce = visualforce;
	}

	public String getWave() {
		return Wave;
	}

	public void setWave(String wave) {
		this.Wave = wave;
	}

	public String getWorkflow() {
		return Workflow;
	}

	public void setWorkflow(String workflow) {
		this.Workflow = workflow;
	}
}
