package com.elronor.webservices.collaboration.as4;

import com.elronor.collaboration.CompressionType;
import com.elronor.collaboration.MessageSecurity;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.ReliableMessaging;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.http.AS4HttpExchangePoint;
import com.elronor.collaboration.transport.http.AS4HttpsExchangePoint;
import com.elronor.collaboration.transport.http.HttpServerExchangePoint;
import com.elronor.collaboration.transport.http.HttpsServerExchangePoint;
import com.elronor.collaboration.transport.http.SynchronousExchangePoint;
import com.elronor.webservices.collaboration.ebxml.Ebxml;
import com.elronor.webservices.collaboration.profiles.cppa.Cpa;
import com.elronor.webservices.collaboration.ws.IBPWithDefaultUser;
import com.elronor.webservices.collaboration.ws.PayloadLocation;
import com.elronor.webservices.collaboration.ws.WSBPUser;
import com.elronor.webservices.collaboration.ws.WebservicesMessageSecurityManager;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.persistence.ElementDependent;
import org.apache.openjpa.persistence.Externalizer;
import org.apache.openjpa.persistence.Factory;
import org.apache.openjpa.persistence.Persistent;
import org.apache.openjpa.persistence.jdbc.OrderColumn;

/**
 * Represents the AS4 protocol.
 */

@Entity
@Table(name = "AS4")
@PrimaryKeyJoinColumn( name = "OID" )
@Inheritance( strategy = InheritanceType.JOINED )
public class AS4 extends Ebxml implements IBPWithDefaultUser, PersistenceCapable, Externalizable {

    /**
     * The version of the protocol that this class represents.
     */
    public static final String PROTOCOL_VERSION = "1.2";

    /**
     * The default value for the number of times an outbound transaction should attempt to rewind and retry.
     */
    public static final int REWIND_ATTEMPTS_DEFAULT_VALUE = 3;

    /**
     * This set is built once and shared by every AS4 instance. getValidExchangePointTypes returns
     * this same set, not a copy.
     */
    private static final Set<String> validExchangePointTypes;
    static {
        validExchangePointTypes = new HashSet<String>();
        validExchangePointTypes.add(AS4HttpExchangePoint.TRANSPORT_TYPE);
        validExchangePointTypes.add(AS4HttpsExchangePoint.TRANSPORT_TYPE);
        validExchangePointTypes.add(HttpServerExchangePoint.TRANSPORT_TYPE);
        validExchangePointTypes.add(HttpsServerExchangePoint.TRANSPORT_TYPE);
        validExchangePointTypes.add(SynchronousExchangePoint.TRANSPORT_TYPE);
    }

    /**
     * The default webservices user to use for security or routing.
     */
    @OneToOne( cascade = CascadeType.PERSIST, fetch = FetchType.LAZY )
    @JoinColumn( name = "WSBPUserOID" )
    private WSBPUser defaultWSUser;

    /**
     * Indicates where the message payload will be located in an outbound message.
     */
    @Column(name = "PayloadLocation")
    @Enumerated(EnumType.STRING)
    private PayloadLocation payloadLocation;

    /**
     * Indicates whether synchronous responses for this protocol are generated in the back (vs front) end.
     */
    @Column(name = "SyncRespGenInBackend")
    private boolean syncRespGenInBackend;

    /**
     * Indicates whether or not an ack is requested when sending a message
     */
    @Column( name = "AckRequested" )
    private boolean isAckRequested;

    /**
     * Indicates whether a custom compression algorithm should be applied to the payload of an outbound message.
     */
    @Column(name = "Compressed")
    private boolean isCompressed;
    
    /**
     * Determines whether body parts should be handled according to their appropriate location.
     */
    @Column( name = "ShouldIntegrateBody" )
    private boolean shouldIntegrateBody = true;
    
    /**
     * Determines whether attachments should be handled according to their appropriate location.
     */
    @Column( name = "ShouldIntegrateAttachments" )
    private boolean shouldIntegrateAttachments = true;

    /**
     * Indicates whether to parse metadata from the SOAP header with XPath.
     */
    @Column ( name = "ShouldParseMetadataFromHeader" )
    private boolean shouldParseMetadataFromHeader = false;

    /**
     * Indicates whether a message should be split between the SOAP header and body.
     */
    @Column (name = "ShouldSplitMessage" )
    private boolean shouldSplitMessage;

    /**
     * The compression algorithm to be applied to the payload when it is split between the body and header.
     */
    @Persistent
    @Column( name = "SplitCompressionType" )
    @Externalizer("getValue")
    @Factory("com.elronor.collaboration.CompressionType.fromString")
    private CompressionType splitCompressionType = CompressionType.NONE;

    /**
     * Contains all of the header metadata XPath expressions.  They are stored in the order they were added,
     * that is the same order they will be executed.
     */
    @ElementCollection(targetClass=String.class, fetch=FetchType.LAZY)
    @Column(name = "XPath")
    @CollectionTable(name="WebservicesXPaths", joinColumns=@JoinColumn(name="WebservicesOID"))
    @OrderColumn(name = "Sequence")
    @ElementDependent(true)
    private List<String> xpaths = new ArrayList<String>();

    /**
     * The number of times an outbound transaction should attempt to rewind and retry.
     */
    @Column( name = "RewindAttempts" )
    private int rewindAttempts;

