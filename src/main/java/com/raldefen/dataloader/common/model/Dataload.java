/*
 * Models a dataload as an id, name, creation time, notifications and an ordered step list. Each
 * step keeps its own index, which fillStepIndices rewrites from list position. equals and hashCode
 * use the id alone.
 */
package com.raldefen.dataloader.common.model;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

/**
 * A dataload: a named, ordered list of steps and the notifications to send when it runs. Stored as
 * JSON in the workspace and read by the dataloader.
 */
public class Dataload {

	private String id;
	private String name;
	private ZonedDateTime created_at;
	private DataloadNotifications notifications;

	public String getId() {
		return id;
	}

	public Dataload setId(String id) {
		this.id = id;
		return this;
	}

	public String getName() {
		return name;
	}

	public Dataload setName(String name) {
		this.name = name;
		return this;
	}

	public ZonedDateTime getCreated_at() {
		return created_at;
	}

	public Dataload setCreated_at(ZonedDateTime created_at) {
		this.created_at = created_at;
		return this;
	}

	public DataloadNotifications getNotifications() {
		return notifications;
	}

	public Dataload setNotifications(DataloadNotifications notifications) {
		this.notifications = notifications;
		return this;
	}


	/**
	 * Never null: it starts empty, and setSteps swaps in an empty list for null. The getter hands
	 * out the live list, so callers edit it in place.
	 */
	private List<DataloadStep> steps = new ArrayList<>();

	public List<DataloadStep> getSteps() {
		return steps;
	}

	public Dataload setSteps(List<DataloadStep> steps) {
		this.steps = steps == null ? new ArrayList<>() : steps;
		return this;
	}

	/**
	 * Numbers the steps by their position, from 0.
	 */
	public Dataload fillStepIndices() {
		// Call this after adding, removing or reordering steps. If [a, b, c] becomes [c, a, b],
		// then c gets 0, a gets 1 and b gets 2, overwriting their old indices.
		for (int i = 0; i < steps.size(); i++) {
			steps.get(i).setIndex(i);
		}
		return this;
	}

	/**
	 * Dataloads are the same when their ids are, so a stub carrying only the id finds its row.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// A dataload without an id equals only itself, so two unsaved dataloads never match;
		// hashCode gives 0 for them.
		if (!(obj instanceof Dataload) || id == null) {
			return false;
		}
		return id.equals(((Dataload) obj).id);
	}

	@Override
	public int hashCode() {
		return id == null ? 0 : id.hashCode();
	}

	@Override
	public String toString() {
		return name + " [" + id + "]";
	}
}
