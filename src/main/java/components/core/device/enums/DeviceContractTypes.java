package components.core.device.enums;

/** NetworkDevice.contractType values. */
public enum DeviceContractTypes {
	none, service, rental, leasing;

	/** The type of the value, none when unknown. */
	public static DeviceContractTypes get(int contractType) {
		return contractType > 0 && contractType < values().length ? values()[contractType] : none;
	}
}
