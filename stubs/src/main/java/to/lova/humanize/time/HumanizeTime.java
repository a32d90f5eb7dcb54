/*
 * Stand-in for humanize-time's to.lova.humanize.time.HumanizeTime (not served by Maven Central):
 * only the members this project calls - the time of one instant told relative to another, in
 * its largest whole calendar unit ("3 minutes ago", "in 2 days", "just now").
 */
package to.lova.humanize.time;

import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;

public class HumanizeTime {

	private static final ChronoUnit[] UNITS = { ChronoUnit.YEARS, ChronoUnit.MONTHS, ChronoUnit.WEEKS,
			ChronoUnit.DAYS, ChronoUnit.HOURS, ChronoUnit.MINUTES, ChronoUnit.SECONDS };

	private final ZonedDateTime time;

	public HumanizeTime(ZonedDateTime time) {
		if (time == null) {
			throw new IllegalArgumentException("time must not be null");
		}
		this.time = time;
	}

	/**
	 * This time as seen from {@code reference}: "N units ago" when it lies before it, "in N units"
	 * when after, "just now" when less than a second apart.
	 */
	public String from(ZonedDateTime reference) {
		boolean past = !time.isAfter(reference);
		ZonedDateTime earlier = past ? time : reference;
		ZonedDateTime later = past ? reference : time;
		for (ChronoUnit unit : UNITS) {
			long amount = unit.between(earlier, later);
			if (amount >= 1) {
				String name = unit.name().toLowerCase();
				// YEARS -> year(s), MONTHS -> month(s) ...
				String text = amount + " " + (amount == 1 ? name.substring(0, name.length() - 1) : name);
				return past ? text + " ago" : "in " + text;
			}
		}
		return "just now";
	}
}
