/*
 * Turns device events into mail notifications. Each builder composes a subject and text and hands
 * them to queue, which writes the text to a uniquely named file in the temp folder, fills a
 * NotificationBase and passes it to QueueManager, which saves and enqueues it. The tray check
 * keeps a lowNotified flag per tray, so a low tray is reported once each time it drops below the
 * limit. It saves a device only when one of its flags changed.
 */
package components.agent.handler;

import components.agent.interfaces.INotificationHandler;
import components.agent.manager.AgentManager;
import components.agent.manager.QueueManager;
import components.base.log.LogManager;
import components.base.utils.StringUtils;
import components.common.notifications.NotificationBase;
import components.common.notifications.NotificationTypes;
import components.common.templates.FieldRenderer;
import components.common.tplRenderer.RenderType;
import components.core.device.NetworkDevice;
import components.core.device.Toner;
import components.core.device.Tray;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

/** Builds the agent's notifications (body files under temp/) and queues them with QueueManager. */
public class NotificationHandler implements INotificationHandler {
	private final String agentId;

	public NotificationHandler(String agentId) {
		this.agentId = agentId;
	}

	private String temp() {
		return AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getTempPath();
	}

	/** Queues a notification to the given recipients, or to the group that takes this type when recipients is null. */
	public void queue(NotificationTypes type, String recipients, String subject, String text, List<String> attachments) throws Exception {
		NotificationBase n = new NotificationBase();
		n.notificationType = type.getValue();
		// Group "0" marks direct recipients, so QueueManager.buildRecipients keeps n.recipients
		// instead of expanding a group. The cast requires the agent's contact handler to be a
		// ContactHandler.
		n.recipientGroupId = recipients != null ? "0"
				: ((ContactHandler) AgentManager.getInstance().getContactHandler(agentId)).getRecipientGroupId(type.name());
		n.recipients = recipients;
		n.subject = subject;
		// The notification stores only the body file's path, not the text. QueueManager reads the
		// text from this file when mailing and deletes it with cleanUp.
		n.body = temp() + "/notification_" + UUID.randomUUID() + ".txt";
		Files.write(Path.of(n.body), text.getBytes(StandardCharsets.UTF_8));
		n.attachments.addAll(attachments);
		QueueManager.getInstance().addNotification(n, agentId);
		LogManager.logger.getLogMail().fine("Queued " + type + " notification: " + subject);
	}

	private static String describe(NetworkDevice d) {
		return d.manufacturer + " " + d.model + " (IP " + d.ipAddress + ", serial " + d.serialNumber + (StringUtils.isNullOrEmpty(d.location) ? "" : ", location " + d.location) + ")";
	}

	/** One notification per tray below the configured level; again only after it was refilled (or when forced). */
	@Override
	public void buildTrayLevelNotifications(boolean force) throws Exception {
		int limit = AgentManager.getInstance().getConfigHandler(agentId).getNotificationConfig().getTrayLevelLimit();
		for (NetworkDevice d : AgentManager.getInstance().getDeviceHandler(agentId).getPrintDevices()) {
			boolean changed = false;
			for (Tray t : d.printDevice.trays) {
				// Trays with no known capacity or level are skipped, which also avoids dividing by
				// zero.
				if (t.maxCapacity <= 0 || t.currentLevel < 0)
					continue;
				// The percentage is an integer, rounded down: 37 sheets of 250 gives 3700 / 250 =
				// 14.
				int percent = t.currentLevel * 100 / t.maxCapacity;
				// With limit 20 and a level of 14%, a tray not yet flagged is reported and
				// flagged. force reports it again even when it is already flagged.
				if (percent < limit && (!t.lowNotified || force)) {
					queue(NotificationTypes.trayLevel, null, "Paper tray low: " + d.model + " " + d.ipAddress,
							"Paper tray " + t.description + " of " + describe(d) + " is at " + percent + "% (limit " + limit + "%).", List.of());
					changed = t.lowNotified = true;
				} else if (percent >= limit && t.lowNotified) {
					t.lowNotified = false;
					changed = true;
				}
			}
			// The device is written to the devices table only when one of its tray flags changed.
			if (changed)
				AgentManager.getInstance().getStoreHandler(agentId).persistDevice(d);
		}
	}

	/** Mails a copy of the walk file (the queue deletes its files once sent). */
	@Override
	public void sendMibWalk(String fileName, String email, String subject) throws Exception {
		// The copy goes to the temp folder under the walk file's own name, replacing any earlier
		// copy with that name, so cleanUp never touches fileName itself.
		File copy = new File(temp(), new File(fileName).getName());
		Files.copy(Path.of(fileName), copy.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		queue(NotificationTypes.mibWalk, email, subject, "The MIB walk " + copy.getName() + " is attached.", List.of(copy.getPath()));
	}

	@Override
	public FieldRenderer loadRendererTemplate(String defFile, String name, RenderType type) throws Exception {
		return FieldRenderer.load(defFile, name, type);
	}

	@Override
	public void buildSupplyOrderNotification(NetworkDevice device, Toner toner) throws Exception {
		queue(NotificationTypes.supplyOrder, null, "Supply order: " + toner.partNumber + " for " + device.model + " " + device.serialNumber,
				"Please deliver " + toner.tonerDescription + " (part " + toner.partNumber + ", level " + toner.level + "%) for " + describe(device) + ".",
				List.of());
	}

	@Override
	public void buildSupplyChangeNotification(NetworkDevice device, Toner toner) throws Exception {
		queue(NotificationTypes.supplyChange, null, "Supply changed: " + toner.tonerDescription + " in " + device.model + " " + device.serialNumber,
				toner.tonerDescription + " (part " + toner.partNumber + ") was changed in " + describe(device) + ".", List.of());
	}
}
