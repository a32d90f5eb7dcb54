/*
 * Builds a record tree for one object and parent field. It fills an Apex template with the object,
 * field and record id, runs it as anonymous Apex, and reads parent/child pairs from the DEBUG
 * lines of the returned log. It then names the nodes with a single SOQL query that is fetched
 * batch by batch until done. The log parsing relies on a parent's line appearing before its
 * children's lines, because each child is attached to a node that is already in allRecords.
 */
package com.raldefen.realfire.internal.view.recordhierarchy;

import com.raldefen.common.core.exception.SystemException;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.ExecuteApexResponse;
import com.raldefen.realfire.internal.connection.model.query.SoqlQueryState;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.NullProgressMonitor;

public class HierarchyBuilder {

	//to print requests, responses to debug
	private boolean debug = false;
	
	/**
	 * Matches the whole log line: group 1 is the parent id, which may be empty, and group 2 is the
	 * record id. For example, "...|DEBUG|parentId=X1, id=X2" gives X1 and X2, and "parentId=,
	 * id=X1" gives an empty parent.
	 */
	private Pattern logPattern = Pattern.compile(".*DEBUG\\|.*parentId=(.*), id=(.*)", Pattern.CASE_INSENSITIVE);
	
	/**
	 * The template is static, so it is shared by every builder and loaded from the classpath on
	 * the first call only.
	 */
	private static String apexSource = null;
	
	private SobjectDetails sobject = null;
	
	public HierarchyBuilder(SobjectDetails sobject) {
		this.sobject = sobject;
	}

	public HierarchyNode buildHierarchy(String parentFieldName, String recordId) {
		
		String apex = loadApexScript();
		apex = StringUtils.replace(apex, "${Object}", this.sobject.getName());
		apex = StringUtils.replace(apex, "${ParentField}", parentFieldName);
		apex = StringUtils.replace(apex, "${Id}", recordId);
		
		if(debug) System.out.println("Apex being sent " + apex);
		
		SalesforceConnection connection = sobject.getConnection();

		ExecuteApexResponse apexResponse = connection.executeApexDefault(apex);
		
		HierarchyNode root = null;
		
		Map<String, HierarchyNode> allRecords = new HashMap<>();
		Map<String, String> relevantIds = new HashMap<>();
		
		if(debug) System.out.println(apexResponse.getLogText());
		
		for (String logLine : apexResponse.getLogText().split("\\n")) {
			Matcher matcher = logPattern.matcher(logLine);
			if(matcher.matches()){
				String parentId = matcher.group(1);
				if(StringUtils.isEmpty(parentId)){
					parentId = null;
				}
				String recId = matcher.group(2);
				HierarchyNode node = new HierarchyNode(recId, parentId);
				allRecords.put(recId, node);
				// A line with no parent, or one whose parent equals its own id, ignoring case,
				// becomes the root. If several such lines occur, the last one wins.
				if(parentId == null || recId.equalsIgnoreCase(parentId)) {
					root = node;
					
					relevantIds.put(recId, recId);
				} else { //is child
					
					// relevantIds is used as a set of ids that have children. It receives the root
					// and every parent seen, and it drives the SOQL filter.
					relevantIds.put(parentId, parentId);
					
					HierarchyNode parent = allRecords.get(parentId);
					parent.addChild(node);
					node.setParent(parent);
				}
			}
		}
		
		if(root == null) {
			throw new SystemException("Root cannot be identified! ");
		}

		// When the log yields only the root, no query is made, so the root's record stays null.
		if(allRecords.keySet().size() <= 1) {
			return root;
		}
		
		// For root R with child C and grandchild G, relevantIds is {R, C}. The query then returns
		// C and G through the parent field and R through the id clause. Returned rows with no
		// matching node are ignored below.
		String soql = "select id, name from " + sobject.getName() + 
				" where " + parentFieldName + " in ('" + StringUtils.join(relevantIds.keySet(), "', '") + "') or id = '" + root.getRecordId() + "'";
		
		SoqlQueryState queryState = new SoqlQueryState();
		queryState.setSoql(soql);
		
		connection.querySoqlState(queryState, new NullProgressMonitor());
		
		while(queryState.isDone() == false) {
			connection.fetchNextBatch(queryState, 10000, new NullProgressMonitor());
		}
		
		//attach fetched records to their nodes
		queryState.getRecords().forEach(r -> {
			HierarchyNode node = allRecords.get(r.getId());
			if(node != null) {
				node.setRecord(r);
			}
		});
		
		return root;
	}

	@SuppressWarnings("squid:S1176")
	public String loadApexScript() {
		// Any failure while reading the resource, including a missing resource, is rethrown as
		// SystemException.
		if(apexSource == null) {
			InputStream in = this.getClass().getClassLoader().getResourceAsStream("com/raldefen/realfire/internal/view/recordhierarchy/hierarchy-builder.apex");
			try {
				apexSource = IOUtils.toString(in, StandardCharsets.UTF_8);
				in.close();
			} catch (Throwable e) {
				throw new SystemException(e.getMessage(), e);
			}
		}
		return apexSource;
	}
}
