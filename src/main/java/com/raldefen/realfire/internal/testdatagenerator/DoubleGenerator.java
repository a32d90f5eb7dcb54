/*
 * Produces numbers by mode: a fixed value, a random pick from newline-separated list values, or a
 * random double between minValue and maxValue. get then shapes the result by scale. It returns an
 * Integer when scale is 0 and the Dtils.roundToScale result otherwise.
 */
package com.raldefen.realfire.internal.testdatagenerator;

import com.raldefen.common.core.generator.RandomGenerator;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.testdatagenerator.model.TestDataProps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class DoubleGenerator extends AbstractGenerator {

	private RandomGenerator random = RandomGenerator.INSTANCE;

	private double fixedValue;
	private double minValue;
	private double maxValue;
	private int scale;
	private List<Double> listItems = new ArrayList<>();

	public DoubleGenerator() {
		this(0d, Integer.MAX_VALUE);
	}

	public DoubleGenerator(double minValue, double maxValue) {
		this.minValue = minValue;
		this.maxValue = maxValue;
	}

	@Override
	public Object get() {

		double value = pickValue();

		// Scale 0 truncates toward zero through intValue, so 7.9 becomes 7 and -2.5 becomes -2.
		if(scale == 0) {
			return new Double(value).intValue();
		}
		else  {
			return Dtils.roundToScale(value, scale);
		}
	}

	private double pickValue() {
		
		if (isFixed()) {
			return fixedValue;
		}
		else if (isListValues()) {
			// An empty list yields 0, which scale 0 turns into Integer 0.
			if(listItems.isEmpty()) {
				return 0;
			}
			else {
				return listItems.get(random.randomInt(0, listItems.size()));
			}
		}
		return random.randomDouble(minValue, maxValue);
	}

	public DoubleGenerator configure(TestDataProps props) {
		
		mode = props.getMode();
		fixedValue = props.getDouble("fixedValue", 0d);
		setScale(props.getInt("scale", 0));
		minValue = props.getDouble("minValue", 0d);
		maxValue = props.getDouble("maxValue", Integer.MAX_VALUE);
		listValues = props.getString("listValues");
		
		// A blank listValues leaves the previous list in place. Each line goes through
		// Dtils.parseDouble with 0 as its fallback.
		if(StringUtils.isNotBlank(listValues)) {		
			listItems = Arrays.asList(listValues.split("\n")).stream()
				.map(s -> Dtils.parseDouble(s, 0d)).collect(Collectors.toList());
		}
		return this;
	}
	
	public DoubleGenerator setScale(int scale) {
		this.scale = scale;
		return this;
	}

}
