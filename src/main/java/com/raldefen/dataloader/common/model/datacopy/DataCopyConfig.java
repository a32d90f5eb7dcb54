/*
 * Holds a copy step's object list and options; both setters swap a null argument for a fresh empty
 * list or default options, so the getters never return null. The setters keep the caller's list
 * rather than copying it, so later changes to that list show here.
 */
package com.raldefen.dataloader.common.model.datacopy;

import java.util.ArrayList;
import java.util.List;

/**
 * The objects and options of a data copy (or export objects) step.
 */
public class DataCopyConfig {

	private List<DataCopyObject> objects = new ArrayList<>();
	private DataCopyOptions options = new DataCopyOptions();

	public List<DataCopyObject> getObjects() {
		return objects;
	}

	public DataCopyConfig setObjects(List<DataCopyObject> objects) {
		this.objects = objects == null ? new ArrayList<>() : objects;
		return this;
	}

	public DataCopyOptions getOptions() {
		return options;
	}

	public DataCopyConfig setOptions(DataCopyOptions options) {
		this.options = options == null ? new DataCopyOptions() : options;
		return this;
	}
}
