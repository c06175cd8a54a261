/*
 * Runs the periodic push sync for one agent. It builds the sync data with AgentSyncHandler and
 * hands it to a SyncTransportThread. It coordinates with the device tracking task and with other
 * sync tasks through the shared LockManager track, upstream and downstream locks. The task lock
 * prevents two runs from overlapping, and the finally block releases every shared lock on all exit
 * paths.
 */
package components.agent.schedulers.tasks;

import components.agent.manager.AgentManager;
import components.agent.schedulers.DeviceTracking;
import components.agent.sync.AgentSyncHandler;
import components.agent.sync.SyncTransportThread;
import components.base.log.LogManager;
import components.base.utils.RuntimeUtils;
import components.common.scheduler.Task;
import components.core.error.AgentErrorHandler;
import components.core.manager.LockManager;

public class IntervalSync extends Task {    
    public IntervalSync(String agentId) {
        super(agentId);

        setTaskIntervalConfig(AgentManager.getInstance().getConfigHandler(this.id).getSyncConfig().getSyncIntervalConfig());
    }
    
    @Override
    public synchronized boolean isEnabled() {
        return AgentManager.getInstance().getConfigHandler(this.id).getSyncConfig().isSyncIntervalEnabled();
    }
    
    @Override
    public boolean runTask() {
        try {
            // The global skip-sync flag is checked before the task lock is taken, so skipped runs
            // never contend for it.
            if(RuntimeUtils.getInstance().skipSync)
                return true;
            
            if (!getTaskLock().tryLock())
                return true;
            
            //Skip task if TrackDeviceCounterAndLevel will execute the following sync
            if (DeviceTracking.trackDeviceCounterAndLevel.getNextRun().equals(getNextRun()) && AgentManager.getInstance().getConfigHandler(this.id).getSyncConfig().isSyncAfterVBMCounterUpdate() && AgentManager.getInstance().getConfigHandler(this.id).getSyncConfig().isSyncEnabled()) {
                LogManager.logger.getLogSync().warning("Skipping Interval Push Sync because Track Push Sync is already running");
                return true;
            }
            
            if (AgentManager.getInstance().getConfigHandler(this.id).getSyncConfig().isSyncIntervalEnabled() && AgentManager.getInstance().getConfigHandler(this.id).getSyncConfig().isSyncEnabled()) {
	            // The track lock is taken first. The upstream check that follows decides whether
	            // another upstream sync is already active.
	            LockManager.getInstance().getTrackTaskLock();
	            if (!LockManager.getInstance().isUpstreamTaskLocked())
	            {
	            	LockManager.getInstance().getUpstreamTaskLock();
	            	LockManager.getInstance().getDownstreamTaskLock();
	                LogManager.logger.getLogSync().info("Running Interval Push Sync");
	                AgentSyncHandler syncHandler = AgentSyncHandler.getNewInstance(this.id);
	                // Raspberry hosts sync their clock before the data is built.
	                if(RuntimeUtils.getInstance().isRaspberry())
	                    syncHandler.syncTime();
	                // If buildSyncData returns false, nothing is sent and no transport thread
	                // starts.
	                if(syncHandler.buildSyncData(false, false)) {
	                    Object lock = new Object();
	                    synchronized(lock){
	                        SyncTransportThread t = new SyncTransportThread(syncHandler, "Interval Push Sync");
	                        t.started = lock;
	                        t.start();
	                        // The upstream lock is released as soon as the transport thread has
	                        // started. The downstream and track locks stay held until finally.
	                        LockManager.getInstance().freeUpstreamTaskLock();
	                        //Wait up to 30 seconds for the transport thread to signal its start
	                        lock.wait(30000);
	                    }
	                }
	            } else {
	            	 LogManager.logger.getLogSync().warning("Skipping Interval Push Sync because UpstreamTask is locked");
	            }
            }
        }
        catch(Exception e) {
            AgentErrorHandler.handleException(e);
            return true;
        } finally {
        	// All three shared locks are freed on every path, including the early returns above,
        	// and the method always reports success.
        	LockManager.getInstance().freeUpstreamTaskLock();
        	LockManager.getInstance().freeDownstreamTaskLock();
        	LockManager.getInstance().freeTrackTaskLock();
        	if (getTaskLock().isHeldByCurrentThread())
        		getTaskLock().unlock();
        }
        
        return true;
    }

}
