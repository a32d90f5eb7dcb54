/*
 * Maps one column of an import or export file, by name and with its format string, to one field of
 * the target object. All three values start null and are plain mutable properties.
 */
package com.raldefen.realfire.ui.model;

public class ImportExportProfileMapping {
	private String fileFieldFormat = null;
	private String fileFieldName = null;
	private String objectFieldName = null;
	
	public String getFileFieldFormat() {
		return fileFieldFormat;
	}
	
	public void setFileFieldFormat(String fileFieldFormat) {
		this.fileFieldFormat = fileFieldFormat;
	}
	
	public String getFileFieldName() {
		return fileFieldName;
	}
	
	public void setFileFieldName(String fileFieldName) {
		this.fileFieldName = fileFieldName;
	}
	
	public String getObjectFieldName() {
		return objectFieldName;
	}
	
	public void setObjectFieldName(String objectFieldName) {
		this.objectFieldName = objectFieldName;
	}
}
