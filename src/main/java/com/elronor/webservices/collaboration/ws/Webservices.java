/*
 * Stores the web-service settings of a business protocol as an OpenJPA entity: handler config file
 * names, payload location, SOAP action and version, WSDL paths, integration flags, header-metadata
 * XPaths and a default user. The public getters and setters never read or write the fields
 * directly; they go through private static pcGet/pcSet accessors, which touch the field directly
 * when no StateManager is attached and otherwise report the access or change to the state manager
 * first. The state manager addresses each field by an absolute index, pcInheritedFieldCount plus
 * the field's position in pcFieldNames, and pcReplaceField, pcProvideField, pcCopyField and the
 * accessors all use those same positions. A static block registers the class with PCRegistry once
 * the static arrays exist. readExternal and writeExternal move the inherited fields and then these
 * fourteen in one fixed order, and copyInto/copy build a copy whose xpath list is not shared.
 */
package com.elronor.webservices.collaboration.ws;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.BusinessProtocol;
import com.elronor.collaboration.MessageSecurity;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.ReliableMessaging;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.http.HttpExchangePoint;
import com.elronor.collaboration.transport.http.HttpServerExchangePoint;
import com.elronor.collaboration.transport.http.HttpsExchangePoint;
import com.elronor.collaboration.transport.http.HttpsServerExchangePoint;
import com.elronor.collaboration.transport.http.SynchronousExchangePoint;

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
import org.apache.openjpa.persistence.jdbc.OrderColumn;

/**
 * Persisted with JOINED inheritance, so these columns live in their own Webservices table whose
 * OID column is both primary key and join key to the BusinessProtocol row; the parent's columns
 * come from the superclass mapping.
 */
