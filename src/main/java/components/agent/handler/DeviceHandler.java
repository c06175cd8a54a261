/*
 * Holds the agent's device list in memory, guarded by the instance lock, and writes each change
 * through the store handler found via AgentManager. Devices come from the store on loadDevices,
 * from address scans over SNMP or thin agents, or from imported lists. fetchDeviceData reads data
 * through the local agent or SNMP, and supply orders and changes update a toner, queue a
 * notification and persist the device. The list getters return copies, but the NetworkDevice
 * objects inside are shared, so edits made through them change the in-memory devices.
 */
package components.agent.handler;

import components.agent.interfaces.IDeviceHandler;
import components.agent.interfaces.IStoreHandler;
import components.agent.manager.AgentManager;
import components.agent.thinagent.ThinAgentCore;
import components.base.log.LogManager;
import components.base.utils.StringUtils;
import components.core.device.NetworkDevice;
import components.core.device.Toner;
import components.core.device.UpdateOptions;
import components.core.device.definition.DefinitionCache;
import components.core.device.enums.DeviceTypes;
import components.core.device.list.DeviceList;
import components.core.localagent.LocalAgentCore;
import components.core.localagent.LocalAgentRequest;
import components.core.netscan.ScanResult;
import components.core.snmp.SnmpCore;
import components.snmp.SnmpApiExceptions;
import components.snmp.SnmpRequest;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.UUID;

/** The agent's devices, kept in memory (loaded from the store at start) and persisted on change. */
public class DeviceHandler implements IDeviceHandler {
	private final String agentId;
	/**
	 * Every read and write of this list runs under the instance lock; loadDevices replaces it as a
	 * whole.
	 */
	private DeviceList devices = new DeviceList();

	public DeviceHandler(String agentId) {
		this.agentId = agentId;
	}

	private IStoreHandler store() {
		// The store handler is looked up on each call instead of being cached.
		return AgentManager.getInstance().getStoreHandler(agentId);
	}

	public synchronized void loadDevices() throws Exception {
		devices = new DeviceList(store().loadDevices(agentId));
	}

	@Override
	public synchronized NetworkDevice getDeviceById(String deviceId) {
		// The first device with the id wins; the result is null when the id is unknown.
		return devices.stream().filter(d -> d.deviceId.equals(deviceId)).findFirst().orElse(null);
	}

	@Override
	public synchronized DeviceList getPrintDevices() {
		// The copy lets callers iterate without holding the lock.
		return new DeviceList(devices);
	}

	@Override
	public synchronized DeviceList getManagedDevices() {
		DeviceList res = new DeviceList(devices);
		res.removeIf(d -> !d.managed);
		return res;
	}

	@Override
	public synchronized DeviceList getUnmanagedDevices() {
		DeviceList res = new DeviceList(devices);
		res.removeIf(d -> d.managed);
		return res;
	}

	/** Reads what device.updateOptions ask for, over the local agent or SNMP. */
	@Override
	public void fetchDeviceData(NetworkDevice device, String reason) throws Exception {
		LogManager.logger.getLog().info("Fetching " + device.getDeviceLogShort() + ": " + reason);
		// Local agent devices are read by connecting to the agent and updating only when
		// connectAgent returns true; the session is closed even when connecting fails.
		if (device.deviceType == DeviceTypes.SCLocalAgent.getValue()) {
			LocalAgentCore la = LocalAgentCore.getInstance(agentId);
			LocalAgentRequest req = la.getNewRequest(device);
			try {
				if (la.connectAgent(device, req, true))
					la.updateLocalDevice(device, req, false, null);
			} finally {
				req.closeSession();
			}
			return;
		}
		// A null request, meaning the device did not answer, leaves the device unread without any
		// error.
		SnmpRequest req = SnmpCore.getInstance().getNewValidatedRequest(device, device.getSnmpSetting());
		if (req != null)
			try {
				read(device, req);
			} finally {
				req.closeSession();
			}
	}

	private void read(NetworkDevice device, SnmpRequest req) throws Exception {
		SnmpCore core = SnmpCore.getInstance();
		UpdateOptions o = device.updateOptions;
		// System data may be read for any device, while counters, supplies and trays are read only
		// for printers; the toners and tonerLevels options trigger the same call.
		if (o.system)
			core.getDeviceSystem(device, req);
		if (device.isPrinter()) {
			if (o.counters)
				core.getDevicePrintCounters(device, req, false);
			if (o.toners || o.tonerLevels)
				core.getDeviceTonersLevels(device, req, null, false, true);
			if (o.trays)
				core.getDeviceTrays(device, req);
		}
	}

