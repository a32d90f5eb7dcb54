/*
 * Plain holder for one parsed log row: every field has a getter and a setter that returns this, so
 * a reader can fill a row in one chained expression. Nothing here checks, converts or derives a
 * value; the object keeps exactly what was set, and every field stays null until set.
 */
package com.raldefen.realfire.internal.reports.emaillog.model;

import java.time.ZonedDateTime;

/**
 * One row of an email log CSV: one email sent or received by the org and its delivery.
 */
public class EmailLogEntry {
	/**
	 * Keeps the zone with the time, so rows read at different offsets still order by instant when
	 * compared.
	 */
	private ZonedDateTime time;
	private String internalId;
	private String status;
	private String recipient;
	private String sender;
	private String remoteHost;
	/**
	 * Boxed rather than int, so a size missing from the row stays null; callers must check before
	 * unboxing or doing arithmetic.
	 */
	private Integer emailSize;
	private String senderUserId;
	private String emailMessageId;
	/**
	 * Boxed like emailSize; null means no count was set, which is not the same as 0.
	 */
	private Integer retryCount;
	/**
	 * A fractional value held as a Double, null until set.
	 */
	private Double queueTime;
	private String deliveryStage;
	private String relayHost;
	/**
	 * Held as text, not a number, so any port value passes through unparsed and cannot fail
	 * conversion here.
	 */
	private String relayPort;
	/**
	 * Separate from status; both are free text and nothing here relates one to the other.
	 */
	private String deliveryStatus;

	public ZonedDateTime getTime() {
		return time;
	}

	public EmailLogEntry setTime(ZonedDateTime time) {
		this.time = time;
		return this;
	}

	public String getInternalId() {
		return internalId;
	}

	public EmailLogEntry setInternalId(String internalId) {
		this.internalId = internalId;
		return this;
	}

	public String getStatus() {
		return status;
	}

	public EmailLogEntry setStatus(String status) {
		this.status = status;
		return this;
	}

	public String getRecipient() {
		return recipient;
	}

	public EmailLogEntry setRecipient(String recipient) {
		this.recipient = recipient;
		return this;
	}

	public String getSender() {
		return sender;
	}

	public EmailLogEntry setSender(String sender) {
		this.sender = sender;
		return this;
	}

	public String getRemoteHost() {
		return remoteHost;
	}

	public EmailLogEntry setRemoteHost(String remoteHost) {
		this.remoteHost = remoteHost;
		return this;
	}

	public Integer getEmailSize() {
		return emailSize;
	}

	public EmailLogEntry setEmailSize(Integer emailSize) {
		this.emailSize = emailSize;
		return this;
	}

	public String getSenderUserId() {
		return senderUserId;
	}

	public EmailLogEntry setSenderUserId(String senderUserId) {
		this.senderUserId = senderUserId;
		return this;
	}

	public String getEmailMessageId() {
		return emailMessageId;
	}

	public EmailLogEntry setEmailMessageId(String emailMessageId) {
		this.emailMessageId = emailMessageId;
		return this;
	}

	public Integer getRetryCount() {
		return retryCount;
	}

	public EmailLogEntry setRetryCount(Integer retryCount) {
		this.retryCount = retryCount;
		return this;
	}

	public Double getQueueTime() {
		return queueTime;
	}

	public EmailLogEntry setQueueTime(Double queueTime) {
		this.queueTime = queueTime;
		return this;
	}

	public String getDeliveryStage() {
		return deliveryStage;
	}

	public EmailLogEntry setDeliveryStage(String deliveryStage) {
		this.deliveryStage = deliveryStage;
		return this;
	}

	public String getRelayHost() {
		return relayHost;
	}

	public EmailLogEntry setRelayHost(String relayHost) {
		this.relayHost = relayHost;
		return this;
	}

	public String getRelayPort() {
		return relayPort;
	}

	public EmailLogEntry setRelayPort(String relayPort) {
		this.relayPort = relayPort;
		return this;
	}

	public String getDeliveryStatus() {
		return deliveryStatus;
	}

	public EmailLogEntry setDeliveryStatus(String deliveryStatus) {
		this.deliveryStatus = deliveryStatus;
		return this;
	}
}
