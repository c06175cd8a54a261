/*
 * Exercises the agent's outgoing and incoming mail queues, HTTP and HTTPS sync pushes, remote
 * commands, update downloads and notification tasks, all against servers on loopback. setUp starts
 * the agent through AgentFixture once and brings up SMTP and IMAP servers through GreenMail on
 * free ports. It points the agent's SMTP config at them and writes a contacts file for recipient
 * group 1. It also makes a self-signed certificate, imports it into the agent's CA store and
 * starts a plain and a TLS SyncServer over one directory. Tests share the queue singleton, the
 * config objects and that directory, so most tests set the sync mode themselves and remove any
 * notification they leave queued.
 */
package components;

import static components.core.interfaces.CommandEnum.*;
import static org.junit.jupiter.api.Assertions.*;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import components.agent.amq.AmqManager;
import components.agent.handler.ContactHandler;
import components.agent.interfaces.*;
import components.agent.manager.QueueManager;
import components.agent.schedulers.*;
import components.agent.schedulers.tasks.*;
import components.base.utils.PathUtils;
import components.base.utils.RuntimeUtils;
import components.common.notifications.NotificationBase;
import components.common.rabbitmq.AmqConfig;
import components.core.configuration.*;
import components.core.device.*;
import components.core.interfaces.*;
import components.core.manager.LockManager;

import jakarta.mail.*;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.*;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.*;

/** Mail queues, sync and notifications with GreenMail and the SyncServer stand-in on loopback. */
public class MailSyncTest {
	static IAgentHandlers h;
	static IDeviceHandler dh;
	static QueueManager q = QueueManager.getInstance();
	static IConfigHandler c;
	static SyncConfig sc;
	static String id = AgentFixture.agentId;
	static GreenMail mail;
	/**
	 * Both servers serve srv; the tests read what the agent sent from srv/<agentId> through
	 * agentDir.
	 */
	static SyncServer http, https;
	static int httpPort, httpsPort, smtpPort, imapPort;
	static File srv;
	static final String TO = "boss@c.test";

	@BeforeAll
	static void setUp() throws Exception {
		h = AgentFixture.start();
		c = h.getConfigHandler();
		dh = h.getDeviceHandler();
		sc = c.getSyncConfig();
		// Each port is stored in its static as it is chosen, because the IMAP port is needed again
		// when the incoming mail test configures the store.
		mail = new GreenMail(new ServerSetup[] { new ServerSetup(smtpPort = freePort(), "127.0.0.1", "smtp"),
				new ServerSetup(imapPort = freePort(), "127.0.0.1", "imap") });
		mail.start();
		mail.setUser("box@a.test", "box", "pw");
		c.getSmtpConfig().smtpServer = "127.0.0.1";
		c.getSmtpConfig().smtpPort = smtpPort;
		c.getSmtpConfig().smtpFrom = "agent@a.test";
		// Group 1 has two recipients for trayLevel and supplyOrder, and load() rereads the file so
		// a note to group "1" expands to two mails: toGroup gives 2 plus toDirect 1, the 3
		// asserted in the first test.
		Files.writeString(new File(c.getSystemConfig().getConfigPath(), "contacts.xml").toPath(), "<Contacts><recipientGroups><recipientGroupId>1"
				+ "</recipientGroupId><notificationTypes>trayLevel,supplyOrder</notificationTypes><recipients>s@d.test</recipients>"
				+ "<recipients>t@d.test</recipients></recipientGroups></Contacts>");
		((ContactHandler) h.getContactHandler()).load();
		srv = Files.createTempDirectory("syncserver").toFile();
		String p12 = srv + "/server.p12", ca = c.getSystemConfig().getCertPath() + "/agentCA.p12";
		// Deleting the agent CA store first means the import below creates it afresh, holding only
		// this server certificate.
		new File(ca).delete();
		keytool("-genkeypair -keyalg RSA -dname CN=localhost -ext SAN=ip:127.0.0.1 -storepass changeit -keystore " + p12);
		keytool("-exportcert -storepass changeit -file " + srv + "/server.cer -keystore " + p12);
		keytool("-importcert -noprompt -alias rootCa -file " + srv + "/server.cer -storepass KEYSTORE_PASSWORD -keystore " + ca);
		http = SyncServer.start(httpPort = freePort(), srv, false);
		https = SyncServer.start(httpsPort = freePort(), srv, true);
	}

