/*
 * Describes a scheduling interval as a count of units and converts it to milliseconds; JAXB
 * serializes it field by field.
 */
package components.common.scheduler;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/** count times unit; hours/days: those units may be chosen too. */
@XmlAccessorType(XmlAccessType.FIELD)
public class TaskIntervalConfig {
	public IntervalUnitEnum unit = IntervalUnitEnum.Hour;
	public int count = 1;
	public boolean fixed;
	public boolean hours;
	public boolean days;

	public TaskIntervalConfig() {
	}

	public TaskIntervalConfig(IntervalUnitEnum unit, int count, boolean fixed) {
		this.unit = unit;
		this.count = count;
		this.fixed = fixed;
	}

	public void setHours(boolean b) {
		hours = b;
	}

	public void setDays(boolean b) {
		days = b;
	}

	public long getIntervalMillis() {
		// A count of zero or less is treated as 1. For example, Hour with count 0 gives 3,600,000
		// ms, not 0, so callers never divide by a zero interval.
		return unit.millis * Math.max(1, count);
	}
}
