/*
 * Builds up statistics for one field of one object as analyze is called with each row's value:
 * total, blank, populated, default and distinct counts, length or numeric ranges, earliest and
 * latest date values, and the span of record created dates. The field type decides which of these
 * a value feeds, and an unparseable type falls back to string. Some values are also tallied one by
 * one in values, grouped by record type label. The record type lookup and the distinct-value set
 * are working state kept between calls, and clearCache drops them.
 */
package com.raldefen.realfire.internal.fielddataanalysis.model;

import com.raldefen.common.core.model.FieldType;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.connection.model.sobject.RecordTypeInfo;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectField;

import java.time.ZonedDateTime;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FieldDataAnalysisField {
	/**
	 * Key of the values bucket that gets every tallied value whatever the record type;
	 * getRecordTypeNames leaves it out.
	 */
	public static final String ALL_RECORDTYPE = "__all__";
	private static final Logger logger = LoggerFactory.getLogger(FieldDataAnalysisField.class.getName());

	private String sobjectName;
	private String sobjectLabel;
	private String fieldName;
	private String fieldLabel;
	private String fieldType;

	private String fieldCreatedBy;
	private ZonedDateTime fieldCreatedDate;
	private String fieldModifiedBy;
	private ZonedDateTime fieldModifiedDate;

	private int analyzedCount;
	private int populatedCount;
	private int blankCount;
	private int defaultCount;
	private int distinctCount;

	private Integer maxLength;
	private Integer minLength;

	private Double maxValue;
	private Double minValue;

	private int analysisErrors;

	private ZonedDateTime earliestValue;
	private ZonedDateTime latestValue;

	private ZonedDateTime firstCreated;
	private ZonedDateTime lastCreated;

	private ZonedDateTime lastModified;

	private ZonedDateTime createdDate;
	private String createdBy;
	private String createdById;

	/**
	 * Maps a record type label, or ALL_RECORDTYPE, to a map from each value's string form to its
	 * running tally; analyzeDeepValue fills it.
	 */
	private Map<String, Map<String, FieldDataAnalysisValue>> values = new HashMap<>();

	/**
	 * Record type id to label, built on first use from the SobjectDetails passed to
	 * getRecordTypeName and reused until clearCache, so it must be cleared before rows of a
	 * different object are analyzed.
	 */
	private transient Map<String, String> recordTypeValues;

	/**
	 * Raw values seen so far, used as a set; distinctCount is its size, so values are compared by
	 * equals and an Integer 1 and a Double 1.0 count as two.
	 */
	private transient Map<Object, Boolean> distinctValuesMap = new HashMap<>();

	public String getFieldCreatedBy() {
		return fieldCreatedBy;
	}

	public FieldDataAnalysisField setFieldCreatedBy(String fieldCreatedBy) {
		this.fieldCreatedBy = fieldCreatedBy;
		return this;
	}

	public ZonedDateTime getFieldCreatedDate() {
		return fieldCreatedDate;
	}

	public FieldDataAnalysisField setFieldCreatedDate(ZonedDateTime fieldCreatedDate) {
		this.fieldCreatedDate = fieldCreatedDate;
		return this;
	}

	public String getFieldModifiedBy() {
		return fieldModifiedBy;
	}

	public FieldDataAnalysisField setFieldModifiedBy(String fieldModifiedBy) {
		this.fieldModifiedBy = fieldModifiedBy;
		return this;
	}

	public ZonedDateTime getFieldModifiedDate() {
		return fieldModifiedDate;
	}

	public FieldDataAnalysisField setFieldModifiedDate(ZonedDateTime fieldModifiedDate) {
		this.fieldModifiedDate = fieldModifiedDate;
		return this;
	}

	public String getFieldName() {
		return fieldName;
	}

	public FieldDataAnalysisField setFieldName(String fieldName) {
		this.fieldName = fieldName;
		return this;
	}

	public int getBlankCount() {
		return blankCount;
	}

	public FieldDataAnalysisField setBlankCount(int blankValues) {
		this.blankCount = blankValues;
		return this;
	}

	public Integer getMaxLength() {
		return maxLength;
	}

	public FieldDataAnalysisField setMaxLength(Integer maxLength) {
		this.maxLength = maxLength;
		return this;
	}

	public Integer getMinLength() {
		return minLength;
	}

	public FieldDataAnalysisField setMinLength(Integer minLength) {
		this.minLength = minLength;
		return this;
	}

	public Double getMaxValue() {
		return maxValue;
	}

	public FieldDataAnalysisField setMaxValue(Double maxValue) {
		this.maxValue = maxValue;
		return this;
	}

	public Double getMinValue() {
		return minValue;
	}

	public FieldDataAnalysisField setMinValue(Double minValue) {
		this.minValue = minValue;
		return this;
	}

	public ZonedDateTime getEarliestValue() {
		return earliestValue;
	}

	public FieldDataAnalysisField setEarliestValue(ZonedDateTime firstValue) {
		this.earliestValue = firstValue;
		return this;
	}

	public ZonedDateTime getLatestValue() {
		return latestValue;
	}

	public FieldDataAnalysisField setLatestValue(ZonedDateTime lastValue) {
		this.latestValue = lastValue;
		return this;
	}

	public ZonedDateTime getFirstCreated() {
		return firstCreated;
	}

	public FieldDataAnalysisField setFirstCreated(ZonedDateTime firstCreatedAt) {
		this.firstCreated = firstCreatedAt;
		return this;
	}

	public ZonedDateTime getLastModifiedAt() {
		return lastModified;
	}

	public FieldDataAnalysisField setLastModified(ZonedDateTime lastCreatedAt) {
		this.lastModified = lastCreatedAt;
		return this;
	}

	/**
	 * Called once per value. analyzedCount always rises, while a null or blank String only adds to
	 * blankCount and stops there. Counters raised before an exception stay raised; the exception
	 * adds one to analysisErrors and is not rethrown.
	 */
	public void analyze(SobjectDetails sobj, SobjectField field, ZonedDateTime createdDate, ZonedDateTime modifiedDate,
			Map<String, Object> row, Object value, boolean valueAnalysis) {
		try {
			analyzedCount++;
			if (value == null || (value instanceof String && StringUtils.isBlank((String) value))) {
				blankCount += 1;
				return;
			}
			populatedCount++;
			// Compares the field default with the value's string form from TypeUtils.toString, and
			// is skipped when the field has no default.
			if (field.getDefaultValue() != null) {
				String defaultVal = TypeUtils.toString(value);
				if (field.getDefaultValue().equals(defaultVal)) {
					defaultCount += 1;
				}
			}

			distinctValuesMap.put(value, true);
			distinctCount = distinctValuesMap.size();

			// An unknown or unparseable type code falls back to string, so such fields still get
			// length tracking.
			FieldType type = Dtils.tryOf(() -> FieldType.fromCode(field.getType())).orElse(FieldType.string);

			// The created span and last modified are tracked only for rows that supply a created
			// date.
			if (createdDate != null) {
				if (firstCreated == null || firstCreated.isAfter(createdDate)) {
					firstCreated = createdDate;
				}
				if (lastCreated == null || lastCreated.isBefore(createdDate)) {
					lastCreated = createdDate;
				}
				if (lastModified == null || lastModified.isBefore(modifiedDate)) {
					lastModified = modifiedDate;
				}
			}

			// Numeric types feed min and max value; phone, string and combobox feed lengths and,
			// only with valueAnalysis, per-value tallies; url, email and textarea feed lengths
			// only; picklists are always tallied; any other type adds nothing beyond the counts
			// above.
			switch (type) {
			case int_:
			case double_:
			case currency:
			case percent:
				analyzeNumber(value);
				break;
			case phone:
			case string:
			case combobox:
				analyzeString(value);
				if (valueAnalysis) {
					analyzeDeepValue(sobj, field, row, value);
				}
				break;
			case url:
			case email:
			case textarea:
				analyzeString(value);
				break;
			case date:
				analyzeDate(value);
				break;
			case datetime:
				analyzeDateTime(value);
				break;
			case picklist:
				analyzeDeepValue(sobj, field, row, value);
				break;
			case multipicklist:
				// A multi-select value is split on semicolons and each part is tallied on its own,
				// so "A;B" adds one to A and one to B.
				String strVal = TypeUtils.toString(value);

				for (String val : strVal.split(";")) {
					analyzeDeepValue(sobj, field, row, val);
				}
				break;
			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.warn("Error while analyzing field " + fieldName + " with value " + value + ". " + e.getMessage());
			analysisErrors++;
		}
	}

	/**
	 * Tallies are keyed by the value's string form, so values of any Java type land in the same
	 * text-keyed buckets.
	 */
	private void analyzeDeepValue(SobjectDetails sobj, SobjectField fld, Map<String, Object> row, Object fieldValue) {
		String strVal = TypeUtils.toString(fieldValue);

		// counted under __all__ and again under the row's record type, if it has one
		analyzeDeepValue(strVal, ALL_RECORDTYPE);

		// Null when the row has no recordtypeid or its id is not one of the object's record types.
		String recordTypeName = getRecordTypeName(sobj, row);
		if (recordTypeName == null) {
			return;
		}

		analyzeDeepValue(strVal, recordTypeName);
	}

	/**
	 * Creates the bucket and the value entry the first time they are seen, then increments, so
	 * each count equals how many times that value was tallied into that bucket.
	 */
	private void analyzeDeepValue(String strVal, String recordTypeName) {
		Map<String, FieldDataAnalysisValue> fldValues = getValues().get(recordTypeName);
		if (fldValues == null) {
			fldValues = new HashMap<>();
			getValues().put(recordTypeName, fldValues);
		}

		FieldDataAnalysisValue fldValue = fldValues.get(strVal);
		if (fldValue == null) {
			fldValue = new FieldDataAnalysisValue();
			fldValue.setValue(strVal);
			fldValues.put(strVal, fldValue);
		}
		fldValue.increment();
	}

	/**
	 * Reads the row's lower-case "recordtypeid" entry and maps it to a label; sobj is only read on
	 * the first call after construction or clearCache.
	 */
	public String getRecordTypeName(SobjectDetails sobj, Map<String, Object> row) {
		if (recordTypeValues == null) {
			recordTypeValues = new HashMap<>();
			for (RecordTypeInfo recordType : sobj.getRecordTypeInfos()) {
				recordTypeValues.put(recordType.getRecordTypeId(), recordType.getLabel());
			}
		}

		String recordTypeId = (String) row.get("recordtypeid");
		return recordTypeValues.get(recordTypeId);
	}

	/**
	 * Keeps the earliest and latest date-time seen; the first value sets both.
	 */
	private void analyzeDateTime(Object value) {
		ZonedDateTime val = TypeUtils.toDateTime(value);

		if (earliestValue == null) {
			earliestValue = val;
		} else {
			if (earliestValue.isAfter(val)) {
				earliestValue = val;
			}
		}
		if (latestValue == null) {
			latestValue = val;
		} else {
			if (latestValue.isBefore(val)) {
				latestValue = val;
			}
		}
	}

	/**
	 * Dates go through TypeUtils.toDate and are then handled like date-times, sharing
	 * earliestValue and latestValue.
	 */
	private void analyzeDate(Object value) {
		analyzeDateTime(TypeUtils.toDate(value));
	}

	/**
	 * Keeps the running minimum and maximum of the value taken as a double.
	 */
	private void analyzeNumber(Object value) {
		double val = TypeUtils.toDouble(value);
		this.maxValue = max(this.maxValue, val);
		this.minValue = min(this.minValue, val);
	}

	private void analyzeString(Object value) {
		String strVal = TypeUtils.toString(value);
		int strLength = strVal.length();

		// Blank Strings already returned in analyze, so this only adds when a non-String value's
		// string form is blank by Dtils.isBlank.
		if (Dtils.isBlank(strVal)) {
			blankCount += 1;
		}
		this.maxLength = max(this.maxLength, strLength);
		this.minLength = min(this.minLength, strLength);
	}

	/**
	 * Null means no value yet: max treats it as 0 and min as Integer.MAX_VALUE, so a first length
	 * of 5 gives max(0,5)=5 and min(MAX_VALUE,5)=5.
	 */
	private Integer max(Integer v1, Integer v2) {
		return Math.max(Dtils.firstNotNull(v1, 0), Dtils.firstNotNull(v2, 0));
	}

	private Integer min(Integer v1, Integer v2) {
		return Math.min(Dtils.firstNotNull(v1, Integer.MAX_VALUE), Dtils.firstNotNull(v2, Integer.MAX_VALUE));
	}

	/**
	 * Null becomes -Double.MAX_VALUE, the most negative double, so negative values still raise the
	 * maximum; Double.MIN_VALUE is the smallest positive double and would hide them.
	 */
	private Double max(Double v1, Double v2) {
		return Math.max(Dtils.firstNotNull(v1, -Double.MAX_VALUE), Dtils.firstNotNull(v2, -Double.MAX_VALUE));
	}

	private Double min(Double v1, Double v2) {
		return Math.min(Dtils.firstNotNull(v1, Double.MAX_VALUE), Dtils.firstNotNull(v2, Double.MAX_VALUE));
	}

	public Integer getAnalysisErrors() {
		return analysisErrors;
	}

	public FieldDataAnalysisField setAnalysisErrors(Integer analysisErrors) {
		this.analysisErrors = analysisErrors;
		return this;
	}

	public String getFieldLabel() {
		return fieldLabel;
	}

	public FieldDataAnalysisField setFieldLabel(String fieldLabel) {
		this.fieldLabel = fieldLabel;
		return this;
	}

	public String getFieldType() {
		return fieldType;
	}

	public FieldDataAnalysisField setFieldType(String fieldType) {
		this.fieldType = fieldType;
		return this;
	}

	/**
	 * Label followed by the name in parentheses, e.g. "Label (Name)".
	 */
	public String getFieldDisplayLabel() {
		return getFieldLabel() + " (" + getFieldName() + ")";
	}

	public ZonedDateTime getLastCreated() {
		return lastCreated;
	}

	public FieldDataAnalysisField setLastCreated(ZonedDateTime lastCreatedAt) {
		this.lastCreated = lastCreatedAt;
		return this;
	}

	public String getCreatedBy() {
		return createdBy;
	}

	public FieldDataAnalysisField setCreatedBy(String createdBy) {
		this.createdBy = createdBy;
		return this;
	}

	public String getCreatedById() {
		return createdById;
	}

	public FieldDataAnalysisField setCreatedById(String createdById) {
		this.createdById = createdById;
		return this;
	}

	public ZonedDateTime getCreatedDate() {
		return createdDate;
	}

	public FieldDataAnalysisField setCreatedDate(ZonedDateTime createdDate) {
		this.createdDate = createdDate;
		return this;
	}

	public String getSobjectName() {
		return sobjectName;
	}

	public FieldDataAnalysisField setSobjectName(String sobject) {
		this.sobjectName = sobject;
		return this;
	}

	public String getSobjectLabel() {
		return sobjectLabel;
	}

	public FieldDataAnalysisField setSobjectLabel(String sobjectLabel) {
		this.sobjectLabel = sobjectLabel;
		return this;
	}

	public int getDefaultCount() {
		return defaultCount;
	}

	public FieldDataAnalysisField setDefaultCount(int defaultValues) {
		this.defaultCount = defaultValues;
		return this;
	}

	public int getDistinctCount() {
		return distinctCount;
	}

	/**
	 * Sets only the stored count; the distinct-value set is untouched and the next analyze
	 * overwrites this with that set's size.
	 */
	public FieldDataAnalysisField setDistinctValues(int distinctValues) {
		this.distinctCount = distinctValues;
		return this;
	}

	public int getPopulatedCount() {
		return populatedCount;
	}

	public int getAnalyzedCount() {
		return analyzedCount;
	}

	public FieldDataAnalysisField setAnalyzedCount(int analyzedCount) {
		this.analyzedCount = analyzedCount;
		return this;
	}

	public Map<String, Map<String, FieldDataAnalysisValue>> getValues() {
		return values;
	}

	public FieldDataAnalysisField setValues(Map<String, Map<String, FieldDataAnalysisValue>> values) {
		this.values = values;
		return this;
	}

	/**
	 * Joins the value strings of all buckets, drops duplicates and sorts them, so buckets __all__
	 * with B and A and X with A give [A, B].
	 */
	public List<String> getValuesList() {
		Map<String, Boolean> finalValues = new HashMap<>();
		for (String recType : values.keySet()) {
			for (String v : values.get(recType).keySet()) {
				finalValues.put(values.get(recType).get(v).getValue(), true);
			}
		}
		List<String> retVal = Dtils.listOf(finalValues.keySet());
		Collections.sort(retVal);
		return retVal;
	}

	/**
	 * Sorted record type labels that got at least one tallied value, without ALL_RECORDTYPE.
	 */
	public List<String> getRecordTypeNames() {
		Set<String> names = new HashSet<>();
		for (String recType : values.keySet()) {
			if (recType.equals(ALL_RECORDTYPE)) {
				continue;
			}
			names.add(recType);
		}
		List<String> retVal = Dtils.listOf(names);
		Collections.sort(retVal);
		return retVal;
	}

	/**
	 * Gives null rather than 0 when the record type has no bucket or the value was never tallied
	 * in it.
	 */
	public Integer getValueCount(String recordType, String value) {
		Map<String, FieldDataAnalysisValue> vals = this.values.get(recordType);
		if (vals != null) {
			FieldDataAnalysisValue val = vals.get(value);
			if (val != null) {
				return val.getCount();
			}
		}
		return null;
	}

	/**
	 * Counts and values are kept, but distinctCount is recomputed from the emptied set on the next
	 * analyze, so from then on it counts only values seen after this call.
	 */
	public void clearCache() {
		recordTypeValues = null;
		distinctValuesMap.clear();
	}

}
