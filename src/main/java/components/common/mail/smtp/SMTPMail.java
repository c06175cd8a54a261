package components.common.mail.smtp;

import java.util.ArrayList;
import java.util.List;

/** One mail to send: text body and attachment files. */
public class SMTPMail {
	/** Comma separated. */
	public String recipients;
	public String subject;
	public String text;
	public List<String> attachments = new ArrayList<>();
}
