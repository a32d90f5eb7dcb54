/*
 * Stand-in for the Salesforce Tooling API client's com.sforce.soap.tooling.fault.InvalidQueryLocatorFault
 * (force-tooling-api; not served by Maven Central): the class force-wsc instantiates for an
 * InvalidQueryLocatorFault in a SOAP fault detail, so that it surfaces as a ApiFault.
 */
package com.sforce.soap.tooling.fault;

public class InvalidQueryLocatorFault extends ApiFault {
	private static final long serialVersionUID = 1L;
}
