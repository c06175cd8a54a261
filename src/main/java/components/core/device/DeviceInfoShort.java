package components.core.device;

import components.core.device.enums.DeviceTypes;

/** A device to add, as sent by the GUI: address and optional SNMP setting and type. */
public class DeviceInfoShort {
	public String agentId;
	public String deviceId;
	public String ipAddress;
	public String snmpConfigId;
	public int deviceType = DeviceTypes.Other.getValue();

	public NetworkDevice getNetworkDevice() {
		NetworkDevice d = new NetworkDevice();
		d.agentId = agentId;
		d.ipAddress = ipAddress;
		d.snmpConfigId = snmpConfigId;
		d.deviceType = deviceType;
		d.managed = true;
		return d;
	}
}
