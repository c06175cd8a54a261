/*
 * Sends one SMTPMail through the server of an SmtpConfig. The constructor turns the SMTP settings,
 * the optional SSL protocol list and the network proxy into JavaMail properties and builds its own
 * Session. send then builds a multipart message with a UTF-8 text part and one part per attachment
 * file, and hands it to Transport. Authentication is switched on only when a user name is
 * configured, and the same check decides whether credentials go to Transport.send. Each successful
 * send is logged at FINE on the mail log.
 */
package components.common.mail.smtp;

import components.base.log.LogManager;
import components.base.utils.StringUtils;
import components.core.configuration.NetworkConfig;
import components.core.configuration.SmtpConfig;

import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.io.File;
import java.util.Date;
import java.util.Properties;

/** Sends mails through the SMTP server of an SmtpConfig. */
public class SMTPMailer {
	private final SmtpConfig config;
	private final Session session;

	private SMTPMailer(SmtpConfig config, String allowedSSLProtocols, NetworkConfig networkConfig) {
		this.config = config;
		Properties p = new Properties();
		p.put("mail.smtp.host", config.getSmtpServer());
		p.put("mail.smtp.port", String.valueOf(config.getSmtpPort()));
		// Timeouts in milliseconds: 30 s to connect, 60 s per socket read.
		p.put("mail.smtp.connectiontimeout", "30000");
		p.put("mail.smtp.timeout", "60000");
		// Keeps mail.smtp.auth in step with the branch in send that passes credentials only when a
		// user is set.
		p.put("mail.smtp.auth", String.valueOf(!StringUtils.isNullOrEmpty(config.getSmtpUser())));
		p.put("mail.smtp.ssl.enable", String.valueOf(config.isUseSSL()));
		if (!StringUtils.isNullOrEmpty(allowedSSLProtocols))
			p.put("mail.smtp.ssl.protocols", allowedSSLProtocols.replace(',', ' '));
		// Only an explicit proxy with a server name is used; with the default setting, no proxy
		// properties are set.
		if (!networkConfig.isProxyUseDefault() && !StringUtils.isNullOrEmpty(networkConfig.getProxyServer())) {
			p.put("mail.smtp.proxy.host", networkConfig.getProxyServer());
			p.put("mail.smtp.proxy.port", String.valueOf(networkConfig.getProxyPort()));
		}
		// getInstance rather than the default session, so each mailer keeps its own properties.
		session = Session.getInstance(p);
	}

	public static SMTPMailer getInstance(SmtpConfig smtpConfig, String allowedSSLProtocols, NetworkConfig networkConfig) {
		return new SMTPMailer(smtpConfig, allowedSSLProtocols, networkConfig);
	}

	public void send(SMTPMail mail, String agentId) throws Exception {
		MimeMessage msg = new MimeMessage(session);
		msg.setFrom(new InternetAddress(config.getSmtpFrom()));
		// Strict parsing of the comma-separated list; a malformed address throws AddressException
		// before anything is sent.
		msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(mail.recipients, true));
		msg.setSubject(mail.subject, "UTF-8");
		msg.setSentDate(new Date());
		MimeMultipart mp = new MimeMultipart();
		MimeBodyPart text = new MimeBodyPart();
		text.setText(mail.text, "UTF-8");
		mp.addBodyPart(text);
		// Each attachment path is read as a file; a file that cannot be read makes the send fail.
		for (String a : mail.attachments) {
			MimeBodyPart part = new MimeBodyPart();
			part.attachFile(new File(a));
			mp.addBodyPart(part);
		}
		msg.setContent(mp);
		// No user means an unauthenticated send, matching mail.smtp.auth=false set in the
		// constructor.
		if (StringUtils.isNullOrEmpty(config.getSmtpUser()))
			Transport.send(msg);
		else
			Transport.send(msg, config.getSmtpUser(), config.getSmtpPassword());
		LogManager.logger.getLogMail().fine("Agent " + agentId + " sent mail: " + mail.subject);
	}
}
