/*
 * Holds one fake company record (name, industry, logo, profession), filled at construction and
 * replaced on each refresh. The getters from forField read whichever map is current.
 */
package com.raldefen.realfire.internal.testdatagenerator;

import com.github.javafaker.Company;

import java.util.HashMap;
import java.util.Map;

public class CompanyDataSource implements FakeDataSource {

	private Company company;
	private Map<String, Object> values;

	public CompanyDataSource() {
		this(null);
	}

	public CompanyDataSource(String lang) {
		this.company = FakerFactory.create(lang).company();
		refresh();
	}

	@Override
	public void refresh() {
		// Each refresh builds a new map, so a getter never sees fields from two different draws.
		this.values = new HashMap<>();
		this.values.put("name", company.name());
		this.values.put("industry", company.industry());
		this.values.put("logo", company.logo());
		this.values.put("profession", company.profession());
	}

	@Override
	public ValueGenerator forField(String fieldName) {
		return () -> values.get(fieldName);
	}
}