    /**
     * Creates a new AS4 instance.
     */
    public AS4() {
        // These defaults apply to objects built by the constructor. pcClearFields overrides them
        // when the persistence layer asks for cleared fields.
        setVersion(PROTOCOL_VERSION);
        setMessageSecurity(new AS4MessageSecurity());
        payloadLocation = PayloadLocation.SOAPBODY;
        syncRespGenInBackend = false;
        rewindAttempts = REWIND_ATTEMPTS_DEFAULT_VALUE;
    }

    /**
     * Retrieves the location of the payload in an outbound message.
     * @return <code>PayloadLocation</code>
     */
    public PayloadLocation getPayloadLocation() {
        return pcGetpayloadLocation(this);
    }

    /**
     * Sets the payload location in an outbound message.
     * @param payloadLocation The payload location
     */
    public void setPayloadLocation(PayloadLocation payloadLocation) {
        pcSetpayloadLocation(this, payloadLocation);
    }

    /**
     * Indicates whether or not synchronous responses for this protocol are generated in the backend i.e., on an
     * integration thread as opposed to a receive thread.
     * @return true if responses are generated in the backend, else <code>false</code>.
     */
    public boolean isSyncRespGenInBackend() {
        return pcGetsyncRespGenInBackend(this);
    }

    /**
     * Sets whether or not synchronous responses for this protocol should be generated in the backend i.e., on
     * an integration thread as opposed to the receive thread.
     * @param syncRespGenInBackend true if the responses are to be generated in the back end, else <code>false</code>
     */
    public void setSyncRespGenInBackend(boolean syncRespGenInBackend) {
        pcSetsyncRespGenInBackend(this, syncRespGenInBackend);
    }

    /**
     * @return true if an ack is requested from the partner, false otherwise.
     */
    public boolean isAckRequested() {
        return pcGetisAckRequested(this);
    }

    /**
     * Sets whether an ack will be requested from the partner when sending messages.
     * @param ackRequested true if <code>isAckRequested</code> should be set to true on outgoing messages, else
     * <code>false</code>.
     */
    public void setAckRequested(boolean ackRequested) {
        pcSetisAckRequested(this, ackRequested);
    }

    /**
     * Indicates whether a custom compression algorithm should be applied to the payload of an outbound message.
     * @return true if the compression parameter should be added to outgoing messages, else <code>false</code>.
     */
    public boolean isCompressed() {
        return pcGetisCompressed(this);
    }

    /**
     * Sets whether a custom compression algorithm should be applied to the payload of an outbound message.
     * @param compressed true to add the compression parameter to outgoing messages, else <code>false</code>.
     */
    public void setCompressed(boolean compressed) {
        pcSetisCompressed(this, compressed);
    }

    @Override
    protected String getDefaultProtocolType() {
        return "AS4";
    }
    
    @Override
    protected Set getValidExchangePointTypes(){
        return validExchangePointTypes;
    }
    
    @Override
    public boolean isDefaultRouted() {
        // AS4 always reports that it is not default-routed.
        return false;
    }

    @Override
    public void setDefaultWsbpUser(WSBPUser p_wsbpUser) {
        // A non-null user is stored as given. For null, the current default is kept if it is still
        // one of the users owning the exchange point. Otherwise the first owner becomes the
        // default, or the default is cleared when there are no owners.
        if (p_wsbpUser != null) {
            pcSetdefaultWSUser(this, p_wsbpUser);
        } else {
            // getExchangePoint() is dereferenced without a check, so an exchange point must be set
            // before null is passed.
            List<WSBPUser> users = 
                WebservicesMessageSecurityManager.getOwnerWSBPUsersForExchangePoint(
                        getExchangePoint().getIdAsString());
            // An unset default is not in the owner list, so passing null when there is no default
            // picks the first owner, if one exists.
            if (!users.contains(pcGetdefaultWSUser(this))) {
                if(users.isEmpty()) {
                    pcSetdefaultWSUser(this, null);
                } else {
                    // The first owner is whatever the list's iterator yields first.
                    pcSetdefaultWSUser(this, users.iterator().next());
                }
            }
        }
     }

    /**
     * Retrieves the default webservices user used for security or routing.
     * 
     * @return <code>WSBPUser</code> The default webservices user.
     */
    @Override
    public WSBPUser getDefaultWsbpUser() {
        return pcGetdefaultWSUser(this);
    }

    /**
     * Checks whether this AS4 has a default webservices user.
     * @return true if the AS4 has a default webservices user, else <code>false</code>.
     */
    @Override
    public boolean hasDefaultWsbpUser() {
        return pcGetdefaultWSUser(this) != null;
    }

    /**
     * Checks if a webservices user with the specified id is the default user for the AS4.
     * @param p_userId The id of the webservices user
     * @return <code>true</code> if the webservices user specified is the AS4's default user, <code>false</code> 
     * otherwise.
     */
    @Override
    public boolean isDefaultWsbpUser(String p_userId) {
        // The null check comes first, so an AS4 with no default user returns false instead of
        // failing. A null p_userId also gives false.
        return (pcGetdefaultWSUser(this) != null && getDefaultWsbpUser().getObjectIdAsString().equals(p_userId));
    }

    /**
     * Indicates if integration of message parts according to their putativeLocation is enabled.
     * @return <code>true</code> is this feature is turned on, else <code>false</code>
     */
    public boolean shouldIntegrateBody() {
        return pcGetshouldIntegrateBody(this);
    }