	@AfterAll
	static void tearDown() {
		mail.stop();
		http.stop();
		https.stop();
		// Leaves sync switched off once the class is done.
		sc.syncMode = 0;
	}

	/**
	 * Arguments are split on single spaces, so no argument may contain a space; a nonzero keytool
	 * exit fails the setup.
	 */
	static void keytool(String args) throws Exception {
		List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/keytool"));
		cmd.addAll(Arrays.asList(args.split(" ")));
		assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
	}

	/**
	 * Binding port 0 lets the OS choose a free port; the socket closes again so a server can bind
	 * that number next.
	 */
	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/**
	 * Queues a notification whose body is the path of a text file; the subject "x-body" skips
	 * writing it, so that body file is missing. Attachments are file paths taken as given.
	 */
	static NotificationBase note(String group, String to, String subject, String... attachments) throws Exception {
		NotificationBase n = new NotificationBase();
		n.recipientGroupId = group;
		n.recipients = to;
		n.subject = subject;
		n.body = c.getSystemConfig().getTempPath() + "/" + subject + ".txt";
		if (!subject.equals("x-body"))
			Files.writeString(new File(n.body).toPath(), "Text of " + subject);
		n.attachments.addAll(List.of(attachments));
		q.addNotification(n, id);
		return n;
	}

	/**
	 * Yields "queued", "sent", both joined as "queuedsent", or "" by checking queue membership and
	 * the stored send records by notification id.
	 */
	static String state(NotificationBase n) throws Exception {
		return (q.getNotificationQueue().contains(n) ? "queued" : "")
				+ (h.getStoreHandler().getSendNotifications().stream().anyMatch(s -> s.notificationId.equals(n.notificationId)) ? "sent" : "");
	}

	/**
	 * Counts received mails by subject prefix, so "x-" covers every notification meant to be
	 * dropped.
	 */
	static long mails(String subject) throws Exception {
		long n = 0;
		for (Message m : mail.getReceivedMessages())
			n += m.getSubject().startsWith(subject) ? 1 : 0;
		return n;
	}

	/**
	 * Mode 3 gets an https URL, every other mode http; server-side mail and certificate checks are
	 * switched off, so callers turn them back on after this.
	 */
	static void sync(int mode, int port) {
		sc.syncMode = mode;
		sc.syncEnabled = sc.syncBidiEnabled = true;
		sc.syncServerURL = (mode == 3 ? "https" : "http") + "://127.0.0.1";
		sc.syncServerPort = port;
		sc.syncServerLoginName = id;
		sc.syncServerLoginPasswd = "pw";
		sc.serverSideMailHandling = sc.checkServerCert = false;
	}

	static File agentDir(String sub) {
		return new File(new File(srv, id), sub);
	}

	/** The newest pushed zip (names, syncdata.xml) has each text, or none when !has. */
	static void push(boolean has, String... texts) throws Exception {
		// Names are sorted so the last file is taken as the newest push; entry names and
		// syncdata.xml are joined into one string so both paths like logs/mail.log and XML text
		// can be matched.
		File[] f = agentDir("syncdata").listFiles();
		Arrays.sort(f);
		try (ZipFile z = new ZipFile(f[f.length - 1])) {
			String p = z.stream().map(e -> e.getName()).collect(Collectors.joining(",")) + new String(z.getInputStream(z.getEntry("syncdata.xml")).readAllBytes());
			for (String t : texts)
				assertEquals(has, p.contains(t), p);
		}
	}

	static int pushes() {
		// Zero before the first push, since the folder does not yet exist.
		return agentDir("syncdata").exists() ? agentDir("syncdata").list().length : 0;
	}

	static NetworkDevice device(String ip) throws Exception {
		NetworkDevice d = new NetworkDevice();
		d.ipAddress = ip;
		// 4711 is a marker the sync test looks for in the pushed XML.
		d.printDevice.totalCounter = 4711;
		d.printDevice.counterCheckDate = new Timestamp(System.currentTimeMillis());
		dh.addDevice(d);
		return d;
	}

