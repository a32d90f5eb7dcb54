/*
 * Holds the attributes of a custom object, seeded with sharing, API, deployment and name-field
 * defaults, and converts them to a CustomObject. Writes go through setAttribute, which fills in
 * auto-number name settings, and the API name and plural label from the label. toMetadata then
 * attaches a name field built from the Name attributes.
 */
package com.raldefen.realfire.internal.editor.columns;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.sforce.soap.metadata.CustomField;
import com.sforce.soap.metadata.CustomObject;
import com.sforce.soap.metadata.FieldType;
import com.sforce.soap.metadata.Metadata;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class CustomObjectBuilder extends MetadataBuilder {

	public CustomObjectBuilder() {
		super(CustomObject.class, Dtils.mapOf("Enable Sharing", true, "Enable BulkApi", true, "Enable Streaming Api", true, "Name Type", "Text", "Name Label", "Name", "Deployment Status",
				"Deployed", "External Sharing Model", "Private", "Internal Sharing Model", "Read"));
	}

	public CustomObjectBuilder setAttribute(String name, Object value) {
		super.setValue(name, value);

		String stringValue = TypeUtils.toString(value);

		if (this.matchesIgnoreCase(name, "Name Type")) {
			// When the name type becomes Auto Number, a missing format is built from the API name,
			// e.g. "Invoice__c" gives "INV-{0000000000}". A missing starting number becomes 1.
			if ("Auto Number".equalsIgnoreCase(stringValue)) {
				// Auto apply of avalues
				if (Dtils.isBlank(getValue("Name Format"))) {
					String objPrefix = StringUtils.left(Dtils.firstNotBlank(this.getApiName(), "OBJ"), 3).toUpperCase();
					setAttribute("Name Format", objPrefix + "-{0000000000}");
				}
				if (Dtils.isBlank(getValue("Starting Number"))) {
					setAttribute("Starting Number", 1);
				}
			}
		}

		// Unlike custom fields, an existing API name or plural label is kept and only blank ones
		// are derived. For example, label "Invoice" gives "Invoice__c" and "Invoices".
		if ("Label".equalsIgnoreCase(name) && Dtils.isNotBlank(getLabel())) {
			if (Dtils.isBlank(getApiName())) {
				setApiName(toApiName(this.getLabel(), true));
			}
			if (Dtils.isBlank(getString("Plural Label"))) {
				setAttribute("Plural Label", getLabel() + "s");
			}
		}
		return this;
	}

	@Override
	public Metadata toMetadata(List columnSpecs) {
		Map<String, ColumnSpec> columnSpecMap = indexByName(columnSpecs);

		CustomObject customObj = (CustomObject) super.toMetadata(columnSpecs);
		// The name field is built from several Name attributes rather than one column. resolveEnum
		// needs a "Name Type" spec among columnSpecs.
		customObj.setNameField(buildNameField(columnSpecMap));

		return customObj;
	}

	private CustomField buildNameField(Map<String, ColumnSpec> columnSpecMap) {
		CustomField field = new CustomField();

		field.setLabel(this.getString("Name Label"));
		field.setType((FieldType) this.resolveEnum(columnSpecMap, "Name Type", FieldType.class));
		field.setDisplayFormat(this.getString("Name Format"));
		// getInt gives 0 when no starting number is stored.
		field.setStartingNumber(this.getInt("Starting Number"));

		return field;
	}

	@Override
	public Object setValue(String name, Object value) {
		return setAttribute(name, value);
	}

}
