/*
 * Returns a random sex string from Faker's demographic section, for the given language or en-US
 * when that is blank.
 */
package com.raldefen.realfire.internal.testdatagenerator;

import com.github.javafaker.Demographic;

public class SexGenerator implements ValueGenerator {

	private Demographic demographic;
	
	public SexGenerator() {
		this(null);
	}

	public SexGenerator(String lang) {
		this.demographic = FakerFactory.create(lang).demographic();
	}

	@Override
	public Object get() {
		return this.demographic.sex();
	}
}
