/*
 * Keeps one instance per master agent id and routes thin-agent traffic through it. Three overloads
 * of handleReceivedData take incoming device lists, events and sync requests, while sendRemoteCmd
 * and sendSyncData push data out through the AMQ manager. Each incoming message first resolves its
 * sender, registering an unknown thin agent as a new client. The device-list and sync-request
 * handlers end by saving the client's updated timestamp to its folder. The handlers catch every
 * exception, log it and return false instead of throwing.
 */
package components.agent.thinagent;

import com.rabbitmq.client.AMQP;

import components.agent.amq.AmqManager;
import components.agent.interfaces.IStoreHandler;
import components.agent.manager.AgentManager;
import components.agent.manager.QueueManager;
import components.agent.notifications.Notification;
import components.base.error.ErrorHandler;
import components.base.log.LogManager;
import components.base.utils.StringUtils;
import components.common.rabbitmq.AmqDeliveryResult;
import components.core.device.NetworkDevice;
import components.core.device.list.DeviceList;
import components.core.handler.LogHandler;
import components.core.sync.RemoteCommand;
import components.core.thinagent.ThinAgentClient;
import components.core.thinagent.ThinAgentClients;
import components.core.thinagent.ThinAgentSyncData;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/** The master side of an agent's thin agents: their messages in, commands and data out. */
public class ThinAgentCore {

	/**
	 * computeIfAbsent creates at most one instance per agent id, even under concurrent calls.
	 */
	private static final Map<String, ThinAgentCore> instances = new ConcurrentHashMap<>();

	private final String agentId;

	private ThinAgentCore(String agentId) {
		this.agentId = agentId;
	}

	public static ThinAgentCore getInstance(String agentId) {
		return instances.computeIfAbsent(agentId, ThinAgentCore::new);
	}

	/** smtpDeviceData or localAgentDeviceData: stored as devices of that thin agent. */
	public boolean handleReceivedData(AMQP.BasicProperties props, ThinAgentSyncData data, DeviceList devices) throws InterruptedException {
		try {
			ThinAgentClient client = getClient(data.agentId);
			for (NetworkDevice d : devices) {
				// Each device is tagged with the sender's id before it is stored under the master
				// agent.
				d.thinAgentId = client.agentId;
				AgentManager.getInstance().getDeviceHandler(agentId).storeThinAgentDevice(d);
			}
			// The up-sync time is set only after every device has been stored; a failure midway
			// leaves it and the client file unchanged.
			client.upSyncTimestamp = now();
			saveClient(client);
			log().info(devices.size() + " devices received from ThinAgent " + client.agentId);
			return true;
		} catch (Exception e) {
			ErrorHandler.handleException(log(), e);
			return false;
		}
	}

	/** An event: its body and attachments become files under temp/, then it is queued to be mailed by this agent. */
	public boolean handleReceivedData(AMQP.BasicProperties props, ThinAgentSyncData data, Notification event) throws InterruptedException {
		try {
			getClient(data.agentId);
			// A random UUID per event keeps the files of concurrent events apart, for example
			// event_<uuid>.txt and event_<uuid>_report.pdf under the temp path.
			String temp = AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getTempPath() + "/event_" + UUID.randomUUID();
			event.body = temp + ".txt";
			// A null body text becomes an empty file, so the notification always has a body file.
			Files.writeString(Path.of(event.body), event.bodyText == null ? "" : event.bodyText);
			// The written paths replace any attachments the event carried; the bytes come from
			// files.
			event.attachments = new ArrayList<>();
			for (Notification.Attachment a : event.files) {
				event.attachments.add(Files.write(Path.of(temp + "_" + a.name), a.data).toString());
			}
			QueueManager.getInstance().addNotification(event, agentId);
			log().info("Event received from ThinAgent " + data.agentId);
			return true;
		} catch (Exception e) {
			ErrorHandler.handleException(log(), e);
			return false;
		}
	}

