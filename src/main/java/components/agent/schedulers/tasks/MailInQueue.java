/*
 * Handles incoming sync mail for one agent when bidirectional sync runs in email mode. runTask
 * checks the mail store configuration and then, under the task lock and the shared downstream
 * lock, calls AgentSyncHandler.checkForAgentsMail. markAsHandled and markAsFailed move a processed
 * message within this task's own MailStore. Each stores a copy with a timestamped subject and then
 * deletes the original.
 */
package components.agent.schedulers.tasks;

import components.agent.manager.AgentManager;
import components.agent.schedulers.NotificationQueueHandler;
import components.agent.sync.AgentSyncHandler;
import components.base.error.ErrorHandler;
import components.base.log.LogManager;
import components.base.utils.RuntimeUtils;
import components.common.mail.store.MailStore;
import components.common.scheduler.Task;
import components.core.manager.LockManager;
import components.core.sync.SyncModes;

import jakarta.mail.Message;
import jakarta.mail.internet.MimeMessage;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MailInQueue extends Task {
	private MailStore incomingStore;
	
	public MailInQueue(String agentId) {
		super(agentId);
	
		incomingStore = new MailStore();
		setTaskIntervalConfig(AgentManager.getInstance().getConfigHandler(this.id).getSyncConfig().getMailQueueIntervalConfig());		
	}
	
	@Override
	public synchronized boolean isEnabled() {
		return (AgentManager.getInstance().getConfigHandler(this.id).getSyncConfig().isSyncBidiEnabled()) && (AgentManager.getInstance().getConfigHandler(this.id).getSyncConfig().getSyncMode() == SyncModes.eMail.getValue());
	}
	
	@Override
	public boolean runTask() {
		if(RuntimeUtils.getInstance().skipSync)
			return true;
		
		// Unlike a skipped sync, a busy task lock is reported as false.
		if (!getTaskLock().tryLock())
			return false;
		
		try {
			if (!AgentManager.getInstance().getConfigHandler(this.id).getSyncConfig().checkStoreConfig()) {
				// The warning is logged only while the shared counter is 3 or less, which stops
				// repeated misconfiguration from flooding the mail log.
				if (NotificationQueueHandler.mailInQueueWarnings <= 3) {
					LogManager.logger.getLogMail().warning("Mail store not configured. Skipping IncomingMailQueue handling");
					NotificationQueueHandler.mailInQueueWarnings++;
				}
				// This return still runs the finally block, so the locks are released. The leaving
				// log line is not written.
				return false;
			}
			
			// If another task holds the downstream lock, this run skips mail handling and still
			// ends by logging and returning true.
			if (!LockManager.getInstance().isDownstreamTaskLocked())
			{
				LogManager.logger.getLogMail().finer("Entering Incoming MailQueue handling loop");
				LockManager.getInstance().getDownstreamTaskLock();
				
				AgentSyncHandler.checkForAgentsMail();
			}
		} catch (Exception e) {
			// The exception is reported through the error handler and also logged to the mail log.
			// Processing then falls through to return true.
			ErrorHandler.handleException(e);
			ErrorHandler.logException(LogManager.logger.getLogMail(), e);
		} finally {
			LockManager.getInstance().freeDownstreamTaskLock();
			if (getTaskLock().isHeldByCurrentThread())
				getTaskLock().unlock();
		}
		LogManager.logger.getLogMail().finer("Leaving Incoming MailQueue handling loop");
		return true;
	}
	
	public void markAsHandled(Message message) throws Exception{
		// The cast requires a MimeMessage, and any other Message type throws. The copy is stored
		// before the original is deleted, so a failed add leaves the original in place.
		MimeMessage newmsg = new MimeMessage((MimeMessage) message);
			
		// The subject is prefixed with the handling time, for example "[dd-MM-yyyy HH:mm] original
		// subject".
		newmsg.setSubject("[" + new SimpleDateFormat("dd-MM-yyyy HH:mm").format(new Date()) + "] " + message.getSubject());
		incomingStore.addMessage(newmsg);
		incomingStore.deleteMessage(message);
		
	}
	
	public void markAsFailed(Message message, String error) throws Exception {
		
		MimeMessage newmsg = new MimeMessage((MimeMessage) message);
		
		
		// The subject gains the failure time and the error text, as "[Failed: time] [error]
		// original subject".
		newmsg.setSubject("[Failed: " + new SimpleDateFormat("dd-MM-yyyy HH:mm").format(new Date()) + "] [" + error + "] "
								+ message.getSubject());
		
		incomingStore.addMessage(newmsg);
		incomingStore.deleteMessage(message);
		
	}
}
