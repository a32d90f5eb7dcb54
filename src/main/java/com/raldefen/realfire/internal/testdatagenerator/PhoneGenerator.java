/*
 * Returns a random cell phone number string from Faker, for the given language or en-US when that
 * is blank.
 */
package com.raldefen.realfire.internal.testdatagenerator;

import com.github.javafaker.PhoneNumber;

public class PhoneGenerator implements ValueGenerator {

	private PhoneNumber phone;

	public PhoneGenerator() {
		this(null);
	}

	public PhoneGenerator(String lang) {
		this.phone = FakerFactory.create(lang).phoneNumber();
	}

	@Override
	public Object get() {
		return this.phone.cellPhone();
	}
}
