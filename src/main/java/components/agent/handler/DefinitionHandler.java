/*
 * Runs SNMP walks for a known device or a bare host address, and looks up part numbers in a
 * properties-style file. Both walk entries build an SnmpRequest and share walk, which handles a
 * device that does not answer and closes the SNMP session.
 */
package components.agent.handler;

import components.agent.interfaces.IDefinitionHandler;
import components.agent.manager.AgentManager;
import components.base.exceptions.LoggedException;
import components.base.log.LogManager;
import components.core.configuration.SnmpSetting;
import components.core.device.NetworkDevice;
import components.core.locale.ThreadLocalizer;
import components.core.snmp.DeviceWalker;
import components.core.snmp.LoggedUnknownHostException;
import components.core.snmp.SnmpCore;
import components.snmp.SnmpApiExceptions;
import components.snmp.SnmpRequest;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Model definitions (definitions/parts.properties) and device walks (walks/). */
public class DefinitionHandler implements IDefinitionHandler {
	private final String agentId;

	public DefinitionHandler(String agentId) {
		this.agentId = agentId;
	}

	/** A null setting means the device's; a device that does not answer gives null unless throwErrors. */
	@Override
	public DeviceWalker mibWalk(NetworkDevice device, String rootOid, SnmpSetting setting, boolean throwErrors)
			throws Exception {
		// getNewValidatedRequest yields null when the device does not answer, and walk handles
		// that case.
		return walk(SnmpCore.getInstance().getNewValidatedRequest(device, setting != null ? setting : device.getSnmpSetting()),
				device.ipAddress, rootOid, throwErrors);
	}

	/** A null setting means each SNMP setting in turn; a name that does not resolve throws LoggedUnknownHostException. */
	@Override
	public DeviceWalker mibWalk(String hostIp, String rootOid, SnmpSetting setting, boolean throwErrors) throws Exception {
		try {
			// Name resolution is checked first, so an unresolvable name fails with its own
			// exception rather than as an unreachable device.
			InetAddress.getByName(hostIp);
		} catch (UnknownHostException e) {
			throw new LoggedUnknownHostException("Unknown host: " + hostIp, e);
		}
		// A temporary device, never added to the device list, carries the agent and address for
		// the request.
		NetworkDevice d = new NetworkDevice();
		d.agentId = agentId;
		d.ipAddress = hostIp;
		return walk(setting != null ? SnmpCore.getInstance().getNewValidatedRequest(d, setting)
				: SnmpCore.getInstance().findRequest(d, AgentManager.getInstance().getConfigHandler(agentId).getSnmpConfig().snmpSettings),
				hostIp, rootOid, throwErrors);
	}

	private DeviceWalker walk(SnmpRequest req, String ip, String rootOid, boolean throwErrors) throws Exception {
		// The error recorded for this address is popped and attached as the cause.
		if (req == null) {
			if (throwErrors)
				throw new LoggedException(ThreadLocalizer.getRestLocalizer().deviceNotReachable + ": " + ip,
						SnmpApiExceptions.pop(ip));
			return null;
		}
		try {
			// The session is closed as soon as the DeviceWalker constructor returns or throws.
			return new DeviceWalker(req, rootOid, AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getWalksPath());
		} finally {
			req.closeSession();
		}
	}

	/** Lines `<model>|<supply description>=<part number>`; null when the file or the line is missing. */
	@Override
	public String getPartNumber(String model, String supplyDescription) {
		File f = new File(AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getDefinitionsPath(),
				"parts.properties");
		try {
			if (f.isFile())
				for (String l : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
					// lastIndexOf splits at the last '=': "M1|Black Toner = 123" gives the key
					// "M1|Black Toner" and the value "123". eq > 0 skips lines that start with
					// '=', and the first matching line wins.
					int eq = l.lastIndexOf('=');
					if (!l.startsWith("#") && eq > 0 && l.substring(0, eq).trim().equals(model + "|" + supplyDescription))
						return l.substring(eq + 1).trim();
				}
		} catch (Exception e) {
			// A read error is logged as a warning and the lookup returns null, just as for a
			// missing line.
			LogManager.logger.getLog().warning("Cannot read " + f + ": " + e);
		}
		return null;
	}
}
