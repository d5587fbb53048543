/*
 * Holds one mail's sender, recipients, subject, HTML text and attachments until Mailer reads them.
 * Mailer reads the package-private fields directly rather than through getters. Both maps keep
 * insertion order. An equal address or a repeated attachment name keeps its first position but
 * takes the last value given.
 */
package com.protactile.mailer;

import com.telvozo.basic.BasicException;

import java.io.UnsupportedEncodingException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.activation.DataSource;
import javax.mail.Message;
import javax.mail.internet.InternetAddress;

/**
 * A mail to send: sender, recipients, subject, HTML text and attachments by name.
 */
public class Email {

	InternetAddress from;
	/**
	 * Keyed by address, so each recipient gets exactly one type. Adding an equal address again as
	 * CC replaces its earlier TO type.
	 */
	final Map<InternetAddress, Message.RecipientType> recipients = new LinkedHashMap<>();
	String subject;
	String textHTML;
	/**
	 * Entry order becomes the order of the attachment parts after the text part.
	 */
	final Map<String, DataSource> attachments = new LinkedHashMap<>();

	public void setFromAddress(String name, String address) throws BasicException {
		this.from = address(name, address);
	}

	public void addRecipient(String name, String address, Message.RecipientType type) throws BasicException {
		recipients.put(address(name, address), type);
	}

	/**
	 * The three-argument constructor encodes the personal name in UTF-8. Its
	 * UnsupportedEncodingException surfaces as BasicException.
	 */
	private static InternetAddress address(String name, String address) throws BasicException {
		try {
			return new InternetAddress(address, name, "UTF-8");
		} catch (UnsupportedEncodingException ex) {
			throw new BasicException(ex);
		}
	}

	public void addAttachment(String name, DataSource source) {
		attachments.put(name, source);
	}

	public Map<InternetAddress, Message.RecipientType> getRecipients() {
		return recipients;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public void setTextHTML(String textHTML) {
		this.textHTML = textHTML;
	}
}
