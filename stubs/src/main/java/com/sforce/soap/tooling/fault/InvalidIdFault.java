/*
 * Stand-in for the Salesforce Tooling API client's com.sforce.soap.tooling.fault.InvalidIdFault
 * (force-tooling-api; not served by Maven Central): the class force-wsc instantiates for an
 * InvalidIdFault in a SOAP fault detail, so that it surfaces as a ApiFault.
 */
package com.sforce.soap.tooling.fault;

public class InvalidIdFault extends ApiFault {
	private static final long serialVersionUID = 1L;
}
