package com.raldefen.common.sfdc.model;

public enum SoslSearchFieldsType {
	all_fields, name_fields, email_fields, phone_fields;
}

