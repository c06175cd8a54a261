/*
 * Gives access to one agent's handlers. AgentManager keeps one implementation per agent id, and
 * its per-agent getters forward to it.
 */
package components.agent.interfaces;

import components.core.interfaces.ICommandHandler;
import components.core.interfaces.IConfigHandler;
import components.core.thinagent.ThinAgentClients;

public interface IAgentHandlers {
	IConfigHandler getConfigHandler();
	IDeviceHandler getDeviceHandler();
	ThinAgentClients getThinAgentClients();
	ICommandHandler getCommandHandler();
	IDefinitionHandler getDefinitionHandler();
	INotificationHandler getNotificationHandler();
	/**
	 * The store behind this handler opens one connection per thread.
	 */
	IStoreHandler getStoreHandler();
	IContactHandler getContactHandler();
	/** Closes the store connection of the calling thread. */
	void cleanupStoreHandlers();
}
