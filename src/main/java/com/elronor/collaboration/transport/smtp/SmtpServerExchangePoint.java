/*
 * Persists an embedded SMTP server endpoint as a JPA entity whose address is a mailto URL, and
 * looks up the enabled endpoint for a recipient address and local port. The constructors and
 * preStore pick an unused address by querying existing endpoints and adding a numeric suffix.
 * Lookups compare the part between ':' and '@' exactly and the domain case-insensitively.
 * Authentication types are kept both as a '|'-joined string column and as a lazily parsed array
 * cache, which field replacement, deserialization and the setter keep in step. Persistent fields
 * go through static pc accessors that route via the OpenJPA StateManager when one is attached, and
 * Externalizable writes and reads all inherited and own fields in one fixed order.
 */
package com.elronor.collaboration.transport.smtp;

import com.dalrolia.dmznode.DmzZone;
import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.BusinessProtocol;
import com.elronor.collaboration.Credentials;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.VisitException;
import com.elronor.collaboration.inlineprocessing.InlineProcessorList;
import com.elronor.collaboration.messagingprofile.DocumentService;
import com.elronor.collaboration.transport.ConsumptionProperties;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.ExchangePointSecurity;
import com.elronor.collaboration.transport.ExchangePointType;
import com.elronor.collaboration.transport.ExchangePointVisitor;
import com.elronor.collaboration.transport.MetadataTemplateConsumptionProperties;
import com.elronor.collaboration.transport.ServerExchangePoint;
import com.elronor.collaboration.transport.ServerSettings;
import com.elronor.collaboration.transport.email.EmailSenderAuthType;
import com.elronor.collaboration.transport.email.EmailUserManager;
import com.elronor.collaboration.transport.security.AuthenticationType;
import com.elronor.persistence.DataStoreIdentity;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.util.Url;

import java.io.Externalizable;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.FetchType;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.OneToMany;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.log4j.Logger;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;

/**
 * This represents an embedded SMTP server as an Exchange Point.
 */
@Entity
@Table(name = "SmtpServerExchangePoints")
@PrimaryKeyJoinColumn(name = "OID")
@Inheritance(strategy = InheritanceType.JOINED)
public class SmtpServerExchangePoint extends ServerExchangePoint implements PersistenceCapable, Externalizable {
    /**
     * Only getMailTo logs through this logger, when the stored URL cannot be parsed.
     */
    private static final Logger logger = Logger
            .getLogger(SmtpServerExchangePoint.class);

    /**
     * The String representation of this type of transport
     */
    public static final String TRANSPORT_TYPE = ExchangePointType.SMTPSERVER
            .name();

    /**
     * This is the default string before the at sign (&#64;) to assign to a mailto. For example
     * {@link #DEFAULT_BEFORE_AT_SIGN} + "@" + {@link SmtpServerSettings#getDefaultDomain()}
     */
    public static final String DEFAULT_BEFORE_AT_SIGN = "in";
    
    /** Local port attribute name */
    protected static final String LOCAL_PORT_ATTR = "serverSettings.localPort";

    /**
     * Whether to authorize an email by the email sender or by an email user account
     */
    @Column(name="AuthorizeEmailSender")
    private EmailSenderAuthType authorizeEmailSender = EmailSenderAuthType.PartnerAddress;
    
    /**
     * Credentials of this SMTP server.
     */
    @OneToMany(cascade = CascadeType.PERSIST, fetch = FetchType.LAZY)
    @JoinTable(name = "SmtpServerCredentials", 
            joinColumns = @JoinColumn(name = "SmtpServerExchangePointOID"), 
            inverseJoinColumns = @JoinColumn(name = "CredentialsOID")) 
    private Set<Credentials> credentials = new HashSet<Credentials>();

    
    /**
     * A concatenated String representation of the authentication types, delimited by the |
     */
    @Column(name="AuthenticationTypes")
    private String dbAuthenticationTypes = "";

    /**
     * Cached type from dbAuthenticationTypes, built on first use
     */
    private transient AuthenticationType[] authenticationTypes = null;

    /**
     * Default constructor.
     */
    public SmtpServerExchangePoint() {

    }

    /**
     * Constructor.
     * 
     * @param beforeAtSign
     *            the left side of the email address. The part before the at sign (&#64;)
     * @param afterAtSign
     *            the right side of the email address, the domain name. The part after the at sign
     *            (&#64;)
     */
    public SmtpServerExchangePoint( String beforeAtSign, String afterAtSign ) {
        // This queries the database, so building an instance this way needs a working persistence
        // setup. A null part is replaced by a default before the address is checked for
        // uniqueness.
        assignUniqueMailTo(beforeAtSign, afterAtSign);
    }

    /**
     * Similar to {@link SmtpServerExchangePoint( String, String )} with the afterAtSign being null.
     */
    public SmtpServerExchangePoint( String beforeAtSign ) {
        // A null domain makes assignUniqueMailTo fall back to
        // SmtpServerSettings.getDefaultDomain().
        this(beforeAtSign, null);
    }

