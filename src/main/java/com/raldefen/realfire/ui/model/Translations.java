/*
 * Wraps a metadata Translations object and indexes its custom label translations by name for
 * direct lookup.
 */
package com.raldefen.realfire.ui.model;

import com.sforce.soap.metadata.CustomLabelTranslation;

import java.util.HashMap;
import java.util.Map;

public class Translations {
	
	private com.sforce.soap.metadata.Translations translationsObject = null;
	private Map<String, CustomLabelTranslation> customLabelTranslations = null;

	public Translations(com.sforce.soap.metadata.Translations translationsObject) {
		this.translationsObject = translationsObject;
		// The map is built once here, so labels added to the wrapped object later are not found by
		// lookups.
		buildMap();
	}

	private void buildMap() {
		customLabelTranslations = new HashMap<String, CustomLabelTranslation>();

		CustomLabelTranslation[] customLabels = translationsObject.getCustomLabels();
		for (CustomLabelTranslation customLabel : customLabels) {
			// If two labels share a name, the later one replaces the earlier one.
			customLabelTranslations.put(customLabel.getName(), customLabel);
		}
	}
	
	public CustomLabelTranslation getCustomLabelTranslation(String customLabelName) {
		// Returns null when no label has that name.
		return customLabelTranslations.get(customLabelName);
	}
	
	public String getLanguageCode() {
		// The wrapped object's full name serves as the language code.
		return translationsObject.getFullName();
	}
	
	
	
}
