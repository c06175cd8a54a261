/*
 * Covers the agent's maintenance tasks: scheduled backup, the garbage collector's file and
 * database cleaners, loading of supply plausibility settings, and agent, model and key updates
 * from a local SyncServer. Tests build back-dated files with make() and insert rows tagged 'gc' so
 * count() sees only their own rows. Config they change is restored in finally blocks.
 */
package components;

import static components.core.interfaces.CommandEnum.*;
import static org.junit.jupiter.api.Assertions.*;

import components.agent.backend.AgentBackendService;
import components.agent.interfaces.*;
import components.agent.manager.AgentManager;
import components.agent.schedulers.tasks.*;
import components.base.utils.PathUtils;
import components.common.objectchanges.ObjectChanges;
import components.core.configuration.*;
import components.core.device.*;
import components.core.interfaces.*;
import components.core.notifications.AgentNotificationBase;
import components.core.thinagent.*;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.*;

/** Backup, garbage collector, supply plausibility settings and updates. */
class MaintenanceTest {
	static IAgentHandlers h;
	static IConfigHandler cfg;
	static SystemConfig sys;
	static String id = AgentFixture.agentId;

	@BeforeAll
	static void init() throws Exception {
		h = AgentFixture.start();
		cfg = h.getConfigHandler();
		sys = cfg.getSystemConfig();
	}

	static Timestamp ago(double days) {
		// Days may be fractional: 2.5 gives 216000000 ms before now.
		return new Timestamp(System.currentTimeMillis() - (long) (days * 86400000L));
	}

	/** File with text x (folder if name ends in "/"), modified days ago. */
	static File make(String dir, String name, double days, String... x) throws Exception {
		File f = new File(dir, name);
		f.getParentFile().mkdirs();
		if (name.endsWith("/"))
			f.mkdirs();
		else
			Files.writeString(f.toPath(), x.length > 0 ? x[0] : "");
		f.setLastModified(ago(days).getTime());
		return f;
	}

	static int count(String table, String col) throws Exception {
		// Counts only rows whose column equals 'gc', the tag every test row carries.
		return ((Number) h.getStoreHandler().getStore().query("select count(*) from " + table + " where " + col + " = 'gc'").get(0)[0]).intValue();
	}

	static String run(CommandEnum c) throws Exception {
		// Runs a command with every argument null.
		return h.getCommandHandler().runCmd(c, null, null, null, false);
	}

	@Test
	void autoBackup() throws Exception {
		make(sys.getThinAgentDataPath(), "tbak/x.xml", 0);
		File backups = new File(sys.getBackupPath());
		try {
			// Interval 0 writes no backup; the test expects the backup folder to exist and be
			// empty.
			cfg.getBackupConfig().backupInterval = 0;
			new AutoBackup(id).runTask();
			assertEquals(0, backups.list().length);
			cfg.getBackupConfig().backupInterval = 1;
			assertTrue(new AutoBackup(id).runTask());
			// One zip named backup_ plus digits, holding config, thin agent data and an SQL dump
			// with the COUNTERS table.
			File[] zips = backups.listFiles((d, n) -> n.matches("backup_[0-9_]+\\.zip"));
			assertEquals(1, zips.length);
			try (ZipFile z = new ZipFile(zips[0])) {
				List<String> names = z.stream().map(e -> e.getName()).toList();
				assertTrue(names.containsAll(List.of("config/SystemConfig.xml", "thinagents/tbak/x.xml")));
				assertTrue(new String(z.getInputStream(z.getEntry("agent.sql")).readAllBytes()).contains("\"COUNTERS\""));
			}
			// The temporary backupdata files are removed after the zip is built.
			assertEquals(0, new File(sys.getTempPath()).list((d, n) -> n.startsWith("backupdata")).length);
		} finally {
			cfg.getBackupConfig().backupInterval = 0;
			PathUtils.delete(sys.getThinAgentDataPath() + "/tbak", true);
		}
	}

