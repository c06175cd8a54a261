/*
 * An ArrayList of notifications with its own read/write lock. The list methods do not take the
 * lock; callers bracket their access with the get and release methods.
 */
package components.common.notifications;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Logger;

/** The outgoing notifications, guarded by a read/write lock. */
public class NotificationQueue extends ArrayList<NotificationBase> {
	/**
	 * A copy made with the second constructor gets its own new lock. A thread holding the read
	 * lock cannot take the write lock, since ReentrantReadWriteLock does not upgrade.
	 */
	private final transient ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

	public NotificationQueue() {
	}

	public NotificationQueue(NotificationQueue source) {
		super(source);
	}

	public void getReadLock(Logger log) {
		log.finest("NotificationQueue read lock");
		lock.readLock().lock();
	}

	public void releaseReadLock(Logger log) {
		// Throws IllegalMonitorStateException when the calling thread holds no read lock.
		lock.readLock().unlock();
	}

	public void getWriteLock(Logger log) {
		log.finest("NotificationQueue write lock");
		lock.writeLock().lock();
	}

	/** Releases only a write lock the calling thread holds. */
	public void releaseWriteLock(Logger log) {
		if (lock.isWriteLockedByCurrentThread())
			lock.writeLock().unlock();
	}
}
