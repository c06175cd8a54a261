/*
 * Loads a fixed list of ten config types from the agent's config folder into a map keyed by class.
 * A default file is written for each type that has no file, and the typed getters read from the
 * map. Four volatile flags record sync requests that other threads set and read.
 */
package components.agent.handler;

import components.common.configuration.ConfigBase;
import components.common.rabbitmq.AmqConfig;
import components.core.configuration.AgentConfig;
import components.core.configuration.BackupConfig;
import components.core.configuration.NetworkConfig;
import components.core.configuration.NotificationConfig;
import components.core.configuration.SmtpConfig;
import components.core.configuration.SnmpConfig;
import components.core.configuration.SyncConfig;
import components.core.configuration.SystemConfig;
import components.core.configuration.TasksRunned;
import components.core.interfaces.IConfigHandler;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** An agent's configs from <data>/config/ (defaults written when missing) and its request flags. */
public class ConfigHandler implements IConfigHandler {
	private final String agentId;
	private final String configPath;
	/**
	 * Insertion order follows the list in the constructor, so saveConfigs writes the files in that
	 * order.
	 */
	private final Map<Class<?>, ConfigBase> configs = new LinkedHashMap<>();
	/**
	 * volatile makes a flag set on one thread visible to another; the get and set pairs are
	 * separate calls, not an atomic test-and-clear.
	 */
	private volatile boolean fullSyncRequested, pushSyncRequested, fullThinSyncRequested, logSyncRequested;

	public ConfigHandler(String agentId, String baseDataPath) throws Exception {
		this.agentId = agentId;
		configPath = new File(baseDataPath, "config").getAbsolutePath();
		for (Class<? extends ConfigBase> type : List.of(SystemConfig.class, AgentConfig.class, SnmpConfig.class, SmtpConfig.class,
				SyncConfig.class, NotificationConfig.class, NetworkConfig.class, BackupConfig.class, TasksRunned.class, AmqConfig.class)) {
			// load is called even when the file is absent; the existence check below then decides
			// whether the result is written out as a default.
			ConfigBase config = ConfigBase.load(configPath, type);
			if (!new File(configPath, type.getSimpleName() + ".xml").exists()) {
				// A freshly created AgentConfig gets this agent's id, so the default file names
				// the agent.
				if (config instanceof AgentConfig)
					((AgentConfig) config).agentId = agentId;
				config.save(configPath, false, false);
			}
			configs.put(type, config);
		}
		// The base data path is set only after the loop, so it is not part of the default files
		// written above.
		getSystemConfig().setBaseDataPath(new File(baseDataPath).getAbsolutePath());
	}

	private <T> T get(Class<T> type) {
		// Each of the ten getter types was put into the map by the constructor, so these lookups
		// find an entry.
		return type.cast(configs.get(type));
	}

	public void saveConfigs() throws Exception {
		// Every config is written back, including those that were only loaded.
		for (ConfigBase c : configs.values())
			c.save(configPath, true, true);
	}

	public String getAgentId() { return agentId; }
	public SystemConfig getSystemConfig() { return get(SystemConfig.class); }
	public AgentConfig getAgentConfig() { return get(AgentConfig.class); }
	public SnmpConfig getSnmpConfig() { return get(SnmpConfig.class); }
	public SmtpConfig getSmtpConfig() { return get(SmtpConfig.class); }
	public SyncConfig getSyncConfig() { return get(SyncConfig.class); }
	public NotificationConfig getNotificationConfig() { return get(NotificationConfig.class); }
	public NetworkConfig getNetworkConfig() { return get(NetworkConfig.class); }
	public BackupConfig getBackupConfig() { return get(BackupConfig.class); }
	public TasksRunned getTasksRunned() { return get(TasksRunned.class); }
	public AmqConfig getAmqConfig() { return get(AmqConfig.class); }
	public boolean isFullSyncRequested() { return fullSyncRequested; }
	public void setFullSyncRequested(boolean b) { fullSyncRequested = b; }
	public boolean isPushSyncRequested() { return pushSyncRequested; }
	public void setPushSyncRequested(boolean b) { pushSyncRequested = b; }
	public boolean isFullThinSyncRequested() { return fullThinSyncRequested; }
	public void setFullThinSyncRequested(boolean b) { fullThinSyncRequested = b; }
	public boolean isLogSyncRequested() { return logSyncRequested; }
	public void setLogSyncRequested(boolean b) { logSyncRequested = b; }
}
