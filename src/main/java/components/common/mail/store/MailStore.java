/*
 * Reads the agent's mailbox with the store settings of the current SyncConfig, looked up again on
 * each connect. getMessages opens a connection and the inbox folder read-write and keeps both in
 * fields, so a caller should finish with close(). deleteMessage works on messages of that open
 * folder, and close expunges what was flagged. addMessage uses a separate short-lived connection
 * to append a message to the handled folder, creating it when it is missing.
 */
package components.common.mail.store;

import components.core.configuration.SyncConfig;
import components.core.manager.ConfigManager;

import jakarta.mail.Flags;
import jakarta.mail.Folder;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Store;
import jakarta.mail.internet.MimeMessage;

import java.util.Properties;

/** The agent's IMAP mailbox from SyncConfig's store settings. */
public class MailStore {
	private Store store;
	private Folder inbox;

	private Store connect() throws MessagingException {
		SyncConfig c = ConfigManager.getCurrentConfig().getSyncConfig();
		Properties p = new Properties();
		// Timeout keys take the store protocol name, for example mail.imaps.timeout for protocol
		// imaps; values are milliseconds.
		p.put("mail." + c.getStoreProtocol() + ".connectiontimeout", "30000");
		p.put("mail." + c.getStoreProtocol() + ".timeout", "60000");
		Store s = Session.getInstance(p).getStore(c.getStoreProtocol());
		s.connect(c.getStoreHost(), c.getStorePort(), c.getStoreUser(), c.getStorePassword());
		return s;
	}

	/** The messages of the inbox folder, opened read-write until close(). */
	public Message[] getMessages() throws MessagingException {
		store = connect();
		inbox = store.getFolder(ConfigManager.getCurrentConfig().getSyncConfig().getStoreFolder());
		// READ_WRITE is needed for deleteMessage to set the DELETED flag.
		inbox.open(Folder.READ_WRITE);
		return inbox.getMessages();
	}

	public void close() throws MessagingException {
		if (inbox != null && inbox.isOpen())
			inbox.close(true);
		if (store != null)
			store.close();
	}

	/** Appends the message to the folder for handled mail. */
	public void addMessage(MimeMessage m) throws MessagingException {
		// A second connection, closed by try-with-resources, so appending does not depend on the
		// open inbox.
		try (Store s = connect()) {
			Folder f = s.getFolder(ConfigManager.getCurrentConfig().getSyncConfig().getStoreHandledFolder());
			if (!f.exists())
				f.create(Folder.HOLDS_MESSAGES);
			f.appendMessages(new Message[] { m });
		}
	}

	/** Removes the message from its (open) folder. */
	public void deleteMessage(Message m) throws MessagingException {
		// The message must come from a folder opened read-write, such as the one getMessages
		// opens.
		m.setFlag(Flags.Flag.DELETED, true);
		// Expunges at once, which renumbers the remaining messages of the open folder.
		m.getFolder().expunge();
	}
}
