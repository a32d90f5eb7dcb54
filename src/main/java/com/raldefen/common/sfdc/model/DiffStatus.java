package com.raldefen.common.sfdc.model;

public enum DiffStatus {
	not_calculated, same, modified, added, deleted;
}