	/** A sync request: answered with the configs changed since the last answer (on fullSync all). */
	public boolean handleReceivedData(AMQP.BasicProperties props, ThinAgentSyncData data) throws InterruptedException {
		try {
			ThinAgentClient client = getClient(data.agentId);
			// Taken before the answer is built and sent, so configs changed while answering are
			// sent again next time.
			Timestamp now = now();
			ThinAgentSyncData answer = new ThinAgentSyncData();
			// fullSync passes null to ask for all configs; otherwise only changes since the last
			// answer are sent.
			answer.configData = client.configData.changedSince(data.fullSync ? null : client.downSyncTimestamp);
			AmqManager.getInstance().sendSyncData(answer, client.agentId);
			// Updated only after the send has returned, so a failed send leaves the timestamp and
			// the next request repeats the changes.
			client.downSyncTimestamp = now;
			saveClient(client);
			log().info("Sync request of ThinAgent " + client.agentId + " answered");
			return true;
		} catch (Exception e) {
			ErrorHandler.handleException(log(), e);
			return false;
		}
	}

	/** To cmd.agentId, else the device's thin agent; with rpc the device state of the reply is applied. */
	public void sendRemoteCmd(RemoteCommand cmd, boolean rpc) throws Exception {
		// An empty cmd.agentId falls back to the thin agent that owns the device; with no owner,
		// the exception below is thrown.
		String target = StringUtils.isNullOrEmpty(cmd.agentId) ? clients().getDeviceAgentId(cmd.deviceId) : cmd.agentId;
		if (target == null) {
			throw new Exception("No ThinAgent for device " + cmd.deviceId);
		}
		ThinAgentSyncData data = new ThinAgentSyncData();
		data.remoteCommand = cmd;
		if (!rpc) {
			// Without rpc the command is only sent, and no reply is awaited.
			AmqManager.getInstance().sendSyncData(data, target);
			return;
		}
		AmqDeliveryResult<ThinAgentSyncData> res = AmqManager.getInstance().sendRPCData(data, target);
		// An rpc reply must carry smtpDeviceData; anything else is treated as an invalid answer.
		if (res.messageData == null || res.messageData.smtpDeviceData == null) {
			throw new Exception("Invalid answer of ThinAgent " + target);
		}
		for (NetworkDevice state : res.messageData.smtpDeviceData) {
			NetworkDevice device = AgentManager.getInstance().getDeviceHandler(agentId).getDeviceById(state.deviceId);
			// States of devices the master does not know are ignored; only reachability and
			// warning flags are copied.
			if (device != null) {
				device.isReachable = state.isReachable;
				device.trackingWarningFlags = state.trackingWarningFlags;
			}
		}
	}

	/** Sends the device's data to its thin agent. */
	public void sendSyncData(NetworkDevice device, String targetAgentId, IStoreHandler store, int i, Object x) throws Exception {
		ThinAgentSyncData data = new ThinAgentSyncData();
		data.smtpDeviceData = new DeviceList();
		// The single device goes into a one-element list in smtpDeviceData.
		data.smtpDeviceData.add(device);
		AmqManager.getInstance().sendSyncData(data, targetAgentId);
	}

	private ThinAgentClients clients() {
		return AgentManager.getInstance().getAgentHandlerHolder(agentId).getThinAgentClients();
	}

	/** The sending thin agent; an unknown one becomes a client. */
	private ThinAgentClient getClient(String thinAgentId) throws Exception {
		if (StringUtils.isNullOrEmpty(thinAgentId)) {
			throw new Exception("ThinAgent data without agentId");
		}
		ThinAgentClient c = clients().getThinAgentClient(thinAgentId);
		// An unknown thin agent is registered with addClient, and the returned client is used.
		return c != null ? c : clients().addClient(thinAgentId);
	}

	private void saveClient(ThinAgentClient client) throws Exception {
		client.save(clients().getFolder(client.agentId));
	}

	private static Timestamp now() {
		return new Timestamp(System.currentTimeMillis());
	}

	private static Logger log() {
		Logger l = LogHandler.getHandler(LogManager.logger).logThinAgent;
		// Falls back to the general log when the log handler has no thin-agent logger.
		return l != null ? l : LogManager.logger.getLog();
	}
}
