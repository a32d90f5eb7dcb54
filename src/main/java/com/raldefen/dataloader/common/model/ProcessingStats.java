/*
 * Holds four record counters with chained setters and no logic.
 */
package com.raldefen.dataloader.common.model;

/**
 * Record counts of a step, as updated by the dataloader while it runs.
 */
public class ProcessingStats {

	/**
	 * All four are boxed and start null, so null tells an unset count apart from 0; callers must
	 * check before unboxing. No relation such as done equal to success plus errors is enforced.
	 */
	private Integer total;
	private Integer done;
	private Integer success;
	private Integer errors;

	public Integer getTotal() {
		return total;
	}

	public ProcessingStats setTotal(Integer total) {
		this.total = total;
		return this;
	}

	public Integer getDone() {
		return done;
	}

	public ProcessingStats setDone(Integer done) {
		this.done = done;
		return this;
	}

	public Integer getSuccess() {
		return success;
	}

	public ProcessingStats setSuccess(Integer success) {
		this.success = success;
		return this;
	}

	public Integer getErrors() {
		return errors;
	}

	public ProcessingStats setErrors(Integer errors) {
		this.errors = errors;
		return this;
	}
}
