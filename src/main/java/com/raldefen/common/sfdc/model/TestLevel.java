package com.raldefen.common.sfdc.model;

public enum TestLevel {
	NoTestRun, RunSpecifiedTests, RunLocalTests, RunAllTestsInOrg;
}