    /**
     * Retrieves a SmtpServerExchangePoint given its JPA identity
     * 
     * @param exchangePointId
     *            the JPA identity of the exchangePoint
     * @return an SmtpServerExchangePoint having that JPA id, null if no such exchange point exists
     */
    public static SmtpServerExchangePoint get(
            DataStoreIdentity<SmtpServerExchangePoint> exchangePointId) {
        // A null id short-circuits to null without touching the EntityManager. Otherwise the
        // lookup runs against the caller's current EntityManager, so the result is attached to
        // that context.
        return exchangePointId == null ? null : exchangePointId
                .find(PersistenceUtil.currentEntityManager());
    }
    
    /**
     * @param account
     *            the email address to compare against the address assigned to the
     *            SmtpServerExchangePoint
     * @param port
     *            the local port number of the SMTP server
     * @return an enabled SmtpServerExchangePoint matching the above criteria, null if none matches
     */
    public static SmtpServerExchangePoint get(String account, int port) {
        // The query runs on the current EntityManager, and only the port is filtered in the
        // database; the address is matched in Java below.
        LegacyQuery query = PersistenceUtil.createLegacyQuery(
                PersistenceUtil.currentEntityManager(),
                SmtpServerExchangePoint.class);
          // LOCAL_PORT_ATTR is a path into the serverSettings relation, so only endpoints whose
          // settings carry this port are returned.
          query.appendEQ(LOCAL_PORT_ATTR, port);
        // The finally block closes the query whether a match is returned early or parsing of the
        // account throws.
        try{
        @SuppressWarnings("unchecked")
        List<SmtpServerExchangePoint> smtpServerObjects = query.execute();
        String emailName = account.substring(account.indexOf(':') + 1,account.indexOf('@'));
        String emailDomain = account.substring(account.indexOf('@') + 1,account.length());
            // When several enabled endpoints share the port and address, the first one in query
            // order wins.
            for (SmtpServerExchangePoint smtpServer : smtpServerObjects) {
                String mailTo = smtpServer.getUrl();
                if((smtpServer.isEnabled())&& emailName.equals(mailTo.substring(mailTo.indexOf(':') + 1,mailTo.indexOf( '@' )))&& emailDomain.equalsIgnoreCase( mailTo.substring(mailTo.indexOf( '@' ) + 1,mailTo.length() ) )){
                    return smtpServer;
                }
            }
        } finally {
            query.close();
        }
        // Reached when no endpoint uses the port, or none of them is enabled with a matching
        // address.
        return null;
    }

    /**
     * Builds the mailto URL and probes the database until an address is found that no other
     * endpoint of this transport type holds, then stores it with setUrl.
     */
    private void assignUniqueMailTo( String beforeAtSign, String afterAtSign ) {
        if ( beforeAtSign == null ) {
            // "in" becomes the local part when the caller gives none, as preStore does.
            beforeAtSign = DEFAULT_BEFORE_AT_SIGN;
        }
        if ( afterAtSign == null ) {
            // The domain comes from the server-wide default settings when none is given.
            afterAtSign = SmtpServerSettings.getDefaultDomain();
        }
        String beforeAtSignCandidate = beforeAtSign;
        // A separate EntityManager is created so that the probe queries do not run inside the
        // caller's persistence context; it is closed in finally.
        EntityManager em = PersistenceUtil.createEntityManager();
        try {
            // Appends 2, 3, ... until the address is not used by another SMTP server
            int i = 2;
            // Each pass checks one candidate address. The loop ends only when
            // containsExchangePoint reports the query result as free for this transport type.
            while ( true ) {
                // A fresh query is built on every pass because the url filter changes with each
                // candidate.
                LegacyQuery query = PersistenceUtil.createLegacyQuery(em, SmtpServerExchangePoint.class);
                query.appendEQ("url", "mailto:" + beforeAtSignCandidate + '@' + afterAtSign);
                // The check is made against the transport type as well as the URL query, so the
                // query result alone does not decide uniqueness.
                if ( !containsExchangePoint(query.<SmtpServerExchangePoint> execute(), getTransportType()) ) {
                    break;
                }
                // The suffix is appended to the original base, not to the previous candidate. With
                // "in" taken, the next tries are "in2", then "in3", never "in23".
                beforeAtSignCandidate = beforeAtSign + i++;
            }
            // Only the final free candidate is written to the URL, through setUrl.
            setUrl("mailto:" + beforeAtSignCandidate + '@' + afterAtSign);
        } finally {
            if ( em != null ) {
                // Closing here releases the probe EntityManager even if a query throws.
                em.close();
                em = null;
            }
        }
    }

    /**
     * @inheritDoc
     * @see com.elronor.collaboration.transport.ServerExchangePoint#getTransportType()
     */
    public String getTransportType() {
        // Returns the name of ExchangePointType.SMTPSERVER. assignUniqueMailTo also passes it into
        // containsExchangePoint.
        return TRANSPORT_TYPE;
    }
    
