package components.core.snmp;

import components.agent.manager.AgentManager;
import components.base.utils.StringUtils;
import components.core.configuration.SnmpSetting;
import components.core.device.NetworkDevice;
import components.core.device.Toner;
import components.core.device.Tray;
import components.core.device.definition.DefinitionCache;
import components.core.device.enums.TrackingWarningFlags;
import components.snmp.SnmpApiExceptions;
import components.snmp.SnmpRequest;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.Variable;

/** The SNMP reads of a device: system group, MAC, Printer-MIB counters, supplies and trays. */
public class SnmpCore {
	static final String SYS_DESCR = "1.3.6.1.2.1.1.1.0", SYS_NAME = "1.3.6.1.2.1.1.5.0", IF_PHYS = "1.3.6.1.2.1.2.2.1.6",
			HR_TYPE = "1.3.6.1.2.1.25.3.2.1.2", HR_DESCR = "1.3.6.1.2.1.25.3.2.1.3", HR_PRINTER = "1.3.6.1.2.1.25.3.1.5",
			PRT_SERIAL = "1.3.6.1.2.1.43.5.1.1.17.1", LIFE_COUNT = "1.3.6.1.2.1.43.10.2.1.4",
			SUPPLIES = "1.3.6.1.2.1.43.11.1.1", INPUTS = "1.3.6.1.2.1.43.8.2.1";
	private static final SnmpCore instance = new SnmpCore();

	public static SnmpCore getInstance() {
		return instance;
	}

	/**
	 * Opens a session and reads the system group. On failure the device is unreachable, the
	 * exception is recorded for its IP and null is returned. A MAC that differs from the stored one
	 * sets DeviceValidate.
	 */
	public SnmpRequest getNewValidatedRequest(NetworkDevice device, SnmpSetting setting) {
		SnmpRequest req = null;
		try {
			req = new SnmpRequest(device.ipAddress, setting);
			if (req.get(SYS_DESCR, SYS_NAME).isEmpty())
				throw new IOException("No system group at " + device.ipAddress);
			device.isReachable = true;
			String mac = null;
			for (Variable v : req.walk(IF_PHYS).values())
				if (mac == null && v instanceof OctetString && ((OctetString) v).length() == 6)
					mac = ((OctetString) v).toHexString(':');
			int flag = TrackingWarningFlags.DeviceValidate.getValue();
			if (mac != null && !StringUtils.isNullOrEmpty(device.macAddress) && !mac.equalsIgnoreCase(device.macAddress))
				device.trackingWarningFlags |= flag;
			else {
				device.trackingWarningFlags &= ~flag;
				if (mac != null)
					device.macAddress = mac;
			}
			return req;
		} catch (Exception e) {
			device.isReachable = false;
			SnmpApiExceptions.put(device.ipAddress, e);
			if (req != null)
				req.closeSession();
			return null;
		}
	}

	/** The first setting the host answers to (the device's snmpConfigId is set to it), or null. */
	public SnmpRequest findRequest(NetworkDevice device, List<SnmpSetting> settings) {
		for (SnmpSetting s : settings) {
			SnmpRequest req = getNewValidatedRequest(device, s);
			if (req != null) {
				device.snmpConfigId = s.snmpConfigId;
				return req;
			}
		}
		return null;
	}

	/** hrDeviceType names a printer. */
	public boolean isPrinter(SnmpRequest req) throws IOException {
		for (Variable v : req.walk(HR_TYPE).values())
			if (v.toString().equals(HR_PRINTER))
				return true;
		return false;
	}

	/** Host name, manufacturer, model and serial; taken from the DefinitionCache when it has them. */
	public void getDeviceSystem(NetworkDevice device, SnmpRequest req) throws IOException {
		DefinitionCache cache = DefinitionCache.getInstance(device.agentId);
		Map<String, String> v = device.deviceId == null ? null : cache.get(device);
		if (v == null) {
			v = new HashMap<>();
			Map<String, Variable> sys = req.get(SYS_DESCR, SYS_NAME, PRT_SERIAL);
			v.put("hostName", str(sys.get(SYS_NAME)));
			v.put("serialNumber", str(sys.get(PRT_SERIAL)));
			SortedMap<OID, Variable> hr = req.walk(HR_DESCR);
			String descr = hr.isEmpty() ? str(sys.get(SYS_DESCR)) : str(hr.get(hr.firstKey()));
			int sp = descr.indexOf(' ');
			v.put("manufacturer", sp > 0 ? descr.substring(0, sp) : "");
			v.put("model", sp > 0 ? descr.substring(sp + 1) : descr);
			if (device.deviceId != null)
				cache.put(device, v);
		}
		device.hostName = v.get("hostName");
		device.serialNumber = v.get("serialNumber");
		device.manufacturer = v.get("manufacturer");
		device.model = v.get("model");
	}

