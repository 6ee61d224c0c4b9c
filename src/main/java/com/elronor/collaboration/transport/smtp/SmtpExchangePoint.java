package com.elronor.collaboration.transport.smtp;

import com.dalrolia.dmznode.DmzZone;
import com.elronor.collaboration.BusinessProtocol;
import com.elronor.collaboration.Credentials;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.UsernamePasswordCredentials;
import com.elronor.collaboration.VisitException;
import com.elronor.collaboration.inlineprocessing.InlineProcessorList;
import com.elronor.collaboration.messagingprofile.DocumentService;
import com.elronor.collaboration.transport.ConsumptionProperties;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.ExchangePointSecurity;
import com.elronor.collaboration.transport.ExchangePointType;
import com.elronor.collaboration.transport.ExchangePointVisitor;
import com.elronor.collaboration.transport.MetadataTemplateConsumptionProperties;
import com.elronor.common.net.ServerDefinitionManager;
import com.elronor.common.net.SmtpServerDefinition;
import com.elronor.util.UnitOfTime;
import com.elronor.util.Url;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.log4j.Logger;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;

/**
 * {@link ExchangePoint} class for the SMTP transport protocol.
 *
 */
@Entity
@Table(name="SmtpExchangePoints")
@PrimaryKeyJoinColumn(name="OID")
@Inheritance(strategy=InheritanceType.JOINED)
public class SmtpExchangePoint extends ExchangePoint implements PersistenceCapable, Externalizable {
	/**
	 * Used to identify the protocol of this {@link ExchangePoint} type.
	 */
	public static final String TRANSPORT_TYPE = ExchangePointType.SMTP.name();

	@Column(name="Host")
	private String smtpHost;

	/**
	 * Default 25 applies to new instances. Instances cleared by pcClearFields get 0 instead.
	 */
	@Column(name="Port")
	private int smtpPort = 25;

	@Column(name="MailFrom")
	private String mailFrom;

	/**
	 * Milliseconds, so the default is 30 seconds. isComplete rejects values of 0 or less when a
	 * custom server is used.
	 */
	@Column(name="ConnectTimeout")
	private long connectTimeout = 30000;

	/**
	 * Milliseconds, so the default is 30 seconds. isComplete rejects values of 0 or less when a
	 * custom server is used.
	 */
	@Column(name="ReadTimeout")
	private long readTimeout = 30000;

	/**
	 * New exchange points start in global mode, in which host, port and credentials come from the
	 * first global SMTP server definition.
	 */
	@Column(name="UseGlobalSmtp")
	private boolean useGlobalSmtp = true;

	/**
	 * The logger for this class.
	 */
	public static final Logger logger = Logger.getLogger (SmtpExchangePoint.class);

	/**
	 * @return The String-based type of this class defined in the constant {@link #TRANSPORT_TYPE}.
	 * @see com.elronor.collaboration.transport.ExchangePoint#getTransportType()
	 */
	public String getTransportType() {
		return TRANSPORT_TYPE;
	}

	/**
	 * Determines if the global/default SMTP server definition should be used or a custom
	 * server used for this exchange point.
	 *
	 * @return <code>true</code> if the global/default SMTP server definition is to be used,
	 * <code>false</code> if a custom SMTP server is to be used.
	 */
	public boolean useGlobalSmtp() {
		return pcGetuseGlobalSmtp (this);
	}

	/**
	 * Sets if the global/default SMTP server definition is to be used by this
	 * exchange point.  Set to <code>true</code> to use the global/default
	 * SMTP server definition.  Set to <code>false</code> to use a custom SMTP
	 * server definition.
	 *
	 * @param useGlobal <code>true</code> if the global/default SMTP server
	 * definition is to be used by this exchange point or <code>false</code>
	 * if not.
	 */
	public void setUseGlobalSmtp (boolean useGlobal) {
		pcSetuseGlobalSmtp (this, useGlobal);
	}

	/**
	 * Makes a copy of this object.
	 *
	 * @return A new SmtpExchangePoint holding the attributes of this one.
	 */
	public Object copy () {
		Object theCopy = new SmtpExchangePoint();
		copyInto (theCopy);
		return theCopy;
	}

