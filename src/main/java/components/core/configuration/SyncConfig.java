/*
 * Holds everything the sync uses: the server endpoint and login, transfer options, mail addresses,
 * the mail store that is polled, and two task schedules. Defaults point at a local HTTP server on
 * port 80 and an IMAP store on port 143. The check methods only test that a host or address is
 * non-empty.
 */
package components.core.configuration;

import components.common.configuration.ConfigBase;
import components.common.scheduler.IntervalUnitEnum;
import components.common.scheduler.TaskIntervalConfig;

public class SyncConfig extends ConfigBase {
	public boolean syncEnabled;
	/** A SyncModes value; 0 = disabled. */
	public int syncMode;
	/**
	 * The default targets the local host, and the port is kept in a separate field rather than in
	 * the URL.
	 */
	public String syncServerURL = "http://127.0.0.1";
	public int syncServerPort = 80;
	/** ms */
	public int syncServerTimeout = 30000;
	public String syncServerLoginName = "";
	public String syncServerLoginPasswd = "";
	public int syncPostSpeedLimit;
	public boolean checkServerCert;
	public boolean syncBidiEnabled;
	public boolean syncIntervalEnabled;
	public boolean syncAfterVBMCounterUpdate;
	public boolean serverSideMailHandling;
	public String managerMail = "";
	/** Where sync data goes in eMail mode. */
	public String syncMailAddress = "";
	/**
	 * Mail store settings. checkStoreConfig treats the store as configured once storeHost is
	 * non-empty, whatever the other fields hold.
	 */
	public String storeHost = "";
	public int storePort = 143;
	public String storeUser = "";
	public String storePassword = "";
	public String storeProtocol = "imap";
	/**
	 * Folder names inside the store: INBOX by default, with storeHandledFolder defaulting to
	 * "handled".
	 */
	public String storeFolder = "INBOX";
	public String storeHandledFolder = "handled";
	/**
	 * The mail queue runs every 5 minutes and the sync every hour by default. The getters return
	 * these same objects, so a caller that changes one changes this config.
	 */
	public TaskIntervalConfig mailQueueIntervalConfig = new TaskIntervalConfig(IntervalUnitEnum.Minute, 5, false);
	public TaskIntervalConfig syncIntervalConfig = new TaskIntervalConfig(IntervalUnitEnum.Hour, 1, false);

	@Override
	protected int currentVersion() {
		return 1;
	}

	public boolean checkStoreConfig() {
		// A null host and an empty host both count as not configured.
		return storeHost != null && !storeHost.isEmpty();
	}

	public boolean checkManagerMailConfig() {
		// Same rule for the manager address: null or empty means not configured.
		return managerMail != null && !managerMail.isEmpty();
	}

	public TaskIntervalConfig getMailQueueIntervalConfig() {
		return mailQueueIntervalConfig;
	}

	public TaskIntervalConfig getSyncIntervalConfig() {
		return syncIntervalConfig;
	}

	public boolean isSyncEnabled() {
		return syncEnabled;
	}

	public int getSyncMode() {
		return syncMode;
	}

	public String getSyncServerURL() {
		return syncServerURL;
	}

	public int getSyncServerPort() {
		return syncServerPort;
	}

	public int getSyncServerTimeout() {
		return syncServerTimeout;
	}

	public String getSyncServerLoginName() {
		return syncServerLoginName;
	}

	public String getSyncServerLoginPasswd() {
		return syncServerLoginPasswd;
	}

	public int getSyncPostSpeedLimit() {
		return syncPostSpeedLimit;
	}

	public boolean isCheckServerCert() {
		return checkServerCert;
	}

	public boolean isSyncBidiEnabled() {
		return syncBidiEnabled;
	}

	public boolean isSyncIntervalEnabled() {
		return syncIntervalEnabled;
	}

	public boolean isSyncAfterVBMCounterUpdate() {
		return syncAfterVBMCounterUpdate;
	}

	public boolean isServerSideMailHandling() {
		return serverSideMailHandling;
	}

	public void setServerSideMailHandling(boolean b) {
		serverSideMailHandling = b;
	}

	public String getSyncMailAddress() {
		return syncMailAddress;
	}

	public String getStoreHost() {
		return storeHost;
	}

	public int getStorePort() {
		return storePort;
	}

	public String getStoreUser() {
		return storeUser;
	}

	public String getStorePassword() {
		return storePassword;
	}

	public String getStoreProtocol() {
		return storeProtocol;
	}

	public String getStoreFolder() {
		return storeFolder;
	}

	public String getStoreHandledFolder() {
		return storeHandledFolder;
	}
}
