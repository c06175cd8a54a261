package components.core.localagent;

import components.agent.manager.AgentManager;
import components.core.device.NetworkDevice;
import components.core.snmp.SnmpCore;
import components.snmp.SnmpApiExceptions;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Timestamp;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reads USB printers over the local agent program of a workstation: GET http://<device address>:<port>/
 * gives the printer's values as properties (totalCounter, supply.<n>.description, supply.<n>.level in
 * percent). The port is SystemConfig's localAgentPort.
 */
public class LocalAgentCore {
	private static final Map<String, LocalAgentCore> instances = new ConcurrentHashMap<>();

	private final String agentId;

	private LocalAgentCore(String agentId) {
		this.agentId = agentId;
	}

	public static LocalAgentCore getInstance(String agentId) {
		return instances.computeIfAbsent(agentId, LocalAgentCore::new);
	}

	public LocalAgentRequest getNewRequest(NetworkDevice device) {
		return new LocalAgentRequest("http://" + device.ipAddress + ":" + AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().localAgentPort + "/");
	}

	/** Fetches the printer's data into the request; setReachable updates device.isReachable. */
	public boolean connectAgent(NetworkDevice device, LocalAgentRequest req, boolean setReachable) throws Exception {
		boolean ok = false;
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(req.url).openConnection();
			c.setConnectTimeout(3000);
			c.setReadTimeout(5000);
			if (c.getResponseCode() == 200) {
				req.data = new Properties();
				try (InputStream in = c.getInputStream()) {
					req.data.load(in);
				}
				ok = true;
			}
		} catch (Exception e) {
			SnmpApiExceptions.put(device.ipAddress, e);
		}
		if (setReachable)
			device.isReachable = ok;
		return ok;
	}

	/** Takes counters and supply levels as updateOptions say; accept takes rising levels too. */
	public void updateLocalDevice(NetworkDevice device, LocalAgentRequest req, boolean accept, String tonerId) {
		if (req.data == null)
			return;
		Properties p = req.data;
		if (device.updateOptions.counters && p.containsKey("totalCounter")) {
			device.printDevice.totalCounter = Long.parseLong(p.getProperty("totalCounter").trim());
			device.printDevice.counterCheckDate = new Timestamp(System.currentTimeMillis());
		}
		if (device.updateOptions.toners || device.updateOptions.tonerLevels)
			for (int i = 1; p.containsKey("supply." + i + ".level"); i++)
				SnmpCore.applyToner(device, i, p.getProperty("supply." + i + ".description", ""), 100,
						Integer.parseInt(p.getProperty("supply." + i + ".level").trim()), tonerId, accept, true);
	}
}
