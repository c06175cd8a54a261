package components.core.thinagent;

import components.agent.manager.AgentManager;
import components.base.utils.StringUtils;
import components.core.device.NetworkDevice;
import components.core.device.list.DeviceList;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The thin agents of a master agent, one folder each under thinagents/. */
public class ThinAgentClients {

	private final String agentId;
	private final List<ThinAgentClient> clients = new CopyOnWriteArrayList<>();

	public ThinAgentClients(String agentId) {
		this.agentId = agentId;
	}

	/** Reads every thinagents/<id>/ folder with its configs and the recorded config changes. */
	public void load() throws Exception {
		clients.clear();
		File[] dirs = new File(getDataPath()).listFiles(File::isDirectory);
		for (File dir : dirs == null ? new File[0] : dirs) {
			ThinAgentClient c = new File(dir, "ThinAgentClient.json").exists() ? ThinAgentClient.load(dir.toPath()) : new ThinAgentClient();
			c.agentId = dir.getName();
			c.masterAgentId = agentId;
			c.configData = ThinAgentConfigData.load(dir.toPath());
			for (Object[] row : AgentManager.getInstance().getStoreHandler(agentId).getStore()
					.query("SELECT objectName, recordTimestamp FROM objectchanges WHERE agentId = ?", c.agentId)) {
				c.configData.changedItems.add((String) row[0], (Timestamp) row[1], true);
			}
			clients.add(c);
		}
	}

	public List<ThinAgentClient> getClients() {
		return clients;
	}

	public ThinAgentClient getThinAgentClient(String agentId) {
		for (ThinAgentClient c : clients) {
			if (c.agentId.equals(agentId)) {
				return c;
			}
		}
		return null;
	}

	/** A new thin agent: a client with empty configs and its folder. */
	public synchronized ThinAgentClient addClient(String thinAgentId) throws Exception {
		ThinAgentClient c = getThinAgentClient(thinAgentId);
		if (c == null) {
			c = new ThinAgentClient();
			c.agentId = thinAgentId;
			c.masterAgentId = agentId;
			c.configData = new ThinAgentConfigData();
			c.save(getFolder(thinAgentId));
			clients.add(c);
		}
		return c;
	}

	public Path getFolder(String thinAgentId) {
		return Paths.get(getDataPath(), thinAgentId);
	}

	private String getDataPath() {
		return AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getThinAgentDataPath();
	}

	/** The thin agent serving the device, null when none does. */
	public String getDeviceAgentId(String deviceId) {
		NetworkDevice d = AgentManager.getInstance().getDeviceHandler(agentId).getDeviceById(deviceId);
		return d == null ? null : d.thinAgentId;
	}

	/** The devices of that thin agent; no thinAgentId gives the devices served by no thin agent. */
	public DeviceList getThinAgentDevices(String thinAgentId, DeviceList devices) {
		DeviceList res = new DeviceList();
		for (NetworkDevice d : devices) {
			if (StringUtils.isNullOrEmpty(thinAgentId) ? StringUtils.isNullOrEmpty(d.thinAgentId) : thinAgentId.equals(d.thinAgentId)) {
				res.add(d);
			}
		}
		return res;
	}
}