	@Test
	void garbageCollectorFiles() throws Exception {
		String logs = sys.getLogFilesPath(), lists = sys.getDeviceListsPath(), base = sys.getBaseDataPath();
		// Expected to go: 40-day scan and log files, lock and numbered snmplog files of any age, a
		// 20-day scService log and 40-day db, config and agents folders.
		File[] gone = { make(lists, "netscan_1.xml", 40), make(logs, "scanlog_1.txt", 40), make(logs, "agent.0.12.lck", 0), make(logs, "snmplog.0.3", 0),
				make(logs, "scService_1.log", 20), make(base, "db_1/", 40), make(base, "config_1/", 40), make(base, "agents_1/", 40) };
		// Expected to stay: the 20-day counterparts, plain snmplog, a 2-day scService log and a
		// 20-day db folder, so each age limit lies between these values.
		File[] kept = { make(lists, "netscan_2.xml", 20), make(logs, "scanlog_2.txt", 20), make(logs, "snmplog", 0), make(logs, "scService_2.log", 2),
				make(base, "db_2/", 20) };
		GarbageCollector gc = new GarbageCollector(id);
		gc.runCleaner("scanCleaner");
		// only the named cleaner ran
		assertFalse(gone[0].exists());
		// The scan cleaner removed only netscan_1.xml; the log and the db folder wait for their
		// own cleaners.
		assertTrue(gone[1].exists() && gone[5].exists());
		gc.runCleaner("logFileCleaner");
		gc.runCleaner("backupCleaner");
		for (File f : gone)
			assertFalse(f.exists(), f.getName());
		for (File f : kept)
			assertTrue(f.exists(), f.getName());
		// devicelists/ as a file: scanCleaner fails, backupCleaner still runs
		File moved = new File(lists + ".moved"), old = make(base, "agents_9/", 40);
		assertTrue(new File(lists).renameTo(moved));
		try {
			new File(lists).createNewFile();
			// runTask still returns true, and the backup cleaner still removes agents_9 after the
			// scan cleaner fails on the file.
			assertTrue(gc.runTask());
			assertFalse(old.exists());
		} finally {
			new File(lists).delete();
			moved.renameTo(new File(lists));
		}
	}

	@Test
	void garbageCollectorDatabase() throws Exception {
		IStore st = h.getStoreHandler().getStore();
		// Each table gets one row older than the history window by two days and one from
		// yesterday; exactly one per table should remain.
		for (Timestamp t : new Timestamp[] { ago(sys.getHistoryDays() + 2), ago(1) }) {
			st.execUpdate("insert into counters values('gc', ?, 1)", t);
			st.execUpdate("insert into tonerlevels values('gc', 't', ?, 1)", t);
			st.execUpdate("insert into alerts values('gc', ?, 'a')", t);
		}
		// One object change at 40 days and one at 20; only one remains afterwards.
		st.execUpdate("insert into objectchanges values('gc', 'o', ?), ('gc', 'o', ?)", ago(40), ago(20));
		for (String nid : new String[] { "gcOld", "gcNew" }) {
			AgentNotificationBase n = new AgentNotificationBase();
			n.notificationId = nid;
			n.agentId = id;
			n.isSend = true;
			// gcOld is two days past the keep period, gcNew two days inside it.
			n.sentDate = ago(cfg.getNotificationConfig().getKeepNotificationsDays() + (nid.equals("gcOld") ? 2 : -2));
			h.getStoreHandler().persistNotification(n);
		}
		// thin agent changes: up to the last sync
		ThinAgentClient cl = new ThinAgentClient();
		cl.configData = new ThinAgentConfigData();
		ObjectChanges ch = cl.configData.changedItems;
		ch.add("beforeSync", ago(5), true);
		ch.add("afterSync", ago(2.5), true);
		cl.downSyncTimestamp = ago(1);
		Timestamp lastSync = cfg.getTasksRunned().getLastSync();
		boolean booked = cfg.getAgentConfig().isThinAgentServiceBooked();
		// Last sync three days ago: the change from five days back is older and cleared, the one
		// from 2.5 days back is newer and kept.
		cfg.getTasksRunned().setLastSync(ago(3));
		cfg.getAgentConfig().thinAgentServiceBooked = true;
		h.getThinAgentClients().getClients().add(cl);
		try {
			GarbageCollector gc = new GarbageCollector(id);
			for (String c : new String[] { "historyCleaner", "changesCleaner", "notificationsCleaner" })
				gc.runCleaner(c);
			for (String t : new String[] { "counters", "tonerlevels", "alerts" })
				assertEquals(1, count(t, "deviceId"), t);
			assertEquals(1, count("objectchanges", "agentId"));
			assertTrue(!ch.isChanged("beforeSync", null) && ch.isChanged("afterSync", null));
			List<String> sent = h.getStoreHandler().getSendNotifications().stream().map(n -> n.notificationId).toList();
			assertTrue(sent.contains("gcNew") && !sent.contains("gcOld"));
		} finally {
			h.getThinAgentClients().getClients().remove(cl);
			cfg.getAgentConfig().thinAgentServiceBooked = booked;
			cfg.getTasksRunned().setLastSync(lastSync);
			h.getStoreHandler().deleteNotification("gcNew");
		}
	}