	/**
	 * Copies this object into another.
	 *
	 * @param o Object that will have the attributes of this class instance, if it's of type SmtpExchangePoint.
	 */
	public void copyInto (Object o) {
		// A null target is ignored without error.
		if (o == null) {
			return;
		}
		super.copyInto (o);
		SmtpExchangePoint theCopy = (SmtpExchangePoint) o;
		// Copies the stored host and port, not the global server values getHost and getPort would
		// return. A copy made in global mode keeps its own custom settings.
		pcSetsmtpHost (theCopy, pcGetsmtpHost (this));
		pcSetsmtpPort (theCopy, pcGetsmtpPort (this));
		pcSetmailFrom (theCopy, pcGetmailFrom (this));
		pcSetconnectTimeout (theCopy, pcGetconnectTimeout (this));
		pcSetreadTimeout (theCopy, pcGetreadTimeout (this));
		pcSetuseGlobalSmtp (theCopy, pcGetuseGlobalSmtp (this));
	}

	/**
	 * Retrieves the name of the host where the SMTP service is located.  If {@link #useGlobalSmtp}
	 * is <code>true</code>, the default SMTP server host name is retrieved.
	 *
	 * @return The host name if set or <code>null</code> if not.
	 */
	public String getHost () {
		// In global mode the first SmtpServerDefinition wins. If none is defined, the stored
		// custom host is returned, even though global mode is on.
		if (pcGetuseGlobalSmtp (this)) {
			List servers = ServerDefinitionManager.getList (SmtpServerDefinition.class);
			if (servers.size() > 0) {
				SmtpServerDefinition sd = (SmtpServerDefinition) servers.get(0);
				return sd.getHostName();
			}
		}
		return pcGetsmtpHost (this);
	}

	/**
	 * Sets the name of the host where the SMTP service is located.
	 *
	 * @param host The host name.
	 */
	public void setHost (String host) {
		// The custom host is stored even in global mode, and it is used again once global mode is
		// turned off.
		pcSetsmtpHost (this, host);
		addChange ("SetHost", host);
	}

	/**
	 * Retrieves the port where the SMTP service is listening.  If {@link #useGlobalSmtp}
	 * is <code>true</code>, the default SMTP server port value is retrieved.
	 *
	 * @return The port number (25 if not set).
	 */
	public int getPort () {
		// Same rule as getHost: the first global definition if any, otherwise the stored port.
		if (pcGetuseGlobalSmtp (this)) {
			List servers = ServerDefinitionManager.getList (SmtpServerDefinition.class);
			if (servers.size() > 0) {
				SmtpServerDefinition sd = (SmtpServerDefinition) servers.get(0);
				return sd.getPort();
			}
		}
		return pcGetsmtpPort (this);
	}

	/**
	 * Sets where the SMTP service is listening.
	 *
	 * @param port The port number.
	 */
	public void setPort (int port) {
		pcSetsmtpPort (this, port);
		addChange ("SetPort", port);
	}

	/**
	 * Retrieve the read timeout.
	 *
	 * @return The read timeout.
	 */
	public UnitOfTime getReadTimeout() {
		return UnitOfTime.createMilliseconds(pcGetreadTimeout(this));
	}

	/**
	 * Set the read timeout.
	 *
	 * @param readTimeout The read timeout.
	 */
	public void setReadTimeout(UnitOfTime readTimeout) {
		// Stored as milliseconds. A null argument throws NullPointerException before anything is
		// changed.
		pcSetreadTimeout(this, readTimeout.toMilliseconds());
		addChange ("SetReadTimeout", readTimeout);
	}

	/**
	 * @return The timeout for the initial connection.
	 */
	public UnitOfTime getConnectTimeout() {
		return UnitOfTime.createMilliseconds(pcGetconnectTimeout(this));
	}


	/**
	 * Set the timeout for the initial connection.
	 *
	 * @param connectTimeout The connect timeout.
	 */
	public void setConnectTimeout(UnitOfTime connectTimeout) {
		// Stored as milliseconds. A null argument throws NullPointerException before anything is
		// changed.
		pcSetconnectTimeout(this, connectTimeout.toMilliseconds());
		addChange ("SetConnectTimeout", connectTimeout);
	}


