package components;

import static org.junit.jupiter.api.Assertions.*;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.GetResponse;

import components.agent.amq.AmqDeviceDataConsumer;
import components.agent.amq.AmqManager;
import components.agent.interfaces.IAgentHandlers;
import components.agent.manager.QueueManager;
import components.base.mapper.XMLMapper;
import components.common.mapper.JSONMapper;
import components.agent.notifications.Notification;
import components.common.notifications.NotificationBase;
import components.common.rabbitmq.AmqConfig;
import components.core.configuration.*;
import components.core.device.NetworkDevice;
import components.core.device.Toner;
import components.core.device.list.DeviceList;
import components.core.interfaces.CommandEnum;
import components.core.manager.ConfigManager;
import components.core.sync.RemoteCommand;
import components.core.thinagent.ThinAgentClient;
import components.core.thinagent.ThinAgentSyncData;
import components.base.utils.RuntimeUtils;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.*;

/** Thin agents over RabbitMQ (127.0.0.1:5672, guest) with the ThinAgent stand-in running in this JVM. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
@Timeout(120)
class ThinAgentsTest {
	/**
	 * T owns DEV: device() writes T into thinAgentId, which is how commands for DEV are routed to
	 * T's slave queue.
	 */
	static final String T = "thin1", DEV = "thin1-p1";
	static IAgentHandlers h;
	static AmqConfig cfg;
	static ThinAgent thin;
	static Connection broker;
	/**
	 * Queue names are built as dealer + "_" + id + suffix, so id must be the same master agent id
	 * that AmqManager and ThinAgent are given.
	 */
	static String dealer, id = AgentFixture.agentId;

	@BeforeAll
	static void start() throws Exception {
		h = AgentFixture.start();
		cfg = h.getConfigHandler().getAmqConfig();
		// The same cfg object is handed to AmqManager and to every ThinAgent, so this host setting
		// reaches both sides.
		cfg.hostName = "127.0.0.1";
		ConnectionFactory f = new ConnectionFactory();
		f.setHost("127.0.0.1");
		// Separate raw connection used only by the test to declare, inspect and delete queues; it
		// keeps working after AmqManager's connection is closed in the last test.
		broker = f.newConnection();
		// own dealer number: queues apart from other runs on the broker
		dealer = "T" + ProcessHandle.current().pid();
		// widget queue and a managed device: the widget consumers start too
		Channel ch = broker.createChannel();
		// Durable, not exclusive, not auto-delete: the queue outlives this short channel and stays
		// until stop() deletes it.
		ch.queueDeclare(dealer + "_" + id + "_widget", true, false, false, null);
		ch.close();
		// The stored device and the booked flag must be set before AmqManager is (re)initialized;
		// startSetsUpMasterQueueAndToggles shows the master consumer is only attached while
		// thinAgentServiceBooked is true.
		h.getDeviceHandler().storeThinAgentDevice(device(DEV));
		h.getConfigHandler().getAgentConfig().thinAgentServiceBooked = true;
		RuntimeUtils.getInstance().skipAMQ = false;
		// AmqManager is a singleton that may already exist from another test class in this JVM; it
		// is then switched to this run's dealer and reinitialized with cfg rather than created
		// anew.
		if (AmqManager.getInstance() == null)
			AmqManager.initInstance(dealer, id, cfg);
		else {
			AmqManager.getInstance().setDealerNo(dealer);
			AmqManager.reinitInstance(cfg);
		}
		thin = new ThinAgent(dealer, id, T).start(cfg);
		// RPC answers from thin contain only devices in this list whose id matches the command's
		// deviceId, so DEV must be added here too.
		thin.devices.add(device(DEV));
	}

	@AfterAll
	static void stop() throws Exception {
		// The thin agent's consumer is cancelled before its queues are deleted below.
		thin.stop();
		try (Channel ch = broker.createChannel()) {
			// Master, widget, T's slave queue and the slave queue of "thin2" from dataDir... from
			// dataFromThinAgentReachesCore; thin.queue yields the same names AmqManager uses
			// because it was built with the same dealer and id.
			for (String q : new String[] { thin.queue.getMasterQueueName(), dealer + "_" + id + "_widget", thin.queue.getSlaveQueueName(T),
					thin.queue.getSlaveQueueName("thin2") })
				ch.queueDelete(q);
			// The exchange is deleted after the queues bound to it.
			ch.exchangeDelete(thin.queue.getExchangeName());
		}
		broker.close();
		// Restores the flags for other test classes sharing this JVM.
		RuntimeUtils.getInstance().skipAMQ = true;
		h.getConfigHandler().getAgentConfig().thinAgentServiceBooked = false;
	}

	/**
	 * A managed, reachable device with one toner "black", which the toner and supply commands
	 * address; extServiceTypes 5 is checked later to survive transfer from a thin agent.
	 */
	static NetworkDevice device(String deviceId) {
		NetworkDevice d = new NetworkDevice();
		d.deviceId = deviceId;
		d.ipAddress = "127.0.0.9";
		d.managed = true;
		d.extServiceTypes = 5;
		d.thinAgentId = T;
		d.isReachable = true;
		Toner t = new Toner();
		t.tonerId = "black";
		d.printDevice.toners.add(t);
		return d;
	}

	/**
	 * A passive declare only reads the queue's counts and creates nothing; on a missing queue
	 * RabbitMQ answers with an error instead.
	 */
	static int consumers(String queue) throws Exception {
		try (Channel ch = broker.createChannel()) {
			return ch.queueDeclarePassive(queue).getConsumerCount();
		}
	}

	/**
	 * Polls up to 100 times 100 ms (about 10 s), then asserts one more call so a timeout fails
	 * with an assertion. The condition is evaluated again even when it was true at once, so it
	 * must stay true once reached.
	 */
	static void await(Callable<Boolean> c) throws Exception {
		for (int i = 0; i < 100 && !c.call(); i++)
			Thread.sleep(100);
		assertTrue(c.call());
	}

	/**
	 * Messages without a remoteCommand, such as config down-syncs, are skipped.
	 */
	static boolean received(ThinAgent t, CommandEnum cmd) {
		return t.received.stream().anyMatch(r -> r.remoteCommand != null && r.remoteCommand.remoteCmd == cmd);
	}

	static String run(CommandEnum c, String tonerId) throws Exception {
		return h.getCommandHandler().runCmd(c, DEV, tonerId, "", false);
	}

	static NetworkDevice dev(String deviceId) {
		return h.getDeviceHandler().getDeviceById(deviceId);
	}

	/**
	 * Fails with the whole response text when success is not true, and returns the "data" list.
	 */
	@SuppressWarnings("unchecked")
	static List<Map<String, Object>> data(String json) throws Exception {
		Map<String, Object> m = JSONMapper.fromJSON(json, Map.class);
		assertEquals(true, m.get("success"), json);
		return (List<Map<String, Object>>) m.get("data");
	}

	/**
	 * Registers a client id without any thin agent on the broker, so the REST endpoints can be
	 * exercised without messaging.
	 */
	static ThinAgentClient client(String thinAgentId) throws Exception {
		return h.getThinAgentClients().addClient(thinAgentId);
	}

	@Test
	@Order(1)
	void startSetsUpMasterQueueAndToggles() throws Exception {
		String master = AmqManager.getInstance().getQueue().getMasterQueueName();
		AmqManager old = AmqManager.getInstance();
		// Replacing the instance disconnects the old one, while the new one reattaches one
		// consumer each to the master and widget queues.
		AmqManager.reinitInstance(null);
		assertFalse(old.isConnected());
		assertEquals(1, consumers(master));
		assertEquals(1, consumers(dealer + "_" + id + "_widget"));
		assertTrue(AmqManager.isThinAgentInitialized());
		// Clearing the booked flag and calling initThinAgent detaches the master consumer; the
		// flag is set back to true because every later test needs that consumer.
		h.getConfigHandler().getAgentConfig().thinAgentServiceBooked = false;
		AmqManager.getInstance().initThinAgent();
		assertEquals(0, consumers(master));
		assertFalse(AmqManager.isThinAgentInitialized());
		h.getConfigHandler().getAgentConfig().thinAgentServiceBooked = true;
		AmqManager.getInstance().initThinAgent();
		assertEquals(1, consumers(master));
	}

	@Test
	@Order(2)
	void dataFromThinAgentReachesCore() throws Exception {
		// "thin2" is unknown to the core until its first message arrives, which creates the
		// client.
		ThinAgent t2 = new ThinAgent(dealer, id, "thin2").start(cfg);
		try {
			assertNull(h.getThinAgentClients().getThinAgentClient("thin2"));
			ThinAgentSyncData d = new ThinAgentSyncData();
			// Device data arrives in two separate messages and fields, smtpDeviceData and
			// localAgentDeviceData; both end up as core devices.
			d.smtpDeviceData = new DeviceList(List.of(device("thin2-a")));
			t2.send(d);
			d = new ThinAgentSyncData();
			d.localAgentDeviceData = new DeviceList(List.of(device("thin2-b")));
			t2.send(d);
			await(() -> dev("thin2-a") != null && dev("thin2-b") != null);
			// an interrupted consumer hands nothing on: the message goes back to the queue, the interrupt stays
			try (Channel ch = broker.createChannel()) {
				String tmp = ch.queueDeclare().getQueue();
				d = new ThinAgentSyncData();
				d.smtpDeviceData = new DeviceList(List.of(device("thin2-c")));
				ch.basicPublish("", tmp, null, XMLMapper.toXML(d));
				GetResponse r = ch.basicGet(tmp, false);
				// The interrupt is set just before the direct handleDelivery call on the raw
				// channel.
				Thread.currentThread().interrupt();
				new AmqDeviceDataConsumer(ch, id, dealer, "t").handleDelivery("t", r.getEnvelope(), r.getProps(), r.getBody());
				// Thread.interrupted both checks and clears the flag, so the interrupt does not
				// leak into the Thread.sleep calls of later awaits.
				assertTrue(Thread.interrupted());
				assertNull(dev("thin2-c"));
				// Only a message requeued by the consumer can be fetched again; the auto-ack get
				// also empties the server-named temporary queue.
				assertNotNull(ch.basicGet(tmp, true));
			}
			// device() wrote "thin1" into thinAgentId, yet the core stores the sending agent's id
			// "thin2".
			assertEquals("thin2", dev("thin2-a").thinAgentId);
			assertEquals(5, dev("thin2-b").extServiceTypes);
			ThinAgentClient c = h.getThinAgentClients().getThinAgentClient("thin2");
			assertNotNull(c.upSyncTimestamp);
			// The first message from a thin agent also creates its folder under
			// dataDir/thinagents.
			assertTrue(Files.isDirectory(Paths.get(AgentFixture.dataDir, "thinagents", "thin2")));

			d = new ThinAgentSyncData();
			d.event = new Notification();
			d.event.subject = "thin2 event";
			d.event.bodyText = "toner low";
			t2.send(d);
			await(() -> QueueManager.getInstance().getNotificationQueue().stream().anyMatch(n -> "thin2 event".equals(n.subject)));
			NotificationBase event = QueueManager.getInstance().getNotificationQueue().stream().filter(n -> "thin2 event".equals(n.subject)).findFirst().get();
			// The notification's body field holds a file path whose content is the event's
			// bodyText.
			assertEquals("toner low", Files.readString(Paths.get(event.body)));

			// The configuration stored on the client is sent down in reply to the next sync
			// message from thin2, even an empty one, which also sets downSyncTimestamp.
			c.configData.setTrackingConfig(new TrackingConfig(), false);
			t2.send(new ThinAgentSyncData());
			await(() -> t2.received.stream().anyMatch(r -> r.configData != null && r.configData.trackingConfig != null));
			assertNotNull(c.downSyncTimestamp);

			d = new ThinAgentSyncData();
			d.fullSync = true;
			t2.send(d);
			await(() -> ConfigManager.getCurrentConfig().isFullThinSyncRequested());
			// A full-sync request sets a flag on the global config; it is cleared so later tests
			// start without it.
			ConfigManager.getCurrentConfig().setFullThinSyncRequested(false);
		} finally {
			t2.stop();
		}
	}

	@Test
	@Order(3)
	void systemCallsSendRemoteCommands() throws Exception {
		// Each pair is an endpoint and the CommandEnum name the thin agent must receive:
		// force=true maps to Syncfull, force=false to SyncNow.
		String[][] calls = { { "/system/syncAgentData?force=true&", "Syncfull" }, { "/system/syncAgentData?force=false&", "SyncNow" },
				{ "/system/checkForAgentUpdate?", "AgentUpdate" }, { "/system/checkForModelUpdate?", "ModelUpdate" } };
		for (String[] c : calls) {
			assertTrue(AgentFixture.http("GET", c[0] + "thinAgentId=" + T, null).contains("Remote command requested"));
			await(() -> received(thin, CommandEnum.valueOf(c[1])));
		}
		// With serverSite set, the model update is only queued in the command handler's remote
		// command list, tagged with T; the list is cleared afterwards so nothing is left over for
		// later tests.
		h.getConfigHandler().getAgentConfig().serverSite = true;
		try {
			AgentFixture.http("GET", "/system/checkForModelUpdate?thinAgentId=" + T, null);
			assertTrue(h.getCommandHandler().getRemoteCommands().stream()
					.anyMatch(r -> r.remoteCmd == CommandEnum.ModelUpdate && T.equals(r.agentId)));
		} finally {
			h.getConfigHandler().getAgentConfig().serverSite = false;
			h.getCommandHandler().getRemoteCommands().clear();
		}
		assertTrue(AgentFixture.http("GET", "/system/syncAgentData", null).contains("Required Parameters: thinAgentId"));
	}

	@Test
	@Order(4)
	void deviceCommandsGoToThinAgent() throws Exception {
		// UpdateDevice takes the state from thin's copy of DEV, which is still reachable, so the
		// core's copy becomes reachable again.
		dev(DEV).isReachable = false;
		assertEquals("success", run(CommandEnum.UpdateDevice, ""));
		assertTrue(dev(DEV).isReachable);
		assertEquals("success", run(CommandEnum.UpdateDeviceFull, ""));
		assertEquals("success", h.getCommandHandler().runCmd(CommandEnum.DoDeviceWalk, DEV, "", "s@d.test", false));
		// AcceptIncLevels returns an empty string where the other commands return "success"; its
		// toner id reaches thin as remoteCommand.tonerId.
		assertEquals("", run(CommandEnum.AcceptIncLevels, "black"));
		assertTrue(thin.received.stream().anyMatch(r -> r.remoteCommand != null && "s@d.test".equals(r.remoteCommand.stringValue)));
		assertTrue(thin.received.stream().anyMatch(r -> r.remoteCommand != null && r.remoteCommand.remoteCmd == CommandEnum.AcceptIncLevels
				&& "black".equals(r.remoteCommand.tonerId)));
		// Once thin's own copy is unreachable, the same command throws and the core copy follows
		// to unreachable.
		thin.devices.get(0).isReachable = false;
		Exception e = assertThrows(Exception.class, () -> run(CommandEnum.UpdateDevice, ""));
		assertTrue(e.getMessage().contains("Device not reachable"), e.getMessage());
		assertFalse(dev(DEV).isReachable);

		// With no consumer on T's slave queue the command returns "Remote command requested" at
		// once; received is cleared first so the await below proves the queued command is
		// delivered after thin restarts on the same object.
		thin.stop();
		thin.received.clear();
		try {
			assertEquals("Remote command requested", run(CommandEnum.DoDeviceWalk, ""));
		} finally {
			thin.start(cfg);
		}
		await(() -> received(thin, CommandEnum.DoDeviceWalk));
		// An agent id with no client is refused before anything is sent.
		e = assertThrows(Exception.class, () -> AmqManager.getInstance().sendRPCData(new ThinAgentSyncData(), "nosuchagent"));
		assertEquals("ThinAgent not ready", e.getMessage());

		// Each supply command answers "success" and pushes DEV's updated device data to thin as
		// smtpDeviceData.
		for (CommandEnum c : new CommandEnum[] { CommandEnum.OrderSupply, CommandEnum.CancelSupplyOrder, CommandEnum.ResetSupplyOrder,
				CommandEnum.ChangeSupply, CommandEnum.ResetSupplyChange }) {
			thin.received.clear();
			assertEquals("success", run(c, "black"));
			await(() -> thin.received.stream().anyMatch(r -> r.smtpDeviceData != null && DEV.equals(r.smtpDeviceData.get(0).deviceId)));
		}
	}

	@Test
	@Order(5)
	void getConfigsOfThinAgent() throws Exception {
		ThinAgentClient c = client("thin3");
		String q = "?thinAgentId=thin3";
		// Before any config is stored on the client, the endpoint answers with a text instead of
		// data.
		assertTrue(AgentFixture.http("GET", "/system/trackingConfig" + q, null).contains("ThinAgent tracking config data currently not available"));
		c.configData.snmpConfig = new SnmpConfig();
		c.configData.networkConfig = new NetworkConfig();
		c.configData.networkConfig.proxyPassword = "secret";
		c.configData.syncConfig = new AmqSyncConfig();
		c.configData.updateConfig = new UpdateConfig();
		c.configData.backupConfig = new BackupConfig();
		c.configData.trackingConfig = new TrackingConfig();
		c.upSyncTimestamp = new Timestamp(1000);
		c.downSyncTimestamp = new Timestamp(2000);
		// snmpSettings is a separate endpoint reading the same snmpConfig.
		assertEquals(1, data(AgentFixture.http("GET", "/system/snmpSettings" + q, null)).size());
		for (String p : new String[] { "supplyChangeSettings", "snmpConfig", "updateConfig", "backupConfig", "trackingConfig" })
			assertEquals(1, data(AgentFixture.http("GET", "/system/" + p + q, null)).size(), p);
		// The stored "secret" comes back masked as twelve '#'.
		assertEquals("############", data(AgentFixture.http("GET", "/system/networkConfig" + q, null)).get(0).get("proxyPassword"));
		Map<String, Object> sync = data(AgentFixture.http("GET", "/system/syncConfig" + q, null)).get(0);
		// The sync config endpoint returns the client's timestamps as epoch milliseconds: 1000 and
		// 2000.
		assertEquals(1000, ((Number) sync.get("upSyncTimestamp")).longValue());
		assertEquals(2000, ((Number) sync.get("downSyncTimestamp")).longValue());
	}

	@Test
	@Order(6)
	void putConfigsOfThinAgent() throws Exception {
		ThinAgentClient c = client("thin4");
		String q = "?thinAgentId=thin4";
		Map<String, Object> se = (Map<String, Object>) data(AgentFixture.http("PUT", "/system/snmpConfig" + q,
				"{\"data\":[{\"snmpSettings\":[{\"community\":\"x\",\"snmpTimeout\":700},{\"community\":\"y\"}]}]}")).get(0);
		Map<?, ?> s = (Map<?, ?>) ((List<?>) se.get("snmpSettings")).get(0);
		assertNotNull(s.get("snmpConfigId"));
		// Each SNMP entry gets its own snmpConfigId.
		assertNotEquals(s.get("snmpConfigId"), ((Map<?, ?>) ((List<?>) se.get("snmpSettings")).get(1)).get("snmpConfigId"));
		// Derived value: snmpTimeout 700 gives snmpPhase2Timeout 1400, twice the timeout.
		assertEquals(1400, s.get("snmpPhase2Timeout"));
		data(AgentFixture.http("PUT", "/system/networkConfig" + q, "{\"data\":[{\"proxyPassword\":\"pw1\"}]}"));
		// Sending the mask back leaves the stored password as it was: "pw1" here and "b1" for the
		// backup password.
		assertEquals(1, data(AgentFixture.http("PUT", "/system/networkConfig" + q, "{\"data\":[{\"proxyPassword\":\"############\"}]}")).size());
		assertEquals("pw1", c.configData.getNetworkConfig().getProxyPassword());
		data(AgentFixture.http("PUT", "/system/backupConfig" + q, "{\"data\":[{\"backupPassword\":\"b1\"}]}"));
		data(AgentFixture.http("PUT", "/system/backupConfig" + q, "{\"data\":[{\"backupPassword\":\"############\"}]}"));
		assertEquals("b1", c.configData.getBackupConfig().getBackupPassword());
		for (String p : new String[] { "trackingConfig", "syncConfig", "updateConfig" })
			assertEquals(1, data(AgentFixture.http("PUT", "/system/" + p + q, "{\"data\":[{}]}")).size(), p);
		// Each PUT writes its config to dataDir/thinagents/thin4/<class>.xml; syncConfig is stored
		// as AmqSyncConfig.
		for (String f : new String[] { "SnmpConfig", "NetworkConfig", "BackupConfig", "TrackingConfig", "AmqSyncConfig", "UpdateConfig" })
			assertTrue(Files.exists(Paths.get(AgentFixture.dataDir, "thinagents", "thin4", f + ".xml")), f);
		// One row per PUT so far: snmp 1 + network 2 + backup 2 + tracking, sync, update 3 = 8, so
		// the mask-only PUTs are recorded too; the supplyChangeSettings PUT below comes after this
		// count.
		assertEquals(8, h.getStoreHandler().getStore().query("SELECT objectName FROM objectchanges WHERE agentId = ?", "thin4").size());
		assertEquals(1, data(AgentFixture.http("PUT", "/system/supplyChangeSettings" + q, "{\"data\":[{}]}")).size());
	}

	@Test
	@Order(7)
	void locationsOfThinAgent() throws Exception {
		ThinAgentClient c = client("thin5");
		List<Map<String, Object>> res = data(AgentFixture.http("PUT", "/master/contacts/locations?thinAgentId=thin5",
				"{\"data\":[{\"locationId\":\"L5\",\"city\":\"Town\",\"street\":\"Main 1\"}]}"));
		assertEquals(1, res.size());
		// The PUT updates the client's location in memory as well as the data read back by GET.
		assertEquals("Town", c.location.city);
		assertEquals("Main 1", data(AgentFixture.http("GET", "/master/contacts/locations?thinAgentId=thin5", null)).get(0).get("street"));
	}

	@Test
	@Order(8)
	void widgetMessagesRunAndAreAcked() throws Exception {
		String queue = dealer + "_" + id + "_widget";
		// The toner is marked ordered so that the widget's ResetSupplyOrder has a visible effect.
		dev(DEV).printDevice.toners.getById("black").isTonerOrdered = true;
		thin.received.clear();
		for (CommandEnum c : new CommandEnum[] { CommandEnum.ResetSupplyOrder, CommandEnum.DoDeviceWalk }) {
			RemoteCommand cmd = new RemoteCommand();
			cmd.remoteCmd = c;
			cmd.deviceId = DEV;
			cmd.tonerId = "black";
			try (Channel ch = broker.createChannel()) {
				// Published through the default exchange straight to the widget queue, as
				// serialized RemoteCommand XML.
				ch.basicPublish("", queue, null, XMLMapper.toXML(cmd));
			}
		}
		// ResetSupplyOrder is handled locally and clears the flag, while DoDeviceWalk is forwarded
		// to thin.
		await(() -> !dev(DEV).printDevice.toners.getById("black").isTonerOrdered && received(thin, CommandEnum.DoDeviceWalk));
		try (Channel ch = broker.createChannel()) {
			// A message count of 0 shows both widget messages were acknowledged, not left in the
			// queue.
			await(() -> ch.queueDeclarePassive(queue).getMessageCount() == 0);
		}
	}

	@Test
	@Order(9)
	void closeConnectionClosesAll() throws Exception {
		String master = AmqManager.getInstance().getQueue().getMasterQueueName();
		// Must run last: no later test can use messaging after this, and the raw broker connection
		// still sees both queues without consumers.
		AmqManager.getInstance().closeConnection();
		assertFalse(AmqManager.getInstance().isConnected());
		assertEquals(0, consumers(master));
		assertEquals(0, consumers(dealer + "_" + id + "_widget"));
	}
}
