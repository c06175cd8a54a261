package components.core.configuration;

import components.common.configuration.ConfigBase;

import java.util.Date;

/** The sync state of a thin agent: its last up and down sync. */
public class AmqSyncConfig extends ConfigBase {
	public Date upSyncTimestamp;
	public Date downSyncTimestamp;

	@Override
	protected int currentVersion() {
		return 1;
	}

	public void setUpSyncTimestamp(Date t) {
		upSyncTimestamp = t;
	}

	public void setDownSyncTimestamp(Date t) {
		downSyncTimestamp = t;
	}
}
