/*
 * Holds the ports, the history length, the garbage-collector schedule, and the base data folder
 * from which every data subfolder path is built. The base path is excluded from XML binding and is
 * set through setBaseDataPath. While it is unset, File resolves each subfolder name against the
 * working folder.
 */
package components.core.configuration;

import components.common.configuration.ConfigBase;
import components.common.scheduler.IntervalUnitEnum;
import components.common.scheduler.TaskIntervalConfig;

import java.io.File;

import javax.xml.bind.annotation.XmlTransient;

/** Path getters create the folder. */
public class SystemConfig extends ConfigBase {
	public int backendPort = 8080;
	public int localAgentPort = 8089;
	public int historyDays = 365;
	public TaskIntervalConfig garbageCollectorIntervalConfig = new TaskIntervalConfig(IntervalUnitEnum.Day, 1, false);
	@XmlTransient
	private String baseDataPath;

	@Override
	protected int currentVersion() {
		return 1;
	}

	public int getBackendPort() {
		return backendPort;
	}

	public int getHistoryDays() {
		return historyDays;
	}

	public TaskIntervalConfig getGarbageCollectorIntervalConfig() {
		return garbageCollectorIntervalConfig;
	}

	public void setBaseDataPath(String path) {
		// Stored as an absolute path, so a relative argument is resolved against the working
		// folder at the time of this call.
		baseDataPath = new File(path).getAbsolutePath();
	}

	public String getBaseDataPath() {
		return baseDataPath;
	}

	private String folder(String name) {
		File f = new File(baseDataPath, name);
		// mkdirs also creates missing parent folders. Its result is not checked, so the path is
		// returned even when creation fails.
		f.mkdirs();
		return f.getAbsolutePath();
	}

	public String getConfigPath() {
		// Each folder getter may create its folder on disk as a side effect; "config" here, the
		// others likewise.
		return folder("config");
	}

	public String getDbPath() {
		return folder("db");
	}

	public String getLogFilesPath() {
		return folder("logs");
	}

	public String getTempPath() {
		return folder("temp");
	}

	public String getDeviceListsPath() {
		return folder("devicelists");
	}

	public String getWalksPath() {
		return folder("walks");
	}

	public String getBackupPath() {
		return folder("backup");
	}

	public String getUpdatePath() {
		return folder("update");
	}

	public String getDefinitionsPath() {
		return folder("definitions");
	}

	public String getCertPath() {
		return folder("certs");
	}

	public String getThinAgentDataPath() {
		return folder("thinagents");
	}
}
