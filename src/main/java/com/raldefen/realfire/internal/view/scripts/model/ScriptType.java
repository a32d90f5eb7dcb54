/*
 * Kinds of script that can be saved or run, each with a display label, plus predicates for
 * branching on the kind. isQuery is true for every kind except apex and rest, so the DML and
 * metadata kinds count as queries. getCodeLanguage picks the editor language: apex for apex, json
 * for rest and sfsql for all the others.
 */
package com.raldefen.realfire.internal.view.scripts.model;

import com.raldefen.realfire.internal.common.widgets.SourceLanguage;

public enum ScriptType {

	soql("Soql"),
	apex("Apex"),
	sosl("Sosl"),
	insert("DML Insert"),
	update("DML Update"),
	delete("DML Delete"),
	undelete("DML Undelete"),
	purge("DML Purge"),
	rest("Rest API"),
	metadata_deploy("Metadata Deploy"),
	metadata_retrieve("Metadata Retrieve");


	private String label;
	private ScriptType(String label) {
		this.label = label;
	}
	public String getLabel() {
		return label;
	}
	public boolean isApex() {
		return this == apex;
	}
	public boolean isRest() {
		return this == rest;
	}
	public boolean isMetadataRetrieve() {
		return this == metadata_retrieve;
	}
	public boolean isMetadataDeploy() {
		return this == metadata_deploy;
	}
	public boolean isSoql() {
		return this == soql;
	}
	public boolean isSosl() {
		return this == sosl;
	}
	public boolean isQuery() {
		return this != apex && this != rest;
	}
	public boolean isUpdate() {
		return this == update;
	}
	public boolean isDelete() {
		return this == delete;
	}
	public boolean isUndelete() {
		return this == undelete;
	}
	public boolean isPurge() {
		return this == purge;
	}
	public SourceLanguage getCodeLanguage() {
		if (this == apex) {
			return SourceLanguage.apex;
		} else if (this == rest) {
			return SourceLanguage.json;
		} else {
			return SourceLanguage.sfsql;
		}
	}
}
