/*
 * Holds one component's identity, audit fields and compare status, with chaining setters. Only the
 * two-argument constructor fills parent and name from the full name through splitFullName; the
 * setters do not, so changing type or fullName later leaves parent and name as they were. The
 * links to the other source's component, to the parent and to the children are transient, and
 * their getters carry @JsonIgnore so JSON leaves them out. The derived keys combine type and full
 * name for lookup, search and sorting.
 */
package com.raldefen.common.sfdc.model;

import com.raldefen.common.core.utils.UILabelProvider;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

/**
 * One metadata component (as listed by listMetadata): its type and full name, the file it is
 * retrieved to and its audit details. For child types (CustomField "Account.Amount__c") and
 * foldered types (Report "MyFolder/MyReport") the full name is split into parent and name.
 *
 * When two sources are compared, the component of the other source and the difference are kept
 * with it; in a tree view it also links its parent and child components. These links are not
 * serialized.
 */
public class MetadataResource implements UILabelProvider {
	private MetadataType type;
	private String fullName;
	private String name;
	private String parent;
	private String fileName;
	private String id;
	private String namespace;
	private String manageableState;
	private String createdById;
	private String createdByName;
	private ZonedDateTime createdDate;
	private String lastModifiedById;
	private String lastModifiedByName;
	private ZonedDateTime lastModifiedDate;
	/**
	 * Every new resource starts as not_calculated; only setDiffStatus changes it.
	 */
	private DiffStatus diffStatus = DiffStatus.not_calculated;

	public MetadataType getType() {
		return type;
	}

	public MetadataResource setType(MetadataType type) {
		this.type = type;
		return this;
	}

	public String getFullName() {
		return fullName;
	}

	public MetadataResource setFullName(String fullName) {
		this.fullName = fullName;
		return this;
	}

	public String getName() {
		return name;
	}

	public MetadataResource setName(String name) {
		this.name = name;
		return this;
	}

	public String getParent() {
		return parent;
	}

	public MetadataResource setParent(String parent) {
		this.parent = parent;
		return this;
	}

	public String getFileName() {
		return fileName;
	}

	public MetadataResource setFileName(String fileName) {
		this.fileName = fileName;
		return this;
	}

	public String getId() {
		return id;
	}

	public MetadataResource setId(String id) {
		this.id = id;
		return this;
	}

	public String getNamespace() {
		return namespace;
	}

	public MetadataResource setNamespace(String namespace) {
		this.namespace = namespace;
		return this;
	}

	public String getManageableState() {
		return manageableState;
	}

	public MetadataResource setManageableState(String manageableState) {
		this.manageableState = manageableState;
		return this;
	}

	public String getCreatedById() {
		return createdById;
	}

	public MetadataResource setCreatedById(String createdById) {
		this.createdById = createdById;
		return this;
	}

	public String getCreatedByName() {
		return createdByName;
	}

	public MetadataResource setCreatedByName(String createdByName) {
		this.createdByName = createdByName;
		return this;
	}

	public ZonedDateTime getCreatedDate() {
		return createdDate;
	}

	public MetadataResource setCreatedDate(ZonedDateTime createdDate) {
		this.createdDate = createdDate;
		return this;
	}

	public String getLastModifiedById() {
		return lastModifiedById;
	}

	public MetadataResource setLastModifiedById(String lastModifiedById) {
		this.lastModifiedById = lastModifiedById;
		return this;
	}

	public String getLastModifiedByName() {
		return lastModifiedByName;
	}

	public MetadataResource setLastModifiedByName(String lastModifiedByName) {
		this.lastModifiedByName = lastModifiedByName;
		return this;
	}

	public ZonedDateTime getLastModifiedDate() {
		return lastModifiedDate;
	}

	public MetadataResource setLastModifiedDate(ZonedDateTime lastModifiedDate) {
		this.lastModifiedDate = lastModifiedDate;
		return this;
	}

	public DiffStatus getDiffStatus() {
		return diffStatus;
	}

