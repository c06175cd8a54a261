/*
 * Runs periodic housekeeping for one agent. It purges old sent notifications and old database
 * history and change rows, trims ThinAgent change lists, and deletes aged or rotated files from
 * the log, device-list and base-data folders. runTask calls the six cleaners in a fixed order
 * under the task lock. runCleaner calls a single cleaner by name without taking that lock. Each
 * cleaner catches and reports its own exceptions, so a failure in one never stops the ones after
 * it.
 */
package components.agent.schedulers.tasks;

import components.agent.interfaces.IStoreHandler;
import components.agent.manager.AgentManager;
import components.agent.manager.QueueManager;
import components.base.log.LogManager;
import components.base.mapper.DateAdapter;
import components.base.utils.FileUtils;
import components.base.utils.PathUtils;
import components.common.scheduler.Task;
import components.core.error.AgentErrorHandler;
import components.core.notifications.AgentNotificationBase;
import components.core.thinagent.ThinAgentClient;

import java.io.File;
import java.io.FileFilter;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class GarbageCollector extends Task {
	public GarbageCollector(String agentId) {
		super(agentId);
		
		this.setExecuteOnStale(true);
		setTaskIntervalConfig(AgentManager.getInstance().getConfigHandler(this.id).getSystemConfig().getGarbageCollectorIntervalConfig());
	}
	
	@Override
	public boolean runTask() {
		try {
			// A busy lock counts as success: the overlapping run returns true and cleans nothing.
			if (!getTaskLock().tryLock())
				return true;
			
			notificationsCleaner();
			historyCleaner();
			logFileCleaner();
			scanCleaner();
			backupCleaner();
			changesCleaner();
		} catch (Exception e) {
			AgentErrorHandler.handleException(e);
			// Only failures outside the cleaners reach this catch, such as lock errors, because
			// each cleaner handles its own exceptions.
			return false;
		} finally {
			if (getTaskLock().isHeldByCurrentThread())
				getTaskLock().unlock();
		}
		
		return true;
	}
	
	public void runCleaner(String name)
	{
		// The string must match a private method name exactly. Unknown names fall to the default
		// branch and do nothing.
		switch (name) {
		case "notificationsCleaner":
			notificationsCleaner();
			break;
		case "historyCleaner":
			historyCleaner();
			break;
		case "changesCleaner":
			changesCleaner();
			break;
		case "logFileCleaner":
			logFileCleaner();
			break;
		case "scanCleaner":
			scanCleaner();
			break;
		case "backupCleaner":
			backupCleaner();
			break;
		default:
			break;
		}
	}
	
	private void notificationsCleaner() {
		try {
			LogManager.logger.getLog().info("Running Notification Clean");
			Calendar cal = Calendar.getInstance();
			// The cutoff is now minus the configured keep days. With 30 days, any notification
			// sent more than 30 days ago goes to QueueManager.clean.
			cal.add(Calendar.DAY_OF_YEAR, -1 * AgentManager.getInstance().getConfigHandler(this.id).getNotificationConfig().getKeepNotificationsDays());
			List<AgentNotificationBase> sendMessages = AgentManager.getInstance().getStoreHandler(this.id).getSendNotifications();
			for(AgentNotificationBase notification : sendMessages) {
				// A notification with no sentDate was never sent, so it is kept whatever its age.
				if ((notification.sentDate != null) && (notification.sentDate.before(cal.getTime())))
					QueueManager.getInstance().clean(notification);
			}
			LogManager.logger.getLog().info("Finished Notification Clean");
		} catch (Exception e) {
			AgentErrorHandler.handleException(e);
		}
	}
	
	private void historyCleaner() {
		try {
			LogManager.logger.getLog().info("Running DB History Clean");
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.DAY_OF_YEAR, -1 * AgentManager.getInstance().getConfigHandler(this.id).getSystemConfig().getHistoryDays());
			IStoreHandler handler = AgentManager.getInstance().getStoreHandler(this.id);
			DateAdapter da = new DateAdapter();
			// A midnight time is appended to the marshalled date. With 90 history days, rows
			// stamped at or before midnight of the day 90 days back match the deletes below.
			String d = da.marshal(cal.getTime()) +" 00:00:00";
			String sql = String.format("delete from counters where counterCheckDate <= '%s'", d);
			handler.getStore().execStatement(sql);
			sql = String.format("delete from tonerlevels where tonerLevelCheckDate <= '%s'", d);
			handler.getStore().execStatement(sql);
			sql = String.format("delete from alerts where alertRealTime <= '%s'", d);
			handler.getStore().execStatement(sql);
			// Once the history rows are gone, the current in-memory print devices are written back
			// in full. Store handler cleanup runs afterwards.
			AgentManager.getInstance().getStoreHandler(this.id).persistDevicesFull(AgentManager.getInstance().getDeviceHandler(this.id).getPrintDevices());
			LogManager.logger.getLog().info("Finished DB History Clean");
			
			AgentManager.getInstance().getAgentHandlerHolder(this.id).cleanupStoreHandlers();
		} catch (Exception e) {
			AgentErrorHandler.handleException(e);
		}
	}
	
	private void changesCleaner() {
		try {
			LogManager.logger.getLog().info("Running DB ObjectChanges Clean");
			//delete ObjectChanges > 1 month
			Calendar cal = Calendar.getInstance();
			// The change-row cutoff is fixed at one calendar month and does not come from config.
			cal.add(Calendar.MONTH, -1);
			IStoreHandler handler = AgentManager.getInstance().getStoreHandler(this.id);
			DateAdapter da = new DateAdapter();
			String d = da.marshal(cal.getTime()) +" 00:00:00";
			String sql = String.format("delete from objectchanges where recordTimestamp <= '%s'", d);
			handler.getStore().execStatement(sql);
			LogManager.logger.getLog().info("Finished DB ObjectChanges Clean");
			
			AgentManager.getInstance().getAgentHandlerHolder(this.id).cleanupStoreHandlers();
			
			//delete not synced data for ThinAgents (if timestamp != null)
			if (AgentManager.getInstance().getConfigHandler(this.id).getAgentConfig().isThinAgentServiceBooked()) {
				LogManager.logger.getLog().info("Running ThinAgent ObjectChanges Clean");
				if (AgentManager.getInstance().getAgentHandlerHolder(this.id).getThinAgentClients() != null &&
						 AgentManager.getInstance().getAgentHandlerHolder(this.id).getThinAgentClients().getClients() != null)
					for (ThinAgentClient thinCl : AgentManager.getInstance().getAgentHandlerHolder(this.id).getThinAgentClients().getClients()) {
						if (thinCl.configData != null && thinCl.configData.changedItems != null) {
							// The trim point is the earlier of the client's down-sync timestamp
							// and the agent's last sync. When there is no last sync, the down-sync
							// timestamp is used as is.
							Timestamp removeChanges = thinCl.downSyncTimestamp;
							if ((removeChanges != null) 
									&& (AgentManager.getInstance().getConfigHandler(this.id).getTasksRunned().getLastSync() != null) 
									&& (removeChanges.after(AgentManager.getInstance().getConfigHandler(this.id).getTasksRunned().getLastSync()))) 
								removeChanges = AgentManager.getInstance().getConfigHandler(this.id).getTasksRunned().getLastSync();
							// A client that has no down-sync timestamp keeps all of its changed
							// items.
							if (removeChanges != null)
								thinCl.configData.changedItems.removeByTimestamp(removeChanges, 48);
						}
					}
				LogManager.logger.getLog().info("Finished ThinAgent ObjectChanges Clean");
			}
		} catch (Exception e) {
			AgentErrorHandler.handleException(e);
		}
	}
	
	private void logFileCleaner() {
		try {
			LogManager.logger.getLog().info("Running Logfile Clean");
			// The cutoff starts one month back. Later it moves to seven days back for service
			// logs, after the filters that use the one-month value have run.
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.MONTH, -1);
			File folder = new File(AgentManager.getInstance().getConfigHandler(this.id).getSystemConfig().getLogFilesPath());
			FileFilter filter = new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					if (pathname.isDirectory())
						return false;
					
					// Only scan logs whose last modification is older than the cutoff are removed.
					// Matching is done on the whole absolute path.
					if (pathname.isFile() && pathname.getAbsolutePath().contains("scanlog_")) {
						Calendar modified = Calendar.getInstance();
						modified.setTime(new Date(pathname.lastModified()));
						if (cal.after(modified))
							return true;
					}
					return false;
				}
			};
			
			// listFiles applies the filter right away. If the folder cannot be listed it returns
			// null, and the loop then throws into the outer catch, which skips the remaining
			// steps.
			for(File path : folder.listFiles(filter)) {
				try {
					if (path.isFile())
						FileUtils.delete(path);
				} catch (Exception e) {
					// A file that fails to delete is skipped, so one locked file does not stop the
					// rest.
					continue;
				}
			}
			filter = new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					if (pathname.isDirectory())
						return false;
					
					// Lock files whose names end in a digit, a separator and up to four digits
					// before lck are deleted whatever their age.
					if (pathname.isFile() && pathname.getAbsolutePath().matches(".*\\.\\d\\.\\d{1,4}.lck"))
						return true;
					
					return false;
				}
			};
			for(File path : folder.listFiles(filter)) {
				try {
					if (path.isFile())
						FileUtils.delete(path);
				} catch (Exception e) {
					continue;
				}
			}
			filter = new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					if (pathname.isDirectory())
						return false;
					
					// Rotated SNMP logs ending in a digit, a dot and one to four digits are
					// deleted whatever their age. The active snmplog file has no such suffix and
					// is kept.
					if (pathname.isFile() && pathname.getAbsolutePath().matches(".*snmplog\\.\\d\\.\\d{1,4}"))
						return true;
					
					return false;
				}
			};
			for(File path : folder.listFiles(filter)) {
				try {
					if (path.isFile())
						FileUtils.delete(path);
				} catch (Exception e) {
					continue;
				}
			}
			
			// The earlier filters have already been evaluated, so changing the shared calendar now
			// only affects the next filter. The result is now minus seven days.
			cal.add(Calendar.MONTH, 1);
			cal.add(Calendar.DAY_OF_YEAR, -7);
			filter = new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					if (pathname.isDirectory())
						return false;
					
					// Service and watchdog logs for any of the three name prefixes are removed
					// once they are more than a week old.
					if (pathname.isFile() && (pathname.getAbsolutePath().contains("scService") || pathname.getAbsolutePath().contains("fdService") || pathname.getAbsolutePath().contains("iq4dService") ||
							pathname.getAbsolutePath().contains("scWatchdog") || pathname.getAbsolutePath().contains("fdWatchdog") || pathname.getAbsolutePath().contains("iq4dWatchdog"))) {
						Calendar modified = Calendar.getInstance();
						modified.setTime(new Date(pathname.lastModified()));
						if (cal.after(modified))
							return true;
					}
					return false;
				}
			};
			for(File path : folder.listFiles(filter)) {
				try {
					if (path.isFile())
						FileUtils.delete(path);
				} catch (Exception e) {
					continue;
				}
			}
			LogManager.logger.getLog().info("Finished Logfile Clean");
		} catch (Exception e) {
			AgentErrorHandler.handleException(e);
		}
	}
	
	private void scanCleaner() {
		try {
			LogManager.logger.getLog().info("Running Scan Result Clean");
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.MONTH, -1);
			File folder = new File(AgentManager.getInstance().getConfigHandler(this.id).getSystemConfig().getDeviceListsPath());
			FileFilter filter = new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					if (pathname.isDirectory())
						return false;
					
					// Network scan result files in the device-lists folder are removed once they
					// are more than a month old.
					if (pathname.isFile() && pathname.getAbsolutePath().contains("netscan_")) {
						Calendar modified = Calendar.getInstance();
						modified.setTime(new Date(pathname.lastModified()));
						if (cal.after(modified))
							return true;
					}
					return false;
				}
			};
			
			for(File path : folder.listFiles(filter)) {
				try {
					if (path.isFile())
						FileUtils.delete(path);
				} catch (Exception e) {
					continue;
				}
			}
			LogManager.logger.getLog().info("Finished Scan Result Clean");
		} catch (Exception e) {
			AgentErrorHandler.handleException(e);
		}
	}
	
	private void backupCleaner() {
		try {
			LogManager.logger.getLog().info("Running Backup Clean");
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.MONTH, -1);
			File folder = new File(AgentManager.getInstance().getConfigHandler(this.id).getSystemConfig().getBaseDataPath());
			FileFilter filter = new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					// Only directories count here. Those whose path contains db_, config_ or
					// agents_ and were last modified over a month ago are deleted recursively.
					if (pathname.isDirectory() && (pathname.getAbsolutePath().contains("db_") || pathname.getAbsolutePath().contains("config_") || pathname.getAbsolutePath().contains("agents_")) ) {
						Calendar modified = Calendar.getInstance();
						modified.setTime(new Date(pathname.lastModified()));
						if (cal.after(modified))
							return true;
					}
					return false;
				}
			};
			
			for(File path : folder.listFiles(filter)) {
				if (path.isDirectory())
					PathUtils.delete(path.getAbsolutePath(), true);
			}
			LogManager.logger.getLog().info("Finished Backup Clean");
		} catch (Exception e) {
			AgentErrorHandler.handleException(e);
		}
	}
}
