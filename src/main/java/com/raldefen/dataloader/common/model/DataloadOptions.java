/*
 * Carries the environment name and id, product edition and version, a license key and a debug flag
 * as plain values with chained setters. Nothing is derived or validated.
 */
package com.raldefen.dataloader.common.model;

/**
 * Settings of the application handed to the dataloader in its options file.
 */
public class DataloadOptions {

	/**
	 * env and envId are independent strings; this class does not tie one to the other or require
	 * either.
	 */
	private String env;
	private String envId;
	private String realfireEdition;
	private String realfireVersion;
	private String licenseKey;
	/**
	 * Primitive, so it reads false unless set, whereas the string settings stay null when never
	 * given.
	 */
	private boolean debug;

	public String getEnv() {
		return env;
	}

	public DataloadOptions setEnv(String env) {
		this.env = env;
		return this;
	}

	public String getEnvId() {
		return envId;
	}

	public DataloadOptions setEnvId(String envId) {
		this.envId = envId;
		return this;
	}

	public String getRealfireEdition() {
		return realfireEdition;
	}

	public DataloadOptions setRealfireEdition(String realfireEdition) {
		this.realfireEdition = realfireEdition;
		return this;
	}

	public String getRealfireVersion() {
		return realfireVersion;
	}

	public DataloadOptions setRealfireVersion(String realfireVersion) {
		this.realfireVersion = realfireVersion;
		return this;
	}

	public String getLicenseKey() {
		return licenseKey;
	}

	public DataloadOptions setLicenseKey(String licenseKey) {
		this.licenseKey = licenseKey;
		return this;
	}

	public boolean isDebug() {
		return debug;
	}

	public DataloadOptions setDebug(boolean debug) {
		this.debug = debug;
		return this;
	}
}
