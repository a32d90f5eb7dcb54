/*
 * Builds the column layouts for the grids that define custom objects and custom fields, checks
 * each row against those columns, and supplies per-type tables of column headers.
 * customObjectColumns and fieldColumns return ColumnSpec lists; fieldColumns also queries the
 * connection to fill the Reference Object and Picklist Value Set choices. validateRows walks the
 * rows in order, stops at the first problem and returns its message, and rewrites the Api cell
 * along the way. typeColumnRules and lookupColumnRules key their lists by the display labels of
 * the Type column's value map, not by its stored values.
 */
package com.raldefen.realfire.internal.editor.columns;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.datatable.ColumnType;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.SobjectSummary;
import com.raldefen.realfire.internal.connection.model.valueset.ValueSetRecord;
import com.google.common.collect.HashBiMap;
import com.sforce.soap.metadata.CustomSettingsType;
import com.sforce.soap.metadata.DeleteConstraint;
import com.sforce.soap.metadata.DeploymentStatus;
import com.sforce.soap.metadata.EncryptedFieldMaskChar;
import com.sforce.soap.metadata.EncryptedFieldMaskType;
import com.sforce.soap.metadata.FieldType;
import com.sforce.soap.metadata.Gender;
import com.sforce.soap.metadata.SetupObjectVisibility;
import com.sforce.soap.metadata.SharingModel;
import com.sforce.soap.metadata.TreatBlanksAs;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class FieldSpecs {
	/**
	 * Returns null when every row passes, otherwise the message for the first failure. Rows are
	 * numbered from 1 in list order, and within a row the columns are checked in list order, with
	 * required checked before length. Builders are changed in place, so Api cells of rows already
	 * passed, and of the failing row when its Api column comes first, stay rewritten even when an
	 * error is returned.
	 */
	public static String validateRows(List<ColumnSpec> columns, List<? extends MetadataBuilder> builders) {
		int rowId = 0;

		for (MetadataBuilder<?> builder : builders) {
			rowId++;
			for (ColumnSpec column : columns) {
				if (column.isRequired()) {
					// Blankness is judged on the raw value, so an empty required cell returns
					// before any later check reads it. For example, an empty Label in the third
					// builder returns "Field at Row# 3 needs value for [Label] column".
					if (Dtils.isBlank(builder.getValue(column.getHeader()))) {
						return "Field at Row# " + rowId + " needs value for [" + column.getHeader() + "] column";
					}
				}
				// Read before the Api rewrite below, so the length check further down measures the
				// value as entered, without the suffix.
				String text =  builder.getString(column.getHeader());
				
				// Matched by header text. Both lists built here have an "Api" column marked
				// required, so a blank Api has already returned above before text is used. A value
				// such as "Order Total" becomes "Order_Total" before Dtils.ensureSuffix is
				// applied.
				if (column.getHeader().equals("Api")) {
					// turn the api value into a custom name with the __c suffix
					builder.setValue("Api", Dtils.ensureSuffix(text.replace(" ", "_"), "__c"));
				}

				// Only non-blank cells are length-checked. For example, a 45-character Label
				// against its maximum of 40 in the first row returns "Value length of 45 chars for
				// field Label is in Row# 1 exceeds max allowed 40 chars".
				if (column.getMaxLength() != null && Dtils.isNotBlank(builder.getValue(column.getHeader()))) {
					if (text.length() > column.getMaxLength()) {
						return "Value length of " + text.length() + " chars for field " + column.getHeader()
								+ " is in Row# " + rowId + " exceeds max allowed " + column.getMaxLength() + " chars";
					}
				}

			}
		}

		// Reached only when no row failed, which includes an empty builders list.
		return null;

	}

	/**
	 * Returns the custom object grid's columns in display order, and each call builds new
	 * ColumnSpec and BiMap objects. The Name Type, Name Label, Name Format and Starting Number
	 * columns have a null api name. Enum-backed columns pair a value map keyed by stored values
	 * with the metadata enum class. Label and Plural Label allow 40 characters, Api 43 and
	 * Description 1000, and these limits are enforced by validateRows.
	 */
	public static List<ColumnSpec> customObjectColumns() {
		return Dtils.listOf(
				new ColumnSpec("Label", "Label", ColumnType.text, 150, null).setRequired(true).setMaxLength(40),
				new ColumnSpec("Plural Label", "PluralLabel", ColumnType.text, 150, null).setMaxLength(40),
				new ColumnSpec("Api", "FullName", ColumnType.text, 150, null).setRequired(true).setMaxLength(43),
				new ColumnSpec("Description", "Description", ColumnType.text, 200, null).setMaxLength(1000).setMultiline(true),
				new ColumnSpec("Name Type", null, ColumnType.text, 150, null).setValueMap(HashBiMap.create(Dtils.mapOf("Text", "Text", "AutoNumber", "Auto Number"))),
				new ColumnSpec("Name Label", null, ColumnType.text, 150, null).setRequired(true),
				new ColumnSpec("Name Format", null, ColumnType.text, 150, null),
				new ColumnSpec("Starting Number", null, ColumnType.integer, 150, null),
				new ColumnSpec("Internal Sharing Model", "SharingModel", ColumnType.text, 100, null).setValueMap(HashBiMap.create(Dtils.mapOf("Private", "Private", "Read", "Read", "ReadWrite", "Read Write", "ReadWriteTransfer", "Read Write Transfer", "FullAccess", "Full Access"))).setEnumClass(SharingModel.class),
				new ColumnSpec("External Sharing Model", "ExternalSharingModel", ColumnType.text, 100, null).setValueMap(HashBiMap.create(Dtils.mapOf("Private", "Private", "Read", "Read", "ReadWrite", "Read Write", "ReadWriteTransfer", "Read Write Transfer", "FullAccess", "Full Access"))).setEnumClass(SharingModel.class),
				new ColumnSpec("Custom Settings Type", "CustomSettingsType", ColumnType.text, 100, null).setValueMap(HashBiMap.create(Dtils.mapOf("List", "List", "Hierarchy", "Hierarchy"))).setEnumClass(CustomSettingsType.class),
				new ColumnSpec("Visibility", "Visibility", ColumnType.text, 100, null).setValueMap(HashBiMap.create(Dtils.mapOf("Public", "Public", "Protected", "Protected"))).setEnumClass(SetupObjectVisibility.class),
				new ColumnSpec("Deployment Status", "DeploymentStatus", ColumnType.text, 100, null).setValueMap(HashBiMap.create(Dtils.mapOf("Deployed", "Deployed", "InDevelopment", "In Development"))).setEnumClass(DeploymentStatus.class),
				new ColumnSpec("Gender", "Gender", ColumnType.text, 100, null).setValueMap(HashBiMap.create(Dtils.mapOf("Masculine", "Masculine", "Feminine", "Feminine", "Neuter", "Neuter", "AnimateMasculine", "Animate Masculine"))).setEnumClass(Gender.class),
				new ColumnSpec("Allow In ChatterGroups", "AllowInChatterGroups", ColumnType.boolean_, 125,  null),
				new ColumnSpec("Enable Activities", "EnableActivities", ColumnType.boolean_,  100, null),
				new ColumnSpec("Enable Sharing", "EnableSharing", ColumnType.boolean_, 100, null),
				new ColumnSpec("Enable BulkApi", "EnableBulkApi", ColumnType.boolean_, 100, null),
				new ColumnSpec("Enable Streaming Api", "EnableStreamingApi", ColumnType.boolean_, 125, null),
				new ColumnSpec("Enable Divisions", "EnableDivisions", ColumnType.boolean_, 100, null),
				new ColumnSpec("Enable EnhancedLookup", "EnableEnhancedLookup", ColumnType.boolean_, 150, null),
				new ColumnSpec("Enable Feeds", "EnableFeeds", ColumnType.boolean_, 100, null),
				new ColumnSpec("Enable History", "EnableHistory", ColumnType.boolean_, 100, null),
				new ColumnSpec("Enable Reports", "EnableReports", ColumnType.boolean_, 100, null),
				new ColumnSpec("Enable Search", "EnableSearch", ColumnType.boolean_, 100, null),
				new ColumnSpec("RecordType Track Feed History", "RecordTypeTrackFeedHistory", ColumnType.boolean_, 150, null),
				new ColumnSpec("RecordType Track History", "RecordTypeTrackHistory", ColumnType.boolean_, 150, null)
 				);

	}
	
	/**
	 * Returns the custom field grid's columns. Each call queries the connection twice, for lookup
	 * targets and for global value sets, so those choices reflect the org at call time, and any
	 * exception from those calls propagates from here. The Type column's display labels, such as
	 * "Date/Time" and "Master/Detail", are the keys used by typeColumnRules and lookupColumnRules.
	 * Formula Return Type, Object and both picklist columns have a null api name, and Mask Char
	 * stores "asterisk" for the label "*".
	 */
	public static List<ColumnSpec> fieldColumns(SalesforceConnection connection) {
		return Dtils.listOf(
			new ColumnSpec("Object", null, ColumnType.text, 150, null).setRequired(true),
			new ColumnSpec("Type", "Type", ColumnType.text, 150, null).setValueMap(HashBiMap.create(Dtils.mapOf("AutoNumber", "Auto Number",
						"Formula", "Formula",
						"Checkbox", "Checkbox",
						"Currency", "Currency",
						"Date", "Date",
						"DateTime" ,	"Date/Time",
						"Email",		"Email",
						"EncryptedText",	"Text (Encrypted)",
						"Html" ,			"Text Area (Rich)",
						"Location",	"Geolocation",
						"LongTextArea",	"Text Area (Long)",
						"Lookup" , "Lookup",
						"MasterDetail",	"Master/Detail",
						"MultiselectPicklist",	"Picklist (Multi-Select)",
						"Number" ,	"Number",
						"Percent",	"Percent",
						"Phone",	"Phone",
						"Picklist",	"Picklist",
						"Text",	"Text",
						"TextArea" ,"Text Area",
						"Time" ,	"Time",
						"Url" ,		"Url"))).setEnumClass(FieldType.class).setRequired(true),
			new ColumnSpec("Label", "Label", ColumnType.text, 150, null).setRequired(true),
			new ColumnSpec("Api", "FullName", ColumnType.text, 150, null).setRequired(true),
			new ColumnSpec("Length", "Length", ColumnType.integer, 50, null),
			new ColumnSpec("Precision", "Precision", ColumnType.integer, 75, null),
			new ColumnSpec("Scale", "Scale", ColumnType.integer, 50, null),
			new ColumnSpec("Visible Lines", "visibleLines", ColumnType.integer, 100, null),
			
			new ColumnSpec("Required", "Required", ColumnType.boolean_, 75, null),
			new ColumnSpec("Default Value", "DefaultValue", ColumnType.text, 200, null),
			new ColumnSpec("Description", "Description", ColumnType.text, 200, null).setMultiline(true),
			new ColumnSpec("InlineHelp Text", "InlineHelpText", ColumnType.text, 200, null).setMultiline(true),
			
			new ColumnSpec("Reference Object", "ReferenceTo", ColumnType.text, 150, null).setValueMap(HashBiMap.create(lookupObjectChoices(connection))),
			new ColumnSpec("Child Field Label", "RelationshipLabel", ColumnType.text, 150, null),
			new ColumnSpec("Child Field Api", "RelationshipName", ColumnType.text, 150, null),
			new ColumnSpec("Display Format", "DisplayFormat", ColumnType.text, 100, null),
			
			new ColumnSpec("Formula Return Type", null, ColumnType.text, 200, null).setValueMap(HashBiMap.create(Dtils.mapOf("Checkbox", "Checkbox",
					"Currency", "Currency",
					"Date", "Date",
					"DateTime" ,	"Date/Time",
					"Number" ,	"Number",
					"Percent",	"Percent",
					"Text",	"Text",
					"Time" ,	"Time"
					))),
			new ColumnSpec("Formula", "Formula", ColumnType.text, 200, null).setMultiline(true),
			new ColumnSpec("Formula Treat Blank As", "formulaTreatBlanksAs", ColumnType.text, 100, null).setValueMap(HashBiMap.create(Dtils.mapOf("BlankAsBlank", "Blank As Blank", "BlankAsZero", "Blank As Zero"))).setEnumClass(TreatBlanksAs.class),
			new ColumnSpec("Picklist Value Set", null, ColumnType.text, 150, null).setValueMap(HashBiMap.create(picklistChoices(connection))),
			new ColumnSpec("Picklist Values", null, ColumnType.text, 150, null), 
			
			new ColumnSpec("Display Location In Decimal", "DisplayLocationInDecimal", ColumnType.boolean_, 200, null),
			new ColumnSpec("External Id", "ExternalId", ColumnType.boolean_, 100, null),
			new ColumnSpec("Unique", "Unique", ColumnType.boolean_, 100, null),
			new ColumnSpec("Case Sensitive", "CaseSensitive", ColumnType.boolean_, 100, null),
			new ColumnSpec("Track Feed History", "TrackFeedHistory", ColumnType.boolean_, 150, null),
			new ColumnSpec("Track History", "TrackHistory", ColumnType.boolean_, 100, null),
			new ColumnSpec("Track Trending", "TrackTrending", ColumnType.boolean_, 100, null),
			new ColumnSpec("Encrypted", "Encrypted", ColumnType.boolean_, 100, null),
			new ColumnSpec("Populate Existing Rows", "PopulateExistingRows", ColumnType.boolean_, 150, null),
			new ColumnSpec("Reparentable Master Detail", "ReparentableMasterDetail", ColumnType.boolean_, 200, null),
			new ColumnSpec("Write Requires Master Read", "WriteRequiresMasterRead", ColumnType.boolean_, 200, null),
			new ColumnSpec("Mask Char", "MaskChar", ColumnType.text, 100, null).setValueMap(HashBiMap.create(Dtils.mapOf("asterisk", "*", "X", "X"))).setEnumClass(EncryptedFieldMaskChar.class),
			new ColumnSpec("Mask Type", "MaskType", ColumnType.text, 100, null).setValueMap(HashBiMap.create(Dtils.mapOf("all", "All", 
					"creditCard", "Credit Card",
					"ssn", "SSN",
					"lastFour", "Last Four",
					"sin", "Sin",
					"nino", "Nino"))).setEnumClass(EncryptedFieldMaskType.class),
			
			new ColumnSpec("Delete Constraint", "DeleteConstraint", ColumnType.text, 125, null).setValueMap(HashBiMap.create(Dtils.mapOf("Cascade", "Cascade", "Restrict", "Restrict", "SetNull", "Set Null"))).setEnumClass(DeleteConstraint.class)
				);
		

	}
	
	/**
	 * Maps each Type display label to a list of column headers, and every label in the Type
	 * column's value map has an entry here. The lists differ per type in which headers they leave
	 * out. For example, Text's list omits Length while Checkbox's includes it, and Currency's
	 * omits Precision and Scale. The headers that lookupColumnRules gives a type are never in that
	 * type's list here.
	 */
	public static Map<String, List<String>> typeColumnRules() {

		// The local list names do not describe the types they serve, so go by the keys in the
		// returned map. For example, textType is used for Currency, Number and Percent.
		List<String> textType = Dtils.listOf("Length", "Delete Constraint", "Formula", "Formula Treat Blank As", "Picklist Value Set","Reference Object", "Child Field Label", "Child Field Api", "Display Format", "Visible Lines", "Mask Char", "Mask Type", "Formula Return Type");
		List<String> numericType = Dtils.listOf("Length", "Precision", "Scale", "Delete Constraint", "Formula", "Formula Treat Blank As", "Picklist Value Set", "Reference Object", "Child Field Label", "Child Field Api", "Display Format", "Visible Lines", "Mask Char", "Mask Type", "Formula Return Type");
		List<String> textAreaType = Dtils.listOf("Precision", "Scale", "Delete Constraint", "Formula", "Formula Treat Blank As",  "Picklist Value Set","Reference Object", "Child Field Label", "Child Field Api", "Display Format", "Visible Lines", "Mask Char", "Mask Type", "Formula Return Type");
		List<String> textAreaRichType = Dtils.listOf("Precision", "Scale", "Delete Constraint", "Formula", "Formula Treat Blank As",  "Picklist Value Set","Reference Object", "Child Field Label", "Child Field Api", "Display Format", "Mask Char", "Mask Type", "Formula Return Type"); 
		List<String> textAreaLong = Dtils.listOf("Length", "Precision", "Scale", "Delete Constraint", "Formula", "Formula Treat Blank As",  "Picklist Value Set","Reference Object", "Child Field Label", "Child Field Api", "Display Format", "Visible Lines", "Mask Char", "Mask Type", "Formula Return Type"); 
		List<String> textEncrypted = Dtils.listOf("Precision", "Scale", "Delete Constraint", "Formula", "Formula Treat Blank As",  "Picklist Value Set","Reference Object", "Child Field Label", "Child Field Api", "Display Format", "Visible Lines", "Formula Return Type"); 
		List<String> geoType = Dtils.listOf("Length", "Precision", "Scale", "Formula", "Formula Treat Blank As", "Picklist Value Set", "Display Format", "Visible Lines", "Mask Char", "Mask Type", "Formula Return Type"); 
		List<String> lookupType = Dtils.listOf("Length", "Precision", "Delete Constraint", "Formula", "Formula Treat Blank As",  "Picklist Value Set","Reference Object", "Child Field Label", "Child Field Api", "Display Format", "Visible Lines", "Mask Char", "Mask Type", "Formula Return Type"); 
		List<String> picklistType = Dtils.listOf("Length", "Precision", "Delete Constraint", "Formula", "Formula Treat Blank As", "Reference Object", "Child Field Label", "Child Field Api", "Display Format", "Visible Lines", "Mask Char", "Mask Type", "Formula Return Type"); 
		List<String> multiPicklistType = Dtils.listOf("Length", "Precision", "Delete Constraint", "Formula", "Formula Treat Blank As", "Reference Object", "Child Field Label", "Child Field Api", "Display Format", "Mask Char", "Mask Type", "Formula Return Type"); 
		
		List<String> formulaType = Dtils.listOf("Length", "Delete Constraint", "Reference Object", "Child Field Label", "Child Field Api", "Display Format", "Mask Char", "Mask Type"); 

		// Several keys share one list object. Lookup and Master/Detail use geoType, Geolocation
		// uses lookupType, Text Area uses textAreaLong, and both Text Area (Long) and Text Area
		// (Rich) use textAreaRichType.
		return Dtils.mapOf("Checkbox",
				numericType,
				"Date", numericType,
				"Date/Time", numericType,
				"Time", numericType ,
				"Email", numericType ,
				"Phone", numericType,
				"Url", numericType,
				"Formula", formulaType,
				"Lookup", geoType,
				"Master/Detail", geoType,
				"Auto Number", Dtils.listOf("Length", "Precision", "Scale", "Delete Constraint", "Formula", "Formula Treat Blank As", "Picklist Value Set","Reference Object", "Child Field Label", "Child Field Api"), 
				"Currency", textType, 
				"Number", textType, 
				"Percent", textType, 
				"Text", textAreaType, 
				"Text Area", textAreaLong, 
				"Text Area (Long)", textAreaRichType, 
				"Text Area (Rich)", textAreaRichType,
				"Text (Encrypted)", textEncrypted, 
				"Geolocation", lookupType, 
				"Picklist", picklistType,
				"Picklist (Multi-Select)", multiPicklistType);
			
		
	}
	
	/**
	 * Maps 14 Type display labels to the headers specific to that type, such as Length for the
	 * text kinds, Precision and Scale for Currency, Number and Percent, and the three reference
	 * columns for Lookup and Master/Detail. Date, Date/Time, Time, Email, Phone, Url, Text Area
	 * and Picklist have no entry, so a lookup for them finds nothing.
	 */
	public static Map<String, List<String>> lookupColumnRules() {

		List<String> numericType = Dtils.listOf("Precision", "Scale");
		List<String> textType = Dtils.listOf("Length");
		List<String> lookupType =Dtils.listOf("Reference Object", "Child Field Label", "Child Field Api");
		List<String> geoType = Dtils.listOf("Scale");
		List<String> picklistType = Dtils.listOf("Visible Lines");
		List<String> formulaType = Dtils.listOf("Formula Return Type", "Formula", "Formula Treat Blank As");

		return Dtils.mapOf("Checkbox",
				Dtils.listOf("Default Value"),
				"Auto Number", Dtils.listOf("Display Format"),
				"Currency", numericType, 
				"Number", numericType, 
				"Percent", numericType, 
				"Lookup", lookupType,
				"Master/Detail", lookupType,
				"Formula", formulaType,
				"Text", textType,
				"Text Area (Long)", textType,
				"Text Area (Rich)", textType,
				"Text (Encrypted)", textType,
				"Geolocation", geoType,
				"Picklist (Multi-Select)", picklistType);
	}


	/**
	 * Choice map for Picklist Value Set, keyed by each global value set's developer name, plus a
	 * fixed "Custom Values" entry. A set with developer name "Colors" and label "Color List" is
	 * shown as "Global Picklist: Color List (Colors)". Because each label contains its distinct
	 * developer name, the labels stay distinct, as the BiMap built from this map requires.
	 */
	private static Map<String, String> picklistChoices(SalesforceConnection connection) {
		// Collectors.toMap throws IllegalStateException if two value sets share a developer name.
		Map<String, String> choices = connection.getValueSets().stream()
		.collect(Collectors.toMap(
			(ValueSetRecord v) -> { return v.getDeveloperName(); },
			(ValueSetRecord v) -> { return "Global Picklist: " + v.getMasterLabel() + " (" + v.getDeveloperName() + ")"; 
		}));
		// Added after collecting, so this choice is present even when the org has no global value
		// sets.
		choices.put("Custom Values", "Custom Values");
		return choices;
	}


	/**
	 * Choice map for Reference Object, covering only objects whose type reports isLookupable and
	 * keyed by API name. An object named "Account" with label "Account" is shown as "Account
	 * (Account)". Collectors.toMap throws IllegalStateException on a duplicate name.
	 */
	private static Map<String, String> lookupObjectChoices(SalesforceConnection connection) {
		Map<String, String> choices = connection.getSobjectsList(false).getSobjects().stream()
			.filter(sobject -> sobject.getObjectType().isLookupable())
			.sorted(TypeUtils.compare(SobjectSummary::getLabel))
			.collect(Collectors.toMap(
				SobjectSummary::getName, 
				sobject -> { return sobject.getLabel() + " (" + sobject.getName() + ")"; }));
		return choices;
	}
}
