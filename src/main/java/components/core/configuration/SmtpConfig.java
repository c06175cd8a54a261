/*
 * Holds the outgoing mail server settings and the schedule of the mail queue task, which runs
 * every 5 minutes by default.
 */
package components.core.configuration;

import components.common.configuration.ConfigBase;
import components.common.scheduler.IntervalUnitEnum;
import components.common.scheduler.TaskIntervalConfig;

public class SmtpConfig extends ConfigBase {
	public String smtpServer = "";
	public int smtpPort = 25;
	public String smtpUser = "";
	public String smtpPassword = "";
	public String smtpFrom = "";
	public boolean useSSL;
	public TaskIntervalConfig mailQueueIntervalConfig = new TaskIntervalConfig(IntervalUnitEnum.Minute, 5, false);

	@Override
	protected int currentVersion() {
		return 1;
	}

	public boolean checkConfig() {
		// Only the server is checked. A non-empty host counts as configured even when the user,
		// sender or port is unset.
		return smtpServer != null && !smtpServer.isEmpty();
	}

	public TaskIntervalConfig getMailQueueIntervalConfig() {
		return mailQueueIntervalConfig;
	}

	public String getSmtpServer() {
		return smtpServer;
	}

	public int getSmtpPort() {
		return smtpPort;
	}

	public String getSmtpUser() {
		return smtpUser;
	}

	public String getSmtpPassword() {
		return smtpPassword;
	}

	public String getSmtpFrom() {
		return smtpFrom;
	}

	public boolean isUseSSL() {
		return useSSL;
	}
}
