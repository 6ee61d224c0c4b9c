package com.elronor.alerts.actions;

import com.dalrolia.util.StringUtil;
import com.elronor.alerts.ActiveAlert;
import com.elronor.alerts.InprocessAlert;
import com.elronor.alerts.actions.formatters.AlertFormatter;
import com.elronor.common.net.ServerDefinitionManager;
import com.elronor.common.net.SmtpServerDefinition;
import com.elronor.common.security.CycloneApp;
import com.elronor.common.security.ProviderRegistry;
import com.elronor.common.security.UserAuthority;
import com.elronor.util.GINetUtil;
import com.sun.mail.smtp.SMTPMessage;
import com.sun.mail.smtp.SMTPTransport;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.mail.Address;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.URLName;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

import org.apache.log4j.Logger;
import org.apache.openjpa.persistence.Dependent;
import org.apache.openjpa.persistence.Externalizer;
import org.apache.openjpa.persistence.Factory;
import org.apache.openjpa.persistence.PersistentCollection;

// alert action that sends an e-mail
@Entity
@Table(name="alertsEmailActions")
@PrimaryKeyJoinColumn(name="OID")
@Inheritance(strategy=InheritanceType.JOINED)
public class EmailAction extends AbstractAlertAction {
    private static final Logger logger = Logger.getLogger("com.elronor.alerts.actions." + EmailAction.class.getSimpleName());
    
    @Column(name="Subject")
    private String subject;
    
    @Column(name="FromEmailAddress")
    private String fromEmailAddress;
    
    /**
     * Each ID collection is stored in one column through the externalizer and rebuilt by the
     * factory.
     */
    @PersistentCollection
    @SuppressWarnings({"unchecked", "unused"})
    @Column(name="EmailAddresses")
    @Externalizer("com.elronor.alerts.PersistenceUtil.StringCollectionExternalizer")
    @Factory("com.elronor.alerts.PersistenceUtil.StringCollectionFactory")
    private Collection<String> emailAddresses;
    
    @PersistentCollection
    @SuppressWarnings({"unchecked", "unused"})
    @Column(name="UserIds")
    @Externalizer("com.elronor.alerts.PersistenceUtil.StringCollectionExternalizer")
    @Factory("com.elronor.alerts.PersistenceUtil.StringCollectionFactory")
    private Collection<String> userIds;

    @PersistentCollection
    @SuppressWarnings({"unchecked", "unused"})
    @Column(name="GroupIds")
    @Externalizer("com.elronor.alerts.PersistenceUtil.StringCollectionExternalizer")
    @Factory("com.elronor.alerts.PersistenceUtil.StringCollectionFactory")
    private Collection<String> groupIds;
    
    /**
     * Dependent one-to-one: cascades persist and remove with the action and is loaded only on
     * access.
     */
    @OneToOne(cascade={CascadeType.PERSIST, CascadeType.REMOVE}, fetch=FetchType.LAZY)
    @JoinColumn(name="FormatterOID", nullable=false)
    @Dependent
    @SuppressWarnings("unused")
    private AlertFormatter formatter;
    

//*****************************************************************************
// constructor methods
//*****************************************************************************

    // constructor that accepts an associated alert formatter.  If the 
    // formatter is dependent, it will be added to the alert definition
    // with the action, and may not be used by another entity.
    public EmailAction(AlertFormatter formatter, String fromEmailAddress) {
        // The lists exist only when this constructor is used. The no-arg constructor leaves them
        // and the formatter null until loaded.
        emailAddresses = new ArrayList<String>();
        userIds = new ArrayList<String>();
        groupIds = new ArrayList<String>();
        this.formatter = formatter;
        this.fromEmailAddress = fromEmailAddress;
    }

    // constructor used by the persistence layer
    public EmailAction() {
    }

//*****************************************************************************
// public methods
//*****************************************************************************

    // make a deep copy of this object. 
    public Object copy() {
        // This constructor creates the empty lists that copyInto fills.
        Object theCopy = new EmailAction(getFormatter(), getFromEmailAddress());
        copyInto(theCopy);
        return(theCopy);
    }

