/*
 * Contact data of an agent. QueueManager treats a null result from getRecipientGroup as an unknown
 * group and joins the result of getRecipients with commas.
 */
package components.agent.interfaces;

import components.core.contacts.Client;
import components.core.contacts.Location;
import components.core.contacts.RecipientGroup;

import java.util.List;

public interface IContactHandler {
	RecipientGroup getRecipientGroup(String recipientGroupId);
	Client getClient();
	void addUpdateLocation(Location location) throws Exception;
	List<String> getRecipients(String recipientGroupId);
}
