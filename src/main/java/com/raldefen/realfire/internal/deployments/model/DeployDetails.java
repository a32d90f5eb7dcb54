/*
 * Gathers what a deploy result leaves behind into one object built with fluent setters. The three
 * lists start empty, so their getters return null only if a setter was given null. The log id
 * starts null and the total time starts at 0.
 */
package com.raldefen.realfire.internal.deployments.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Details of a deploy result kept with the run: the component outcomes, the test outcomes (failures first) and the coverages.
 */
public class DeployDetails {

	private List<DeployResultComponent> components = new ArrayList<>();
	private List<DeployResultTest> tests = new ArrayList<>();
	private List<DeployResultCoverage> coverages = new ArrayList<>();
	private String apexLogId;
	/**
	 * Stored as given, with no unit conversion here.
	 */
	private double totalTestTime;

	public List<DeployResultComponent> getComponents() {
		return components;
	}

	/**
	 * The setters store the list passed in as it is, so later changes the caller makes to it show
	 * through these details.
	 */
	public DeployDetails setComponents(List<DeployResultComponent> components) {
		this.components = components;
		return this;
	}

	public List<DeployResultTest> getTests() {
		return tests;
	}

	public DeployDetails setTests(List<DeployResultTest> tests) {
		this.tests = tests;
		return this;
	}

	public List<DeployResultCoverage> getCoverages() {
		return coverages;
	}

	public DeployDetails setCoverages(List<DeployResultCoverage> coverages) {
		this.coverages = coverages;
		return this;
	}

	public String getApexLogId() {
		return apexLogId;
	}

	public DeployDetails setApexLogId(String apexLogId) {
		this.apexLogId = apexLogId;
		return this;
	}

	public double getTotalTestTime() {
		return totalTestTime;
	}

	public DeployDetails setTotalTestTime(double totalTestTime) {
		this.totalTestTime = totalTestTime;
		return this;
	}


}