	/**
	 * Retrieve the sender address of messages in this exchange point.
	 *
	 * @return The sender address, without a {@code mailto:} prefix.
	 */
	public String getMailFrom() {
		return pcGetmailFrom (this);
	}

	/**
	 * Set the sender address of messages in this exchange point.
	 * A leading {@code mailto:} prefix is removed.
	 *
	 * @param from The sender.
	 */
	public void setMailFrom(String from) {
		// The stripped address is stored, but the change log records the value as passed in.
		pcSetmailFrom (this, stripMailTo(from));
		addChange ("SetMailFrom", from);
	}

	/**
	 * Remove the prefix mailto: from to the given url
	 * or if not found, simply return it.
	 * 
	 * @param url A {@code mailto:} URL.
	 * @return A {@code mailto:} URL with prefix stripped off.
	 */
	private String stripMailTo(String url) {
		if (url == null) {
			return null;
		}
		// Only the first lowercase "mailto:" prefix is removed, and the match is case sensitive.
		// Its length is 7, so "mailto:a@b" gives "a@b", while "MAILTO:a@b" is returned unchanged.
		return url.startsWith("mailto:")
				? url.substring(7)
						: url;
	}
	/**
	 * Return the recipient of messages in this exchange point, taken from the
	 * exchange point URL, e.g., {@code <mailto:someone@localhost>}.
	 *
	 * @return The recipient address, or <code>null</code> if the URL is empty or could not be parsed.
	 */
    public String getMailTo() {
		String address = null;
		try {
			// Nothing to parse when the URL is empty or only the mailto: prefix
			String thisUrl = getUrl();
			// Stripping first makes a URL of only "mailto:" count as empty, giving null instead of
			// a parse attempt.
			if (StringUtils.isBlank(stripMailTo(thisUrl))) {
				address = null;
			} else {			
				final Url ourUrl = new Url(thisUrl);
				if (ourUrl.isValid() && ourUrl.isEmail()) {
					address = ourUrl.getPath(); // path is just the email address
				} else {
					// Fallback for URLs that Url does not accept as email. A MalformedURLException
					// here is logged and the method returns null.
					final URL theUrl = new URL(thisUrl);
					address = theUrl.getPath();
				}
			}
		} catch (MalformedURLException mexp) {
			logger.warn("malformed URL [" + getUrl() + "] for exchange [" + getFriendlyName() + "]", mexp);
		}
		return address;
    }

	/**
	 * Set the recipient of messages in this exchange point.  The value is stored
	 * as the exchange point URL, with a {@code mailto:} prefix added if missing.
	 *
	 * @param to The recipient.
	 */
    public void setMailTo(final String to) {
        String mailto = to;
        // if it's there, then don't add it again
        if (mailto != null && !mailto.startsWith("mailto:")) {
            mailto = "mailto:" + mailto;
        }
		setUrl(mailto);
    }  

	/**
	 * Retrieves the exchange point's security configuration which is applicable to the current SMTP
	 * {@link #useGlobalSmtp} mode.  If this exchange point is using global SMTP properties and a
	 * global SMTP server is defined, the returned ExchangePointSecurity holds the credentials
	 * of that server.
	 *
	 * @return The exchange point security credential configuration.
	 */
	@Override
	public ExchangePointSecurity getExchangePointSecurity () {
		// In global mode with a defined server, a new object is built on every call from that
		// server's user id and password. Changes to it are not kept, and the stored security is
		// not consulted.
		if (pcGetuseGlobalSmtp (this)) {
			List servers = ServerDefinitionManager.getList (SmtpServerDefinition.class);
			if (servers.size() > 0) {
				SmtpServerDefinition sd = (SmtpServerDefinition) servers.get(0);
				ExchangePointSecurity security = new ExchangePointSecurity();
				Credentials creds = new Credentials (new UsernamePasswordCredentials (sd.getUserId(), sd.getPassword()));
				security.setCredentials(creds);
				return security;
			}
		}
		// Reached when global mode is off or no global server is defined.
		return super.getExchangePointSecurity();
	}

