/*
 * Runs a scheduled backup for one agent, and only while that agent's backup interval is nonzero.
 * Each run creates a scratch directory under the configured temp path. AgentBackup writes into
 * that directory from the agent's handler holder, and the directory is always deleted afterwards.
 */
package components.agent.schedulers.tasks;

import components.agent.backup.AgentBackup;
import components.agent.manager.AgentManager;
import components.base.utils.PathUtils;
import components.common.scheduler.Task;
import components.core.error.AgentErrorHandler;

import java.nio.file.Files;
import java.nio.file.Paths;

public class AutoBackup extends Task {
	public AutoBackup(String id) {
		super(id);
		
		this.setExecuteOnStale(true);
		setTaskIntervalConfig(AgentManager.getInstance().getConfigHandler(this.id).getBackupConfig().getAutoBackupIntervalConfig());
	}

	public synchronized boolean isEnabled() {
		return (AgentManager.getInstance().getConfigHandler(this.id).getBackupConfig().getBackupInterval() != 0);
	}
	
	@Override
	public boolean runTask() {
		try {
			// If another run holds the task lock, this overlapping run returns true and does
			// nothing.
			if (!getTaskLock().tryLock())
				return true;
			
			// The interval is checked again under the lock, so a zero interval skips the backup
			// even when the task was already scheduled.
			if (AgentManager.getInstance().getConfigHandler(this.id).getBackupConfig().getBackupInterval() != 0) {
				String dataPath = Files.createTempDirectory(Paths.get(AgentManager.getInstance().getConfigHandler(this.id).getSystemConfig().getTempPath()),"backupdata").toAbsolutePath().toString();
				try {
					AgentBackup backup = new AgentBackup(AgentManager.getInstance().getConfigHandler(this.id).getBackupConfig(), dataPath);
					
					backup.runBackup(AgentManager.getInstance().getAgentHandlerHolder(this.id));
				} finally {
					// The recursive delete sits in finally, so the scratch data is removed whether
					// or not runBackup throws.
					PathUtils.delete(dataPath, true);
				}
			}
		} catch (Exception e) {
			AgentErrorHandler.handleException(e);
			return true;
		} finally {
			if (getTaskLock().isHeldByCurrentThread())
				getTaskLock().unlock();
		}

		return true;
	}
}