    /**
     * @see EmailSenderAuthType
     */
    public EmailSenderAuthType getEmailSenderAuthType(){
        // A null column value, for example after pcClearFields, is reported as PartnerAddress, the
        // same value the field initializer sets.
        return ((pcGetauthorizeEmailSender(this) == null) ? EmailSenderAuthType.PartnerAddress : pcGetauthorizeEmailSender(this));
    }
    
    /**
     * Sets Email Sender Authorization Type.
     * @param authorizationType
     * @see EmailSenderAuthType
     */
    public void setEmailSenderAuthType(EmailSenderAuthType authorizationType){
        // This goes through the accessor so that an attached StateManager records the change and
        // the value gets persisted.
        pcSetauthorizeEmailSender(this, authorizationType);
    }

    /** @inheritDoc */
    @Override
    public Object copy() {
        // The copy is built with the no-argument constructor, so no database query for a unique
        // address runs.
        SmtpServerExchangePoint theCopy = new SmtpServerExchangePoint();
        // copyInto fills in both the inherited state and this class's fields.
        copyInto(theCopy);
        return theCopy;
    }

    /**
     * Copies this object into the object passed in.
     * 
     * @param o
     *            the object this is to be copied into
     */
    @Override
    public void copyInto( Object o ) {
        // A null target is ignored silently instead of throwing.
        if ( o == null ) {
            return;
        }
        // The inherited fields are copied first. After that the target is cast to this class, so a
        // target of another type throws ClassCastException.
        super.copyInto(o);
        SmtpServerExchangePoint theCopy = (SmtpServerExchangePoint) o;

        // The cached array is shared between the two objects rather than cloned.
        // getAuthenticationTypes hands out clones, so callers never receive the shared array
        // itself.
        theCopy.authenticationTypes = this.authenticationTypes;
        pcSetdbAuthenticationTypes(theCopy, pcGetdbAuthenticationTypes(this));
        
        pcSetauthorizeEmailSender(theCopy, pcGetauthorizeEmailSender(this));
        
        if ( pcGetserverSettings(this) != null ) {
            // The server settings are deep-copied, so changing the copy's settings leaves this
            // endpoint's settings untouched.
            pcSetserverSettings(theCopy, (SmtpServerSettings) pcGetserverSettings(this).copy());
        }
        if ( pcGetcredentials(this) != null ) {
            // Each credential is copied and added into the target's existing set, so credentials
            // the target already holds are kept alongside the new ones.
            for ( Credentials currentCredential : (Set<Credentials>) pcGetcredentials(this) ) {
                pcGetcredentials(theCopy).add((Credentials) currentCredential.copy());
            }
        }
    }

    /**
     * Refreshes this exchange point together with its server settings and credentials.
     */
    @Override
    public void refreshDeep() {
        // The superclass refresh runs first, then the owned settings and credentials are refreshed
        // one by one.
        super.refreshDeep();
        if ( pcGetserverSettings(this) != null ) {
            pcGetserverSettings(this).refreshDeep();
        }

        if ( pcGetcredentials(this) != null ) {
            // Reading through pcGetcredentials lets an attached StateManager load the lazily
            // fetched set before it is iterated.
            for ( Credentials currentCredential : (Set<Credentials>) pcGetcredentials(this) ) {
                currentCredential.refreshDeep();
            }
        }
    }


    /**
     * Gets the credentials
     * 
     * @return the credentials
     */
    public Credentials[] getCredentials() {
        // Returns a new array, so changing the array does not change the stored set. The order
        // follows HashSet iteration and is not stable.
        return (Credentials[]) pcGetcredentials(this).toArray(new Credentials[pcGetcredentials(this).size()]);
    }

    /**
     * Sets the credentials
     * 
     * @param credentials
     *            the credentials
     */
    public void setCredentials( Credentials[] credentials ) {
        // The array is replaced by a new set instead of filling the existing one, so the
        // StateManager sees a new field value. A null array gives an empty set.
        Set<Credentials> newCredentials = new HashSet<Credentials>();
        if (credentials != null) {
            newCredentials.addAll(Arrays.asList(credentials));
        }
        pcSetcredentials(this, newCredentials);
        // The change is logged with the array as given, including duplicates that the set has
        // dropped.
        addChange("SetCredentials", (Object[]) credentials);
    }

    /**
     * Adds the credential
     * 
     * @param credentials
     *            the credential
     * @return whether the object was added
     */
    public boolean addCredentials(Credentials credentials) {
        boolean added = false;
        if (credentials != null) {
            // HashSet.add returns false for a credential that is already equal to a stored one,
            // and in that case no change is recorded.
            added = pcGetcredentials(this).add(credentials);
        }
        if (added) {
            addChange("AddedCredentials", credentials);
        }
        return added;
    }

