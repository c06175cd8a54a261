/*
 * Transport kinds numbered by ordinal: smtp 0, http 1, https 2.
 */
package components.common.notifications;

public enum NotificationTransportTypes {
	smtp, http, https;

	public int getValue() {
		return ordinal();
	}
}
