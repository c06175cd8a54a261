/*
 * Drains the agent's shared notification queue on a schedule, delivering each pending notification
 * by SMTP or by pushing it to the sync server over HTTP or HTTPS. runTask first checks
 * configuration and development flags, then copies the queue under a read lock and walks the copy.
 * Each notification is handled under the queue's write lock. It is delivered, bounced or left
 * queued for a later run, and every delivered or bounced item is saved, removed from the queue and
 * cleaned up, in that order. The two private push methods share one retry loop and map HTTP status
 * codes to localized errors.
 */
package components.agent.schedulers.tasks;

import com.sun.mail.smtp.SMTPAddressFailedException;

import components.agent.manager.AgentManager;
import components.agent.manager.QueueManager;
import components.agent.net.HTTPConnection;
import components.agent.net.HTTPSConnection;
import components.agent.notifications.Notification;
import components.agent.schedulers.NotificationQueueHandler;
import components.base.error.ErrorHandler;
import components.base.exceptions.LoggedException;
import components.base.log.LogManager;
import components.base.utils.RuntimeUtils;
import components.base.utils.StringUtils;
import components.common.mail.smtp.SMTPMail;
import components.common.mail.smtp.SMTPMailer;
import components.common.notifications.NotificationBase;
import components.common.notifications.NotificationQueue;
import components.common.notifications.NotificationTransportTypes;
import components.common.notifications.NotificationTypes;
import components.common.scheduler.Task;
import components.core.configuration.NetworkConfig;
import components.core.configuration.SyncConfig;
import components.core.error.AgentErrorHandler;
import components.core.helpers.CertLoader;
import components.core.locale.ThreadLocalizer;
import components.core.manager.ConfigManager;
import components.core.sync.SyncModes;

import jakarta.mail.AuthenticationFailedException;
import jakarta.mail.internet.AddressException;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.security.cert.X509Certificate;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * A scheduled task bound to one agent id, which is used for every configuration, contact and
 * recipient lookup.
 */
public class MailOutQueue extends Task {

	/**
	 * The live shared queue, fetched once in the constructor; it is only read under its read lock
	 * and only changed under its write lock.
	 */
	private NotificationQueue mailQueue = null;

	/**
	 * Static, so it is shared by every agent's instance: after one authentication failure is
	 * reported, further ones stay silent until any notification is delivered successfully.
	 */
	private static boolean loginFailureLogged=false;

	/**
	 * Per-run logging is turned off, and the run interval comes from the agent's SMTP mail-queue
	 * setting rather than a fixed value.
	 */
	public MailOutQueue(String agentId) {
		super(agentId);
		setLogExecution(false);
		mailQueue = QueueManager.getInstance().getNotificationQueue();
		setTaskIntervalConfig(AgentManager.getInstance().getConfigHandler(id).getSmtpConfig().getMailQueueIntervalConfig());
	}