	@Test
	void supplyPlausiSettings() throws Exception {
		String path = sys.getConfigPath(), xml = "<SupplyPlausiSettings><version>%d</version><supplyMaxIncrease>7</supplyMaxIncrease></SupplyPlausiSettings>";
		File f = new File(path, "SupplyPlausiSettings.xml");
		SnmpConfig s = cfg.getSnmpConfig();
		try {
			make(path, f.getName(), 0, String.format(xml, 0));
			AgentBackendService.loadSupplyPlausiSettings(cfg);
			// The file sets only supplyMaxIncrease to 7; every other field keeps the value shown
			// at its index.
			assertArrayEquals(new int[] { 2, 5, 60, 40, 30, 7, 20, 100, 900 }, new int[] { s.keepSupplyAlertRounds, s.keepWasteAlertRounds, s.supplyChangeCeiling,
					s.supplyChangeIncrease, s.supplyChangeMinLevel, s.supplyMaxIncrease, s.supplyMaxDecrease, s.supplyMaxDecreasePages, s.levelMinus3MinPages });
			// current version: left alone; older stored version: rewritten in full
			assertEquals(String.format(xml, 0), Files.readString(f.toPath()));
			make(path, f.getName(), 0, String.format(xml, -1));
			AgentBackendService.loadSupplyPlausiSettings(cfg);
			String now = Files.readString(f.toPath());
			assertTrue(now.contains("<version>0</version>") && now.contains("<keepWasteAlertRounds>5<") && now.contains("<supplyMaxIncrease>7<"), now);
		} finally {
			f.delete();
			new File(f + ".bak").delete();
			// Reloads without the file so later tests see the default values again.
			AgentBackendService.loadSupplyPlausiSettings(cfg);
		}
	}

	@Test
	void updates() throws Exception {
		File srv = Files.createTempDirectory("updates").toFile(), upd = new File(sys.getUpdatePath());
		String pk = srv + "/packages";
		SyncConfig sc = cfg.getSyncConfig();
		String url = sc.syncServerURL;
		int port = sc.syncServerPort;
		try (ServerSocket s = new ServerSocket(0)) {
			// Port 0 picks a free port, which is released again for the server to bind.
			sc.syncServerPort = s.getLocalPort();
		}
		SyncServer server = SyncServer.start(sc.syncServerPort, srv, false);
		sc.syncServerURL = "http://127.0.0.1";
		NetworkDevice d = new NetworkDevice();
		d.deviceId = "maint1";
		d.model = "MX 1";
		d.serialNumber = "SN-M1";
		Toner t = new Toner();
		t.tonerDescription = "Black Toner";
		d.printDevice.toners.add(t);
		// Model MX 1 with a Black Toner is what the model file below maps to a part number.
		h.getDeviceHandler().storeThinAgentDevice(d);
		try {
			// running: agent 1.0.0, JRE 17, no model
			make(pk, "agent_1.0.0.jar", 0);
			make(pk, "jre_1.8.0.zip", 0);
			assertEquals("no update", run(AgentUpdate));
			assertEquals("no update", run(ModelUpdate));
			make(pk, "jre_99.0.zip", 0);
			assertEquals("success", run(AgentUpdate));
			// Only the JRE package newer than the running one is fetched; agent 1.0.0 and JRE
			// 1.8.0 were not.
			assertTrue(new File(upd, "jre_99.0.zip").isFile());
			make(pk, "agent_1.2.0.jar", 0);
			assertEquals("success", run(AgentUpdate));
			assertTrue(new File(upd, "agent_1.2.0.jar").isFile());
			// A line "model|toner=part" maps MX 1's Black Toner to PN-M2; a second ModelUpdate
			// finds nothing newer.
			make(pk, "model_2.properties", 0, "MX 1|Black Toner=PN-M2\n");
			assertEquals("success", run(ModelUpdate));
			assertEquals("no update", run(ModelUpdate));
			run(ReasignParts);
			assertEquals("PN-M2", t.partNumber);
			// licence service refuses: no key, no licence
			assertEquals("no update", run(KeyUpdate));
			AgentManager.getInstance().getLicenseHandler(id).checkKeys();
			assertFalse(new File(sys.getConfigPath(), "keys").exists());
			assertTrue(h.getDeviceHandler().getPrintDevices().stream().noneMatch(x -> x.hasLicense));
		} finally {
			server.stop();
			sc.syncServerURL = url;
			sc.syncServerPort = port;
			h.getDeviceHandler().deleteDevice(d, "test");
			PathUtils.delete(upd.getPath(), true);
			PathUtils.delete(sys.getDefinitionsPath(), true);
		}
	}
}
