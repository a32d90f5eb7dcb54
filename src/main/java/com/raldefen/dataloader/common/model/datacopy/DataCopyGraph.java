/*
 * Builds one Node per source sobject, links each to the Nodes of its listed parents, then walks
 * every node depth first and collects the nodes that sit on a parent cycle. buildGraph must run
 * before hasCycles or getCycles, which otherwise see an empty set; it clears nodes and cycles
 * first, so it can be run again after the object list changes. nodes and cycles are the state
 * shared between buildGraph and visit.
 */
package com.raldefen.dataloader.common.model.datacopy;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The parent references between the objects of a data copy. Parents must be copied before their
 * children, so the references must not form a cycle; buildGraph finds the objects that lie on one.
 * Object names are compared ignoring case, and parents that are not among the objects are left out.
 */
public class DataCopyGraph {

	/**
	 * One object of the graph with the objects it references as parents.
	 */
	public static class Node {
		private final String sobject;
		private final List<Node> parents = new ArrayList<>();

		Node(String sobject) {
			this.sobject = sobject;
		}

		public String getSobject() {
			return sobject;
		}

		@Override
		public String toString() {
			return sobject;
		}
	}

	private final List<DataCopyObject> objects;
	/**
	 * Keyed ignoring case, so "Account" and "account" share one entry, the later object's node
	 * replacing the earlier; the walk visits nodes in this case-insensitive name order, which
	 * fixes the order getCycles returns.
	 */
	private final Map<String, Node> nodes = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	/**
	 * LinkedHashSet keeps discovery order and records a node found on several cycles only once.
	 */
	private final Set<Node> cycles = new LinkedHashSet<>();

	public DataCopyGraph(List<DataCopyObject> objects) {
		// The list is kept, not copied, so each buildGraph reads its contents at the time of that
		// call.
		this.objects = objects == null ? new ArrayList<>() : objects;
	}

	public DataCopyGraph buildGraph() {
		nodes.clear();
		cycles.clear();
		// Every node exists before any link is made, so a parent listed ahead of its own object is
		// still found.
		for (DataCopyObject obj : objects) {
			nodes.put(obj.getSource_sobject(), new Node(obj.getSource_sobject()));
		}
		for (DataCopyObject obj : objects) {
			Node node = nodes.get(obj.getSource_sobject());
			if (obj.getParent_objects() == null) {
				continue;
			}
			for (String parent : obj.getParent_objects()) {
				Node parentNode = nodes.get(parent);
				// A parent named twice is linked once; an object naming itself links its node to
				// itself and is then reported as a one-node cycle.
				if (parentNode != null && !node.parents.contains(parentNode)) {
					node.parents.add(parentNode);
				}
			}
		}

		// depth first walk; a parent that is still on the path closes a cycle
		Set<Node> done = new LinkedHashSet<>();
		// Each root call starts with an empty path, while done carries over, so no node is
		// explored twice.
		for (Node node : nodes.values()) {
			visit(node, new ArrayList<>(), done);
		}
		return this;
	}

	/**
	 * A node is marked done only after all its parents return, so meeting a node that is still on
	 * the path means a cycle from that path position back to it. Example: A lists B and B lists A;
	 * visit(A) gives path [A], visit(B) gives [A, B], B's parent A sits at index 0, so A and B are
	 * added to cycles.
	 */
	private void visit(Node node, List<Node> path, Set<Node> done) {
		if (done.contains(node)) {
			return;
		}
		int onPath = path.indexOf(node);
		if (onPath >= 0) {
			cycles.addAll(path.subList(onPath, path.size()));
			return;
		}
		path.add(node);
		for (Node parent : node.parents) {
			visit(parent, path, done);
		}
		// Popping before marking done keeps the shared path equal to the current recursion chain.
		path.remove(path.size() - 1);
		done.add(node);
	}

	public boolean hasCycles() {
		return !cycles.isEmpty();
	}

	/**
	 * The objects that lie on a cycle, in the order they were found.
	 */
	public List<Node> getCycles() {
		// A copy, so callers can't change the graph's set through the returned list.
		return new ArrayList<>(cycles);
	}
}
