/*
 * Stand-in for the Salesforce Tooling API client (force-tooling-api; not served by Maven Central):
 * DescribeGlobalResult, read from the SOAP response by element name (see ToolingXml). Only the members this
 * project calls.
 */
package com.sforce.soap.tooling;

public class DescribeGlobalResult extends ToolingType {

	private String encoding;
	private int maxBatchSize;
	private DescribeGlobalSObjectResult[] sobjects = new DescribeGlobalSObjectResult[0];

	public String getEncoding() {
		return encoding;
	}

	public int getMaxBatchSize() {
		return maxBatchSize;
	}

	public DescribeGlobalSObjectResult[] getSobjects() {
		return sobjects;
	}
}
