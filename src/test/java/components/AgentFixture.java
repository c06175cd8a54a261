package components;

import components.agent.backend.AgentBackendService;
import components.agent.interfaces.IAgentHandlers;
import components.agent.manager.AgentManager;
import components.base.log.LogManager;
import components.base.utils.RuntimeUtils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

/** Shared test start: one agent on a temporary data folder per JVM, its web server on demand. */
public class AgentFixture {
	public static String agentId = "agent1";
	public static String dataDir;
	private static IAgentHandlers handlers;

	/** Creates the data folder and the agent's handlers once per JVM (no RabbitMQ, no tasks). */
	public static synchronized IAgentHandlers start() throws Exception {
		if (handlers == null) {
			dataDir = Files.createTempDirectory("agentdata").toAbsolutePath().toString();
			RuntimeUtils.getInstance().skipAMQ = true;
			LogManager.init(dataDir + "/logs");
			handlers = AgentManager.getInstance().initAgent(agentId, dataDir);
		}
		return handlers;
	}

	/** Jetty on a free port with the default realm user admin/admin; started again after a stop. */
	public static synchronized int startWeb() throws Exception {
		start();
		return AgentBackendService.getInstance().startWeb(agentId, 0);
	}

	/** Authenticated call to /rest/thinagent<path>; returns the body, error bodies too. */
	public static String http(String method, String path, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + startWeb() + "/rest/thinagent" + path).openConnection();
		c.setRequestMethod(method);
		c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes()));
		if (body != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/json");
			c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
		}
		InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
	}
}