    /**
     * Removes the credential
     * 
     * @param credentials
     *            the credential
     * @return whether the object was removed
     */
    public boolean removeCredentials(Credentials credentials) {
        boolean removed = false;
        if (credentials != null) {
            // The credential is removed by equals, and a change is logged only when something was
            // actually removed.
            removed = pcGetcredentials(this).remove(credentials);
        }
        if (removed) {
            addChange("RemovedCredentials", credentials);
        }
        return removed;
    }

    /**
     * @return the SMTP server settings
     */
    @Override
    public SmtpServerSettings getServerSettings() {
        // The inherited field is typed as ServerSettings, so the cast assumes only
        // SmtpServerSettings are stored here.
        return (SmtpServerSettings) pcGetserverSettings(this);
    }

    /**
     * Sets the server settings
     * 
     * @param serverSettings
     *            the server settings
     */
    public void setServerSettings( SmtpServerSettings serverSettings )  {
        pcSetserverSettings(this, serverSettings);
        // Only the name of the settings is logged, or null when the settings are cleared.
        addChange("SetServerSettings", serverSettings == null ? null : serverSettings.getName());
    }

    /**
     * @return the acceptable authentication types to the SMTP Server
     */
    public AuthenticationType[] getAuthenticationTypes() {
        // The parse runs once per instance. The cache is cleared again whenever the StateManager
        // replaces the column or the object is deserialized.
        if (authenticationTypes == null) {
            // An empty or null column means NONE. For example "" becomes [NONE], while "NONE" is
            // split and parsed by buildAuthenticationTypes.
            authenticationTypes = StringUtils.isEmpty(pcGetdbAuthenticationTypes(this))
                    ? new AuthenticationType[] {AuthenticationType.NONE} : buildAuthenticationTypes();
        }
        // A clone is returned so that callers cannot change the cache that copyInto may share with
        // other instances.
        return authenticationTypes.clone();
    }

    /**
     * Sets the acceptable authentication types for the SMTP Server. The authentication types are
     * required for the email user to successfully authenticate prior to sending an email.
     * 
     * @param authenticationTypes
     *            the authentication types
     */
    public void setAuthenticationTypes( AuthenticationType[] authenticationTypes ) {
        // The cache has to be set before the string is built, because buildDbAuthenticationTypes
        // reads back through getAuthenticationTypes. Doing it the other way round would persist
        // the old types. A null argument throws here.
        this.authenticationTypes = authenticationTypes.clone();
        // The column is updated through the setter so that the change is recorded and passed to
        // the StateManager.
        setDbAuthenticationTypes(buildDbAuthenticationTypes());
    }

    /**
     * This returns the email address assigned to the SMTP Server
     * 
     * @return the email address <strong>after</strong> the {@code mailto:} scheme
     */
    public String getMailTo() {
    	// Returns null when the URL is blank, or when it cannot be parsed (the error is logged).
    	String url = null;
        try {
        	String thisUrl = getUrl();
        	if (StringUtils.isBlank(thisUrl)) {
        		return null;
        	}
        	// The project Url class decides whether the address is an email. If not, the path is
        	// taken from java.net.URL, which may throw MalformedURLException.
        	Url ourUrl = new Url(getUrl());
        	if (ourUrl.isValid() && ourUrl.isEmail()) {
        		url = new Url(getUrl()).getPath();
        	} else {
        		url = new URL(getUrl()).getPath();
        	}
        } catch ( MalformedURLException e ) {
            logger.error("Error parsing the URL: " + getUrl(), e);
        }
        return url;
    }

    /**
     * Sets the email address of the SMTP Server. The {@code mailto:} scheme is prepended if missing.
     * 
     * @param mailTo
     *            the email address, with or without the {@code mailto:} scheme
     */
    public void setMailTo( String mailTo ) {
        // A null address is passed through unchanged. "in@x" and "mailto:in@x" both end up stored
        // as "mailto:in@x".
        if (mailTo != null && !mailTo.startsWith("mailto:")) {
            mailTo = "mailto:" + mailTo;
        }
        setUrl(mailTo);
    }

    /**
     * @return database representation of authentication types
     */
    String getDbAuthenticationTypes() {
        // Package-private, so only the persistence column value is exposed, and only inside this
        // package.
        return pcGetdbAuthenticationTypes(this);
    }

    /**
     * Sets the database representation of the authentication type.
     * 
     * @param dbAuthenticationTypes
     *            the authentication type to set
     */
    void setDbAuthenticationTypes( String dbAuthenticationTypes ) {
        // This writes the column only and leaves the cached array alone, so callers in this
        // package must keep the two in step themselves, as setAuthenticationTypes does.
        pcSetdbAuthenticationTypes(this, dbAuthenticationTypes);
        addChange("SetAuthenticationTypes", dbAuthenticationTypes);
    }

