/*
 * A queued notification whose body and attachments live as files on disk. It is stored as XML with
 * its three timestamps written as epoch milliseconds through TimestampAdapter. checkBody and
 * checkAttachements let a sender see, before sending, whether the referenced files still exist as
 * regular files.
 */
package components.common.notifications;

import components.base.mapper.TimestampAdapter;

import java.io.File;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/** A queued mail: its body and attachments are files under temp/. */
@XmlAccessorType(XmlAccessType.FIELD)
public class NotificationBase {
	public String notificationId;
	public String agentId;
	public int notificationType;
	public int transportType;
	/** "0" = the direct recipients below. */
	public String recipientGroupId = "0";
	/** Comma separated. */
	public String recipients;
	public String subject;
	/** Path of the body file. */
	public String body;
	public List<String> attachments = new ArrayList<>();
	public int tryCount;
	public boolean isSend;
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp createDate;
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp recordTimestamp;
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp sentDate;

	public boolean checkBody() {
		// False when no body path is set, or when the path is missing or is a folder.
		return body != null && new File(body).isFile();
	}

	public boolean checkAttachements() {
		// An empty attachment list passes; the first path that is not a regular file makes the
		// result false.
		for (String a : attachments)
			if (!new File(a).isFile())
				return false;
		return true;
	}
}
