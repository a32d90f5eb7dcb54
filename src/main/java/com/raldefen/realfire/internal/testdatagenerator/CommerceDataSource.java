/*
 * Holds one fake product name and promotion code per refresh, using Faker's commerce section for
 * the given language. The getters from forField read the shared map when called, so they return
 * null until refresh has run.
 */
package com.raldefen.realfire.internal.testdatagenerator;

import com.github.javafaker.Commerce;

import java.util.HashMap;
import java.util.Map;

public class CommerceDataSource implements FakeDataSource {

	private Commerce commerce;
	private Map<String, Object> values = new HashMap<>();

	public CommerceDataSource() {
		this(null);
	}

	public CommerceDataSource(String lang) {
		this.commerce = FakerFactory.create(lang).commerce();
	}

	@Override
	public void refresh() {
		this.values.put("productName", commerce.productName());
		this.values.put("promotionCode", commerce.promotionCode());
	}

	@Override
	public ValueGenerator forField(String fieldName) {
		return () -> values.get(fieldName);
	}
}
