package com.raldefen.common.sfdc.model;

public enum DeployTransformation {
	none, profilespermsets_only;
}