    /**
     * Builds the database authentication types from the authentication types
     * 
     * @return the database authentication types
     */
    String buildDbAuthenticationTypes() {
        // Each type is followed by '|' and the last one is removed afterwards. For example [NONE]
        // becomes "NONE|" and then "NONE".
        StringBuilder builder = new StringBuilder();
        // This reads the current cache (or the parsed column) through the getter, so it reflects
        // whatever setAuthenticationTypes has just assigned.
        AuthenticationType[] authenticationTypes = getAuthenticationTypes();
        for (AuthenticationType currentType : authenticationTypes) {
            // The value is written with toString and read back with AuthenticationType.fromString,
            // so the two must match for a round trip to work.
            builder.append(currentType.toString());
            builder.append('|');
        }

        // Get rid of the last |
        builder.deleteCharAt(builder.length() - 1);
        return builder.toString();
    }

    /**
     * Builds the authentication types from the database representation.
     * 
     * @return the authentication types
     */
    AuthenticationType[] buildAuthenticationTypes() {
        // The '|' is escaped because String.split takes a regular expression. In a regular
        // expression a bare '|' means alternation and would split between every character.
        String[] stringTypes = pcGetdbAuthenticationTypes(this).split("\\|");
        // One slot is made for each piece, so "A|B" gives an array of two.
        AuthenticationType[] types = new AuthenticationType[stringTypes.length];
        for (int i = 0; i < stringTypes.length; i++) {
            types[i] = AuthenticationType.fromString(stringTypes[i]);
            // An unknown name stops the parse with IllegalArgumentException instead of storing a
            // null entry in the cache.
            if (types[i] == null) {
                throw new IllegalArgumentException(
                        "Invalid authentication type: " + stringTypes[i]);
            }
        }

        return types;
    }

    /**
     * Prior to storing checks the mailTo and assigns an unique one if one is not assigned
     */
    @Override
    protected void preStore() {
        // The superclass pre-store hook runs before the address check.
        super.preStore();
        if ( getUrl() == null ) {
            // An endpoint saved without a URL gets the default "in@" plus the default domain, with
            // a numeric suffix if that address is already taken.
            assignUniqueMailTo(null, null);
        }
    }

    /**
     * Convenience method resulting in a descriptive String of this exchange point
     * @return a descriptive String of this exchange point
     */
    public String toString() {
        // getInExchange is appended directly after the URL with no separator.
        return "embedded SMTP server with URL " + getUrl() + getInExchange();
    }
    
    /**
     * Used to indicate that a {@link ExchangePoint} is valid.Also meaning that the 
     * destination point and Server Settings is valid and not empty
     * @return true if valid, false otherwise
     */
    public boolean isComplete() {
        // In UserAccounts mode an endpoint with no email users can never authorize a sender, so it
        // is reported incomplete.
        if(getEmailSenderAuthType() == EmailSenderAuthType.UserAccounts && EmailUserManager.hasAnyUser(this) == false){
            return false;
        }
        
        // A URL is required, but server settings may be missing. Settings that are present must
        // themselves be complete, and the superclass checks must also pass.
        return StringUtil.isNullEmptyOrBlank( getUrl() ) == false 
            && (pcGetserverSettings(this) == null || pcGetserverSettings(this).isComplete()) 
            && super.isComplete();
    }

    /**
     * @inheritDoc
     * @see com.elronor.collaboration.transport.ExchangePoint#accept(com.elronor.collaboration.transport.ExchangePointVisitor)
     */
    public void accept( ExchangePointVisitor visitor ) throws VisitException {
        // This double dispatch lets the visitor run its SMTP-server-specific handling.
        visitor.visitSmtpServerExchangePoint(this);
    }

    /** @inheritDoc */
    @Override
    protected int createFingerprint() {
        // Only the transport type and local port go into the fingerprint. Two SMTP endpoints on
        // the same port with different addresses therefore get the same value, and endpoints with
        // no settings all share a single value.
        HashCodeBuilder builder = new HashCodeBuilder();
        builder.append(TRANSPORT_TYPE);
        if (getServerSettings() != null) {
            builder.append(getServerSettings().getLocalPort());
        }
        return builder.toHashCode();
    }

    /**
     * Used for display purposes only
     */
    @Override
    public String getUrlForDisplay() {
        // Uses the address without the scheme, and turns null into an empty string so that display
        // code never receives null.
        String url = getMailTo();
        return url == null ? "" : url;
    }

    // Generated code
    public int pcGetEnhancementContractVersion() {
        // The constant reports which OpenJPA enhancement contract this class follows.
        return 2;
    }

    /**
     * The number of managed fields in the superclass chain. This class's fields are numbered from
     * this offset, so absolute index = pcInheritedFieldCount + local index.
     */
    private static int pcInheritedFieldCount;
    private static String[] pcFieldNames;
    private static Class[] pcFieldTypes;
    private static byte[] pcFieldFlags;
    private static Class pcPCSuperclass;

    /**
     * These lazily filled Class references are used by the static initializer, which resolves each
     * name only once.
     */
    static Class serverExchangePointClass;
    static Class emailSenderAuthTypeClass;
    static Class setClass;
    static Class stringClass;
    static Class smtpServerExchangePointClass;

