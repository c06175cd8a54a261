/*
 * Tests agent start-up and core managers. It covers a full start in a child JVM on an empty data
 * folder, the REST answer to unknown calls, RestartService stopping the web server, saving configs
 * with a .bak backup, the current-config lookup, and upstream lock ownership across threads. All
 * tests except the child-JVM start share the single agent of AgentFixture.
 */
package components;

import static org.junit.jupiter.api.Assertions.*;

import components.agent.interfaces.IAgentHandlers;
import components.agent.manager.AgentManager;
import components.agent.handler.ConfigHandler;
import components.base.mapper.XMLMapper;
import components.common.mapper.JSONMapper;
import components.core.configuration.SystemConfig;
import components.core.interfaces.CommandEnum;
import components.core.interfaces.IConfigHandler;
import components.core.locale.ThreadLocalizer;
import components.core.manager.ConfigManager;
import components.core.manager.LockManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.Test;

public class CoreTest {

	/**
	 * The helper returns only the status code without reading the body; user is "name:password",
	 * and null sends no Authorization header.
	 */
	private static int get(int port, String path, String user) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		if (user != null)
			c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(user.getBytes()));
		return c.getResponseCode();
	}

	/** The start as bin/agent runs it (main in its own JVM) on a fresh data folder; only the port is given beforehand. */
	@Test
	public void startOnFreshDataFolder() throws Exception {
		File data = Files.createTempDirectory("agentstart").toFile();
		int port;
		// Binding port 0 yields a free port, and the socket is closed again so the child JVM can
		// bind it.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		SystemConfig system = new SystemConfig();
		system.backendPort = port;
		// The SystemConfig written into data/config sets only the backend port; the other config
		// files, realm and database must be created by the agent itself, as the assertions below
		// check.
		system.save(new File(data, "config").getPath(), false, false);
		// Runs AgentBackendService's main with the test's own java binary and classpath;
		// redirectErrorStream merges stderr so the start line is found in one stream.
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), "components.agent.backend.AgentBackendService", data.getPath())
				.redirectErrorStream(true).start();
		try (BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
			String line;
			// Output is read until the start line appears; readLine returns null when the process
			// exits, which leaves line null for the assertion.
			while ((line = out.readLine()) != null && !line.startsWith("Agent agent1 started"))
				;
			assertNotNull(line, "agent did not start");
			// The start line must report both the seven scheduled tasks and the chosen port.
			assertTrue(line.contains("7 tasks scheduled") && line.contains("port " + port), line);
			for (String f : new String[] { "AgentConfig", "SyncConfig", "SmtpConfig", "SnmpConfig", "NotificationConfig", "BackupConfig", "AmqConfig" })
				assertTrue(new File(data, "config/" + f + ".xml").exists(), f);
			assertTrue(new File(data, "config/realm.properties").exists());
			assertTrue(new File(data, "db/agent.mv.db").exists());
			// Missing credentials and a wrong password must both give 401, while the default realm
			// user admin/admin gives 200.
			assertEquals(401, get(port, "/rest/thinagent/devices/printDevicesPaging", null));
			assertEquals(401, get(port, "/rest/thinagent/devices/printDevicesPaging", "admin:wrong"));
			assertEquals(200, get(port, "/rest/thinagent/devices/printDevicesPaging", "admin:admin"));
		} finally {
			// Stopping and waiting in finally ends the child JVM even when an assertion fails, so
			// it does not keep holding the port.
			p.destroy();
			p.waitFor();
		}
	}

	@Test
	public void unknownRestCallAnswersInvalidRestCall() throws Exception {
		// Both REST groups must answer an unknown subpath with success false and the localized
		// invalidRestCall text, formatted with the path.
		for (String base : new String[] { "/devices", "/definition" }) {
			Map<?, ?> answer = JSONMapper.fromJSON(AgentFixture.http("GET", base + "/nothing", null), Map.class);
			assertEquals(false, answer.get("success"));
			assertEquals(String.format(ThreadLocalizer.getRestLocalizer("EN").invalidRestCall, "/nothing"), answer.get("message"));
		}
	}

	@Test
	public void restartServiceStopsServer() throws Exception {
		IAgentHandlers handlers = AgentFixture.start();
		int port = AgentFixture.startWeb();
		// serverSite is set to false before RestartService, and the test then expects the port to
		// close.
		handlers.getConfigHandler().getAgentConfig().serverSite = false;
		assertEquals("success", handlers.getCommandHandler().runCmd(CommandEnum.RestartService, null, null, null, false));
		boolean stopped = false;
		// Polls up to 100 times at 100 ms, about ten seconds, until a connect attempt fails.
		for (int i = 0; i < 100 && !stopped; i++) {
			Thread.sleep(100);
			try (Socket s = new Socket("127.0.0.1", port)) {
			} catch (Exception e) {
				stopped = true;
			}
		}
		assertTrue(stopped, "server still running");
		// AgentFixture.http calls startWeb, which starts the server again, so the stopped server
		// must be restartable.
		assertTrue(AgentFixture.http("GET", "/devices/nothing", null).contains("nothing"));
	}

	@Test
	public void configSavedAndLoadedKeepsValuesAndWritesBak() throws Exception {
		IConfigHandler config = AgentFixture.start().getConfigHandler();
		String url = config.getSyncConfig().getSyncServerURL();
		try {
			// The first save writes the original URL, so the backup made by the second save holds
			// it.
			config.saveConfigs();
			config.getSyncConfig().syncServerURL = "http://127.0.0.1:9999";
			config.saveConfigs();
			// A new ConfigHandler on the same folder reads from disk, which shows the value was
			// saved and not only held in memory.
			assertEquals("http://127.0.0.1:9999", new ConfigHandler(AgentFixture.agentId, AgentFixture.dataDir).getSyncConfig().getSyncServerURL());
			File bak = new File(config.getSystemConfig().getConfigPath(), "SyncConfig.xml.bak");
			assertTrue(bak.exists());
			assertEquals(url, XMLMapper.fromXML(Files.readAllBytes(bak.toPath()), components.core.configuration.SyncConfig.class).getSyncServerURL());
		} finally {
			// Restores the URL and saves again, so later tests see the original config.
			config.getSyncConfig().syncServerURL = url;
			config.saveConfigs();
		}
	}

	@Test
	public void currentConfigIsTheAgentsConfigHandler() throws Exception {
		AgentFixture.start();
		IConfigHandler config = AgentManager.getInstance().getConfigHandler(AgentFixture.agentId);
		// ConfigManager must return the same object, so a flag set through either reference is
		// seen through the other.
		assertSame(config, ConfigManager.getCurrentConfig());
		config.setPushSyncRequested(true);
		assertTrue(ConfigManager.getCurrentConfig().isPushSyncRequested());
		ConfigManager.getCurrentConfig().setPushSyncRequested(false);
		assertFalse(config.isPushSyncRequested());
	}

	@Test
	public void freeingALockNotHeldKeepsTheOwnersHold() throws Exception {
		CountDownLatch taken = new CountDownLatch(1), release = new CountDownLatch(1);
		Thread owner = new Thread(() -> {
			LockManager.getInstance().getUpstreamTaskLock();
			taken.countDown();
			try {
				release.await();
			} catch (InterruptedException e) {
			}
			LockManager.getInstance().freeUpstreamTaskLock();
		});
		owner.start();
		taken.await();
		// Freeing from the test thread, which does not hold the lock, must leave it locked; only
		// the owner thread's own free releases it.
		LockManager.getInstance().freeUpstreamTaskLock();
		assertTrue(LockManager.getInstance().isUpstreamTaskLocked());
		release.countDown();
		owner.join();
		assertFalse(LockManager.getInstance().isUpstreamTaskLocked());
	}
}
