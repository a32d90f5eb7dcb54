/*
 * Holds one fake URL, domain name, suffix and IPv4 and IPv6 address per refresh, under keys such
 * as "ipv4". This Faker always uses its default locale. The getters from forField read the map
 * when called and return null until refresh runs.
 */
package com.raldefen.realfire.internal.testdatagenerator;

import com.github.javafaker.Faker;
import com.github.javafaker.Internet;

import java.util.HashMap;
import java.util.Map;

public class InternetDataSource implements FakeDataSource {

	private Internet internet;
	private Map<String, Object> values = new HashMap<>();

	public InternetDataSource() {
		this.internet = new Faker().internet();
	}

	@Override
	public void refresh() {
		this.values.put("url", internet.url());
		this.values.put("domainName", internet.domainName());
		this.values.put("domainSuffix", internet.domainSuffix());
		this.values.put("ipv4", internet.ipV4Address());
		this.values.put("ipv6", internet.ipV6Address());
	}

	@Override
	public ValueGenerator forField(String fieldName) {
		return () -> values.get(fieldName);
	}
}