    /**
     * Turns a missing class into NoClassDefFoundError, so that a failed lookup in the static
     * initializer stops class loading.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Registers this class's three managed fields with PCRegistry. The names, types and flags are
     * given in the same order as the local indices 0, 1 and 2 that the switch statements below
     * use.
     */
    static 
    {pcInheritedFieldCount = ServerExchangePoint.pcGetManagedFieldCount();
            pcPCSuperclass = (serverExchangePointClass != null ? serverExchangePointClass : (serverExchangePointClass = classForName("com.elronor.collaboration.transport.ServerExchangePoint")));
            // The order here defines the local index of each field and must match every switch
            // below.
            pcFieldNames = new String[] {
                "authorizeEmailSender", "credentials", "dbAuthenticationTypes"
            };
            pcFieldTypes = (new Class[] {
                (emailSenderAuthTypeClass != null ? emailSenderAuthTypeClass : (emailSenderAuthTypeClass = classForName("com.elronor.collaboration.transport.email.EmailSenderAuthType"))), (setClass != null ? setClass : (setClass = classForName("java.util.Set"))), (stringClass != null ? stringClass : (stringClass = classForName("java.lang.String"))) 
            });
            pcFieldFlags = (new byte[] {
                26, 5, 26
            });
            // A prototype instance is passed to PCRegistry. Its no-argument constructor makes no
            // query, unlike the address-assigning constructors.
            PCRegistry.register((smtpServerExchangePointClass != null ? smtpServerExchangePointClass : (smtpServerExchangePointClass = classForName("com.elronor.collaboration.transport.smtp.SmtpServerExchangePoint"))), pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "SmtpServerExchangePoint", new SmtpServerExchangePoint());}

    protected transient boolean pcVersionInit;

    /**
     * Clears the inherited fields first, then sets this class's fields to null, which overrides
     * initializer defaults such as the empty credentials set.
     */
    protected void pcClearFields() { super.pcClearFields();
        authorizeEmailSender = null;
        credentials = null;
        dbAuthenticationTypes = null;}

    /**
     * Creates a blank instance bound to the given StateManager and copies the key fields from the
     * object id.
     */
    public PersistenceCapable pcNewInstance( StateManager sm, Object oid, boolean clear ) {
        SmtpServerExchangePoint result = new SmtpServerExchangePoint();
        // With clear set, the new instance starts with null fields instead of constructor
        // defaults.
        if ( clear ) result.pcClearFields();
        result.pcStateManager = sm;
        result.pcCopyKeyFieldsFromObjectId(oid);
        return result; }

    public PersistenceCapable pcNewInstance( StateManager sm, boolean clear ) {
        SmtpServerExchangePoint result = new SmtpServerExchangePoint();
        if ( clear ) result.pcClearFields();
        result.pcStateManager = sm;
        return result; }

    /**
     * Total managed fields is this class's 3 plus those of the superclass chain. Subclasses use
     * this value as their own offset.
     */
    protected static int pcGetManagedFieldCount() {
        return 3 + ServerExchangePoint.pcGetManagedFieldCount();}

    /**
     * Indices below the offset belong to the superclass and are passed up. Indices at or above it
     * are mapped to local 0..2.
     */
    public void pcReplaceField( int index ) { int i = index - pcInheritedFieldCount; if ( i < 0 ) { super.pcReplaceField(index); return; }
            switch ( i ) {
                case 0:
                    authorizeEmailSender = (EmailSenderAuthType) pcStateManager.replaceObjectField(this, index);
                    return;

                case 1:
                    // The StateManager may put in its own Set here, for example a lazily loaded or
                    // proxied one.
                    credentials = (Set) pcStateManager.replaceObjectField(this, index);
                    return;

                case 2:
                    dbAuthenticationTypes = pcStateManager.replaceStringField(this, index);
                    // A new column value makes the parsed cache stale, so it is dropped and
                    // rebuilt on the next getAuthenticationTypes call.
                    authenticationTypes = null;
                    return;
            }
            // A local index outside 0..2 can only come from a subclass field that was not handled,
            // and it is rejected.
            throw new IllegalArgumentException(); }

    public void pcReplaceFields( int indices[] ) {
        // Fields are replaced one by one in the given order.
        for ( int i = 0; i < indices.length; ++i )
            pcReplaceField(indices[i]); }

    /**
     * This hands the current field value to the StateManager, using the same index mapping as
     * pcReplaceField.
     */
    public void pcProvideField( int index ) { int i = index - pcInheritedFieldCount; if ( i < 0 ) { super.pcProvideField(index); return; }
            switch ( i ) {
                case 0:
                    pcStateManager.providedObjectField(this, index, authorizeEmailSender);
                    return;

                case 1:
                    pcStateManager.providedObjectField(this, index, credentials);
                    return;

                case 2:
                    // Only the string column is provided; the transient cache is never persisted.
                    pcStateManager.providedStringField(this, index, dbAuthenticationTypes);
                    return;
            }
            throw new IllegalArgumentException(); }

