/*
 * Orders fields for display: a name in the weights table gets its fixed weight and every other
 * name gets 0, lower weight first, ties broken by case-insensitive name. So Id (-2) comes before
 * Name (-1), then ordinary fields alphabetically, then system fields from 990 to 999.
 */
package com.raldefen.realfire.internal.connection.model.query;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class FieldValueComparator implements Comparator<FieldValue> {
	private boolean lexical = false;

	/**
	 * Keys are lowercase because lookups lowercase the field name first.
	 */
	private static Map<String, Integer> weights = new HashMap<>();

	static {
		weights.put("id", -2);
		weights.put("name", -1);
		weights.put("recordtypeid", 990);
		weights.put("masterrecordtypeid", 991);
		weights.put("ownerid", 992);
		weights.put("createddate", 993);
		weights.put("createdbydate", 994);
		weights.put("createdbyid", 995);
		weights.put("lastmodifieddate", 996);
		weights.put("lastmodifiedbyid", 997);
		weights.put("systemmodtimestamp", 998);
		weights.put("isdeleted", 999);
	}

	public FieldValueComparator() {

	}

	@Override
	public int compare(FieldValue o1, FieldValue o2) {
		// Alphabetical order when lexical is true, otherwise the weighted order.
		if (lexical)
			return sortLexically(o1, o2);
		else
			return sortDefault(o1, o2);
	}

	protected int sortDefault(FieldValue o1, FieldValue o2) {
		int weight1 = 0;
		int weight2 = 0;

		// A null field name throws here. Example: "Name" (-1) against "Amount" (0) gives Name
		// first, while "CreatedDate" (993) against "Zeta" (0) gives Zeta first.
		if (weights.get(o1.getName().toLowerCase()) != null)
			weight1 = weights.get(o1.getName().toLowerCase());

		if (weights.get(o2.getName().toLowerCase()) != null)
			weight2 = weights.get(o2.getName().toLowerCase());

		int result = 0;
		if (weight1 < weight2)
			result = -1;
		else if (weight1 > weight2)
			result = 1;

		// Equal weights, including two unlisted fields, fall back to name order so the sort is
		// stable across runs.
		if (result == 0)
			return sortLexically(o1, o2);

		return result;
	}

	protected int sortLexically(FieldValue o1, FieldValue o2) {
		return o1.getName().compareToIgnoreCase(o2.getName());
	}

}