	/**
	 * Returns false when the run was skipped (lock busy, not configured, or dev skip with no
	 * pass-through); returns true otherwise, even if individual notifications failed and stayed
	 * queued.
	 */
	@Override
	public boolean runTask() {
		// A non-blocking try keeps overlapping runs of this task from processing the queue twice;
		// a second caller just gives up.
		if (!getTaskLock().tryLock()) {
			return false;
		}
		try {

			// Inconsistency...
			if (SyncModes.get(AgentManager.getInstance().getConfigHandler(id).getSyncConfig().getSyncMode()) == SyncModes.eMail ||
				SyncModes.get(AgentManager.getInstance().getConfigHandler(id).getSyncConfig().getSyncMode()) == SyncModes.disabled) {
					// In eMail or disabled sync mode the server cannot relay mail, so server-side
					// handling is forced off before the checks below read it.
					AgentManager.getInstance().getConfigHandler(id).getSyncConfig().setServerSideMailHandling(false);			
			}
			
			// Processing needs either a valid SMTP configuration or server-side handling; with
			// neither, nothing could be sent.
			if (!AgentManager.getInstance().getConfigHandler(id).getSmtpConfig().checkConfig() && !AgentManager.getInstance().getConfigHandler(id).getSyncConfig().isServerSideMailHandling()) {
				// The counter is shared through NotificationQueueHandler and only ever grows here,
				// so the warning stops once it passes 3.
				if (NotificationQueueHandler.mailOutQueueWarnings<=3) {
					LogManager.logger.getLogMail().warning("SMTP not configured. Skipping MailOutQueue handling");
					NotificationQueueHandler.mailOutQueueWarnings++;
				}
				return false;
			}

			// Server-side handling only works over an HTTP or HTTPS sync connection, since those
			// are the only modes with a push method below.
			if (AgentManager.getInstance().getConfigHandler(id).getSyncConfig().isServerSideMailHandling() &&
				SyncModes.get(AgentManager.getInstance().getConfigHandler(id).getSyncConfig().getSyncMode()) != SyncModes.HTTPS &&
				SyncModes.get(AgentManager.getInstance().getConfigHandler(id).getSyncConfig().getSyncMode()) != SyncModes.HTTP) {
				LogManager.logger.getLogMail().warning("HTTP/HTTPS Upsync not configured. Skipping MailOutQueue handling");
				return false;
			}
			
			// In a dev environment mail is suppressed unless one of the pass-through flags is set;
			// with neither set the run ends here.
			if (RuntimeUtils.getInstance().skipMailout) {
				LogManager.logger.getLogMail().warning("Dev Environment. Skipping MailOutQueue handling");
				if (!RuntimeUtils.getInstance().syncMailout && !RuntimeUtils.getInstance().sequisoftMailout) {
					return false;
				}
				if (RuntimeUtils.getInstance().syncMailout) {
					LogManager.logger.getLogMail().warning("Allowing SyncMails to path through");					
				}
				if (RuntimeUtils.getInstance().sequisoftMailout) {
					LogManager.logger.getLogMail().warning("Allowing mails tageted to @vendor.example to path through");					
				}
			}

			NotificationQueue rNotQueue;
			LogManager.logger.getLogMail().finer("Entering MailQueue handling loop");
			
			// Iterating over a copy lets queueRemove change the live queue during the loop, and
			// the read lock is held only for the copy rather than the whole run.
			mailQueue.getReadLock(LogManager.logger.getLogMail());
			rNotQueue = new NotificationQueue(mailQueue);			
			mailQueue.releaseReadLock(LogManager.logger.getLogMail());
			
			// Each notification ends in one of three ways: delivered and removed, bounced (marked
			// sent, saved, removed), or left in the live queue for the next run.
			for (NotificationBase n : rNotQueue) {
				// Set when the dev filter has already built and filtered the recipients, so they
				// are not rebuilt below and the filtering is kept.
				boolean recipientsBuilt = false;

				// Dev filtering: syncData notifications always continue unfiltered; other types
				// continue only when the domain flag is set and at least one recipient is in the
				// domain checked below, and are skipped otherwise.
				if (RuntimeUtils.getInstance().skipMailout) {
					if (RuntimeUtils.getInstance().sequisoftMailout && NotificationTypes.get(n.notificationType) != NotificationTypes.syncData) {
						QueueManager.getInstance().buildRecipients(n,this.id);
						recipientsBuilt = true;
						if (!StringUtils.isNullOrEmpty(n.recipients)) {
							String[] rList = n.recipients.split(",");
							List<String> list = Arrays.asList(rList);
							n.recipients = "";
							for (String r : list) {
								if (r.toLowerCase().endsWith("@vendor.example")) {
									n.recipients += r + ",";								
								}
							}
							n.recipients = StringUtils.removeLastChar(n.recipients, ",");
						}
						if (StringUtils.isNullOrEmpty(n.recipients)) {
							continue;
						}
					}
					else {
						if (NotificationTypes.get(n.notificationType) != NotificationTypes.syncData) {
							continue;
						}
					}
				}
				try {
					// Taken per notification and released in the finally block, which also runs on
					// every continue and on the break below, so the lock never leaks.
					mailQueue.getWriteLock(LogManager.logger.getLogMail());

					if (!recipientsBuilt) {
						QueueManager.getInstance().buildRecipients(n,this.id);
					}
					// An unknown recipient group cannot become valid later, so the notification is
					// bounced at once instead of being retried.
					if (!QueueManager.getInstance().checkRecipientGroup(n,this.id)) {
						// remove Notification
						LogManager.logger.getLogMail().warning("Not existing RecipientGroup. Bounced NotificationId: " + n.notificationId + " Group: " + n.recipientGroupId + " Type: " + NotificationTypes.get(n.notificationType));
						// Bouncing means marking the notification sent with the current time,
						// saving it to history, then removing it from the queue and cleaning up
						// after it; the same sequence ends every permanent failure below.
						n.recordTimestamp = new Timestamp(new java.util.Date().getTime());
						n.isSend = true;
						QueueManager.getInstance().saveNotification(n);
						QueueManager.getInstance().queueRemove(n);
						QueueManager.getInstance().cleanUp(n);
						continue;
					}

					// Log progress
					if (n.recipientGroupId.equals("0")) {
						// Group "0" means an ad-hoc recipient list with no group, so the addresses
						// are logged masked; otherwise the group name is logged.
						LogManager.logger.getLogMail().finer("Handling NotificationId: " + n.notificationId + " Recipients: " + maskRecipients(n.recipients) + " Type: " + NotificationTypes.get(n.notificationType));
					} else {
						LogManager.logger.getLogMail().finer("Handling NotificationId: " + n.notificationId + " Group: " + AgentManager.getInstance().getContactHandler(this.id).getRecipientGroup(n.recipientGroupId).groupName + " Type: " + NotificationTypes.get(n.notificationType));
					}

					// Check Bodyfile
					if (!n.checkBody()) {
						// A missing or invalid body cannot be sent, so the notification is bounced
						// rather than retried.
						if (n.recipientGroupId.equals("0")) {
							LogManager.logger.getLogMail().warning("Invalid Bodyfile. Bounced NotificationId: " + n.notificationId + " Recipients: " + maskRecipients(n.recipients) + " Type: " + NotificationTypes.get(n.notificationType));
						} else {
							LogManager.logger.getLogMail().warning("Invalid Bodyfile. Bounced NotificationId: " + n.notificationId + " Group: " + n.recipientGroupId + " Type: " + NotificationTypes.get(n.notificationType));
						}
						// remove Notification
						n.recordTimestamp = new Timestamp(new java.util.Date().getTime());
						n.isSend = true;
						QueueManager.getInstance().saveNotification(n);
						QueueManager.getInstance().queueRemove(n);
						QueueManager.getInstance().cleanUp(n);
						continue;
					}

					// Check Attachements
					if (!n.checkAttachements()) {
						// Invalid attachments bounce the notification just like an invalid body.
						if (n.recipientGroupId.equals("0")) {
							LogManager.logger.getLogMail().warning("Invalid Attachements. Bounced NotificationId: " + n.notificationId + " Recipients: " + maskRecipients(n.recipients) + " Type: " + NotificationTypes.get(n.notificationType));
						} else {
							LogManager.logger.getLogMail().warning("Invalid Attachements. Bounced NotificationId: " + n.notificationId + " Group: " + AgentManager.getInstance().getContactHandler(this.id).getRecipientGroup(n.recipientGroupId).groupName + " Type: " + NotificationTypes.get(n.notificationType));
						}
						// remove Notification
						n.recordTimestamp = new Timestamp(new java.util.Date().getTime());
						n.isSend = true;
						QueueManager.getInstance().saveNotification(n);
						QueueManager.getInstance().queueRemove(n);
						QueueManager.getInstance().cleanUp(n);
						continue;
					}

					// Check Recipients
					if (!StringUtils.isNullOrEmpty(n.recipients)) {

						// Counts the attempt before sending, so a failure caught below still
						// reflects it on this object.
						n.tryCount++;

						// With server-side handling the sync mode picks the transport;
						// transportType is set before sending so the catch-all below can name the
						// server that failed.
						if (AgentManager.getInstance().getConfigHandler(this.id).getSyncConfig().isServerSideMailHandling()) {
							// Each push method is given 1 connect try with no wait, so a
							// connection error or timeout fails on the first attempt; a false
							// return means no sync server URL and is turned into an exception.
							switch (SyncModes.get(AgentManager.getInstance().getConfigHandler(this.id).getSyncConfig().getSyncMode())) {
								case HTTP:
									n.transportType = NotificationTransportTypes.http.getValue();
									if (!sendByHTTP(new Notification(n),1,0)) throw new LoggedException("No sync server URL");
									break;
								case HTTPS:
									n.transportType = NotificationTransportTypes.https.getValue();
									if (!sendByHTTPS(new Notification(n),1,0)) throw new LoggedException("No sync server URL");
									break;
								// Any other mode falls back to SMTP; the earlier checks mean this
								// is reached only in the HTTP or HTTPS modes.
								default:
									n.transportType = NotificationTransportTypes.smtp.getValue();
									SMTPMail mail = QueueManager.getInstance().getSMTPMail(n,this.id);
									SMTPMailer.getInstance(AgentManager.getInstance().getConfigHandler(this.id).getSmtpConfig(),
											AgentManager.getInstance().getConfigHandler(this.id).getNetworkConfig().getAllowedSSLProtocols(),
											AgentManager.getInstance().getConfigHandler(this.id).getNetworkConfig()).send(mail,this.id);
									break;
							}
						} else {
							// Without server-side handling, mail always goes out over SMTP using
							// the agent's SMTP and network settings.
							n.transportType = NotificationTransportTypes.smtp.getValue();
							SMTPMail mail = QueueManager.getInstance().getSMTPMail(n,this.id);
							SMTPMailer.getInstance(AgentManager.getInstance().getConfigHandler(this.id).getSmtpConfig(),
									AgentManager.getInstance().getConfigHandler(this.id).getNetworkConfig().getAllowedSSLProtocols(),
									AgentManager.getInstance().getConfigHandler(this.id).getNetworkConfig()).send(mail,this.id);
						}

						// Mail is send, now cleanup files and load next one
						n.sentDate = new Timestamp(new java.util.Date().getTime());
						// Any exception from sending skips this block, so only a send that
						// returned normally marks the notification delivered.
						n.recordTimestamp = new Timestamp(new java.util.Date().getTime());
						n.isSend = true;

						// Add to send-history
						QueueManager.getInstance().saveNotification(n);
						// Removal and cleanup come after saving, so history holds the record
						// before the queue entry and its files go away.
						QueueManager.getInstance().queueRemove(n);
						QueueManager.getInstance().cleanUp(n);
						// A successful send shows the login works again, so the next
						// authentication failure is reported.
						MailOutQueue.loginFailureLogged=false;
						
						LogManager.logger.getLogMail().info("NotificationId: " + n.notificationId + " with subject: " + n.subject + " send to:" + maskRecipients(n.recipients));
						LogManager.logger.getLogMail().finer("NotificationId: " + n.notificationId + " send and dequeued");
					} else {
						// The warning is logged only for the first few empty-recipient attempts,
						// so items retried every run don't flood the log.
						if (n.tryCount <= 2) {
							LogManager.logger.getLogMail().warning("No valid recipients. Skipped NotificationId: " + n.notificationId + " Group: " + n.recipientGroupId + " Type: " + NotificationTypes.get(n.notificationType));
						}
						// Remove NotificationBase if no longer relevant
						n.tryCount++;
						// Saved without removing it, so the raised try count persists and the
						// notification is retried next run.
						QueueManager.getInstance().saveNotification(n);
						// A notification with a creation date is bounced 14 days after it: one
						// created 15 days ago has a bounce date one day in the past, so
						// before(now) is true.
						if (n.createDate != null) {
							Calendar bounceDate = Calendar.getInstance();
							Calendar now = Calendar.getInstance();
							bounceDate.setTime(n.createDate);
							bounceDate.add(Calendar.DAY_OF_YEAR,14);
							if (bounceDate.before(now)) {
								n.recordTimestamp = new Timestamp(new java.util.Date().getTime());
								n.isSend = true;
								QueueManager.getInstance().saveNotification(n);
								QueueManager.getInstance().queueRemove(n);
								QueueManager.getInstance().cleanUp(n);
								LogManager.logger.getLogMail().warning("No valid recipients. Bounced after 14 days NotificationId: " + n.notificationId + " Group: " + n.recipientGroupId + " Type: " + NotificationTypes.get(n.notificationType));
							}
						} else {
							// Without a creation date, age is judged by attempts instead: it is
							// bounced once the try count passes 3000.
							if (n.tryCount > 3000) {
								n.recordTimestamp = new Timestamp(new java.util.Date().getTime());
								n.isSend = true;
								QueueManager.getInstance().saveNotification(n);
								QueueManager.getInstance().queueRemove(n);
								QueueManager.getInstance().cleanUp(n);
								LogManager.logger.getLogMail().warning("No valid recipients. Bounced after 3000 tries NotificationId: " + n.notificationId + " Group: " + n.recipientGroupId + " Type: " + NotificationTypes.get(n.notificationType));
							}
						}
					}
				} catch (SMTPAddressFailedException e) {
					// A rejected address cannot succeed on retry, so the notification is logged to
					// both logs and bounced.
					LogManager.logger.getLog().severe("Failed to send Notification: " + n.notificationId + " Type: " + NotificationTypes.get(n.notificationType));
					AgentErrorHandler.handleException(LogManager.logger.getLogMail(), e, "Failed to send Notification: " + n.notificationId + " Type: " + NotificationTypes.get(n.notificationType), true);
					n.recordTimestamp = new Timestamp(new java.util.Date().getTime());
					n.isSend = true;
					QueueManager.getInstance().saveNotification(n);
					QueueManager.getInstance().queueRemove(n);
					QueueManager.getInstance().cleanUp(n);
				} catch (AddressException e) {
					LogManager.logger.getLog().severe("Failed to send Notification: " + n.notificationId + " Type: " + NotificationTypes.get(n.notificationType));
					AgentErrorHandler.handleException(LogManager.logger.getLogMail(), e, "Failed to send Notification: " + n.notificationId + " Type: " + NotificationTypes.get(n.notificationType), true);
					n.recordTimestamp = new Timestamp(new java.util.Date().getTime());
					n.isSend = true;
					QueueManager.getInstance().saveNotification(n);
					QueueManager.getInstance().queueRemove(n);
					QueueManager.getInstance().cleanUp(n);
				} catch (AuthenticationFailedException e) {
					// Reported once through the shared flag, to keep a wrong password from being
					// logged on every notification and every run.
					if (!loginFailureLogged) {
						AgentErrorHandler.handleException(e);
						AgentErrorHandler.logException(LogManager.logger.getLogMail(),e);
						loginFailureLogged=true;
					}
					// Leaves the loop because every later notification would fail the same login;
					// they all stay queued for the next run.
					break;
				} catch (Exception e) {
					// Any other failure leaves the notification queued for retry; transportType,
					// set before sending, picks the SMTP server or the sync server URL for the
					// log.
					if (n.transportType == NotificationTransportTypes.smtp.getValue()) {					
						LogManager.logger.getLogMail().severe("Failed to send Agentnotification: " + n.notificationId + " Type: " + NotificationTypes.get(n.notificationType) + " to Server: " + AgentManager.getInstance().getConfigHandler(this.id).getSmtpConfig().getSmtpServer());
					}
					else {
						LogManager.logger.getLogMail().severe("Failed to send Agentnotification: " + n.notificationId + " Type: " + NotificationTypes.get(n.notificationType) + " to Server: " + AgentManager.getInstance().getConfigHandler(this.id).getSyncConfig().getSyncServerURL());						
					}
					AgentErrorHandler.handleException(LogManager.logger.getLogMail(), e, "Failed to send Notification: " + n.notificationId + " Type: " + NotificationTypes.get(n.notificationType), true);
				} finally {
					mailQueue.releaseWriteLock(LogManager.logger.getLogMail());
				}
			}
		} catch (Exception e) {
			// Catches failures outside the per-notification handling, such as configuration access
			// or the queue copy.
			AgentErrorHandler.handleException(e);
			AgentErrorHandler.logException(LogManager.logger.getLogMail(),e);
		} finally {
			// The guard matters because the early returns and this block both reach here, and
			// unlock must only happen when this thread holds the lock.
			if (getTaskLock().isHeldByCurrentThread()) {
				getTaskLock().unlock();
			}
		}

		LogManager.logger.getLogMail().finer("Leaving MailQueue handling loop");
		return true;
	}

