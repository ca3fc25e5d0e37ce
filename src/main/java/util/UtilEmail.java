/*
 * Sends one plain-text mail through the SMTP server at localhost port 25, building a fresh session
 * on each call; any exception while addressing or sending is caught and written to the log, so
 * callers get no error back.
 */
package util;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class UtilEmail {
	public static void postMail(String recipient, String subject,
			String message, String from) {
		try {
			Properties props = new Properties();
			props.put("mail.smtp.host", "localhost");
			props.put("mail.smtp.port", "25");
			Session session = Session.getInstance(props);
			MimeMessage msg = new MimeMessage(session);
			msg.setFrom(new InternetAddress(from));
			msg.setRecipient(Message.RecipientType.TO, new InternetAddress(
					recipient));
			msg.setSubject(subject);
			msg.setText(message);
			Transport.send(msg);
		} catch (Exception e) {
			UtilLog.writeInfo("        ERROR: unable to send mail \"" + subject
					+ "\": " + e.getMessage());
		}
	}
}
