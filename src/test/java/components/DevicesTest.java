/*
 * Exercises device jobs end to end against two snmpd printer stubs. It covers adding devices by
 * IP, by info list and by CSV upload; paging, filtering and sorting; CSV and Excel export; editing
 * and deletion; SNMP walks; supply ordering and change; accepting increased toner levels over SNMP
 * and over a LocalAgent; device updates; and part reassignment. setUp puts a stub SnmpSetting
 * first in the shared agent's SNMP settings and sets the supply max increase to 10, and tearDown
 * restores both. Because all tests share one agent, the helpers look up or remove devices by IP
 * rather than assume an empty device list.
 */
package components;

import static org.junit.jupiter.api.Assertions.*;

import components.agent.interfaces.IAgentHandlers;
import components.agent.interfaces.IDeviceHandler;
import components.agent.manager.QueueManager;
import components.common.backend.JSONResult;
import components.common.mapper.JSONMapper;
import components.core.configuration.SnmpConfig;
import components.core.configuration.SnmpSetting;
import components.core.device.DeviceInfoShort;
import components.core.device.NetworkDevice;
import components.core.device.Toner;
import components.core.device.enums.DeviceTypes;
import components.core.interfaces.CommandEnum;
import components.core.locale.ThreadLocalizer;
import components.core.netscan.ScanResult;
import components.core.snmp.SnmpCore;
import components.snmp.SnmpRequest;

import java.io.File;
import java.io.FileInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.Base64;
import java.util.List;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Device jobs over REST and commands; needs the snmpd printers of stubs/printer1.conf and printer2.conf on 127.0.0.1/.2:16161. */
public class DevicesTest {
	static IAgentHandlers h;
	static IDeviceHandler dh;
	static SnmpConfig snmp;
	/**
	 * The SNMP setting for the snmpd stubs; devices point at it through its snmpConfigId, and
	 * tearDown removes it again.
	 */
	static SnmpSetting stub = new SnmpSetting();
	/**
	 * Keeps the configured supply max increase so tearDown can put it back.
	 */
	static int maxIncrease;

	@BeforeAll
	static void setUp() throws Exception {
		h = AgentFixture.start();
		dh = h.getDeviceHandler();
		snmp = h.getConfigHandler().getSnmpConfig();
		stub.snmpConfigId = "stubs";
		stub.port = 16161;
		stub.snmpTimeout = 500;
		stub.retries = 0;
		snmp.snmpSettings.add(0, stub);
		maxIncrease = snmp.getSupplyMaxIncrease();
		// With at most 10 allowed, a toner set to 10 that the stub reports at 75 rises by 65 and
		// is flagged levelInconsistent instead of taken over.
		snmp.setSupplyMaxIncrease(10);
		// Each line of parts.properties maps "model|supply description" to a part number; here
		// LaserPro 400 Black Toner gets P1-BLK, which orderSupply expects.
		parts("LaserPro 400|Black Toner=P1-BLK\n");
	}

	@AfterAll
	static void tearDown() {
		snmp.snmpSettings.remove(stub);
		snmp.setSupplyMaxIncrease(maxIncrease);
	}

	static void parts(String lines) throws Exception {
		// Writes the whole file, so each call replaces every earlier mapping.
		Files.writeString(new File(h.getConfigHandler().getSystemConfig().getDefinitionsPath(), "parts.properties").toPath(), lines);
	}

	/** The agent's own printer at ip, added by a scan when missing. */
	static NetworkDevice printer(String ip) throws Exception {
		// Only the agent's own printers count, those with thinAgentId null, so thin agent devices
		// at the same IP are ignored.
		for (NetworkDevice d : dh.getPrintDevices())
			if (ip.equals(d.ipAddress) && d.thinAgentId == null && d.isPrinter())
				return d;
		// If no printer is found, one is added through a scan, and the test asserts result code 0
		// with the scan message as the failure text.
		ScanResult r = dh.addThinAgentDevice(ip, false, null);
		assertEquals(0, r.resultCode, r.message);
		return dh.getDeviceById(r.deviceId);
	}