    /**
     * Sets if integration of body parts according to their putativeLocation is enabled.
     * @param shouldIntegrateBody Set <code>true</code> to enable this feature, otherwise <code>false</code>
     */
    public void setShouldIntegrateBody( boolean shouldIntegrateBody ) {
        pcSetshouldIntegrateBody(this, shouldIntegrateBody);
    }
    
    /**
     * Indicates if integration of attachments according to their putativeLocation is enabled.
     * @return <code>true</code> is <b>ShouldIntegrateAttachments</b> is turned on, otherwise <code>false</code>
     */
    public boolean shouldIntegrateAttachments() {
        return pcGetshouldIntegrateAttachments(this);
    }

    /**
     * Sets if integration of attachments according to their putativeLocation is enabled.
     * @param shouldIntegrateAttachments Set <code>true</code> to turn on this feature, otherwise <code>false</code>
     */
    public void setShouldIntegrateAttachments(boolean shouldIntegrateAttachments) {
        pcSetshouldIntegrateAttachments(this, shouldIntegrateAttachments);
    }

    /**
     * Indicates if header metadata should be parsed from the SOAP Header.
     * @return <code>true</code> if metadata should be parsed from the SOAP header
     */
    public boolean shouldParseMetadataFromHeader() {
        return pcGetshouldParseMetadataFromHeader(this);
    }

    /**
     * Sets if metadata should be parsed from the SOAP Header.
     * @param parseMetadataFromHeader Set to <code>true</code> to indicate that XPath queries should be executed
     * to glean metadata from the SOAP Header.
     */
    public void setShouldParseMetadataFromHeader( boolean parseMetadataFromHeader ) {
        pcSetshouldParseMetadataFromHeader(this, parseMetadataFromHeader);
    }

    /**
     * Set to specify if message should be split between the SOAP body and header.
     * @param shouldSplitMessage <code>true</code> if the message should be split between the SOAP Header and 
     * SOAP Body.
     */
    public void setShouldSplitMessage( boolean shouldSplitMessage ) {
        pcSetshouldSplitMessage(this, shouldSplitMessage);
    }

    /**
     * Indicates if message should be split between the SOAP body and header.
     * @return <code>true</code> if the message should be split between the SOAP Header and SOAP Body.
     */
    public boolean shouldSplitMessage() {
        return pcGetshouldSplitMessage(this);
    }

    /**
     * Retrieves the compression algorithm to use for the split portion of a message.
     * @return The <code>CompressionType</code> to use for the split message.
     */
    public CompressionType getSplitCompressionType() {
        return pcGetsplitCompressionType(this);
    }

    /**
     * Set the <b>CompressionType</b> to use for compressing the split portion of the message.
     * @param splitCompressionType The desired <b>CompressionType</b>.
     */
    public void setSplitCompressionType( CompressionType splitCompressionType ) {
        pcSetsplitCompressionType(this, splitCompressionType);
    }

    /**
     * Adds the specified XPath expression to the list of metadata XPath expressions.  If the XPath expression already
     * exists on this object then do nothing.
     * @param xpath Valid XPath expression
     */
    public void addHeaderMetadataXPath( String xpath ) {
        // The list keeps the order of first addition, which is also the execution order. The
        // duplicate check is a linear scan of the list.
        if ( pcGetxpaths(this).contains(xpath) == false ) {
            pcGetxpaths(this).add( xpath );
        }
    }

    /**
     * Removes all the XPaths from this AS4 instance.
     */
    public void clearHeaderMetadataXPaths() {
        pcGetxpaths(this).clear();
    }

    /**
     * Retrieves all of the XPath expressions for this AS4.
     * @return <code>List</code> of XPath expressions in the order they should be executed.
     */
    public List<String> getHeaderMetadataXPaths() {
        // This returns the stored list itself, not a copy. Entries added through it skip the
        // duplicate check in addHeaderMetadataXPath.
        return pcGetxpaths(this);
    }

    /**
     * Sets the list of metadata XPaths for the AS4 to use to parse the metadata out of the SOAP Header.
     * @param p_xpaths The <code>List</code> to add for metadata
     */
    public void setHeaderMetadataXPaths(List<String> p_xpaths) {
        // The input is copied before the list is cleared, so passing the list returned by
        // getHeaderMetadataXPaths, which is this same list, keeps its entries. A null
        // argument fails before the old XPaths are touched. Duplicates in the input keep their
        // first position, so [a, b, a] becomes [a, b].
        List<String> theXPaths = new ArrayList<String>(p_xpaths);
        pcGetxpaths(this).clear();
        for ( String xpath : theXPaths ) {
            addHeaderMetadataXPath( xpath );
        }
    }
    
    /**
     * Retrieves the number of times an outbound transaction should attempt to rewind and retry.
     * @return <code>int</code> The number of times the outbound transaction should attempt to rewind.
     */
    public int getRewindAttempts() {
        return pcGetrewindAttempts(this);
    }

    /**
     * Sets the number of times an outbound transaction should attempt to rewind and retry.
     * @param rewindAttempts <code>int</code> The number of times the outbound transaction should attempt a rewind.
     */
    public void setRewindAttempts(int rewindAttempts) {
        pcSetrewindAttempts(this, rewindAttempts);
    }

