package com.raldefen.common.sfdc.model;

/**
 * Which Apex tests a deploy runs (Metadata API TestLevel).
 */
public enum TestLevel {
	NoTestRun, RunSpecifiedTests, RunLocalTests, RunAllTestsInOrg;
}
