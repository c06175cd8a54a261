/*
 * Records the time of the last sync, stored as a Date and exposed as a java.sql.Timestamp.
 */
package components.core.configuration;

import components.common.configuration.ConfigBase;

import java.sql.Timestamp;
import java.util.Date;

/** When tasks last ran. */
public class TasksRunned extends ConfigBase {
	public Date lastSync;

	@Override
	protected int currentVersion() {
		return 1;
	}

	public Timestamp getLastSync() {
		// Builds a new Timestamp from the stored milliseconds; a null value stays null.
		return lastSync == null ? null : new Timestamp(lastSync.getTime());
	}

	public void setLastSync(Timestamp t) {
		lastSync = t;
	}
}
