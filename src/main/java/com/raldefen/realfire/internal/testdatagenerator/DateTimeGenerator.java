/*
 * Produces date strings by mode. Fixed mode returns a fixed date, list mode a random entry from
 * newline-separated list values, and any other mode a random date that Faker picks between minDate
 * and maxDate. formatDate then renders the date using outputFormat. configure sets all of these
 * from TestDataProps and replaces the constructor's range, so it is normally called before get.
 */
package com.raldefen.realfire.internal.testdatagenerator;

import com.raldefen.common.core.generator.RandomGenerator;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.realfire.internal.testdatagenerator.model.TestDataProps;
import com.github.javafaker.DateAndTime;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class DateTimeGenerator extends AbstractGenerator {

	private RandomGenerator random = RandomGenerator.INSTANCE;

	private String format;
	private ZonedDateTime fixedDate;
	private Date minDate;
	private Date maxDate;
	/**
	 * Starts empty, so list mode returns null until configure parses listValues.
	 */
	private List<ZonedDateTime> listDates = new ArrayList<>();

	private DateAndTime dateAndTime;

	public DateTimeGenerator() {
		// The default random range is bounded by the two UTC-midnight instants below, and no
		// language is given.
		this(null, ZonedDateTime.of(1970, 1, 1, 0, 0, 0, 0, ZoneId.of("Z")),
				ZonedDateTime.of(2100, 1, 1, 0, 0, 0, 0, ZoneId.of("Z")));
	}

	public DateTimeGenerator(String lang, ZonedDateTime minDate, ZonedDateTime maxDate) {

		this.minDate = TypeUtils.toUtilDate(minDate);
		this.maxDate = TypeUtils.toUtilDate(maxDate);
		dateAndTime = FakerFactory.create(lang).date();
	}

	@Override
	public Object get() {
		return formatDate(pickDate());
	}

	private String formatDate(ZonedDateTime dt) {
		if(dt == null) {
			return null;
		}
		// "ISO Date Time" writes the offset without a colon, so a UTC midnight ends in
		// T00:00:00+0000. "ISO Date" keeps only year, month and day. Any other text is used as a
		// DateTimeFormatter pattern.
		if("ISO Date Time".equalsIgnoreCase(format)) {
			return DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ").format(dt);
		}
		if("ISO Date".equalsIgnoreCase(format)) {
			return DateTimeFormatter.ofPattern("yyyy-MM-dd").format(dt);
		}
		return DateTimeFormatter.ofPattern(format).format(dt);
	}

	private ZonedDateTime pickDate() {

		if (isFixed()) {
			return fixedDate;
		}
		if (isListValues()) {
			if (listDates.isEmpty()) {
				return null;
			} else {
				return listDates.get(random.randomInt(0, listDates.size()));
			}
		}
		// Faker picks between the java.util.Date bounds, and the result is converted back to
		// ZonedDateTime for formatting.
		ZonedDateTime date = TypeUtils.toDateTime(dateAndTime.between(minDate, maxDate));
		return date;
	}

	public DateTimeGenerator configure(TestDataProps props) {
		
		mode = props.getMode();
		format = props.getOutputFormat();
		// The second argument is the fallback date given to TypeUtils.toDateTime. The min and max
		// fallbacks differ from the constructor's range.
		fixedDate = TypeUtils.toDateTime(props.getFixedValue(), ZonedDateTime.of(2000, 1, 1, 0, 0, 0, 0, ZoneId.of("Z")));
		minDate = TypeUtils.toUtilDate(TypeUtils.toDateTime(props.getMinValue(),
				ZonedDateTime.of(1975, 1, 1, 0, 0, 0, 0, ZoneId.of("Z"))));
		maxDate = TypeUtils.toUtilDate(TypeUtils.toDateTime(props.getMaxValue(),
						ZonedDateTime.of(2000, 1, 1, 0, 0, 0, 0, ZoneId.of("Z"))));
		listValues = props.getListValues();

		// Each line becomes one candidate, converted with the same fallback date. A blank
		// listValues keeps the previous list.
		if(StringUtils.isNotBlank(listValues)) {		
			listDates = Arrays.asList(listValues.split("\n")).stream()
					.map(s -> TypeUtils.toDateTime(s, ZonedDateTime.of(1975, 1, 1, 0, 0, 0, 0, ZoneId.of("Z"))))
					.collect(Collectors.toList()); 
		}

		return this;
	}

}
