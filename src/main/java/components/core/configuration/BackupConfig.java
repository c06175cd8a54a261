/*
 * Stores the backup settings: the interval, the password, and the schedule of the automatic
 * backup, which defaults to once a day.
 */
package components.core.configuration;

import components.common.configuration.ConfigBase;
import components.common.scheduler.IntervalUnitEnum;
import components.common.scheduler.TaskIntervalConfig;

/** Automatic backup: backupInterval 0 = off. */
public class BackupConfig extends ConfigBase {
	public int backupInterval;
	public String backupPassword = "";
	public TaskIntervalConfig autoBackupIntervalConfig = new TaskIntervalConfig(IntervalUnitEnum.Day, 1, false);

	@Override
	protected int currentVersion() {
		return 1;
	}

	public int getBackupInterval() {
		return backupInterval;
	}

	public TaskIntervalConfig getAutoBackupIntervalConfig() {
		return autoBackupIntervalConfig;
	}

	public String getBackupPassword() {
		return backupPassword;
	}

	public void setBackupPassword(String p) {
		backupPassword = p;
	}

	/** A copy for the GUI with the password masked. */
	public BackupConfig buildGuiClone() throws Exception {
		// The object returned by copy gets its password overwritten with a fixed mask before it
		// goes to the GUI, so the stored password is not handed out.
		BackupConfig c = copy();
		c.backupPassword = "############";
		return c;
	}
}
