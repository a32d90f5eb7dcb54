/*
 * Holds one saved org connection: name, user, password or tokens, auth type, API version, org type
 * and display settings. Setters return the instance so calls can be chained. Equality and hashing
 * use the name alone, so two configs with the same name count as one connection whatever their
 * other settings. clone makes a deep copy with a new id and no last connect time.
 */
package com.raldefen.realfire.ui.model;

import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.json.JsonSerializable;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.model.OrgType;
import com.raldefen.realfire.internal.ui.UiUtils;

import java.util.Date;

public class ConnectionConfig implements JsonSerializable {
	private OrgType orgType = OrgType.sandbox;
	/**
	 * Each new instance gets a fresh random id; clone relies on this to give copies their own id.
	 */
	private String id = UiUtils.randomUuid();
	private String name = null;
	private String username = null;
	
	private String password = null;
	private Date lastConnectTime = null;
	/**
	 * Blank or "Latest" is read as 44.0 by getEffectiveVersion.
	 */
	private String version = "Latest";
	private String color = null;
	private boolean readonly = false;
	private String refreshToken = null;
	private String accessToken = null;
	private AuthType authType = AuthType.credentials;
	private Integer usageLimit;
	private String orgTypeString;
	private String idUrl = null;

	public String getIdUrl() {
		return idUrl;
	}

	public ConnectionConfig setIdUrl(String idUrl) {
		this.idUrl = idUrl;
		return this;
	}

	public OrgType getOrgType() {
		return orgType;
	}

	public ConnectionConfig setOrgType(OrgType orgType) {
		this.orgType = orgType;
		return this;
	}

	public String getId() {
		return id;
	}

	public ConnectionConfig setId(String id) {
		this.id = id;
		return this;
	}

	public String getName() {
		return name;
	}

	public ConnectionConfig setName(String name) {
		this.name = name;
		return this;
	}

	public String getUsername() {
		return username;
	}

	public ConnectionConfig setUsername(String username) {
		this.username = username;
		return this;
	}

	public Date getLastConnectTime() {
		return lastConnectTime;
	}

	public ConnectionConfig setLastConnectTime(Date lastConnectTime) {
		this.lastConnectTime = lastConnectTime;
		return this;
	}

	public String getVersion() {
		return version;
	}

	public ConnectionConfig setVersion(String version) {
		this.version = version;
		return this;
	}

	public String getColor() {
		return color;
	}

	public ConnectionConfig setColor(String color) {
		this.color = color;
		return this;
	}

	public boolean isReadonly() {
		return readonly;
	}

	public ConnectionConfig setReadonly(boolean readonly) {
		this.readonly = readonly;
		return this;
	}

	/**
	 * The deep copy comes from JsonMapper; its id is then taken from a throwaway new instance so
	 * the copy does not share the source's id, and the connect time is cleared.
	 */
	public static ConnectionConfig clone(ConnectionConfig config) {
		ConnectionConfig copy = (ConnectionConfig) JsonMapper.INSTANCE.deepClone(config);
		copy.id = new ConnectionConfig().getId();
		copy.setLastConnectTime(null);
		return copy;
	}

	public AuthType getAuthType() {
		return authType;
	}

	public ConnectionConfig setAuthType(AuthType authType) {
		this.authType = authType;
		return this;
	}
	
	public boolean isOAuth() {
		if (this.authType == AuthType.oauth) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Blank or "Latest" in any case gives 44.0; otherwise the string is parsed with 44.0 passed as
	 * the fallback, so "52.0" gives 52.0.
	 */
	public double getEffectiveVersion() {
		if (Dtils.isBlank(version) || "Latest".equalsIgnoreCase(version)) {
			return 44.0;
		}
		
		return Dtils.parseDouble(version, 44.0);
	}

	/**
	 * Only the name feeds the hash, matching equals; renaming a config held as a hash set member
	 * or map key changes its hash.
	 */
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		return result;
	}

	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ConnectionConfig other = (ConnectionConfig) obj;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		return true;
	}

	public Integer getUsageLimit() {
		return usageLimit;
	}

	public ConnectionConfig setUsageLimit(Integer usageLimit) {
		this.usageLimit = usageLimit;
		return this;
	}
	
	/**
	 * Shows name, org type and username only.
	 */
	public String toString() {
		return "ConnectionConfig [name=" + name + ", orgType="+ orgType + ", username=" + username + "]";
	}

	public String getOrgTypeString() {
		return orgTypeString;
	}

	public ConnectionConfig setOrgTypeString(String orgTypeString) {
		this.orgTypeString = orgTypeString;
		return this;
	}

}
