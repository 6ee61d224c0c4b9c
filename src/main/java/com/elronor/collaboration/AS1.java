/*
 * AS1 is a persistent protocol entity that adds one stored field, returnEmail, to what Ediint
 * holds, and looks up an AS1 by destination email address. getInstance first scans the local
 * party's AS1 records for an exchange point URL whose name and domain match the address, then
 * falls back to a query on returnEmail. The field is only touched through pcGetreturnEmail and
 * pcSetreturnEmail, which go through the OpenJPA StateManager when one is attached. The pc field
 * methods subtract the inherited field count to find this class's fields and pass lower indices to
 * Ediint. Externalizable writes and reads all fields in one fixed order.
 */
package com.elronor.collaboration;

import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.pop.PopExchangePoint;
import com.elronor.collaboration.transport.smtp.SmtpExchangePoint;
import com.elronor.collaboration.transport.smtp.SmtpServerExchangePoint;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.TypedQuery;

import org.apache.log4j.Logger;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;

/**
 * EDIINT AS1 protocol, exchanged over e-mail transports.
 */
@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public class AS1 extends com.elronor.collaboration.Ediint implements PersistenceCapable, Externalizable
{
    private static final Logger logger = Logger.getLogger(AS1.class);

    /**
     * Transport types this protocol accepts for its exchange point, returned by
     * getValidExchangePointTypes; it is filled once in the static block below and shared by every
     * instance.
     */
    private static final Set<String> validExchangePointTypes = new HashSet<String>();
    static
    {
        validExchangePointTypes.add(PopExchangePoint.TRANSPORT_TYPE);
        validExchangePointTypes.add(SmtpExchangePoint.TRANSPORT_TYPE);
        validExchangePointTypes.add(SmtpServerExchangePoint.TRANSPORT_TYPE);
    }

    /**
     * Each new instance gets this version from the constructor, including instances made by copy
     * and pcNewInstance.
     */
    public static final String PROTOCOL_VERSION = "1.0";

    /**
     * Property name given to the legacy query in getInstanceReturnTo, so it has to match the field
     * name returnEmail.
     */
    protected static final String RETURN_EMAIL = "returnEmail";

    /**
     * The single persistent field added here; in the pc methods it is relative index 0, i.e.
     * absolute index pcInheritedFieldCount.
     */
    @Column(name = "ReturnEmail")
    private String returnEmail;

    /**
     * Gets the instance of this class based on the given email address and Party
     * The emailAddress parameter passed in should be a valid email address of
     * the form [mailto:][emailName@]domainName.
     *
     * @param toEmailAddress
     * @param localParty
     * @return a AS1 protocol adapter.
     */
    public static AS1 getInstance(String toEmailAddress, Party localParty)
    {
        // Checked before startsWith, which would otherwise throw NullPointerException.
        if (toEmailAddress == null)
        {
            throw new IllegalArgumentException ("toEmailAddress cannot be null.");
        }

        AS1 as1 = null;

        // Drops everything up to and including the first colon, so "mailto:name@domain" becomes
        // "name@domain"; an address without the prefix is left unchanged.
        if (toEmailAddress.startsWith("mailto:"))
            toEmailAddress = toEmailAddress.substring(toEmailAddress.indexOf(":") + 1, toEmailAddress.length());

        // An exchange point match takes priority and the returnEmail lookup runs only when none is
        // found, so both lookups can fail and null reaches the caller.
        as1 = getInstanceTo(toEmailAddress, localParty);

        if (as1 == null)
            as1 = getInstanceReturnTo(toEmailAddress);

        // Careful, might be null.
        return as1;
    }

    /**
     * Gets the instance of this class based on the given email address and Party
     *
     * @param toEmailAddress
     * @param localParty
     * @return AS1 protocol adapter.
     */
    private static AS1 getInstanceTo(String toEmailAddress, Party localParty)
    {
        EntityManager em = PersistenceUtil.currentEntityManager();
        // The query is bound to the local party; its results are the candidates scanned against
        // the split address below.
        TypedQuery<AS1> query = em.createNamedQuery("AS1BP.findPartnerDeliveryExchangePointByLocalParty", AS1.class);
        query.setParameter("localParty", localParty);

        String emailName;
        String domainName;
        // The split happens at the first '@'. Without one, the whole address becomes the name and
        // the domain is empty, so it can only match a URL with nothing after its '@'.
        if(toEmailAddress.contains("@"))
        {
        	emailName = toEmailAddress.substring(0, toEmailAddress.indexOf("@"));
        	domainName = toEmailAddress.substring(toEmailAddress.indexOf("@") + 1);
        }
        else
        {
        	emailName = toEmailAddress;
        	domainName = "";
            logger.info("emailAddress missing '@', [" + toEmailAddress + "]");
        }

        List<AS1> as1Objects = query.getResultList();
        String lastImproperURLFound = null;
        for (AS1 as1 : as1Objects)
        {
            // Records with no exchange point or no URL are skipped and never counted as improper.
            if (as1.getExchangePoint() == null) continue;
            String url = as1.getExchangePoint().getUrl();
            if(url == null)
            {
                continue;
            }
            // The URL must read scheme:name@domain with the colon before the '@'. For
            // "mailto:a@b", nameIdx is 6 and domainIdx is 8, giving name "a" and domain "b". The
            // name is compared case-sensitively and the domain ignoring case, and the first match
            // in result order is returned.
            int nameIdx = url.indexOf(":");
            int domainIdx = url.indexOf("@");
            if (nameIdx > 0 && domainIdx > nameIdx)
            {
            	if(emailName.equals(url.substring(nameIdx + 1, domainIdx)) &&
            			domainName.equalsIgnoreCase(url.substring(domainIdx + 1)))
            	{
            		return as1;
            	}
            }
            else
            {
            	// Only the most recent improper URL is kept, so the log shows one example however
            	// many records failed the format check.
            	lastImproperURLFound = url;
            }
        }

        if(lastImproperURLFound != null)
        	logger.info("find AS1 exchangePoint match via emailAddress (" + toEmailAddress +
        		") failed; perhaps because at least one is missing '@' or otherwise improper. example[" +
        		lastImproperURLFound + "]");

        return null;
    }

    private static AS1 getInstanceReturnTo(String returnEmailAddress)
    {
        LegacyQuery query =
            PersistenceUtil.createLegacyQuery(PersistenceUtil.currentEntityManager(),
                                              AS1.class);

        // Restricts the fallback to AS1 records that have a party and whose returnEmail equals the
        // stripped address exactly, with no case folding.
        query.appendIsNotNull("party");
        query.appendAnd();
        query.appendEQ(RETURN_EMAIL, returnEmailAddress);
        return (AS1) query.findOnly();
    }

    /**
     * Constructor
     */
    public AS1()
    {
        super();
        setVersion(PROTOCOL_VERSION);
    }

    /**
     * Gets the type used when creating an instance of this class
     *
     * @return String
     */
    protected String getDefaultProtocolType()
    {
        return "AS1";
    }

    /**
     * Performs a deep copy of the instance
     *
     * @return Object
     *
     */
    public Object copy()
    {
        // A fresh AS1, which already carries PROTOCOL_VERSION, is filled by copyInto;
        // super.copyInto copies the inherited state and this class adds returnEmail.
        Object theCopy = new AS1();
        copyInto(theCopy);
        return theCopy;
    }

    /**
     * Performs a deep copy of the instance into the given object
     *
     * @param destination the object to fill with this objects values
     */
    public void copyInto(Object destination)
    {
        // A null destination is ignored. A destination that is not an AS1 fails on the cast, but
        // only after super.copyInto has already written to it.
        if (destination == null)
        {
            return;
        }

        super.copyInto(destination);
        AS1 theCopy = (AS1) destination;

        // Goes through the accessors, so a state manager on either instance sees the read and the
        // write.
        pcSetreturnEmail(theCopy, pcGetreturnEmail(this));
    }

    /**
     * Gets the return email
     *
     * @return String
     */
    public String getReturnEmail()
    {
        return pcGetreturnEmail(this);
    }

    /**
     * Sets the return email
     *
     * @param returnEmail the return email
     */
    public void setReturnEmail(String returnEmail)
    {
        // With a state manager attached, the value is passed to settingStringField rather than
        // assigned directly, so the change can be tracked.
        pcSetreturnEmail(this, returnEmail);
    }

    /**
     * Gets the valid exchange point types for this protocol type.
     *
     * @return a Set object of String types.
     */
    protected Set getValidExchangePointTypes()
    {
        return validExchangePointTypes;
    }

    /**
     * Gets the default setting for whether this type of protocol is routed
     * to multiple Parties or just a single.
     *
     * @return boolean true if routed to multiple, otherwise false.
     */
    public boolean isDefaultRouted()
    {
        return true;
    }

    /**
     * Support for trace facility
     *
     * @return String
     */
    public String toString()
    {
        StringBuilder sb = new StringBuilder(super.toString());

        if (pcGetreturnEmail(this) != null)
            sb.append(", returnEmail=").append(pcGetreturnEmail(this));

        return sb.toString();
    }

    // OpenJPA enhancement: persistent field metadata and state manager plumbing.
    private static int pcInheritedFieldCount;
    private static String[] pcFieldNames;
    private static Class[] pcFieldTypes;
    private static byte[] pcFieldFlags;
    private static Class pcPCSuperclass;
    protected transient boolean pcVersionInit;

    static Class ediintClass;
    static Class stringClass;
    static Class as1Class;

    static
    {
        // Number of fields managed by Ediint and its ancestors; any absolute index below it
        // belongs to a superclass.
        pcInheritedFieldCount = Ediint.pcGetManagedFieldCount();
        // Class objects are resolved once and cached in static fields; loadClass turns a missing
        // class into NoClassDefFoundError, which fails class initialization.
        pcPCSuperclass = ediintClass != null
            ? ediintClass
            : (ediintClass = loadClass("com.elronor.collaboration.Ediint"));
        pcFieldNames = new String[] {
            "returnEmail"
        };
        pcFieldTypes = new Class[] {
            stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String"))
        };
        pcFieldFlags = new byte[] {
            26
        };
        // Registers this class's field metadata and a prototype instance with PCRegistry under the
        // alias "AS1"; building the prototype runs the constructor during class initialization.
        PCRegistry.register(as1Class != null
                ? as1Class
                : (as1Class = loadClass("com.elronor.collaboration.AS1")),
            pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "AS1", new AS1());
    }

    public int pcGetEnhancementContractVersion()
    {
        return 2;
    }

    static Class loadClass(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch(ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    protected void pcClearFields()
    {
        super.pcClearFields();
        returnEmail = null;
    }

    /**
     * The new instance gets the state manager before its key fields are copied from objectId.
     */
    public PersistenceCapable pcNewInstance(StateManager stateManager, Object objectId, boolean clearFields)
    {
        AS1 instance = new AS1();
        if(clearFields)
            instance.pcClearFields();
        instance.pcStateManager = stateManager;
        instance.pcCopyKeyFieldsFromObjectId(objectId);
        return instance;
    }

    public PersistenceCapable pcNewInstance(StateManager stateManager, boolean clearFields)
    {
        AS1 instance = new AS1();
        if(clearFields)
            instance.pcClearFields();
        instance.pcStateManager = stateManager;
        return instance;
    }

    /**
     * Ediint's count plus the one field declared here.
     */
    protected static int pcGetManagedFieldCount()
    {
        return 1 + Ediint.pcGetManagedFieldCount();
    }

    public void pcReplaceField(int fieldIndex)
    {
        // For example, if Ediint manages 16 fields, index 16 is returnEmail, index 5 goes to
        // Ediint, and index 17 throws IllegalArgumentException.
        int relativeIndex = fieldIndex - pcInheritedFieldCount;
        if(relativeIndex < 0)
        {
            super.pcReplaceField(fieldIndex);
            return;
        }
        switch(relativeIndex)
        {
        case 0:
            // Takes the value supplied by the state manager and assigns it directly, without going
            // through pcSetreturnEmail.
            returnEmail = pcStateManager.replaceStringField(this, fieldIndex);
            return;

        default:
            throw new IllegalArgumentException();
        }
    }

    public void pcReplaceFields(int[] fieldIndices)
    {
        for(int i = 0; i < fieldIndices.length; i++)
            pcReplaceField(fieldIndices[i]);
    }

    public void pcProvideField(int fieldIndex)
    {
        int relativeIndex = fieldIndex - pcInheritedFieldCount;
        if(relativeIndex < 0)
        {
            super.pcProvideField(fieldIndex);
            return;
        }
        switch(relativeIndex)
        {
        case 0:
            // Hands the current value to the state manager under its absolute index.
            pcStateManager.providedStringField(this, fieldIndex, returnEmail);
            return;

        default:
            throw new IllegalArgumentException();
        }
    }

    public void pcProvideFields(int[] fieldIndices)
    {
        for(int i = 0; i < fieldIndices.length; i++)
            pcProvideField(fieldIndices[i]);
    }

    protected void pcCopyField(AS1 source, int fieldIndex)
    {
        int relativeIndex = fieldIndex - pcInheritedFieldCount;
        if(relativeIndex < 0)
        {
            super.pcCopyField(source, fieldIndex);
            return;
        }
        switch(relativeIndex)
        {
        case 0:
            // A plain field copy; pcCopyFields has already checked that both instances share one
            // state manager.
            returnEmail = source.returnEmail;
            return;

        default:
            throw new IllegalArgumentException();
        }
    }

    public void pcCopyFields(Object other, int[] fieldIndices)
    {
        AS1 source = (AS1) other;
        // The source must share this instance's state manager, and that manager must not be null;
        // otherwise nothing is copied.
        if(source.pcStateManager != pcStateManager)
            throw new IllegalArgumentException();
        if(pcStateManager == null)
            throw new IllegalStateException();
        for(int i = 0; i < fieldIndices.length; i++)
            pcCopyField(source, fieldIndices[i]);
    }

    private static final String pcGetreturnEmail(AS1 instance)
    {
        // With no state manager the field is read directly. Otherwise accessingField reports the
        // read by absolute index first.
        if(instance.pcStateManager == null)
            return instance.returnEmail;
        instance.pcStateManager.accessingField(pcInheritedFieldCount + 0);
        return instance.returnEmail;
    }

    private static final void pcSetreturnEmail(AS1 instance, String value)
    {
        // The manager receives both the old and the new value and is responsible for assigning the
        // field.
        if(instance.pcStateManager == null)
            instance.returnEmail = value;
        else
            instance.pcStateManager.settingStringField(instance, pcInheritedFieldCount + 0, instance.returnEmail, value, 0);
    }

    /**
     * The order of reads must mirror writeExternal exactly: unmanaged data, detached state, state
     * manager, the inherited fields, then returnEmail. proxyDetachedDeserialized is called with
     * fixed absolute indices right after certain fields are read.
     */
    public void readExternal(ObjectInput in)
        throws IOException, ClassNotFoundException
    {
        pcReadUnmanaged(in);
        pcSetDetachedState(in.readObject());
        pcReplaceStateManager((StateManager) in.readObject());
        this.className = (String) in.readObject();
        this.enabled = in.readBoolean();
        this.exchangePoint = (ExchangePoint) in.readObject();
        this.id = (String) in.readObject();
        this.integration = in.readBoolean();
        this.integrationDeliveries = (List) in.readObject();
        if(pcStateManager != null)
            pcStateManager.proxyDetachedDeserialized(5);
        this.jpaId = in.readLong();
        this.jpaVersion = in.readInt();
        this.messageSecurity = (MessageSecurity) in.readObject();
        this.metadataNames = (Set) in.readObject();
        if(pcStateManager != null)
            pcStateManager.proxyDetachedDeserialized(9);
        this.name = (String) in.readObject();
        this.party = (Party) in.readObject();
        this.reliableMessaging = (ReliableMessaging) in.readObject();
        this.type = (String) in.readObject();
        this.version = (String) in.readObject();
        this.compressionType = (CompressionType) in.readObject();
        if(pcStateManager != null)
            pcStateManager.proxyDetachedDeserialized(15);
        this.isAckRequested = in.readBoolean();
        this.isCompressed = in.readBoolean();
        this.returnEmail = (String) in.readObject();
    }

    protected void pcReadUnmanaged(ObjectInput in)
        throws IOException, ClassNotFoundException
    {
        super.pcReadUnmanaged(in);
    }

    public void writeExternal(ObjectOutput out)
        throws IOException
    {
        pcWriteUnmanaged(out);
        if(pcStateManager != null)
        {
            // When writeDetached returns true it has written the object itself, so nothing more is
            // written here.
            if(pcStateManager.writeDetached(out))
                return;
        } else
        {
            // With no state manager, the detached state and a null take the place of the two
            // objects that readExternal reads before the fields.
            out.writeObject(pcGetDetachedState());
            out.writeObject(null);
        }
        out.writeObject(this.className);
        out.writeBoolean(this.enabled);
        out.writeObject(this.exchangePoint);
        out.writeObject(this.id);
        out.writeBoolean(this.integration);
        out.writeObject(this.integrationDeliveries);
        out.writeLong(this.jpaId);
        out.writeInt(this.jpaVersion);
        out.writeObject(this.messageSecurity);
        out.writeObject(this.metadataNames);
        out.writeObject(this.name);
        out.writeObject(this.party);
        out.writeObject(this.reliableMessaging);
        out.writeObject(this.type);
        out.writeObject(this.version);
        out.writeObject(this.compressionType);
        out.writeBoolean(this.isAckRequested);
        out.writeBoolean(this.isCompressed);
        // Written last to match the final read in readExternal; a new field must go at the same
        // position in both methods.
        out.writeObject(this.returnEmail);
    }

    protected void pcWriteUnmanaged(ObjectOutput out)
        throws IOException
    {
        super.pcWriteUnmanaged(out);
    }
}
