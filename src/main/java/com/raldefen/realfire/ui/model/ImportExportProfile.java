/*
 * Stores a named import/export profile for one object: the object name and an ordered list of
 * mappings between file columns and object fields. The list starts empty, and setMappings replaces
 * it outright, null included.
 */
package com.raldefen.realfire.ui.model;

import java.util.ArrayList;
import java.util.List;

public class ImportExportProfile {

	private String profileName = null;
	private String objectName = null;
	private List<ImportExportProfileMapping> mappings = new ArrayList<>();
	
	public String getObjectName() {
		return objectName;
	}
	
	public void setObjectName(String objectName) {
		this.objectName = objectName;
	}

	public List<ImportExportProfileMapping> getMappings() {
		return mappings;
	}

	public void setMappings(List<ImportExportProfileMapping> mappings) {
		this.mappings = mappings;
	}

	public String getProfileName() {
		return profileName;
	}

	public void setProfileName(String profileName) {
		this.profileName = profileName;
	}
	
}
