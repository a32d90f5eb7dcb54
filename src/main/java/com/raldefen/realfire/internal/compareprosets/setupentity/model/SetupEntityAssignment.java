package com.raldefen.realfire.internal.compareprosets.setupentity.model;

import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.realfire.internal.connection.SalesforceConnection;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents assignment of a setup entity to a profile/permset
 */
public class SetupEntityAssignment {
	/**
	 * Stays null when built with the no-arg or two-argument constructor.
	 */
	private String id;  // Assignment record id
	private String setupEntityId; // Id of the setup entity to which assignment is present
	private String prosetId; // Id of profile/permset
	private boolean deleted; // Marks assignment as deleted
	private List<String> errors = new ArrayList<>();
	/**
	 * deepClone attaches this same connection to the copy explicitly, rather than carrying it
	 * through the JSON copy.
	 */
	private transient SalesforceConnection connection;
	

	public SetupEntityAssignment() {
	}
	
	public SetupEntityAssignment(String setupEntityId, String prosetId) {
		this.prosetId = prosetId;
		this.setupEntityId = setupEntityId;
	}

	public SetupEntityAssignment(String id, String setupEntityId, String prosetId) {
		this.id = id;
		this.prosetId = prosetId;
		this.setupEntityId = setupEntityId;
	}

	// Id of profile/permset
	public String getProsetId() {
		return prosetId;
	}

	public SetupEntityAssignment setProsetId(String assigneeId) {
		this.prosetId = assigneeId;
		return this;
	}

	// Id of the setup entity to which assignment is present
	public String getSetupEntityId() {
		return setupEntityId;
	}

	public SetupEntityAssignment setSetupEntityId(String permSetId) {
		this.setupEntityId = permSetId;
		return this;
	}

	// Assignment record id
	public String getId() {
		return id;
	}

	/**
	 * Sets id of assignment
	 */
	public SetupEntityAssignment setId(String id) {
		this.id = id;
		return this;
	}

	/**
	 * True if its deleted else false 
	 */
	public boolean isDeleted() {
		return deleted;
	}

	public SetupEntityAssignment setDeleted(boolean isRemoved) {
		this.deleted = isRemoved;
		return this;
	}

	/**
	 * Error messages about the assignment when failed during saving. Multiple messages if for some reason more than one error occured 
	 */
	public List<String> getErrors() {
		return errors;
	}

	/**
	 * Sets error details about failed assignment
	 */
	public SetupEntityAssignment setErrors(List<String> errors) {
		// Keeps the given list itself, so clearErrors later empties the caller's list too. It must
		// not be null, because isErrored and clearErrors call it directly.
		this.errors = errors;
		return this;
	}

	/**
	 * True if there are any errors
	 */
	public boolean isErrored() {
		return !errors.isEmpty();
	}

	/**
	 * Clears all errors
	 */
	public void clearErrors() {
		// Empties the list in place rather than replacing it.
		errors.clear();
	}
	
	/**
	 * Salesforce org or connection on which assignment is present
	 */
	public SalesforceConnection getConnection() {
		return connection;
	}

	/**
	 * Sets salesforce connection
	 */
	public SetupEntityAssignment setConnection(SalesforceConnection connection) {
		this.connection = connection;
		return this;
	}

	/**
	 * Creates a deep copy of current assignment
	 */
	public SetupEntityAssignment deepClone() {
		// The copy is made through a JSON round trip, and the connection is set on it afterwards.
		SetupEntityAssignment cloned = JsonMapper.INSTANCE.deepClone(this);
		cloned.setConnection(connection);
		return cloned;
	}
}
