/*
 * Mutable holder of one Metadata API describe of an org: the org namespace, the test-required and
 * partial-save flags, the supported types, and when the describe was taken. All setters chain.
 */
package com.raldefen.realfire.internal.connection.model;

import com.raldefen.common.sfdc.model.MetadataType;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

/**
 * The org's Metadata API describe: the metadata types it supports (known to the application) and
 * its namespace.
 */
public class DescribeMetadataResult {
	/**
	 * The describe's organization namespace, null until set.
	 */
	private String orgNamespace;
	/**
	 * These mirror the describe's flags: whether deploys need tests, and whether a deploy may save
	 * only part of its components.
	 */
	private boolean testRequired;
	private boolean partialSaveAllowed;
	private ZonedDateTime retrievedAt;
	/**
	 * Starts as an empty list, so a new result can be read without a null check. setTypes replaces
	 * it with the caller's list by reference, and getTypes returns that same list, so edits
	 * through either change this result.
	 */
	private List<MetadataType> types = new ArrayList<>();

	public String getOrgNamespace() {
		return orgNamespace;
	}

	public DescribeMetadataResult setOrgNamespace(String orgNamespace) {
		this.orgNamespace = orgNamespace;
		return this;
	}

	public boolean isTestRequired() {
		return testRequired;
	}

	public DescribeMetadataResult setTestRequired(boolean testRequired) {
		this.testRequired = testRequired;
		return this;
	}

	public boolean isPartialSaveAllowed() {
		return partialSaveAllowed;
	}

	public DescribeMetadataResult setPartialSaveAllowed(boolean partialSaveAllowed) {
		this.partialSaveAllowed = partialSaveAllowed;
		return this;
	}

	public ZonedDateTime getRetrievedAt() {
		return retrievedAt;
	}

	public DescribeMetadataResult setRetrievedAt(ZonedDateTime retrievedAt) {
		this.retrievedAt = retrievedAt;
		return this;
	}

	public List<MetadataType> getTypes() {
		return types;
	}

	public DescribeMetadataResult setTypes(List<MetadataType> types) {
		this.types = types;
		return this;
	}
}
