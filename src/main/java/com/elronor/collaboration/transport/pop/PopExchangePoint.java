package com.elronor.collaboration.transport.pop;

import com.elronor.collaboration.Credentials;
import com.elronor.collaboration.UsernamePasswordCredentials;
import com.elronor.collaboration.VisitException;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.ExchangePointSecurity;
import com.elronor.collaboration.transport.ExchangePointType;
import com.elronor.collaboration.transport.ExchangePointVisitor;
import com.elronor.collaboration.transport.email.EmailSenderAuthType;
import com.elronor.collaboration.transport.email.EmailUserManager;
import com.elronor.util.UnitOfTime;

import java.io.Externalizable;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.openjpa.enhance.PersistenceCapable;

/**
 * Represents the producer and consumer details of a POP message exchange.
 */
@Entity
@Table(name="PopExchangePoints")
@PrimaryKeyJoinColumn(name="OID")
@Inheritance(strategy=InheritanceType.JOINED)
public class PopExchangePoint extends ExchangePoint implements PersistenceCapable, Externalizable
{
	/**
	 * The name of the POP constant of ExchangePointType.
	 */
	public static final String TRANSPORT_TYPE = ExchangePointType.POP.name();

	/**
	 * The standard POP3 port.
	 */
	public static final int DEFAULT_PORT = 110;
	@Column(name="Host")
	private String popHost;
	@Column(name="Port")
	private int popPort = DEFAULT_PORT;
	@Column(name="ConnectTimeout")
	private long connectTimeout = 30000;
	@Column(name="ReadTimeout")
	private long readTimeout = 30000;
	/**
	 * Stored by enum name, so renaming an AuthenticationType constant makes existing rows
	 * unreadable.
	 */
	@Column(name="AuthenticationType")
	@Enumerated(EnumType.STRING)
	private AuthenticationType authenticationType = AuthenticationType.USER_PASS;
	@Column(name="AuthorizeEmailSender")
	private EmailSenderAuthType authorizeEmailSender = EmailSenderAuthType.PartnerAddress;
	