    // make a deep copy of this object into the specified destination object. 
    public void copyInto(Object destination) {
        if(destination == null)
            return;
            
        super.copyInto(destination);
        // A destination that is not an EmailAction throws ClassCastException.
        EmailAction theCopy = (EmailAction)destination;
        theCopy.setFromEmailAddress(getFromEmailAddress());
        theCopy.setSubject(getSubject());
        // addAll appends, so entries already in the destination are kept.
        theCopy.emailAddresses.addAll(emailAddresses);
        theCopy.userIds.addAll(userIds);
        theCopy.groupIds.addAll(groupIds);
        // Replaces the formatter passed in by copy() with its own copy, so the two actions never
        // share the dependent formatter.
        theCopy.formatter = (AlertFormatter)formatter.copy();
    }

    // set the alert e-mail subject.
    public void setSubject(String subject) {
        this.subject = subject;
    }
    
    // gets the alert e-mail subject.
    public String getSubject() {
        return(subject);
    }

    // add an e-mail address to the distribution list.
    public void addEmailAddress(String emailAddress) {
        emailAddresses.add(emailAddress);
    }
    
    // add a group ID to the distribution list.
    public void addGroupId(String groupId) {
        groupIds.add(groupId);
    }

    // add a user ID to the distribution list.
    public void addUserId(String userId) {
        userIds.add(userId);
    }

    // create the e-mail distribution list
    private Address[] createDistributionList() {  
      // A set of InternetAddress, so an address reached directly, through a user and through a
      // group goes out once.
      Set<InternetAddress> addresses = new HashSet<InternetAddress>();
      
          // First extract all of the direct entered email addresses.
	      byte[] cookie = null;
	      try {
	    	  cookie = CycloneApp.getInstance().getCookie(null, null);
	      } catch (Exception e) {
	    	  // A cookie failure is rethrown unchecked. It passes through invoke, which only
	    	  // catches MessagingException.
	    	  throw new RuntimeException(e);
	      }
	      for (String nextEmail : emailAddresses) {
	    	  // Null, empty and blank entries are skipped without a log entry.
	    	  if (!StringUtil.isNullEmptyOrBlank(nextEmail)) {
		      	try {
		      		addresses.add(new InternetAddress(nextEmail));
		      	} catch (AddressException e) {
		      		// An invalid entry is logged and skipped, and the other addresses still go
		      		// out.
		      		logger.error("Invalid email address: " + nextEmail, e);
		      	}
	      	}
	      }
	      
      	// Extract the email addresses from the user and group ids
			UserAuthority ua = null;
			try {
				ua = ProviderRegistry.getUserAuthority();
			}
			catch (Exception ex) {
				logger.error(ex.toString(), ex);
				// Just return what we've collected, which may be zero length
				return(addresses.toArray(new Address[addresses.size()]));
			}
			// Get the users from the userIds
			Collection<String> userIds = this.getUserIds();
			try {
				for (String nextUserId : userIds) {
					// Only a bad address is caught per user and skipped. Any other failure from
					// the user authority leaves this loop and the group loop, but keeps the
					// addresses gathered so far.
					try {
						String nextEmail = ua.getEmailAddress(cookie, nextUserId);
						if (!StringUtil.isNullEmptyOrBlank(nextEmail)) {
							addresses.add(new InternetAddress(nextEmail));
						}
					}
					catch (AddressException e) {
						logger.error("Invalid email address for user ID: " + nextUserId, e);
					}
				}
				// Then get the users from the group ids (no duplicates)
				for (String groupId : this.getGroupIds()) {
					List<String> userids = ua.getUserIds(cookie, groupId);
					for (String userid : userids) {
						// The match against the direct user IDs is exact and case-sensitive,
						// unlike containsUserId. Whatever escapes it is still collapsed by the
						// address set.
						if (!userIds.contains(userid)) {
							String nextEmail = ua.getEmailAddress(cookie, userid);
							if (!StringUtil.isNullEmptyOrBlank(nextEmail)) {
								// An invalid address here is logged and skipped per user, and the
								// remaining group members and groups are still read.
								try {
									addresses.add(new InternetAddress(nextEmail));
								}
								catch (AddressException e) {
									logger.error("Invalid email address for user ID: " + userid, e);
								}
							}
						}
					}
				}
			}
			catch (Exception ex) {
				logger.error("Failed to create alert e-mail distribution list.", ex);
			}
      	
      return(addresses.toArray(new Address[addresses.size()]));
    }
    
    
    /**
     * Gets the email addresses in the distribution list.
     * The returned collection cannot be modified.
     *
     * @return The addresses in the distribution list.
     */
    public Collection<String> getEmailAddresses() {
        // A read-only view; changes go through the add and remove methods.
        return Collections.unmodifiableCollection(emailAddresses);
    }

