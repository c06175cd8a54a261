/*
 * Keeps one shared set of three java.util.logging loggers: the agent's general log, a mail log and
 * a sync log. The static instance starts with a null path, so all three write through the default
 * console handlers until init is called with a folder. Each construction, including init and
 * initLogSync, runs createLogger, which strips the named logger's existing handlers before
 * attaching a fresh file handler.
 */
package components.base.log;

import java.io.File;
import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/** The agent's logs: agent.log, mail.log and sync.log in the log folder; console until init. */
public class LogManager {
	/**
	 * Replaced as a whole by init, so callers should read LogManager.logger each time rather than
	 * keep the instance.
	 */
	public static LogManager logger = new LogManager(null);
	/** null: console logging. */
	public final String logPath;
	private final Logger log;
	private final Logger logMail;
	private Logger logSync;

	private LogManager(String logPath) {
		this.logPath = logPath;
		log = createLogger("agent");
		logMail = createLogger("mail");
		logSync = createLogger("sync");
	}

	public static synchronized void init(String logPath) {
		logger = new LogManager(logPath);
	}

	public Logger getLog() {
		return log;
	}

	public Logger getLogMail() {
		return logMail;
	}

	public Logger getLogSync() {
		return logSync;
	}

	/**
	 * Rebuilds only the sync logger, closing its current handlers first, without touching the
	 * agent and mail logs.
	 */
	public void initLogSync() {
		logSync = createLogger("sync");
	}

	/** A logger writing to <logPath>/<name>.log, or to the console. */
	public Logger createLogger(String name) {
		// Logger.getLogger returns the same object for the same name, so every LogManager instance
		// shares these loggers and their handlers.
		Logger l = Logger.getLogger("components.log." + name);
		if (logPath == null)
			return l;
		// Without this, each re-init would add another FileHandler to the shared logger and every
		// line would be written once per handler.
		closeLogger(l);
		try {
			new File(logPath).mkdirs();
			// Limit of 10,000,000 bytes with a single generation; append true keeps earlier
			// content across restarts.
			FileHandler fh = new FileHandler(new File(logPath, name + ".log").getAbsolutePath(), 10_000_000, 1, true);
			fh.setFormatter(new SimpleFormatter());
			l.addHandler(fh);
			// Stops records from also reaching the root console handler once file output is
			// attached.
			l.setUseParentHandlers(false);
		} catch (IOException e) {
			// When opening fails, no file handler is attached, so the warning goes through
			// whatever parent handlers the logger still uses.
			l.log(Level.WARNING, "Log file " + name + " not opened", e);
		}
		return l;
	}

	public static void closeLogger(Logger l) {
		for (Handler h : l.getHandlers()) {
			l.removeHandler(h);
			h.close();
		}
	}
}
