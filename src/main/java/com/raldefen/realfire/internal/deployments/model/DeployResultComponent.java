/*
 * Holds one component outcome as flat fields with fluent setters, so a whole record can be filled
 * in a single chain. The string fields stay null and the flags stay false until set.
 */
package com.raldefen.realfire.internal.deployments.model;

/**
 * Outcome of one component of a deployment, read from the DeployMessage of the Metadata API.
 */
public class DeployResultComponent {

	/**
	 * The id and the names are stored as given; nothing here parses or checks them.
	 */
	private String id;
	private String componentType;
	private String fullName;
	private String fileName;
	/**
	 * Four separate flags, each false until set; the class itself does not tie one flag to
	 * another.
	 */
	private boolean success;
	private boolean created;
	private boolean changed;
	private boolean deleted;
	/**
	 * Both stay null until set; problem holds the message and problemType holds its kind.
	 */
	private String problemType;
	private String problem;
	/**
	 * Primitive ints start at 0, so a position that was never set reads as 0 rather than null.
	 */
	private int lineNumber;
	private int columnNumber;

	public String getId() {
		return id;
	}

	public DeployResultComponent setId(String id) {
		this.id = id;
		return this;
	}

	public String getComponentType() {
		return componentType;
	}

	public DeployResultComponent setComponentType(String componentType) {
		this.componentType = componentType;
		return this;
	}

	public String getFullName() {
		return fullName;
	}

	public DeployResultComponent setFullName(String fullName) {
		this.fullName = fullName;
		return this;
	}

	public String getFileName() {
		return fileName;
	}

	public DeployResultComponent setFileName(String fileName) {
		this.fileName = fileName;
		return this;
	}

	public boolean isSuccess() {
		return success;
	}

	public DeployResultComponent setSuccess(boolean success) {
		this.success = success;
		return this;
	}

	public boolean isCreated() {
		return created;
	}

	public DeployResultComponent setCreated(boolean created) {
		this.created = created;
		return this;
	}

	public boolean isChanged() {
		return changed;
	}

	public DeployResultComponent setChanged(boolean changed) {
		this.changed = changed;
		return this;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public DeployResultComponent setDeleted(boolean deleted) {
		this.deleted = deleted;
		return this;
	}

	public String getProblemType() {
		return problemType;
	}

	public DeployResultComponent setProblemType(String problemType) {
		this.problemType = problemType;
		return this;
	}

	public String getProblem() {
		return problem;
	}

	public DeployResultComponent setProblem(String problem) {
		this.problem = problem;
		return this;
	}

	public int getLineNumber() {
		return lineNumber;
	}

	public DeployResultComponent setLineNumber(int lineNumber) {
		this.lineNumber = lineNumber;
		return this;
	}

	public int getColumnNumber() {
		return columnNumber;
	}

	public DeployResultComponent setColumnNumber(int columnNumber) {
		this.columnNumber = columnNumber;
		return this;
	}


}
