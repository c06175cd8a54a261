package components.core.configuration;

import components.common.configuration.ConfigBase;

/** The tracking config of a thin agent; no settings of its own yet. */
public class TrackingConfig extends ConfigBase {

	@Override
	protected int currentVersion() {
		return 1;
	}
}
