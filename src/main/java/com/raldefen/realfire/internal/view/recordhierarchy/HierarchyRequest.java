/*
 * Mutable holder for the inputs of a HierarchyJob. The constructor leaves onResult null, so
 * callers must assign it before the job runs.
 */
package com.raldefen.realfire.internal.view.recordhierarchy;

import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;

import java.util.function.Consumer;

public class HierarchyRequest {

	public SalesforceConnection connection;
	public SobjectDetails sobject;
	public String parentField;
	public String recordId;
	public Consumer<HierarchyNode> onResult;
	
	public HierarchyRequest(SalesforceConnection connection, SobjectDetails sobject, String parentField,
			String recordId) {
		super();
		this.connection = connection;
		this.sobject = sobject;
		this.parentField = parentField;
		this.recordId = recordId;
	}
	
	
}