    // get the alert formatter.
    public AlertFormatter getFormatter() {
        return(formatter);
    }

    // get the from e-mail address.
    public String getFromEmailAddress() {
        return(fromEmailAddress);
    }

    // get group IDs in the distribution list.
    // The returned collection cannot be modified.  Use addGroupId and 
    // removeGroupId to change the list.
    public Collection<String> getGroupIds() {
        return(Collections.unmodifiableCollection(groupIds));
    }

    // get user IDs in the distribution list.
    // The returned collection cannot be modified.  Use addUserId and 
    // removeUserId to change the list.
    public Collection<String> getUserIds() {
        return(Collections.unmodifiableCollection(userIds));
    }
        
    // Get the number of user ids in the distribution list.
    public int getNumberOfUserIds() {
        // Guards against the null list left by the no-arg constructor.
        return( (userIds == null ? 0 : userIds.size()) );
    }
    
    // Does this action contain the provided user id?
    public boolean containsUserId(String userId) {
        if(userId == null)
            return(false);

        // --- Look through all the user ids to see if this one is present. ---
        for(String nextUserId : getUserIds()) {
            // Case-insensitive match. For example, "Admin" matches a stored "admin".
            if(userId.toLowerCase().equals(nextUserId.toLowerCase()))
                return(true);
        }
        
        // --- The user id wasn't found. ---
        return (false);
    }

    // invoke the action.  This generates and sends an e-mail message.
    public void invoke(ActiveAlert activeAlert) {
        try {
            // get information about the external SMTP servers
            List list = ServerDefinitionManager.getList(SmtpServerDefinition.class);
            if(list.size() == 0) {
                logger.error("Failed to send alert e-mail: no global external SMTP server configured");
                return;
            }
            // use the first server in the list
            SmtpServerDefinition server = (SmtpServerDefinition)list.get(0);

            // get a session
            Properties props = new Properties();
            if(!StringUtil.isNullEmptyOrBlank(server.getUserId())) {
                // Authentication is requested only when a user ID is configured, and the same
                // credentials go into the URLName below.
                props.setProperty("mail.smtp.auth", "true");
            }
            Session session = Session.getInstance(props);

            // create the message
            SMTPMessage message = new SMTPMessage(session);
            message.setFrom(new InternetAddress(getFromEmailAddress()));
            // Falls back to the alert definition's name when no subject is set.
            if(getSubject() == null)
                message.setSubject(activeAlert.getAlertDefinition().getName());
            else
                message.setSubject(getSubject());
            // The whole body is rendered in memory before it is set on the message.
            OutputStream body = new ByteArrayOutputStream();
            getFormatter().format(activeAlert, body);
            // toString() decodes the buffered body with the platform default charset.
            message.setContent(body.toString(), getFormatter().getMimeType());

            // get a transport (which is a connection to the SMTP server)
            SMTPTransport transport = null;
            try {
                // Built inside the try so the finally closes it only if it was created.
                transport = new SMTPTransport(session, new URLName(
                                                        "smtp",
                                                        server.getHostName(),
                                                        server.getPort(),
                                                        null,
                                                        server.getUserId(),
                                                        server.getPassword()));
                // The name the transport announces to the server in its greeting.
                transport.setLocalHost(GINetUtil.getInstance().getLongNetworkName());
                transport.connect();

                // send the email to the recipients (Note: all the other properties and
                // headers of the email (bcc if needed, etc.) are filled properly by the
                // 1st parameter (msg).
                //
                Address[] addresses = createDistributionList();
                if (addresses.length == 0) {
                	logger.error("Failed to send alert e-mail: no email addresses were found for this alert email action");
                }
                else {
	                // No recipient headers are set on the message, so the list goes only as SMTP
	                // envelope recipients.
	                transport.sendMessage(message, addresses);
	                if (logger.isDebugEnabled()) {
	                	logger.debug("email sent; subject:" + message.getSubject());
	                }
                }
            } finally {
                if (transport != null) {
                    transport.close();
                }
            }
        } catch(MessagingException ex) {
            // Send failures are logged, not rethrown, so the alert goes on without an e-mail.
            logger.error("Failed to send alert e-mail", ex);
        }
    }