	/**
	 * Does some self-validation of required fields.
	 *
	 * @return <code>true</code> if everything is OK, <code>false</code> otherwise.
	 */
	public boolean isComplete () {
		// A recipient is required in every mode.
		if (StringUtils.isBlank(getMailTo())) {
			return false;
		}
		// In global mode the timeouts and the inherited checks are skipped, because the global
		// server definition is used.
		if (pcGetuseGlobalSmtp (this)) {
			return true;
		}
		// A custom server needs both timeouts to be strictly positive.
		if (pcGetconnectTimeout (this) <= 0) {
			return false;
		}
		if (pcGetreadTimeout (this) <= 0) {
			return false;
		}
		return super.isComplete();
	}

	/**
	 * Invoke a visitor.
	 *
	 * @param v The visitor.
	 * @throws VisitException If an error occurs while accepting the visitor.
	 */
	public void accept (ExchangePointVisitor v) throws VisitException {
		v.visitSmtpExchangePoint (this);
	}

	/**
	 * Returns a human readable version of this {@link ExchangePoint} type for logging.
	 *
	 * @return The {@link ExchangePoint} description.
	 */
	public String toString () {
		// The global host and port are shown when global mode applies. getInExchange is appended
		// with no separator.
		return "SMTP server on host " + getHost() + " at port " + getPort() + getInExchange();
	}

	/**
	 * Builds the fingerprint from the URL, host and port of this exchange point.
	 * @return The hash code of the URL, host and port.
	 */
	@Override
	protected int createFingerprint() {
		// Uses getHost and getPort, so in global mode the fingerprint changes whenever the first
		// global server definition changes.
		return new HashCodeBuilder().append(getUrl()).append(getHost()).append(getPort()).toHashCode();
	}

	/**
	 * @return The URL for SMTP protocol.
	 */
	public String getUrlForDisplay () {
		// Shows the bare recipient address, or null when the URL is empty or cannot be parsed.
		return getMailTo();
	}

	/**
	 * Constructor.
	 */
	public SmtpExchangePoint() {}
	
	// Persistable Members and Methods

	/** Number of managed fields inherited from ExchangePoint. */
	private static int pcInheritedFieldCount = ExchangePoint.pcGetManagedFieldCount();

	/** Stores the names of each of the fields managed by OpenJPA. */
	private static String [] pcFieldNames = new String [] {"connectTimeout", "mailFrom", "readTimeout", "smtpHost", "smtpPort", "useGlobalSmtp"};

	/** Stores the java.lang.Class for each field managed by OpenJPA. */
	private static Class [] pcFieldTypes = new Class [] {Long.TYPE, java.lang.String.class, Long.TYPE, java.lang.String.class, Integer.TYPE, Boolean.TYPE};

	/** Stores the OpenJPA field flags of each managed field. */
	private static byte [] pcFieldFlags = new byte [] {26, 26, 26, 26, 26, 26};

	/** The java.lang.Class instance of the parent class that is also managed by OpenJPA. */
	private static java.lang.Class pcPCSuperclass = (SmtpExchangePoint.exchangePointClass != null ? SmtpExchangePoint.exchangePointClass : (SmtpExchangePoint.exchangePointClass =  loadClass("com.elronor.collaboration.transport.ExchangePoint")));

	protected transient boolean pcVersionInit;

	/** java.lang.Class instance for {@link com.elronor.collaboration.transport.ExchangePoint}. */
	static Class exchangePointClass;

	/** java.lang.Class instance for {@link java.lang.String}. */
	static Class stringClass;
	
	/** java.lang.Class instance for {@link com.elronor.collaboration.transport.smtp.SmtpExchangePoint}. */
	static Class smtpExchangePointClass;

