/*
 * Holds one in-memory NotificationQueue for all agents, mirrored by rows in each agent's store.
 * addNotification stamps and saves a notification before enqueuing it, load rebuilds an agent's
 * part of the queue from its unsent rows, and clean drops a sent notification from the store and
 * deletes its files. Every change to the queue is made under its write lock.
 */
package components.agent.manager;

import components.agent.interfaces.IContactHandler;
import components.base.log.LogManager;
import components.common.mail.smtp.SMTPMail;
import components.common.notifications.NotificationBase;
import components.common.notifications.NotificationQueue;
import components.core.notifications.AgentNotificationBase;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.UUID;

/** The outgoing notification queue; each notification stays in the store's notifications table until sent. */
public class QueueManager {
	private static final QueueManager instance = new QueueManager();
	private final NotificationQueue queue = new NotificationQueue();

	public static QueueManager getInstance() {
		return instance;
	}

	public NotificationQueue getNotificationQueue() {
		return queue;
	}

	/** Queues the agent's unsent notifications from the store. */
	public void load(String agentId) throws Exception {
		queue.getWriteLock(LogManager.logger.getLogMail());
		try {
			// Dropping the agent's existing entries first keeps a second load from queuing them
			// twice.
			queue.removeIf(n -> agentId.equals(n.agentId));
			queue.addAll(AgentManager.getInstance().getStoreHandler(agentId).getQueuedNotifications());
		} finally {
			queue.releaseWriteLock(LogManager.logger.getLogMail());
		}
	}

	public void addNotification(NotificationBase n, String agentId) throws Exception {
		n.notificationId = UUID.randomUUID().toString();
		n.agentId = agentId;
		// Both timestamps get the same instant.
		n.createDate = n.recordTimestamp = new Timestamp(System.currentTimeMillis());
		// Saved before it enters the queue, so a failed save throws without leaving an unsaved
		// entry in memory.
		saveNotification(n);
		queue.getWriteLock(LogManager.logger.getLogMail());
		try {
			queue.add(n);
		} finally {
			queue.releaseWriteLock(LogManager.logger.getLogMail());
		}
	}

	/** A recipient group's addresses replace n.recipients; group "0" keeps the direct ones (never null). */
	public void buildRecipients(NotificationBase n, String agentId) {
		// A known group "5" with addresses a and b gives "a,b". An unknown group keeps the direct
		// recipients, and null recipients become an empty string.
		if (!"0".equals(n.recipientGroupId) && checkRecipientGroup(n, agentId))
			n.recipients = String.join(",", AgentManager.getInstance().getContactHandler(agentId).getRecipients(n.recipientGroupId));
		else if (n.recipients == null)
			n.recipients = "";
	}

	public boolean checkRecipientGroup(NotificationBase n, String agentId) {
		IContactHandler contacts = AgentManager.getInstance().getContactHandler(agentId);
		return "0".equals(n.recipientGroupId) || contacts.getRecipientGroup(n.recipientGroupId) != null;
	}

	public void saveNotification(NotificationBase n) throws Exception {
		AgentManager.getInstance().getStoreHandler(n.agentId).persistNotification(n);
	}

	public void queueRemove(NotificationBase n) {
		queue.getWriteLock(LogManager.logger.getLogMail());
		try {
			queue.remove(n);
		} finally {
			queue.releaseWriteLock(LogManager.logger.getLogMail());
		}
	}

	/** Deletes the body and attachment files. */
	public void cleanUp(NotificationBase n) {
		if (n.body != null)
			new File(n.body).delete();
		// Delete results are ignored, so a missing file is skipped silently.
		for (String a : n.attachments)
			new File(a).delete();
	}

	public SMTPMail getSMTPMail(NotificationBase n, String agentId) throws Exception {
		SMTPMail mail = new SMTPMail();
		mail.recipients = n.recipients;
		mail.subject = n.subject;
		// Reads the body file, so this must run before cleanUp deletes it.
		mail.text = Files.readString(new File(n.body).toPath(), StandardCharsets.UTF_8);
		mail.attachments.addAll(n.attachments);
		return mail;
	}

	/** Removes a sent notification from the store. */
	public void clean(AgentNotificationBase notification) throws Exception {
		// Only the row and the files are removed; taking the notification out of the in-memory
		// queue is the job of queueRemove.
		AgentManager.getInstance().getStoreHandler(notification.agentId).deleteNotification(notification.notificationId);
		cleanUp(notification);
	}
}
