package components.core.manager;

import components.core.interfaces.IConfigHandler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The agents' config handlers; the instance is the subclass components.agent.manager.AgentManager. */
public class AgentManager {
	protected static AgentManager instance;
	protected final Map<String, IConfigHandler> configHandlers = new ConcurrentHashMap<>();

	public static AgentManager getInstance() {
		return instance;
	}

	/** The running agent's AgentConfig decides. */
	public boolean isServerSite() {
		IConfigHandler config = ConfigManager.getCurrentConfig();
		return config != null && config.getAgentConfig().isServerSite();
	}

	public IConfigHandler getConfigHandler(String agentId) {
		return agentId == null ? null : configHandlers.get(agentId);
	}
}
