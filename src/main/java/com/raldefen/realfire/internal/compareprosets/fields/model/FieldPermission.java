/*
 * Holds one field's read and edit flags for one profile or permission set, keyed by field name and
 * permset id, together with the errors from saving it. The setters return this for chaining.
 * deepClone copies through the JSON mapper and then sets the connection on the clone, since the
 * connection field is transient.
 */
package com.raldefen.realfire.internal.compareprosets.fields.model;

import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.realfire.internal.connection.SalesforceConnection;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents the read/edit permission of one field for one profile or
 * permission set, together with any errors from saving it.
 *
 */
public class FieldPermission {
	// Not serialized, only for internal use
	private transient SalesforceConnection connection;

	private String id;
	private String field;
	private String permsetId;
	private boolean read;
	private boolean edit;
	/**
	 * Starts empty; setErrors replaces the list, clearErrors empties it in place, and isErrored
	 * reports whether it holds anything.
	 */
	private List<String> errors = new ArrayList<>();

	public String getId() {
		return id;
	}

	public FieldPermission setId(String id) {
		this.id = id;
		return this;
	}
	
	public String getPermsetId() {
		return permsetId;
	}

	public FieldPermission setPermsetId(String permsetId) {
		this.permsetId = permsetId;
		return this;
	}

	public boolean isRead() {
		return read;
	}

	public FieldPermission setRead(boolean add) {
		this.read = add;
		return this;
	}
	
	public boolean isEdit() {
		return edit;
	}

	public FieldPermission setEdit(boolean update) {
		this.edit = update;
		return this;
	}

	
	public List<String> getErrors() {
		return errors;
	}

	public FieldPermission setErrors(List<String> errors) {
		this.errors = errors;
		return this;
	}

	public void clearErrors() {
		this.errors.clear();
	}

	public boolean isNoAccess() {
		// True only when both flags are false.
		return !read && !edit;
	}

	public String getAccessCode()
	{
		// Edit outranks read: edit true gives "U" whatever read is, read alone gives "R", and
		// neither gives an empty string.
		if (edit)
			return "U";
		if (read)
			return "R";
		return "";
	}
	
	public boolean isErrored() {
		return !errors.isEmpty();
	}

	public SalesforceConnection getConnection() {
		return connection;
	}

	public FieldPermission setConnection(SalesforceConnection connection) {
		this.connection = connection;
		return this;
	}

	public FieldPermission deepClone() {
		FieldPermission clone = (FieldPermission) JsonMapper.INSTANCE.deepClone(this);
		clone.setConnection(connection);
		return clone;
	}

	public String getField() {
		return field;
	}

	public FieldPermission setField(String field) {
		this.field = field;
		return this;
	}

}