    public void pcProvideFields( int indices[] ) {
        for ( int i = 0; i < indices.length; ++i )
            pcProvideField(indices[i]); }

    /**
     * This copies a field directly from another instance, without going through the StateManager.
     * The credentials set is shared by reference, not cloned.
     */
    protected void pcCopyField( SmtpServerExchangePoint obj, int index ) { int i = index - pcInheritedFieldCount; if ( i < 0 ) { super.pcCopyField(obj, index); return; }
            switch ( i ) {
                case 0:
                    authorizeEmailSender = obj.authorizeEmailSender;
                    return;

                case 1:
                    credentials = obj.credentials;
                    return;

                case 2:
                    dbAuthenticationTypes = obj.dbAuthenticationTypes;
                    return;
            }
            throw new IllegalArgumentException(); }

    public void pcCopyFields( Object obj, int indices[] ) {
        // A non-SmtpServerExchangePoint argument throws ClassCastException before the StateManager
        // checks run.
        SmtpServerExchangePoint o = (SmtpServerExchangePoint) obj;
        // Copying is allowed only between instances managed by the same StateManager.
        if ( o.pcStateManager != pcStateManager ) {
            throw new IllegalArgumentException();
        } else {
            // Even when both StateManagers match, they must not be null, so detached or transient
            // instances cannot take part.
            if ( pcStateManager == null ) throw new IllegalStateException();
            for ( int i = 0; i < indices.length; ++i )
                pcCopyField(o, indices[i]);

            return; }
    }

    /**
     * Without a StateManager the field is read directly. With one, accessingField is called first
     * so that a lazily loaded value can be fetched.
     */
    private static final EmailSenderAuthType pcGetauthorizeEmailSender(SmtpServerExchangePoint instance) { if ( instance.pcStateManager == null )
                return instance.authorizeEmailSender;
            instance.pcStateManager.accessingField(pcInheritedFieldCount + 0);
            return instance.authorizeEmailSender; }

    /**
     * When a StateManager is attached, the write goes through it with the old and new value so
     * that the change is tracked. Otherwise the field is simply assigned.
     */
    private static final void pcSetauthorizeEmailSender(SmtpServerExchangePoint instance, EmailSenderAuthType val) { if ( instance.pcStateManager == null ) {
                instance.authorizeEmailSender = val;
            } else {
                instance.pcStateManager.settingObjectField(instance, pcInheritedFieldCount + 0, instance.authorizeEmailSender, val, 0); }
    }

    /**
     * This access path matters most for the LAZY credentials set, which may not be loaded until
     * accessingField is called.
     */
    private static final java.util.Set pcGetcredentials(SmtpServerExchangePoint instance) { if ( instance.pcStateManager == null )
                return instance.credentials;
            instance.pcStateManager.accessingField(pcInheritedFieldCount + 1);
            return instance.credentials; }

    /**
     * Replacing the set through the StateManager marks the relation as changed.
     */
    private static final void pcSetcredentials(SmtpServerExchangePoint instance, java.util.Set val) { if ( instance.pcStateManager == null ) {
                instance.credentials = val;
            } else {
                instance.pcStateManager.settingObjectField(instance, pcInheritedFieldCount + 1, instance.credentials, val, 0); }
    }

    /**
     * Reads the '|'-joined column and notifies the StateManager first if one is attached.
     */
    private static final String pcGetdbAuthenticationTypes(SmtpServerExchangePoint instance) { if ( instance.pcStateManager == null )
                return instance.dbAuthenticationTypes;
            instance.pcStateManager.accessingField(pcInheritedFieldCount + 2);
            return instance.dbAuthenticationTypes; }

    /**
     * This string write is tracked by the StateManager at local index 2.
     */
    private static final void pcSetdbAuthenticationTypes(SmtpServerExchangePoint instance, String val) { if ( instance.pcStateManager == null ) {
                instance.dbAuthenticationTypes = val;
            } else {
                instance.pcStateManager.settingStringField(instance, pcInheritedFieldCount + 2, instance.dbAuthenticationTypes, val, 0); }
    }

