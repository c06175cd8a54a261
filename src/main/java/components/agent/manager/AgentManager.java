/*
 * Keeps each agent's handler set by id and gives the rest of the agent code one entry point
 * through getInstance. Its getters look up the agent and forward to its handlers. An agent must be
 * set up with initAgent before any per-agent getter is used for it.
 */
package components.agent.manager;

import components.agent.handler.AgentHandlers;
import components.agent.handler.ConfigHandler;
import components.agent.interfaces.IAgentHandlers;
import components.agent.interfaces.IContactHandler;
import components.agent.interfaces.IDefinitionHandler;
import components.agent.interfaces.IDeviceHandler;
import components.agent.interfaces.ILicenseHandler;
import components.agent.interfaces.INotificationHandler;
import components.agent.interfaces.IStoreHandler;
import components.core.manager.ConfigManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The agents of this process and their handlers, by agent id. */
public class AgentManager extends components.core.manager.AgentManager {
	private final Map<String, AgentHandlers> agents = new ConcurrentHashMap<>();

	/**
	 * Lazily creates the shared instance in the inherited field; synchronized so two threads
	 * cannot create two instances.
	 */
	public static synchronized AgentManager getInstance() {
		if (instance == null)
			instance = new AgentManager();
		return (AgentManager) instance;
	}

	/** Creates the agent's handlers on the data folder, makes it the current agent and loads its data. */
	public IAgentHandlers initAgent(String agentId, String baseDataPath) throws Exception {
		ConfigHandler config = new ConfigHandler(agentId, baseDataPath);
		// The config handler is registered before the handlers are built and loaded, because they
		// look it up through this manager, as StoreHandler does for the database path.
		configHandlers.put(agentId, config);
		AgentHandlers handlers = new AgentHandlers(agentId, config);
		// Registered before load so the handlers can reach each other by agent id while loading.
		agents.put(agentId, handlers);
		ConfigManager.setCurrentAgent(agentId);
		handlers.load();
		return handlers;
	}

	public IAgentHandlers getAgentHandlerHolder(String agentId) { return agents.get(agentId); }
	/**
	 * For an id never passed to initAgent, agents.get returns null and these getters throw
	 * NullPointerException.
	 */
	public IStoreHandler getStoreHandler(String agentId) { return agents.get(agentId).getStoreHandler(); }
	public IDeviceHandler getDeviceHandler(String agentId) { return agents.get(agentId).getDeviceHandler(); }
	public IContactHandler getContactHandler(String agentId) { return agents.get(agentId).getContactHandler(); }
	public INotificationHandler getNotificationHandler(String agentId) { return agents.get(agentId).getNotificationHandler(); }
	public IDefinitionHandler getDefinitionHandler(String agentId) { return agents.get(agentId).getDefinitionHandler(); }
	public ILicenseHandler getLicenseHandler(String agentId) { return agents.get(agentId).getLicenseHandler(); }
}