	/**
	 * Hides most characters of each comma-separated address for logging, keeping the separators
	 * and the address count; a null input would fail on split.
	 */
	private String maskRecipients(String recipients) {
		String result="";
		String[] split = recipients.split(",");		
		for (String r : split) {
			if (!StringUtils.isNullOrEmpty(result)) {
				result+=",";
			}
			// Mask characters
			result += r.replaceAll("(?<=.{1}).(?=[^@]*?@)|(?:(?<=@.{2})|(?!^)\\G(?=[^@]*$)).(?=.*\\.)", "*");
		}
		return result;
	}

	/**
	 * Pushes one notification to the sync server's pushNotification endpoint over HTTPS and
	 * returns true on status 200; any other status, or a connection failure once connectTries
	 * attempts are used up, throws instead of returning false.
	 */
	private boolean sendByHTTPS(NotificationBase n, int connectTries, int reconnectWait) throws Exception  {
		SyncConfig syncConfig = AgentManager.getInstance().getConfigHandler(this.id).getSyncConfig();
		NetworkConfig networkConfig = AgentManager.getInstance().getConfigHandler(this.id).getNetworkConfig();

		// The only case that returns false, which the caller turns into a "No sync server URL"
		// error.
		if (StringUtils.isNullOrEmpty(syncConfig.getSyncServerURL())) {
			return false;			
		}

		int tryCount = 0;
		int result = 0;
		boolean retry = true;
		// A fresh connection is built on each try, so no state is carried over from a failed
		// attempt.
		while (retry) {
			HTTPSConnection https = new HTTPSConnection();

			// AgentCA
			if (syncConfig.isCheckServerCert()) {
				// With certificate checking on, only the agent root CA loaded from agentCA.p12 in
				// the configured cert path is trusted, and host names are checked; with it off,
				// any server and host is accepted.
				X509Certificate[] chain = new X509Certificate[1];
				X509Certificate ca = CertLoader.loadRootCa("rootCa","KEYSTORE_PASSWORD".toCharArray(),ConfigManager.getCurrentConfig().getSystemConfig().getCertPath() + "/agentCA.p12");
				chain[0] = ca;
				https.setTrusted(chain);
				https.setTrustAllHosts(false);
			} else {
				https.setTrusted(null);
				https.setTrustAllHosts(true);
			}

      https.setUseSSLTunnel(networkConfig.isProxyUseSSLTunnel());
			https.setTimeout(syncConfig.getSyncServerTimeout());
			https.setProxyServer(networkConfig.getProxyServer());
			https.setProxyPort(networkConfig.getProxyPort());
			https.setProxyUser(networkConfig.getProxyUser());
			https.setProxyPassword(networkConfig.getProxyPassword());
			https.setProxyUseDefault(networkConfig.isProxyUseDefault());						

			// The port is always appended to the configured URL: a URL U with port 8443 gives
			// "U:8443/sync/pushNotification/".
			String url = syncConfig.getSyncServerURL();
			url += ":" + syncConfig.getSyncServerPort();
			String urlPath = url + "/sync/pushNotification/";
			try {
				// Uploads the notification with the sync login and the configured post speed
				// limit, then blocks on getResponse for the status code.
				https.sendMail(urlPath,n,this.id,syncConfig.getSyncServerLoginName(),syncConfig.getSyncServerLoginPasswd(),syncConfig.getSyncPostSpeedLimit());
				LogManager.logger.getLogMail().finer("Waiting for server response.");
				result = https.getResponse();
				https.close();
				retry=false;

				// The server's error header is appended to a format string, so each percent sign
				// is doubled to keep String.format from reading it as a placeholder.
				String serverError="";
				if (!StringUtils.isNullOrEmpty(https.getHeaderField("ServerErrorMessage"))) {
					serverError = " -> ServerError: " + https.getHeaderField("ServerErrorMessage").replace("%", "%%");
				}
				
				// Each error is logged in English and thrown in the thread's locale, and url fills
				// the message's placeholder; 200 is the only status that returns normally.
				switch (result) {
				case 200:    // OK
					break;
				case 403:    // Forbidden
					LogManager.logger.getLogMail().severe(String.format(ThreadLocalizer.getRestLocalizer("EN").syncMailError403 + serverError,url));
					throw new LoggedException(String.format(ThreadLocalizer.getRestLocalizer().syncMailError403 + serverError, url));
				case 406:   // Not Acceptable
					LogManager.logger.getLogMail().severe(String.format(ThreadLocalizer.getRestLocalizer("EN").syncMailError406 + serverError,url));
					throw new LoggedException(String.format(ThreadLocalizer.getRestLocalizer().syncMailError406 + serverError, url));
				case 407:    // Proxy Authentication required
					LogManager.logger.getLogMail().severe(String.format(ThreadLocalizer.getRestLocalizer("EN").syncError407 + serverError,url));
					throw new LoggedException(String.format(ThreadLocalizer.getRestLocalizer().syncError407 + serverError, url));
				case 408:    // Request Timeout
					LogManager.logger.getLogMail().severe(String.format(ThreadLocalizer.getRestLocalizer("EN").syncMailError408 + serverError,url));
					throw new LoggedException(String.format(ThreadLocalizer.getRestLocalizer().syncMailError408 + serverError, url));
				// For 500 the server's own error message, if present, is thrown as is, without
				// formatting.
				case 500:
					LogManager.logger.getLogMail().severe(String.format(ThreadLocalizer.getRestLocalizer("EN").syncMailError500,url));
					if (!StringUtils.isNullOrEmpty(https.getHeaderField("ServerErrorMessage"))) {
						LogManager.logger.getLogMail().severe(https.getHeaderField("ServerErrorMessage"));
						throw new LoggedException(https.getHeaderField("ServerErrorMessage"));
					}
					throw new LoggedException(String.format(ThreadLocalizer.getRestLocalizer().syncMailError500,url));
				default:
					// Unlisted codes are reported with both the URL and the numeric status.
					LogManager.logger.getLogMail().severe(String.format(ThreadLocalizer.getRestLocalizer().syncErrorDefault,url,Integer.valueOf(result)));
					throw new LoggedException(String.format(ThreadLocalizer.getRestLocalizer().syncErrorDefault,url, Integer.valueOf(result)));
				}

			} catch (ConnectException | SocketTimeoutException e) {
				// Only connect failures and timeouts are retried; other exceptions, including the
				// status errors above, leave the method at once.
				ErrorHandler.handleException(LogManager.logger.getLogMail(),e);
				tryCount++;
				// With connectTries 1 the first failure already ends the loop: tryCount becomes 1,
				// retry is false and the error is thrown.
				retry = tryCount < connectTries;
				if (!retry) {
					LogManager.logger.getLogMail().severe("Failed to send Agentnotification: " + n.notificationId + " Type: " + NotificationTypes.get(n.notificationType) + " to Server: " + url);
					throw new LoggedException(ThreadLocalizer.getRestLocalizer().syncMailFailed, e);
				}
				// Waits reconnectWait milliseconds between tries; the caller passes 0, so a retry
				// would start at once.
				Thread.sleep(reconnectWait);
			}
		}
		// Reached only after a 200, because every other status throws, so this is always true
		// here.
		return result == 200;
	}

