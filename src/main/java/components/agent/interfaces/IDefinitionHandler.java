package components.agent.interfaces;

import components.core.configuration.SnmpSetting;
import components.core.device.NetworkDevice;
import components.core.snmp.DeviceWalker;

public interface IDefinitionHandler {
	/** Walks the device; null when no walk was made. rootOid and setting may be null (whole device, the device's setting). */
	DeviceWalker mibWalk(NetworkDevice device, String rootOid, SnmpSetting setting, boolean throwErrors) throws Exception;
	DeviceWalker mibWalk(String hostIp, String rootOid, SnmpSetting setting, boolean throwErrors) throws Exception;
	/** From definitions/parts.properties, null when unknown. */
	String getPartNumber(String model, String supplyDescription);
}
