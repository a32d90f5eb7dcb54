/*
 * Carries four boolean query switches, each false unless set, through chained setters that return
 * the same instance. SoqlQueryState.getQueryOptions builds one from its own flags and leaves
 * bindVars false.
 */
package com.raldefen.realfire.internal.connection.model.query;

import com.raldefen.common.core.json.JsonSerializable;

public class SoqlQueryOptions implements JsonSerializable {
	
	/**
	 * A single shared instance whose setters mutate it, so any change is seen by every user of
	 * DEFAULT.
	 */
	public static SoqlQueryOptions DEFAULT = new SoqlQueryOptions();
		
	private boolean includeDeletedRecords;
	private boolean executeDirect;
	private boolean forceUseToolingApi;
	private boolean bindVars;
	
	public boolean isExecuteDirect() {
		return executeDirect;
	}
	public SoqlQueryOptions setExecuteDirect(boolean queryPassThrough) {
		this.executeDirect = queryPassThrough;
		return this;
	}
	public boolean isForceUseToolingApi() {
		return forceUseToolingApi;
	}
	public SoqlQueryOptions setForceUseToolingApi(boolean useToolingApi) {
		this.forceUseToolingApi = useToolingApi;
		return this;
	}
	public boolean isBindVars() {
		return bindVars;
	}
	public SoqlQueryOptions setBindVars(boolean bindVarsEnabled) {
		this.bindVars = bindVarsEnabled;
		return this;
	}
	public boolean isIncludeDeletedRecords() {
		return includeDeletedRecords;
	}
	public SoqlQueryOptions setIncludeDeletedRecords(boolean includeDeletedRecords) {
		this.includeDeletedRecords = includeDeletedRecords;
		return this;
	}
	
}
