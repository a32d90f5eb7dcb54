/*
 * Adds typed report accessors to SfdcRecord. Folder, description, format, last run date and
 * namespace are read from the underlying record by key name. Last activity date, dashboard and
 * schedule details are plain fields on this object that callers set, and most of those setters
 * chain. getFullName and getOldFullName join a folder name and the developer name into a
 * "folder/name" path.
 */
package com.raldefen.realfire.internal.reportsmgmt.model;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecord;

import java.time.ZonedDateTime;

public class ReportRecord extends SfdcRecord {
	/**
	 * This field and the four below are not stored in the record's keyed values, so getString and
	 * getDatetime never see them.
	 */
	private ZonedDateTime lastActivityDate;
	private String dashboardId;
	private String dashboardName;
	private String scheduledBy;
	private String scheduledCron;

	public String getFolder() {
		return getString("FolderName");
	}

	@Override
	public String getDescription() {
		return getString("Description");
	}

	public String getFormat() {
		return getString("Format");
	}

	public ZonedDateTime getLastRunDate() {
		return getDatetime("LastRunDate");
	}

	/**
	 * Reads the key "Namespaceprefix", written with that exact casing.
	 */
	public String getNamespace() {
		return getString("Namespaceprefix");
	}
	
	public ZonedDateTime getLastActivityDate() {
		return lastActivityDate;
	}

	public ReportRecord setLastActivityDate(ZonedDateTime lastActivityDate) {
		this.lastActivityDate = lastActivityDate;
		return this;
	}

	/**
	 * Writes through setNewValue rather than a field, so getFolder and getFullName reflect the
	 * change.
	 */
	public void setFolder(String value) {
		setNewValue("FolderName", value);
	}

	public String getDashboardName() {
		return dashboardName;
	}
	
	public ReportRecord setDashboardName(String dashboardName) {
		this.dashboardName = dashboardName;
		return this;
	}
	
	public String getScheduledBy() {
		return scheduledBy;
	}
	
	public ReportRecord setScheduledBy(String scheduledBy) {
		this.scheduledBy = scheduledBy;
		return this;
	}
	
	public String getScheduledCron() {
		return scheduledCron;
	}

	public ReportRecord setScheduledCron(String scheduledCron) {
		this.scheduledCron = scheduledCron;
		return this;
	}
	
	public String getDashboardId() {
		return dashboardId;
	}
	
	public ReportRecord setDashboardId(String dashboardId) {
		this.dashboardId = dashboardId;
		return this;
	}

	/**
	 * With folder "Sales" and developer name "Pipeline", this returns "Sales/Pipeline". A null
	 * folder gives "null/Pipeline" through string concatenation.
	 */
	public String getFullName() {
		return getFolder() + "/" + getDeveloperName();
	}

	/**
	 * Builds the same path but takes the folder from getOldValue("FolderName"), converted with
	 * TypeUtils.toString, instead of the current value.
	 */
	public String getOldFullName() {
		return TypeUtils.toString(getOldValue("FolderName")) + "/" + getDeveloperName();
	}
}
