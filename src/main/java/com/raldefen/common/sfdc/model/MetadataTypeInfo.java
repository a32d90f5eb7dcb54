/*
 * Holds one Metadata API type's descriptor as a mutable bean whose setters all return the
 * instance, so a descriptor can be built in one chained expression. Types form a tree: setParent
 * links a child and its parent in both directions and copies the parent's name. Only that name is
 * kept for JSON, because the object references are excluded from serialization. getEffectiveLabel
 * and toString build display text from the stored fields.
 */
package com.raldefen.common.sfdc.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Describe information of a Metadata API type: its directory (folder) and file suffix (extn) in a
 * retrieve, whether its members live in folders, whether its files have a -meta.xml companion,
 * and its child types (e.g. CustomField under CustomObject).
 */
public class MetadataTypeInfo {
	/**
	 * API name of the type. It is copied into a child's parentName and is the source of the
	 * fallback label.
	 */
	private String name;
	private String label;
	private String pluralLabel;
	private String folder;
	private String extn;
	private boolean inFolders;
	private boolean hasMetaXml;
	private boolean singleFile;
	private boolean supportsWildCards;
	private boolean deprecated;
	private String documentation;
	/**
	 * setParent fills this, and it stays set even without the object link, as after a JSON round
	 * trip.
	 */
	private String parentName;

	public String getName() {
		return name;
	}

	public MetadataTypeInfo setName(String name) {
		this.name = name;
		return this;
	}

	public String getLabel() {
		return label;
	}

	public MetadataTypeInfo setLabel(String label) {
		this.label = label;
		return this;
	}

	public String getPluralLabel() {
		return pluralLabel;
	}

	public MetadataTypeInfo setPluralLabel(String pluralLabel) {
		this.pluralLabel = pluralLabel;
		return this;
	}

	public String getFolder() {
		return folder;
	}

	public MetadataTypeInfo setFolder(String folder) {
		this.folder = folder;
		return this;
	}

	public String getExtn() {
		return extn;
	}

	public MetadataTypeInfo setExtn(String extn) {
		this.extn = extn;
		return this;
	}

	public boolean isInFolders() {
		return inFolders;
	}

	public MetadataTypeInfo setInFolders(boolean inFolders) {
		this.inFolders = inFolders;
		return this;
	}

	public boolean isHasMetaXml() {
		return hasMetaXml;
	}

	public MetadataTypeInfo setHasMetaXml(boolean hasMetaXml) {
		this.hasMetaXml = hasMetaXml;
		return this;
	}

	public boolean isSingleFile() {
		return singleFile;
	}

	public MetadataTypeInfo setSingleFile(boolean singleFile) {
		this.singleFile = singleFile;
		return this;
	}

	public boolean isSupportsWildCards() {
		return supportsWildCards;
	}

	public MetadataTypeInfo setSupportsWildCards(boolean supportsWildCards) {
		this.supportsWildCards = supportsWildCards;
		return this;
	}

	public boolean isDeprecated() {
		return deprecated;
	}

	public MetadataTypeInfo setDeprecated(boolean deprecated) {
		this.deprecated = deprecated;
		return this;
	}

	public String getDocumentation() {
		return documentation;
	}

	public MetadataTypeInfo setDocumentation(String documentation) {
		this.documentation = documentation;
		return this;
	}

	public String getParentName() {
		return parentName;
	}

	public MetadataTypeInfo setParentName(String parentName) {
		this.parentName = parentName;
		return this;
	}

	private String singleFileName;
	private transient MetadataTypeInfo parent;
	/**
	 * Filled only through a child's setParent and starts empty, so a type with no children gives
	 * an empty list, never null. getChildren hands out this live list.
	 */
	private transient List<MetadataTypeInfo> children = new ArrayList<>();

	/** For a single-file type, the name of that file (e.g. "CustomLabels"); else null. */
	public String getSingleFileName() {
		return singleFileName;
	}

	public MetadataTypeInfo setSingleFileName(String singleFileName) {
		this.singleFileName = singleFileName;
		return this;
	}

	/**
	 * Ignored for JSON so the serializer does not walk from parent to children and back in a loop.
	 */
	@JsonIgnore
	public MetadataTypeInfo getParent() {
		return parent;
	}

	/** Links this child type to its parent type, which lists it among its children. */
	public MetadataTypeInfo setParent(MetadataTypeInfo parent) {
		this.parent = parent;
		if (parent != null) {
			this.parentName = parent.getName();
			// The contains check keeps repeated setParent calls from listing the same child twice.
			// Passing null only clears the object link; parentName and the former parent's
			// children keep their entries.
			if (!parent.children.contains(this))
				parent.children.add(this);
		}
		return this;
	}

	@JsonIgnore
	public List<MetadataTypeInfo> getChildren() {
		return children;
	}

	/** The label, or the type name split into words (e.g. "Custom Object") when there is none. */
	@JsonIgnore
	public String getEffectiveLabel() {
		// A whitespace-only label counts as missing. Example: name ApexClass with no label gives
		// "Apex Class"; a null name gives null.
		if (StringUtils.isNotBlank(label))
			return label;
		return StringUtils.join(StringUtils.splitByCharacterTypeCamelCase(name), " ");
	}

	@Override
	public String toString() {
		return name + " [folder=" + folder + ", extn=" + extn + ", inFolders=" + inFolders + ", hasMetaXml="
				+ hasMetaXml + (parentName == null ? "" : ", parent=" + parentName) + "]";
	}
}
