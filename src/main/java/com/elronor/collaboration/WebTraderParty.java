package com.elronor.collaboration;

import com.dalrolia.util.StringUtil;
import com.elronor.cachet.administration.Preference;
import com.elronor.cachet.administration.User;
import com.elronor.cachet.util.Finder;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.webtrader.Document;
import com.elronor.collaboration.webtrader.Folder;
import com.elronor.common.net.ServerDefinitionManager;
import com.elronor.common.net.SmtpServerDefinition;
import com.elronor.common.security.CycloneApp;
import com.elronor.common.security.ProviderRegistry;
import com.elronor.common.security.UserManager;
import com.elronor.common.security.exception.ConfigurationException;
import com.elronor.crossworks.certmgmt.CertificateId;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.util.file.FileRegistry;
import com.elronor.util.io.IoUtil;
import com.sun.mail.smtp.SMTPMessage;
import com.sun.mail.smtp.SMTPTransport;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.URLName;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.persistence.CascadeType;
import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.FetchType;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Query;
import javax.persistence.Table;

import org.apache.log4j.Logger;
import org.apache.openjpa.persistence.Dependent;
import org.apache.openjpa.persistence.ElementDependent;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * WebTraderParty represents a party's representation in the web trader application. A party can have
 * multiple users, a collection of business protocols, sent, trash and inbox folders and limited
 * trading functionality.
 */

