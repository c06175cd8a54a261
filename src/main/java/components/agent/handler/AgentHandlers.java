/*
 * Creates every per-agent handler once in the constructor and hands them out through the
 * IAgentHandlers getters. load then fills their in-memory state from the store and from files. The
 * handlers find one another through AgentManager by agentId, and cleanupStoreHandlers closes the
 * store connection once a batch of store work ends.
 */
package components.agent.handler;

import components.agent.interfaces.IAgentHandlers;
import components.agent.interfaces.IContactHandler;
import components.agent.interfaces.IDefinitionHandler;
import components.agent.interfaces.IDeviceHandler;
import components.agent.interfaces.ILicenseHandler;
import components.agent.interfaces.INotificationHandler;
import components.agent.interfaces.IStoreHandler;
import components.agent.manager.QueueManager;
import components.core.interfaces.ICommandHandler;
import components.core.interfaces.IConfigHandler;
import components.core.thinagent.ThinAgentClients;

/** Creates and holds the handlers of one agent. */
public class AgentHandlers implements IAgentHandlers {
	private final String agentId;
	private final IConfigHandler config;
	private final StoreHandler store;
	private final LicenseHandler license;
	private final DefinitionHandler definitions;
	private final DeviceHandler devices;
	private final ContactHandler contacts;
	private final NotificationHandler notifications;
	private final ThinAgentClients thinAgentClients;
	private final ICommandHandler commands;

	public AgentHandlers(String agentId, IConfigHandler config) throws Exception {
		this.agentId = agentId;
		this.config = config;
		// Every handler gets only the agent id and looks up config and the other handlers through
		// AgentManager when it needs them.
		store = new StoreHandler(agentId);
		license = new LicenseHandler(agentId);
		definitions = new DefinitionHandler(agentId);
		devices = new DeviceHandler(agentId);
		contacts = new ContactHandler(agentId);
		notifications = new NotificationHandler(agentId);
		thinAgentClients = new ThinAgentClients(agentId);
		// The command handler comes from a factory rather than a constructor and is typed by its
		// interface.
		commands = CommandHandler.getNewInstance(agentId);
	}

	/** Loads devices, contacts, thin agent clients and the queued notifications (after the agent is registered). */
	public void load() throws Exception {
		try {
			// Devices are loaded before contacts, thin agent clients and the notification queue,
			// and the store connection is closed afterwards even when a step throws.
			devices.loadDevices();
			contacts.load();
			thinAgentClients.load();
			QueueManager.getInstance().load(agentId);
		} finally {
			cleanupStoreHandlers();
		}
	}

	public IConfigHandler getConfigHandler() { return config; }
	public IDeviceHandler getDeviceHandler() { return devices; }
	public ThinAgentClients getThinAgentClients() { return thinAgentClients; }
	public ICommandHandler getCommandHandler() { return commands; }
	public IDefinitionHandler getDefinitionHandler() { return definitions; }
	public INotificationHandler getNotificationHandler() { return notifications; }
	public IStoreHandler getStoreHandler() { return store; }
	public IContactHandler getContactHandler() { return contacts; }
	public ILicenseHandler getLicenseHandler() { return license; }

	/**
	 * Called by load, by AgentBackup and by other store users once their store work is done, so
	 * the connection is not held open.
	 */
	public void cleanupStoreHandlers() {
		store.closeConnection();
	}
}
