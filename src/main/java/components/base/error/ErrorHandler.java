package components.base.error;

import components.base.exceptions.LoggedException;
import components.base.log.LogManager;

import java.util.logging.Level;
import java.util.logging.Logger;

/** Logs exceptions; a null log means the general log. */
public class ErrorHandler {
	public static void handleException(Exception e) {
		handleException(null, e, true);
	}

	public static void handleException(Logger log, Exception e) {
		handleException(log, e, true);
	}

	/** trace: with the stack trace. A LoggedException was already logged: message only. */
	public static void handleException(Logger log, Exception e, boolean trace) {
		if (log == null)
			log = LogManager.logger.getLog();
		if (trace && !(e instanceof LoggedException))
			log.log(Level.SEVERE, e.toString(), e);
		else
			log.warning(e.toString());
	}

	public static void logException(Logger log, Exception e) {
		handleException(log, e, true);
	}
}
