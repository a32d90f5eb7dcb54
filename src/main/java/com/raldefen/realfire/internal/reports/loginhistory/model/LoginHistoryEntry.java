/*
 * Holds one login record for a user: time, client, API, TLS and location details, filled through
 * chained setters that each return the same instance. Its one derived value is a lowercase search
 * key, built from a subset of the fields on first request and then cached.
 */
package com.raldefen.realfire.internal.reports.loginhistory.model;

import com.raldefen.realfire.internal.reports.loginhistory.HasUserId;

import java.time.ZonedDateTime;

public class LoginHistoryEntry implements HasUserId {
	private String userId;
	private ZonedDateTime time;
	private String ip;
	private String type;
	private String status;
	private String browser;
	private String platform;
	private String application;
	private String clientVersion;
	private String apiType;
	private String apiVerison;
	private String loginUrl;
	private String community;
	private String tlsProtocol;
	private String tlsCipher;
	private String countryCode;
	private String country;
	private String state;
	private String city;
	private String postalCode;
	private Double lat;
	private Double lon;

	/**
	 * Cache for getSearchKey. Being transient keeps it out of Java serialization, so a
	 * deserialized entry rebuilds it on first use.
	 */
	private transient String searchKey;

	public String getSearchKey() {
		if (searchKey == null) {
			searchKey = userId + ip + type + status + browser + platform + application + apiType + loginUrl + community
					+ country + state + postalCode + lat + lon;
			// The key is lowercase, so a match against it is case-insensitive only if the query is
			// lowercased too.
			searchKey = searchKey.toLowerCase();
		}
		return searchKey;
	}

	@Override
	public String getUserId() {
		return userId;
	}

	/**
	 * The parameter is stored as the user id that getUserId returns for the HasUserId contract.
	 */
	public LoginHistoryEntry setUserId(String username) {
		this.userId = username;
		return this;
	}

	public ZonedDateTime getTime() {
		return time;
	}

	public LoginHistoryEntry setTime(ZonedDateTime time) {
		this.time = time;
		return this;
	}

	public String getIp() {
		return ip;
	}

	public LoginHistoryEntry setIp(String ip) {
		this.ip = ip;
		return this;
	}

	public String getType() {
		return type;
	}

	public LoginHistoryEntry setType(String type) {
		this.type = type;
		return this;
	}

	public String getStatus() {
		return status;
	}

	public LoginHistoryEntry setStatus(String status) {
		this.status = status;
		return this;
	}

	public String getBrowser() {
		return browser;
	}

	public LoginHistoryEntry setBrowser(String browser) {
		this.browser = browser;
		return this;
	}

	public String getPlatform() {
		return platform;
	}

	public LoginHistoryEntry setPlatform(String platform) {
		this.platform = platform;
		return this;
	}

	public String getApplication() {
		return application;
	}

	public LoginHistoryEntry setApplication(String application) {
		this.application = application;
		return this;
	}

	public String getClientVersion() {
		return clientVersion;
	}

	public LoginHistoryEntry setClientVersion(String clientVersion) {
		this.clientVersion = clientVersion;
		return this;
	}

	public String getApiType() {
		return apiType;
	}

	public LoginHistoryEntry setApiType(String apiType) {
		this.apiType = apiType;
		return this;
	}

	public String getApiVerison() {
		return apiVerison;
	}

	public LoginHistoryEntry setApiVerison(String apiVerison) {
		this.apiVerison = apiVerison;
		return this;
	}

	public String getLoginUrl() {
		return loginUrl;
	}

	public LoginHistoryEntry setLoginUrl(String loginUrl) {
		this.loginUrl = loginUrl;
		return this;
	}

	public String getCommunity() {
		return community;
	}

	public LoginHistoryEntry setCommunity(String community) {
		this.community = community;
		return this;
	}

	public String getTlsProtocol() {
		return tlsProtocol;
	}

	public LoginHistoryEntry setTlsProtocol(String tlsProtocol) {
		this.tlsProtocol = tlsProtocol;
		return this;
	}

	public String getTlsCipher() {
		return tlsCipher;
	}

	public LoginHistoryEntry setTlsCipher(String tlsCipher) {
		this.tlsCipher = tlsCipher;
		return this;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public LoginHistoryEntry setCountryCode(String countryCode) {
		this.countryCode = countryCode;
		return this;
	}

	public String getCountry() {
		return country;
	}

	public LoginHistoryEntry setCountry(String country) {
		this.country = country;
		return this;
	}

	public String getState() {
		return state;
	}

	public LoginHistoryEntry setState(String state) {
		this.state = state;
		return this;
	}

	public String getCity() {
		return city;
	}

	public LoginHistoryEntry setCity(String city) {
		this.city = city;
		return this;
	}

	public String getPostalCode() {
		return postalCode;
	}

	public LoginHistoryEntry setPostalCode(String postalCode) {
		this.postalCode = postalCode;
		return this;
	}

	/**
	 * Latitude and longitude are boxed, so either may be null, and a null one appears as "null" in
	 * the search key.
	 */
	public Double getLat() {
		return lat;
	}

	public LoginHistoryEntry setLat(Double lat) {
		this.lat = lat;
		return this;
	}

	public Double getLon() {
		return lon;
	}

	public LoginHistoryEntry setLon(Double lon) {
		this.lon = lon;
		return this;
	}
}