	static {
		// Slots 1 and 3 are the String fields mailFrom and smtpHost, so these two lines must
		// follow any reordering of pcFieldNames.
		pcFieldTypes [1] = (stringClass != null ? stringClass : (stringClass =  loadClass("java.lang.String")));
		pcFieldTypes [3] = (stringClass != null ? stringClass : (stringClass =  loadClass("java.lang.String")));
		// Registration runs after the field arrays above are initialized, because static
		// initializers run in textual order.
		PCRegistry.register((smtpExchangePointClass != null ? smtpExchangePointClass : (smtpExchangePointClass =  loadClass("com.elronor.collaboration.transport.smtp.SmtpExchangePoint"))), 
				pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "SmtpExchangePoint", new com.elronor.collaboration.transport.smtp.SmtpExchangePoint());
	}

	static Class loadClass (String name) {
		try {
			// A missing class is reported as NoClassDefFoundError, an Error, so static
			// initialization of this class fails.
			return Class.forName (name);
		} catch (ClassNotFoundException readExternalFormattererror) {
			throw (new NoClassDefFoundError (readExternalFormattererror.getMessage()));
		}
	}

	/**
	 * Resets to zero values, not the declared defaults, so a cleared instance has port 0, both
	 * timeouts 0 and useGlobalSmtp false until the state manager loads the real values.
	 */
	protected void pcClearFields () {
		super.pcClearFields();
		this.connectTimeout = 0;
		this.mailFrom = null;
		this.readTimeout = 0;
		this.smtpHost = null;
		this.smtpPort = 0;
		this.useGlobalSmtp = false;
	}