    // invoke the action.  This generates and sends an e-mail message.
    public void invoke(InprocessAlert inprocessAlert) {
        try {
            // get information about the external SMTP servers
            List list = ServerDefinitionManager.getList(SmtpServerDefinition.class);
            if(list.size() == 0) {
                logger.error("Failed to send alert e-mail: no global external SMTP server configured");
                return;
            }
            // use the first server in the list
            SmtpServerDefinition server = (SmtpServerDefinition)list.get(0);

            // get a session
            Properties props = new Properties();
            if(!StringUtil.isNullEmptyOrBlank(server.getUserId())) {
                props.setProperty("mail.smtp.auth", "true");
            }
            Session session = Session.getInstance(props);

            // create the message
            SMTPMessage message = new SMTPMessage(session);
            message.setFrom(new InternetAddress(getFromEmailAddress()));
            if (getSubject() == null) {
            	message.setSubject(inprocessAlert.getAlertDefinition().getName());
            }
            else {
            	message.setSubject(getSubject());
            }
            OutputStream body = new ByteArrayOutputStream();
            // Formats from the definition and its collected source data, not from an active alert.
            getFormatter().format(inprocessAlert.getAlertDefinition(), inprocessAlert.getAllComplexSourceData(), body);
            message.setContent(body.toString(), getFormatter().getMimeType());

            // get a transport (which is a connection to the SMTP server)
            SMTPTransport transport = new SMTPTransport(session, new URLName(
                                                    "smtp",
                                                    server.getHostName(),
                                                    server.getPort(),
                                                    null,
                                                    server.getUserId(),
                                                    server.getPassword()));
            try {
                transport.setLocalHost(GINetUtil.getInstance().getLongNetworkName());
                transport.connect();

                // send the email to the recipients (Note: all the other properties and
                // headers of the email (bcc if needed, etc.) are filled properly by the
                // 1st parameter (msg).
                //
                Address[] addresses = createDistributionList();
                if (addresses.length == 0) {
                	logger.error("Failed to send alert e-mail: no email addresses were found for this alert email action");
                }
                else {
                    transport.sendMessage(message, addresses);
                    if (logger.isDebugEnabled()) {
                    	logger.debug("email sent; subject:" + message.getSubject());
                    }
                }
            } finally {
                transport.close();
            }
        } catch(MessagingException ex) {
            logger.error("Failed to send alert e-mail", ex);
        }
    }

    // remove all e-mail addresses from the distribution list.
    public void removeAllEmailAddresses() {
        emailAddresses.clear();
    }

    // remove all group IDs from the distribution list.
    public void removeAllGroupIds() {
        groupIds.clear();
    }

    // remove all User IDs from the distribution list.
    public void removeAllUserIds() {
        userIds.clear();
    }

    // remove an e-mail address from the distribution list.
    public void removeEmailAddress(String emailAddress) {
        emailAddresses.remove(emailAddress);
    }

    // remove a group from the distribution list.
    public void removeGroupId(String groupId) {
        groupIds.remove(groupId);
    }

    // remove a user ID from the distribution list.
    public void removeUserId(String userId) {
        userIds.remove(userId);
    }
    
    // sets the alert formatter.  If this formatter is dependent, it 
    // will be added to the alert definition with the action, and may not 
    // be used by another action.
    public void setFormatter(AlertFormatter formatter) {
        if(this.formatter != null) {
            // Setting the current formatter again is a no-op, so the one in use is not removed.
            if(this.formatter.equals(formatter))
                return;
            // The old formatter is removed before the new one replaces it.
            this.formatter.remove();
        }
        this.formatter = formatter;
    }

    // sets the from e-mail address.
    public void setFromEmailAddress(String fromEmailAddress) {
        this.fromEmailAddress = fromEmailAddress;
    }

}
