/*
 * Two API choices, known by their lowercase constant names, with no label or logic.
 */
package com.raldefen.dataloader.common.model;

/**
 * Salesforce API the dataloader uses to read or write records (the "api_type" option of a source):
 * the batch (SOAP/REST) API or the Bulk API.
 */
public enum SfdcApiType {
	batch, bulk;
}
