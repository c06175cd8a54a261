/*
 * Turns a file-based notification into a self-contained one. The copy constructor copies
 * NotificationBase's public fields by reflection, reads the body file as UTF-8 text, and reads
 * each attachment path into a name and its bytes. The result can then be marshalled field by field
 * without the files.
 */
package components.agent.notifications;

import components.core.notifications.AgentNotificationBase;
import components.common.notifications.NotificationBase;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/** A notification for the sync server to mail: it carries the body text and the attachments' bytes. */
@XmlAccessorType(XmlAccessType.FIELD)
public class Notification extends AgentNotificationBase {
	public String bodyText;
	public List<Attachment> files = new ArrayList<>();

	public Notification() {
	}

	public Notification(NotificationBase n) throws Exception {
		for (java.lang.reflect.Field f : NotificationBase.class.getFields())
			f.set(this, f.get(n));
		bodyText = Files.readString(new File(n.body).toPath(), StandardCharsets.UTF_8);
		// A null attachments list throws here, and any unreadable file aborts the whole
		// constructor.
		for (String a : n.attachments) {
			Attachment att = new Attachment();
			// Only the file name is kept and the folder is dropped, so same-named files from
			// different folders get the same name.
			att.name = new File(a).getName();
			att.data = Files.readAllBytes(new File(a).toPath());
			files.add(att);
		}
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	public static class Attachment {
		public String name;
		public byte[] data;
	}
}
