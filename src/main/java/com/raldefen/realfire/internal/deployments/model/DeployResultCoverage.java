/*
 * Holds the coverage figures of one class or trigger as a plain bean whose setters return the same
 * object, so a result can be filled in one chained expression. The two counts are kept raw rather
 * than as a percentage: with 40 locations in total and 10 not covered, 30 are covered, or 75
 * percent, and any such figure has to be worked out from them.
 */
package com.raldefen.realfire.internal.deployments.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Code coverage of one Apex class or trigger after the tests of a deployment, with the coverage warning for it if any.
 */
public class DeployResultCoverage {

	private String id;
	private String namespace;
	private String name;
	private int locationsTotalCount;
	private int locationsNotCoveredCount;
	/**
	 * Both location lists start empty rather than null. setSoqls and setDmls store the caller's
	 * list itself, so later changes to that list show here, and passing null makes the getter
	 * return null.
	 */
	private List<CodeLocation> soqls = new ArrayList<>();
	private List<CodeLocation> dmls = new ArrayList<>();
	/**
	 * Stays null until a warning is set.
	 */
	private String message;

	public String getId() {
		return id;
	}

	public DeployResultCoverage setId(String id) {
		this.id = id;
		return this;
	}

	public String getNamespace() {
		return namespace;
	}

	public DeployResultCoverage setNamespace(String namespace) {
		this.namespace = namespace;
		return this;
	}

	public String getName() {
		return name;
	}

	public DeployResultCoverage setName(String name) {
		this.name = name;
		return this;
	}

	public int getLocationsTotalCount() {
		return locationsTotalCount;
	}

	public DeployResultCoverage setLocationsTotalCount(int locationsTotalCount) {
		this.locationsTotalCount = locationsTotalCount;
		return this;
	}

	public int getLocationsNotCoveredCount() {
		return locationsNotCoveredCount;
	}

	public DeployResultCoverage setLocationsNotCoveredCount(int locationsNotCoveredCount) {
		this.locationsNotCoveredCount = locationsNotCoveredCount;
		return this;
	}

	public List<CodeLocation> getSoqls() {
		return soqls;
	}

	public DeployResultCoverage setSoqls(List<CodeLocation> soqls) {
		this.soqls = soqls;
		return this;
	}

	public List<CodeLocation> getDmls() {
		return dmls;
	}

	public DeployResultCoverage setDmls(List<CodeLocation> dmls) {
		this.dmls = dmls;
		return this;
	}

	public String getMessage() {
		return message;
	}

	public DeployResultCoverage setMessage(String message) {
		this.message = message;
		return this;
	}


}
