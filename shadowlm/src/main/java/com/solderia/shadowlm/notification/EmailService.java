/*
 * Mails a plain-text notification on a Spring async thread. sendNotification copies the current
 * settings from the configuration cache into a field, wraps the text in a one-part multipart body
 * and hands it to sendMail with two tries. sendMail builds a fresh session through getSession on
 * every attempt and reads the settings field, so a reload between attempts changes the host,
 * sender and credentials used. An authentication failure switches to attempts without credentials.
 * Other failures are retried after reloading settings, and once the tries run out they are
 * rethrown unchecked.
 */
package com.solderia.shadowlm.notification;

import com.solderia.shadowlm.solderiaServer.SoldeRiaConfigurationUpdater;
import com.solderia.shadowlm.solderiaServer.dto.EmailSettings;

import java.util.Date;
import java.util.Properties;
import java.util.Set;

import javax.mail.AuthenticationFailedException;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

/**
 * Sends notification mail using the email settings cached by SoldeRiaConfigurationUpdater.
 */
@Component
public class EmailService {
	
	private static final Logger LOG = LoggerFactory.getLogger(EmailService.class);
	
	@Autowired private SoldeRiaConfigurationUpdater configuration;
	
	/**
	 * Overwritten by reloadSettings on every notification and on each plain retry; sendMail takes
	 * the sender and session settings from here rather than from a parameter.
	 */
	private EmailSettings settings;
	
	@Async
	public void sendNotification(String subject, String content) {
		// The cache starts as null, so until the server has delivered settings the mail is dropped
		// with only a log entry.
		if(!reloadSettings()) {
			LOG.error("No email configuration found in Server. Mail not sent!");
			return;
		}
		try {
			MimeMultipart multipart = new MimeMultipart();
			multipart.addBodyPart(getTextContentBodyPart(content, false));
			// Two tries allow one retry: a first failure leaves tries at 1 and reattempts, and a
			// second failure drops it to 0 and throws out of this async call, since only
			// MessagingException is caught here.
			sendMail(settings.recipients, subject, multipart, 2, false);
		} catch(MessagingException e) {
			LOG.error(e.getMessage(), e);
		}
	}
	
	private boolean reloadSettings() {
		settings = configuration.getEmailSettings();
		return settings != null;
	}
	
	/**
	 * tries counts the attempts left, including this one; retryNoAuth is true only after an
	 * authentication failure, and plain retries pass false again.
	 */
	private void sendMail(Set<String> recipients, String subject, MimeMultipart content, int tries, boolean retryNoAuth) {
		LOG.debug("Trying to send mail to {} with subject {}, tries {}", recipients, subject, tries);
		EmailSettings emailSettings = settings;
		LOG.trace("Using email settings {}", emailSettings);
		String senderAddress = settings.from;
		
		RuntimeException executeException = null;
		try {
			Session session = getSession(emailSettings, retryNoAuth);
			Message message = new MimeMessage(session);
			message.setFrom(new InternetAddress(senderAddress));
			// A missing or empty recipient set is wrapped like any other failure below, so it too
			// is retried once if settings reload.
			if(recipients == null || recipients.size() == 0) {
				throw new RuntimeException("No mail to send to!");
			}
			// An address that fails to parse is logged and skipped, so the mail still goes to the
			// other recipients.
			recipients.stream().forEach(address -> {
				try {
					message.addRecipients(Message.RecipientType.TO, InternetAddress.parse(address));
				} catch (MessagingException e) {
					LOG.error(e.getMessage(), e);
				}
			});
			message.setSubject(subject);
			message.setContent(content);
			message.setSentDate(new Date());
			
			Transport transport = session.getTransport();
			// Connecting here surfaces connection and authentication errors before sending; the
			// finally closes this transport even when sending fails.
			transport.connect();
			try {
				Transport.send(message);
			} finally {
				transport.close();
			}
			LOG.debug("Mail sent to {}.", recipients);

		} catch (AuthenticationFailedException afExc) {
			// retry once more without authentication
			sendMail(recipients, subject, content, tries, true);
		} catch (Exception exc) {
			// Any other failure, runtime ones included, is held so the retry logic below can
			// decide whether to rethrow it.
			executeException = new RuntimeException(exc);
		}
		// After the no-auth recursive call returns, tries still drops here, but executeException
		// is null on that path, so nothing more happens.
		tries--;
		if (executeException != null) {
			// The settings are reloaded, so a retry uses the latest configuration; if
			// none exist the error is thrown.
			if (tries <= 0 || !reloadSettings()) {
				throw executeException;
			}
			sendMail(recipients, subject, content, tries, false);
		}

	}
	
	private Session getSession(EmailSettings settings, boolean retryNoAuth) {
		String mailHost = settings.hostname;
		int mailPort = settings.port;
		boolean useSSL = settings.secure;
		// Authentication is on whenever a username is configured; a retry without auth forces it
		// off.
		boolean auth = settings.username != null;
		if(retryNoAuth) {
			auth = !retryNoAuth;
		}
		final String username = settings.username;
		final String password = settings.password;
		
		LOG.trace("Building new mail session...");
		Properties props = new Properties();
		props.put("mail.smtp.host", mailHost);  // mail host
		props.put("mail.smtp.auth", auth);  //authentication
		props.put("mail.smtp.port", mailPort); //port
		// With secure set, the connection uses an SSL socket factory on the configured port with
		// no fallback to plain sockets, and STARTTLS is enabled too; otherwise both are off.
		if (useSSL) {
			props.put("mail.smtp.starttls.enable", "true");
			props.put("mail.smtp.socketFactory.port", mailPort);
			props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
			props.put("mail.smtp.socketFactory.fallback", "false");
		} else {
			props.put("mail.smtp.starttls.enable", "false");
			props.put("mail.transport.protocol", "smtp");
		}
		Session session;
		if(auth) {
			LOG.debug("Using auth for username: {}", username);
			session = Session.getInstance(props, new Authenticator() {
				protected PasswordAuthentication getPasswordAuthentication() {
					return new PasswordAuthentication(username, password);
				}
			});
		} else {
			LOG.debug("Not using auth.");
			session = Session.getInstance(props);
		}
		
		return session;
	}
	
	private BodyPart getTextContentBodyPart(String text, boolean isHtml) throws MessagingException {
		MimeBodyPart result = new MimeBodyPart();

		String contentType = "text/plain";
		if(isHtml) {
			contentType = "text/html";
		}
		// The charset is declared both as a header and in setContent, so the body is sent as
		// UTF-8.
		result.setHeader("Content-Type", contentType + "; charset=utf-8");
		result.setContent(text, contentType + "; charset=utf-8");
		
		return result;
	}

}
