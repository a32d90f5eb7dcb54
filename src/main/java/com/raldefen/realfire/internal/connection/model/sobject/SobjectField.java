/*
 * Holds one field entry of an sObject describe, read through Jackson with unknown keys skipped,
 * and turns its raw type, size and flag values into display text. Setters return this so calls can
 * be chained. Two display strings, the size-qualified type and the setup-style type name, are
 * built on first use and kept in transient fields. setType clears the cached size-qualified text;
 * after changing any other input, such as length, precision, scale, digits, referenceTo or the
 * calculated, roll-up, auto-number and cascade flags, deriveValues must be called to rebuild both.
 * The isType predicates compare type case-insensitively and feed both builders, and equality and
 * hashing use only getName() and sobject.
 */
package com.raldefen.realfire.internal.connection.model.sobject;

import com.raldefen.common.core.utils.UILabelProvider;
import com.raldefen.common.sfdc.model.SobjectFieldSummaryFilterItem;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * One field of an sObject describe, with the FieldDefinition flags and the Metadata API details
 * (description, roll-up summary) added by the enrichment. The extended type text is derived and
 * cached in a transient field.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SobjectField extends Component implements UILabelProvider {
	/**
	 * Entries must stay lowercase, because isAuditField lowercases getName() before the lookup;
	 * every entry here is also in SYSTEM_FIELDS.
	 */
	private static final List<String> AUDIT_FIELDS = List.of("createdbyid", "createddate", "lastmodifiedbyid",
			"lastmodifieddate", "systemmodstamp");
	/**
	 * Lowercase for the same reason: isSystemField compares against getName().toLowerCase(), so
	 * "CreatedDate" and "createddate" both match.
	 */
	private static final List<String> SYSTEM_FIELDS = List.of("id", "isdeleted", "createdbyid", "createddate",
			"lastmodifiedbyid", "lastmodifieddate", "systemmodstamp", "lastvieweddate", "lastreferenceddate");

	private String label;
	/**
	 * Raw describe type text; it drives baseUiType, every isType predicate and the prefix of
	 * buildTypeExtended, and it is compared without regard to case.
	 */
	private String type;
	private String soapType;
	private boolean aggregatable;
	private boolean autoNumber;
	private int byteLength;
	private boolean calculated;
	private String calculatedFormula;
	private boolean cascadeDelete;
	private boolean caseSensitive;
	private String compoundFieldName;
	private String controllerName;
	private boolean createable;
	private boolean custom;
	private boolean defaultedOnCreate;
	private String defaultValue;
	private String defaultValueFormula;
	private boolean dependentPicklist;
	private boolean deprecatedAndHidden;
	/**
	 * Read only for int and long types, giving e.g. digits 9 -> "int(9)" in the extended type.
	 */
	private int digits;
	private boolean displayLocationInDecimal;
	private boolean encrypted;
	private boolean externalId;
	private String extraTypeInfo;
	private boolean filterable;
	private Map<String, Object> filteredLookupInfo;
	private boolean groupable;
	private boolean highScaleNumber;
	private boolean htmlFormatted;
	private boolean idLookup;
	private String inlineHelpText;
	/**
	 * Shown as the size of non-number, non-reference types, e.g. 80 -> "string(80)", and used to
	 * tell a textarea above 255 characters as Long Text Area.
	 */
	private int length;
	private String mask;
	private String maskType;
	private boolean nameField;
	private boolean namePointing;
	private boolean nillable;
	private boolean permissionable;
	/**
	 * Starts as an empty list, so a field whose describe has no picklist entries has no values
	 * rather than null; setPicklistValues may still store null, which getPicklistValue checks for.
	 */
	private List<PicklistValue> picklistValues = new ArrayList<>();
	private boolean polymorphicForeignKey;
	/**
	 * With scale, forms the size of non-integer number types, e.g. precision 18 and scale 2 ->
	 * "double(18,2)".
	 */
	private int precision;
	private boolean queryByDistance;
	private String referenceTargetField;
	/**
	 * Target object names of a lookup, joined with commas in the extended type; a non-empty list
	 * makes isReference true even when type is not "reference". Null is treated as an empty list
	 * by both.
	 */
	private List<String> referenceTo = new ArrayList<>();
	private String relationshipName;
	/**
	 * A boxed Integer, so unlike the int fields it can stay null when no value was set.
	 */
	private Integer relationshipOrder;
	private boolean restrictedDelete;
	private boolean restrictedPicklist;
	private int scale;
	private boolean searchPrefilterable;
	private boolean sortable;
	private boolean unique;
	private boolean updateable;
	private boolean writeRequiresMasterRead;
	/**
	 * Name of the object owning this field; together with getName() it is all that equals and
	 * hashCode compare.
	 */
	private String sobject;
	private String description;
	private String documentation;
	/**
	 * A non-null value here or in summaryOperation makes the derived type "Roll-Up Summary",
	 * whatever type says.
	 */
	private String summarizedField;
	private String summaryForeignKey;
	private String summaryOperation;
	/**
	 * Has no default, so it stays null when no filter items were set.
	 */
	private List<SobjectFieldSummaryFilterItem> summaryFilterItems;
	private boolean compactLayoutable;
	private boolean fieldHistoryTracked;
	private boolean indexed;
	private boolean listFilterable;
	private boolean listSortable;
	private boolean listVisible;
	private boolean workflowFilterable;

	public String getLabel() {
		return label;
	}

	public SobjectField setLabel(String label) {
		this.label = label;
		return this;
	}

	public String getType() {
		return type;
	}

	public SobjectField setType(String type) {
		this.type = type;
		// Dropping the cached text makes the next getTypeExtended rebuild it from the new type;
		// the other setters leave the caches untouched.
		typeExtended = null;
		return this;
	}

	public String getSoapType() {
		return soapType;
	}

	public SobjectField setSoapType(String soapType) {
		this.soapType = soapType;
		return this;
	}

	public boolean isAggregatable() {
		return aggregatable;
	}

	public SobjectField setAggregatable(boolean aggregatable) {
		this.aggregatable = aggregatable;
		return this;
	}

	public boolean isAutoNumber() {
		return autoNumber;
	}

	public SobjectField setAutoNumber(boolean autoNumber) {
		this.autoNumber = autoNumber;
		return this;
	}

	public int getByteLength() {
		return byteLength;
	}

	public SobjectField setByteLength(int byteLength) {
		this.byteLength = byteLength;
		return this;
	}

	public boolean isCalculated() {
		return calculated;
	}

	public SobjectField setCalculated(boolean calculated) {
		this.calculated = calculated;
		return this;
	}

	public String getCalculatedFormula() {
		return calculatedFormula;
	}

	public SobjectField setCalculatedFormula(String calculatedFormula) {
		this.calculatedFormula = calculatedFormula;
		return this;
	}

	public boolean isCascadeDelete() {
		return cascadeDelete;
	}

	public SobjectField setCascadeDelete(boolean cascadeDelete) {
		this.cascadeDelete = cascadeDelete;
		return this;
	}

	public boolean isCaseSensitive() {
		return caseSensitive;
	}

	public SobjectField setCaseSensitive(boolean caseSensitive) {
		this.caseSensitive = caseSensitive;
		return this;
	}

	public String getCompoundFieldName() {
		return compoundFieldName;
	}

	public SobjectField setCompoundFieldName(String compoundFieldName) {
		this.compoundFieldName = compoundFieldName;
		return this;
	}

	public String getControllerName() {
		return controllerName;
	}

	public SobjectField setControllerName(String controllerName) {
		this.controllerName = controllerName;
		return this;
	}

	public boolean isCreateable() {
		return createable;
	}

	public SobjectField setCreateable(boolean createable) {
		this.createable = createable;
		return this;
	}

	public boolean isCustom() {
		return custom;
	}

	public SobjectField setCustom(boolean custom) {
		this.custom = custom;
		return this;
	}

	public boolean isDefaultedOnCreate() {
		return defaultedOnCreate;
	}

	public SobjectField setDefaultedOnCreate(boolean defaultedOnCreate) {
		this.defaultedOnCreate = defaultedOnCreate;
		return this;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public SobjectField setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
		return this;
	}

	public String getDefaultValueFormula() {
		return defaultValueFormula;
	}

	public SobjectField setDefaultValueFormula(String defaultValueFormula) {
		this.defaultValueFormula = defaultValueFormula;
		return this;
	}

	public boolean isDependentPicklist() {
		return dependentPicklist;
	}

	public SobjectField setDependentPicklist(boolean dependentPicklist) {
		this.dependentPicklist = dependentPicklist;
		return this;
	}

	public boolean isDeprecatedAndHidden() {
		return deprecatedAndHidden;
	}

	public SobjectField setDeprecatedAndHidden(boolean deprecatedAndHidden) {
		this.deprecatedAndHidden = deprecatedAndHidden;
		return this;
	}

	public int getDigits() {
		return digits;
	}

	public SobjectField setDigits(int digits) {
		this.digits = digits;
		return this;
	}

	public boolean isDisplayLocationInDecimal() {
		return displayLocationInDecimal;
	}

	public SobjectField setDisplayLocationInDecimal(boolean displayLocationInDecimal) {
		this.displayLocationInDecimal = displayLocationInDecimal;
		return this;
	}

	public boolean isEncrypted() {
		return encrypted;
	}

	public SobjectField setEncrypted(boolean encrypted) {
		this.encrypted = encrypted;
		return this;
	}

	public boolean isExternalId() {
		return externalId;
	}

	public SobjectField setExternalId(boolean externalId) {
		this.externalId = externalId;
		return this;
	}

	public String getExtraTypeInfo() {
		return extraTypeInfo;
	}

	public SobjectField setExtraTypeInfo(String extraTypeInfo) {
		this.extraTypeInfo = extraTypeInfo;
		return this;
	}

	public boolean isFilterable() {
		return filterable;
	}

	public SobjectField setFilterable(boolean filterable) {
		this.filterable = filterable;
		return this;
	}

	public Map<String, Object> getFilteredLookupInfo() {
		return filteredLookupInfo;
	}

	public SobjectField setFilteredLookupInfo(Map<String, Object> filteredLookupInfo) {
		this.filteredLookupInfo = filteredLookupInfo;
		return this;
	}

	public boolean isGroupable() {
		return groupable;
	}

	public SobjectField setGroupable(boolean groupable) {
		this.groupable = groupable;
		return this;
	}

	public boolean isHighScaleNumber() {
		return highScaleNumber;
	}

	public SobjectField setHighScaleNumber(boolean highScaleNumber) {
		this.highScaleNumber = highScaleNumber;
		return this;
	}

	public boolean isHtmlFormatted() {
		return htmlFormatted;
	}

	public SobjectField setHtmlFormatted(boolean htmlFormatted) {
		this.htmlFormatted = htmlFormatted;
		return this;
	}

	public boolean isIdLookup() {
		return idLookup;
	}

	public SobjectField setIdLookup(boolean idLookup) {
		this.idLookup = idLookup;
		return this;
	}

	public String getInlineHelpText() {
		return inlineHelpText;
	}

	public SobjectField setInlineHelpText(String inlineHelpText) {
		this.inlineHelpText = inlineHelpText;
		return this;
	}

	public int getLength() {
		return length;
	}

	public SobjectField setLength(int length) {
		this.length = length;
		return this;
	}

	public String getMask() {
		return mask;
	}

	public SobjectField setMask(String mask) {
		this.mask = mask;
		return this;
	}

	public String getMaskType() {
		return maskType;
	}

	public SobjectField setMaskType(String maskType) {
		this.maskType = maskType;
		return this;
	}

	public boolean isNameField() {
		return nameField;
	}

	public SobjectField setNameField(boolean nameField) {
		this.nameField = nameField;
		return this;
	}

	public boolean isNamePointing() {
		return namePointing;
	}

	public SobjectField setNamePointing(boolean namePointing) {
		this.namePointing = namePointing;
		return this;
	}

	public boolean isNillable() {
		return nillable;
	}

	public SobjectField setNillable(boolean nillable) {
		this.nillable = nillable;
		return this;
	}

	public boolean isPermissionable() {
		return permissionable;
	}

	public SobjectField setPermissionable(boolean permissionable) {
		this.permissionable = permissionable;
		return this;
	}

	public List<PicklistValue> getPicklistValues() {
		return picklistValues;
	}

	public SobjectField setPicklistValues(List<PicklistValue> picklistValues) {
		this.picklistValues = picklistValues;
		return this;
	}

	public boolean isPolymorphicForeignKey() {
		return polymorphicForeignKey;
	}

	public SobjectField setPolymorphicForeignKey(boolean polymorphicForeignKey) {
		this.polymorphicForeignKey = polymorphicForeignKey;
		return this;
	}

	public int getPrecision() {
		return precision;
	}

	public SobjectField setPrecision(int precision) {
		this.precision = precision;
		return this;
	}

	public boolean isQueryByDistance() {
		return queryByDistance;
	}

	public SobjectField setQueryByDistance(boolean queryByDistance) {
		this.queryByDistance = queryByDistance;
		return this;
	}

	public String getReferenceTargetField() {
		return referenceTargetField;
	}

	public SobjectField setReferenceTargetField(String referenceTargetField) {
		this.referenceTargetField = referenceTargetField;
		return this;
	}

	public List<String> getReferenceTo() {
		return referenceTo;
	}

	public SobjectField setReferenceTo(List<String> referenceTo) {
		this.referenceTo = referenceTo;
		return this;
	}

	public String getRelationshipName() {
		return relationshipName;
	}

	public SobjectField setRelationshipName(String relationshipName) {
		this.relationshipName = relationshipName;
		return this;
	}

	public Integer getRelationshipOrder() {
		return relationshipOrder;
	}

	public SobjectField setRelationshipOrder(Integer relationshipOrder) {
		this.relationshipOrder = relationshipOrder;
		return this;
	}

	public boolean isRestrictedDelete() {
		return restrictedDelete;
	}

	public SobjectField setRestrictedDelete(boolean restrictedDelete) {
		this.restrictedDelete = restrictedDelete;
		return this;
	}

	public boolean isRestrictedPicklist() {
		return restrictedPicklist;
	}

	public SobjectField setRestrictedPicklist(boolean restrictedPicklist) {
		this.restrictedPicklist = restrictedPicklist;
		return this;
	}

	public int getScale() {
		return scale;
	}

	public SobjectField setScale(int scale) {
		this.scale = scale;
		return this;
	}

	public boolean isSearchPrefilterable() {
		return searchPrefilterable;
	}

	public SobjectField setSearchPrefilterable(boolean searchPrefilterable) {
		this.searchPrefilterable = searchPrefilterable;
		return this;
	}

	public boolean isSortable() {
		return sortable;
	}

	public SobjectField setSortable(boolean sortable) {
		this.sortable = sortable;
		return this;
	}

	public boolean isUnique() {
		return unique;
	}

	public SobjectField setUnique(boolean unique) {
		this.unique = unique;
		return this;
	}

	public boolean isUpdateable() {
		return updateable;
	}

	public SobjectField setUpdateable(boolean updateable) {
		this.updateable = updateable;
		return this;
	}

	public boolean isWriteRequiresMasterRead() {
		return writeRequiresMasterRead;
	}

	public SobjectField setWriteRequiresMasterRead(boolean writeRequiresMasterRead) {
		this.writeRequiresMasterRead = writeRequiresMasterRead;
		return this;
	}

	public String getSobject() {
		return sobject;
	}

	public SobjectField setSobject(String sobject) {
		this.sobject = sobject;
		return this;
	}

	public String getDescription() {
		return description;
	}

	public SobjectField setDescription(String description) {
		this.description = description;
		return this;
	}

	public String getDocumentation() {
		return documentation;
	}

	public SobjectField setDocumentation(String documentation) {
		this.documentation = documentation;
		return this;
	}

	public String getSummarizedField() {
		return summarizedField;
	}

	public SobjectField setSummarizedField(String summarizedField) {
		this.summarizedField = summarizedField;
		return this;
	}

	public String getSummaryForeignKey() {
		return summaryForeignKey;
	}

	public SobjectField setSummaryForeignKey(String summaryForeignKey) {
		this.summaryForeignKey = summaryForeignKey;
		return this;
	}

	public String getSummaryOperation() {
		return summaryOperation;
	}

	public SobjectField setSummaryOperation(String summaryOperation) {
		this.summaryOperation = summaryOperation;
		return this;
	}

	public List<SobjectFieldSummaryFilterItem> getSummaryFilterItems() {
		return summaryFilterItems;
	}

	public SobjectField setSummaryFilterItems(List<SobjectFieldSummaryFilterItem> summaryFilterItems) {
		this.summaryFilterItems = summaryFilterItems;
		return this;
	}

	public boolean isCompactLayoutable() {
		return compactLayoutable;
	}

	public SobjectField setCompactLayoutable(boolean compactLayoutable) {
		this.compactLayoutable = compactLayoutable;
		return this;
	}

	public boolean isFieldHistoryTracked() {
		return fieldHistoryTracked;
	}

	public SobjectField setFieldHistoryTracked(boolean fieldHistoryTracked) {
		this.fieldHistoryTracked = fieldHistoryTracked;
		return this;
	}

	public boolean isIndexed() {
		return indexed;
	}

	public SobjectField setIndexed(boolean indexed) {
		this.indexed = indexed;
		return this;
	}

	public boolean isListFilterable() {
		return listFilterable;
	}

	public SobjectField setListFilterable(boolean listFilterable) {
		this.listFilterable = listFilterable;
		return this;
	}

	public boolean isListSortable() {
		return listSortable;
	}

	public SobjectField setListSortable(boolean listSortable) {
		this.listSortable = listSortable;
		return this;
	}

	public boolean isListVisible() {
		return listVisible;
	}

	public SobjectField setListVisible(boolean listVisible) {
		this.listVisible = listVisible;
		return this;
	}

	public boolean isWorkflowFilterable() {
		return workflowFilterable;
	}

	public SobjectField setWorkflowFilterable(boolean workflowFilterable) {
		this.workflowFilterable = workflowFilterable;
		return this;
	}

	/**
	 * Null means not yet built; getTypeExtended fills it on first call, and transient keeps it out
	 * of Java serialization.
	 */
	private transient String typeExtended;
	/**
	 * Null means not yet built; filled by getTypeDerived or deriveValues.
	 */
	private transient String typeDerived;

	/** Recomputes the derived values after the describe data changed. */
	public void deriveValues() {
		// Rebuilds both values at once, replacing text cached from older inputs; call it after any
		// setter that changes sizes, flags or references.
		typeExtended = buildTypeExtended();
		typeDerived = buildTypeDerived();
	}

	/**
	 * The field type as the Salesforce setup UI names it, e.g. "Lookup", "Master-Detail", "Long
	 * Text Area", "Formula (Number)", "Roll-Up Summary".
	 */
	@JsonIgnore
	public String getTypeDerived() {
		// Built once and then returned as cached, so later changes to the inputs show only after
		// deriveValues.
		if (typeDerived == null)
			typeDerived = buildTypeDerived();
		return typeDerived;
	}

	private String buildTypeDerived() {
		// Checked first, so a roll-up field that also reports calculated or autoNumber still shows
		// as "Roll-Up Summary"; auto number then wins over formula.
		if (summarizedField != null || summaryOperation != null)
			return "Roll-Up Summary";
		if (autoNumber)
			return "Auto Number";
		String base = baseUiType();
		// Needs both the flag and a formula text: calculated "double" with formula text gives
		// "Formula (Number)", while calculated without formula text gives just "Number".
		if (calculated && calculatedFormula != null)
			return "Formula (" + base + ")";
		return base;
	}

	private String baseUiType() {
		// Lowercasing makes the switch case-insensitive; a null type becomes "" and falls to the
		// default branch, which returns the original type.
		String t = type == null ? "" : type.toLowerCase();
		switch (t) {
		case "id":
			return "Id";
		case "reference":
			// Cascade delete marks a master-detail relation, e.g. reference with cascadeDelete
			// true -> "Master-Detail", otherwise "Lookup".
			return cascadeDelete ? "Master-Detail" : "Lookup";
		case "string":
			return "Text";
		case "encryptedstring":
			return "Text (Encrypted)";
		case "textarea":
			// Checked before the length, so a rich text area of length 32768 shows as "Rich Text
			// Area", not "Long Text Area"; extraTypeInfo is compared ignoring case.
			if (htmlFormatted || "richtextarea".equalsIgnoreCase(extraTypeInfo))
				return "Rich Text Area";
			// Example: length 256 -> "Long Text Area", length 255 -> "Text Area".
			return length > 255 ? "Long Text Area" : "Text Area";
		case "boolean":
			return "Checkbox";
		case "currency":
			return "Currency";
		// All three raw number kinds share one setup name; currency and percent keep their own.
		case "double":
		case "int":
		case "long":
			return "Number";
		case "percent":
			return "Percent";
		case "date":
			return "Date";
		case "datetime":
			return "Date/Time";
		case "time":
			return "Time";
		case "email":
			return "Email";
		case "phone":
			return "Phone";
		case "url":
			return "URL";
		case "picklist":
			return "Picklist";
		case "multipicklist":
			return "Picklist (Multi-Select)";
		case "combobox":
			return "Combobox";
		case "location":
			return "Geolocation";
		case "address":
			return "Address";
		case "base64":
			return "Base64";
		default:
			// Any type not listed is returned unchanged, with its original case.
			return type;
		}
	}

	/** Fields maintained by the platform (Id, audit fields, IsDeleted, last viewed/referenced). */
	@JsonIgnore
	public boolean isSystemField() {
		// A null name gives false instead of failing on toLowerCase.
		return getName() != null && SYSTEM_FIELDS.contains(getName().toLowerCase());
	}

	/**
	 * Type with its size, e.g. "string(80)", "double(18,2)", "reference(Account,Contact)".
	 */
	@JsonIgnore
	public String getTypeExtended() {
		// Cached like typeDerived, but also cleared by setType, so a new type shows without
		// deriveValues.
		if (typeExtended == null)
			typeExtended = buildTypeExtended();
		return typeExtended;
	}

	private String buildTypeExtended() {
		// A null type gives an empty prefix, so only the size part remains, e.g. length 80 ->
		// "(80)".
		String t = type == null ? "" : type;
		if (isTypeReference())
			return t + "(" + String.join(",", referenceTo == null ? new ArrayList<>() : referenceTo) + ")";
		// Double, currency and percent use precision and scale, e.g. currency 18 and 2 ->
		// "currency(18,2)"; integers are excluded here because isTypeNumberBased includes them.
		if (isTypeNumberBased() && !isTypeInteger())
			return t + "(" + precision + "," + scale + ")";
		if (isTypeInteger())
			return t + "(" + digits + ")";
		// Other types show a size only when length is positive, so a boolean with length 0 stays
		// "boolean".
		if (length > 0)
			return t + "(" + length + ")";
		return t;
	}

	/** Short description shown beside the field name, e.g. "string(80), required". */
	@JsonIgnore
	public String getFieldInfoString() {
		// Starts from the cached extended type, then adds markers in fixed order, e.g.
		// "double(18,2), formula".
		StringBuilder str = new StringBuilder(getTypeExtended());
		if (isCalculated())
			str.append(", formula");
		if (isRequired())
			str.append(", required");
		return str.toString();
	}

	@Override
	public String getUILabel() {
		// String concatenation turns a null label or name into the text "null", e.g. "null
		// (Name)".
		return label + " (" + getName() + ")";
	}

	/** Allowed operations as letters: C(reate), R(ead), U(pdate). */
	@JsonIgnore
	public String getCrud() {
		// Read is always present, e.g. createable true and updateable false -> "CR"; neither ->
		// "R".
		return (createable ? "C" : "") + "R" + (updateable ? "U" : "");
	}

	/** The picklist entry with that value, or null. */
	public PicklistValue getPicklistValue(String value) {
		// Null list or null value gives null; otherwise the first entry whose getValue equals the
		// value exactly, case-sensitive, so with duplicates the earlier entry in list order wins.
		if (picklistValues == null || value == null)
			return null;
		return picklistValues.stream().filter(pv -> value.equals(pv.getValue())).findFirst().orElse(null);
	}

	/** A value must be given on create: not nillable, no default and not set by the system. */
	@JsonIgnore
	public boolean isRequired() {
		// Only these three flags are read, e.g. createable, not nillable, not defaulted -> true; a
		// field that is not createable is never required.
		return createable && !nillable && !defaultedOnCreate;
	}

	@JsonIgnore
	public boolean isAuditField() {
		// Same lowercased lookup as isSystemField, against the shorter audit list; a null name
		// gives false.
		return getName() != null && AUDIT_FIELDS.contains(getName().toLowerCase());
	}

	@JsonIgnore
	public boolean isReference() {
		// Broader than isTypeReference, which looks only at type.
		return isTypeReference() || (referenceTo != null && !referenceTo.isEmpty());
	}

	private boolean isType(String t) {
		// The literal is the receiver, so a null type gives false instead of an exception.
		return t.equalsIgnoreCase(type);
	}

	@JsonIgnore
	public boolean isId() {
		return isType("id");
	}

	@JsonIgnore
	public boolean isTypeReference() {
		return isType("reference");
	}

	@JsonIgnore
	public boolean isTypeAddress() {
		return isType("address");
	}

	@JsonIgnore
	public boolean isTypeBase64() {
		return isType("base64");
	}

	@JsonIgnore
	public boolean isTypeBoolean() {
		return isType("boolean");
	}

	@JsonIgnore
	public boolean isTypeCurrency() {
		return isType("currency");
	}

	@JsonIgnore
	public boolean isTypeDate() {
		return isType("date");
	}

	@JsonIgnore
	public boolean isTypeDatetime() {
		return isType("datetime");
	}

	@JsonIgnore
	public boolean isTypeDouble() {
		return isType("double");
	}

	@JsonIgnore
	public boolean isTypeInteger() {
		// Both raw integer kinds count, so both take the digits-based size.
		return isType("int") || isType("long");
	}

	@JsonIgnore
	public boolean isTypePercentage() {
		return isType("percent");
	}

	@JsonIgnore
	public boolean isTypeNumberBased() {
		// Includes integer types; callers that need only decimal kinds must also test
		// isTypeInteger, as buildTypeExtended does.
		return isTypeDouble() || isTypeCurrency() || isTypePercentage() || isTypeInteger();
	}

	/** Long/rich text areas: a textarea longer than 255 characters. */
	@JsonIgnore
	public boolean isTypeLongText() {
		// Reads only type and length, so a rich text area longer than 255 also counts; length 256
		// -> true, 255 -> false.
		return isType("textarea") && length > 255;
	}

	@JsonIgnore
	public boolean isTypePicklist() {
		return isType("picklist");
	}

	@JsonIgnore
	public boolean isTypeMultiPicklist() {
		return isType("multipicklist");
	}

	@JsonIgnore
	public boolean isTypePicklistBased() {
		// Combobox counts with the picklist kinds, which all carry picklist values.
		return isTypePicklist() || isTypeMultiPicklist() || isType("combobox");
	}

	@JsonIgnore
	public boolean isTypeUrl() {
		return isType("url");
	}

	/** Two fields are equal when their object and name are. */
	@Override
	public boolean equals(Object obj) {
		// Objects.equals lets two null names or two null objects match; no other attribute is
		// compared.
		return obj instanceof SobjectField && Objects.equals(getName(), ((SobjectField) obj).getName())
				&& Objects.equals(sobject, ((SobjectField) obj).sobject);
	}

	@Override
	public int hashCode() {
		// Hashes the same two values equals compares, so equal fields share a hash code.
		return Objects.hash(getName(), sobject);
	}
}