    /*
     * (non-Javadoc)
     * @see com.elronor.webservices.collaboration.ebxml.Ebxml#copyInto(java.lang.Object)
     */
    @Override
    public void copyInto(Object p_theTarget) {
        // A null target is ignored without error.
        if ( null == p_theTarget ) {
            return;
        }

        // Ebxml's fields are copied first. The cast below throws ClassCastException for a target
        // that is not an AS4.
        super.copyInto(p_theTarget);
        AS4 theCopy = (AS4) p_theTarget;
        
        theCopy.setPayloadLocation( pcGetpayloadLocation(this) );
        theCopy.setSyncRespGenInBackend( pcGetsyncRespGenInBackend(this) );
        theCopy.setAckRequested( pcGetisAckRequested(this) );
        theCopy.setCompressed( pcGetisCompressed(this) );
        theCopy.setShouldIntegrateAttachments( pcGetshouldIntegrateAttachments(this) );
        theCopy.setShouldIntegrateBody( pcGetshouldIntegrateBody(this) );
        theCopy.setShouldParseMetadataFromHeader( pcGetshouldParseMetadataFromHeader(this) );
        theCopy.setShouldSplitMessage( pcGetshouldSplitMessage(this) );
        theCopy.setSplitCompressionType( pcGetsplitCompressionType(this) );
        theCopy.setRewindAttempts( pcGetrewindAttempts(this) );
        // Copying into a new ArrayList means the two objects never share one XPath list, so later
        // changes to either do not reach the other.
        if ( null != pcGetxpaths(this) ) {
            pcSetxpaths( theCopy, new ArrayList<String>(pcGetxpaths(this)) );
        }
    }
    
    /* (non-Javadoc)
     * @see com.elronor.webservices.collaboration.ebxml.Ebxml#copy()
     */
    @Override
    public Object copy() {
        // Each field that copyInto copies replaces the value the constructor gave it.
        Object theCopy = new AS4();
        this.copyInto(theCopy);
        return theCopy;
    }

    @Override
    public String toString() {
        return (super.toString() + ", payloadLocation=" + pcGetpayloadLocation(this) + ", syncRespGenInBackend=" +
                pcGetsyncRespGenInBackend(this) + ", isAckRequested=" + pcGetisAckRequested(this) + 
                ", isCompressed=" + pcGetisCompressed(this) + ", shouldIntegrateBody=" + 
                pcGetshouldIntegrateBody(this) + ", shouldIntegrateAttachments=" + 
                pcGetshouldIntegrateAttachments(this) + ", shouldSplitMessage=" + pcGetshouldSplitMessage(this) + 
                ", splitCompressionType=" + pcGetsplitCompressionType(this) + ", rewindAttempts=" + 
                pcGetrewindAttempts(this));
    }
    
	// -------------------------------------------------------------------
	// - OpenJPA Enhancement
	// -------------------------------------------------------------------
	private static int pcInheritedFieldCount = Ebxml.pcGetManagedFieldCount();
	
	private static Class pcPCSuperclass = null;
	
	protected transient boolean pcVersionInit;
       
	/**
	 * Names are listed alphabetically, and each name's position is its local field index. The
	 * switches in pcReplaceField, pcProvideField and pcCopyField, the pcGet/pcSet helpers,
	 * pcFieldTypes and pcFieldFlags all follow this same order. Adding, removing or renaming a
	 * persistent field means changing every one of them together.
	 */
	private static String[] pcFieldNames = { 
		"defaultWSUser",
		"isAckRequested", 
		"isCompressed", 
		"payloadLocation",
		"rewindAttempts", 
		"shouldIntegrateAttachments", 
		"shouldIntegrateBody",
		"shouldParseMetadataFromHeader", 
		"shouldSplitMessage",
		"splitCompressionType", 
		"syncRespGenInBackend", 
		"xpaths" };
	
	private static Class[] pcFieldTypes = {
		com.elronor.webservices.collaboration.ws.WSBPUser.class,
		 boolean.class,  boolean.class,
		com.elronor.webservices.collaboration.ws.PayloadLocation.class,
		 int.class,  boolean.class,  boolean.class,
		 boolean.class,  boolean.class,
		com.elronor.collaboration.CompressionType.class,
		 boolean.class,
		java.util.List.class };
	
	private static byte[] pcFieldFlags = { 
		21, 26, 26, 26, 
		26, 26, 26, 
		26, 26, 
		26, 26, 
		5 };

	static Class ebxmlClass = null;

	static Class wsbpUserClass = null;

	static Class payloadLocationClass = null;

	static Class compressionTypeClass = null;

	static Class listClass = null;

	static Class as4Class = null;

	static {
		// Static initializers run in textual order, so this block runs after pcFieldNames,
		// pcFieldTypes and pcFieldFlags are set. If registration ran earlier, PCRegistry would
		// receive null arrays. Registration also constructs an AS4, so the constructor runs during
		// class initialization.
		pcPCSuperclass = ebxmlClass != null ? ebxmlClass
				: (ebxmlClass = loadClass("com.elronor.webservices.collaboration.ebxml.Ebxml"));
		PCRegistry.register(as4Class != null ? as4Class
				: (as4Class = loadClass("com.elronor.webservices.collaboration.as4.AS4")), pcFieldNames,
				pcFieldTypes, pcFieldFlags, pcPCSuperclass, "AS4", new AS4());
	}

