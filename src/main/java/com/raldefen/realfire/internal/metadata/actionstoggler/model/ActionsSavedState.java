/*
 * A named snapshot of metadata item states, stamped with a creation time that defaults to when the
 * object is built. Setters return this for chaining.
 */
package com.raldefen.realfire.internal.metadata.actionstoggler.model;

import com.raldefen.common.core.utils.UILabelProvider;
import com.raldefen.realfire.internal.ui.UiUtils;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

public class ActionsSavedState implements UILabelProvider{
	private String name;
	private ZonedDateTime createdAt = ZonedDateTime.now();
	private List<ActionsSavedStateItem> items = new ArrayList<>();

	public String getName() {
		return name;
	}

	public ActionsSavedState setName(String name) {
		this.name = name;
		return this;
	}

	public ZonedDateTime getCreatedAt() {
		return createdAt;
	}

	public ActionsSavedState setCreatedAt(ZonedDateTime createdAt) {
		this.createdAt = createdAt;
		return this;
	}

	public List<ActionsSavedStateItem> getItems() {
		return items;
	}

	public ActionsSavedState setItems(List<ActionsSavedStateItem> items) {
		this.items = items;
		return this;
	}

	@Override
	public String getUILabel() {
		// Joins name and formatted time, e.g. name "Before deploy" gives "Before deploy (created
		// ...)"; a null name prints as "null".
		return name + " (created " + UiUtils.formatDatetime(createdAt) + ")";
	}
}
