/*
 * Stand-in for the Salesforce Tooling API client's com.sforce.soap.tooling.fault.MalformedQueryFault
 * (force-tooling-api; not served by Maven Central): the class force-wsc instantiates for an
 * MalformedQueryFault in a SOAP fault detail, so that it surfaces as a ApiQueryFault.
 */
package com.sforce.soap.tooling.fault;

public class MalformedQueryFault extends ApiQueryFault {
	private static final long serialVersionUID = 1L;
}