	public MetadataResource setDiffStatus(DiffStatus diffStatus) {
		this.diffStatus = diffStatus;
		return this;
	}

	private transient MetadataResource otherResource;
	private transient MetadataResource parentResource;
	/**
	 * Initialized here, so addChild needs no null check; clearChildren empties this same list
	 * rather than replacing it.
	 */
	private transient List<MetadataResource> children = new ArrayList<>();

	public MetadataResource() {
	}

	public MetadataResource(MetadataType type, String fullName) {
		this.type = type;
		this.fullName = fullName;
		// Only this constructor splits the full name; the empty constructor leaves name and parent
		// null until they are set.
		splitFullName();
	}

	/**
	 * Sets parent and name from the full name: "Parent.Name" for child types, "Folder/Name" for
	 * components in folders; otherwise the name is the full name.
	 */
	private void splitFullName() {
		// Defaults are set first, so a missing type or full name leaves name equal to fullName and
		// parent null.
		this.name = fullName;
		this.parent = null;
		if (fullName == null || type == null)
			return;
		int idx = -1;
		// Foldered types are checked before child types, and only the first separator counts: a
		// foldered full name "Sales/Q1/Top" gives parent "Sales" and name "Q1/Top".
		if (type.isFolderedType())
			idx = fullName.indexOf('/');
		else if (type.isChild())
			idx = fullName.indexOf('.');
		// idx > 0 also rejects a leading separator, so a full name such as ".Region__c" stays
		// whole as the name.
		if (idx > 0) {
			this.parent = fullName.substring(0, idx);
			this.name = fullName.substring(idx + 1);
		}
	}

	@JsonIgnore
	public MetadataResource getOtherResource() {
		return otherResource;
	}

	public MetadataResource setOtherResource(MetadataResource otherResource) {
		this.otherResource = otherResource;
		return this;
	}

	@JsonIgnore
	public MetadataResource getParentResource() {
		return parentResource;
	}

	public MetadataResource setParentResource(MetadataResource parentResource) {
		this.parentResource = parentResource;
		return this;
	}

	@JsonIgnore
	public List<MetadataResource> getChildren() {
		return children;
	}

	public MetadataResource addChild(MetadataResource child) {
		children.add(child);
		return this;
	}

	public void clearChildren() {
		children.clear();
	}

	/** "Type-FullName", unique within one source (the key MetadataHandler looks resources up by). */
	@JsonIgnore
	public String getUniqueKey() {
		// The enum's text is its constant name, e.g. "ApexClass-MyClass"; a null type or full name
		// appears as "null".
		return type + "-" + fullName;
	}

	/** Lowercase text matched by searches: type, full name and file name. */
	@JsonIgnore
	public String getSearchKey() {
		// toLowerCase uses the default locale; a null file name adds nothing, but the trailing
		// space stays.
		return (type + " " + fullName + " " + (fileName == null ? "" : fileName)).toLowerCase();
	}

	/** Sorts by type, then full name, ignoring case. */
	@JsonIgnore
	public String getSortKey() {
		// E.g. "apexclass/myclass", so plain string comparison groups by type first.
		return (type + "/" + fullName).toLowerCase();
	}

	@JsonIgnore
	public boolean isFolder() {
		// True for folder types such as ReportFolder, not for Report or the other types kept in
		// folders.
		return type != null && type.isFolderType();
	}

	/** Whether the component belongs to the org itself: no namespace, or the org's own namespace. */
	public boolean isOrgLocal(String orgNamespace) {
		// An empty namespace counts as none; a null orgNamespace only matches components without a
		// namespace.
		return namespace == null || namespace.isEmpty() || namespace.equals(orgNamespace);
	}

	@JsonIgnore
	public boolean isProfileOrPermset() {
		return type == MetadataType.Profile || type == MetadataType.PermissionSet;
	}

	@Override
	public String getUILabel() {
		// E.g. "Account.Region__c (CustomField)".
		return fullName + " (" + type + ")";
	}

	@Override
	public String toString() {
		return getUniqueKey();
	}
}