	/** Total page counter = the sum of prtMarkerLifeCount. (The flag is not used by the SNMP read.) */
	public void getDevicePrintCounters(NetworkDevice device, SnmpRequest req, boolean b) throws IOException {
		long total = 0;
		SortedMap<OID, Variable> counts = req.walk(LIFE_COUNT);
		for (Variable v : counts.values())
			total += v.toLong();
		if (!counts.isEmpty()) {
			device.printDevice.totalCounter = total;
			device.printDevice.counterCheckDate = new Timestamp(System.currentTimeMillis());
		}
	}

	/**
	 * Supplies from prtMarkerSupplies (description, max capacity, level in percent of it); tonerId
	 * limits the level update to that supply. A rise beyond SnmpConfig's supplyMaxIncrease is marked
	 * inconsistent and not taken, unless accept is set or checkPlausi is off.
	 */
	public void getDeviceTonersLevels(NetworkDevice device, SnmpRequest req, String tonerId, boolean accept,
			boolean checkPlausi) throws Exception {
		for (Map.Entry<Integer, Map<Integer, Variable>> row : table(req, SUPPLIES).entrySet()) {
			Map<Integer, Variable> c = row.getValue();
			int max = c.containsKey(8) ? c.get(8).toInt() : 0, lvl = c.containsKey(9) ? c.get(9).toInt() : -2;
			applyToner(device, row.getKey(), str(c.get(6)), max, max > 0 && lvl >= 0 ? lvl * 100 / max : lvl, tonerId,
					accept, checkPlausi);
		}
	}

	/** Adds or updates the supply with that index and applies the level (see getDeviceTonersLevels). */
	public static void applyToner(NetworkDevice device, int index, String description, int max, int level,
			String tonerId, boolean accept, boolean checkPlausi) {
		String id = String.valueOf(index);
		Toner t = device.printDevice.toners.getById(id);
		if (t == null) {
			t = new Toner();
			t.tonerId = id;
			t.tonerIndex = index;
			t.tonerDescription = description;
			t.partNumber = AgentManager.getInstance().getDefinitionHandler(device.agentId).getPartNumber(device.model,
					description);
			device.printDevice.toners.add(t);
		}
		t.tonerDescription = description;
		t.maxCapacity = max;
		if (StringUtils.isNullOrEmpty(tonerId) || tonerId.equals(id))
			t.applyLevel(level, accept, checkPlausi,
					AgentManager.getInstance().getConfigHandler(device.agentId).getSnmpConfig().getSupplyMaxIncrease());
	}

	/** Paper trays from prtInput (max capacity, current level, name). */
	public void getDeviceTrays(NetworkDevice device, SnmpRequest req) throws IOException {
		for (Map.Entry<Integer, Map<Integer, Variable>> row : table(req, INPUTS).entrySet()) {
			Map<Integer, Variable> c = row.getValue();
			String id = String.valueOf(row.getKey());
			Tray t = device.printDevice.trays.stream().filter(x -> id.equals(x.trayId)).findFirst().orElse(null);
			if (t == null) {
				t = new Tray();
				t.trayId = id;
				device.printDevice.trays.add(t);
			}
			t.description = str(c.get(13));
			t.maxCapacity = c.containsKey(9) ? c.get(9).toInt() : 0;
			t.currentLevel = c.containsKey(10) ? c.get(10).toInt() : 0;
		}
	}

	/** A Printer-MIB table as row index -> column -> value (the OID ends in column.device.row). */
	private static Map<Integer, Map<Integer, Variable>> table(SnmpRequest req, String root) throws IOException {
		Map<Integer, Map<Integer, Variable>> rows = new TreeMap<>();
		int n = new OID(root).size();
		for (Map.Entry<OID, Variable> e : req.walk(root).entrySet())
			if (e.getKey().size() == n + 3)
				rows.computeIfAbsent(e.getKey().get(n + 2), k -> new HashMap<>()).put(e.getKey().get(n), e.getValue());
		return rows;
	}

	private static String str(Variable v) {
		return v == null ? "" : v.toString();
	}
}
