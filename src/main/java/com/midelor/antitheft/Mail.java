/*
 * Builds and sends one plain-text message over authenticated SMTP with JavaMail. A caller creates
 * it with the login, sets recipients, sender, subject and body, then calls send. Every setter must
 * have run first, because send reads every field. The instance is also the Authenticator handed to
 * the Session, so the same object supplies the login when the transport asks for it.
 */
package com.midelor.antitheft;

import java.util.Date;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Sends one e-mail over SMTP, logging in as the given user. The server is set by the system
 * properties mail.smtp.host and mail.smtp.port.
 */
public class Mail extends javax.mail.Authenticator {
	private String user;
	private String password;
	private String[] to;
	private String from;
	private String subject;
	private String body;

	public Mail(String user, String password) {
		this.user = user;
		this.password = password;
	}

	public void setTo(String[] to) {
		this.to = to;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public void setBody(String body) {
		this.body = body;
	}

	/**
	 * Host and port are read at send time, so setting the system properties before an alert
	 * redirects it, as AlertTest does with its local server. Address parsing and delivery failures
	 * are thrown to the caller. A null recipient array throws NullPointerException at to.length.
	 */
	public void send() throws Exception {
		Properties props = new Properties();
		props.put("mail.smtp.host", System.getProperty("mail.smtp.host", "smtp.mailer.example"));
		props.put("mail.smtp.port", System.getProperty("mail.smtp.port", "25"));
		// With auth set to true, the transport logs in with the credentials from
		// getPasswordAuthentication.
		props.put("mail.smtp.auth", "true");
		Session session = Session.getInstance(props, this);

		MimeMessage msg = new MimeMessage(session);
		msg.setFrom(new InternetAddress(from));
		// Each recipient string is parsed into its own InternetAddress, in the given order.
		InternetAddress[] addressTo = new InternetAddress[to.length];
		for (int i = 0; i < to.length; i++) {
			addressTo[i] = new InternetAddress(to[i]);
		}
		msg.setRecipients(Message.RecipientType.TO, addressTo);
		msg.setSubject(subject);
		msg.setSentDate(new Date());
		msg.setText(body);
		Transport.send(msg);
	}

	@Override
	protected PasswordAuthentication getPasswordAuthentication() {
		return new PasswordAuthentication(user, password);
	}
}
