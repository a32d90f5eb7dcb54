/*
 * Returns a random educational attainment string from Faker's demographic section, for the given
 * language or en-US when that is blank.
 */
package com.raldefen.realfire.internal.testdatagenerator;

import com.github.javafaker.Demographic;

public class EducationGenerator implements ValueGenerator {

	private Demographic demographic;

	public EducationGenerator() {
		this(null);
	}

	public EducationGenerator(String lang) {
		this.demographic = FakerFactory.create(lang).demographic();
	}

	@Override
	public Object get() {
		return this.demographic.educationalAttainment();
	}
}
