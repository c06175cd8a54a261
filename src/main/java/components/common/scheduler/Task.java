package components.common.scheduler;

import components.base.error.ErrorHandler;
import components.base.log.LogManager;

import java.util.Date;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A scheduled task of an agent. Runs fall on the grid of the interval (multiples of it since the
 * epoch), so tasks with the same interval share their next run.
 */
public abstract class Task implements Runnable {
	protected String id;
	private final ReentrantLock taskLock = new ReentrantLock();
	private TaskIntervalConfig intervalConfig = new TaskIntervalConfig();
	private boolean executeOnStale;
	private boolean logExecution = true;
	private volatile Date nextRun;

	public Task(String id) {
		this.id = id;
		setTaskIntervalConfig(intervalConfig);
	}

	protected void setTaskIntervalConfig(TaskIntervalConfig config) {
		if (config != null)
			intervalConfig = config;
		long iv = getIntervalMillis();
		nextRun = new Date((System.currentTimeMillis() / iv + 1) * iv);
	}

	protected void setExecuteOnStale(boolean b) {
		executeOnStale = b;
	}

	protected void setLogExecution(boolean b) {
		logExecution = b;
	}

	public boolean isEnabled() {
		return true;
	}

	public abstract boolean runTask();

	protected ReentrantLock getTaskLock() {
		return taskLock;
	}

	public Date getNextRun() {
		return nextRun;
	}

	public long getIntervalMillis() {
		return intervalConfig.getIntervalMillis();
	}

	/** 0 when executeOnStale (stale at start), else up to nextRun. */
	public long getInitialDelay() {
		return executeOnStale ? 0 : Math.max(0, nextRun.getTime() - System.currentTimeMillis());
	}

	@Override
	public void run() {
		try {
			if (isEnabled()) {
				boolean ok = runTask();
				if (logExecution)
					LogManager.logger.getLog().info(getClass().getSimpleName() + " (" + id + ") run " + (ok ? "succeeded" : "failed"));
			}
		} catch (Exception e) {
			ErrorHandler.handleException(e);
		} finally {
			long now = System.currentTimeMillis(), iv = getIntervalMillis();
			// not after an early run on stale start
			if (nextRun.getTime() - now < iv / 2)
				nextRun = new Date((Math.max(now, nextRun.getTime()) / iv + 1) * iv);
		}
	}
}