    /**
     * If an attached StateManager writes the detached form itself, nothing more is written.
     * Otherwise every field follows in a fixed order that readExternal mirrors exactly.
     */
    public void writeExternal( ObjectOutput out ) throws java.io.IOException { pcWriteUnmanaged(out);
        if ( pcStateManager != null ) {
            if ( pcStateManager.writeDetached(out) ) return;
        } else {
            // With no StateManager, the detached state is written followed by a null that stands
            // in for the StateManager, matching the two reads that open readExternal.
            out.writeObject(pcGetDetachedState());
            out.writeObject(null);
        }
        // The fields from here down to useCommunityMessageDelivery belong to superclasses and are
        // written in the same order they are read back.
        out.writeObject(className);
        out.writeObject(consumptionProps);
        out.writeObject(dmzZone);
        out.writeBoolean(doBackup);
        out.writeObject(documentService);
        out.writeBoolean(enabled);
        out.writeInt(fingerprint);
        out.writeObject(friendlyName);
        out.writeObject(friendlyUrl);
        out.writeBoolean(holdMessagesForPickup);
        out.writeObject(inlinePostProcessors);
        out.writeObject(inlineProcessors);
        out.writeBoolean(integration);
        out.writeBoolean(isSequenced);
        out.writeLong(jpaId);
        out.writeInt(jpaVersion);
        out.writeInt(maxConcurrentConnections);
        out.writeLong(maxConsumableFileSize);
        out.writeInt(maxMessagesPerConnection);
        out.writeObject(metadataTemplateConsumption);
        out.writeBoolean(notifyListeners);
        out.writeObject(owningProtocol);
        out.writeObject(party);
        out.writeObject(postProcessingScript);
        out.writeObject(privateExchangePoint);
        out.writeObject(remoteUrl);
        out.writeBoolean(restrictConsumableFileSize);
        out.writeInt(retries);
        out.writeObject(schedule);
        out.writeObject(security);
        out.writeLong(sequenceTimeout);
        out.writeObject(url);
        out.writeBoolean(useCommunityMessageDelivery);
        // The inherited server settings come first, then this class's three fields in local index
        // order.
        out.writeObject(serverSettings);
        out.writeObject(authorizeEmailSender);
        out.writeObject(credentials);
        // The cached array is not written. readExternal resets it, and it is parsed again from
        // this string.
        out.writeObject(dbAuthenticationTypes); }

    /**
     * This class adds no unmanaged state of its own, so the superclass handles it.
     */
    protected void pcWriteUnmanaged( ObjectOutput out ) throws java.io.IOException { super.pcWriteUnmanaged(out); }

    /**
     * Reads in exactly the order writeExternal wrote. Any field added to one method must be added
     * to the other at the same position.
     */
    public void readExternal( ObjectInput in ) throws java.io.IOException, ClassNotFoundException { pcReadUnmanaged(in);
        // The detached state and StateManager are restored first, because later proxy calls depend
        // on pcStateManager.
        pcSetDetachedState(in.readObject());
        pcReplaceStateManager((StateManager) in.readObject());
        className = (String) in.readObject();
        consumptionProps = (ConsumptionProperties) in.readObject();
        dmzZone = (DmzZone) in.readObject();
        doBackup = in.readBoolean();
        documentService = (DocumentService) in.readObject();
        enabled = in.readBoolean();
        fingerprint = in.readInt();
        friendlyName = (String) in.readObject();
        friendlyUrl = (String) in.readObject();
        holdMessagesForPickup = in.readBoolean();
        inlinePostProcessors = (InlineProcessorList) in.readObject();
        inlineProcessors = (InlineProcessorList) in.readObject();
        integration = in.readBoolean();
        isSequenced = in.readBoolean();
        jpaId = in.readLong();
        jpaVersion = in.readInt();
        maxConcurrentConnections = in.readInt();
        maxConsumableFileSize = in.readLong();
        maxMessagesPerConnection = in.readInt();
        metadataTemplateConsumption = (MetadataTemplateConsumptionProperties) in.readObject();
        notifyListeners = in.readBoolean();
        owningProtocol = (BusinessProtocol) in.readObject();
        party = (Party) in.readObject();
        postProcessingScript = (String) in.readObject();
        privateExchangePoint = (ExchangePoint) in.readObject();
        remoteUrl = (String) in.readObject();
        restrictConsumableFileSize = in.readBoolean();
        retries = in.readInt();
        schedule = (List) in.readObject();
        // After the schedule list is read, an attached StateManager is told about the deserialized
        // field at that absolute index.
        if ( pcStateManager != null ) pcStateManager.proxyDetachedDeserialized(28);
        security = (ExchangePointSecurity) in.readObject();
        sequenceTimeout = in.readLong();
        url = (String) in.readObject();
        useCommunityMessageDelivery = in.readBoolean();
        serverSettings = (ServerSettings) in.readObject();
        authorizeEmailSender = (EmailSenderAuthType) in.readObject();
        credentials = (Set) in.readObject();
        // The same notification is sent for the credentials set, at its absolute index.
        if ( pcStateManager != null ) pcStateManager.proxyDetachedDeserialized(35);
        dbAuthenticationTypes = (String) in.readObject();
        // The transient cache is cleared so that the next getAuthenticationTypes call parses the
        // freshly read column.
        authenticationTypes = null; }

    /**
     * As with writing, the unmanaged state is handled entirely by the superclass.
     */
    protected void pcReadUnmanaged( ObjectInput in ) throws java.io.IOException, ClassNotFoundException { super.pcReadUnmanaged(in); }
    // End of generated code
}
