/*
 * Holds the settings of one deploy as a mutable bean whose setters return this for chaining.
 * MetadataUtils.createMetadataDeployOptions copies the API flags into the API's DeployOptions. It
 * sends the test level only when it is not Default, and the test classes only with
 * RunSpecifiedTests. The poll limit and the transformations are not part of that copy.
 */
package com.raldefen.common.sfdc.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Options of a Metadata API deploy (see the API's DeployOptions), plus the poll limit while
 * waiting for it and the transformations applied to the files before deploying.
 */
public class DeployOptions {
	private boolean allowMissingFiles;
	private boolean autoUpdatePackage;
	private boolean checkOnly;
	private boolean ignoreWarnings;
	private boolean purgeOnDelete;
	/**
	 * Defaults to true, unlike the other flags.
	 */
	private boolean rollbackOnError = true;
	/**
	 * Defaults to true.
	 */
	private boolean singlePackage = true;
	/**
	 * Default means no test level is sent to the API.
	 */
	private TestLevel testLevel = TestLevel.Default;
	/**
	 * Sent only with RunSpecifiedTests; starts empty rather than null.
	 */
	private List<String> runTests = new ArrayList<>();
	/**
	 * Upper bound on status polls while waiting for the deploy; defaults to 5000.
	 */
	private int maxPollRequests = 5000;
	private List<DeployTransformation> standardTransformations = new ArrayList<>();

	public boolean isAllowMissingFiles() {
		return allowMissingFiles;
	}

	public DeployOptions setAllowMissingFiles(boolean allowMissingFiles) {
		this.allowMissingFiles = allowMissingFiles;
		return this;
	}

	public boolean isAutoUpdatePackage() {
		return autoUpdatePackage;
	}

	public DeployOptions setAutoUpdatePackage(boolean autoUpdatePackage) {
		this.autoUpdatePackage = autoUpdatePackage;
		return this;
	}

	public boolean isCheckOnly() {
		return checkOnly;
	}

	public DeployOptions setCheckOnly(boolean checkOnly) {
		this.checkOnly = checkOnly;
		return this;
	}

	public boolean isIgnoreWarnings() {
		return ignoreWarnings;
	}

	public DeployOptions setIgnoreWarnings(boolean ignoreWarnings) {
		this.ignoreWarnings = ignoreWarnings;
		return this;
	}

	public boolean isPurgeOnDelete() {
		return purgeOnDelete;
	}

	public DeployOptions setPurgeOnDelete(Boolean purgeOnDelete) {
		// A null Boolean counts as false.
		this.purgeOnDelete = purgeOnDelete != null && purgeOnDelete;
		return this;
	}

	public boolean isRollbackOnError() {
		return rollbackOnError;
	}

	public DeployOptions setRollbackOnError(boolean rollbackOnError) {
		this.rollbackOnError = rollbackOnError;
		return this;
	}

	public boolean isSinglePackage() {
		return singlePackage;
	}

	public DeployOptions setSinglePackage(boolean singlePackage) {
		this.singlePackage = singlePackage;
		return this;
	}

	public TestLevel getTestLevel() {
		return testLevel;
	}

	public DeployOptions setTestLevel(TestLevel testLevel) {
		this.testLevel = testLevel;
		return this;
	}

	public List<String> getRunTests() {
		return runTests;
	}

	/**
	 * The list is stored by reference, so later changes to it show here; null is allowed because
	 * the converter checks for it.
	 */
	public DeployOptions setRunTests(List<String> runTests) {
		this.runTests = runTests;
		return this;
	}

	public int getMaxPollRequests() {
		return maxPollRequests;
	}

	public DeployOptions setMaxPollRequests(int maxPollRequests) {
		this.maxPollRequests = maxPollRequests;
		return this;
	}

	public List<DeployTransformation> getStandardTransformations() {
		return standardTransformations;
	}

	public DeployOptions setStandardTransformations(List<DeployTransformation> standardTransformations) {
		// Stored by reference like runTests.
		this.standardTransformations = standardTransformations;
		return this;
	}
}
