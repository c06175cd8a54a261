/*
 * Records which agent is current and resolves its config through AgentManager on every call.
 */
package components.core.manager;

import components.core.interfaces.IConfigHandler;

/** The running agent's configuration: the same object as AgentManager.getConfigHandler(agentId). */
public class ConfigManager {
	/**
	 * Volatile, so a switch made by one thread is seen by other threads.
	 */
	private static volatile String currentAgentId;

	public static void setCurrentAgent(String agentId) {
		currentAgentId = agentId;
	}

	public static IConfigHandler getCurrentConfig() {
		AgentManager manager = AgentManager.getInstance();
		// Null before AgentManager exists.
		return manager == null ? null : manager.getConfigHandler(currentAgentId);
	}
}