	@Override
	public int pcGetEnhancementContractVersion() {
		return 2;
	}

	static Class loadClass(String str) {
		try {
			return Class.forName(str);
		} catch (ClassNotFoundException cnfe) {
			// A missing class becomes an Error, so initialization of AS4 fails instead of
			// continuing with a null class reference.
			throw new NoClassDefFoundError(cnfe.getMessage());
		}
	}

	@Override
	protected void pcClearFields() {
		// Fields go back to Java defaults, not to the constructor's values. shouldIntegrateBody
		// and shouldIntegrateAttachments become false, rewindAttempts becomes 0, and
		// payloadLocation, splitCompressionType and xpaths become null.
		super.pcClearFields();
		defaultWSUser = null;
		isAckRequested = false;
		isCompressed = false;
		payloadLocation = null;
		rewindAttempts = 0;
		shouldIntegrateAttachments = false;
		shouldIntegrateBody = false;
		shouldParseMetadataFromHeader = false;
		shouldSplitMessage = false;
		splitCompressionType = null;
		syncRespGenInBackend = false;
		xpaths = null;
	}

	@Override
	public PersistenceCapable pcNewInstance(StateManager sm, Object oid,
			boolean bool) {
		AS4 result = new AS4();
		// When bool is true, the defaults set by new AS4() are wiped before the state manager is
		// attached.
		if (bool) {
			result.pcClearFields();
		}
		result.pcStateManager = sm;
		// Identity fields are filled from oid before the instance is returned.
		result.pcCopyKeyFieldsFromObjectId(oid);
		return result;
	}

	@Override
	public PersistenceCapable pcNewInstance(StateManager sm, boolean bool) {
		AS4 tempObj = new AS4();
		if (bool) {
			tempObj.pcClearFields();
		}
		tempObj.pcStateManager = sm;
		return tempObj;
	}

	protected static int pcGetManagedFieldCount() {
		// The 12 must equal the length of pcFieldNames. A subclass adds this total to find where
		// its own indices start, so a wrong count would shift every index below this class.
		return 12 + Ebxml.pcGetManagedFieldCount();
	}

	@Override
	public void pcReplaceField(int fieldIndex) {
		// Absolute indices run across the hierarchy, with Ebxml's fields first and then these
		// twelve. For example, if Ebxml managed 20 fields, index 23 would give i = 3, which is
		// payloadLocation, while index 19 would give a negative i and go to Ebxml.
		int i = fieldIndex - pcInheritedFieldCount;
		if (i < 0) {
			super.pcReplaceField(fieldIndex);
			return;
		}
		switch (i) {
		case 0:
			defaultWSUser = (WSBPUser) pcStateManager.replaceObjectField(this,
					fieldIndex);
			return;
		case 1:
			isAckRequested = pcStateManager.replaceBooleanField(this, fieldIndex);
			return;
		case 2:
			isCompressed = pcStateManager.replaceBooleanField(this, fieldIndex);
			return;
		case 3:
			payloadLocation = (PayloadLocation) pcStateManager.replaceObjectField(this,
					fieldIndex);
			return;
		case 4:
			rewindAttempts = pcStateManager.replaceIntField(this, fieldIndex);
			return;
		case 5:
			shouldIntegrateAttachments = pcStateManager.replaceBooleanField(this,
					fieldIndex);
			return;
		case 6:
			shouldIntegrateBody = pcStateManager.replaceBooleanField(this, fieldIndex);
			return;
		case 7:
			shouldParseMetadataFromHeader = pcStateManager.replaceBooleanField(this,
					fieldIndex);
			return;
		case 8:
			shouldSplitMessage = pcStateManager.replaceBooleanField(this, fieldIndex);
			return;
		case 9:
			splitCompressionType = (CompressionType) pcStateManager.replaceObjectField(this,
					fieldIndex);
			return;
		case 10:
			syncRespGenInBackend = pcStateManager.replaceBooleanField(this, fieldIndex);
			return;
		case 11:
			xpaths = (List) pcStateManager.replaceObjectField(this, fieldIndex);
			return;
		}
		// This is reached only for an index past the last local field, that is, when i is greater
		// than 11.
		throw new IllegalArgumentException();
	}

	@Override
	public void pcReplaceFields(int[] fieldIndices) {
		// Fields are handled one at a time in the given order, each through pcReplaceField, so
		// inherited indices still reach Ebxml.
		for (int i = 0; i < fieldIndices.length; i++) {
			pcReplaceField(fieldIndices[i]);
		}
	}

	@Override
	public void pcProvideField(int fieldIndex) {
		int i = fieldIndex - pcInheritedFieldCount;
		if (i < 0) {
			super.pcProvideField(fieldIndex);
			return;
		}
		switch (i) {
		case 0:
			pcStateManager.providedObjectField(this, fieldIndex, defaultWSUser);
			return;
		case 1:
			pcStateManager.providedBooleanField(this, fieldIndex, isAckRequested);
			return;
		case 2:
			pcStateManager.providedBooleanField(this, fieldIndex, isCompressed);
			return;
		case 3:
			pcStateManager.providedObjectField(this, fieldIndex, payloadLocation);
			return;
		case 4:
			pcStateManager.providedIntField(this, fieldIndex, rewindAttempts);
			return;
		case 5:
			pcStateManager.providedBooleanField(this, fieldIndex, shouldIntegrateAttachments);
			return;
		case 6:
			pcStateManager.providedBooleanField(this, fieldIndex, shouldIntegrateBody);
			return;
		case 7:
			pcStateManager.providedBooleanField(this, fieldIndex, shouldParseMetadataFromHeader);
			return;
		case 8:
			pcStateManager.providedBooleanField(this, fieldIndex, this.shouldSplitMessage);
			return;
		case 9:
			pcStateManager.providedObjectField(this, fieldIndex, splitCompressionType);
			return;
		case 10:
			pcStateManager.providedBooleanField(this, fieldIndex, this.syncRespGenInBackend);
			return;
		case 11:
			pcStateManager.providedObjectField(this, fieldIndex, this.xpaths);
			return;
		}
		throw new IllegalArgumentException();
	}

