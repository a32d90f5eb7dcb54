/*
 * Mutable options of a copy step with chainable setters; the field initializers are the defaults,
 * and DataCopyConfig creates a default instance whenever its options are unset or set to null. No
 * setter checks or changes its value.
 */
package com.raldefen.dataloader.common.model.datacopy;

/**
 * Options of a data copy step. The records are matched in the target by the upsert field, which
 * holds the source record id; automation in the target org can be switched off during the copy.
 */
public class DataCopyOptions {

	/**
	 * Starts as DataCopyConsts.DEFAULT_UPSERT_FIELD; setUpsert_field stores null or any text
	 * exactly as given.
	 */
	private String upsert_field = DataCopyConsts.DEFAULT_UPSERT_FIELD;
	/**
	 * This and the other disable and save flags all start false, so nothing is switched off or
	 * saved unless a setter turns it on.
	 */
	private boolean disable_triggers;
	private boolean disable_validation_rules;
	private boolean disable_workflows;
	private boolean disable_duplicate_rules;
	private boolean disable_process_flows;
	private boolean save_input_data_files;
	private boolean save_output_data_files;
	/**
	 * Defaults of 5 threads and 200 records per write batch; zero or negative values passed to the
	 * setters are stored unchanged.
	 */
	private int threads = 5;
	private int write_batch_size = 200;

	public String getUpsert_field() {
		return upsert_field;
	}

	public DataCopyOptions setUpsert_field(String upsert_field) {
		this.upsert_field = upsert_field;
		return this;
	}

	public boolean isDisable_triggers() {
		return disable_triggers;
	}

	public DataCopyOptions setDisable_triggers(boolean disable_triggers) {
		this.disable_triggers = disable_triggers;
		return this;
	}

	public boolean isDisable_validation_rules() {
		return disable_validation_rules;
	}

	public DataCopyOptions setDisable_validation_rules(boolean disable_validation_rules) {
		this.disable_validation_rules = disable_validation_rules;
		return this;
	}

	public boolean isDisable_workflows() {
		return disable_workflows;
	}

	public DataCopyOptions setDisable_workflows(boolean disable_workflows) {
		this.disable_workflows = disable_workflows;
		return this;
	}

	public boolean isDisable_duplicate_rules() {
		return disable_duplicate_rules;
	}

	public DataCopyOptions setDisable_duplicate_rules(boolean disable_duplicate_rules) {
		this.disable_duplicate_rules = disable_duplicate_rules;
		return this;
	}

	public boolean isDisable_process_flows() {
		return disable_process_flows;
	}

	public DataCopyOptions setDisable_process_flows(boolean disable_process_flows) {
		this.disable_process_flows = disable_process_flows;
		return this;
	}

	public boolean isSave_input_data_files() {
		return save_input_data_files;
	}

	public DataCopyOptions setSave_input_data_files(boolean save_input_data_files) {
		this.save_input_data_files = save_input_data_files;
		return this;
	}

	public boolean isSave_output_data_files() {
		return save_output_data_files;
	}

	public DataCopyOptions setSave_output_data_files(boolean save_output_data_files) {
		this.save_output_data_files = save_output_data_files;
		return this;
	}

	public int getThreads() {
		return threads;
	}

	public DataCopyOptions setThreads(int threads) {
		this.threads = threads;
		return this;
	}

	public int getWrite_batch_size() {
		return write_batch_size;
	}

	public DataCopyOptions setWrite_batch_size(int write_batch_size) {
		this.write_batch_size = write_batch_size;
		return this;
	}

}
