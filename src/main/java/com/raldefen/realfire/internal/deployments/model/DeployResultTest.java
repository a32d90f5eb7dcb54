/*
 * Holds the result of one test method as a bean whose setters each return the same object, so a
 * result can be built in one chained expression. Fields that are never set keep Java defaults:
 * success is false, time is 0.0 and the text fields are null.
 */
package com.raldefen.realfire.internal.deployments.model;

/**
 * Outcome of one Apex test method run by a deployment; only failures carry a message and stack trace.
 */
public class DeployResultTest {

	private String id;
	private String namespace;
	private String className;
	private String method;
	/**
	 * Defaults to false, so a result built without setSuccess(true) reads as failed.
	 */
	private boolean success;
	private String message;
	private String stacktrace;
	/**
	 * Stored exactly as given; it stays 0.0 when never set.
	 */
	private double time;
	private boolean seeAllData;

	public String getId() {
		return id;
	}

	public DeployResultTest setId(String id) {
		this.id = id;
		return this;
	}

	public String getNamespace() {
		return namespace;
	}

	public DeployResultTest setNamespace(String namespace) {
		this.namespace = namespace;
		return this;
	}

	public String getClassName() {
		return className;
	}

	public DeployResultTest setClassName(String className) {
		this.className = className;
		return this;
	}

	public String getMethod() {
		return method;
	}

	public DeployResultTest setMethod(String method) {
		this.method = method;
		return this;
	}

	public boolean isSuccess() {
		return success;
	}

	public DeployResultTest setSuccess(boolean success) {
		this.success = success;
		return this;
	}

	public String getMessage() {
		return message;
	}

	public DeployResultTest setMessage(String message) {
		this.message = message;
		return this;
	}

	public String getStacktrace() {
		return stacktrace;
	}

	public DeployResultTest setStacktrace(String stacktrace) {
		this.stacktrace = stacktrace;
		return this;
	}

	public double getTime() {
		return time;
	}

	public DeployResultTest setTime(double time) {
		this.time = time;
		return this;
	}

	public boolean isSeeAllData() {
		return seeAllData;
	}

	public DeployResultTest setSeeAllData(boolean seeAllData) {
		this.seeAllData = seeAllData;
		return this;
	}


}
