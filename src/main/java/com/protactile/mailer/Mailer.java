/*
 * Builds a MIME multipart message from an Email and sends it by SMTP. The HTML text is the first
 * body part, followed by one part per attachment in insertion order. The session and the optional
 * login come from the system properties.
 */
package com.protactile.mailer;

import com.telvozo.basic.BasicException;

import java.util.Map;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Sends mails over SMTP with the program's settings: mail.smtp.host, mail.smtp.port, and
 * mail.user with mail.password when the server asks for a login.
 */
public class Mailer {

	public static void sendMailParametred(Email email) throws BasicException {
		try {
			// Session.getInstance makes a new session on each call. Properties changed since the
			// last mail therefore take effect.
			MimeMessage message = new MimeMessage(Session.getInstance(System.getProperties()));
			message.setFrom(email.from);
			for (Map.Entry<InternetAddress, Message.RecipientType> recipient : email.recipients.entrySet()) {
				message.addRecipient(recipient.getValue(), recipient.getKey());
			}
			message.setSubject(email.subject, "UTF-8");
			MimeMultipart content = new MimeMultipart();
			MimeBodyPart text = new MimeBodyPart();
			text.setContent(email.textHTML, "text/html; charset=UTF-8");
			// The text is added first, so the attachments are body parts 1 onward.
			content.addBodyPart(text);
			for (Map.Entry<String, DataSource> attachment : email.attachments.entrySet()) {
				MimeBodyPart part = new MimeBodyPart();
				part.setDataHandler(new DataHandler(attachment.getValue()));
				part.setFileName(attachment.getKey());
				content.addBodyPart(part);
			}
			message.setContent(content);
			// A missing or empty mail.user means sending without a login. Otherwise user and
			// mail.password authenticate.
			String user = System.getProperty("mail.user", "");
			if (user.isEmpty()) {
				Transport.send(message);
			} else {
				Transport.send(message, user, System.getProperty("mail.password"));
			}
		} catch (MessagingException ex) {
			// Addressing, content and transport failures all surface as BasicException.
			throw new BasicException(ex);
		}
	}
}
