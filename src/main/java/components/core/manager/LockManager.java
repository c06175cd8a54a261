/*
 * Gives process-wide named task locks, each created on first use, with get, free and sometimes
 * isLocked wrappers per task name.
 */
package components.core.manager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

/** Global task locks, one ReentrantLock per name. A free only releases a lock the calling thread holds. */
public class LockManager {
	private static final LockManager instance = new LockManager();
	private final Map<String, ReentrantLock> locks = new ConcurrentHashMap<>();

	public static LockManager getInstance() {
		return instance;
	}

	private ReentrantLock lock(String name) {
		// computeIfAbsent makes concurrent first callers share one lock object for the name.
		return locks.computeIfAbsent(name, n -> new ReentrantLock());
	}

	private void free(String name) {
		ReentrantLock l = lock(name);
		// Freeing from a thread without the lock is ignored instead of throwing
		// IllegalMonitorStateException. Each free drops only one hold, so a thread that locked
		// twice must free twice.
		if (l.isHeldByCurrentThread())
			l.unlock();
	}

	public void getUpstreamTaskLock() { lock("upstream").lock(); }
	public void freeUpstreamTaskLock() { free("upstream"); }
	/**
	 * isLocked reports a hold by any thread, not just the caller.
	 */
	public boolean isUpstreamTaskLocked() { return lock("upstream").isLocked(); }
	/**
	 * Only the downstream lock waits interruptibly, so its caller must handle
	 * InterruptedException.
	 */
	public void getDownstreamTaskLock() throws InterruptedException { lock("downstream").lockInterruptibly(); }
	public void freeDownstreamTaskLock() { free("downstream"); }
	public boolean isDownstreamTaskLocked() { return lock("downstream").isLocked(); }
	public void getTrackTaskLock() { lock("track").lock(); }
	public void freeTrackTaskLock() { free("track"); }
	public void getNotificationTaskLock() { lock("notification").lock(); }
	public void freeNotificationTaskLock() { free("notification"); }
	public void getSnmpLock() { lock("snmp").lock(); }
	public void freeSnmpLock() { free("snmp"); }
	public void getLocalAgentLock() { lock("localagent").lock(); }
	public void freeLocalAgentLock() { free("localagent"); }
}
