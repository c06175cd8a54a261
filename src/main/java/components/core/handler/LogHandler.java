/*
 * Keeps one shared LogHandler tied to a LogManager. The SNMP logger is made when the handler is
 * built, while the thin agent logger exists only between initLogThinAgent and closeLogThinAgent.
 */
package components.core.handler;

import components.base.log.LogManager;

import java.util.logging.Logger;

/** The thin agent log (thinagent.log) and the SNMP log (snmp.log) beside the logs of a LogManager. */
public class LogHandler {
	private static LogHandler handler;
	private final LogManager manager;
	public Logger logThinAgent;
	public Logger logSnmp;

	private LogHandler(LogManager manager) {
		this.manager = manager;
		logSnmp = manager.createLogger("snmp");
	}

	public static synchronized LogHandler getHandler(LogManager logger) {
		// A call with another LogManager replaces the shared handler, and later callers get the
		// new one.
		if (handler == null || handler.manager != logger)
			handler = new LogHandler(logger);
		return handler;
	}

	public synchronized void initLogThinAgent() {
		logThinAgent = manager.createLogger("thinagent");
	}

	public synchronized void closeLogThinAgent() {
		if (logThinAgent != null)
			LogManager.closeLogger(logThinAgent);
		// Nulled after closing, so a second close does nothing.
		logThinAgent = null;
	}

	public Logger getLog() {
		return manager.getLog();
	}
}