	static NetworkDevice device(String ip, DeviceTypes type) throws Exception {
		// The device is added directly without a scan and carries only its IP, its type and the
		// stub's snmpConfigId.
		NetworkDevice d = new NetworkDevice();
		d.ipAddress = ip;
		d.deviceType = type.getValue();
		d.snmpConfigId = stub.snmpConfigId;
		dh.addDevice(d);
		return d;
	}

	static void removeAt(String ip) throws Exception {
		// Deletes every own device at the IP, so a later add performs a fresh scan instead of
		// finding an existing device.
		for (NetworkDevice d : dh.getPrintDevices())
			if (ip.equals(d.ipAddress) && d.thinAgentId == null)
				dh.deleteDevice(d, "test");
	}

	static String run(CommandEnum c, NetworkDevice d, String tonerId) throws Exception {
		// A null device passes a null deviceId, as ReasignParts needs.
		return h.getCommandHandler().runCmd(c, d == null ? null : d.deviceId, tonerId, "", false);
	}

	static String failing(CommandEnum c, NetworkDevice d, String tonerId) {
		// Returns the message of the exception the command throws and fails the test if the
		// command returns normally.
		return assertThrows(Exception.class, () -> run(c, d, tonerId)).getMessage();
	}

	@SuppressWarnings("unchecked")
	static <T> JSONResult<T> json(String method, String path, String body, Class<T> type) throws Exception {
		// Parses the response body as a JSONResult whose data list holds elements of the given
		// type.
		return JSONMapper.fromJSON(AgentFixture.http(method, path, body), JSONResult.class, type);
	}

