/*
 * Holds a saved deployment definition: its type, source and target labels, retrieve and deploy
 * options, and notification settings. It also carries four component lists for retrieve, upsert,
 * pre-delete and post-delete, plus a summary of the last run. Each setter in this class returns
 * this for chaining, and the list getters and setters pass the same list objects in and out.
 * deepClone makes a copy for duplication by round-tripping through the JSON mapper, then resets
 * identity, timestamps and run fields.
 */
package com.raldefen.realfire.internal.deployments.model;

import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.model.DeployOptions;
import com.raldefen.common.sfdc.model.MetadataResource;
import com.raldefen.common.sfdc.model.RetrieveOptions;
import com.raldefen.dataloader.common.model.DataloadNotifications;
import com.raldefen.realfire.internal.ui.UiUtils;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

public class Deployment extends DeploymentBase {
	/**
	 * Fallback folder name, used both as the initial group and by getFolderOrDefault.
	 */
	public static final String DEFAULT_FOLDER = "Default";
	private String notes;
	/**
	 * Folder the deployment is filed under; setGroup may later store null or blank, which
	 * getFolderOrDefault covers.
	 */
	private String group = DEFAULT_FOLDER;
	private DeploymentType type = DeploymentType.deploy;

	private RetrieveOptions retrieveOptions;
	private DeployOptions deployOptions;
	private DataloadNotifications notificationSettings;

	/**
	 * The lists start empty rather than null, so a new deployment counts as delete-only until
	 * upsert components are set.
	 */
	private List<MetadataResource> retrieveComponents = new ArrayList<>();
	private List<MetadataResource> upsertComponents = new ArrayList<>();
	private List<MetadataResource> preDeleteComponents = new ArrayList<>();
	private List<MetadataResource> postDeleteComponents = new ArrayList<>();

	/**
	 * Both stamps are taken at construction; deepClone renews them for the copy.
	 */
	private ZonedDateTime createdAt = ZonedDateTime.now();
	private ZonedDateTime updatedAt = ZonedDateTime.now();
	private ZonedDateTime lastRunAt;
	private DeploymentStatus lastRunStatus;
	private DeploymentRunOperation lastRunOperation;
	private String lastRunStatusLabel;

	private String lastRunMessage;

	private String source;

	private String target;
	
	public ZonedDateTime getCreatedAt() {
		return createdAt;
	}

	public Deployment setCreatedAt(ZonedDateTime createdON) {
		this.createdAt = createdON;
		return this;
	}

	public DeploymentType getType() {
		return type;
	}
	
	public Deployment setType(DeploymentType type) {
		this.type = type;
		return this;
	}

	public String getSource() {
		return source;
	}
	
	public Deployment setSource(String from) {
		this.source = from;
		return this;
	}

	public String getTarget() {
		return target;
	}

	public Deployment setTarget(String to) {
		this.target = to;
		return this;
	}
	
	public List<MetadataResource> getUpsertComponents() {
		return upsertComponents;
	}

	public Deployment setUpsertComponents(List<MetadataResource> components) {
		this.upsertComponents = components;
		return this;
	}

	public RetrieveOptions getRetrieveOptions() {
		return retrieveOptions;
	}

	public Deployment setRetrieveOptions(RetrieveOptions retrieveOptions) {
		this.retrieveOptions = retrieveOptions;
		return this;
	}

	public DeployOptions getDeployOptions() {
		return deployOptions;
	}

	public Deployment setDeployOptions(DeployOptions deployOptions) {
		this.deployOptions = deployOptions;
		return this;
	}

	public String getGroup() {
		return group;
	}

	public String getFolderOrDefault() {
		// A null or blank group reads as "Default", for example after setGroup("").
		return Dtils.firstNotBlank(this.group, DEFAULT_FOLDER);
	}

	public Deployment setGroup(String folder) {
		this.group = folder;
		return this;
	}

	public ZonedDateTime getUpdatedAt() {
		return updatedAt;
	}

	public Deployment setUpdatedAt(ZonedDateTime createdON) {
		this.updatedAt = createdON;
		return this;
	}

	public ZonedDateTime getLastRunAt() {
		return lastRunAt;
	}

	public Deployment setLastRunAt(ZonedDateTime lastRunOn) {
		this.lastRunAt = lastRunOn;
		return this;
	}

	public DeploymentStatus getLastRunStatus() {
		return lastRunStatus;
	}

	public Deployment setLastRunStatus(DeploymentStatus lastRunStatus) {
		this.lastRunStatus = lastRunStatus;
		return this;
	}

	public List<MetadataResource> getPreDeleteComponents() {
		return preDeleteComponents;
	}
	
	public Deployment setPreDeleteComponents(List<MetadataResource> deleteResources) {
		this.preDeleteComponents = deleteResources;
		return this;
	}

	public Deployment deepClone() {
		// The copy is built from the JSON form of this object, so only what the mapper writes
		// carries over. The following steps give it fresh timestamps and a new timestamped id,
		// name it "Nightly Copy" for a source named "Nightly", and clear the last run time, status
		// and status label.
		Deployment clone = JsonMapper.INSTANCE.deepClone(this);
		clone.setCreatedAt(ZonedDateTime.now());
		clone.setUpdatedAt(ZonedDateTime.now());
		// A new id is needed because DeploymentBase equality compares ids; keeping the old one
		// would make the copy equal to its source.
		clone.setId(UiUtils.appendTimestamp("deployment-"));
		clone.setName(getName() + " Copy");
		clone.setLastRunAt(null);
		clone.setLastRunStatus(null);
		clone.setLastRunStatusLabel(null);
		return clone;
	}

	public boolean isDeleteOnly() {
		// Only the upsert list decides this; the delete lists are not consulted, so a deployment
		// with no components at all also counts as delete-only.
		return upsertComponents.isEmpty();
	}

	public List<MetadataResource> getPostDeleteComponents() {
		return postDeleteComponents;
	}
	
	public Deployment setPostDeleteComponents(List<MetadataResource> postDeleteResources) {
		this.postDeleteComponents = postDeleteResources;
		return this;
	}

	public List<MetadataResource> getRetrieveComponents() {
		return retrieveComponents;
	}

	public Deployment setRetrieveComponents(List<MetadataResource> retrieveComponents) {
		this.retrieveComponents = retrieveComponents;
		return this;
	}

	public String getLastRunMessage() {
		return lastRunMessage;
	}

	public Deployment setLastRunMessage(String lastRunMessage) {
		this.lastRunMessage = lastRunMessage;
		return this;
	}

	public String getLastRunStatusLabel() {
		return lastRunStatusLabel;
	}

	public Deployment setLastRunStatusLabel(String lastRunStatusLabel) {
		this.lastRunStatusLabel = lastRunStatusLabel;
		return this;
	}

	public String getNotes() {
		return notes;
	}

	public Deployment setNotes(String notes) {
		this.notes = notes;
		return this;
	}

	public DataloadNotifications getNotificationSettings() {
		return notificationSettings;
	}

	public Deployment setNotificationSettings(DataloadNotifications notificationSettings) {
		this.notificationSettings = notificationSettings;
		return this;
	}

	public DeploymentRunOperation getLastRunOperation() {
		return lastRunOperation;
	}

	public Deployment setLastRunOperation(DeploymentRunOperation lastRunOperation) {
		this.lastRunOperation = lastRunOperation;
		return this;
	}
}
