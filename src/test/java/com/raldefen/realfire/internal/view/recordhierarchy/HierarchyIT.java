package com.raldefen.realfire.internal.view.recordhierarchy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.eclipse.core.runtime.IStatus;
import org.junit.jupiter.api.Test;

import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.test.InWorkbench;

/**
 * Q12: the record hierarchy is built by running hierarchy-builder.apex anonymously and reading its
 * debug lines. The stand-in echoes System.debug arguments unevaluated, so the job ends where the
 * code parses those lines.
 */
public class HierarchyIT extends InWorkbench {

	@Test
	void hierarchyJobRunsTheApexAndParsesItsLog() throws Exception {
		SalesforceConnection connection = connection();
		// what the grid's "View Hierarchy of > Parent Account (ParentId)" item starts
		HierarchyRequest request = new HierarchyRequest(connection, connection.getCachedObjectDetails("Account"), null,
				"0015g00000ACMEEUAA");
		request.parentField = "ParentId";
		request.onResult = root -> {
			throw new AssertionError("no hierarchy expected from the stand-in's log");
		};
		HierarchyJob job = new HierarchyJob(request);
		job.schedule();
		job.join();
		IStatus result = job.getResult();
		assertEquals(IStatus.ERROR, result.getSeverity());
		// the job stops while buildHierarchy reads the debug lines of the log
		assertTrue(Arrays.stream(result.getException().getStackTrace()).anyMatch(
				e -> e.getClassName().equals(HierarchyBuilder.class.getName()) && e.getMethodName().equals("buildHierarchy")),
				result.toString());
	}
}
