package components.core.contacts;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/** Mail addresses that get the notifications of the listed types (NotificationTypes names, comma separated). */
@XmlAccessorType(XmlAccessType.FIELD)
public class RecipientGroup {
	public String recipientGroupId;
	public String groupName;
	public String notificationTypes = "";
	public List<String> recipients = new ArrayList<>();
}
