/*
 * Constants shared by the copy classes: DEFAULT_UPSERT_FIELD is the starting value of
 * DataCopyOptions.upsert_field, and its __c suffix is the Salesforce platform's marker of a custom
 * field. IGNORED_PARENT_OBJECTS is wrapped unmodifiable, so add or remove throw
 * UnsupportedOperationException, and its contains checks are case-sensitive.
 */
package com.raldefen.dataloader.common.model.datacopy;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Constants of data copy steps.
 */
public final class DataCopyConsts {

	/**
	 * Field of the target objects that holds the id of the source record.
	 */
	public static final String DEFAULT_UPSERT_FIELD = "Realfire_DataCopy_Id__c";

	/**
	 * Setup and system objects that are referenced as parents but never copied: the records already
	 * exist in the target org.
	 */
	public static final List<String> IGNORED_PARENT_OBJECTS = Collections.unmodifiableList(Arrays.asList(
			"User", "Group", "Name", "RecordType", "Profile", "UserRole", "Organization", "BusinessHours",
			"PermissionSet", "Period", "CallCenter", "Network", "Site", "Community", "UserLicense",
			"Folder", "EmailTemplate", "BrandTemplate", "DandBCompany", "CronTrigger", "AsyncApexJob"));

	/**
	 * The private constructor keeps this constants holder from being instantiated.
	 */
	private DataCopyConsts() {
	}
}