	/**
	 * Polls up to 100 times at 100 ms, about ten seconds, and returns quietly on timeout so the
	 * following assert reports the failure.
	 */
	static void waitFor(BooleanSupplier done) throws Exception {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++)
			Thread.sleep(100);
	}

	/** The text of a queued notification whose subject contains each part. */
	static String queuedText(String... parts) throws Exception {
		// Throws if no queued notification matches, since findFirst().get() needs a result.
		return Files.readString(new File(q.getNotificationQueue().stream().filter(n -> Arrays.stream(parts).allMatch(n.subject::contains)).findFirst().get().body).toPath());
	}

	static String run(CommandEnum cmd, String... a) throws Exception {
		// Pads with nulls to three arguments, so run(cmd) passes null for every argument.
		a = Arrays.copyOf(a, 3);
		return h.getCommandHandler().runCmd(cmd, a[0], a[1], a[2], false);
	}

	@Test
	void mailOutQueueSendsBouncesAndWaits() throws Exception {
		sc.syncMode = 0;
		File att = new File(c.getSystemConfig().getTempPath(), "report.csv");
		Files.writeString(att.toPath(), "a;b");
		NotificationBase g = note("1", null, "toGroup"), d = note("0", TO, "toDirect", att.getPath());
		NotificationBase unknown = note("9", null, "x-group"), noBody = note("0", TO, "x-body");
		NotificationBase noAtt = note("0", TO, "x-att", "/none.pdf");
		NotificationBase none = note("0", null, "noRecipients"), old = note("0", "", "x-old");
		// Dated 15 days back with an empty recipient string.
		old.createDate = new Timestamp(System.currentTimeMillis() - 15 * 86400000L);
		assertTrue(new MailOutQueue(id).runTask());
		assertEquals(3, mails("toGroup") + mails("toDirect"));
		// The unknown group, the missing body, the missing attachment and the old one are all
		// recorded as sent, while the next assert shows none of them was mailed.
		for (NotificationBase n : List.of(g, d, unknown, noBody, noAtt, old))
			assertEquals("sent", state(n), n.subject);
		assertEquals(0, mails("x-"));
		// With no recipients at all the notification stays queued after one try.
		assertEquals("queued1", state(none) + none.tryCount);
		q.queueRemove(none);

		c.getSmtpConfig().smtpServer = "";
		// The warning counter is reset first so the single warning of this run can be counted
		// exactly.
		NotificationQueueHandler.mailOutQueueWarnings = 0;
		NotificationBase x = note("0", TO, "notConfigured");
		assertFalse(new MailOutQueue(id).runTask());
		// SMTP is restored before asserting so that a failing assert does not leave it blank for
		// later tests.
		c.getSmtpConfig().smtpServer = "127.0.0.1";
		assertEquals("queued", state(x));
		assertEquals(1, NotificationQueueHandler.mailOutQueueWarnings); // warned "SMTP not configured"
		q.queueRemove(x);
	}

	@Test
	void serverSideMailOverHttpAndHttps() throws Exception {
		sync(2, httpPort);
		sc.serverSideMailHandling = true;
		NotificationBase n = note("0", TO, "viaHttp");
		assertTrue(new MailOutQueue(id).runTask());
		assertEquals("sent", state(n));
		File dir = agentDir("notifications"), moved = new File(srv, "moved");
		// The server stored the notification as a file whose text includes the body content.
		String pushed = Files.readString(dir.listFiles()[0].toPath());
		assertTrue(pushed.contains("Text of viaHttp"), pushed);

		// A different password for the agent id makes the push fail, so the notification stays
		// queued.
		Files.writeString(new File(srv, "users.properties").toPath(), id + "=other");
		NotificationBase refused = note("0", TO, "refused403");
		new MailOutQueue(id).runTask();
		new File(srv, "users.properties").delete();
		// Swapping the notifications folder for a plain file makes the server unable to store,
		// which is the second failure case; the folder is moved back afterwards.
		dir.renameTo(moved);
		dir.createNewFile();
		NotificationBase failed = note("0", TO, "failed500");
		new MailOutQueue(id).runTask();
		dir.delete();
		moved.renameTo(dir);
		String url = sc.syncServerURL;
		sc.syncServerURL = "";
		NotificationBase noUrl = note("0", TO, "noServerUrl");
		new MailOutQueue(id).runTask();
		sc.syncServerURL = url;
		for (NotificationBase f : List.of(refused, failed, noUrl)) {
			assertEquals("queued", state(f), f.subject);
			q.queueRemove(f);
		}

		sync(3, httpsPort);
		sc.serverSideMailHandling = true;
		// Sent once without and once with certificate checking; the second relies on the
		// certificate imported in setUp.
		for (boolean check : new boolean[] { false, true }) {
			sc.checkServerCert = check;
			NotificationBase s = note("0", TO, "viaHttps" + check);
			new MailOutQueue(id).runTask();
			assertEquals("sent", state(s), s.subject);
		}
		// Three stored files: viaHttp plus the two HTTPS sends; the three failed notifications
		// added none.
		assertEquals(3, dir.list().length);
	}

	@Test
	void updatesOverHttps() throws Exception {
		sync(3, httpsPort);
		File pk = new File(srv, "packages"), upd = new File(c.getSystemConfig().getUpdatePath()), defs = new File(c.getSystemConfig().getDefinitionsPath());
		pk.mkdirs();
		// An empty jre_99.0.zip is enough to count as a newer JRE and be copied to the update
		// path.
		Files.writeString(new File(pk, "jre_99.0.zip").toPath(), "");
		Files.writeString(new File(pk, "model_2.properties").toPath(), "");
		try {
			assertEquals("success", run(AgentUpdate));
			assertTrue(new File(upd, "jre_99.0.zip").isFile());
			assertEquals("success", run(ModelUpdate));
			assertTrue(new File(defs, "parts.properties").isFile());
			assertEquals("no update", run(KeyUpdate));
			assertFalse(new File(c.getSystemConfig().getConfigPath(), "keys").exists());
		} finally {
			PathUtils.delete(pk.getPath(), true);
			PathUtils.delete(upd.getPath(), true);
			PathUtils.delete(defs.getPath(), true);
			sc.syncMode = 0;
		}
	}

	@Test
	void syncPushesRunsCommandsAndMails() throws Exception {
		c.getAgentConfig().thinAgentServiceBooked = true;
		RuntimeUtils.getInstance().skipAMQ = false;
		AmqConfig cfg = c.getAmqConfig();
		cfg.hostName = "127.0.0.1";
		// The AMQ singleton may already exist from an earlier test, so it is reinitialised with
		// this config instead of created twice.
		if (AmqManager.getInstance() == null)
			AmqManager.initInstance(c.getAgentConfig().getDealerNo(), id, cfg);
		else
			AmqManager.reinitInstance(cfg);
		ThinAgent thin = new ThinAgent(AmqManager.getInstance().getDealerNo(), id, "thinM").start(cfg);
		// Registering thinM lets the UpdateDevice command aimed at agentId thinM reach the thin
		// agent over AMQ, where it shows up in thin.received.
		h.getThinAgentClients().addClient("thinM");
		NetworkDevice dev = device("127.0.0.61");
		try {
			sync(2, httpPort);
			sc.syncIntervalEnabled = true;
			sc.syncAfterVBMCounterUpdate = false;
			if (DeviceTracking.trackDeviceCounterAndLevel == null)
				DeviceTracking.trackDeviceCounterAndLevel = new IntervalSync(id);
			int first = pushes();
			assertTrue(new IntervalSync(id).runTask());
			// The push can finish after runTask returns, so the test waits for a new file and for
			// the upstream lock to be released.
			waitFor(() -> pushes() > first && !LockManager.getInstance().isUpstreamTaskLocked());
			push(true, "<ipAddress>127.0.0.61</ipAddress>", "4711");
			Timestamp last = c.getTasksRunned().getLastSync();

			// The server's bidi reply asks for a full sync plus two commands; SyncNow then yields
			// two pushes, the newest holding the full sync, the device and logs.
			Files.writeString(new File(agentDir(""), "bidi.json").toPath(), "{\"fullSync\":true,\"commands\":[{\"remoteCmd\":\"SendLogFiles\"},"
					+ "{\"remoteCmd\":\"UpdateDevice\",\"deviceId\":\"thinDev\",\"agentId\":\"thinM\"}]}");
			int before = pushes();
			run(SyncNow);
			assertEquals(before + 2, pushes());
			push(true, "<fullSync>true", "127.0.0.61", "logs/");
			waitFor(() -> thin.received.stream().anyMatch(r -> r.remoteCommand != null));
			assertEquals("thinDev", thin.received.stream().filter(r -> r.remoteCommand != null).findFirst().get().remoteCommand.deviceId);
			// After handling, the reply file is consumed and both the full and the log sync
			// requests are cleared.
			assertFalse(new File(agentDir(""), "bidi.json").exists() || c.isFullSyncRequested() || c.isLogSyncRequested());
			assertTrue(c.getTasksRunned().getLastSync().after(last));

			// A plain sync right after omits the unchanged device, while Syncfull includes it
			// again.
			run(SyncNow);
			push(false, "127.0.0.61");
			run(Syncfull);
			push(true, "<fullSync>true", "127.0.0.61");

			// Mode 1 syncs by mail: SyncNow queues a mail to syncMailAddress, and MailOutQueue
			// sends it with the subject "AgentSync <id>".
			sync(1, 0);
			sc.syncMailAddress = "sync@d.test";
			run(SyncNow);
			new MailOutQueue(id).runTask();
			assertEquals(1, mails("AgentSync " + id));
		} finally {
			dh.deleteDevice(dev, "test");
			thin.stop();
			AmqManager.getInstance().closeConnection();
			RuntimeUtils.getInstance().skipAMQ = true;
			c.getAgentConfig().thinAgentServiceBooked = false;
			sc.syncMode = 0;
		}
	}

	@Test
	void mailInQueueAppliesSyncMails() throws Exception {
		sc.syncMode = 1;
		sc.storeHost = "127.0.0.1";
		sc.storePort = imapPort;
		sc.storeUser = "box";
		sc.storePassword = "pw";
		// Three mails: a valid command batch, a body that is not JSON, and a batch whose second
		// command is unknown.
		GreenMailUtil.sendTextEmail("box@a.test", TO, "Commands", "{\"commands\":[{\"remoteCmd\":\"SendLogFiles\"}]}", mail.getSmtp().getServerSetup());
		GreenMailUtil.sendTextEmail("box@a.test", TO, "Broken", "no sync data", mail.getSmtp().getServerSetup());
		GreenMailUtil.sendTextEmail("box@a.test", TO, "BadBatch", "{\"fullSync\":true,\"commands\":[{\"remoteCmd\":\"SendLogFiles\"},{\"remoteCmd\":\"Bogus\"}]}",
				mail.getSmtp().getServerSetup());
		c.setLogSyncRequested(false);
		c.setFullSyncRequested(false);
		assertTrue(new MailInQueue(id).runTask());
		assertTrue(c.isLogSyncRequested());
		// a bad batch is taken not at all: nothing of it waits or ran
		assertTrue(h.getCommandHandler().getRemoteCommands().isEmpty() && !c.isFullSyncRequested());
		c.setLogSyncRequested(false);
		c.setPushSyncRequested(false);
		// Every mail leaves INBOX for the handled folder, its subject prefixed with a bracketed
		// time, and failures further with "Failed:" and the error text.
		try (Store s = Session.getInstance(System.getProperties()).getStore("imap")) {
			s.connect("127.0.0.1", imapPort, "box", "pw");
			Folder handled = s.getFolder("handled");
			assertEquals(0, s.getFolder("INBOX").getMessageCount());
			handled.open(Folder.READ_ONLY);
			String subjects = "", time = "\\d\\d-\\d\\d-\\d{4} \\d\\d:\\d\\d\\] ";
			for (Message m : handled.getMessages())
				subjects += m.getSubject() + "\n";
			assertTrue(subjects.matches("(?s).*\\[" + time + "Commands\n.*"), subjects);
			assertTrue(subjects.matches("(?s).*\\[Failed: " + time + "\\[Unrecognized token 'no'[^\n]*\\] Broken\n.*"), subjects);
			assertTrue(subjects.matches("(?s).*\\[Failed: " + time + "\\[[^\n]*Bogus[^\n]*\\] BadBatch\n.*"), subjects);
		}
		sc.storeHost = "";
		// An empty store host makes the task fail with exactly one warning after resetting the
		// counter.
		NotificationQueueHandler.mailInQueueWarnings = 0;
		assertFalse(new MailInQueue(id).runTask());
		assertEquals(1, NotificationQueueHandler.mailInQueueWarnings); // warned "Mail store not configured"
	}

	@Test
	void sendLogFilesGoWithTheNextSync() throws Exception {
		sync(2, httpPort);
		assertEquals("success", run(SendLogFiles));
		run(SyncNow);
		// The first sync after SendLogFiles carries the log files; the next one has no logs/
		// entries, so the request is used once.
		push(true, "logs/mail.log");
		assertEquals("Sync successful", run(SyncNow));
		push(false, "logs/");
		sync(0, 0);
		assertEquals("failed", run(SyncNow)); // sync off: nothing built
		// A fresh free port has nothing listening, so the sync fails.
		sync(2, freePort());
		assertEquals("failed", run(SyncNow)); // no server there
	}

	@Test
	void trayBelowLimitNotifiedOnce() throws Exception {
		c.getNotificationConfig().trayLevelLimit = 20;
		NetworkDevice d = device("127.0.0.62");
		d.location = "B1 / 2 / 201";
		Tray t = new Tray();
		// A level of 10 out of 100 lies under the limit of 20 set above.
		t.currentLevel = 10;
		t.maxCapacity = 100;
		d.printDevice.trays.add(t);
		// Running the task twice still yields a single queued notification for this device, so
		// repeats are suppressed.
		for (int i = 0; i < 2; i++)
			assertTrue(new NotifyTrayLevels(id).runTask());
		assertEquals(1, q.getNotificationQueue().stream().filter(n -> n.subject.contains("127.0.0.62")).count());
		assertTrue(queuedText("127.0.0.62").contains("(IP 127.0.0.62, serial null, location B1 / 2 / 201)"));
		dh.deleteDevice(d, "test");
	}

	@Test
	void walkAndSupplyOrderMails() throws Exception {
		sc.syncMode = 0;
		SnmpSetting s = new SnmpSetting();
		s.snmpConfigId = "mailtest";
		s.port = 16161;
		s.snmpTimeout = 500;
		// Inserted at index 0 so this SNMP setting is tried first, and removed in finally.
		c.getSnmpConfig().snmpSettings.add(0, s);
		try {
			dh.addThinAgentDevice("127.0.0.1", false, null); // printer1, unless added already
			// Picks the local device that does not belong to a thin agent, whether added just now
			// or earlier.
			NetworkDevice d = dh.getPrintDevices().stream().filter(x -> "127.0.0.1".equals(x.ipAddress) && x.thinAgentId == null).findFirst().get();
			assertEquals("success", run(DoDeviceWalk, d.deviceId, null, TO));
			Toner t = d.printDevice.toners.get(0);
			// Clears any earlier order of this toner so OrderSupply is not blocked by it.
			t.clearLastOrder(true);
			assertEquals("success", run(OrderSupply, d.deviceId, t.tonerId));
			// no location: described without one
			assertTrue(queuedText("Supply order: ", d.serialNumber).contains("(IP 127.0.0.1, serial SN-P1-0001)."));
			run(ResetSupplyOrder, d.deviceId, t.tonerId);
			new MailOutQueue(id).runTask();
			assertEquals(1, mails("SupportFile: " + d.manufacturer + " - " + d.model));
			// At least two, since earlier tests may also have sent supply order mails.
			assertTrue(mails("Supply order: ") >= 2);
		} finally {
			c.getSnmpConfig().snmpSettings.remove(s);
		}
	}
}
