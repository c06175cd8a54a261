/*
 * Builds tray-level notifications for one agent every five minutes. The interval is fixed in code,
 * and the task is enabled through the current global notification config rather than the agent's
 * own config handler. The task lock and the shared notification lock keep each build separate from
 * overlapping runs.
 */
package components.agent.schedulers.tasks;

import components.agent.manager.AgentManager;
import components.common.scheduler.IntervalUnitEnum;
import components.common.scheduler.Task;
import components.common.scheduler.TaskIntervalConfig;
import components.core.error.AgentErrorHandler;
import components.core.manager.ConfigManager;
import components.core.manager.LockManager;

public class NotifyTrayLevels extends Task {
	public NotifyTrayLevels(String agentId) {
		super(agentId);
		
		TaskIntervalConfig interval = new TaskIntervalConfig(IntervalUnitEnum.Minute, 5, false);
		interval.setHours(true);
		interval.setDays(true);

		setTaskIntervalConfig(interval);
	}

	@Override
	public synchronized boolean isEnabled() {
		return (ConfigManager.getCurrentConfig().getNotificationConfig().isDoTrayLevelNotification());
	}
	
	@Override
	public boolean runTask() {
		try {
			// A busy task lock returns false and skips the build.
			if (!getTaskLock().tryLock())
				return false;
	
			LockManager.getInstance().getNotificationTaskLock();
			
			AgentManager.getInstance().getNotificationHandler(this.id).buildTrayLevelNotifications(false);
		} catch (Exception e) {
			AgentErrorHandler.handleException(e);
			// Failures are reported and still return true. The finally block then frees the
			// notification lock and the task lock.
			return true;
		} finally {
			LockManager.getInstance().freeNotificationTaskLock();
			if (getTaskLock().isHeldByCurrentThread())
				getTaskLock().unlock();
		}
		return true;
	}
}
