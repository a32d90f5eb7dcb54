/*
 * Data holder for one saved script, identified by a generated id and carrying its name, text,
 * type, target sObject, creation time and connection list. Setters return the instance for
 * chaining. setText also derives the type again, so call setType after setText when a type must be
 * forced. Equality and hashing use only the id, while sorting uses the name.
 */
package com.raldefen.realfire.internal.view.scripts.model;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.realfire.internal.editor.bindvariable.ScriptExecutor;
import com.raldefen.realfire.internal.ui.UiUtils;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

public class SavedScript  implements Comparable<SavedScript>{

	/**
	 * Each new instance gets a fresh random id unless setId replaces it.
	 */
	private String id = UiUtils.randomUuid();
	private String name;
	private ScriptType type = ScriptType.apex;
	private String sobject;
	private String text = null;
	private ZonedDateTime createdDatetime = ZonedDateTime.now();
	private List<String> connections = new ArrayList<>();

	public SavedScript() {
	}

	public SavedScript(String text) {
		setText(text);
	}

	public String getText() {
		return text;
	}

	public SavedScript setText(String soql) {
		this.text = soql;
		// Overwrites any type set earlier with the one ScriptExecutor detects from the text.
		this.type = ScriptExecutor.detectScriptType(this.text);
		return this;
	}

	public ScriptType getType() {
		return type;
	}

	public SavedScript setType(ScriptType type) {
		this.type = type;
		return this;
	}

	public boolean isQuery() {
		// True for every type except apex, so rest scripts count as queries here even though
		// ScriptType.isQuery leaves them out.
		return !type.isApex();
	}

	public String getId() {
		return id;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		SavedScript other = (SavedScript) obj;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		return true;
	}

	public SavedScript setId(String id) {
		this.id = id;
		return this;
	}

	public String getName() {
		return name;
	}

	public SavedScript setName(String name) {
		this.name = name;
		return this;
	}

	public ZonedDateTime getCreatedDatetime() {
		return createdDatetime;
	}

	public SavedScript setCreatedDatetime(ZonedDateTime createdDatetime) {
		this.createdDatetime = createdDatetime;
		return this;
	}

	public List<String> getConnections() {
		// Returns the stored list itself, so changes made by the caller change this script.
		return connections;
	}

	public SavedScript setConnections(List<String> connections) {
		// Stores the given reference as it is; a null is not replaced by an empty list.
		this.connections = connections;
		return this;
	}

	public String getSobject() {
		return sobject;
	}

	public SavedScript setSobject(String sobject) {
		this.sobject = sobject;
		return this;
	}

	@Override
	public int compareTo(SavedScript o) {
		// Orders by name, so two scripts with different ids can compare as equal here.
		return TypeUtils.compare(this.name, o.name);
	}
}
