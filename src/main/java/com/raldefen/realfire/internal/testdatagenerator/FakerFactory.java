/*
 * Builds a Faker for a language tag. It uses en-US when the tag is blank and falls back to a
 * default Faker if construction throws.
 */
package com.raldefen.realfire.internal.testdatagenerator;

import com.github.javafaker.Faker;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class FakerFactory {

	public static Faker create(String lang) {
		try {
			Locale locale = null;
			if(StringUtils.isNotBlank(lang)) {
				locale = Locale.forLanguageTag(lang);
			}
			if(locale == null) {
				locale = Locale.forLanguageTag("en-US");
			}
			return new Faker(locale);
		}
		catch (Exception e) {
			return new Faker();
		}
	}
}
