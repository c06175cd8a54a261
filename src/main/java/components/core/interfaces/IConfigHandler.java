/*
 * Gives access to one agent's configuration objects, with one getter per config kind and a save of
 * all of them. Four boolean flags let callers request a full, push, full thin or log sync and read
 * that request back later.
 */
package components.core.interfaces;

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

/** The configs of one agent and its in-memory sync request flags. */
public interface IConfigHandler {
	String getAgentId();

	SyncConfig getSyncConfig();

	SmtpConfig getSmtpConfig();

	BackupConfig getBackupConfig();

	SystemConfig getSystemConfig();

	NetworkConfig getNetworkConfig();

	NotificationConfig getNotificationConfig();

	AgentConfig getAgentConfig();

	TasksRunned getTasksRunned();

	SnmpConfig getSnmpConfig();

	/**
	 * RabbitMQ settings, which come from the common package unlike the other configs.
	 */
	AmqConfig getAmqConfig();

	/** Saves all configs to config/. */
	void saveConfigs() throws Exception;

	/**
	 * Each flag is a plain get/set pair holding a single boolean.
	 */
	boolean isFullSyncRequested();

	void setFullSyncRequested(boolean b);

	boolean isPushSyncRequested();

	void setPushSyncRequested(boolean b);

	boolean isFullThinSyncRequested();

	void setFullThinSyncRequested(boolean b);

	boolean isLogSyncRequested();

	void setLogSyncRequested(boolean b);
}