	/**
	 * Default constructor.  We default the maximum number of connections to <code>1</code>.
	 */
	public PopExchangePoint()
	{
		super();
		
		// Limits this exchange point to one concurrent connection by default.
		setMaxConcurrentConnections(1);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public String getTransportType()
	{
		return TRANSPORT_TYPE;
	}

	/**
	 * {@inheritDoc}
	 */
	public Object copy()
	{
		// The new instance starts with constructor defaults, which copyInto then overwrites.
		PopExchangePoint theCopy = new PopExchangePoint();
		copyInto(theCopy);
		return theCopy;
	}

	/**
	 * {@inheritDoc}
	 */
	public void copyInto(Object destination)
	{
		// A null destination is a no-op. A destination that is not a PopExchangePoint throws
		// ClassCastException at the cast.
		if (destination == null)
			return;

		// Inherited fields are copied first. The pc helpers are used so that a managed
		// destination's state manager sees each set.
		super.copyInto(destination);
		PopExchangePoint theCopy = (PopExchangePoint)destination;
		pcSetpopHost(theCopy,pcGetpopHost(this));
		pcSetpopPort(theCopy,pcGetpopPort(this));
		pcSetconnectTimeout(theCopy,pcGetconnectTimeout(this));
		pcSetreadTimeout(theCopy,pcGetreadTimeout(this));
		
		pcSetauthenticationType(theCopy,pcGetauthenticationType(this));
		pcSetauthorizeEmailSender(theCopy,pcGetauthorizeEmailSender(this));
	}
	
	/**
	 * Flag indicating that this transport type does or does not implement
	 * the ability to download multiple messages over the same connection.
	 * 
	 * @return true if consuming multiple messages over the same connection
	 * is supported by this transport.
	 */
	public boolean supportsMultipleMessagesPerConnection()
	{
		return true;
	}
	
	/**
	 * Retrieve the POP server host name.
	 * 
	 * @return host name, must not be <code>null</code> or empty.
	 */
	public String getPopHost()
	{
		return pcGetpopHost(this);
	}
	/**
	 * Set the POP server host name.
	 * 
	 * @param popHost host name, must not be <code>null</code> or empty.
	 */
	public void setPopHost(String popHost)
	{
		pcSetpopHost(this,popHost);
		addChange("SetPopHost",popHost);
	}
	/**
	 * Retrieve the POP server port number.
	 * 
	 * @return port number, defaults to {@link #DEFAULT_PORT}.  Must be greater than <code>0</code>.
	 */
	public int getPopPort()
	{
		return pcGetpopPort(this);
	}
	/**
	 * Set the POP server port number.
	 * 
	 * @param popPort port number, defaults to {@link #DEFAULT_PORT}.  Must be greater than <code>0</code>.
	 */
	public void setPopPort(int popPort)
	{
		pcSetpopPort(this,popPort);
		addChange("SetPopPort",popPort);
	}
	/**
	 * Gets the total length of time the do-list waits for 
	 * a read response to a block of octets.
	 * 
	 * @return read timeout.  Must be greater than <code>0</code>.  Defaults to <code>30 seconds</code>.
	 */
	public UnitOfTime getReadTimeout()
	{
		// Wraps the stored millisecond count; the default 30000 is 30 seconds.
		return UnitOfTime.createMilliseconds(pcGetreadTimeout(this));
	}
	/**
	 * Sets the total length of time the do-list waits for 
	 * a read response to a block of octets.  Represented in milliseconds.
	 * 
	 * @param timeout read timeout.  Must be greater than <code>0</code>.  Defaults to <code>30 seconds</code>.
	 */
	public void setReadTimeout(UnitOfTime timeout)
	{
		// Stored as milliseconds, so a 30 second UnitOfTime is kept as 30000. The change entry
		// records the UnitOfTime itself. A null timeout throws NullPointerException.
		pcSetreadTimeout(this,timeout.toMilliseconds());
		addChange("SetReadTimeout",timeout);
	}
	/**
	 * Gets the total length of time the do-list waits for 
	 * a response from the POP server on connect.
	 * 
	 * @return connect timeout.  Must be greater than <code>0</code>.  Defaults to <code>30 seconds</code>.
	 */
	public UnitOfTime getConnectTimeout()
	{
		return UnitOfTime.createMilliseconds(pcGetconnectTimeout(this));
	}
	/**
	 * Sets the total length of time the do-list waits for 
	 * a response from the POP server on connect.
	 * 
	 * @param timeout connect timeout.  Must be greater than <code>0</code>.  Defaults to <code>30 seconds</code>.
	 */
	public void setConnectTimeout(UnitOfTime timeout)
	{
		// Stored as milliseconds, for example 30000 for 30 seconds. A null timeout throws
		// NullPointerException.
		pcSetconnectTimeout(this,timeout.toMilliseconds());
		addChange("SetConnectTimeout",timeout);
	}
	/**
	 * Gets the type of authentication used by the POP server.
	 * 
	 * @return authentication type, defaults to {@link AuthenticationType#USER_PASS}.  Will not be <code>null</code>.
	 */
	public AuthenticationType getAuthenticationType()
	{
		// A null stored value, for example after pcClearFields or from a null column, is reported
		// as USER_PASS. Null never reaches callers.
		return (pcGetauthenticationType(this) == null ? AuthenticationType.USER_PASS : pcGetauthenticationType(this));
	}
	/**
	 * Sets the type of authentication used by the POP server.
	 * 
	 * @param authenticationType authentication type, defaults to {@link AuthenticationType#USER_PASS}.  Can be <code>null</code>.
	 */
	public void setAuthenticationType(AuthenticationType authenticationType)
	{
		// No change entry is recorded here, unlike the host, port and timeout setters.
		pcSetauthenticationType(this,authenticationType);
	}
	/**
	 * Gets the type of authorization for the email sender's address.
	 * 
	 * @return email sender authorization, defaults to {@link EmailSenderAuthType#PartnerAddress}.  Will not be <code>null</code>.
	 */
	public EmailSenderAuthType getEmailSenderAuthType() 
	{
		// A null stored value is reported as PartnerAddress, so isComplete and callers never see
		// null.
		return (pcGetauthorizeEmailSender(this) == null ? EmailSenderAuthType.PartnerAddress : pcGetauthorizeEmailSender(this));
	}
	/**
	 * Sets the type of authorization for the email sender's address.
	 * 
	 * @param authorizationType email sender authorization, defaults to {@link EmailSenderAuthType#PartnerAddress}.  Can be <code>null</code>.
	 */
	public void setEmailSenderAuthType(EmailSenderAuthType authorizationType) 
	{
		pcSetauthorizeEmailSender(this,authorizationType);
	}
	
	/**
	 * {@inheritDoc}
	 * @throws VisitException 
	 */
	public void accept(ExchangePointVisitor visitor) 
		throws VisitException
	{
		// Double dispatch: the visitor receives this object as a PopExchangePoint.
		visitor.visitPopExchangePoint(this);
	}
	
	@Override
	protected int createFingerprint()
	{
		// Only user name, host and port feed the fingerprint. Two points that differ only in
		// timeouts or authentication type get the same value.
		return new HashCodeBuilder()
				.append(getUsernameFromSettings())
				.append(getPopHost())
				.append(getPopPort()).toHashCode();
	}
	
	@Override
	public String getUrlForDisplay()
	{
		StringBuilder url = new StringBuilder();
		
		// A null host appears as "null", giving for example "null:110".
		url.append(getPopHost()).append(":").append(getPopPort());
		
		return url.toString();
	}
	
	/**
	 * Checks for the completeness of this POP exchange point.
	 * 
	 * <p>This is true if:</p>
	 * <ul>
	 * <li>the host is set,</li>
	 * <li>the connect timeout is set,</li>
	 * <li>the read timeout is set,</li>
	 * <li>the port is set,</li>
	 * <li>the exchange point has complete security,</li>
	 * <li>at least one user exists when senders are authorized by user accounts,</li>
	 * <li>and passes all superclass tests.</li>
	 * </ul>
	 *
	 * @return <code>true</code> if this exchange point is complete.
	 */
	public boolean isComplete()
	{
		// Cheap field checks run before the user lookup. Values of zero or below, as left by
		// pcClearFields, count as unset.
		if (pcGetpopPort(this) <= 0)
			return false;
		if (pcGetconnectTimeout(this) <= 0)
			return false;
		if (pcGetreadTimeout(this) <= 0)
			return false;
		if (StringUtils.isBlank(pcGetpopHost(this)))
			return false;
		ExchangePointSecurity security = getExchangePointSecurity();
		// With no security or no credentials, the credential check is skipped entirely. Once
		// credentials exist, both user name and password must be non-blank.
		if (security != null)
		{
			Credentials credentials = security.getCredentials();
			if (credentials != null)
			{
				UsernamePasswordCredentials upCredentials = credentials.getUsernamePasswordCredentials();
				if (upCredentials == null || StringUtils.isBlank(upCredentials.getUsername()) || StringUtils.isBlank(upCredentials.getPassword()))
				{
					return false;
				}
			}
		}
		// Users are only looked up when senders are authorized by user accounts. Any other mode
		// skips this lookup.
		if (getEmailSenderAuthType() == EmailSenderAuthType.UserAccounts && !EmailUserManager.hasAnyUser(this))
		{
			return false;
		}
		
		// The superclass checks run only after every POP-specific check has passed.
		return super.isComplete();
	}

	/**
	 * Returns a string representation of information contained in this POP Exchange Point.
	 * 
	 * <p>The following information is provided:</p>
	 * <ul>
	 * <li>mailbox to consume from (if user name and password credentials are set),</li>
	 * <li>host name,</li>
	 * <li>port number.</li>
	 * </ul>
	 *
	 * @return A string representation of this POP Exchange Point.
	 */
	public String toString()
	{
		StringBuilder result = new StringBuilder();
		// The mailbox prefix appears only when user name and password credentials exist, e.g.
		// "mailbox M of POP server on host H at port 110", followed by getInExchange().
		if (getExchangePointSecurity() != null
				&& getExchangePointSecurity().getCredentials() != null
				&& getExchangePointSecurity().getCredentials().getUsernamePasswordCredentials() != null)
		{
			String mailbox = getExchangePointSecurity().getCredentials().getUsernamePasswordCredentials().getUsername();
			result.append("mailbox ").append(mailbox).append(" of ");
		}
		result.append("POP server on host ").append(getPopHost());
		result.append(" at port ").append(getPopPort());
		result.append(getInExchange());

		return result.toString();
	}
	/**
	 * Absolute field indices continue after the superclass's managed fields. Local index 0,
	 * authenticationType, has absolute index equal to this count.
	 */
	private static int pcInheritedFieldCount = com.elronor.collaboration.transport.ExchangePoint.pcGetManagedFieldCount();

	// cached class lookups used by the persistence metadata below
	static java.lang.Class exchangePointClass;
	static java.lang.Class authenticationTypeClass;
	static java.lang.Class emailSenderAuthTypeClass;
	static java.lang.Class stringClass;
	static java.lang.Class popExchangePointClass;

	/**
	 * Entries are in alphabetical order, and each position is the local field index used by the
	 * switch cases, the pcGet and pcSet helpers and pcFieldTypes. Reordering one array without the
	 * others mismatches fields and types.
	 */
	private static java.lang.String[] pcFieldNames = { "authenticationType", "authorizeEmailSender", "connectTimeout", "popHost", "popPort", "readTimeout" };
	private static java.lang.Class[] pcFieldTypes = { (authenticationTypeClass != null) ? authenticationTypeClass : (authenticationTypeClass = loadClass("com.elronor.collaboration.transport.pop.AuthenticationType")), (emailSenderAuthTypeClass != null) ? emailSenderAuthTypeClass : (emailSenderAuthTypeClass = loadClass("com.elronor.collaboration.transport.email.EmailSenderAuthType")), long.class, (stringClass != null) ? stringClass : (stringClass = loadClass("java.lang.String")), int.class, long.class };
	private static byte[] pcFieldFlags = { 26, 26, 26, 26, 26, 26 };
	private static java.lang.Class pcPCSuperclass = (exchangePointClass != null) ? exchangePointClass : (exchangePointClass = loadClass("com.elronor.collaboration.transport.ExchangePoint"));

	static 
	{
		// Registers the field metadata with OpenJPA when the class initializes, passing a
		// prototype instance built by the default constructor.
		org.apache.openjpa.enhance.PCRegistry.register((popExchangePointClass != null) ? popExchangePointClass : (popExchangePointClass = loadClass("com.elronor.collaboration.transport.pop.PopExchangePoint")), pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "PopExchangePoint", new com.elronor.collaboration.transport.pop.PopExchangePoint());
	}


	protected transient boolean pcVersionInit;

	/**
	 * This method returns the version of this class's contract with 
	 * the code enhancer. If this value changes then all persistent 
	 * classes need to be re-enhanced.
	 */
	public int pcGetEnhancementContractVersion()
	{
		return 2;
	}

	/**
	 * The checked ClassNotFoundException is rethrown as an Error because this is called from
	 * static initializers, which cannot throw checked exceptions.
	 */
	static java.lang.Class loadClass(java.lang.String s)
	{
		try 
		{
			return java.lang.Class.forName(s);
		}
		catch (java.lang.ClassNotFoundException e) 
		{
			throw new java.lang.NoClassDefFoundError(e.getMessage());
		}
	}

	/**
	 * Resets every field to null or zero, discarding the constructor defaults such as port 110 and
	 * the 30000 ms timeouts. The enum getters fall back to defaults, but port and timeouts read 0
	 * until replaced.
	 */
	protected void pcClearFields()
	{
		super.pcClearFields();
		authenticationType = null;
		authorizeEmailSender = null;
		connectTimeout = 0L;
		popHost = null;
		popPort = 0;
		readTimeout = 0L;
	}

	public PersistenceCapable pcNewInstance(org.apache.openjpa.enhance.StateManager pcStateManager, java.lang.Object oid, boolean clear)
	{
		PopExchangePoint result = new PopExchangePoint();
		// Clearing replaces constructor defaults with null or zero before the state manager fills
		// the fields.
		if (clear) 
		{
			result.pcClearFields();
		}
		result.pcStateManager = pcStateManager;
		// Only this overload sets key fields from the object id.
		result.pcCopyKeyFieldsFromObjectId(oid);
		return result;
	}

	public PersistenceCapable pcNewInstance(org.apache.openjpa.enhance.StateManager pcStateManager, boolean clear)
	{
		PopExchangePoint result = new PopExchangePoint();
		if (clear) 
		{
			result.pcClearFields();
		}
		result.pcStateManager = pcStateManager;
		return result;
	}

	protected static int pcGetManagedFieldCount()
	{
		// The 6 must equal the length of pcFieldNames. Superclasses and subclasses offset their
		// indices by this total.
		return 6 + com.elronor.collaboration.transport.ExchangePoint.pcGetManagedFieldCount();
	}

	public void pcReplaceField(int index)
	{
		// A negative result means the index belongs to a superclass field, so the call is
		// delegated with the original absolute index.
		index -= pcInheritedFieldCount;
		if (index < 0)
		{
			super.pcReplaceField(index + pcInheritedFieldCount);
			return;
		}
		switch (index)
		{
		case 0: this.authenticationType = (AuthenticationType)this.pcStateManager.replaceObjectField(this, index + pcInheritedFieldCount);
			return;
		case 1: this.authorizeEmailSender = (EmailSenderAuthType)this.pcStateManager.replaceObjectField(this, index + pcInheritedFieldCount);
			return;
		case 2: this.connectTimeout = this.pcStateManager.replaceLongField(this, index + pcInheritedFieldCount);
			return;
		case 3: this.popHost = this.pcStateManager.replaceStringField(this, index + pcInheritedFieldCount);
			return;
		case 4: this.popPort = this.pcStateManager.replaceIntField(this, index + pcInheritedFieldCount);
			return;
		case 5: this.readTimeout = this.pcStateManager.replaceLongField(this, index + pcInheritedFieldCount);
			return;
		}
		// Indices beyond the six local fields are rejected.
		throw new java.lang.IllegalArgumentException();
	}

	public void pcReplaceFields(int[] indices)
	{
		int indices_length = indices.length;
		for (int i=0; i<indices_length; i++) 
		{
			pcReplaceField(indices[i]);
		}
	}

	public void pcProvideField(int index)
	{
		// Same index translation as pcReplaceField; superclass fields are delegated.
		index -= pcInheritedFieldCount;
		if (index < 0)
		{
			super.pcProvideField(index + pcInheritedFieldCount);
			return;
		}
		switch (index)
		{
		case 0: this.pcStateManager.providedObjectField(this, index + pcInheritedFieldCount, this.authenticationType);
			return;
		case 1: this.pcStateManager.providedObjectField(this, index + pcInheritedFieldCount, this.authorizeEmailSender);
			return;
		case 2: this.pcStateManager.providedLongField(this, index + pcInheritedFieldCount, this.connectTimeout);
			return;
		case 3: this.pcStateManager.providedStringField(this, index + pcInheritedFieldCount, this.popHost);
			return;
		case 4: this.pcStateManager.providedIntField(this, index + pcInheritedFieldCount, this.popPort);
			return;
		case 5: this.pcStateManager.providedLongField(this, index + pcInheritedFieldCount, this.readTimeout);
			return;
		}
		throw new java.lang.IllegalArgumentException();
	}

	public void pcProvideFields(int[] indices)
	{
		int indices_length = indices.length;
		for (int i=0; i<indices_length; i++) 
		{
			pcProvideField(indices[i]);
		}
	}

	protected void pcCopyField(PopExchangePoint source, int index)
	{
		// Same index translation as pcReplaceField. Fields are copied directly, bypassing the
		// state manager.
		index -= pcInheritedFieldCount;
		if (index < 0)
		{
			super.pcCopyField(source, index + pcInheritedFieldCount);
			return;
		}
		switch (index)
		{
		case 0: this.authenticationType = source.authenticationType;
			return;
		case 1: this.authorizeEmailSender = source.authorizeEmailSender;
			return;
		case 2: this.connectTimeout = source.connectTimeout;
			return;
		case 3: this.popHost = source.popHost;
			return;
		case 4: this.popPort = source.popPort;
			return;
		case 5: this.readTimeout = source.readTimeout;
			return;
		}
		throw new java.lang.IllegalArgumentException();
	}

	public void pcCopyFields(java.lang.Object obj, int[] indices)
	{
		PopExchangePoint other = (PopExchangePoint)obj;
		// Copying is only allowed between instances sharing the same state manager. It is illegal
		// when that shared manager is null.
		if (other.pcStateManager != this.pcStateManager)
		{
			throw new java.lang.IllegalArgumentException();
		}
		if (this.pcStateManager == null)
		{
			throw new java.lang.IllegalStateException();
		}
		int indices_length = indices.length;
		for (int i=0; i<indices_length; i++) 
		{
			pcCopyField(other, indices[i]);
		}
	}

	private final static AuthenticationType pcGetauthenticationType(PopExchangePoint instance)
	{
		// Unmanaged instances read the field directly. Managed ones first notify the state manager
		// so it can load the field before the read.
		if (instance.pcStateManager == null)
		{
			return instance.authenticationType;
		}
		instance.pcStateManager.accessingField(0 + pcInheritedFieldCount);
		return instance.authenticationType;
	}

	private final static void pcSetauthenticationType(PopExchangePoint instance, AuthenticationType val)
	{
		// Unmanaged instances assign directly. Managed ones hand the old and new values to the
		// state manager, which performs the assignment.
		if (instance.pcStateManager == null)
		{
			instance.authenticationType = val;
			return;
		}
		instance.pcStateManager.settingObjectField(instance, 0 + pcInheritedFieldCount, instance.authenticationType, val, 0);
	}

	private final static EmailSenderAuthType pcGetauthorizeEmailSender(PopExchangePoint instance)
	{
		if (instance.pcStateManager == null)
		{
			return instance.authorizeEmailSender;
		}
		instance.pcStateManager.accessingField(1 + pcInheritedFieldCount);
		return instance.authorizeEmailSender;
	}

	private final static void pcSetauthorizeEmailSender(PopExchangePoint instance, EmailSenderAuthType val)
	{
		if (instance.pcStateManager == null)
		{
			instance.authorizeEmailSender = val;
			return;
		}
		instance.pcStateManager.settingObjectField(instance, 1 + pcInheritedFieldCount, instance.authorizeEmailSender, val, 0);
	}

	private final static long pcGetconnectTimeout(PopExchangePoint instance)
	{
		if (instance.pcStateManager == null)
		{
			return instance.connectTimeout;
		}
		instance.pcStateManager.accessingField(2 + pcInheritedFieldCount);
		return instance.connectTimeout;
	}

	private final static void pcSetconnectTimeout(PopExchangePoint instance, long val)
	{
		if (instance.pcStateManager == null)
		{
			instance.connectTimeout = val;
			return;
		}
		instance.pcStateManager.settingLongField(instance, 2 + pcInheritedFieldCount, instance.connectTimeout, val, 0);
	}

	private final static java.lang.String pcGetpopHost(PopExchangePoint instance)
	{
		if (instance.pcStateManager == null)
		{
			return instance.popHost;
		}
		instance.pcStateManager.accessingField(3 + pcInheritedFieldCount);
		return instance.popHost;
	}

	private final static void pcSetpopHost(PopExchangePoint instance, java.lang.String val)
	{
		if (instance.pcStateManager == null)
		{
			instance.popHost = val;
			return;
		}
		instance.pcStateManager.settingStringField(instance, 3 + pcInheritedFieldCount, instance.popHost, val, 0);
	}

	private final static int pcGetpopPort(PopExchangePoint instance)
	{
		if (instance.pcStateManager == null)
		{
			return instance.popPort;
		}
		instance.pcStateManager.accessingField(4 + pcInheritedFieldCount);
		return instance.popPort;
	}

	private final static void pcSetpopPort(PopExchangePoint instance, int val)
	{
		if (instance.pcStateManager == null)
		{
			instance.popPort = val;
			return;
		}
		instance.pcStateManager.settingIntField(instance, 4 + pcInheritedFieldCount, instance.popPort, val, 0);
	}

	private final static long pcGetreadTimeout(PopExchangePoint instance)
	{
		if (instance.pcStateManager == null)
		{
			return instance.readTimeout;
		}
		instance.pcStateManager.accessingField(5 + pcInheritedFieldCount);
		return instance.readTimeout;
	}

	private final static void pcSetreadTimeout(PopExchangePoint instance, long val)
	{
		if (instance.pcStateManager == null)
		{
			instance.readTimeout = val;
			return;
		}
		instance.pcStateManager.settingLongField(instance, 5 + pcInheritedFieldCount, instance.readTimeout, val, 0);
	}

	/**
	 * Must read in exactly the order writeExternal writes: first the inherited fields, then the
	 * six POP fields, alphabetically. Any change to one method must be mirrored in the other.
	 */
	public void readExternal(ObjectInput input) throws java.io.IOException, ClassNotFoundException
	{
		pcReadUnmanaged(input);
		pcSetDetachedState(input.readObject());
		pcReplaceStateManager((org.apache.openjpa.enhance.StateManager)input.readObject());
		this.className = (java.lang.String)input.readObject();
		this.consumptionProps = (com.elronor.collaboration.transport.ConsumptionProperties)input.readObject();
		this.dmzZone = (com.dalrolia.dmznode.DmzZone)input.readObject();
		this.doBackup = input.readBoolean();
		this.documentService = (com.elronor.collaboration.messagingprofile.DocumentService)input.readObject();
		this.enabled = input.readBoolean();
		this.fingerprint = input.readInt();
		this.friendlyName = (java.lang.String)input.readObject();
		this.friendlyUrl = (java.lang.String)input.readObject();
		this.holdMessagesForPickup = input.readBoolean();
		this.inlinePostProcessors = (com.elronor.collaboration.inlineprocessing.InlineProcessorList)input.readObject();
		this.inlineProcessors = (com.elronor.collaboration.inlineprocessing.InlineProcessorList)input.readObject();
		this.integration = input.readBoolean();
		this.isSequenced = input.readBoolean();
		this.jpaId = input.readLong();
		this.jpaVersion = input.readInt();
		this.maxConcurrentConnections = input.readInt();
		this.maxConsumableFileSize = input.readLong();
		this.maxMessagesPerConnection = input.readInt();
		this.metadataTemplateConsumption = (com.elronor.collaboration.transport.MetadataTemplateConsumptionProperties)input.readObject();
		this.notifyListeners = input.readBoolean();
		this.owningProtocol = (com.elronor.collaboration.BusinessProtocol)input.readObject();
		this.party = (com.elronor.collaboration.Party)input.readObject();
		this.postProcessingScript = (java.lang.String)input.readObject();
		this.privateExchangePoint = (com.elronor.collaboration.transport.ExchangePoint)input.readObject();
		this.remoteUrl = (java.lang.String)input.readObject();
		this.restrictConsumableFileSize = input.readBoolean();
		this.retries = input.readInt();
		this.schedule = (java.util.List)input.readObject();
		if (this.pcStateManager != null) 
		{
			this.pcStateManager.proxyDetachedDeserialized(28);
		}
		this.security = (com.elronor.collaboration.transport.ExchangePointSecurity)input.readObject();
		this.sequenceTimeout = input.readLong();
		this.url = (java.lang.String)input.readObject();
		this.useCommunityMessageDelivery = input.readBoolean();
		this.authenticationType = (AuthenticationType)input.readObject();
		this.authorizeEmailSender = (EmailSenderAuthType)input.readObject();
		this.connectTimeout = input.readLong();
		this.popHost = (java.lang.String)input.readObject();
		this.popPort = input.readInt();
		this.readTimeout = input.readLong();
	}

	protected void pcReadUnmanaged(ObjectInput objectInput) throws java.io.IOException, ClassNotFoundException
	{
		super.pcReadUnmanaged(objectInput);
	}

	/**
	 * When there is no state manager, the detached state and a null placeholder are written,
	 * matching the two leading readObject calls in readExternal. When writeDetached returns true,
	 * nothing further is written.
	 */
	public void writeExternal(java.io.ObjectOutput output) throws java.io.IOException
	{
		pcWriteUnmanaged(output);
		if (this.pcStateManager != null) 
		{
			if (this.pcStateManager.writeDetached(output)) 
			{
				return;
			}
		}
		else 
		{
			output.writeObject(pcGetDetachedState());
			output.writeObject(null);
		}
		output.writeObject(this.className);
		output.writeObject(this.consumptionProps);
		output.writeObject(this.dmzZone);
		output.writeBoolean(this.doBackup);
		output.writeObject(this.documentService);
		output.writeBoolean(this.enabled);
		output.writeInt(this.fingerprint);
		output.writeObject(this.friendlyName);
		output.writeObject(this.friendlyUrl);
		output.writeBoolean(this.holdMessagesForPickup);
		output.writeObject(this.inlinePostProcessors);
		output.writeObject(this.inlineProcessors);
		output.writeBoolean(this.integration);
		output.writeBoolean(this.isSequenced);
		output.writeLong(this.jpaId);
		output.writeInt(this.jpaVersion);
		output.writeInt(this.maxConcurrentConnections);
		output.writeLong(this.maxConsumableFileSize);
		output.writeInt(this.maxMessagesPerConnection);
		output.writeObject(this.metadataTemplateConsumption);
		output.writeBoolean(this.notifyListeners);
		output.writeObject(this.owningProtocol);
		output.writeObject(this.party);
		output.writeObject(this.postProcessingScript);
		output.writeObject(this.privateExchangePoint);
		output.writeObject(this.remoteUrl);
		output.writeBoolean(this.restrictConsumableFileSize);
		output.writeInt(this.retries);
		output.writeObject(this.schedule);
		output.writeObject(this.security);
		output.writeLong(this.sequenceTimeout);
		output.writeObject(this.url);
		output.writeBoolean(this.useCommunityMessageDelivery);
		output.writeObject(this.authenticationType);
		output.writeObject(this.authorizeEmailSender);
		output.writeLong(this.connectTimeout);
		output.writeObject(this.popHost);
		output.writeInt(this.popPort);
		output.writeLong(this.readTimeout);
	}

	protected void pcWriteUnmanaged(ObjectOutput objectOutput) throws java.io.IOException
	{
		super.pcWriteUnmanaged(objectOutput);
	}
}
