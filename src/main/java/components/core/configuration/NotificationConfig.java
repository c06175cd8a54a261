/*
 * Settings for tray-level notifications and for how many days notifications are kept.
 */
package components.core.configuration;

import components.common.configuration.ConfigBase;

public class NotificationConfig extends ConfigBase {
	public boolean doTrayLevelNotification;
	/** Percent of the tray capacity below which a tray is reported. */
	public int trayLevelLimit = 10;
	/**
	 * Notifications are kept for 90 days by default.
	 */
	public int keepNotificationsDays = 90;

	@Override
	protected int currentVersion() {
		return 1;
	}

	public boolean isDoTrayLevelNotification() {
		return doTrayLevelNotification;
	}

	public int getTrayLevelLimit() {
		return trayLevelLimit;
	}

	public int getKeepNotificationsDays() {
		return keepNotificationsDays;
	}
}
