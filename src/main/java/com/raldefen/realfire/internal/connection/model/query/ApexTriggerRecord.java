/*
 * Exposes the columns of an ApexTrigger row through typed getters, each passing the exact field
 * API name to the SfdcRecord accessor of the matching type: string, Boolean or Double.
 */
package com.raldefen.realfire.internal.connection.model.query;

/**
 * A ApexTrigger row of a query; id and name are read through SfdcRecord.
 */
public class ApexTriggerRecord extends SfdcRecord {

	public String getNamespace() {
		return getString("NamespacePrefix");
	}

	public String getStatus() {
		return getString("Status");
	}

	public Boolean isValid() {
		return getBoolean("IsValid");
	}

	public Double getApiVersion() {
		return getDouble("ApiVersion");
	}

	/**
	 * Each Usage getter reads a separate column, one per event and timing; none of the seven is
	 * derived from another.
	 */
	public Boolean isBeforeInsert() {
		return getBoolean("UsageBeforeInsert");
	}

	public Boolean isAfterInsert() {
		return getBoolean("UsageAfterInsert");
	}

	public Boolean isBeforeUpdate() {
		return getBoolean("UsageBeforeUpdate");
	}

	public Boolean isAfterUpdate() {
		return getBoolean("UsageAfterUpdate");
	}

	public Boolean isBeforeDelete() {
		return getBoolean("UsageBeforeDelete");
	}

	public Boolean isAfterDelete() {
		return getBoolean("UsageAfterDelete");
	}

	public Boolean isAfterUndelete() {
		return getBoolean("UsageAfterUndelete");
	}
}
