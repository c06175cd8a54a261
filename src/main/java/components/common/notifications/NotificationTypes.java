/*
 * Notification kinds numbered by ordinal; get maps a number back and gives null outside the range.
 */
package components.common.notifications;

public enum NotificationTypes {
	event, syncData, supplyOrder, supplyChange, trayLevel, mibWalk;

	public int getValue() {
		return ordinal();
	}

	public static NotificationTypes get(int value) {
		return value >= 0 && value < values().length ? values()[value] : null;
	}
}
