/*
 * Produces text by mode: the fixed string, a random line from listValues, or between minWords and
 * maxWords lorem words joined by single spaces.
 */
package com.raldefen.realfire.internal.testdatagenerator;

import com.raldefen.common.core.generator.RandomGenerator;
import com.raldefen.realfire.internal.testdatagenerator.model.TestDataProps;
import com.github.javafaker.Lorem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class LoremGenerator extends AbstractGenerator {

	private Lorem lorem;
	/**
	 * These defaults apply until configure runs, and configure itself falls back to 0 and 10.
	 */
	private int minWords = 1;
	private int maxWords = 10;
	private String fixedValue;
	private RandomGenerator random = RandomGenerator.INSTANCE;
	private List<String> listItems = new ArrayList<>();

	public LoremGenerator() {
		this(null);
	}

	public LoremGenerator(String lang) {
		this.lorem = FakerFactory.create(lang).lorem();
	}


	@Override
	public Object get() {

		if (isFixed()) {
			return fixedValue;
		}
		else if(isListValues()) {
			// An empty list yields null rather than lorem text.
			if(listItems.isEmpty()) {
				return null;
			}
			else {
				return listItems.get(random.randomInt(0, listItems.size()));
			}
		}

		// The upper bound is maxWords + 1, the same exclusive-bound pattern used with list sizes,
		// so maxWords words can be chosen.
		return lorem.words(random.randomInt(minWords, maxWords + 1)).stream().collect(Collectors.joining(" "));
	}

	public ValueGenerator configure(TestDataProps attribute) {

		mode = attribute.getMode();
		fixedValue = attribute.getString("fixedValue");

		minWords = attribute.getInt("minValue", 0);
		maxWords = attribute.getInt("maxValue", 10);
		listValues = attribute.getString("listValues");

		if(StringUtils.isNotBlank(listValues)) {		
			// Lines are kept as written, without trimming. A blank listValues keeps the previous
			// list.
			listItems = Arrays.asList(listValues.split("\n"));
		}
		return this;
	}
}
