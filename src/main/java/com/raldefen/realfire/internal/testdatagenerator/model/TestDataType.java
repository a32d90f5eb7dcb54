/*
 * Lists the kinds of generated test data; each has a lookup key, a display label and a map of
 * default properties. getAllTypes returns every constant sorted by label. getFakerType turns a
 * user string into a constant by matching the key first and the label second, both ignoring case.
 * isValid wraps that lookup and turns its exception into false.
 */
package com.raldefen.realfire.internal.testdatagenerator.model;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.utils.Dtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public enum TestDataType {

	rowNumber("rowNumer","Row Number"),
	uuid("uuid","UUID"),
	/**
	 * Only sequence, words and number supply default property maps; every other constant gets an
	 * empty map from the constructor.
	 */
	sequence("sequence", "Sequence", Dtils.mapOf("startAt",0,"incrementBy", 1, "repeat", 1, "restartAt", Long.MAX_VALUE)),
	blank("blank", "Blank"),
	gender("gender","Gender"),
	maritalStatus("maritalStatus","Marital Status"),
	educationLevel("educationLevel", "Education Level"),
	words("words", "Words", Dtils.mapOf("minValue", 1, "maxValue", 10)),
	personFirstName("person.firstName", "First Name"),
	personLastName("person.lastName", "Last Name"),
	personName("person.name", "Full Name"),
	personEmail("person.email", "Email"),
	personSalutation("person.salutation", "Salutation"),
	personDepartment("person.departmernt", "Department"),
	number("number", "Number", Dtils.mapOf("minValue", 1.0, "maxValue", Double.MAX_VALUE, "mode", "random")),
	boolean_("boolean", "Boolean"),
	date("date", "Date"),
	phone("phone", "Phone"),
	networkUrl("network.url", "Network Url"),
	networkDomainName("network.domainName", "Network Domain"),
	networkDomainSuffix("network.domainSuffix", "Network Domain Suffix"),
	networkIpv4("network.ipv4", "Network IPv4"),
	networkIpv6("network.ipv6", "Network IPv6"),
	companyName("company.name", "Company Name"),
	companyLogo("company.logo", "Company Logo"),
	companyIndustry("company.industry", "Company Industry"),
	companyProfession("company.profession", "Company Profession"),
	commerceProductName("commerce.productName","Commerce Product Name"),
	commercePromotionCode("commerce.promotionCode","Commerce Promo Code"),
	addressFull("address.full","Address Full"),
	addressStreet("address.street","Address Street"),
	addressCity("address.city","Address City"),
	addressState("address.state","Address State"),
	addressPostalCode("address.postalCode","Address Postal Code"),
	addressCountryCode("address.countryCode","Address Country Code"),
	addressLatitude("address.latitude","Address Latitude"),
	addressLongitude("address.longitude","Address Longitude");
	
	private String type;
	private String label;
	private Map<String, Object> defaultProps;
	
	TestDataType(String type, String label) {
		this(type, label, null);
	}
	
	TestDataType(String type, String label, Map<String, Object> defaultProps) {
		this.type = type;
		this.label = label;
		// A null map becomes a new empty map, so getDefaultProps never returns null.
		this.defaultProps = defaultProps == null ? new HashMap<>() : defaultProps;
	}
	
	public String getLabel() {
		return label;
	}
	
	public String getType() {
		return type;
	}
	
	public Map<String, Object> getDefaultProps() {
		// Returns the map the constant holds, not a copy, so every caller sees the same instance.
		return defaultProps;
	}
	
	public static List<TestDataType> getAllTypes() {
		// Sorts with String.compareTo, which is case sensitive, on the display labels.
		return Arrays.asList(TestDataType.values()).stream()
				.sorted((o1, o2) -> o1.getLabel().compareTo(o2.getLabel()))
				.collect(Collectors.toList());
	}
	
	public static boolean isValid(String type) {
		// A blank string counts as valid, because getFakerType returns null for it instead of
		// throwing; any other unknown string gives false.
		try {
			getFakerType(type);
			return true;
		} catch(Exception e) {
			return false;
		}
	}
	
	public static TestDataType getFakerType(String type) {
		// Blank input yields null, not an exception.
		if (StringUtils.isBlank(type)) {
			return null;
		}
		// Keys are tried before labels: "PERSON.NAME" matches personName by its key, while "Full
		// Name" matches no key and is found by label on the second pass.
		TestDataType ftype = getAllTypes().stream().filter(i -> i.getType().equalsIgnoreCase(type))
				.findAny().orElse(null);
		if (ftype == null) {
			ftype = getAllTypes().stream().filter(i -> i.getLabel().equalsIgnoreCase(type)).findAny().orElse(null);
		}
		
		if (ftype == null) {
			// Reached only when neither a key nor a label matches the input.
			throw new BusinessException("Invalid Faker Type " + type);
		}
		
		return ftype;
	}
	
	@Override
	public String toString() {
		// The label is the text shown wherever the constant is turned into a string.
		return getLabel();
	}

}
