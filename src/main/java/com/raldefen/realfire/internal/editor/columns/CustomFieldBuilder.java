/*
 * Holds the editable attributes of one custom field, keyed by column header, and turns them into a
 * CustomField metadata object. Every write goes through setAttribute, because setValue is routed
 * there. setAttribute stores the value and then derives dependent attributes: the API name from
 * the label, the child API name from the child label, and type defaults when the type changes. On
 * export, writeProperty builds a ValueSet for the picklist value set column, and parseEnum swaps
 * in the formula return type for the Type column. Picklist entries live in one shared holder,
 * which getValue hands to the editor and buildValueSetDefinition reads.
 */
package com.raldefen.realfire.internal.editor.columns;

import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.sforce.soap.metadata.CustomField;
import com.sforce.soap.metadata.CustomValue;
import com.sforce.soap.metadata.Metadata;
import com.sforce.soap.metadata.ValueSet;
import com.sforce.soap.metadata.ValueSetValuesDefinition;

import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class CustomFieldBuilder extends MetadataBuilder {

	/**
	 * Picklist entries for a custom-values picklist. getValue returns this same instance, and
	 * buildValueSetDefinition reads it, and may sort it in place, when the field is exported.
	 */
	private PicklistEditValue picklistValues = new PicklistEditValue();

	public CustomFieldBuilder() {
		// The superclass applies these defaults through the overridden setValue, and so through
		// setAttribute. The Type default therefore also runs the type-change logic.
		super(CustomField.class, Dtils.mapOf("Type", "Text", "Length", 255));
	}

	@Override
	public Object getValue(String name) {
		// The holder is returned only for a single or multi-select picklist whose value set is
		// "Custom Values"; otherwise the stored attribute is returned. The current label is copied
		// in first so the holder shows it.
		if (name.equals("Picklist Values") && (isPicklist() || isMultiSelectPicklist()) && "Custom Values".equals(getPicklistValueSet())) {
			picklistValues.setLabel(getLabel());
			return picklistValues;
		}
		return super.getValue(name);
	}

	public CustomFieldBuilder setAttribute(String name, Object value) {
		// Calls super.setValue because this class's setValue routes back here. The value is stored
		// before the checks below so they read the new value.
		super.setValue(name, value);

		// Every label change overwrites the API name. For example, " Account Score " becomes
		// "Account_Score__c" after trimming, replacing spaces and adding the custom suffix.
		if (name.equals("Label") && Dtils.isNotBlank(getLabel())) {
			setApiName(toApiName(TypeUtils.toString(getLabel()), true));
		}
		
		// Unlike the label, the child label sets the child API name only when none exists yet, and
		// it adds no custom suffix.
		if(name.equals("Child Field Label") && Dtils.isBlank(getChildFieldApi()) && Dtils.isNotBlank(value)) {
			setChildFieldApi(toApiName(TypeUtils.toString(getChildFieldLabel()), false));
		}

		// A type change first removes the attributes listed for the new type in
		// FieldSpecs.typeColumnRules, then applies that type's defaults. The branches are
		// exclusive, so only the first matching type applies.
		if (name.equals("Type")) {
			clearIrrelevantAttributes();

			if (isLongTextArea() || isRichTextArea()) {
				// Long and rich text areas get length 32768 and 10 visible lines, with precision
				// and scale removed.
				setLengthResettingScale(32768);
				setVisibleLines(10);
			} else if (isText()) {
				setLength(255);
			} else if (isMultiSelectPicklist()) {
				setVisibleLines(5);
			} else if (isGeolocation()) {
				setScale(5);
				setDisplayLocationInDecimal(true);
			} else if (isEncryptedText()) {
				setLength(175);
				setMaskChar("*");
				setMaskType("All");
			} else if (isAutoNumber()) {
				applyAutoNumberDefaults();
			} else if ((isCurrency() || isNumber() || isPercent())) {
				if(Dtils.isBlank(getPrecision())) {
					setPrecision(18);
					setScale(2);
				}
			} else if (isFormula()) {
				// A recursive call that stores the return type parseEnum later uses for the Type
				// column.
				setAttribute("Formula Return Type", "Text");
			}
		}

		return this;
	}

	public boolean isFormula() {
		return typeIs("Formula");
	}

	private void setDisplayLocationInDecimal(boolean show) {
		setAttribute("Display Location In Decimal", show);
	}

	public boolean isEncryptedText() {
		return typeIs("Text (Encrypted)");
	}

	void setVisibleLines(Integer visibleLines) {
		setAttribute("Visible Lines", visibleLines);
	}

	public boolean isNumber() {
		return typeIs("Number");
	}

	public boolean isPercent() {
		return typeIs("Percent");
	}

	public String getPrecision() {
		return getString("Precision");
	}

	public String getDefaultValue() {
		return getString("Default Value");
	}

	public void setDefaultValue(String value) {
		setAttribute("Default Value", value);		
	}

	public boolean isBoolean() {
		if (typeIs("Boolean") || typeIs("Checkbox")) {
			return true;
		}
		return false;
	}

	public boolean isCurrency() {
		return typeIs("Currency");
	}

	/**
	 * Removes each header listed for the current type through setAttribute, so any dependent logic
	 * also runs. A type with no rule entry gives an empty list, and nothing is cleared.
	 */
	private void clearIrrelevantAttributes() {
		for (String header : UiUtils.nullToEmptyList(FieldSpecs.typeColumnRules().get(getType()))) {
			if (this.getValue(header) != null) {
				System.out.println("Setting field to null " + header);
				setAttribute(header, null);
			}
		}
	}

	private void applyAutoNumberDefaults() {
		// An existing display format is kept. Otherwise one is built from the object name:
		// "invoice" gives "INV-{0000000}", and a blank object gives "OBJ-{0000000}".
		if (Dtils.isBlank(getDisplayFormat())) {
			setDisplayFormat(this.buildObjectPrefix() + "-{0000000}");
		}

		// Auto numbers carry no length, precision or scale, so all three are removed.
		setLength(null);
		setPrecision(null);
		setScale(null);
	}

	private String buildObjectPrefix() {
		String shortName = Dtils.firstChars(Dtils.firstNotBlank(getObject(), "OBJ").toUpperCase(), 3);

		return shortName;
	}

	private CustomFieldBuilder setDisplayFormat(String format) {
		return setAttribute("Display Format", format);
	}

	private Object getDisplayFormat() {
		return getValue("Display Format");
	}

	public boolean isText() {
		return typeIs("Text");
	}

	public boolean isPicklist() {
		return typeIs("Picklist");
	}

	public boolean isMultiSelectPicklist() {
		return typeIs("Picklist (Multi-Select)");
	}

	public boolean isGeolocation() {
		return typeIs("Geolocation");
	}

	public boolean isAutoNumber() {
		return typeIs("Auto Number");
	}

	public boolean isMasterDetail() {
		return typeIs("Master/Detail");
	}

	public boolean isLongTextArea() {
		return typeIs("Text Area (Long)");
	}

	public boolean isRichTextArea() {
		return typeIs("Text Area (Rich)");
	}

	public boolean isRequired() {
		return getBoolean("Required");
	}

	/**
	 * The comparison ignores case. A missing type matches none of the type names.
	 */
	private boolean typeIs(String type) {
		return type.equalsIgnoreCase(getType());
	}

	public String getType() {
		return TypeUtils.toString(getValue("Type"));
	}

	/**
	 * Text areas are sized by length, so precision and scale are cleared.
	 */
	public void setLengthResettingScale(Integer value) {
		setLength(value);
		setPrecision(null);
		setScale(null);
	}

	public void setLength(Integer value) {
		setAttribute("Length", value);
	}

	public void setPrecision(Integer value) {
		setAttribute("Precision", value);
	}

	public void setScale(Integer value) {
		setAttribute("Scale", value);
	}

	public CustomFieldBuilder setObject(String object) {
		setAttribute("Object", object);
		return this;
	}

	public String getObject() {
		return getString("Object");
	}

	public String getMaskChar() {
		return getString("Mask Char");
	}

	public CustomFieldBuilder setMaskChar(String maskChar) {
		setAttribute("Mask Char", maskChar);
		return this;
	}

	public String getMaskType() {
		return getString("Mask Type");
	}

	public String getFormulaTreatBlankAs() {
		return getString("Formula Treat Blank As");
	}

	public CustomFieldBuilder setFormulaTreatBlankAs(String blankAs) {
		setAttribute("Formula Treat Blank As", blankAs);
		return this;
	}

	public CustomFieldBuilder setMaskType(String maskType) {
		setAttribute("Mask Type", maskType);
		return this;
	}

	public String getChildFieldLabel() {
		return getString("Child Field Label");
	}
	
	public String getChildFieldApi() {
		return getString("Child Field Api");
	}

	public CustomFieldBuilder setChildFieldApi(String childFieldApi) {
		setAttribute("Child Field Api", childFieldApi);
		return this;
	}

	public String getPicklistValueSet() {
		return getString("Picklist Value Set");
	}

	@Override
	protected void writeProperty(Metadata obj, PropertyDescriptor descriptor, ColumnSpec columnSpec, Object value)
			throws IllegalAccessException, InvocationTargetException {
		// A non-blank "Custom Values" (any case) builds inline values from picklistValues; any
		// other non-blank value references a value set by that name. Blank values and all other
		// columns use the default property write.
		if (columnSpec.getHeader().equals("Picklist Value Set") && Dtils.isNotBlank(value)) {
			ValueSet valueSet = new ValueSet();

			if ("Custom Values".equalsIgnoreCase(TypeUtils.toString(value))) {
				valueSet.setValueSetDefinition(buildValueSetDefinition());
			} else {
				valueSet.setValueSetName(TypeUtils.toString(value));
			}

			((CustomField) obj).setValueSet(valueSet);
		} else {
			super.writeProperty(obj, descriptor, columnSpec, value);
		}
	}
	
	@Override
	protected Enum parseEnum(ColumnSpec columnSpec, Class enumClass, String value) {
		// For a formula field, the Type column is parsed from the Formula Return Type attribute
		// through the base parser instead of from the stored type. Other columns go straight to
		// Enum.valueOf.
		if(columnSpec.getHeader().equals("Type") && this.isFormula()) {
			return super.parseEnum(columnSpec, enumClass, this.getString("Formula Return Type"));
		} else {
			return Enum.valueOf(enumClass, value);
		}
	}

	private ValueSetValuesDefinition buildValueSetDefinition() {
		// A null definition leaves the ValueSet with neither values nor a name.
		if (picklistValues == null) {
			return null;
		}

		// Sorts the holder's own list in place, so the editor also sees the sorted order
		// afterwards.
		if (picklistValues.isSortValues()) {
			picklistValues.getValues().sort(TypeUtils.compare(s -> s));
		}

		List<CustomValue> valueList = new ArrayList<>();

		// Each entry uses its text as both full name and label and is active. For example, [High,
		// Low] with default-first makes High the default.
		for (int i = 0; i < picklistValues.getValues().size(); i++) {
			CustomValue picklistValue = new CustomValue();
			picklistValue.setFullName(picklistValues.getValues().get(i));
			picklistValue.setLabel(picklistValues.getValues().get(i));
			picklistValue.setIsActive(true);

			if (picklistValues.isDefaultFirst() && i == 0) {
				picklistValue.setDefault(true);
			}

			valueList.add(picklistValue);
		}

		ValueSetValuesDefinition valuesDefn = new ValueSetValuesDefinition();
		valuesDefn.setValue(valueList.toArray(new CustomValue[valueList.size()]));

		return valuesDefn;
	}

	public Integer getVisibleLines() {
		return TypeUtils.toInteger(getString("Visible Lines"));
	}

	public String getObjectName() {
		return getString("Object");
	}

	/**
	 * A JSON deep copy with a fresh random key, so the copy is a different builder under equals
	 * and hashCode, which compare only the key.
	 */
	public CustomFieldBuilder duplicate() {
		CustomFieldBuilder newField = JsonMapper.INSTANCE.deepClone(this);
		newField.setKey(UUID.randomUUID().toString());
		return newField;
	}
	
	/**
	 * Routes generic writes, including the superclass constructor's defaults, through setAttribute
	 * so derived attributes stay in step.
	 */
	@Override
	public Object setValue(String name, Object value) {
		return setAttribute(name, value);
	}
}