	@Override
	public void pcProvideFields(int[] fieldIndices) {
		for (int i = 0; i < fieldIndices.length; i++) {
			pcProvideField(fieldIndices[i]);
		}
	}

	protected void pcCopyField(AS4 objPC, int index) {
		int i = index - pcInheritedFieldCount;
		// Negative local indices are passed to Ebxml's copy.
		if (i < 0) {
			super.pcCopyField(objPC, index);
			return;
		}
		switch (i) {
		case 0:
			defaultWSUser = objPC.defaultWSUser;
			return;
		case 1:
			isAckRequested = objPC.isAckRequested;
			return;
		case 2:
			isCompressed = objPC.isCompressed;
			return;
		case 3:
			payloadLocation = objPC.payloadLocation;
			return;
		case 4:
			rewindAttempts = objPC.rewindAttempts;
			return;
		case 5:
			shouldIntegrateAttachments = objPC.shouldIntegrateAttachments;
			return;
		case 6:
			shouldIntegrateBody = objPC.shouldIntegrateBody;
			return;
		case 7:
			shouldParseMetadataFromHeader = objPC.shouldParseMetadataFromHeader;
			return;
		case 8:
			shouldSplitMessage = objPC.shouldSplitMessage;
			return;
		case 9:
			splitCompressionType = objPC.splitCompressionType;
			return;
		case 10:
			syncRespGenInBackend = objPC.syncRespGenInBackend;
			return;
		case 11:
			// Here the list reference is shared with objPC, unlike copyInto, which builds a new
			// ArrayList.
			xpaths = objPC.xpaths;
			return;
		}
		throw new IllegalArgumentException();
	}

	@Override
	public void pcCopyFields(Object objectPC, int[] fieldIndices) {
		AS4 objPC = (AS4) objectPC;
		// Both instances must share one state manager, and that manager must be non-null. Copying
		// between instances managed by different managers is refused.
		if (objPC.pcStateManager != pcStateManager) {
			throw new IllegalArgumentException();
		}
		if (pcStateManager == null) {
			throw new IllegalStateException();
		}
		for (int i = 0; i < fieldIndices.length; i++) {
			pcCopyField(objPC, fieldIndices[i]);
		}
	}

	private static final WSBPUser pcGetdefaultWSUser(AS4 instance) {
		if (instance.pcStateManager == null) {
			return instance.defaultWSUser;
		}
		// When a state manager is present, it is told about the read first, so a lazily fetched
		// field such as defaultWSUser or xpaths can be loaded before the raw field is returned.
		// With no state manager, as for a new or detached instance, the field is read directly.
		instance.pcStateManager.accessingField(pcInheritedFieldCount + 0);
		return instance.defaultWSUser;
	}

	private static final void pcSetdefaultWSUser(AS4 instance,
			WSBPUser newInstance) {
		if (instance.pcStateManager == null) {
			instance.defaultWSUser = newInstance;
			return;
		}
		// With a state manager present, this helper does not assign the field itself. The manager
		// receives the old and new values so it can track the change and set the field.
		instance.pcStateManager.settingObjectField(instance, pcInheritedFieldCount + 0,
				instance.defaultWSUser, newInstance, 0);
	}

	private static final boolean pcGetisAckRequested(AS4 instance) {
		if (instance.pcStateManager == null) {
			return instance.isAckRequested;
		}
		instance.pcStateManager.accessingField(pcInheritedFieldCount + 1);
		return instance.isAckRequested;
	}

	private static final void pcSetisAckRequested(AS4 instance, boolean newInstance) {
		if (instance.pcStateManager == null) {
			instance.isAckRequested = newInstance;
			return;
		}
		instance.pcStateManager.settingBooleanField(instance, pcInheritedFieldCount + 1,
				instance.isAckRequested, newInstance, 0);
	}

	private static final boolean pcGetisCompressed(AS4 instance) {
		if (instance.pcStateManager == null) {
			return instance.isCompressed;
		}
		instance.pcStateManager.accessingField(pcInheritedFieldCount + 2);
		return instance.isCompressed;
	}

	private static final void pcSetisCompressed(AS4 instance, boolean newInstance) {
		if (instance.pcStateManager == null) {
			instance.isCompressed = newInstance;
			return;
		}
		instance.pcStateManager.settingBooleanField(instance, pcInheritedFieldCount + 2,
				instance.isCompressed, newInstance, 0);
	}

	private static final PayloadLocation pcGetpayloadLocation(AS4 instance) {
		if (instance.pcStateManager == null) {
			return instance.payloadLocation;
		}
		instance.pcStateManager.accessingField(pcInheritedFieldCount + 3);
		return instance.payloadLocation;
	}

