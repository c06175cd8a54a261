/*
 * Device kinds, each with a fixed int code that getValue returns.
 */
package components.core.device.enums;

public enum DeviceTypes {
	Other(0), Printer(1), Scanner(2), SCLocalAgent(3);

	private final int value;

	DeviceTypes(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