	/**
	 * The plain-HTTP version of sendByHTTPS, with the same URL, retries and status handling but no
	 * certificate or SSL tunnel setup.
	 */
	private boolean sendByHTTP(NotificationBase n, int connectTries, int reconnectWait) throws Exception  {
		SyncConfig syncConfig = AgentManager.getInstance().getConfigHandler(this.id).getSyncConfig();
		NetworkConfig networkConfig = AgentManager.getInstance().getConfigHandler(this.id).getNetworkConfig();

		// Returns false only when no sync server URL is set, and the caller turns that into an
		// error.
		if (StringUtils.isNullOrEmpty(syncConfig.getSyncServerURL())) {
			return false;			
		}

		int tryCount = 0;
		int result = 0;
		boolean retry = true;
		// A new connection with the current timeout and proxy settings is built on each try.
		while (retry) {
			HTTPConnection http = new HTTPConnection();
			http.setTimeout(syncConfig.getSyncServerTimeout());
			http.setProxyServer(networkConfig.getProxyServer());
			http.setProxyPort(networkConfig.getProxyPort());
			http.setProxyUser(networkConfig.getProxyUser());
			http.setProxyPassword(networkConfig.getProxyPassword());
			http.setProxyUseDefault(networkConfig.isProxyUseDefault());						

			// Builds the same endpoint as the HTTPS path: configured URL, colon, port, then
			// "/sync/pushNotification/".
			String url = syncConfig.getSyncServerURL();
			url += ":" + syncConfig.getSyncServerPort();
			String urlPath = url + "/sync/pushNotification/";
			try {
				http.sendMail(urlPath,n,this.id,syncConfig.getSyncServerLoginName(),syncConfig.getSyncServerLoginPasswd(),syncConfig.getSyncPostSpeedLimit());
				LogManager.logger.getLogMail().finer("Waiting for server response.");
				result = http.getResponse();
				http.close();
				retry=false;

				String serverError="";
				// Percent signs in the server message are doubled because the text is later passed
				// to String.format.
				if (!StringUtils.isNullOrEmpty(http.getHeaderField("ServerErrorMessage"))) {
					serverError = " -> ServerError: " + http.getHeaderField("ServerErrorMessage").replace("%", "%%");
				}
				
				// Same mapping as the HTTPS path: only 200 continues, and each error is logged in
				// English and thrown in the thread's locale.
				switch (result) {
				case 200:    // OK
					break;
				case 403:    // Forbidden
					LogManager.logger.getLogMail().severe(String.format(ThreadLocalizer.getRestLocalizer("EN").syncMailError403 + serverError, url));
					throw new LoggedException(String.format(ThreadLocalizer.getRestLocalizer().syncMailError403 + serverError, url));
				case 406:   // Not Acceptable
					LogManager.logger.getLogMail().severe(String.format(ThreadLocalizer.getRestLocalizer("EN").syncMailError406 + serverError, url));
					throw new LoggedException(String.format(ThreadLocalizer.getRestLocalizer().syncMailError406 + serverError, url));
				case 407:    // Proxy Authentication required
					LogManager.logger.getLogMail().severe(String.format(ThreadLocalizer.getRestLocalizer("EN").syncError407 + serverError, url));
					throw new LoggedException(String.format(ThreadLocalizer.getRestLocalizer().syncError407 + serverError, url));
				case 408:    // Request Timeout
					LogManager.logger.getLogMail().severe(String.format(ThreadLocalizer.getRestLocalizer("EN").syncMailError408 + serverError, url));
					throw new LoggedException(String.format(ThreadLocalizer.getRestLocalizer().syncMailError408 + serverError, url));
				case 500:
					LogManager.logger.getLogMail().severe(String.format(ThreadLocalizer.getRestLocalizer("EN").syncMailError500, url));
					if (!StringUtils.isNullOrEmpty(http.getHeaderField("ServerErrorMessage"))) {
						LogManager.logger.getLogMail().severe(http.getHeaderField("ServerErrorMessage"));
						throw new LoggedException(http.getHeaderField("ServerErrorMessage"));
					}
					throw new LoggedException(String.format(ThreadLocalizer.getRestLocalizer().syncMailError500,url));
				default:
					LogManager.logger.getLogMail().severe(String.format(ThreadLocalizer.getRestLocalizer().syncErrorDefault,url,Integer.valueOf(result)));
					throw new LoggedException(String.format(ThreadLocalizer.getRestLocalizer().syncErrorDefault,url, Integer.valueOf(result)));
				}

			} catch (ConnectException | SocketTimeoutException e) {
				// Connection errors and timeouts consume a try; once tryCount reaches connectTries
				// the failure is logged and rethrown as a localized error.
				ErrorHandler.handleException(LogManager.logger.getLogMail(),e);
				tryCount++;
				retry = tryCount < connectTries;
				if (!retry) {
					LogManager.logger.getLogMail().severe("Failed to send Agentnotification: " + n.notificationId + " Type: " + NotificationTypes.get(n.notificationType) + " to Server: " + url);
					throw new LoggedException(ThreadLocalizer.getRestLocalizer().syncMailFailed, e);
				}
				Thread.sleep(reconnectWait);
			}
		}
		// Always true when reached, since every non-200 status throws inside the loop.
		return result == 200;
	}

}