@Entity
@Table(name = "Webservices")
@PrimaryKeyJoinColumn(name = "OID")
@Inheritance(strategy = InheritanceType.JOINED)
public class Webservices
    extends BusinessProtocol
    implements IBPWithDefaultUser, PersistenceCapable, Externalizable
{

    /**
     * Field initializers have already run when this body executes, so a new instance starts with
     * the declared defaults plus protocol version "1.0" and a fresh WebservicesMessageSecurity set
     * on the superclass; copy() and the PCRegistry template in the static block both go through
     * this constructor.
     */
    public Webservices()
    {
        super.setVersion("1.0");
        super.setMessageSecurity(new WebservicesMessageSecurity());
    }

    public String getWsddSendConfigFile()
    {
        return pcGetwsddSendConfigFile(this);
    }

    public void setWsddSendConfigFile(String filename)
    {
        pcSetwsddSendConfigFile(this, filename);
    }

    public PayloadLocation getPayloadLocation()
    {
        return pcGetpayloadLocation(this);
    }

    public void setPayloadLocation(PayloadLocation location)
    {
        pcSetpayloadLocation(this, location);
    }

    public String getSoapAction()
    {
        return pcGetsoapAction(this);
    }

    public void setSoapAction(String soapAction)
    {
        pcSetsoapAction(this, soapAction);
    }

    public String getWsddReceiveConfigFile()
    {
        return pcGetwsddReceiveConfigFile(this);
    }

    public void setWsddReceiveConfigFile(String filename)
    {
        pcSetwsddReceiveConfigFile(this, filename);
    }
    
    /**
     * Returns null both when no file was ever set and when a blank value was passed to
     * setWsdlFile.
     */
    public String getWsdlFile()
    {
        return pcGetwsdlFile(this);
    }

	/**
	 * Null, empty or blank input is stored as null rather than kept as given, so callers can test
	 * for a missing WSDL with a single null check; for example "   " ends up as null.
	 */
	public void setWsdlFile(String wsdlFile)
    {
        if (StringUtil.isNullEmptyOrBlank(wsdlFile))
        {
            pcSetwsdlFile(this, null);
            return;
        }
        
		pcSetwsdlFile(this, wsdlFile);
    }

	public String getWsdl2File()
    {
        return pcGetwsdl2File(this);
    }

	/**
	 * Same normalisation as setWsdlFile: a blank or empty wsdl2File is stored as null, any other
	 * value is stored unchanged.
	 */
	public void setWsdl2File(String wsdl2File)
    {	
		if (StringUtil.isNullEmptyOrBlank(wsdl2File))
		{
		    pcSetwsdl2File(this, null);
		    return;
		}
		
		pcSetwsdl2File(this, wsdl2File);
    }

	/**
     * @return the shouldIntegrateBody
     */
    public boolean shouldIntegrateBody()
    {
        return pcGetshouldIntegrateBody(this);
    }

    /**
     * @param shouldIntegrateBody
     *            the shouldIntegrateBody to set
     */
    public void setShouldIntegrateBody(boolean shouldIntegrateBody)
    {
        pcSetshouldIntegrateBody(this, shouldIntegrateBody);
    }
    
    /**
     * Defaults to true through the field initializer, but an instance built by pcNewInstance with
     * clear set starts at false until the state manager loads the stored value.
     */
    public boolean shouldIntegrateAttachments()
    {
        return pcGetshouldIntegrateAttachments(this);
    }
    
    public void setShouldIntegrateAttachments(boolean shouldIntegrateAttachments)
    {
        pcSetshouldIntegrateAttachments(this, shouldIntegrateAttachments);
    }
    
    /**
     * Defaults to false; it decides nothing itself, it only exposes the stored flag alongside the
     * xpaths list.
     */
    public boolean shouldParseMetadataFromHeader()
    {
        return pcGetshouldParseMetadataFromHeader(this);
    }

    public void setShouldParseMetadataFromHeader(boolean shouldParseMetadataFromHeader)
    {
        pcSetshouldParseMetadataFromHeader(this, shouldParseMetadataFromHeader);
    }
    
    /**
     * Adds the given xpath to the collection
     * @param newXpath the xpath to add
     */
    public void addHeaderMetadataXPath(String newXpath)
    {
        // The contains check keeps the list free of duplicates, so adding "a" twice leaves one
        // entry; order of first insertion is kept, which matters because the column is persisted
        // with an order column.
        if(!(pcGetxpaths(this).contains(newXpath)))
        {
            pcGetxpaths(this).add(newXpath);
        }	
    }
    
    /**
     * Removes the given xpath entry from the collection
     * @param xpath the xpath to remove
     */
    public void removeHeaderMetadataXPath(String xpath)
    {
        // Removes the first matching entry only; since addHeaderMetadataXPath never inserts
        // duplicates, that is normally the only one.
        pcGetxpaths(this).remove(xpath);
    }
    
    /**
     * Returns the entity's own list, not a copy, so changes made through it change the persisted
     * xpaths directly.
     */
    public List<String> getHeaderMetadataXPaths()
    {
        return pcGetxpaths(this);
    }
 
    /**
     * Sets the list of xpaths that parsing will try to use to parse on processing
     * @param xpaths the xpaths to set
     */
    public void setHeaderMetadataXPaths(List<String> xpaths)
    {
    	// Installs a fresh list first and then re-adds each entry through addHeaderMetadataXPath,
    	// so duplicates in the input are dropped: ["a","b","a"] is stored as ["a","b"]; the
    	// caller's list itself is never kept.
    	pcSetxpaths(this, new ArrayList<String>());
    	for(String xpath : xpaths)
    	{
    		this.addHeaderMetadataXPath(xpath);
    	}
    }
    
    /**
     * Backed by a field with no initializer, so it is false until set.
     */
    public boolean isSyncRespGenInBackend()
    {
        return pcGetsyncRespGenInBackend(this);
    }

    public void setSyncRespGenInBackend(boolean syncRespGenInBackend)
    {
        pcSetsyncRespGenInBackend(this, syncRespGenInBackend);
    }

    /**
     * Defaults to 1 through the field initializer; pcClearFields resets it to 0 before
     * state-manager loading.
     */
    public int getIncompleteSequenceBehavior()
    {
        return pcGetincompleteSequenceBehavior(this);
    }

    public void setIncompleteSequenceBehavior(int incompleteSequenceBehavior)
    {
        pcSetincompleteSequenceBehavior(this, incompleteSequenceBehavior);
    }

    public void setSoapVersion(String soapVersion)
    {
        pcSetsoapVersion(this, soapVersion);
    }
    
    public String getSoapVersion()
    {
        return pcGetsoapVersion(this);
    }
    
    /**
     * Protocol type string this subclass reports to BusinessProtocol.
     */
    protected String getDefaultProtocolType()
    {
        return "webservices";
    }

    /**
     * A non-null argument is stored as is; a null argument does not simply clear the user but
     * re-derives a default from the owners of this protocol's exchange point.
     */
    public void setDefaultWsbpUser(WSBPUser newDefault)
    {
        if(newDefault != null)
        {
            pcSetdefaultWSUser(this, newDefault);
        }
        else
        {
            // Looks up the owning users by the exchange point's id string, so an exchange point
            // must already be assigned before this branch runs.
            List<WSBPUser> owners = WebservicesMessageSecurityManager.getOwnerWSBPUsersForExchangePoint(getExchangePoint().getIdAsString());
            // Keeps the current default when it is still among the owners; otherwise picks the
            // first owner, or null if there are none. Example: owners [A, B] with current default
            // B keeps B, with current default C switches to A, and with no owners becomes null.
            if (!owners.contains(pcGetdefaultWSUser(this)))
            {
                if(owners.isEmpty())
                    pcSetdefaultWSUser(this, null);
                else
                    pcSetdefaultWSUser(this, owners.iterator().next());
            }
        }
    }

    public WSBPUser getDefaultWsbpUser()
    {
        return pcGetdefaultWSUser(this);
    }

    /**
     * True exactly when a default user is stored, regardless of whether it is still among the
     * exchange point owners.
     */
    public boolean hasDefaultWsbpUser()
    {
        return pcGetdefaultWSUser(this) != null;
    }

    /**
     * Compares by the user's object id string; with no default user this returns false, and a null
     * userId also gives false because equals is called on the stored id.
     */
    public boolean isDefaultWsbpUser(String userId)
    {
        return (pcGetdefaultWSUser(this) != null && pcGetdefaultWSUser(this).getObjectIdAsString().equals(userId));
    }

    /**
     * A null target is ignored; any other target must be a Webservices, since the cast fails
     * otherwise, and the superclass fields are copied before this class's.
     */
    public void copyInto(Object obj)
    {
        if(obj == null)
        {
            return;
        }
        else
        {
            // Copies the inherited BusinessProtocol state first so the subclass values below are
            // written on top of a consistent base.
            super.copyInto(obj);
            Webservices user = (Webservices)obj;
            pcSetwsddSendConfigFile(user, pcGetwsddSendConfigFile(this));
            pcSetpayloadLocation(user, pcGetpayloadLocation(this));
            pcSetsoapAction(user, pcGetsoapAction(this));
            pcSetwsddReceiveConfigFile(user, pcGetwsddReceiveConfigFile(this));
            pcSetshouldIntegrateBody(user, pcGetshouldIntegrateBody(this));
            pcSetshouldIntegrateAttachments(user, pcGetshouldIntegrateAttachments(this));
            pcSetshouldParseMetadataFromHeader(user, pcGetshouldParseMetadataFromHeader(this));
            // The xpaths list is copied into a new ArrayList so the two objects do not share one
            // list; when this side's list is null the target keeps whatever list it already had.
            if(pcGetxpaths(this) != null)
                pcSetxpaths(user, new ArrayList<String>(pcGetxpaths(this)));
            pcSetsyncRespGenInBackend(user, pcGetsyncRespGenInBackend(this));
            pcSetwsdlFile(user, pcGetwsdlFile(this));
            pcSetwsdl2File(user, pcGetwsdl2File(this));
            pcSetincompleteSequenceBehavior(user, pcGetincompleteSequenceBehavior(this));
            pcSetsoapVersion(user, pcGetsoapVersion(this));
            // The default user is copied by reference, so both objects point to the same WSBPUser
            // instance.
            pcSetdefaultWSUser(user, pcGetdefaultWSUser(this));
            return;
        }
    }

    /**
     * Starts from a constructed instance, so version and message security are set by the
     * constructor before copyInto overwrites them with this object's values.
     */
    public Object copy()
    {
        Object user = new Webservices();
        copyInto(user);
        return user;
    }

    /**
     * Returns the shared static set filled in the static block: the HTTP, HTTP server,
     * synchronous, HTTPS and HTTPS server transport types.
     */
    protected Set getValidExchangePointTypes()
    {
        return validExchangePointTypes;
    }

    /**
     * Always reports this protocol as routed by default.
     */
    public boolean isDefaultRouted()
    {
        return true;
    }

    /**
     * Lists the superclass text plus most of this class's settings; the xpaths list, the default
     * user, incompleteSequenceBehavior and shouldParseMetadataFromHeader are not included.
     */
    public String toString()
    {
        return (new StringBuilder()).append(super.toString()).append(", wsddSendConfigFile=")
            .append(pcGetwsddSendConfigFile(this)).append(", payloadLocation=")
            .append(pcGetpayloadLocation(this)).append(", soapAction=").append(pcGetsoapAction(this))
            .append(", wsddReceiveConfigFile=").append(pcGetwsddReceiveConfigFile(this))
            .append(", shouldIntegrateBody=").append(pcGetshouldIntegrateBody(this))
            .append(", shouldIntegrateAttachments=").append(pcGetshouldIntegrateAttachments(this))
            .append(", syncRespGenInBackend=").append(pcGetsyncRespGenInBackend(this))
            .append(", wsdlFile=").append(pcGetwsdlFile(this))
            .append(", wsdl2File=").append(pcGetwsdl2File(this))
            .append(", soapVersion=").append(pcGetsoapVersion(this)).toString();
    }

    /**
     * The field initializers below repeat these literal values instead of referring to the
     * constants, so changing a constant does not change the defaults of new instances.
     */
    public static final String PROTOCOL_VERSION = "1.0";
    public static final String DEFAULT_SEND_HANDLER_CONFIG = "axis2.xml";
    public static final String DEFAULT_RECEIVE_HANDLER_CONFIG = "axis2.xml";
    public static final String DEFAULT_INTEGRATION_SEND_HANDLER_CONFIG = "axis2Integration.xml";
    public static final String DEFAULT_INTEGRATION_RECEIVE_HANDLER_CONFIG = "axis2Integration.xml";
    public static final String DEFAULT_SOAP_ACTION = "handleMessage";
    /**
     * Must be declared before the static block, because static initializers run in textual order
     * and the block adds to this set.
     */
    private static final Set<String> validExchangePointTypes = new HashSet();

    /**
     * Defaults below apply to objects created with new; instances created by pcNewInstance with
     * clear set lose them in pcClearFields.
     */
    @Column(name = "WsddSendConfigFile")
    private String wsddSendConfigFile = "axis2.xml";
    @Column(name = "PayloadLocation")
    @Enumerated(value = EnumType.STRING)
    private PayloadLocation payloadLocation = PayloadLocation.SOAPBODY;
    @Column(name = "SoapAction")
    private String soapAction = "handleMessage";
    @Column(name = "SoapVersion")
    private String soapVersion = "1.1";
    @Column(name = "WsddReceiveConfigFile")
    private String wsddReceiveConfigFile = "axis2.xml";
    @Column(name = "ShouldIntegrateBody")
    private boolean shouldIntegrateBody = true;
    @Column(name = "ShouldIntegrateAttachments")
    private boolean shouldIntegrateAttachments = true;
    @Column(name = "ShouldParseMetadataFromHeader")
    private boolean shouldParseMetadataFromHeader = false;
    
    @Column(name = "SyncRespGenInBackend")
    private boolean syncRespGenInBackend;
    /**
     * Int column defaulting to 1 for new objects.
     */
    @Column(name = "IncompleteSequenceBehavior")
    private int incompleteSequenceBehavior = 1;
    @Column(name = "WsdlFile")
    private String wsdlFile;
    @Column(name = "Wsdl2File")
    private String wsdl2File;
    /**
     * Persisting this entity also persists a new default user through the PERSIST cascade; the
     * user is loaded lazily, so reads go through pcGetdefaultWSUser to let the state manager load
     * it.
     */
    @OneToOne(cascade = CascadeType.PERSIST, fetch = FetchType.LAZY)
    @JoinColumn(name = "WSBPUserOID")
    private WSBPUser defaultWSUser;
    /**
     * Stored in the WebservicesXPaths table keyed by WebservicesOID, with the Sequence order
     * column preserving list order across loads; marked element-dependent and fetched lazily.
     */
    @ElementCollection(targetClass = String.class, fetch = FetchType.LAZY)
    @Column(name = "XPath")
    @CollectionTable(name = "WebservicesXPaths", joinColumns = @JoinColumn(name = "WebservicesOID"))
    @OrderColumn(name = "Sequence")
    @ElementDependent(true)
    private List<String> xpaths = new ArrayList<String>();
    /**
     * Number of managed fields declared by BusinessProtocol and its superclasses; filled in the
     * static block and added to every local index, so local field k has absolute index
     * pcInheritedFieldCount + k.
     */
    private static int pcInheritedFieldCount = 0;
    // Cached class lookups used for field type registration
    static Class businessProtocolClass;
    static Class wsbpUserClass;
    static Class payloadLocationClass;
    static Class stringClass;
    static Class listClass;
    static Class webservicesClass;
    /**
     * Order defines each field's local index: defaultWSUser is 0 and xpaths is 13, and
     * pcFieldTypes, pcFieldFlags, every switch below and the offsets in the accessors must follow
     * this exact order.
     */
    private static String pcFieldNames[] = {
        "defaultWSUser", "incompleteSequenceBehavior", "payloadLocation", "shouldIntegrateAttachments", "shouldIntegrateBody", "shouldParseMetadataFromHeader", "soapAction", "soapVersion", "syncRespGenInBackend", "wsddReceiveConfigFile", 
        "wsddSendConfigFile", "wsdl2File", "wsdlFile", "xpaths"
    };
    /**
     * Parallel to pcFieldNames entry by entry: the int and boolean fields use primitive TYPE
     * classes, the others are resolved by name and cached.
     */
    private static Class pcFieldTypes[] = {
        (wsbpUserClass != null ? wsbpUserClass : (wsbpUserClass = classForName("com.elronor.webservices.collaboration.ws.WSBPUser"))), Integer.TYPE, (payloadLocationClass != null ? payloadLocationClass : (payloadLocationClass = classForName("com.elronor.webservices.collaboration.ws.PayloadLocation"))), Boolean.TYPE, Boolean.TYPE, Boolean.TYPE, (stringClass != null ? stringClass : (stringClass = classForName("java.lang.String"))), (stringClass != null ? stringClass : (stringClass = classForName("java.lang.String"))), Boolean.TYPE, (stringClass != null ? stringClass : (stringClass = classForName("java.lang.String"))), (stringClass != null ? stringClass : (stringClass = classForName("java.lang.String"))), (stringClass != null ? stringClass : (stringClass = classForName("java.lang.String"))), (stringClass != null ? stringClass : (stringClass = classForName("java.lang.String"))), (listClass != null ? listClass : (listClass = classForName("java.util.List")))
    };
    /**
     * One entry per managed field, parallel to pcFieldNames; the values are passed to PCRegistry
     * unchanged.
     */
    private static byte pcFieldFlags[] = {
        21, 26, 26, 26, 26, 
        26, 26, 26, 26, 26, 
        26, 26, 26, 5
    };
    private static Class pcPCSuperclass = null;
    protected transient boolean pcVersionInit;

    /**
     * Runs after all the static fields above are initialized, which it needs because PCRegistry
     * receives the name, type and flag arrays by value at registration time.
     */
    static 
    {
        validExchangePointTypes.add(HttpExchangePoint.TRANSPORT_TYPE);
        validExchangePointTypes.add(HttpServerExchangePoint.TRANSPORT_TYPE);
        validExchangePointTypes.add(SynchronousExchangePoint.TRANSPORT_TYPE);
        validExchangePointTypes.add(HttpsExchangePoint.TRANSPORT_TYPE);
        validExchangePointTypes.add(HttpsServerExchangePoint.TRANSPORT_TYPE);
        // Taken from BusinessProtocol so local indexes can be shifted past the inherited fields;
        // it must be set before any instance touches a field through the state manager.
        pcInheritedFieldCount = BusinessProtocol.pcGetManagedFieldCount();
        pcPCSuperclass = businessProtocolClass != null ? businessProtocolClass : (businessProtocolClass = classForName("com.elronor.collaboration.BusinessProtocol"));
        // Registers the metadata together with a template instance, which runs the public
        // constructor once during class initialization.
        PCRegistry.register(webservicesClass != null ? webservicesClass : (webservicesClass = classForName("com.elronor.webservices.collaboration.ws.Webservices")), pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "Webservices", new Webservices());
    } 
    
    /**
     * Reports the enhancement contract version the OpenJPA runtime checks against.
     */
    public int pcGetEnhancementContractVersion()
    {
        return 2;
    }
    /**
     * Wraps Class.forName so it can be used in static field initializers, which may not throw
     * checked exceptions.
     */
    static Class classForName(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch(ClassNotFoundException e)
        {
            // A missing class becomes an error that surfaces as a class-initialization failure
            // rather than a checked exception.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
    /**
     * Used when clear is true in pcNewInstance. It wipes the field-initialiser defaults, for
     * example incompleteSequenceBehavior 1 becomes 0 and soapAction becomes null, so only values
     * loaded by the state manager remain.
     */
    protected void pcClearFields()
    {
        super.pcClearFields();
        defaultWSUser = null;
        incompleteSequenceBehavior = 0;
        payloadLocation = null;
        shouldIntegrateAttachments = false;
        shouldIntegrateBody = false;
        shouldParseMetadataFromHeader = false;
        soapAction = null;
        soapVersion = null;
        syncRespGenInBackend = false;
        wsddReceiveConfigFile = null;
        wsddSendConfigFile = null;
        wsdl2File = null;
        wsdlFile = null;
        xpaths = null;
    }
    /**
     * Builds a new instance for the state manager; with clear set the constructor defaults are
     * wiped, then the state manager is attached and the key fields are copied from the given
     * object id.
     */
    public PersistenceCapable pcNewInstance(StateManager statemanager, Object oid, boolean clear)
    {
        Webservices p = new Webservices();
        if(clear)
            p.pcClearFields();
        p.pcStateManager = statemanager;
        // Runs after the state manager is attached, so key fields come from oid rather than from
        // the constructed defaults.
        p.pcCopyKeyFieldsFromObjectId(oid);
        return p;
    }
    /**
     * Same as the other pcNewInstance but without copying key fields from an object id.
     */
    public PersistenceCapable pcNewInstance(StateManager statemanager, boolean clear)
    {
        Webservices p = new Webservices();
        if(clear)
            p.pcClearFields();
        p.pcStateManager = statemanager;
        return p;
    }
    /**
     * 14 is the length of pcFieldNames; adding or removing a managed field here requires changing
     * this count as well.
     */
    protected static int pcGetManagedFieldCount()
    {
        return 14 + BusinessProtocol.pcGetManagedFieldCount();
    }
    /**
     * Splits the absolute index: for example with 15 inherited fields, index 21 gives j = 6 and
     * reloads soapAction, while any index below 15 is handled by the superclass.
     */
    public void pcReplaceField(int i)
    {
        // A negative j means the field belongs to the superclass chain.
        int j = i - pcInheritedFieldCount;
        if(j < 0)
        {
            super.pcReplaceField(i);
            return;
        }
        switch(j)
        {
        case 0:
            defaultWSUser = (WSBPUser)pcStateManager.replaceObjectField(this, i);
            return;

        case 1:
            incompleteSequenceBehavior = pcStateManager.replaceIntField(this, i);
            return;

        case 2:
            payloadLocation = (PayloadLocation)pcStateManager.replaceObjectField(this, i);
            return;

        case 3:
            shouldIntegrateAttachments = pcStateManager.replaceBooleanField(this, i);
            return;

        case 4:
            shouldIntegrateBody = pcStateManager.replaceBooleanField(this, i);
            return;

        case 5:
            shouldParseMetadataFromHeader = pcStateManager.replaceBooleanField(this, i);
            return;

        case 6:
            soapAction = pcStateManager.replaceStringField(this, i);
            return;

        case 7:
            soapVersion = pcStateManager.replaceStringField(this, i);
            return;

        case 8:
            syncRespGenInBackend = pcStateManager.replaceBooleanField(this, i);
            return;

        case 9:
            wsddReceiveConfigFile = pcStateManager.replaceStringField(this, i);
            return;

        case 10:
            wsddSendConfigFile = pcStateManager.replaceStringField(this, i);
            return;

        case 11:
            wsdl2File = pcStateManager.replaceStringField(this, i);
            return;

        case 12:
            wsdlFile = pcStateManager.replaceStringField(this, i);
            return;

        case 13:
            xpaths = (List)pcStateManager.replaceObjectField(this, i);
            return;
        }
        // Reached only for j of 14 or more, which is past the last field of this class.
        throw new IllegalArgumentException();
    }
    /**
     * Replaces each listed field in array order; an empty array does nothing.
     */
    public void pcReplaceFields(int fields[])
    {
        for(int i = 0; i < fields.length; i++)
            pcReplaceField(fields[i]);

    }
    /**
     * Mirror of pcReplaceField: hands the current value of the field at absolute index i to the
     * state manager, using the same local numbering.
     */
    public void pcProvideField(int i)
    {
        int j = i - pcInheritedFieldCount;
        if(j < 0)
        {
            super.pcProvideField(i);
            return;
        }
        switch(j)
        {
        case 0:
            pcStateManager.providedObjectField(this, i, defaultWSUser);
            return;

        case 1:
            pcStateManager.providedIntField(this, i, incompleteSequenceBehavior);
            return;

        case 2:
            pcStateManager.providedObjectField(this, i, payloadLocation);
            return;

        case 3:
            pcStateManager.providedBooleanField(this, i, shouldIntegrateAttachments);
            return;

        case 4:
            pcStateManager.providedBooleanField(this, i, shouldIntegrateBody);
            return;

        case 5:
            pcStateManager.providedBooleanField(this, i, shouldParseMetadataFromHeader);
            return;

        case 6:
            pcStateManager.providedStringField(this, i, soapAction);
            return;

        case 7:
            pcStateManager.providedStringField(this, i, soapVersion);
            return;

        case 8:
            pcStateManager.providedBooleanField(this, i, syncRespGenInBackend);
            return;

        case 9:
            pcStateManager.providedStringField(this, i, wsddReceiveConfigFile);
            return;

        case 10:
            pcStateManager.providedStringField(this, i, wsddSendConfigFile);
            return;

        case 11:
            pcStateManager.providedStringField(this, i, wsdl2File);
            return;

        case 12:
            pcStateManager.providedStringField(this, i, wsdlFile);
            return;

        case 13:
            pcStateManager.providedObjectField(this, i, xpaths);
            return;
        }
        throw new IllegalArgumentException();
    }
    /**
     * Provides each listed field in array order, delegating each index to pcProvideField.
     */
    public void pcProvideFields(int fields[])
    {
        for(int i = 0; i < fields.length; i++)
            pcProvideField(fields[i]);

    }
    /**
     * Copies one field from another instance by reference, without notifying the state manager;
     * pcCopyFields performs the checks that make this acceptable.
     */
    protected void pcCopyField(Webservices webservices, int i)
    {
        int j = i - pcInheritedFieldCount;
        if(j < 0)
        {
            super.pcCopyField(webservices, i);
            return;
        }
        switch(j)
        {
        case 0:
            defaultWSUser = webservices.defaultWSUser;
            return;

        case 1:
            incompleteSequenceBehavior = webservices.incompleteSequenceBehavior;
            return;

        case 2:
            payloadLocation = webservices.payloadLocation;
            return;

        case 3:
            shouldIntegrateAttachments = webservices.shouldIntegrateAttachments;
            return;

        case 4:
            shouldIntegrateBody = webservices.shouldIntegrateBody;
            return;

        case 5:
            shouldParseMetadataFromHeader = webservices.shouldParseMetadataFromHeader;
            return;

        case 6:
            soapAction = webservices.soapAction;
            return;

        case 7:
            soapVersion = webservices.soapVersion;
            return;

        case 8:
            syncRespGenInBackend = webservices.syncRespGenInBackend;
            return;

        case 9:
            wsddReceiveConfigFile = webservices.wsddReceiveConfigFile;
            return;

        case 10:
            wsddSendConfigFile = webservices.wsddSendConfigFile;
            return;

        case 11:
            wsdl2File = webservices.wsdl2File;
            return;

        case 12:
            wsdlFile = webservices.wsdlFile;
            return;

        case 13:
            xpaths = webservices.xpaths;
            return;
        }
        throw new IllegalArgumentException();
    }
    /**
     * Both objects must share the same non-null state manager; a different manager gives
     * IllegalArgumentException and a missing one IllegalStateException, and only then are the
     * fields copied.
     */
    public void pcCopyFields(Object obj, int fields[])
    {
        Webservices webservices = (Webservices)obj;
        if(webservices.pcStateManager != pcStateManager)
            throw new IllegalArgumentException();
        if(pcStateManager == null)
            throw new IllegalStateException();
        for(int i = 0; i < fields.length; i++)
            pcCopyField(webservices, fields[i]);

    }
    /**
     * With no state manager the field is read directly; otherwise accessingField is called first
     * with the field's absolute index so the manager can load it before it is returned.
     */
    private static final WSBPUser pcGetdefaultWSUser(Webservices webservices)
    {
        if(webservices.pcStateManager == null)
            return webservices.defaultWSUser;
        int i = pcInheritedFieldCount + 0;
        // Local index 0 is defaultWSUser's position in pcFieldNames.
        webservices.pcStateManager.accessingField(i);
        return webservices.defaultWSUser;
    }
    /**
     * With a state manager the write is routed through settingObjectField with both the old and
     * new value, so the manager can record the change instead of the field being overwritten
     * directly.
     */
    private static final void pcSetdefaultWSUser(Webservices webservices, WSBPUser user)
    {
        if(webservices.pcStateManager == null)
        {
            webservices.defaultWSUser = user;
            return;
        } else
        {
            webservices.pcStateManager.settingObjectField(webservices, pcInheritedFieldCount + 0, webservices.defaultWSUser, user, 0);
            return;
        }
    }
    /**
     * Every pcGet accessor from here on follows the same pattern with the field's own local
     * offset, from 1 for incompleteSequenceBehavior up to 13 for xpaths.
     */
    private static final int pcGetincompleteSequenceBehavior(Webservices webservices)
    {
        if(webservices.pcStateManager == null)
        {
            return webservices.incompleteSequenceBehavior;
        } else
        {
            int i = pcInheritedFieldCount + 1;
            webservices.pcStateManager.accessingField(i);
            return webservices.incompleteSequenceBehavior;
        }
    }
    /**
     * Every pcSet accessor follows the same pattern with the typed setting call matching the
     * field's type.
     */
    private static final void pcSetincompleteSequenceBehavior(Webservices webservices, int val)
    {
        if(webservices.pcStateManager == null)
        {
            webservices.incompleteSequenceBehavior = val;
            return;
        } else
        {
            webservices.pcStateManager.settingIntField(webservices, pcInheritedFieldCount + 1, webservices.incompleteSequenceBehavior, val, 0);
            return;
        }
    }
    private static final PayloadLocation pcGetpayloadLocation(Webservices webservices)
    {
        if(webservices.pcStateManager == null)
            return webservices.payloadLocation;
        int i = pcInheritedFieldCount + 2;
        webservices.pcStateManager.accessingField(i);
        return webservices.payloadLocation;
    }
    private static final void pcSetpayloadLocation(Webservices webservices, PayloadLocation payloadlocation)
    {
        if(webservices.pcStateManager == null)
        {
            webservices.payloadLocation = payloadlocation;
            return;
        } else
        {
            webservices.pcStateManager.settingObjectField(webservices, pcInheritedFieldCount + 2, webservices.payloadLocation, payloadlocation, 0);
            return;
        }
    }
    private static final boolean pcGetshouldIntegrateAttachments(Webservices webservices)
    {
        if(webservices.pcStateManager == null)
        {
            return webservices.shouldIntegrateAttachments;
        } else
        {
            int i = pcInheritedFieldCount + 3;
            webservices.pcStateManager.accessingField(i);
            return webservices.shouldIntegrateAttachments;
        }
    }
    private static final void pcSetshouldIntegrateAttachments(Webservices webservices, boolean val)
    {
        if(webservices.pcStateManager == null)
        {
            webservices.shouldIntegrateAttachments = val;
            return;
        } else
        {
            webservices.pcStateManager.settingBooleanField(webservices, pcInheritedFieldCount + 3, webservices.shouldIntegrateAttachments, val, 0);
            return;
        }
    }
    private static final boolean pcGetshouldIntegrateBody(Webservices webservices)
    {
        if(webservices.pcStateManager == null)
        {
            return webservices.shouldIntegrateBody;
        } else
        {
            int i = pcInheritedFieldCount + 4;
            webservices.pcStateManager.accessingField(i);
            return webservices.shouldIntegrateBody;
        }
    }
    private static final void pcSetshouldIntegrateBody(Webservices webservices, boolean val)
    {
        if(webservices.pcStateManager == null)
        {
            webservices.shouldIntegrateBody = val;
            return;
        } else
        {
            webservices.pcStateManager.settingBooleanField(webservices, pcInheritedFieldCount + 4, webservices.shouldIntegrateBody, val, 0);
            return;
        }
    }
    private static final boolean pcGetshouldParseMetadataFromHeader(Webservices webservices)
    {
        if(webservices.pcStateManager == null)
        {
            return webservices.shouldParseMetadataFromHeader;
        } else
        {
            int i = pcInheritedFieldCount + 5;
            webservices.pcStateManager.accessingField(i);
            return webservices.shouldParseMetadataFromHeader;
        }
    }
    private static final void pcSetshouldParseMetadataFromHeader(Webservices webservices, boolean val)
    {
        if(webservices.pcStateManager == null)
        {
            webservices.shouldParseMetadataFromHeader = val;
            return;
        } else
        {
            webservices.pcStateManager.settingBooleanField(webservices, pcInheritedFieldCount + 5, webservices.shouldParseMetadataFromHeader, val, 0);
            return;
        }
    }
    private static final String pcGetsoapAction(Webservices webservices)
    {
        if(webservices.pcStateManager == null)
        {
            return webservices.soapAction;
        } else
        {
            int i = pcInheritedFieldCount + 6;
            webservices.pcStateManager.accessingField(i);
            return webservices.soapAction;
        }
    }
    private static final void pcSetsoapAction(Webservices webservices, String val)
    {
        if(webservices.pcStateManager == null)
        {
            webservices.soapAction = val;
            return;
        } else
        {
            webservices.pcStateManager.settingStringField(webservices, pcInheritedFieldCount + 6, webservices.soapAction, val, 0);
            return;
        }
    }
    private static final String pcGetsoapVersion(Webservices webservices)
    {
        if(webservices.pcStateManager == null)
        {
            return webservices.soapVersion;
        } else
        {
            int i = pcInheritedFieldCount + 7;
            webservices.pcStateManager.accessingField(i);
            return webservices.soapVersion;
        }
    }
    private static final void pcSetsoapVersion(Webservices webservices, String val)
    {
        if(webservices.pcStateManager == null)
        {
            webservices.soapVersion = val;
            return;
        } else
        {
            webservices.pcStateManager.settingStringField(webservices, pcInheritedFieldCount + 7, webservices.soapVersion, val, 0);
            return;
        }
    }
    private static final boolean pcGetsyncRespGenInBackend(Webservices webservices)
    {
        if(webservices.pcStateManager == null)
        {
            return webservices.syncRespGenInBackend;
        } else
        {
            int i = pcInheritedFieldCount + 8;
            webservices.pcStateManager.accessingField(i);
            return webservices.syncRespGenInBackend;
        }
    }
    private static final void pcSetsyncRespGenInBackend(Webservices webservices, boolean val)
    {
        if(webservices.pcStateManager == null)
        {
            webservices.syncRespGenInBackend = val;
            return;
        } else
        {
            webservices.pcStateManager.settingBooleanField(webservices, pcInheritedFieldCount + 8, webservices.syncRespGenInBackend, val, 0);
            return;
        }
    }
    private static final String pcGetwsddReceiveConfigFile(Webservices webservices)
    {
        if(webservices.pcStateManager == null)
        {
            return webservices.wsddReceiveConfigFile;
        } else
        {
            int i = pcInheritedFieldCount + 9;
            webservices.pcStateManager.accessingField(i);
            return webservices.wsddReceiveConfigFile;
        }
    }
    private static final void pcSetwsddReceiveConfigFile(Webservices webservices, String val)
    {
        if(webservices.pcStateManager == null)
        {
            webservices.wsddReceiveConfigFile = val;
            return;
        } else
        {
            webservices.pcStateManager.settingStringField(webservices, pcInheritedFieldCount + 9, webservices.wsddReceiveConfigFile, val, 0);
            return;
        }
    }
    private static final String pcGetwsddSendConfigFile(Webservices webservices)
    {
        if(webservices.pcStateManager == null)
        {
            return webservices.wsddSendConfigFile;
        } else
        {
            int i = pcInheritedFieldCount + 10;
            webservices.pcStateManager.accessingField(i);
            return webservices.wsddSendConfigFile;
        }
    }
    private static final void pcSetwsddSendConfigFile(Webservices webservices, String val)
    {
        if(webservices.pcStateManager == null)
        {
            webservices.wsddSendConfigFile = val;
            return;
        } else
        {
            webservices.pcStateManager.settingStringField(webservices, pcInheritedFieldCount + 10, webservices.wsddSendConfigFile, val, 0);
            return;
        }
    }
    private static final String pcGetwsdl2File(Webservices webservices)
    {
        if(webservices.pcStateManager == null)
        {
            return webservices.wsdl2File;
        } else
        {
            int i = pcInheritedFieldCount + 11;
            webservices.pcStateManager.accessingField(i);
            return webservices.wsdl2File;
        }
    }
    private static final void pcSetwsdl2File(Webservices webservices, String val)
    {
        if(webservices.pcStateManager == null)
        {
            webservices.wsdl2File = val;
            return;
        } else
        {
            webservices.pcStateManager.settingStringField(webservices, pcInheritedFieldCount + 11, webservices.wsdl2File, val, 0);
            return;
        }
    }
    private static final String pcGetwsdlFile(Webservices webservices)
    {
        if(webservices.pcStateManager == null)
        {
            return webservices.wsdlFile;
        } else
        {
            int i = pcInheritedFieldCount + 12;
            webservices.pcStateManager.accessingField(i);
            return webservices.wsdlFile;
        }
    }
    private static final void pcSetwsdlFile(Webservices webservices, String val)
    {
        if(webservices.pcStateManager == null)
        {
            webservices.wsdlFile = val;
            return;
        } else
        {
            webservices.pcStateManager.settingStringField(webservices, pcInheritedFieldCount + 12, webservices.wsdlFile, val, 0);
            return;
        }
    }
    /**
     * Returns the live list; callers such as addHeaderMetadataXPath modify it in place after this
     * access call.
     */
    private static final List pcGetxpaths(Webservices webservices)
    {
        if(webservices.pcStateManager == null)
        {
            return webservices.xpaths;
        } else
        {
            int i = pcInheritedFieldCount + 13;
            webservices.pcStateManager.accessingField(i);
            return webservices.xpaths;
        }
    }
    /**
     * Replacing the list goes through settingObjectField, so setHeaderMetadataXPaths records a
     * change even when the new list ends up with the same entries.
     */
    private static final void pcSetxpaths(Webservices webservices, List list)
    {
        if(webservices.pcStateManager == null)
        {
            webservices.xpaths = list;
            return;
        } else
        {
            webservices.pcStateManager.settingObjectField(webservices, pcInheritedFieldCount + 13, webservices.xpaths, list, 0);
            return;
        }
    }
    /**
     * Reads in exactly the order writeExternal writes: unmanaged state, detached state, state
     * manager, the inherited fields, then the fourteen fields of this class; any change to one
     * side must be made on the other.
     */
    public void readExternal(ObjectInput in)
    throws IOException, ClassNotFoundException
    {
        // Delegates to the superclass first so the unmanaged part of the stream is consumed before
        // the detached state.
        pcReadUnmanaged(in);
        pcSetDetachedState(in.readObject());
        // Receives null when the writer had no state manager, because writeExternal writes null in
        // that slot.
        pcReplaceStateManager((StateManager)in.readObject());
        className = (String)in.readObject();
        enabled = in.readBoolean();
        exchangePoint = (ExchangePoint)in.readObject();
        id = (String)in.readObject();
        integration = in.readBoolean();
        integrationDeliveries = (List)in.readObject();
        // Each proxyDetachedDeserialized call follows a collection-typed field:
        // integrationDeliveries, metadataNames and finally xpaths.
        if(pcStateManager != null)
            pcStateManager.proxyDetachedDeserialized(5);
        jpaId = in.readLong();
        jpaVersion = in.readInt();
        messageSecurity = (MessageSecurity)in.readObject();
        metadataNames = (Set)in.readObject();
        if(pcStateManager != null)
            pcStateManager.proxyDetachedDeserialized(9);
        name = (String)in.readObject();
        party = (Party)in.readObject();
        reliableMessaging = (ReliableMessaging)in.readObject();
        type = (String)in.readObject();
        version = (String)in.readObject();
        // Values are assigned to the fields directly, bypassing the pcSet accessors, so no change
        // is reported to the state manager while reading.
        defaultWSUser = (WSBPUser)in.readObject();
        incompleteSequenceBehavior = in.readInt();
        payloadLocation = (PayloadLocation)in.readObject();
        shouldIntegrateAttachments = in.readBoolean();
        shouldIntegrateBody = in.readBoolean();
        shouldParseMetadataFromHeader = in.readBoolean();
        soapAction = (String)in.readObject();
        soapVersion = (String)in.readObject();
        syncRespGenInBackend = in.readBoolean();
        wsddReceiveConfigFile = (String)in.readObject();
        wsddSendConfigFile = (String)in.readObject();
        wsdl2File = (String)in.readObject();
        wsdlFile = (String)in.readObject();
        xpaths = (List<String>)in.readObject();
        if(pcStateManager != null)
            pcStateManager.proxyDetachedDeserialized(28);
    }
    protected void pcReadUnmanaged(ObjectInput in)
    throws IOException, ClassNotFoundException
    {
        super.pcReadUnmanaged(in);
    }
    /**
     * The write order here defines the stream layout that readExternal expects, field by field.
     */
    public void writeExternal(ObjectOutput out)
    throws IOException
    {
        pcWriteUnmanaged(out);
        // When an attached state manager reports through writeDetached that it wrote the object
        // itself, nothing further is written here.
        if(pcStateManager != null)
        {
            if(pcStateManager.writeDetached(out))
                return;
        } else
        {
            // Without a state manager the detached state is written followed by a null placeholder
            // for the state manager slot that readExternal reads.
            out.writeObject(pcGetDetachedState());
            out.writeObject(null);
        }
        // Inherited BusinessProtocol fields are written first, then this class's fields in the
        // same order as pcFieldNames.
        out.writeObject(className);
        out.writeBoolean(enabled);
        out.writeObject(exchangePoint);
        out.writeObject(id);
        out.writeBoolean(integration);
        out.writeObject(integrationDeliveries);
        out.writeLong(jpaId);
        out.writeInt(jpaVersion);
        out.writeObject(messageSecurity);
        out.writeObject(metadataNames);
        out.writeObject(name);
        out.writeObject(party);
        out.writeObject(reliableMessaging);
        out.writeObject(type);
        out.writeObject(version);
        out.writeObject(defaultWSUser);
        out.writeInt(incompleteSequenceBehavior);
        out.writeObject(payloadLocation);
        out.writeBoolean(shouldIntegrateAttachments);
        out.writeBoolean(shouldIntegrateBody);
        out.writeBoolean(shouldParseMetadataFromHeader);
        out.writeObject(soapAction);
        out.writeObject(soapVersion);
        out.writeBoolean(syncRespGenInBackend);
        out.writeObject(wsddReceiveConfigFile);
        out.writeObject(wsddSendConfigFile);
        out.writeObject(wsdl2File);
        out.writeObject(wsdlFile);
        out.writeObject(xpaths);
    }
    protected void pcWriteUnmanaged(ObjectOutput out)
    throws IOException
    {
        super.pcWriteUnmanaged(out);
    }
}
