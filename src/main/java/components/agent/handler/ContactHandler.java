/*
 * Keeps one Contacts object (client, locations and recipient groups) in memory. load reads it from
 * contacts.xml in the agent's config folder, and each location change writes the whole object
 * back. Lookups scan the lists in order.
 */
package components.agent.handler;

import components.agent.interfaces.IContactHandler;
import components.agent.manager.AgentManager;
import components.base.mapper.XMLMapper;
import components.core.contacts.Client;
import components.core.contacts.Location;
import components.core.contacts.RecipientGroup;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/** Client, locations and recipient groups of one agent, kept in config/contacts.xml. */
public class ContactHandler implements IContactHandler {
	private final String agentId;
	/**
	 * Starts empty and is replaced as a whole by load.
	 */
	private Contacts contacts = new Contacts();

	public ContactHandler(String agentId) {
		this.agentId = agentId;
	}

	/**
	 * FIELD access lets JAXB map the public fields directly, without getters.
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class Contacts {
		public Client client = new Client();
		public List<Location> locations = new ArrayList<>();
		public List<RecipientGroup> recipientGroups = new ArrayList<>();
	}

	private File file() {
		// The path is resolved on each call through the agent's SystemConfig.
		return new File(AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getConfigPath(), "contacts.xml");
	}

	/** Reads config/contacts.xml; no file means no contacts. */
	public void load() throws Exception {
		contacts = file().exists() ? XMLMapper.fromXML(Files.readAllBytes(file().toPath()), Contacts.class) : new Contacts();
	}

	private synchronized void save() throws Exception {
		Files.write(file().toPath(), XMLMapper.toXML(contacts));
	}

	@Override
	public RecipientGroup getRecipientGroup(String recipientGroupId) {
		// The first group with a matching id wins; the result is null when none matches.
		for (RecipientGroup g : contacts.recipientGroups)
			if (g.recipientGroupId.equals(recipientGroupId))
				return g;
		return null;
	}

	@Override
	public List<String> getRecipients(String recipientGroupId) {
		RecipientGroup g = getRecipientGroup(recipientGroupId);
		// The group's own list is returned, not a copy, so changing it changes the in-memory
		// contacts.
		return g == null ? new ArrayList<>() : g.recipients;
	}

	/** The first group that takes notifications of this type, "0" (no group) when none does. */
	public String getRecipientGroupId(String notificationType) {
		for (RecipientGroup g : contacts.recipientGroups)
			if (Arrays.asList(g.notificationTypes.split(",")).contains(notificationType))
				return g.recipientGroupId;
		return "0";
	}

	@Override
	public Client getClient() {
		return contacts.client;
	}

	@Override
	public synchronized void addUpdateLocation(Location location) throws Exception {
		// A location with the same id is removed and the new one appended at the end; a location
		// with a null id never matches, so each such add appends.
		contacts.locations.removeIf(l -> l.locationId != null && l.locationId.equals(location.locationId));
		contacts.locations.add(location);
		save();
	}
}
