/*
 * Base for editable metadata rows. Attributes are kept in a case-insensitive map keyed by column
 * header, and toMetadata turns them into a metadata object by reflection. For each column spec,
 * applyField converts the stored value by enum, value-map, integer or boolean rules, and
 * writeProperty calls the matching bean setter. Subclasses override setValue, parseEnum and
 * writeProperty to add derived attributes and special columns. Identity rests on a random key, not
 * on attribute contents.
 */
package com.raldefen.realfire.internal.editor.columns;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.datatable.ColumnType;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.sforce.soap.metadata.Metadata;

import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class MetadataBuilder<T> {
	/**
	 * Case-insensitive, so "Label" and "label" name the same attribute.
	 */
	private Map<String, Object> attributes = Dtils.newMapIgnoreCase();

	private List<String> fieldOrder = new ArrayList<>();
	private String key = UiUtils.randomUuid();
	private Class metadataClass;

	/**
	 * Each default goes through the possibly overridden setValue, which runs before the subclass's
	 * own field initializers.
	 */
	public MetadataBuilder(Class metadataClass, Map<String, Object> defaults) {
		this.metadataClass = metadataClass;
		for (String header : defaults.keySet()) {
			setValue(header, defaults.get(header));
		}
	}

	public Map<String, Object> getAttributes() {
		return attributes;
	}

	public List<String> getFieldOrder() {
		return fieldOrder;
	}

	public T setFieldOrder(List<String> fieldOrder) {
		this.fieldOrder = fieldOrder;
		return (T) this;
	}

	public String getKey() {
		return key;
	}

	public T setKey(String key) {
		this.key = key;
		return (T) this;
	}

	protected Map<String, ColumnSpec> indexByName(List<ColumnSpec> specs) {
		Map<String, ColumnSpec> map = Dtils.newMapIgnoreCase();

		for (ColumnSpec spec : specs) {
			map.put(spec.getHeader(), spec);
		}

		return map;
	}

	public Object getValue(String name) {
		return attributes.get(name);
	}

	public String getString(String fieldName) {
		return TypeUtils.toString(attributes.get(fieldName));
	}

	public int getInt(String fieldName) {
		return TypeUtils.toInteger(getValue(fieldName), 0);
	}

	/**
	 * Maps display text back to a constant name through the spec's inverse value map, falling back
	 * to the raw text. The key must have a spec in the map, because its value map is read without
	 * a null check.
	 */
	public <E extends Enum<E>> E resolveEnum(Map<String, ColumnSpec> map, String key, Class<E> enumClass) {
		String stringValue = getString(key);
		ColumnSpec columnSpec = map.get(key);

		if (columnSpec.getValueMap() != null) {
			stringValue = Dtils.firstNotBlank(columnSpec.getValueMap().inverse().get(stringValue), stringValue);
		}

		// With no stored value the result is null, which writeProperty then skips.
		if (stringValue == null) {
			return null;
		}

		return parseEnum(columnSpec, enumClass, stringValue);
	}

	protected <E extends Enum<E>> E parseEnum(ColumnSpec columnSpec, Class<E> enumClass, String stringValue) {
		return Enum.valueOf(enumClass, stringValue);
	}

	public boolean getBoolean(String name) {
		return TypeUtils.toBoolean(attributes.get(name));
	}

	public void clearFieldOrder() {
		this.fieldOrder.clear();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Only the key is hashed, matching equals, so two builders with equal attributes but
		// different keys stay distinct.
		result = prime * result + ((key == null) ? 0 : key.hashCode());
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
		MetadataBuilder other = (MetadataBuilder) obj;
		if (key == null) {
			if (other.key != null)
				return false;
		} else if (!key.equals(other.key))
			return false;
		return true;
	}

	public T setValue(String name, Object value) {
		// Null removes the entry, so getValue returns null and the base writeProperty later skips
		// that column.
		if (value == null) {
			this.attributes.remove(name);
		} else {
			this.attributes.put(name, value);
		}

		return (T) this;
	}

	public void setApiName(String value) {
		setValue("Api", value);
	}

	public String toApiName(String label, boolean custom) {
		// For example, "  Due Date " with custom set gives "Due_Date__c". Only spaces are
		// replaced; other characters stay as they are.
		String n = label.trim().replace(" ", "_");
		return n + (custom ? "__c" : "");
	}

	public String getLabel() {
		return getString("Label");
	}

	public String getApiName() {
		return getString("Api");
	}

	public boolean matchesIgnoreCase(String name, String value) {
		return value.equalsIgnoreCase(name);
	}

	public Metadata toMetadata(List<ColumnSpec> columnSpecs) {
		Map<String, ColumnSpec> map = indexByName(columnSpecs);
		// Creates a new instance of the configured class on each call. Setters are looked up by
		// each spec's API name.
		Metadata metadata = (Metadata) Dtils.newInstance(metadataClass);
		Map<String, PropertyDescriptor> propertyMap = UiUtils.getPropertyMap(metadata);

		for (ColumnSpec columnSpec : columnSpecs) {
			// Specs with no API name still reach applyField so a subclass's writeProperty can
			// handle them. The base write skips them because the descriptor is null.
			PropertyDescriptor propDesc = Dtils.isBlank(columnSpec.getApiName()) ? null : propertyMap.get(columnSpec.getApiName());
			applyField(map, propDesc, metadata, columnSpec);
		}

		return metadata;
	}

	protected <E extends Enum<E>> void applyField(Map<String, ColumnSpec> map, PropertyDescriptor propDesc, Metadata obj, ColumnSpec columnSpec) {
		try {
			Object value = null;

			if (columnSpec.getEnumClass() != null) {
				value = resolveEnum(map, columnSpec.getHeader(), columnSpec.getEnumClass());
			} else if (columnSpec.getValueMap() != null && !columnSpec.getValueMap().isEmpty()) {
				Object valueObj = getValue(columnSpec.getHeader());
				value = Dtils.firstNotNull(columnSpec.getValueMap().inverse().get(valueObj), valueObj);
			} else if (columnSpec.getType() == ColumnType.integer) {
				value = TypeUtils.toInteger(getValue(columnSpec.getHeader()));
			} else if (columnSpec.getType() == ColumnType.boolean_) {
				// A missing boolean becomes false, so it is still written.
				value = TypeUtils.toBoolean(getValue(columnSpec.getHeader()), false);
			} else {
				value = getValue(columnSpec.getHeader());
			}

			writeProperty(obj, propDesc, columnSpec, value);
		} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
			throw new RuntimeException(e);
		}
	}

	protected void writeProperty(Metadata obj, PropertyDescriptor propDesc, ColumnSpec columnSpec, Object value)
			throws IllegalAccessException, InvocationTargetException {
		try {
			// Null values and columns without a setter leave the object's property untouched.
			if (propDesc != null && value != null) {
				propDesc.getWriteMethod().invoke(obj, value);
			}
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	// Rethrows any throwable unchanged without having to declare it
	private static <X extends Throwable> RuntimeException rethrow(Throwable thrown) throws X {
		throw (X) thrown;
	}
}
