/*
 * Runs agent tasks on a two-thread scheduled executor. After each run a task reschedules itself
 * for the time its getNextRun reports, so the period comes from the task rather than a fixed rate.
 * start creates the counter-and-level task, publishes it in a static field, and schedules it
 * together with the backup, garbage collection and interval sync tasks. stop shuts the executor
 * down, which ends every rescheduling chain. Subclasses reuse the scheduling and override start
 * with their own task list.
 */
package components.agent.schedulers;

import components.agent.interfaces.IDeviceHandler;
import components.agent.manager.AgentManager;
import components.agent.schedulers.tasks.AutoBackup;
import components.agent.schedulers.tasks.GarbageCollector;
import components.agent.schedulers.tasks.IntervalSync;
import components.agent.sync.AgentSyncHandler;
import components.agent.sync.SyncTransportThread;
import components.common.scheduler.IntervalUnitEnum;
import components.common.scheduler.Task;
import components.common.scheduler.TaskIntervalConfig;
import components.core.configuration.SyncConfig;
import components.core.device.NetworkDevice;
import components.core.error.AgentErrorHandler;
import components.core.manager.LockManager;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/** Scheduler of the agent's tasks; holds the task that reads counters and levels of the managed devices. */
public class DeviceTracking {
	/**
	 * Static, so the instance started last overwrites it for all instances.
	 */
	public static Task trackDeviceCounterAndLevel;
	protected final ScheduledExecutorService executor = Executors.newScheduledThreadPool(2);
	/**
	 * Incremented once for each task passed to schedule by this instance.
	 */
	public int tasks;
	protected final String agentId;

	public DeviceTracking(String agentId) {
		this.agentId = agentId;
	}

	public void start() {
		trackDeviceCounterAndLevel = new TrackDeviceCounterAndLevel(agentId);
		schedule(new AutoBackup(agentId), new GarbageCollector(agentId), new IntervalSync(agentId), trackDeviceCounterAndLevel);
	}

	protected void schedule(Task... list) {
		for (Task task : list) {
			tasks++;
			schedule(task, task.getInitialDelay());
		}
	}

	/** Runs the task after the delay, then again at its next run. */
	private void schedule(Task task, long delay) {
		executor.schedule(() -> {
			try {
				task.run();
			} finally {
				// The finally block reschedules even when run throws. Once stop has shut the
				// executor down the chain ends. A next run already in the past gives delay 0, so
				// the task runs at once.
				if (!executor.isShutdown())
					schedule(task, Math.max(0, task.getNextRun().getTime() - System.currentTimeMillis()));
			}
		}, delay, TimeUnit.MILLISECONDS);
	}

	public void stop() {
		// shutdownNow interrupts running tasks and drops the pending ones.
		executor.shutdownNow();
	}

	/** Reads and persists counters and levels of the managed licensed printers; then syncs when SyncConfig says so. */
	static class TrackDeviceCounterAndLevel extends Task {
		TrackDeviceCounterAndLevel(String agentId) {
			super(agentId);
			setTaskIntervalConfig(new TaskIntervalConfig(IntervalUnitEnum.Hour, 1, false));
		}

		public boolean runTask() {
			// If a previous run still holds the task lock, this run is skipped; true is returned
			// either way.
			if (!getTaskLock().tryLock())
				return true;
			AgentManager manager = AgentManager.getInstance();
			try {
				// Held for the whole device loop and the sync push, and released in the finally
				// block.
				LockManager.getInstance().getTrackTaskLock();
				manager.getLicenseHandler(id).checkKeys();
				IDeviceHandler devices = manager.getDeviceHandler(id);
				for (NetworkDevice device : devices.getManagedDevices()) {
					// Skips non-printers, unlicensed devices and devices whose extServiceTypes is
					// 5.
					if (!device.isPrinter() || !device.hasLicense || device.extServiceTypes == 5)
						continue;
					try {
						NetworkDevice.setFullUpdateOptions(device);
						devices.fetchDeviceData(device, "Track Counter and Level");
						devices.persistFetchedDeviceData(device);
					} catch (Exception e) {
						AgentErrorHandler.handleException(e);
					}
				}
				SyncConfig sync = manager.getConfigHandler(id).getSyncConfig();
				// No push happens while the upstream task lock is taken.
				if (sync.isSyncEnabled() && sync.isSyncAfterVBMCounterUpdate() && !LockManager.getInstance().isUpstreamTaskLocked()) {
					AgentSyncHandler syncHandler = AgentSyncHandler.getNewInstance(id);
					if (syncHandler.buildSyncData(false, false))
						new SyncTransportThread(syncHandler, "Track Push Sync").run();
				}
			} catch (Exception e) {
				AgentErrorHandler.handleException(e);
			} finally {
				// The track lock and store handlers are released before the task lock, so the next
				// run cannot begin before cleanup is done.
				LockManager.getInstance().freeTrackTaskLock();
				manager.getAgentHandlerHolder(id).cleanupStoreHandlers();
				getTaskLock().unlock();
			}
			return true;
		}
	}
}
