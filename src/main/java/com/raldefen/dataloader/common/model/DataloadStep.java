/*
 * Describes one dataload step: an active flag, index, name and type, input and output sources, a
 * mapping or data copy config, stats, and lists of input, output and status URLs. Setters chain.
 * setActive takes a Boolean and folds null to false, and deepClone passes the whole step to the
 * shared JsonMapper.
 */
package com.raldefen.dataloader.common.model;

import java.util.List;

import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.utils.DeepCloneable;
import com.raldefen.dataloader.common.model.datacopy.DataCopyConfig;

/**
 * One step of a dataload: its type, input and output sources, the field mapping (or data copy
 * config), and, in the copy of the dataload kept in a run file, the record counts and the files the
 * dataloader read and wrote.
 */
public class DataloadStep implements DeepCloneable<DataloadStep> {

	/**
	 * Starts true, so a new step is active unless turned off. A null passed to setActive, however,
	 * ends as false rather than keeping this default.
	 */
	private boolean active = true;

	/**
	 * Set by Dataload.fillStepIndices from list position. Until then every new step has 0, so
	 * several of them all print as Step#0.
	 */
	private int index;
	private String name;
	private DataloadType type;
	private StepSource input;
	private StepSource output;
	private DataloadMapping mapping;
	/**
	 * Nothing here ties mapping or datacopy_config to the step type; either, both or neither may
	 * be set.
	 */
	private DataCopyConfig datacopy_config;
	private ProcessingStats stats;
	/**
	 * The three URL lists start null, not empty, and their setters store the given list without
	 * copying it.
	 */
	private List<String> input_urls;
	private List<String> output_urls;
	private List<String> status_urls;

	public int getIndex() {
		return index;
	}

	public DataloadStep setIndex(int index) {
		this.index = index;
		return this;
	}

	public String getName() {
		return name;
	}

	public DataloadStep setName(String name) {
		this.name = name;
		return this;
	}

	public DataloadType getType() {
		return type;
	}

	public DataloadStep setType(DataloadType type) {
		this.type = type;
		return this;
	}

	public StepSource getInput() {
		return input;
	}

	public DataloadStep setInput(StepSource input) {
		this.input = input;
		return this;
	}

	public StepSource getOutput() {
		return output;
	}

	public DataloadStep setOutput(StepSource output) {
		this.output = output;
		return this;
	}

	public DataloadMapping getMapping() {
		return mapping;
	}

	public DataloadStep setMapping(DataloadMapping mapping) {
		this.mapping = mapping;
		return this;
	}

	public DataCopyConfig getDatacopy_config() {
		return datacopy_config;
	}

	public DataloadStep setDatacopy_config(DataCopyConfig datacopy_config) {
		this.datacopy_config = datacopy_config;
		return this;
	}

	public ProcessingStats getStats() {
		return stats;
	}

	public DataloadStep setStats(ProcessingStats stats) {
		this.stats = stats;
		return this;
	}

	public List<String> getInput_urls() {
		return input_urls;
	}

	public DataloadStep setInput_urls(List<String> input_urls) {
		this.input_urls = input_urls;
		return this;
	}

	public List<String> getOutput_urls() {
		return output_urls;
	}

	public DataloadStep setOutput_urls(List<String> output_urls) {
		this.output_urls = output_urls;
		return this;
	}

	public List<String> getStatus_urls() {
		return status_urls;
	}

	public DataloadStep setStatus_urls(List<String> status_urls) {
		this.status_urls = status_urls;
		return this;
	}


	public boolean isActive() {
		return active;
	}

	/**
	 * A null value counts as inactive.
	 */
	public DataloadStep setActive(Boolean active) {
		// Unboxing a null Boolean would throw, so null is checked first: TRUE gives true, while
		// FALSE and null give false.
		this.active = active != null && active;
		return this;
	}

	@Override
	public DataloadStep deepClone() {
		return JsonMapper.INSTANCE.deepClone(this);
	}

	@Override
	public String toString() {
		// For example, index 2, name "Load accounts" and type insert print "Step#2 Load accounts
		// (insert)". The type shows its constant name, since DataloadType does not override
		// toString.
		return "Step#" + index + " " + name + " (" + type + ")";
	}
}
