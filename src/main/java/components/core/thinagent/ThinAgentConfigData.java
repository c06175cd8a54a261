/*
 * Holds a thin agent's six configurations, which are loaded from per-type XML files in a folder,
 * and tracks which of them were replaced so a master agent can send only changed ones and persist
 * the change records. Setters run under the instance lock. Each assigns its field and, unless told
 * to skip, adds the field's name to changedItems. changedSince builds a new instance that holds
 * only the configs changedItems reports as changed after a timestamp, with the rest null.
 * saveChangedItems then inserts each not-yet-stored change into the master's objectchanges table
 * and marks it stored.
 */
package components.core.thinagent;

import components.agent.manager.AgentManager;
import components.common.configuration.ConfigBase;
import components.common.objectchanges.ObjectChanges;
import components.core.configuration.AmqSyncConfig;
import components.core.configuration.BackupConfig;
import components.core.configuration.NetworkConfig;
import components.core.configuration.SnmpConfig;
import components.core.configuration.TrackingConfig;
import components.core.configuration.UpdateConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Timestamp;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlTransient;

/** The six configs of a thin agent; each setter records a change, saveChangedItems stores them. */
@XmlAccessorType(XmlAccessType.FIELD)
public class ThinAgentConfigData {

	@XmlTransient
	public ObjectChanges changedItems = new ObjectChanges();
	/**
	 * These fields are public and mapped by JAXB through field access; null means not loaded or,
	 * in a changedSince result, not changed.
	 */
	public SnmpConfig snmpConfig;
	public NetworkConfig networkConfig;
	public AmqSyncConfig syncConfig;
	public UpdateConfig updateConfig;
	public BackupConfig backupConfig;
	public TrackingConfig trackingConfig;

	/** Reads the config files of a thin agent folder; a missing file leaves its config null. */
	public static ThinAgentConfigData load(Path folder) throws Exception {
		ThinAgentConfigData d = new ThinAgentConfigData();
		// Loading assigns the fields directly and never touches changedItems.
		d.snmpConfig = load(folder, SnmpConfig.class);
		d.networkConfig = load(folder, NetworkConfig.class);
		d.syncConfig = load(folder, AmqSyncConfig.class);
		d.updateConfig = load(folder, UpdateConfig.class);
		d.backupConfig = load(folder, BackupConfig.class);
		d.trackingConfig = load(folder, TrackingConfig.class);
		return d;
	}

	private static <T extends ConfigBase> T load(Path folder, Class<T> type) throws Exception {
		// The existence test builds the file name from the type's simple name plus .xml, e.g.
		// folder/SnmpConfig.xml, while ConfigBase.load receives only the folder path and the type.
		return Files.exists(folder.resolve(type.getSimpleName() + ".xml")) ? ConfigBase.load(folder.toString(), type) : null;
	}

	/** The configs changed after since (all when since is null), the others null. */
	public synchronized ThinAgentConfigData changedSince(Timestamp since) {
		// The result shares the config objects with this instance rather than copying them.
		ThinAgentConfigData d = new ThinAgentConfigData();
		// The string keys must equal the names the setters pass to record, or a changed config
		// would never be reported.
		d.snmpConfig = changedItems.isChanged("snmpConfig", since) ? snmpConfig : null;
		d.networkConfig = changedItems.isChanged("networkConfig", since) ? networkConfig : null;
		d.syncConfig = changedItems.isChanged("syncConfig", since) ? syncConfig : null;
		d.updateConfig = changedItems.isChanged("updateConfig", since) ? updateConfig : null;
		d.backupConfig = changedItems.isChanged("backupConfig", since) ? backupConfig : null;
		d.trackingConfig = changedItems.isChanged("trackingConfig", since) ? trackingConfig : null;
		return d;
	}

	public synchronized SnmpConfig getSnmpConfigSafe() {
		return snmpConfig;
	}

	/**
	 * This setter records the change unconditionally, unlike the others, which take a skipChange
	 * flag.
	 */
	public synchronized void setSnmpConfigSafe(SnmpConfig c) {
		snmpConfig = c;
		record("snmpConfig", false);
	}

	public synchronized NetworkConfig getNetworkConfig() {
		return networkConfig;
	}

	/** skipChange: no change is recorded. */
	public synchronized void setNetworkConfig(NetworkConfig c, boolean skipChange) {
		networkConfig = c;
		record("networkConfig", skipChange);
	}

	public synchronized AmqSyncConfig getSyncConfig() {
		return syncConfig;
	}

	public synchronized void setSyncConfig(AmqSyncConfig c, boolean skipChange) {
		syncConfig = c;
		record("syncConfig", skipChange);
	}

	public synchronized void setUpdateConfig(UpdateConfig c, boolean skipChange) {
		updateConfig = c;
		record("updateConfig", skipChange);
	}

	public synchronized BackupConfig getBackupConfig() {
		return backupConfig;
	}

	public synchronized void setBackupConfig(BackupConfig c, boolean skipChange) {
		backupConfig = c;
		record("backupConfig", skipChange);
	}

	public synchronized void setTrackingConfig(TrackingConfig c, boolean skipChange) {
		trackingConfig = c;
		record("trackingConfig", skipChange);
	}

	/**
	 * It is called only from synchronized setters, so changedItems is always updated under the
	 * instance lock.
	 */
	private void record(String name, boolean skipChange) {
		if (!skipChange) {
			changedItems.add(name);
		}
	}

	/** Writes the changes not yet stored to the master's objectchanges table. */
	public void saveChangedItems(String masterAgentId, String agentId) throws Exception {
		// Each change is marked stored right after its insert, so if an insert throws partway, the
		// remaining changes stay unstored for the next call and the ones already inserted are not
		// written twice.
		for (ObjectChanges.Change c : changedItems.getUnstored()) {
			// The store is looked up through the master agent's handler on every iteration;
			// agentId names the thin agent the rows belong to.
			AgentManager.getInstance().getStoreHandler(masterAgentId).getStore().execUpdate(
					"INSERT INTO objectchanges (agentId, objectName, recordTimestamp) VALUES (?, ?, ?)",
					agentId, c.objectName, c.recordTimestamp);
			c.stored = true;
		}
	}
}