	private static final void pcSetpayloadLocation(AS4 instance,
			PayloadLocation newInstance) {
		if (instance.pcStateManager == null) {
			instance.payloadLocation = newInstance;
			return;
		}
		instance.pcStateManager.settingObjectField(instance, pcInheritedFieldCount + 3,
				instance.payloadLocation, newInstance, 0);
	}

	private static final int pcGetrewindAttempts(AS4 instance) {
		if (instance.pcStateManager == null) {
			return instance.rewindAttempts;
		}
		instance.pcStateManager.accessingField(pcInheritedFieldCount + 4);
		return instance.rewindAttempts;
	}

	private static final void pcSetrewindAttempts(AS4 instance, int newInstance) {
		if (instance.pcStateManager == null) {
			instance.rewindAttempts = newInstance;
			return;
		}
		instance.pcStateManager.settingIntField(instance, pcInheritedFieldCount + 4,
				instance.rewindAttempts, newInstance, 0);
	}

	private static final boolean pcGetshouldIntegrateAttachments(AS4 instance) {
		if (instance.pcStateManager == null) {
			return instance.shouldIntegrateAttachments;
		}
		instance.pcStateManager.accessingField(pcInheritedFieldCount + 5);
		return instance.shouldIntegrateAttachments;
	}

	private static final void pcSetshouldIntegrateAttachments(AS4 instance,
			boolean newInstance) {
		if (instance.pcStateManager == null) {
			instance.shouldIntegrateAttachments = newInstance;
			return;
		}
		instance.pcStateManager.settingBooleanField(instance, pcInheritedFieldCount + 5,
				instance.shouldIntegrateAttachments, newInstance, 0);
	}

	private static final boolean pcGetshouldIntegrateBody(AS4 instance) {
		if (instance.pcStateManager == null) {
			return instance.shouldIntegrateBody;
		}
		instance.pcStateManager.accessingField(pcInheritedFieldCount + 6);
		return instance.shouldIntegrateBody;
	}

	private static final void pcSetshouldIntegrateBody(AS4 instance, boolean newInstance) {
		if (instance.pcStateManager == null) {
			instance.shouldIntegrateBody = newInstance;
			return;
		}
		instance.pcStateManager.settingBooleanField(instance, pcInheritedFieldCount + 6,
				instance.shouldIntegrateBody, newInstance, 0);
	}

	private static final boolean pcGetshouldParseMetadataFromHeader(AS4 instance) {
		if (instance.pcStateManager == null) {
			return instance.shouldParseMetadataFromHeader;
		}
		instance.pcStateManager.accessingField(pcInheritedFieldCount + 7);
		return instance.shouldParseMetadataFromHeader;
	}

	private static final void pcSetshouldParseMetadataFromHeader(AS4 instance,
			boolean newInstance) {
		if (instance.pcStateManager == null) {
			instance.shouldParseMetadataFromHeader = newInstance;
			return;
		}
		instance.pcStateManager.settingBooleanField(instance, pcInheritedFieldCount + 7,
				instance.shouldParseMetadataFromHeader, newInstance, 0);
	}

	private static final boolean pcGetshouldSplitMessage(AS4 instance) {
		if (instance.pcStateManager == null) {
			return instance.shouldSplitMessage;
		}
		instance.pcStateManager.accessingField(pcInheritedFieldCount + 8);
		return instance.shouldSplitMessage;
	}

	private static final void pcSetshouldSplitMessage(AS4 instance, boolean newInstance) {
		if (instance.pcStateManager == null) {
			instance.shouldSplitMessage = newInstance;
			return;
		}
		instance.pcStateManager.settingBooleanField(instance, pcInheritedFieldCount + 8,
				instance.shouldSplitMessage, newInstance, 0);
	}

	private static final CompressionType pcGetsplitCompressionType(AS4 instance) {
		if (instance.pcStateManager == null) {
			return instance.splitCompressionType;
		}
		instance.pcStateManager.accessingField(pcInheritedFieldCount + 9);
		return instance.splitCompressionType;
	}

	private static final void pcSetsplitCompressionType(AS4 instance,
			CompressionType newInstance) {
		if (instance.pcStateManager == null) {
			instance.splitCompressionType = newInstance;
			return;
		}
		instance.pcStateManager.settingObjectField(instance, pcInheritedFieldCount + 9,
				instance.splitCompressionType, newInstance, 0);
	}

	private static final boolean pcGetsyncRespGenInBackend(AS4 instance) {
		if (instance.pcStateManager == null) {
			return instance.syncRespGenInBackend;
		}
		instance.pcStateManager.accessingField(pcInheritedFieldCount + 10);
		return instance.syncRespGenInBackend;
	}

	private static final void pcSetsyncRespGenInBackend(AS4 instance, boolean newInstance) {
		if (instance.pcStateManager == null) {
			instance.syncRespGenInBackend = newInstance;
			return;
		}
		instance.pcStateManager.settingBooleanField(instance, pcInheritedFieldCount + 10,
				instance.syncRespGenInBackend, newInstance, 0);
	}

	private static final List pcGetxpaths(AS4 instance) {
		if (instance.pcStateManager == null) {
			return instance.xpaths;
		}
		instance.pcStateManager.accessingField(pcInheritedFieldCount + 11);
		return instance.xpaths;
	}