@Entity
@Table(name = "WebTraderParties")
@PrimaryKeyJoinColumn(name = "OID")
@Inheritance(strategy = InheritanceType.JOINED)
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = {"DMI_NONSERIALIZABLE_OBJECT_WRITTEN", "IS2_INCONSISTENT_SYNC"},
	justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public class WebTraderParty extends SponsoredParty
{
	private static final Logger logger = Logger.getLogger(WebTraderParty.class);

	/** The ID of the inbox folder associated with this party */
	@OneToOne(cascade = {CascadeType.PERSIST, CascadeType.REMOVE}, fetch = FetchType.LAZY)
	@JoinColumn(name = "InboxFolderOID", nullable = false)
	@Dependent(true)
	private Folder inbox; // fixed

	/** The ID of the trash folder associated with this party */
	@OneToOne(cascade = {CascadeType.PERSIST, CascadeType.REMOVE}, fetch = FetchType.LAZY)
	@JoinColumn(name = "TrashFolderOID", nullable = false)
	@Dependent(true)
	private Folder trash; // fixed

	/** The ID of the sent folder associated with this party */
	@OneToOne(cascade = {CascadeType.PERSIST, CascadeType.REMOVE}, fetch = FetchType.LAZY)
	@JoinColumn(name = "SentFolderOID", nullable = false)
	@Dependent(true)
	private Folder sent; // fixed

	/** Restricts this partye.g. cannot create business protocols */
	@Column(name = "LimitedTrading")
	private boolean restrictedTrading = false;

	/** Determines whether or not his webtrader party represents the sponsor */
	@Column(name = "RepresentsSponsor")
	private boolean representsSponsor = false;

	/** users associated with this party */
	@ElementCollection(targetClass = String.class, fetch = FetchType.LAZY)
	@Column(name = "UserId")
	@CollectionTable(name = "WebTraderPartyUsers",
			joinColumns = @JoinColumn(name = "WebTraderPartyOID"))
	@ElementDependent(true)
	private Set<String> userIds = new HashSet<String>();
	// This is a transient cache of the User objects for userIds, rebuilt by getUsers after any
	// change to the IDs.
	@SuppressWarnings("unchecked")
	private transient Set<User> users = new HashSet<User>();
	
	/** User manager */
	private transient UserManager um;
	
	/** Identifies the user id of the user associated to the default contact listed in the webTrader contact */
	@Column(name = "UserId")
	private String defaultContactId = null;
	private transient Contact defaultContactInfo = null;

	@Column(name = "B2BiProcessing")
	private boolean b2BiProcessing = false;
	
	public static List<User> getNonWebTraderUsers(EntityManager em)
	{	
		// The left join keeps users with no row in the party-users table, that is, users not
		// attached to any web trader party.
		String sql = "SELECT ssouser.* FROM User ssouser LEFT JOIN webtraderparty.userids wt ON ssouser.userID=wt.userId WHERE webtraderPartyOID IS null";
		Query query = em.createNativeQuery(sql, User.class);		
		return query.getResultList();
	}	
	
	@Override
	protected void reset(boolean forDelete)
	{
		// Every associated user is removed through the user manager before the party itself is
		// reset. A ConfigurationException is only logged, and the cache and super.reset still run.
		Set<String> theUsers = getUserIds();
		if (theUsers != null && theUsers.size() > 0)
		{
			try
			{
				if(um == null)
				{
					um = ProviderRegistry.getUserManager(CycloneApp.getInstance().getCookie(null, null));
				}
				for (String userId : theUsers)
				{
					um.removeUser(userId);
				}
			}
			catch (ConfigurationException e)
			{
				logger.error("Unexpected error",e);
			}
		}
		users.clear();
		super.reset(forDelete);
		
	}

	@Override
	protected void preRemove()
	{
		super.preRemove();
	    // Documents are deleted before the folders. The fixed-folder fields are cleared afterwards
	    // so they no longer refer to folders removed by the bulk delete.
	    Document.deleteAllOwnedBy(this);
	    Folder.deleteAllOwnedBy(this);
		inbox = null;
		trash = null;
		sent  = null;
	}

	public void createFixedFolders()
	{
		createFixedFolders(null);
	}

	public void createFixedFolders(String userId)
	{
		// Only missing folders are created, so repeated calls leave existing fixed folders
		// untouched.
		if (inbox == null)
			inbox = Folder.createFolder("webtrader.folder.inbox", this, true, userId);
		if (trash == null)
			trash = Folder.createFolder("webtrader.folder.trash", this, true, userId);
		if (sent == null)
		{
			sent = Folder.createFolder("webtrader.folder.sent", this, true, userId);
			// The sent folder is marked as not being a user copy destination.
			sent.setUserCopyDestination(false);
		}
	}

	public Folder getInbox()
	{
		return inbox;
	}

	public Folder getTrash()
	{
		return trash;
	}

	public Folder getSent()
	{
		return sent;
	}

	/**
	 * Gets the ID of the web trader user whose contact information is to be used as the default
	 * information for this party.
	 */
	public String getDefaultContactId()
	{
		return defaultContactId;
	}

	/**
	 * Sets the ID of the web trader user whose contact information is to be used as the default
	 * information for this party. This method will only set the default contact ID if the ID
	 * corresponds to a user associated with this party.
	 */
	public void setDefaultContactId(String defaultContactId)
	{
		// The check is case-sensitive, unlike containsUserId. An ID not in the set is silently
		// ignored, and so is null, since addUserId never stores a blank value. On success the
		// cached contact is dropped so getContact rebuilds it.
		if (userIds.contains(defaultContactId))
		{
			this.defaultContactId = defaultContactId;
			this.defaultContactInfo = null;			
		}
	}

	/**
	 * Gets the contact information for this party. For a web trader party, this is the default user
	 * child party, if it is available.
	 */
	@Override
	public Contact getContact()
	{
		// The contact built from the default user is cached until setDefaultContactId changes it.
		// With no default ID, or when the user cannot be found, the inherited contact is returned.
		if (defaultContactInfo != null)
			return defaultContactInfo;
		
		String userId = getDefaultContactId();
		if (userId != null)
		{
			User aUser = Finder.findUser(userId);
			if (aUser != null)
			{
				defaultContactInfo = new Contact();
				defaultContactInfo.setName(aUser.getName());
				// The phone number comes from the user's "ui" preference "contact.1.phone" and is
				// left unset when that preference is absent.
				Preference pref = aUser.getPreference("ui", "contact.1.phone");
				if (pref != null)
					defaultContactInfo.setPhone(pref.getValue());
				defaultContactInfo.setEmail(aUser.getEmail());
				return defaultContactInfo;
			}
		}
		return super.getContact();
	}

	/**
	 * Gets a folder by name. The fixed folders are checked first, then the other folders owned by
	 * this party.
	 */
	public Folder getFolder(String name)
	{
		if (StringUtil.isNullEmptyOrBlank(name))
			return null;

		// Fixed folders are matched by name before falling back to a query of this party's other
		// folders.
		if (name.equals(inbox.getName()))
			return inbox;
		else if (name.equals(trash.getName()))
			return trash;
		else if (name.equals(sent.getName()))
			return sent;
		else
			return Folder.getFolderByName(name, this);
	}

	/**
	 * Gets the user IDs associated with this web trader party.
	 */
	protected Set<String> getUserIds()
	{
		return Collections.unmodifiableSet(userIds);
	}

	/**
	 * @see #getUserIds()
	 */
	@SuppressWarnings("unchecked")
	public Iterator<String> getUserIdsIterator()
	{
		return getUserIds().iterator();
	}

	/**
	 * Determines if the given user ID is associated with this web trader party.
	 */
	public boolean containsUserId(String userId)
	{
		if (userId == null)
			return false;

		for (String existingUserId : getUserIds())
		{
			// Matching is case-insensitive and scans every ID.
			if (userId.equalsIgnoreCase(existingUserId))
				return true;
		}

		return false;
	}

	/**
	 * Gets the number of user IDs associated with this web trader party.
	 */
	public int getNumberOfUserIds()
	{
		return userIds == null ? 0 : userIds.size();
	}

	/**
	 * Adds the given user ID to this web trader party. The first user ID added becomes the default
	 * contact.
	 */
	public void addUserId(String userId)
	{
		if (!StringUtil.isNullEmptyOrBlank(userId))
		{
			userIds.add(userId);

			// Only the first ID added, while no default is set, becomes the default contact.
			if (defaultContactId == null)
				defaultContactId = userId;

			// Clearing the cache makes the next getUsers call reload from the ID set.
			users.clear();
		}
	}

	/**
	 * Removes the given user ID from this web trader party, if the party associates the user's ID.
	 */
	public void removeUserId(String userId)
	{
		if (!StringUtil.isNullEmptyOrBlank(userId))
		{
			userIds.remove(userId);
			users.clear();

			// if the user being removed was the default contact update the default contact
			// to be the first available user id (or clear it if none is left)
			if (userId.equals(defaultContactId))
			{
				// The replacement default is whatever the hash set yields first, not the next ID
				// in the order added.
				Iterator<String> usersIterator = userIds.iterator();
				if (usersIterator.hasNext())
					defaultContactId = usersIterator.next();
				else
					defaultContactId = null;
			}
		}
	}

	/**
	 * Removes all the user's associated with this web trader party.
	 */
	public void removeAllUserIds()
	{
		userIds.clear();
		users.clear();
		defaultContactId = null;
	}
	
	// Only the User objects are removed. The ID set and default contact stay as they are; see
	// removeAllUserIds.
	public void removeAllUsers()
	{		
		for(User user : getUsers())
		{			
			if(user != null)
			{
				user.remove();
			}
		}
	}

	/**
	 * Gets an existing web trader user with the given ID
	 */
	public User getWebTraderUser(String userId)
	{
		// Only users Finder could resolve are searched, and the ID match ignores case.
		for (User user : getUsers())
		{
			if (user.getUserId().equalsIgnoreCase(userId))
				return user;
		}

		return null;
	}

	/**
	 * Gets all the web trader users associated with this party.
	 * 
	 * @see #getUserIds()
	 */
	@SuppressWarnings("unchecked")
	public synchronized Set<User> getUsers()
	{
		// Only a non-empty cache is reused; an empty result is rebuilt on every call.
		if (users != null && !users.isEmpty())
			return users;

		Set<String> theUsers = getUserIds();
		if (theUsers == null)
			return Collections.emptySet();

		// Users are ordered by name, and users with the same name are ordered by user ID, so each
		// resolved user keeps its own entry.
		users = new TreeSet<User>(new Comparator<User>()
		{
			@Override
			public int compare(User o1,
					User o2)
			{
				if (o1 == o2)
				{
					return 0;
				}
				else if (o1 == null)
				{
					return -1;
				}
				else if (o2 == null)
				{
					return 1;
				}
				else if (o1.getName() == null ? o2.getName() == null
						: o1.getName().equals(o2.getName()))
				{
					// User's can have the same name. The TreeSet uses this comparator to
					// determine whether the two items are equal, so users with the same name
					// are told apart by their user IDs.
					return String.valueOf(o1.getUserId()).compareTo(String.valueOf(o2.getUserId()));
				}
				else if (o1.getName() == null)
				{
					return -1;
				}
				else if (o2.getName() == null)
				{
					return 1;
				}
				else
				{
					return o1.getName().compareTo(o2.getName());
				}
			}
		});
		for (String userId : theUsers)
		{
			// IDs that Finder cannot resolve are skipped rather than failing the load.
			User aUser = Finder.findUser(userId);
			if (aUser != null)
			{
				users.add(aUser);
			}
		}

		return Collections.unmodifiableSet(users);
	}

	@Override
	public boolean isComplete()
	{
		boolean complete = super.isComplete();

		// A party with no associated user IDs is never complete, whatever the inherited checks
		// say.
		if (complete)
			complete = (getNumberOfUserIds() != 0);

		return complete;
	}

	/**
	 * Gets the exchange point of the first business protocol, or null if there is none.
	 */
	public ExchangePoint getProductionExchangePoint()
	{
		// Index 0 is treated as the production protocol.
		BusinessProtocol bp = getBusinessProtocol(0);
		if (bp != null)
			return bp.getExchangePoint();

		return null;
	}

	public boolean isRestrictedTrading()
	{
		return restrictedTrading;
	}

	public void setRestrictedTrading(boolean newRestrictedTrading)
	{
		this.restrictedTrading = newRestrictedTrading;
	}

	public boolean isRepresentsSponsor()
	{
		return representsSponsor;
	}

	public void setRepresentsSponsor(boolean representsSponsor)
	{
		this.representsSponsor = representsSponsor;
	}

	/**
	 * Sends an email alert to all users who have opted to receive alerts for this party.
	 * 
	 * @param doc
	 * @return true if at least one user wants an alert, false otherwise
	 */
	public boolean sendEmailAlert(Document doc)
	{
		Collection<User> wantsAnEmail = new ArrayList<User>();
		Collection<User> users = getUsers();

		for (User theUser : users)
		{
			Preference pref = theUser.getPreference("ui",
					"webtrader.sendEmailAlerts");
			if (pref != null)
			{
				// Only the exact, case-sensitive value "true" opts a user in.
				if ("true".equals(pref.getValue()))
					wantsAnEmail.add(theUser);
			}
		}

		if (!wantsAnEmail.isEmpty())
		{
			Map<String, String> emailText = getEmailFields();

			if (emailText != null)
			{
				resolveTokens(emailText, doc);
				for (User theUser : wantsAnEmail)
				{
					sendEmail(theUser, emailText);
				}

			}

			// True means someone opted in. It holds even when the configuration is missing or
			// every send fails.
			return true;
		}

		return false;
	}

	private Map<String, String> getEmailFields()
	{
		InputStream in = FileRegistry.getInstance().getFileAsStream(
				"webtrader.emailAlertConfig",
				System.getProperty("cyclone.confDir", "../conf/") + "webtrader_email.xml");
		if (in == null)
			return null;

		try
		{
			return getEmailFields(in);
		}
		finally
		{
			IoUtil.close(in);
		}
	}

	Map<String, String> getEmailFields(InputStream configuration)
	{
		try
		{
			SAXReader reader = new SAXReader();
			// keep external entities and DTDs out of the configuration parse
			try
			{
				reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			}
			catch (SAXException e)
			{
				// The parse still goes ahead when the parser does not support these features.
				logger.warn("Could not disable external entities for the web trader email alerts configuration.", e);
			}
			org.dom4j.Document doc = reader.read(configuration).getDocument();

			Element root = doc.getRootElement();
			Map<String, String> results = new HashMap<String, String>();

			for (Iterator it = root.elementIterator(); it.hasNext();)
			{
				Element child = (Element) it.next();
				// Each direct child of the root maps its element name to its text. A repeated name
				// keeps the last value. sendEmail reads the keys From, Subject and Body.
				results.put(child.getName(), child.getText());
			}

			return results;
		}
		catch (DocumentException e)
		{
			logger.error("Unexpected error while trying to parse the "
					+ "web trader email alerts configuration.", e);
		}
		// A null result makes sendEmailAlert skip sending entirely.
		return null;
	}

	void resolveTokens(Map<String, String> configurationTextFields,
			Document doc)
	{
		for (Map.Entry<String, String> entry : configurationTextFields.entrySet())
		{
			String str = entry.getValue();
			// Time tokens are resolved before the names are put in, so any "{Time:...}" text
			// inside a party or document name is left as it is.
			str = replaceTimeToken(str, doc.getDate());
			// quoteReplacement keeps any '$' or '\' in the names literal instead of reading them
			// as group references.
			str = str.replaceAll("\\{From\\}", Matcher.quoteReplacement(doc.getSenderPartyName()));
			str = str.replaceAll("\\{To\\}", Matcher.quoteReplacement(doc.getReceiverPartyName()));
			str = str.replaceAll("\\{DocumentName\\}", Matcher.quoteReplacement(doc.getName()));
			// Putting a new value for an existing key is not a structural change to the map, so
			// the entry iteration carries on.
			configurationTextFields.put(entry.getKey(), str);
		}
	}

	/**
	 * Replaces the {Time: } token in the given string with a timestamp using the specified date
	 * format.
	 */
	private String replaceTimeToken(String str,
			long time)
	{

		String TIME_PREFIX = "{Time:";

		Pattern pattern = Pattern.compile("\\{Time\\:[^\\}]*\\}");
		StringBuffer buf = new StringBuffer(str);
		Matcher matcher = pattern.matcher(buf);
		// update the string buffer as long as we find matches to the token
		while (matcher.find())
		{

			// strip off the token and the leading and trailing braces
			String token = matcher.group();
			// The token is stripped of its six-character "{Time:" prefix and its closing brace, so
			// "{Time:HH:mm}" yields the pattern "HH:mm" and "{Time:}" yields an empty pattern that
			// formats to an empty string. A pattern SimpleDateFormat rejects throws
			// IllegalArgumentException out of sendEmailAlert.
			token = token.substring(TIME_PREFIX.length(), token.length() - 1);

			// format and insert the timestamp
			SimpleDateFormat formatter = new SimpleDateFormat(token);
			String formattedTime = formatter.format(time);

			StringBuffer updatedBuf = new StringBuffer();
			updatedBuf.append(buf.substring(0, matcher.start()));
			updatedBuf.append(formattedTime);
			updatedBuf.append(buf.substring(matcher.end()));
			buf = updatedBuf;
			// The buffer was replaced, so a new matcher is built and the scan starts again from
			// the beginning of the updated text.
			matcher = pattern.matcher(buf);
		}

		return buf.toString();
	}

	/**
	 * Sends the alert text to every address in the user's e-mail setting, using the first defined
	 * SMTP server.
	 * 
	 * @param theUser
	 * @param text
	 * @return true if the message was sent, false otherwise
	 */
	private boolean sendEmail(User theUser,
			Map text)
	{
		String email = theUser.getEmail();
		if (StringUtil.isNullEmptyOrBlank(email))
			return false;

		List list = ServerDefinitionManager.getList(SmtpServerDefinition.class);
		if (list.size() == 0)
		{
			logger.error("Failed to send alert e-mail: no SMTP server defined");
			return false;
		}

		// Only the first defined SMTP server is used.
		SmtpServerDefinition server = (SmtpServerDefinition) list.get(0);
		Properties props = new Properties();
		Session session = Session.getDefaultInstance(props);

		try
		{
			// The user's e-mail setting may hold several addresses separated by ';'. All of them
			// go in one message, each labelled with the user's name, or the user ID when the name
			// is blank.
			StringTokenizer st = new StringTokenizer(email, ";");
			List<InternetAddress> addresses = new ArrayList<InternetAddress>();
			String name = theUser.getName();
			if (StringUtil.isNullEmptyOrBlank(name))
			{
				name = theUser.getUserId();
			}
			InternetAddress from = new InternetAddress();
			String fromAddress = (String) text.get("From");
			if (StringUtil.isNullEmptyOrBlank(fromAddress))
				fromAddress = "automated-noreply@info.com";

			from.setAddress(fromAddress);
			SMTPMessage message = new SMTPMessage(session);
			message.setFrom(from);
			String subject = (String) text.get("Subject");
			if (!StringUtil.isNullEmptyOrBlank(subject))
				message.setSubject(subject);

			message.setText((String) text.get("Body"));

			SMTPTransport transport = new SMTPTransport(session, new URLName("smtp",
					server.getHostName(), server.getPort(), null, server.getUserId(),
					server.getPassword()));
			// The connection is made before the addresses are parsed. An address that fails to
			// parse lands in the catch, and nothing is sent to any of them.
			transport.connect();
			try
			{
				while (st.hasMoreTokens())
				{
					String emailtoken = st.nextToken();
					InternetAddress to = new InternetAddress(emailtoken);
					to.setPersonal(name);

					addresses.add(to);
				}

				InternetAddress[] toAddresses = new InternetAddress[addresses.size()];
				toAddresses = addresses.toArray(toAddresses);

				message.setRecipients(MimeMessage.RecipientType.TO, toAddresses);
				transport.sendMessage(message, toAddresses);
			}
			finally
			{
				try
				{
					transport.close();
				}
				catch (MessagingException e)
				{
					logger.warn("Failed to close the SMTP connection.", e);
				}
			}

			return true;
		}
		catch (Exception e)
		{
			logger.error("Failed to set web trader e-mail alert.", e);
		}

		return false;
	}
	
	@Override
	public boolean hasVerificationCertificate(CertificateId certificateId)
	{
		// The party's own certificate IDs are checked before the inherited lookup.
		return getCertificateIds().contains(certificateId)
				|| super.hasVerificationCertificate(certificateId);
	}
	
	public boolean doSponsorRepsExist()
	{
		// Without a sponsor there can be no representatives. The query matches parties with the
		// same sponsor that are flagged as representing it.
		if(getSponsor() == null)
		{
			return false;
		}
		else
		{
			LegacyQuery query = PersistenceUtil.createLegacyQuery(PersistenceUtil
					.currentEntityManager(), WebTraderParty.class);
			query.appendEQ("sponsor", getSponsor());
			query.appendAnd();
			query.appendEQ("representsSponsor", true);
			return (query.findFirst() != null ? true : false);
		}
	}
	
	public Collection<WebTraderParty> getSponsorReps()
	{
		if(getSponsor() == null)
		{
			return Collections.emptySet();
		}
		
		LegacyQuery query = PersistenceUtil.createLegacyQuery(PersistenceUtil
				.currentEntityManager(), WebTraderParty.class);
		query.appendEQ("sponsor", getSponsor());
		query.appendAnd();
		query.appendEQ("representsSponsor", true);		
		return query.execute();
	}	
	
	public boolean getB2BiProcessing()
	{
		return b2BiProcessing;
	}
	
	public void setB2BiProcessing(boolean value)
	{
		this.b2BiProcessing = value;
	}
}
