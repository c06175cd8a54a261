/*
 * Recomputes hasLicense on every print device of the agent. A device counts as licensed only when
 * it has a non-empty serial number and a regular file with that name plus .key exists in the keys
 * folder under the config path.
 */
package components.agent.handler;

import components.agent.interfaces.ILicenseHandler;
import components.agent.manager.AgentManager;
import components.core.device.NetworkDevice;

import java.io.File;

/** Licences come as key files config/keys/<serial number>.key, written only by the key update. */
public class LicenseHandler implements ILicenseHandler {
	private final String agentId;

	public LicenseHandler(String agentId) {
		this.agentId = agentId;
	}

	@Override
	public void checkKeys() throws Exception {
		File keys = new File(AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getConfigPath(), "keys");
		// The flag is set again on every call, so deleting a key file clears it on the next check.
		for (NetworkDevice d : AgentManager.getInstance().getDeviceHandler(agentId).getPrintDevices())
			d.hasLicense = d.serialNumber != null && !d.serialNumber.isEmpty() && new File(keys, d.serialNumber + ".key").isFile();
	}
}
