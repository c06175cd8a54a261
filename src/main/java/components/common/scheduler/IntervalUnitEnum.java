/*
 * Interval units, each carrying its length in milliseconds for interval arithmetic.
 */
package components.common.scheduler;

public enum IntervalUnitEnum {
	Minute(60_000L), Hour(3_600_000L), Day(86_400_000L);

	public final long millis;

	IntervalUnitEnum(long millis) {
		this.millis = millis;
	}
}