	private static final void pcSetxpaths(AS4 instance, List newInstance) {
		if (instance.pcStateManager == null) {
			instance.xpaths = newInstance;
			return;
		}
		instance.pcStateManager.settingObjectField(instance, pcInheritedFieldCount + 11,
				instance.xpaths, newInstance, 0);
	}

	@Override
	public void readExternal(ObjectInput objectinput) throws IOException,
			ClassNotFoundException {
		// Reads must follow writeExternal exactly, value for value and type for type. Moving,
		// adding or dropping one read or write on either side misaligns every value after it.
		pcReadUnmanaged(objectinput);
		pcSetDetachedState(objectinput.readObject());
		pcReplaceStateManager((StateManager) objectinput.readObject());
		className = (String) objectinput.readObject();
		enabled = objectinput.readBoolean();
		exchangePoint = (ExchangePoint) objectinput.readObject();
		id = (String) objectinput.readObject();
		integration = objectinput.readBoolean();
		integrationDeliveries = (List) objectinput.readObject();
		if (pcStateManager != null) {
			pcStateManager.proxyDetachedDeserialized(5);
		}
		jpaId = objectinput.readLong();
		jpaVersion = objectinput.readInt();
		messageSecurity = (MessageSecurity) objectinput.readObject();
		metadataNames = (Set) objectinput.readObject();
		if (pcStateManager != null) {
			pcStateManager.proxyDetachedDeserialized(9);
		}
		name = (String) objectinput.readObject();
		party = (Party) objectinput.readObject();
		reliableMessaging = (ReliableMessaging) objectinput.readObject();
		type = (String) objectinput.readObject();
		version = (String) objectinput.readObject();
		collaborationAgreement = (Cpa) objectinput.readObject();
		syncReplyMode = (String) objectinput.readObject();
		// AS4's own fields start here, in the same alphabetical order as pcFieldNames and
		// writeExternal.
		defaultWSUser = (WSBPUser) objectinput.readObject();
		isAckRequested = objectinput.readBoolean();
		isCompressed = objectinput.readBoolean();
		payloadLocation = (PayloadLocation) objectinput.readObject();
		rewindAttempts = objectinput.readInt();
		shouldIntegrateAttachments = objectinput.readBoolean();
		shouldIntegrateBody = objectinput.readBoolean();
		shouldParseMetadataFromHeader = objectinput.readBoolean();
		shouldSplitMessage = objectinput.readBoolean();
		splitCompressionType = (CompressionType) objectinput.readObject();
		if (pcStateManager != null) {
			pcStateManager.proxyDetachedDeserialized(26);
		}
		syncRespGenInBackend = objectinput.readBoolean();
		xpaths = (List) objectinput.readObject();
		if (pcStateManager != null) {
			pcStateManager.proxyDetachedDeserialized(28);
		}
	}

	@Override
	protected void pcReadUnmanaged(ObjectInput objectinput)
			throws IOException, ClassNotFoundException {
		super.pcReadUnmanaged(objectinput);
	}

	@Override
	public void writeExternal(ObjectOutput objectoutput) throws IOException {
		pcWriteUnmanaged(objectoutput);
		// If the state manager writes the detached form itself and returns true, nothing else is
		// written. With no state manager, the detached state and then a null in place of the state
		// manager are written, which match the first two reads in readExternal.
		if (pcStateManager != null) {
			if (pcStateManager.writeDetached(objectoutput)) {
				return;
			}
		} else {
			objectoutput.writeObject(pcGetDetachedState());
			objectoutput.writeObject(null);
		}

		// Ebxml's fields come first, then AS4's own fields in pcFieldNames order. readExternal
		// expects this same sequence.
		objectoutput.writeObject(className);

		objectoutput.writeBoolean(enabled);

		objectoutput.writeObject(exchangePoint);

		objectoutput.writeObject(id);

		objectoutput.writeBoolean(integration);

		objectoutput.writeObject(integrationDeliveries);

		objectoutput.writeLong(jpaId);

		objectoutput.writeInt(jpaVersion);

		objectoutput.writeObject(messageSecurity);

		objectoutput.writeObject(metadataNames);

		objectoutput.writeObject(name);

		objectoutput.writeObject(party);

		objectoutput.writeObject(reliableMessaging);

		objectoutput.writeObject(type);

		objectoutput.writeObject(version);

		objectoutput.writeObject(collaborationAgreement);

		objectoutput.writeObject(syncReplyMode);

		objectoutput.writeObject(defaultWSUser);

		objectoutput.writeBoolean(isAckRequested);

		objectoutput.writeBoolean(isCompressed);

		objectoutput.writeObject(payloadLocation);

		objectoutput.writeInt(rewindAttempts);

		objectoutput.writeBoolean(shouldIntegrateAttachments);

		objectoutput.writeBoolean(shouldIntegrateBody);

		objectoutput.writeBoolean(shouldParseMetadataFromHeader);

		objectoutput.writeBoolean(shouldSplitMessage);

		objectoutput.writeObject(splitCompressionType);

		objectoutput.writeBoolean(syncRespGenInBackend);

		objectoutput.writeObject(xpaths);
	}

	@Override
	protected void pcWriteUnmanaged(ObjectOutput objectoutput)
			throws IOException {
		super.pcWriteUnmanaged(objectoutput);
	}
}
