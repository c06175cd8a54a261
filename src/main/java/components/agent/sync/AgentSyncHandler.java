/*
 * Holds the state of one sync run across calls. buildSyncData picks the devices, writes the zip
 * and records the build time plus the full and log flags. sendSyncData uses that state, so it must
 * be called on the same instance after a successful build; otherwise it returns false. After a
 * successful send the build time becomes the last sync time, so the next build picks only devices
 * changed since this build began. Incoming bidi data, whether fetched over HTTP or received by
 * mail, goes through one parser that queues remote commands and runs them.
 */
package components.agent.sync;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import components.agent.handler.NotificationHandler;
import components.agent.manager.AgentManager;
import components.agent.net.HTTPConnection;
import components.agent.net.HTTPSConnection;
import components.agent.schedulers.tasks.MailInQueue;
import components.base.log.LogManager;
import components.base.mapper.XMLMapper;
import components.common.mail.store.MailStore;
import components.common.mapper.JSONMapper;
import components.common.notifications.NotificationTypes;
import components.core.device.NetworkDevice;
import components.core.device.Toner;
import components.core.helpers.CertLoader;
import components.core.interfaces.ICommandHandler;
import components.core.interfaces.IConfigHandler;
import components.core.manager.ConfigManager;
import components.core.sync.RemoteCommand;
import components.core.sync.SyncModes;

import jakarta.mail.Message;
import jakarta.mail.Multipart;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.sql.Timestamp;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * One sync run with the dealer's sync server: build a zip (syncdata.xml, plus logs/ when asked) under temp/,
 * push it (HTTP/HTTPS) or mail it (eMail), then fetch the bidi data: {"fullSync":bool,"commands":[RemoteCommand...]}.
 */
public class AgentSyncHandler {
	private final String agentId;
	/**
	 * Set by buildSyncData; it stays null until a build succeeds, which sendSyncData checks.
	 */
	private File syncFile;
	private boolean full;
	private boolean withLogs;
	/**
	 * Taken before the devices are read, so changes made during the build are sent again next time
	 * instead of being lost.
	 */
	private Timestamp buildTime;

	@XmlAccessorType(XmlAccessType.FIELD)
	public static class SyncData {
		public String agentId;
		public String dealerNo;
		public boolean fullSync;
		public Date created;
		public List<NetworkDevice> devices = new ArrayList<>();
	}

	private AgentSyncHandler(String agentId) {
		this.agentId = agentId;
	}

	/**
	 * Creates a new instance on every call, so each run's state stays separate.
	 */
	public static AgentSyncHandler getNewInstance(String agentId) {
		return new AgentSyncHandler(agentId);
	}

	private IConfigHandler config() {
		return AgentManager.getInstance().getConfigHandler(agentId);
	}

	private String url(String path) {
		return config().getSyncConfig().getSyncServerURL() + ":" + config().getSyncConfig().getSyncServerPort() + path + "?agentId=" + agentId;
	}

	/** An HTTP or HTTPS connection (per sync mode) with the timeout, proxy and trust of the configs. */
	public HTTPConnection connection() throws Exception {
		HTTPConnection c = new HTTPConnection();
		// Any mode other than HTTPS, including eMail and disabled, yields a plain HTTP connection.
		if (SyncModes.get(config().getSyncConfig().getSyncMode()) == SyncModes.HTTPS) {
			HTTPSConnection s = new HTTPSConnection();
			boolean check = config().getSyncConfig().isCheckServerCert();
			if (check)
				s.setTrusted(new X509Certificate[] { CertLoader.loadRootCa("rootCa", "KEYSTORE_PASSWORD".toCharArray(),
						config().getSystemConfig().getCertPath() + "/agentCA.p12") });
			// Without the server certificate check, every server and host name is accepted; with
			// it, only the agentCA root loaded from the cert path is trusted.
			s.setTrustAllHosts(!check);
			s.setUseSSLTunnel(config().getNetworkConfig().isProxyUseSSLTunnel());
			c = s;
		}
		c.setTimeout(config().getSyncConfig().getSyncServerTimeout());
		c.setProxyServer(config().getNetworkConfig().getProxyServer());
		c.setProxyPort(config().getNetworkConfig().getProxyPort());
		c.setProxyUser(config().getNetworkConfig().getProxyUser());
		c.setProxyPassword(config().getNetworkConfig().getProxyPassword());
		c.setProxyUseDefault(config().getNetworkConfig().isProxyUseDefault());
		return c;
	}

