package com.elronor.util.debug;

import java.util.Date;
import java.util.Properties;
import java.util.TreeSet;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.log4j.Logger;

/**
 * E-mail bug reporter
 */
public class SendEmail
{
    private static final Logger logger =
        Logger.getLogger("com.elronor.util.debug.SendEmail");

    /**
     * Holds the ids already used. Entries are never removed, so each id sends at most one mail per
     * JVM.
     */
    private static final TreeSet<String> sent = new TreeSet<String>();

    private static final String DEFAULT_SMTP_SERVER = "smtp.example";
    private static final String DEFAULT_SUBJECT = "Haboob bug mailer";

    /**
     * Send e-mail complaint
     * @param id Unique identifier for this error, so not too many of these are sent
     * @param to Who to send to
     * @param body Message body itself
     */
    public static void send(String id, String to, String body)
    {
        // Uses the default server and subject, and leaves the sender unset.
        send(id, DEFAULT_SMTP_SERVER, to, null, DEFAULT_SUBJECT, body);
    }

    /**
     * Send e-mail complaint
     * @param id Unique identifier for this error, so not too many of these are sent
     * @param smtpServer SMTP server to use
     * @param to Who to send to
     * @param from Who to say it's from, null mean not to specify from
     * @param subject E-mail subject
     * @param body Message body itself
     */
    public static void send(String id,
                            String smtpServer,
                            String to,
                            String from,
                            String subject,
                            String body)
    {
        // The id is recorded before the send is attempted, so a failed send is not retried for the
        // same id.
        if(!shouldSend(id))
            return;

        try
        {
            // This is the JVM-wide system properties object, so the host setting stays visible to
            // the rest of the process.
            Properties props = System.getProperties();
            props.put("mail.smtp.host", smtpServer);
            Session session = Session.getDefaultInstance(props, null);
            Message msg = new MimeMessage(session);
            if(from != null)
                msg.setFrom(new InternetAddress(from));
            msg.setRecipients(Message.RecipientType.TO,  InternetAddress.parse(to, false));

            msg.setSubject(subject);
            msg.setText(body);  // Use default encoding
            msg.setSentDate(new Date());
            Transport.send(msg);
        }
        catch(Exception e)
        {
            // Failures are only logged at debug level; the caller never sees them.
            logger.debug("Error sending debug email", e);
        }
    }

    private static boolean shouldSend(String id)
    {
        // The check and the add happen inside one lock, so two threads with the same id cannot
        // both get true. A null id makes the TreeSet lookup throw, and because this runs outside
        // send's try, that exception reaches the caller.
        synchronized(sent) // prevent sending 2 for the same id
        {
            if(!sent.contains(id))
            {
                sent.add(id); // send only once per id
                return true;
            }
        }
        return false;
    }

    public static void main(String[] args)
    {
        send("test", "user@host.example", "test");
    }
}
