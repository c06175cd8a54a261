/*
 * Sync transport modes whose int value is the ordinal: disabled 0, eMail 1, HTTP 2, HTTPS 3.
 */
package components.core.sync;

public enum SyncModes {
	disabled, eMail, HTTP, HTTPS;

	public int getValue() {
		return ordinal();
	}

	/** Unknown values count as disabled. */
	public static SyncModes get(int mode) {
		return mode > 0 && mode < values().length ? values()[mode] : disabled;
	}
}