	public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear) {
		com.elronor.collaboration.transport.smtp.SmtpExchangePoint result = new com.elronor.collaboration.transport.smtp.SmtpExchangePoint();
		// The constructor has already applied the defaults 25, 30000 and true; clearing removes
		// them.
		if (clear) {
			result.pcClearFields();
		}
		// The state manager is attached before the key fields are copied from the object id.
		result.pcStateManager = sm;
		result.pcCopyKeyFieldsFromObjectId(oid);
		return result;
	}

	public PersistenceCapable pcNewInstance(StateManager sm, boolean clear) {
		com.elronor.collaboration.transport.smtp.SmtpExchangePoint result = new com.elronor.collaboration.transport.smtp.SmtpExchangePoint();
		if (clear) {
			result.pcClearFields();
		}
		result.pcStateManager = sm;
		return result;
	}

	protected static int pcGetManagedFieldCount() {
		// The 6 must equal the length of pcFieldNames, or index arithmetic in subclasses and in
		// the state manager goes out of step.
		return 6 + ExchangePoint.pcGetManagedFieldCount();
	}

	public void pcReplaceField(int index) {
		// Absolute indices put inherited fields first. With N inherited fields, smtpPort is
		// absolute index N + 4, and any index below N goes to ExchangePoint.
		int i = index - pcInheritedFieldCount;
		if (i < 0) {
			super.pcReplaceField(index);
			return;
		}
		switch (i) {
			case 0:
				this.connectTimeout = this.pcStateManager.replaceLongField(this, index);
				break;
			case 1:
				this.mailFrom = this.pcStateManager.replaceStringField(this, index);
				break;
			case 2:
				this.readTimeout = this.pcStateManager.replaceLongField(this, index);
				break;
			case 3:
				this.smtpHost = this.pcStateManager.replaceStringField(this, index);
				break;
			case 4:
				this.smtpPort = this.pcStateManager.replaceIntField(this, index);
				break;
			case 5:
				this.useGlobalSmtp = this.pcStateManager.replaceBooleanField(this, index);
				break;
			default:
				throw (new IllegalArgumentException());
		}
	}

	/**
	 * Each index is handled in turn by pcReplaceField, which throws IllegalArgumentException for
	 * an index beyond this class's fields.
	 */
	public void pcReplaceFields(int[] indices) {
		int i = 0;
		while (i < indices.length) {
			this.pcReplaceField(indices[i]);
			i++;
		}
	}

	public void pcProvideField(int index) {
		int i = index - pcInheritedFieldCount;
		if (i < 0) {
			super.pcProvideField(index);
			return;
		}
		switch (i) {
			case 0:
				this.pcStateManager.providedLongField(this, index, this.connectTimeout);
				break;
			case 1:
				this.pcStateManager.providedStringField(this, index, this.mailFrom);
				break;
			case 2:
				this.pcStateManager.providedLongField(this, index, this.readTimeout);
				break;
			case 3:
				this.pcStateManager.providedStringField(this, index, this.smtpHost);
				break;
			case 4:
				this.pcStateManager.providedIntField(this, index, this.smtpPort);
				break;
			case 5:
				this.pcStateManager.providedBooleanField(this, index, this.useGlobalSmtp);
				break;
			default:
				throw (new IllegalArgumentException());
		}
	}

	/**
	 * Each index is handled in turn by pcProvideField, which throws IllegalArgumentException for
	 * an index beyond this class's fields.
	 */
	public void pcProvideFields(int[] indices) {
		int i = 0;
		while (i < indices.length) {
			this.pcProvideField(indices[i]);
			i++;
		}
	}

	protected void pcCopyField(com.elronor.collaboration.transport.smtp.SmtpExchangePoint copyFrom, int index) {
		int i = index - pcInheritedFieldCount;
		if (i < 0) {
			super.pcCopyField(copyFrom, index);
			return;
		}
		switch (i) {
			case 0:
				this.connectTimeout = copyFrom.connectTimeout;
				break;
			case 1:
				this.mailFrom = copyFrom.mailFrom;
				break;
			case 2:
				this.readTimeout = copyFrom.readTimeout;
				break;
			case 3:
				this.smtpHost = copyFrom.smtpHost;
				break;
			case 4:
				this.smtpPort = copyFrom.smtpPort;
				break;
			case 5:
				this.useGlobalSmtp = copyFrom.useGlobalSmtp;
				break;
			default:
				throw (new IllegalArgumentException());
		}
	}

	public void pcCopyFields(Object fromObject, int[] indices) {
		com.elronor.collaboration.transport.smtp.SmtpExchangePoint copyFrom = (com.elronor.collaboration.transport.smtp.SmtpExchangePoint) fromObject;
		// Copying is allowed only between instances held by the same non-null state manager.
		if (copyFrom.pcStateManager != this.pcStateManager) {
			throw (new IllegalArgumentException());
		}
		if (this.pcStateManager == null) {
			throw (new IllegalStateException());
		}
		int i = 0;
		while (i < indices.length) {
			this.pcCopyField(copyFrom, indices[i]);
			i++;
		}
	}

	// "connectTimeout" - setter and the getter uses type "long".
	private static final long pcGetconnectTimeout(com.elronor.collaboration.transport.smtp.SmtpExchangePoint o) {
		// Unmanaged instances read the field directly. Managed ones first tell the state manager,
		// so it can load or track the field.
		if (o.pcStateManager == null) {
			return o.connectTimeout;
		}
		int i = 0;
		o.pcStateManager.accessingField(i + pcInheritedFieldCount);
		return o.connectTimeout;
	}

	private static final void pcSetconnectTimeout(com.elronor.collaboration.transport.smtp.SmtpExchangePoint o, long value) {
		if (o.pcStateManager == null) {
			o.connectTimeout = value;
			return;
		}
		// When managed, this method does not assign the field. The state manager gets the old and
		// new values and sets the field back through pcReplaceField.
		o.pcStateManager.settingLongField(o, 0 + pcInheritedFieldCount, o.connectTimeout, value, 0);
	}

	// "mailFrom" - setter and the getter uses type "String".
	private static final String pcGetmailFrom(com.elronor.collaboration.transport.smtp.SmtpExchangePoint o) {
		if (o.pcStateManager == null) {
			return o.mailFrom;
		}
		int i = 1;
		o.pcStateManager.accessingField(i + pcInheritedFieldCount);
		return o.mailFrom;
	}

	private static final void pcSetmailFrom(com.elronor.collaboration.transport.smtp.SmtpExchangePoint o, String value) {
		if (o.pcStateManager == null) {
			o.mailFrom = value;
			return;
		}
		o.pcStateManager.settingStringField(o, 1 + pcInheritedFieldCount, o.mailFrom, value, 0);
	}

	// "readTimeout" - setter and the getter uses type "long".
	private static final long pcGetreadTimeout(com.elronor.collaboration.transport.smtp.SmtpExchangePoint o) {
		if (o.pcStateManager == null) {
			return o.readTimeout;
		}
		int i = 2;
		o.pcStateManager.accessingField(i + pcInheritedFieldCount);
		return o.readTimeout;
	}

	private static final void pcSetreadTimeout(com.elronor.collaboration.transport.smtp.SmtpExchangePoint o, long value) {
		if (o.pcStateManager == null) {
			o.readTimeout = value;
			return;
		}
		o.pcStateManager.settingLongField(o, 2 + pcInheritedFieldCount, o.readTimeout, value, 0);
	}

	// "smtpHost" - setter and the getter uses type "String".
	private static final String pcGetsmtpHost(com.elronor.collaboration.transport.smtp.SmtpExchangePoint o) {
		if (o.pcStateManager == null) {
			return o.smtpHost;
		}
		int i = 3;
		o.pcStateManager.accessingField(i + pcInheritedFieldCount);
		return o.smtpHost;
	}

	private static final void pcSetsmtpHost(com.elronor.collaboration.transport.smtp.SmtpExchangePoint o, String value) {
		if (o.pcStateManager == null) {
			o.smtpHost = value;
			return;
		}
		o.pcStateManager.settingStringField(o, 3 + pcInheritedFieldCount, o.smtpHost, value, 0);
	}

	// "smtpPort" - setter and the getter uses type "int".
	private static final int pcGetsmtpPort(com.elronor.collaboration.transport.smtp.SmtpExchangePoint o) {
		if (o.pcStateManager == null) {
			return o.smtpPort;
		}
		int i = 4;
		o.pcStateManager.accessingField(i + pcInheritedFieldCount);
		return o.smtpPort;
	}

	private static final void pcSetsmtpPort(com.elronor.collaboration.transport.smtp.SmtpExchangePoint o, int value) {
		if (o.pcStateManager == null) {
			o.smtpPort = value;
			return;
		}
		o.pcStateManager.settingIntField(o, 4 + pcInheritedFieldCount, o.smtpPort, value, 0);
	}

	// "useGlobalSmtp" - setter and the getter uses type "boolean".
	private static final boolean pcGetuseGlobalSmtp(com.elronor.collaboration.transport.smtp.SmtpExchangePoint o) {
		if (o.pcStateManager == null) {
			return o.useGlobalSmtp;
		}
		int i = 5;
		o.pcStateManager.accessingField(i + pcInheritedFieldCount);
		return o.useGlobalSmtp;
	}

	private static final void pcSetuseGlobalSmtp(com.elronor.collaboration.transport.smtp.SmtpExchangePoint o, boolean value) {
		if (o.pcStateManager == null) {
			o.useGlobalSmtp = value;
			return;
		}
		o.pcStateManager.settingBooleanField(o, 5 + pcInheritedFieldCount, o.useGlobalSmtp, value, 0);
	}
	
	// Externalizable serialization
	
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		pcReadUnmanaged(in);
		pcSetDetachedState(in.readObject());
		pcReplaceStateManager((StateManager) in.readObject());
		this.className = (String) in.readObject(); // from ExchangePoint
		this.consumptionProps = (ConsumptionProperties) in.readObject();
		this.dmzZone = (DmzZone) in.readObject();
		this.doBackup = in.readBoolean();
		this.documentService = (DocumentService) in.readObject();
		this.enabled = in.readBoolean();
		this.fingerprint = in.readInt();
		this.friendlyName = (String) in.readObject();
		this.friendlyUrl = (String) in.readObject();
		this.holdMessagesForPickup = in.readBoolean();
		this.inlinePostProcessors = (InlineProcessorList) in.readObject();
		this.inlineProcessors = (InlineProcessorList) in.readObject();
		this.integration = in.readBoolean();
		this.isSequenced = in.readBoolean();
		this.jpaId = in.readLong();
		this.jpaVersion = in.readInt();
		this.maxConcurrentConnections = in.readInt();
		this.maxConsumableFileSize = in.readLong();
		this.maxMessagesPerConnection = in.readInt();
		this.metadataTemplateConsumption = (MetadataTemplateConsumptionProperties) in.readObject();
		this.notifyListeners = in.readBoolean();
		this.owningProtocol = (BusinessProtocol) in.readObject();
		this.party = (Party) in.readObject();
		this.postProcessingScript = (String) in.readObject();
		this.privateExchangePoint = (ExchangePoint) in.readObject();
		this.remoteUrl = (String) in.readObject();
		this.restrictConsumableFileSize = in.readBoolean();
		this.retries = in.readInt();
		this.schedule = (List) in.readObject();
		if (pcStateManager != null) {
			// This call sits between reading schedule and security, so it must stay at this
			// position in the sequence.
			pcStateManager.proxyDetachedDeserialized(28);
		}
		this.security = (ExchangePointSecurity) in.readObject();
		this.sequenceTimeout = in.readLong();
		this.url = (String) in.readObject();
		this.useCommunityMessageDelivery = in.readBoolean();
		this.connectTimeout = in.readLong(); // from SmtpExchangePoint
		this.mailFrom = (String) in.readObject();
		this.readTimeout = in.readLong();
		this.smtpHost = (String) in.readObject();
		this.smtpPort = in.readInt();
		this.useGlobalSmtp = in.readBoolean();
	}

	protected void pcReadUnmanaged(ObjectInput in) throws IOException, ClassNotFoundException {
		super.pcReadUnmanaged(in);
	}
	
	/**
	 * Must write exactly what readExternal reads, in the same order and with the same primitive
	 * types. Inherited fields come first in alphabetical order, then this class's six fields in
	 * pcFieldNames order.
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		pcWriteUnmanaged(out);
		if (pcStateManager != null) {
			// When the state manager writes the detached form itself, nothing else is written and
			// readExternal must not expect the field block.
			if (pcStateManager.writeDetached(out)) {
				return;
			}
		} else {
			// With no state manager, the detached state is followed by a null placeholder, which
			// readExternal reads back as the state manager.
			out
				.writeObject(pcGetDetachedState());
			out
				.writeObject(null);
		}
		out.writeObject(this.className);
		out.writeObject(this.consumptionProps);
		out.writeObject(this.dmzZone);
		out.writeBoolean(this.doBackup);
		out.writeObject(this.documentService);
		out.writeBoolean(this.enabled);
		out.writeInt(this.fingerprint);
		out.writeObject(this.friendlyName);
		out.writeObject(this.friendlyUrl);
		out.writeBoolean(this.holdMessagesForPickup);
		out.writeObject(this.inlinePostProcessors);
		out.writeObject(this.inlineProcessors);
		out.writeBoolean(this.integration);
		out.writeBoolean(this.isSequenced);
		out.writeLong(this.jpaId);
		out.writeInt(this.jpaVersion);
		out.writeInt(this.maxConcurrentConnections);
		out.writeLong(this.maxConsumableFileSize);
		out.writeInt(this.maxMessagesPerConnection);
		out.writeObject(this.metadataTemplateConsumption);
		out.writeBoolean(this.notifyListeners);
		out.writeObject(this.owningProtocol);
		out.writeObject(this.party);
		out.writeObject(this.postProcessingScript);
		out.writeObject(this.privateExchangePoint);
		out.writeObject(this.remoteUrl);
		out.writeBoolean(this.restrictConsumableFileSize);
		out.writeInt(this.retries);
		out.writeObject(this.schedule);
		out.writeObject(this.security);
		out.writeLong(this.sequenceTimeout);
		out.writeObject(this.url);
		out.writeBoolean(this.useCommunityMessageDelivery);
		out.writeLong(this.connectTimeout); // from SmtpExchangePoint
		out.writeObject(this.mailFrom);
		out.writeLong(this.readTimeout);
		out.writeObject(this.smtpHost);
		out.writeInt(this.smtpPort);
		out.writeBoolean(this.useGlobalSmtp);
	}

	protected void pcWriteUnmanaged(ObjectOutput out) throws IOException {
		super.pcWriteUnmanaged(out);
	}
}
