/*
 * The constants hold no data, so name() gives the exact spelling of each level.
 */
package com.raldefen.common.sfdc.model;

/**
 * Which Apex tests a deploy runs (Metadata API TestLevel); Default sends none, leaving the org's
 * default.
 */
public enum TestLevel {
	Default, NoTestRun, RunSpecifiedTests, RunLocalTests, RunAllTestsInOrg;
}
