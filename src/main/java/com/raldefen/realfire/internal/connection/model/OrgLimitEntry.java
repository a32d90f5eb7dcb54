/*
 * Mutable row for one org limit, with chained setters. It also carries the name of the connection
 * it was read from, so rows from several connections can be told apart.
 */
package com.raldefen.realfire.internal.connection.model;

/**
 * One org limit (REST /limits): maximum, remaining and the derived usage. connection holds the
 * connection name.
 */
public class OrgLimitEntry {
	private String name;
	private int max;
	private int remaining;
	/**
	 * used and usedPercentage are stored, not computed. Nothing here keeps them in step with max
	 * and remaining, so whoever builds the entry sets all four together.
	 */
	private int used;
	private double usedPercentage;
	private String connection;

	public String getName() {
		return name;
	}

	public OrgLimitEntry setName(String name) {
		this.name = name;
		return this;
	}

	public int getMax() {
		return max;
	}

	public OrgLimitEntry setMax(int max) {
		this.max = max;
		return this;
	}

	public int getRemaining() {
		return remaining;
	}

	public OrgLimitEntry setRemaining(int remaining) {
		this.remaining = remaining;
		return this;
	}

	public int getUsed() {
		return used;
	}

	public OrgLimitEntry setUsed(int used) {
		this.used = used;
		return this;
	}

	public double getUsedPercentage() {
		return usedPercentage;
	}

	public OrgLimitEntry setUsedPercentage(double usedPercentage) {
		this.usedPercentage = usedPercentage;
		return this;
	}

	public String getConnection() {
		return connection;
	}

	public OrgLimitEntry setConnection(String connection) {
		this.connection = connection;
		return this;
	}
}
