/*
 * Returns a random marital status string from Faker's demographic section, for the given language
 * or en-US when that is blank.
 */
package com.raldefen.realfire.internal.testdatagenerator;

import com.github.javafaker.Demographic;

public class MaritalStatusGenerator implements ValueGenerator {

	private Demographic demographic;

	public MaritalStatusGenerator() {
		this(null);
	}

	public MaritalStatusGenerator(String lang) {
		this.demographic = FakerFactory.create(lang).demographic();
	}

	@Override
	public Object get() {
		return this.demographic.maritalStatus();
	}
}
