/*
 * Holds the e-mail list, Slack webhook and success flag as raw values with chained setters; the
 * comma-separated addresses are not split or checked here.
 */
package com.raldefen.dataloader.common.model;

/**
 * Where the dataloader reports the end of a run: e-mail addresses (comma separated) and a Slack
 * webhook. Failures are always reported; successes only with notify_on_success.
 */
public class DataloadNotifications {

	private String emails;
	private String slack_webhook_url;
	/**
	 * Primitive, so it reads false until it is set, including when it is absent from the stored
	 * JSON.
	 */
	private boolean notify_on_success;

	public String getEmails() {
		return emails;
	}

	public DataloadNotifications setEmails(String emails) {
		this.emails = emails;
		return this;
	}

	public String getSlack_webhook_url() {
		return slack_webhook_url;
	}

	public DataloadNotifications setSlack_webhook_url(String slack_webhook_url) {
		this.slack_webhook_url = slack_webhook_url;
		return this;
	}

	public boolean isNotify_on_success() {
		return notify_on_success;
	}

	public DataloadNotifications setNotify_on_success(boolean notify_on_success) {
		this.notify_on_success = notify_on_success;
		return this;
	}
}
