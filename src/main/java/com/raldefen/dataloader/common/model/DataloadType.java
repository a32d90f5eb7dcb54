/*
 * Lists the step operations with display labels and groups them into export, import and DML
 * families through predicates. From those families it derives the source types a step may read
 * from and write to. isOutputApplicable is true exactly when the output list is non-empty.
 */
package com.raldefen.dataloader.common.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Operation of a dataload step. Export types read Salesforce into files, import types write files
 * into Salesforce, the sql_ types run a DML statement on a Salesforce connection, data_copy copies
 * records between two connections and file_split / data_mask work on files only.
 */
public enum DataloadType {
	export("Export Soql"),
	export_objects("Export Objects"),
	export_bulk_results("Export Bulk Results"),
	insert("Insert"),
	update("Update"),
	upsert("Upsert"),
	delete("Delete"),
	delete_hard("Delete Hard"),
	undelete("Undelete"),
	purge("Purge"),
	sql_delete("DML Delete"),
	sql_update("DML Update"),
	sql_undelete("DML Undelete"),
	sql_purge("DML Purge"),
	data_copy("Data Copy"),
	data_mask("Data Mask"),
	file_split("File Split");

	/**
	 * getLabel and getUILabel both return this same label.
	 */
	private final String label;

	DataloadType(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}

	public String getUILabel() {
		return label;
	}

	public boolean isExportBased() {
		// data_copy, data_mask and file_split belong to none of the three families, so each has
		// only its own single-constant check.
		return this == export || this == export_objects || this == export_bulk_results;
	}

	public boolean isImportBased() {
		return this == insert || this == update || this == upsert || this == delete || this == delete_hard || this == undelete || this == purge;
	}

	public boolean isSqlBased() {
		return this == sql_delete || this == sql_update || this == sql_undelete || this == sql_purge;
	}

	public boolean isExportObjects() {
		return this == export_objects;
	}

	public boolean isExportBulkResults() {
		return this == export_bulk_results;
	}

	public boolean isInsert() {
		return this == insert;
	}

	public boolean isUpdate() {
		return this == update;
	}

	public boolean isUpsert() {
		return this == upsert;
	}

	/**
	 * Soft and hard deletes.
	 */
	public boolean isDelete() {
		// There is no predicate for delete_hard alone; this one is true for both delete constants.
		return this == delete || this == delete_hard;
	}

	public boolean isUndelete() {
		return this == undelete;
	}

	public boolean isPurge() {
		return this == purge;
	}

	public boolean isSqlBasedDelete() {
		return this == sql_delete;
	}

	public boolean isSqlUpdate() {
		return this == sql_update;
	}

	public boolean isSqlUndelete() {
		return this == sql_undelete;
	}

	public boolean isSqlPurge() {
		return this == sql_purge;
	}

	public boolean isDataCopy() {
		return this == data_copy;
	}

	public boolean isDataMask() {
		return this == data_mask;
	}

	public boolean isFileSplit() {
		return this == file_split;
	}

	/**
	 * Source types a step of this type can read from.
	 */
	public List<DataSourceType> getValidInputSources() {
		// Only import steps and file_split read files. Every other constant, including any one
		// added later, falls through to sfdc.
		if (isImportBased() || isFileSplit()) {
			return list(DataSourceType.file);
		}
		// export, sql, data mask and data copy steps read a Salesforce connection
		return list(DataSourceType.sfdc);
	}

	/**
	 * Source types a step of this type can write to; empty when the step has no output (DML and
	 * data mask steps change the records of their input connection).
	 */
	public List<DataSourceType> getValidOutputSources() {
		// Checked first, so DML and data mask steps get an empty list. For example, sql_update
		// gives [], upsert and data_copy give [sfdc], and export_bulk_results and file_split give
		// [file].
		if (isSqlBased() || isDataMask()) {
			return Collections.emptyList();
		}
		if (isImportBased() || isDataCopy()) {
			return list(DataSourceType.sfdc);
		}
		// Any constant not caught above, including a newly added one, defaults to file output.
		return list(DataSourceType.file);
	}

	public boolean isOutputApplicable() {
		return !getValidOutputSources().isEmpty();
	}

	private static List<DataSourceType> list(DataSourceType... types) {
		// Builds a fresh, resizable list on each call, so a caller may change it without affecting
		// others. The empty output case instead returns Collections.emptyList(), which throws on
		// add.
		return new ArrayList<>(Arrays.asList(types));
	}
}
