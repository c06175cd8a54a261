package components.core.configuration;

import components.common.configuration.ConfigBase;

/** The update config of a thin agent; no settings of its own yet. */
public class UpdateConfig extends ConfigBase {

	@Override
	protected int currentVersion() {
		return 1;
	}
}