	static String enc(String s) {
		// Encodes filter and sort JSON and file paths for use in query strings.
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	static boolean inStore(String deviceId) throws Exception {
		// Checks the persisted store, not the in-memory list, for the device id.
		return h.getStoreHandler().loadDevices(AgentFixture.agentId).stream().anyMatch(d -> d.deviceId.equals(deviceId));
	}

	@Test
	void addDeviceScansThePrinter() throws Exception {
		removeAt("127.0.0.2");
		JSONResult<ScanResult> r = json("POST", "/devices/addDevice?deviceIp=127.0.0.2", null, ScanResult.class);
		assertEquals(0, r.data.get(0).resultCode);
		NetworkDevice d = dh.getDeviceById(r.data.get(0).deviceId);
		assertEquals("ColorJet 9", d.model);
		assertEquals("SN-P2-0002", d.serialNumber);
		assertEquals("00:11:22:33:44:02", d.macAddress);
		assertEquals(67890, d.printDevice.totalCounter);
		assertEquals(3, d.printDevice.toners.size());
		assertEquals(75, d.printDevice.toners.getById("1").level);
		assertEquals(2, d.printDevice.trays.size());
		assertTrue(inStore(d.deviceId));

		r = json("POST", "/devices/addDevice?deviceIp=127.0.0.3", null, ScanResult.class);
		assertEquals(ScanResult.NOT_REACHABLE, r.data.get(0).resultCode);
		r = json("POST", "/devices/addDevice?deviceIp=0.0.0.0", null, ScanResult.class);
		assertFalse(r.success);
		assertTrue(r.message.contains("Invalid Parameter deviceIp"), r.message);
	}

	@Test
	void addDeviceByInfoShortSkipsBadEntries() throws Exception {
		JSONResult<DeviceInfoShort> r = json("POST", "/devices/addDeviceByInfoShort",
				"{\"data\":[{\"ipAddress\":\"127.0.0.5\"},{\"ipAddress\":\"\"}]}", DeviceInfoShort.class);
		// Of the two entries, only the one with an address is added, and the empty ipAddress is
		// dropped without failing the call.
		assertEquals(1, r.data.size());
		assertEquals("127.0.0.5", dh.getDeviceById(r.data.get(0).deviceId).ipAddress);
		dh.deleteDevice(dh.getDeviceById(r.data.get(0).deviceId), "test");
	}

	@Test
	void importDeviceListAddsBoth() throws Exception {
		removeAt("127.0.0.1");
		removeAt("127.0.0.2");
		// The request is built by hand because the body is multipart: one fileUpload part named
		// printers.csv with one IP per line.
		HttpURLConnection c = (HttpURLConnection) new URL(
				"http://127.0.0.1:" + AgentFixture.startWeb() + "/rest/thinagent/devices/importDeviceList").openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes()));
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
		c.getOutputStream().write(("--XyZ\r\nContent-Disposition: form-data; name=\"fileUpload\"; filename=\"printers.csv\"\r\n"
				+ "Content-Type: text/csv\r\n\r\n127.0.0.1\r\n127.0.0.2\r\n\r\n--XyZ--\r\n").getBytes(StandardCharsets.UTF_8));
		JSONResult<ScanResult> r = JSONMapper.fromJSON(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8),
				JSONResult.class, ScanResult.class);
		assertEquals("printers.csv", r.fileName);
		assertEquals(0, r.data.get(0).resultCode);
		// A count of 2 means both lines were added as devices.
		assertEquals(2, r.data.get(0).count);
		// printer finds the newly imported device, so no second scan happens.
		assertEquals("SN-P1-0001", printer("127.0.0.1").serialNumber);
	}

	@Test
	void printDevicesPaging() throws Exception {
		printer("127.0.0.1");
		printer("127.0.0.2");
		NetworkDevice other = device("127.0.0.6", DeviceTypes.Other);
		// Own devices are counted now, since other tests may have left devices behind.
		int own = (int) dh.getPrintDevices().stream().filter(d -> d.thinAgentId == null).count();
		String p = "/devices/printDevicesPaging";
		assertEquals(own, json("GET", p, null, NetworkDevice.class).total);
		// managed=true must return only managed devices, and managed=false must include the device
		// of type Other just added.
		assertTrue(json("GET", p + "?managed=true", null, NetworkDevice.class).data.stream().allMatch(d -> d.managed));
		List<NetworkDevice> un = json("GET", p + "?managed=false", null, NetworkDevice.class).data;
		assertTrue(un.stream().anyMatch(d -> d.deviceId.equals(other.deviceId)) && un.stream().noneMatch(d -> d.managed));
		// The model filter "colorjet" matches ColorJet 9 regardless of case, giving the single
		// device at 127.0.0.2.
		JSONResult<NetworkDevice> f = json("GET", p + "?filters=" + enc("[{\"property\":\"model\",\"value\":\"colorjet\"}]"), null,
				NetworkDevice.class);
		assertEquals(1, f.total);
		assertEquals("127.0.0.2", f.data.get(0).ipAddress);
		// A start past the end returns an empty page but keeps total at 1 and success true.
		f = json("GET", p + "?start=25&limit=25&filters=" + enc("[{\"property\":\"model\",\"value\":\"colorjet\"}]"), null, NetworkDevice.class);
		assertTrue(f.success && f.data.isEmpty() && f.total == 1, f.message);
		// Sorted descending by IP with limit 1, the only row must be the highest IP in
		// case-insensitive string order, while total still counts all own devices.
		JSONResult<NetworkDevice> s = json("GET", p + "?start=0&limit=1&sorts="
				+ enc("[{\"property\":\"ipAddress\",\"direction\":\"DESC\"}]"), null, NetworkDevice.class);
		assertEquals(own, s.total);
		assertEquals(1, s.data.size());
		assertEquals(dh.getPrintDevices().stream().filter(d -> d.thinAgentId == null).map(d -> d.ipAddress)
				.max(String::compareToIgnoreCase).get(), s.data.get(0).ipAddress);
		dh.deleteDevice(other, "test");
	}

	@Test
	void exportDeviceList() throws Exception {
		printer("127.0.0.1");
		printer("127.0.0.2");
		int own = (int) dh.getPrintDevices().stream().filter(d -> d.thinAgentId == null).count();
		JSONResult<Object> r = json("GET", "/devices/exportDeviceList?format=csv", null, Object.class);
		assertTrue(r.success && r.fileName.endsWith(".csv"), r.message);
		List<String> lines = Files.readAllLines(new File(r.fileName).toPath());
		// The export has one header line plus one line per own device.
		assertEquals(own + 1, lines.size());
		assertTrue(lines.get(0).startsWith("IP address;"));
		// Columns are separated by semicolons, and the line with the printer2 serial must end with
		// the value none.
		assertTrue(lines.stream().anyMatch(l -> l.contains("SN-P2-0002") && l.endsWith(";none")));
		r = json("GET", "/devices/exportDeviceList?format=excel", null, Object.class);
		// The Excel export must have the same row count, header included.
		try (XSSFWorkbook wb = new XSSFWorkbook(new FileInputStream(r.fileName))) {
			assertEquals(own + 1, wb.getSheetAt(0).getPhysicalNumberOfRows());
		}
	}

	@Test
	void editAndDeleteDevice() throws Exception {
		NetworkDevice d = device("127.0.0.7", DeviceTypes.Other);
		// A JSON round trip gives a separate copy to edit, so d keeps its old location fields.
		NetworkDevice edit = JSONMapper.fromJSON(JSONMapper.toJSON(d), NetworkDevice.class);
		edit.building = "B1";
		edit.floor = "2";
		edit.room = "201";
		String body = "{\"data\":[" + JSONMapper.toJSON(edit) + "]}";
		JSONResult<NetworkDevice> r = json("PUT", "/devices/printDevices", body, NetworkDevice.class);
		// The server builds location from building, floor and room, here as "B1 / 2 / 201", in
		// memory and in the store.
		assertEquals("B1 / 2 / 201", r.data.get(0).location);
		assertTrue(h.getStoreHandler().loadDevices(AgentFixture.agentId).stream()
				.anyMatch(x -> x.deviceId.equals(d.deviceId) && "B1 / 2 / 201".equals(x.location)));
		// The same body deletes the device, which must then be gone from both memory and the
		// store.
		json("DELETE", "/devices/printDevices", body, NetworkDevice.class);
		assertNull(dh.getDeviceById(d.deviceId));
		assertFalse(inStore(d.deviceId));
	}

	@Test
	void walks() throws Exception {
		File walks = new File(h.getConfigHandler().getSystemConfig().getWalksPath());
		// Walk files are counted so each walk can be seen to add exactly one file.
		int before = walks.list().length;
		assertEquals("success", json("GET", "/definition/doWalk?deviceId=" + printer("127.0.0.1").deviceId, null, Object.class).message);
		assertEquals(before + 1, walks.list().length);
		JSONResult<Object> r = json("GET", "/definition/doWalk?hostIp=127.0.0.2", null, Object.class);
		String walk = Files.readString(new File(r.fileName).toPath());
		assertTrue(new File(r.fileName).getName().startsWith("walk_127.0.0.2_"));
		// The walk file writes each entry as "OID = value", and this OID of the stub carries the
		// serial.
		assertTrue(walk.contains("1.3.6.1.2.1.43.5.1.1.17.1 = SN-P2-0002"), walk);
		// getWalk must return the same content for the full path and for the bare file name.
		assertEquals(walk, AgentFixture.http("GET", "/definition/getWalk?walkFile=" + enc(r.fileName), null));
		assertEquals(walk, AgentFixture.http("GET", "/definition/getWalk?walkFile=" + enc(new File(r.fileName).getName()), null));
		// An unresolvable host name yields success false with an Unknown host message.
		r = json("GET", "/definition/doWalk?hostIp=" + enc("no such printer"), null, Object.class);
		assertFalse(r.success);
		assertTrue(r.message.contains("Unknown host: no such printer"), r.message);
		assertEquals("success", run(CommandEnum.DoDeviceWalk, printer("127.0.0.2"), ""));
		// before + 3 counts the deviceId walk, the hostIp walk and the DoDeviceWalk command, one
		// file each.
		assertEquals(before + 3, walks.list().length);
		NetworkDevice gone = device("127.0.0.8", DeviceTypes.Other);
		// A device with no stub must fail with a message that starts with the localized
		// deviceNotReachable text.
		assertTrue(failing(CommandEnum.DoDeviceWalk, gone, "").startsWith(ThreadLocalizer.getRestLocalizer().deviceNotReachable));
		dh.deleteDevice(gone, "test");
	}

	@Test
	void orderSupply() throws Exception {
		NetworkDevice d = printer("127.0.0.1");
		Toner t = d.printDevice.toners.getById("1");
		// clearLastOrder(true) is called before ordering so the first OrderSupply of this test
		// succeeds.
		t.clearLastOrder(true);
		int queued = QueueManager.getInstance().getNotificationQueue().size();
		assertEquals("success", run(CommandEnum.OrderSupply, d, "1"));
		assertTrue(t.isTonerOrdered);
		assertEquals("P1-BLK", t.partNumber);
		// After the order, the toner holds part P1-BLK from parts.properties and level 80.
		assertEquals(80, t.level);
		assertTrue(QueueManager.getInstance().getNotificationQueue().stream()
				.anyMatch(n -> n.subject != null && n.subject.contains("Supply order: P1-BLK")));
		// Exactly one notification is queued for the order.
		assertEquals(queued + 1, QueueManager.getInstance().getNotificationQueue().size());
		// A second order while one is pending fails with supplyAllreadyOrdered; after
		// CancelSupplyOrder, and later after ResetSupplyOrder, ordering succeeds again.
		assertEquals(ThreadLocalizer.getRestLocalizer().supplyAllreadyOrdered, failing(CommandEnum.OrderSupply, d, "1"));
		run(CommandEnum.CancelSupplyOrder, d, "1");
		assertEquals("success", run(CommandEnum.OrderSupply, d, "1"));
		run(CommandEnum.ResetSupplyOrder, d, "1");
		assertFalse(t.isTonerOrdered);
		assertEquals("success", run(CommandEnum.OrderSupply, d, "1"));
		// The final reset leaves the toner unordered for later tests.
		run(CommandEnum.ResetSupplyOrder, d, "1");
	}

	@Test
	void changeSupplyAndReset() throws Exception {
		NetworkDevice d = printer("127.0.0.2");
		assertEquals("success", run(CommandEnum.ChangeSupply, d, "2"));
		Toner t = d.printDevice.toners.getById("2");
		// ChangeSupply must set a change date and queue a "Supply changed" notification, and
		// ResetSupplyChange clears the date again.
		assertNotNull(t.changeDate);
		assertTrue(QueueManager.getInstance().getNotificationQueue().stream()
				.anyMatch(n -> n.subject != null && n.subject.contains("Supply changed: Magenta Toner")));
		assertEquals("success", run(CommandEnum.ResetSupplyChange, d, "2"));
		assertNull(t.changeDate);
	}

	@Test
	void acceptIncreasedLevelOverSnmp() throws Exception {
		NetworkDevice d = printer("127.0.0.2");
		Toner t = d.printDevice.toners.getById("1");
		// The level is set to 10 with a fresh check date, while the stub reports 75, a rise of 65
		// above the maximum of 10.
		t.level = 10;
		t.levelCheckDate = new Timestamp(System.currentTimeMillis());
		SnmpRequest req = SnmpCore.getInstance().getNewValidatedRequest(d, d.getSnmpSetting());
		// Toner levels are read straight through SnmpCore; the rise is flagged, and the level
		// stays 10 until AcceptIncLevels takes over 75.
		SnmpCore.getInstance().getDeviceTonersLevels(d, req, null, false, true);
		// Closes the SNMP session of the request taken above.
		req.closeSession();
		assertTrue(t.levelInconsistent);
		assertEquals(10, t.level);
		assertEquals("success", run(CommandEnum.AcceptIncLevels, d, "1"));
		assertFalse(t.levelInconsistent);
		assertEquals(75, t.level);
	}

	@Test
	void acceptIncreasedLevelOverLocalAgent() throws Exception {
		File data = File.createTempFile("usbprinter", ".properties");
		// The LocalAgent serves this properties data: a total counter of 4321 and one supply at
		// level 40.
		Files.writeString(data.toPath(), "totalCounter=4321\nsupply.1.description=Black Cartridge\nsupply.1.level=40\n");
		// Port 0 picks a free port, and localAgentPort is pointed at it so the SCLocalAgent device
		// is read from this server.
		LocalAgent agent = LocalAgent.start("127.0.0.1", 0, data);
		h.getConfigHandler().getSystemConfig().localAgentPort = agent.getPort();
		try {
			NetworkDevice d = device("127.0.0.1", DeviceTypes.SCLocalAgent);
			assertEquals("success", run(CommandEnum.UpdateDevice, d, ""));
			assertEquals(4321, d.printDevice.totalCounter);
			Toner t = d.printDevice.toners.getById("1");
			assertEquals(40, t.level);
			t.level = 10;
			// With the level lowered to 10, the next update reads 40, a rise of 30 over the
			// maximum of 10, so it is flagged instead of applied.
			assertEquals("success", run(CommandEnum.UpdateDevice, d, ""));
			assertTrue(t.levelInconsistent);
			assertEquals(10, t.level);
			assertEquals("success", run(CommandEnum.AcceptIncLevels, d, "1"));
			assertEquals(40, t.level);
			dh.deleteDevice(d, "test");
		} finally {
			// Stops the LocalAgent even when an assertion fails.
			agent.stop();
		}
	}

	@Test
	void updateDevice() throws Exception {
		NetworkDevice p = printer("127.0.0.1");
		for (CommandEnum c : new CommandEnum[] { CommandEnum.UpdateDevice, CommandEnum.UpdateDeviceFull }) {
			// The scanned printer fails both update commands with noLicense, and with useLicense
			// false the message becomes licenseDeactivated; useLicense is set back to true after
			// each round.
			assertEquals(ThreadLocalizer.getRestLocalizer().noLicense, failing(c, p, ""));
			p.useLicense = false;
			assertEquals(ThreadLocalizer.getRestLocalizer().licenseDeactivated, failing(c, p, ""));
			p.useLicense = true;
		}

		NetworkDevice other = device("127.0.0.2", DeviceTypes.Other);
		// A device of type Other at the printer2 address is updated in full from the stub and
		// gains its model, and its serial reaches the store.
		assertEquals("success", run(CommandEnum.UpdateDeviceFull, other, ""));
		assertEquals("ColorJet 9", other.model);
		assertTrue(h.getStoreHandler().loadDevices(AgentFixture.agentId).stream()
				.anyMatch(x -> x.deviceId.equals(other.deviceId) && "SN-P2-0002".equals(x.serialNumber)));

		// A MAC that differs from the one the device reports makes UpdateDevice fail with
		// deviceMacInvalid.
		other.macAddress = "00:00:00:00:00:99";
		assertEquals(ThreadLocalizer.getRestLocalizer().deviceMacInvalid, failing(CommandEnum.UpdateDevice, other, ""));
		dh.deleteDevice(other, "test");

		NetworkDevice gone = device("127.0.0.3", DeviceTypes.Other);
		Exception e = assertThrows(Exception.class, () -> run(CommandEnum.UpdateDevice, gone, ""));
		// The failure comes wrapped: its cause carries deviceNotReachable, and that cause's cause
		// is the timeout raised when no SNMP response arrives.
		assertEquals(ThreadLocalizer.getRestLocalizer().deviceNotReachable, e.getCause().getMessage());
		assertTrue(e.getCause().getCause().getMessage().contains("timeout"), e.getCause().getCause().toString());
		dh.deleteDevice(gone, "test");
	}

	@Test
	void reasignPartsAndUnknownCommand() throws Exception {
		NetworkDevice d = printer("127.0.0.2");
		// Adds a ColorJet 9 Cyan Toner mapping, after which ReasignParts must set the part of the
		// printer2 stub's toner 1 to C9-CYN.
		parts("LaserPro 400|Black Toner=P1-BLK\nColorJet 9|Cyan Toner=C9-CYN\n");
		assertEquals("success", run(CommandEnum.ReasignParts, null, ""));
		assertEquals("C9-CYN", d.printDevice.toners.getById("1").partNumber);
		// CommandEnum.Unknown returns the text "invalid command" instead of throwing.
		assertEquals("invalid command", run(CommandEnum.Unknown, d, ""));
	}
}
