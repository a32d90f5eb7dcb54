/*
 * Wraps a Metadata API deploy result and turns its component messages and test failures into text
 * for display. isSuccess, getErrors and the text methods all draw on failures(), which returns an
 * empty list when details or component failures are missing, so none of them breaks on a result
 * without details. Error text skips failure messages whose problem type is Warning. Warning text
 * collects Warning messages from both failures and successes through allMessages().
 */
package com.raldefen.common.sfdc.model;

import com.sforce.soap.metadata.DeployDetails;
import com.sforce.soap.metadata.DeployMessage;
import com.sforce.soap.metadata.DeployProblemType;
import com.sforce.soap.metadata.RunTestFailure;
import com.sforce.soap.metadata.RunTestsResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Outcome of a deploy (or of renames reported in deploy form): the Metadata API result with its
 * failures and warnings as readable text.
 */
public class DeployResult {
	/**
	 * Read again on every call and never cached, so later changes to the wrapped result show up in
	 * later calls.
	 */
	private final com.sforce.soap.metadata.DeployResult result;

	public DeployResult(com.sforce.soap.metadata.DeployResult result) {
		this.result = result;
	}

	public com.sforce.soap.metadata.DeployResult getResult() {
		return result;
	}

	/**
	 * Whether the deploy succeeded. A result without a status (built locally from the outcome of
	 * single calls, e.g. renames) succeeded when none of its components failed.
	 */
	public boolean isSuccess() {
		// A null status is taken to mean a locally built result, whose success is judged only by
		// whether it has component failures.
		if (result.getStatus() == null)
			return failures().isEmpty();
		return result.isSuccess();
	}

	private List<DeployMessage> failures() {
		DeployDetails details = result.getDetails();
		if (details == null || details.getComponentFailures() == null)
			return Collections.emptyList();
		return Arrays.asList(details.getComponentFailures());
	}

	private List<DeployMessage> allMessages() {
		// Failures come first and successes after them, so warning lines keep that order.
		List<DeployMessage> messages = new ArrayList<>(failures());
		DeployDetails details = result.getDetails();
		if (details != null && details.getComponentSuccesses() != null)
			messages.addAll(Arrays.asList(details.getComponentSuccesses()));
		return messages;
	}

	/** The problems reported for the component with that full name (empty when none). */
	public List<String> getErrors(String fullName) {
		// Matching ignores case and a null name matches nothing; failures typed Warning are
		// included as well.
		return failures().stream().filter(m -> fullName != null && fullName.equalsIgnoreCase(m.getFullName()))
				.map(DeployMessage::getProblem).collect(Collectors.toList());
	}

	/**
	 * The error message, every failed component ("Type fullName (file:line): problem") and every
	 * failed test, one per line.
	 */
	public String getErrorDetails() {
		List<String> lines = new ArrayList<>();
		if (result.getErrorMessage() != null)
			lines.add(result.getErrorMessage());
		for (DeployMessage m : failures()) {
			// Warnings are reported by getWarningDetails instead.
			if (m.getProblemType() == DeployProblemType.Warning)
				continue;
			lines.add(describe(m));
		}
		DeployDetails details = result.getDetails();
		RunTestsResult tests = details == null ? null : details.getRunTestResult();
		if (tests != null && tests.getFailures() != null) {
			for (RunTestFailure f : tests.getFailures()) {
				lines.add("Test failure: " + f.getName() + "." + f.getMethodName() + ": " + f.getMessage()
						+ (f.getStackTrace() == null ? "" : " " + f.getStackTrace()));
			}
		}
		// Returns an empty string when there is no error message, no non-warning failure and no
		// test failure.
		return String.join("\n", lines);
	}

	/** The warnings reported for components, one per line (empty when none). */
	public String getWarningDetails() {
		return allMessages().stream().filter(m -> m.getProblemType() == DeployProblemType.Warning)
				.map(this::describe).collect(Collectors.joining("\n"));
	}

	private String describe(DeployMessage m) {
		StringBuilder sb = new StringBuilder();
		if (m.getComponentType() != null)
			sb.append(m.getComponentType()).append(' ');
		sb.append(m.getFullName());
		if (m.getFileName() != null) {
			sb.append(" (").append(m.getFileName());
			if (m.getLineNumber() > 0)
				sb.append(':').append(m.getLineNumber());
			sb.append(')');
		}
		sb.append(": ").append(m.getProblem());
		return sb.toString();
	}
}