	/** Persists the device with its counter and supply levels (the flags select nothing more). */
	@Override
	public void persistFetchedDeviceData(NetworkDevice device, boolean... flags) throws Exception {
		// The timestamp is refreshed before the full write.
		device.updateTimestamp();
		store().persistDeviceFull(device);
	}

	/** Marks the supply ordered (with its part number) and queues the order notification. */
	@Override
	public void buildTonerOrder(NetworkDevice device, Toner toner, boolean manual, boolean auto, String userLogin)
			throws Exception {
		// A part number is looked up only when none is set, and it stays null when the definitions
		// have no matching line.
		if (StringUtils.isNullOrEmpty(toner.partNumber))
			toner.partNumber = AgentManager.getInstance().getDefinitionHandler(agentId).getPartNumber(device.model,
					toner.tonerDescription);
		toner.isTonerOrdered = true;
		toner.isOrderCanceled = false;
		toner.orderDate = new Timestamp(System.currentTimeMillis());
		// The notification is queued before the device is persisted.
		AgentManager.getInstance().getNotificationHandler(agentId).buildSupplyOrderNotification(device, toner);
		store().persistDevice(device);
		LogManager.logger.getLog().info((manual ? "Manual" : "Automatic") + " supply order " + toner.partNumber + " for "
				+ device.getDeviceLogShort());
	}

	/** Records the change (which ends an order) and queues the change notification. */
	@Override
	public void buildTonerChange(NetworkDevice device, Toner toner, boolean manual, String userLogin) throws Exception {
		toner.changeDate = new Timestamp(System.currentTimeMillis());
		toner.clearLastOrder(true);
		AgentManager.getInstance().getNotificationHandler(agentId).buildSupplyChangeNotification(device, toner);
		store().persistDevice(device);
		LogManager.logger.getLog().info((manual ? "Manual" : "Automatic") + " supply change " + toner.tonerDescription
				+ " for " + device.getDeviceLogShort());
	}

	@Override
	public void reasignParts() throws Exception {
		// This iterates over a copy, so the store writes run without the lock. Each toner's part
		// number is overwritten, with null where no line matches.
		for (NetworkDevice d : getPrintDevices()) {
			for (Toner t : d.printDevice.toners)
				t.partNumber = AgentManager.getInstance().getDefinitionHandler(agentId).getPartNumber(d.model,
						t.tonerDescription);
			store().persistDevice(d);
		}
	}

	/** Applies the GUI's edits to the stored device. */
	@Override
	public NetworkDevice updateDeviceBean(NetworkDevice device, String userLogin) throws Exception {
		// The edits go into the shared in-memory device; this method writes nothing to the store.
		NetworkDevice d = getDeviceById(device.deviceId);
		if (d == null)
			throw new Exception("Unknown device " + device.deviceId);
		d.building = device.building;
		d.floor = device.floor;
		d.room = device.room;
		d.groupName = device.groupName;
		d.managed = device.managed;
		d.useLicense = device.useLicense;
		d.contractType = device.contractType;
		// An empty snmpConfigId keeps the current setting.
		if (!StringUtils.isNullOrEmpty(device.snmpConfigId))
			d.snmpConfigId = device.snmpConfigId;
		if (device.printDevice != null)
			d.printDevice.contract = device.printDevice.contract;
		// Called after building, floor and room have been copied.
		d.updateLocationFromBFR();
		LogManager.logger.getLog().info("Device " + d.getDeviceLogShort() + " changed by " + userLogin);
		return d;
	}

	@Override
	public void deleteDevice(NetworkDevice device, String userLogin) throws Exception {
		// Only the removal from memory holds the lock; the store and cache calls run outside it.
		synchronized (this) {
			devices.removeIf(d -> d.deviceId.equals(device.deviceId));
		}
		store().removeDevice(device.deviceId);
		DefinitionCache.getInstance(agentId).clearUpdateCache(device);
		LogManager.logger.getLog().info("Device " + device.deviceId + " deleted by " + userLogin);
	}

	/** One address a line (first column of a CSV); each is scanned. resultCode is the first failure's. */
	@Override
	public ScanResult importDeviceList(InputStream in, String fileName, String userLogin) throws Exception {
		ScanResult res = new ScanResult();
		res.message = fileName;
		BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
		for (String line; (line = r.readLine()) != null;) {
			String ip = line.split("[;,]")[0].trim();
			if (ip.isEmpty() || ip.startsWith("#"))
				continue;
			// No force and no thin agent, so a device that is not a printer is counted as a
			// failure, as is an address that already exists.
			ScanResult one = addThinAgentDevice(ip, false, null);
			if (one.resultCode == ScanResult.ADDED)
				res.count++;
			else if (res.resultCode == ScanResult.ADDED) {
				res.resultCode = one.resultCode;
				res.ipAddress = ip;
			}
		}
		LogManager.logger.getLog().info(res.count + " devices of " + fileName + " added by " + userLogin);
		return res;
	}

