package components.core.device;

import components.agent.manager.AgentManager;
import components.core.configuration.SnmpSetting;
import components.core.device.enums.DeviceTypes;

import java.sql.Timestamp;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/** A device of the site: its address, identity, location and, for printers, the print data. */
@XmlAccessorType(XmlAccessType.FIELD)
public class NetworkDevice {
	public String deviceId;
	public String agentId;
	public String ipAddress;
	public String hostName;
	public String manufacturer;
	public String model;
	public String serialNumber;
	public String macAddress;
	public String snmpConfigId;
	public String building;
	public String floor;
	public String room;
	public String location;
	public String groupName;
	public boolean managed;
	public String thinAgentId;
	public Timestamp recordTimestamp;
	public int extServiceTypes;
	public boolean isReachable;
	public int trackingWarningFlags;
	public boolean hasLicense;
	public boolean useLicense = true;
	public int deviceType;
	public int contractType;
	public PrintDevice printDevice = new PrintDevice();
	public UpdateOptions updateOptions = new UpdateOptions();

	public boolean isPrinter() {
		return deviceType == DeviceTypes.Printer.getValue();
	}

	public boolean isScanner() {
		return deviceType == DeviceTypes.Scanner.getValue();
	}

	/** The device's SNMP setting; the first one when it names none. */
	public SnmpSetting getSnmpSetting() {
		return AgentManager.getInstance().getConfigHandler(agentId).getSnmpConfig().getSnmpSetting(snmpConfigId);
	}

	public String getDeviceLogShort() {
		return ipAddress + " (" + manufacturer + " " + model + ", " + serialNumber + ")";
	}

	public DeviceGroup getGroup() {
		DeviceGroup g = new DeviceGroup();
		g.groupName = groupName;
		g.location = location;
		return g;
	}

	public void updateLocationFromBFR() {
		StringBuilder sb = new StringBuilder();
		for (String s : new String[] { building, floor, room })
			if (s != null && !s.isBlank())
				sb.append(sb.length() > 0 ? " / " : "").append(s.trim());
		location = sb.toString();
	}

	public void updateTimestamp() {
		recordTimestamp = new Timestamp(System.currentTimeMillis());
	}

	/** Routine update: counters, supplies and trays; the system values stay as read at add time. */
	public static void setFullUpdateOptions(NetworkDevice d) {
		d.updateOptions = new UpdateOptions();
		d.updateOptions.counters = d.updateOptions.toners = d.updateOptions.tonerLevels = d.updateOptions.trays = true;
	}

	/** As for adding a device: the system values too. */
	public static void setDeviceAddOptions(NetworkDevice d) {
		setFullUpdateOptions(d);
		d.updateOptions.system = true;
	}
}
