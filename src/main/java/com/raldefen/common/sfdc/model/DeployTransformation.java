/*
 * Lists the transformations a deploy can apply; profilespermsets_only is the only one.
 */
package com.raldefen.common.sfdc.model;

/**
 * A standard change applied to retrieved files before they are deployed.
 * profilespermsets_only: deploy only the Profiles and Permission Sets (the other retrieved
 * components only complete their content).
 */
public enum DeployTransformation {
	profilespermsets_only;
}
