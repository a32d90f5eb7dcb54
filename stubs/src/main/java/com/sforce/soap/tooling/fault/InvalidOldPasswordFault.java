/*
 * Stand-in for the Salesforce Tooling API client's com.sforce.soap.tooling.fault.InvalidOldPasswordFault
 * (force-tooling-api; not served by Maven Central): the class force-wsc instantiates for an
 * InvalidOldPasswordFault in a SOAP fault detail, so that it surfaces as a ApiFault.
 */
package com.sforce.soap.tooling.fault;

public class InvalidOldPasswordFault extends ApiFault {
	private static final long serialVersionUID = 1L;
}
