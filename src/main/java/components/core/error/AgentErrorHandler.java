/*
 * Logs agent exceptions as warnings, either as a caller's message followed by the base handler's
 * treatment, or as one line tagged with the device.
 */
package components.core.error;

import components.base.error.ErrorHandler;
import components.base.log.LogManager;
import components.core.device.NetworkDevice;

import java.util.logging.Logger;

public class AgentErrorHandler extends ErrorHandler {
	public static void handleException(Logger log, Exception e, String message, boolean trace) {
		(log != null ? log : LogManager.logger.getLog()).warning(message);
		handleException(log, e, trace);
	}

	public static void handleException(Exception e, NetworkDevice device) {
		// A null device is logged under the word device.
		LogManager.logger.getLog().warning((device != null ? device.getDeviceLogShort() : "device") + ": " + e);
	}
}