	/**
	 * Adds a device by address. For a thin agent it is only recorded and sent to it; otherwise it is
	 * scanned with each SNMP setting, and a device that is not a printer is refused unless forced.
	 */
	@Override
	public ScanResult addThinAgentDevice(String ip, boolean force, String thinAgentId) throws Exception {
		ScanResult res = new ScanResult();
		res.ipAddress = ip;
		boolean thin = !StringUtils.isNullOrEmpty(thinAgentId);
		synchronized (this) {
			// A duplicate is the same address under the same thin agent, or, without a thin agent,
			// among devices that have none.
			if (devices.stream().anyMatch(d -> ip.equals(d.ipAddress) && (thin ? thinAgentId.equals(d.thinAgentId) : d.thinAgentId == null))) {
				res.resultCode = ScanResult.EXISTS;
				return res;
			}
		}
		NetworkDevice d = new NetworkDevice();
		d.ipAddress = ip;
		d.agentId = agentId;
		if (thin) {
			// Thin agent devices are stored as managed and synced to their thin agent without any
			// scan here.
			d.extServiceTypes = 5;
			d.thinAgentId = thinAgentId;
			d.managed = true;
			addDevice(d);
			ThinAgentCore.getInstance(agentId).sendSyncData(d, thinAgentId, store(), 0, null);
			res.deviceId = d.deviceId;
			return res;
		}
		try {
			InetAddress.getByName(ip);
		} catch (UnknownHostException e) {
			res.resultCode = ScanResult.UNKNOWN_HOST;
			res.message = e.getMessage();
			return res;
		}
		// findRequest tries the configured SNMP settings; null means none answered, and the popped
		// error message, if any, is reported.
		SnmpRequest req = SnmpCore.getInstance().findRequest(d,
				AgentManager.getInstance().getConfigHandler(agentId).getSnmpConfig().snmpSettings);
		if (req == null) {
			Exception e = SnmpApiExceptions.pop(ip);
			res.resultCode = ScanResult.NOT_REACHABLE;
			res.message = e == null ? null : e.getMessage();
			return res;
		}
		try {
			boolean printer = SnmpCore.getInstance().isPrinter(req);
			// A device forced in although it is not a printer is stored as Other and unmanaged.
			if (!printer && !force) {
				res.resultCode = ScanResult.NOT_PRINTER;
				return res;
			}
			d.deviceType = (printer ? DeviceTypes.Printer : DeviceTypes.Other).getValue();
			d.managed = printer;
			NetworkDevice.setDeviceAddOptions(d);
			// The device is added, and thereby persisted once, before read fills it; the full
			// write after the session closes stores the read data.
			addDevice(d);
			read(d, req);
		} finally {
			req.closeSession();
		}
		persistFetchedDeviceData(d);
		res.deviceId = d.deviceId;
		// The success message is built as "manufacturer model serial" from the data just read.
		res.message = d.manufacturer + " " + d.model + " " + d.serialNumber;
		return res;
	}

	/** Records the device (a new deviceId when it has none) and persists it; an entry without address is refused. */
	@Override
	public void addDevice(NetworkDevice device) throws Exception {
		if (StringUtils.isNullOrEmpty(device.ipAddress))
			throw new Exception("Missing ipAddress");
		// A device without an id gets a random UUID, so it can be added to the list and persisted.
		if (StringUtils.isNullOrEmpty(device.deviceId))
			device.deviceId = UUID.randomUUID().toString();
		device.updateTimestamp();
		put(device);
		store().persistDevice(device);
	}

	@Override
	public void storeThinAgentDevice(NetworkDevice device) throws Exception {
		// Thin agent devices are marked like those in addThinAgentDevice and keep the deviceId
		// they arrive with.
		device.extServiceTypes = 5;
		put(device);
		store().persistDeviceFull(device);
	}

	/** Sets the agent and replaces a device of the same id in memory. */
	private synchronized void put(NetworkDevice device) {
		// The agent id is overwritten with this handler's, and the removal by id keeps one entry
		// per id in the list.
		device.agentId = agentId;
		devices.removeIf(d -> d.deviceId.equals(device.deviceId));
		devices.add(device);
	}
}
