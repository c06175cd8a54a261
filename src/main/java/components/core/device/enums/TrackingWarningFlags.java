package components.core.device.enums;

/** Bits of NetworkDevice.trackingWarningFlags. */
public enum TrackingWarningFlags {
	/** The MAC read from the device differs from the stored one. */
	DeviceValidate(1);

	private final int value;

	TrackingWarningFlags(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
