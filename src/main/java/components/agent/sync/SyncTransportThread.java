/*
 * Runs one agent sync round on its own thread. It takes the upstream lock, signals started and
 * sends sync data, then takes the downstream lock and receives bidirectional data if the send
 * succeeded. When both steps succeed and the current configuration flags a full, push or full thin
 * sync, a fresh AgentSyncHandler for the agent id builds and sends data again. Both locks are
 * released in the finally block on every exit path.
 */
package components.agent.sync;

import components.base.error.ErrorHandler;
import components.base.log.LogManager;
import components.core.manager.ConfigManager;
import components.core.manager.LockManager;

public class SyncTransportThread extends Thread {

    private AgentSyncHandler syncHandler;
    private String syncType;

    public SyncTransportThread(AgentSyncHandler syncHandler, String syncType) {
        super("SyncTransportThread");
        this.syncHandler = syncHandler;
        this.syncType = syncType;
    }

    /**
     * Notifies only threads already waiting; a caller that holds this monitor while calling
     * start() and then waits cannot miss the signal, because run blocks here until that wait
     * releases it.
     */
    public Object started = new Object();

    @Override
    public void run() {
        try {
            LockManager.getInstance().getUpstreamTaskLock();
            synchronized (started) {
                started.notifyAll();
            }
            boolean result = syncHandler.sendSyncData(false, false);
            LockManager.getInstance().getDownstreamTaskLock();
            if (result) {
                result = syncHandler.receiveBidiSyncData(false, false);
            }
            if (result &
                    (ConfigManager.getCurrentConfig().isFullSyncRequested() ||
                     ConfigManager.getCurrentConfig().isPushSyncRequested() ||
                     ConfigManager.getCurrentConfig().isFullThinSyncRequested())) {
                // These branches only pick the log line; a full request wins when several flags
                // are set.
                if (ConfigManager.getCurrentConfig().isFullSyncRequested()) {
                    LogManager.logger.getLogSync().info("Full Upstream Push Sync requested by server");
                } else if (ConfigManager.getCurrentConfig().isPushSyncRequested()) {
                    LogManager.logger.getLogSync().info("Upstream Push Sync requested by server");
                } else if (ConfigManager.getCurrentConfig().isFullThinSyncRequested()) {
                    LogManager.logger.getLogSync().info("Full ThinAgent Upstream Push Sync requested by server");
                }
                // This local handler shadows the field, so the resend uses a new instance rather
                // than the one passed to the constructor.
                AgentSyncHandler syncHandler = AgentSyncHandler.getNewInstance(ConfigManager.getCurrentConfig().getAgentId());

                if (syncHandler.buildSyncData(false, false)) {
                    result = syncHandler.sendSyncData(false, false);
                }

            }
            LogManager.logger.getLogSync().info(syncType + " is finished");
        } catch (Exception e) {
            ErrorHandler.handleException(LogManager.logger.getLogSync(), e);
        } finally {
            LockManager.getInstance().freeDownstreamTaskLock();
            LockManager.getInstance().freeUpstreamTaskLock();
        }
    }
}