	/** Logs how far the local clock is off the sync server's (a Raspberry Pi has no clock of its own). */
	public void syncTime() throws Exception {
		HTTPConnection c = connection();
		c.get(url("/sync/"), config().getSyncConfig().getSyncServerLoginName(), config().getSyncConfig().getSyncServerLoginPasswd());
		// The response is read only for its headers; the Date header is read after close, and a
		// response without one makes parse throw.
		c.getResponse();
		c.close();
		long server = ZonedDateTime.parse(c.getHeaderField("Date"), DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli();
		// A positive value means the local clock is ahead of the server.
		LogManager.logger.getLogSync().info("Local clock differs from the sync server by " + (System.currentTimeMillis() - server) + " ms");
	}

	private static boolean after(Date d, Date last) {
		// A null date never counts as a change; a null last makes any non-null date count.
		return d != null && (last == null || d.after(last));
	}

	/** Writes the devices changed since the last sync (all when forced or a full sync was asked); false when sync is off. */
	public boolean buildSyncData(boolean force, boolean manual) throws Exception {
		// A manual run ignores the enabled flag, but the disabled mode stops even a manual run.
		if (SyncModes.get(config().getSyncConfig().getSyncMode()) == SyncModes.disabled || !(manual || config().getSyncConfig().isSyncEnabled())) {
			LogManager.logger.getLogSync().info("Sync is disabled");
			return false;
		}
		// A pending full-sync request counts like force; only a successful send clears it.
		full = force || config().isFullSyncRequested();
		withLogs = config().isLogSyncRequested();
		buildTime = new Timestamp(System.currentTimeMillis());
		Timestamp last = config().getTasksRunned().getLastSync();
		SyncData data = new SyncData();
		data.agentId = agentId;
		data.dealerNo = config().getAgentConfig().getDealerNo();
		data.fullSync = full;
		data.created = buildTime;
		for (NetworkDevice d : AgentManager.getInstance().getDeviceHandler(agentId).getPrintDevices()) {
			// Example: last sync 10:00, device record 09:00, counter checked 10:30.
			// counterCheckDate is after last, so the device is sent. With no last sync, every
			// device is sent.
			boolean changed = full || last == null || after(d.recordTimestamp, last) || after(d.printDevice.counterCheckDate, last);
			// A toner checked after the last sync also marks the device; with |= one hit stays
			// true.
			for (Toner t : d.printDevice.toners)
				changed |= after(t.levelCheckDate, last);
			if (changed)
				data.devices.add(d);
		}
		// The build time in the name keeps the files of repeated builds apart.
		syncFile = new File(config().getSystemConfig().getTempPath(), "sync_" + agentId + "_" + buildTime.getTime() + ".zip");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(syncFile))) {
			zip.putNextEntry(new ZipEntry("syncdata.xml"));
			zip.write(XMLMapper.toXML(data));
			// Lock files ending in .lck are left out; a missing log folder gives null, and then no
			// log entries are written.
			File[] logs = new File(config().getSystemConfig().getLogFilesPath()).listFiles(f -> f.isFile() && !f.getName().endsWith(".lck"));
			for (int i = 0; withLogs && logs != null && i < logs.length; i++) {
				zip.putNextEntry(new ZipEntry("logs/" + logs[i].getName()));
				// putNextEntry closes the previous entry, so no closeEntry call is needed between
				// files.
				Files.copy(logs[i].toPath(), zip);
			}
		}
		LogManager.logger.getLogSync().info("Sync data built: " + data.devices.size() + " devices" + (full ? " (full)" : "") + (withLogs ? " with log files" : ""));
		return true;
	}

	/** Pushes the built data, or queues it as a syncData mail; success records the sync time and clears the request flags. */
	public boolean sendSyncData(boolean force, boolean manual) throws Exception {
		// A fresh instance without a successful build still has no file, so nothing is sent.
		if (syncFile == null)
			return false;
		switch (SyncModes.get(config().getSyncConfig().getSyncMode())) {
		// In eMail mode the zip path is queued as an attachment and counts as sent at once; the
		// file is not deleted here.
		case eMail:
			((NotificationHandler) AgentManager.getInstance().getNotificationHandler(agentId)).queue(NotificationTypes.syncData,
					config().getSyncConfig().getSyncMailAddress(), "AgentSync " + agentId + (full ? " full" : ""),
					"Sync data of agent " + agentId, List.of(syncFile.getPath()));
			break;
		case HTTP:
		case HTTPS:
			HTTPConnection c = connection();
			int code;
			try {
				// The full flag is appended to the query with &, after the agentId parameter.
				c.post(url("/sync/pushData/") + "&full=" + full, Files.readAllBytes(syncFile.toPath()), "application/zip",
						config().getSyncConfig().getSyncServerLoginName(), config().getSyncConfig().getSyncServerLoginPasswd(),
						config().getSyncConfig().getSyncPostSpeedLimit());
				code = c.getResponse();
				c.close();
			} finally {
				// The zip is deleted whether or not the post succeeds, so a failed push needs a
				// new build.
				syncFile.delete();
			}
			// Any code but 200 is a refusal. The last sync time and request flags stay as they
			// were, so the next build covers the same changes.
			if (code != 200) {
				LogManager.logger.getLogSync().severe("Sync server refused the sync data: HTTP " + code + " " + c.getHeaderField("ServerErrorMessage"));
				return false;
			}
			break;
		default:
			return false;
		}
		// Records the build time, not the current time, as the last sync.
		config().getTasksRunned().setLastSync(buildTime);
		config().getTasksRunned().save(config().getSystemConfig().getConfigPath(), false, false);
		config().setFullSyncRequested(false);
		config().setPushSyncRequested(false);
		config().setFullThinSyncRequested(false);
		// The log request is cleared only when log files were actually included.
		if (withLogs)
			config().setLogSyncRequested(false);
		LogManager.logger.getLogSync().info("Sync data sent");
		return true;
	}

	/** Fetches and applies the bidi data in HTTP/HTTPS mode (eMail mode gets it through MailInQueue). */
	public boolean receiveBidiSyncData(boolean force, boolean manual) throws Exception {
		SyncModes mode = SyncModes.get(config().getSyncConfig().getSyncMode());
		// With bidi off or a non-HTTP mode this counts as success, so callers carry on.
		if (!config().getSyncConfig().isSyncBidiEnabled() || (mode != SyncModes.HTTP && mode != SyncModes.HTTPS))
			return true;
		HTTPConnection c = connection();
		c.get(url("/sync/getBidiData/"), config().getSyncConfig().getSyncServerLoginName(), config().getSyncConfig().getSyncServerLoginPasswd());
		int code = c.getResponse();
		// The body is read only on 200; 204 means there is nothing to apply.
		byte[] body = code == 200 ? c.getBody() : null;
		c.close();
		if (code != 200 && code != 204) {
			LogManager.logger.getLogSync().severe("Sync server refused the bidi request: HTTP " + code);
			return false;
		}
		if (body != null)
			applyBidiData(agentId, new String(body, StandardCharsets.UTF_8));
		return true;
	}

	/** Parses the whole batch first; then sets the full-sync request, adds the remote commands to the agent's CommandHandler and runs them. */
	private static void applyBidiData(String agentId, String text) throws Exception {
		JsonNode node = new ObjectMapper().readTree(text);
		// Anything but a JSON object, such as an array or a plain value, is rejected before any
		// command is queued.
		if (node == null || !node.isObject())
			throw new Exception("No sync data");
		List<RemoteCommand> batch = new ArrayList<>();
		// path gives a missing node when commands is absent, and that iterates as empty.
		for (JsonNode c : node.path("commands")) {
			// A malformed command throws here, before the full-sync flag or any command of the
			// batch is applied.
			RemoteCommand cmd = JSONMapper.fromJSON(c.toString(), RemoteCommand.class);
			// A command without a timestamp gets the time it was received.
			if (cmd.recordTimestamp == null)
				cmd.recordTimestamp = new Timestamp(System.currentTimeMillis());
			batch.add(cmd);
		}
		if (node.path("fullSync").asBoolean()) {
			LogManager.logger.getLogSync().info("Full sync requested by server");
			AgentManager.getInstance().getConfigHandler(agentId).setFullSyncRequested(true);
		}
		ICommandHandler commands = AgentManager.getInstance().getAgentHandlerHolder(agentId).getCommandHandler();
		// Commands are appended to the handler's existing list, and runRemoteCommands then runs
		// whatever the list holds.
		batch.forEach(commands.getRemoteCommands()::add);
		commands.runRemoteCommands();
	}

	/** Applies each mail in the sync inbox and moves it to the handled folder, marked handled or failed. */
	public static void checkForAgentsMail() throws Exception {
		// The agent comes from the current config, not from a parameter.
		String agentId = ConfigManager.getCurrentConfig().getAgentId();
		MailInQueue queue = new MailInQueue(agentId);
		MailStore store = new MailStore();
		try {
			for (Message m : store.getMessages()) {
				String error = null;
				try {
					Object content = m.getContent();
					if (content instanceof Multipart)
						content = ((Multipart) content).getBodyPart(0).getContent();
					applyBidiData(agentId, content.toString());
				} catch (Exception e) {
					// String.valueOf turns a null message into the text null; only the first line
					// is kept for the failed mark.
					error = String.valueOf(e.getMessage()).split("\n")[0];
					LogManager.logger.getLogMail().warning("Sync mail failed: " + m.getSubject() + ": " + error);
				}
				if (error == null)
					queue.markAsHandled(m);
				else
					queue.markAsFailed(m, error);
			}
		} finally {
			// The store is closed even when fetching or marking throws; a marking error stops the
			// remaining mails.
			store.close();
		}
	}
}
