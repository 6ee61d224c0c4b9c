/*
 * Turns one party's action binding from a parsed v20b collaboration profile into an OpenJPA
 * entity, and serializes it for use outside a persistence context. The parsing constructor copies
 * the binding's plain attributes and wraps its business transaction characteristics and action
 * context in new entity objects. It then resolves each channel id through the repository into
 * shared DeliveryChannel entities, or fails with CpaException. Every public accessor goes through
 * a static pc getter or setter pair. With a StateManager attached, that pair reports reads via
 * accessingField and routes writes through a setting*Field call; without one it touches the field
 * directly. The local indices 0 to 9 used by those helpers, by pcReplaceField, pcProvideField and
 * pcCopyField, and by the tables given to PCRegistry all follow the order of pcFieldNames, offset
 * by pcInheritedFieldCount.
 */
package com.elronor.webservices.collaboration.profiles.cppa;

import com.elronor.persistence.AbstractPersistableObject;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.OrderColumn;
import javax.persistence.Table;
import javax.persistence.Version;

import org.apache.openjpa.enhance.FieldConsumer;
import org.apache.openjpa.enhance.FieldSupplier;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.RedefinitionHelper;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.persistence.Dependent;
import org.apache.openjpa.util.InternalException;
import org.apache.openjpa.util.LongId;

/**
 * The Class ThisPartyActionBinding.
 */
@Entity
@Table(name="ThisPartyActionBindings")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = {"UWF_UNWRITTEN_FIELD", "DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL",}, justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public class ThisPartyActionBinding extends AbstractPersistableObject implements PersistenceCapable, Externalizable {

    ////////////////////////////////////////////////////////////////
    //
    // Member Variables
    //
    ////////////////////////////////////////////////////////////////
    @Id
    @Column(name="OID")
    @GeneratedValue
    private long jpaId;

    // Version column read and written by the persistence layer for optimistic locking;
    // pcIsDetached also treats a non-zero value here as a sign that the instance was once
    // persisted.
    @Version
    @Column(name="JdoVersion")
    private int jpaVersion;

    // The binding's own id taken from the profile, kept apart from jpaId, which is the generated
    // database key.
    @Column(name="BindingId")
    private String thisPartyActionBindingId;

    @Column(name="PackageId")
    private String packageId;

    @Column(name="XlinkType")
    private String xlinkType;

    @Column(name="XlinkHref")
    private String xlinkHref;

    // Characteristics are persisted and removed together with this binding, and the join column is
    // declared not null, so a stored binding is expected to carry one.
    @OneToOne(cascade={CascadeType.PERSIST, CascadeType.REMOVE}, fetch=FetchType.LAZY)
    @JoinColumn(name="BizTransCharacteristicsOID", nullable=false)
    @Dependent
    private BusinessTransactionCharacteristics characteristics;

    // The message action copied from the profile in parseThisPartyActionBinding.
    @Column(name="MsgAction")
    private String action;

    // The action context has the same cascade and dependent rules as characteristics and is built
    // from the v20b action context during parsing.
    @OneToOne(cascade={CascadeType.PERSIST, CascadeType.REMOVE}, fetch=FetchType.LAZY)
    @JoinColumn(name="ActionContextOID", nullable=false)
    @Dependent
    private ActionContext actionContext;

    // Channels are kept in a join table whose Sequence column stores list order, so index 0 stays
    // the preferred channel after a reload; only PERSIST cascades, as the preRemove note explains.
    @JoinTable(name = "ActionBindingDeliveryChannels", joinColumns = {
        @JoinColumn(name = "ThisPartyActionBindingOID")}, inverseJoinColumns = {
        @JoinColumn(name = "DeliveryChannelOID")})
        @OneToMany(cascade = {CascadeType.PERSIST}, fetch = FetchType.LAZY)
        @OrderColumn(name="Sequence")
        private List<DeliveryChannel> deliveryChannels = new ArrayList<DeliveryChannel>();

    // Class objects cached on first use by the "cached != null ? cached : (cached =
    // loadClass(...))" pattern in the tables below and in the object id factories.
    static Class stringClass;
    static Class actionContextClass;
    static Class businessTransactionCharacteristicsClass;
    static Class listClass;
    static Class thisPartyActionBindingClass;

    // Never assigned in this class, so it stays 0 and each absolute field index equals the local
    // index used in the switch statements.
    private static int pcInheritedFieldCount;
    // The position of each name fixes its field index: action is 0, deliveryChannels is 3, jpaId
    // is 4, jpaVersion is 5 and xlinkType is 9, matching the cases in every switch below.
    private static String[] pcFieldNames =
    { "action", "actionContext", "characteristics", "deliveryChannels", "jpaId", "jpaVersion", "packageId", "thisPartyActionBindingId", "xlinkHref", "xlinkType" };
    // One type per name in the same order; Long.TYPE and Integer.TYPE mark the primitive jpaId and
    // jpaVersion at positions 4 and 5, and the other entries resolve through the cached Class
    // fields.
    private static Class[] pcFieldTypes =
    { stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")), actionContextClass != null ? actionContextClass : (actionContextClass = loadClass("com.elronor.webservices.collaboration.profiles.cppa.ActionContext")), businessTransactionCharacteristicsClass != null ? businessTransactionCharacteristicsClass : (businessTransactionCharacteristicsClass = loadClass("com.elronor.webservices.collaboration.profiles.cppa.BusinessTransactionCharacteristics")), listClass != null ? listClass : (listClass = loadClass("java.util.List")), Long.TYPE, Integer.TYPE, stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")), stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")), stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")), stringClass != null ? stringClass
    : (stringClass = loadClass("java.lang.String")) };
    // One flag byte per field, in the same order as pcFieldNames, handed unchanged to the
    // registry.
    private static byte[] pcFieldFlags =
    { 26, 21, 21, 5, 26, 21, 26, 26, 26, 26 };
    // Never assigned, so the registration below records no persistent superclass.
    private static Class pcPCSuperclass;

    // Static initializers run in textual order, so the name, type and flag arrays above are
    // already built when this block registers them.
    static
    {
        // Registers the field metadata, the alias "ThisPartyActionBinding" and a prototype
        // instance; building the prototype runs the no-arg constructor during class
        // initialization.
        PCRegistry.register((thisPartyActionBindingClass != null ? thisPartyActionBindingClass : (thisPartyActionBindingClass = loadClass("com.elronor.webservices.collaboration.profiles.cppa.ThisPartyActionBinding"))), pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "ThisPartyActionBinding", new ThisPartyActionBinding());
    }

    ////////////////////////////////////////////////////////////////
    //
    // Constructors and Factory Methods
    //
    ////////////////////////////////////////////////////////////////
    /**
     * Instantiates a new this party action binding.
     */
    public ThisPartyActionBinding()
    {
        // Used by JPA and by the pcNewInstance factories; the field initializer leaves
        // deliveryChannels as an empty ArrayList.
        super();
    }

    /**
     * Instantiates a new this party action binding.
     *
     * @param cpaObjectRepository the cpa object repository
     * @param thisPartyActionBinding the this party action binding
     *
     * @throws CpaException the cpa exception
     */
    public ThisPartyActionBinding(
        CpaObjectRepository cpaObjectRepository,
        com.elronor.webservices.collaboration.profiles.cppa.v20b.ThisPartyActionBinding thisPartyActionBinding)
    throws
        CpaException
    {
        // Runs before any state manager can be attached, so every pc setter used while parsing
        // writes its field directly.
        parseThisPartyActionBinding(cpaObjectRepository, thisPartyActionBinding);
    }

    ////////////////////////////////////////////////////////////////
    //
    // Accessor Methods
    //
    ////////////////////////////////////////////////////////////////

    /**
     * Gets the jpa primary key.
     *
     * @return the jpa primary key
     */
    public long getJpaId()
    {
        // Reading through pcGetjpaId lets a managed instance report the access before the value is
        // returned.
        return pcGetjpaId(this);
    }


    /** @return Returns the jpa version. */
    public int getJpaVersion()
    {
        // Goes through the same access reporting as the other getters, so a managed instance can
        // load the version before it is read.
        return pcGetjpaVersion(this);

    }
    /**
     * Gets the this party action binding id.
     *
     * @return the this party action binding id
     */
    public String getThisPartyActionBindingId()
    {
        return pcGetthisPartyActionBindingId(this);
    }

    /**
     * Sets the this party action binding id.
     *
     * @param thisPartyActionBindingId the new this party action binding id
     */
    public void setThisPartyActionBindingId(String thisPartyActionBindingId)
    {
        // On a managed instance the state manager receives both the old and the new id and stores
        // the value; the setter does not assign the field itself in that case.
        pcSetthisPartyActionBindingId(this, thisPartyActionBindingId);
    }

    /**
     * Gets the package id.
     *
     * @return the package id
     */
    public String getPackageId()
    {
        return pcGetpackageId(this);
    }

    /**
     * Sets the package id.
     *
     * @param packageId the new package id
     */
    public void setPackageId(String packageId)
    {
        pcSetpackageId(this, packageId);
    }

    /**
     * Gets the xlink type.
     *
     * @return the xlink type
     */
    public String getXlinkType()
    {
        return pcGetxlinkType(this);
    }

    /**
     * Sets the xlink type.
     *
     * @param xlinkType the new xlink type
     */
    public void setXlinkType(String xlinkType)
    {
        pcSetxlinkType(this, xlinkType);
    }

    /**
     * Gets the xlink href.
     *
     * @return the xlink href
     */
    public String getXlinkHref()
    {
        return pcGetxlinkHref(this);
    }

    /**
     * Sets the xlink href.
     *
     * @param xlinkHref the new xlink href
     */
    public void setXlinkHref(String xlinkHref)
    {
        pcSetxlinkHref(this, xlinkHref);
    }

    /**
     * Gets the action.
     *
     * @return the action
     */
    public String getAction()
    {
        return pcGetaction(this);
    }

    /**
     * Sets the action.
     *
     * @param action the new action
     */
    public void setAction(String action)
    {
        pcSetaction(this, action);
    }

    /**
     * Gets the action context.
     *
     * @return the action context
     */
    public ActionContext getActionContext()
    {
        // Returns null when the parsed profile had no action context.
        return pcGetactionContext(this);
    }

    /**
     * Sets the action context.
     *
     * @param actionContext the new action context
     */
    public void setActionContext(ActionContext actionContext)
    {
        pcSetactionContext(this, actionContext);
    }

    /**
     * Gets the business transaction characteristics.
     *
     * @return the business transaction characteristics
     */
    public BusinessTransactionCharacteristics getBusinessTransactionCharacteristics()
    {
        // Returns null when the parsed profile had no business transaction characteristics.
        return pcGetcharacteristics(this);
    }

    /**
     * Sets the business transaction characteristics.
     *
     * @param characteristics the new business transaction characteristics
     */
    public void setBusinessTransactionCharacteristics(BusinessTransactionCharacteristics characteristics)
    {
        pcSetcharacteristics(this, characteristics);
    }

    /**
     * Adds the delivery channel.
     *
     * @param deliveryChannel the delivery channel
     */
    public void addDeliveryChannel(DeliveryChannel deliveryChannel)
    {
        // A null channel is ignored silently; a channel already in the list is appended again,
        // because the list does not reject duplicates.
        if (deliveryChannel!=null)
        {
            // Fetching the list through pcGetdeliveryChannels lets a managed instance load the
            // lazy collection before it is changed.
            pcGetdeliveryChannels(this).add(deliveryChannel);
        }
    }

    /**
     * Removes the delivery channel.
     *
     * @param deliveryChannel the delivery channel
     */
    public void removeDeliveryChannel(DeliveryChannel deliveryChannel)
    {
        if (deliveryChannel!=null)
        {
            // Removes only the first element equal to the argument and does nothing when none
            // matches.
            pcGetdeliveryChannels(this).remove(deliveryChannel);
        }
    }

    /**
     * Removes the delivery channel.
     *
     * @param index the index
     *
     * @return the delivery channel
     */
    public DeliveryChannel removeDeliveryChannel(int index)
    {
        // Out-of-range indices are not checked here, so List.remove throws
        // IndexOutOfBoundsException; later channels shift down by one, and removing index 0 makes
        // the next channel the preferred one.
        return (DeliveryChannel) pcGetdeliveryChannels(this).remove(index);
    }

    /**
     * Removes all delivery channels.
     */
    public void removeAllDeliveryChannels()
    {
        // Empties the list in place, so getPreferredDeliveryChannel returns null afterwards.
        pcGetdeliveryChannels(this).clear();
    }

    /**
     * Gets the delivery channel.
     *
     * @param index the index
     *
     * @return the delivery channel
     */
    public DeliveryChannel getDeliveryChannel(int index)
    {
        // Returns null when index is at or past the end: with two channels, index 1 gives the
        // second and index 2 gives null. A negative index passes this check and List.get throws
        // IndexOutOfBoundsException.
        return index < pcGetdeliveryChannels(this).size() == false ? null : (DeliveryChannel) pcGetdeliveryChannels(this).get(index);
    }

    /**
     * Gets the preferred delivery channel.
     *
     * @return the preferred delivery channel
     */
    public DeliveryChannel getPreferredDeliveryChannel()
    {
        // The preferred channel is simply the first in list order, which is the order of the
        // profile's channel ids; null when there are none.
        return getDeliveryChannel(0);
    }

    /**
     * Gets the all delivery channels.
     *
     * @return the all delivery channels
     */
    public Iterator getAllDeliveryChannels()
    {
        // The iterator walks a read-only view, so calling remove on it throws
        // UnsupportedOperationException; changes go through the add and remove methods instead.
        return Collections.unmodifiableList(pcGetdeliveryChannels(this)).iterator();
    }

    ////////////////////////////////////////////////////////////////
    //
    // Parsing Methods
    //
    ////////////////////////////////////////////////////////////////
    /**
     * Parses the this party action binding.
     *
     * @param cpaObjectRepository the cpa object repository
     * @param thisPartyActionBinding the this party action binding
     *
     * @throws CpaException the cpa exception
     */
    protected void parseThisPartyActionBinding(
        CpaObjectRepository cpaObjectRepository,
        com.elronor.webservices.collaboration.profiles.cppa.v20b.ThisPartyActionBinding thisPartyActionBinding)
    throws
        CpaException
    {
        // The id is stored first, so it is already set if a later step throws.
        pcSetthisPartyActionBindingId(this, thisPartyActionBinding.getId());

        com.elronor.webservices.collaboration.profiles.cppa.v20b.BusinessTransactionCharacteristics binTransCharacteristics =
            thisPartyActionBinding.getBusinessTransactionCharacteristics();

        // When the profile has no characteristics the field is left as it was, which is null on a
        // newly constructed instance.
        if (binTransCharacteristics!=null)
        {
            // Wraps the v20b object in this package's entity type so that it can be persisted
            // along with the binding.
            pcSetcharacteristics(this, new BusinessTransactionCharacteristics(binTransCharacteristics));
        }

        // Package id, xlink attributes and action are copied as given, including nulls.
        pcSetpackageId(this, thisPartyActionBinding.getPackageId());
        pcSetxlinkHref(this, thisPartyActionBinding.getXlinkHref());
        pcSetxlinkType(this, thisPartyActionBinding.getXlinkType());
        pcSetaction(this, thisPartyActionBinding.getAction());

        com.elronor.webservices.collaboration.profiles.cppa.v20b.ActionContext v20bActionContext = thisPartyActionBinding.getActionContext();

        // Same rule as for characteristics: no action context in the profile leaves the field
        // unchanged.
        if (v20bActionContext!=null)
        {
            pcSetactionContext(this, new ActionContext(v20bActionContext));
        }

        // Channel ids are visited in profile order, and that order becomes list order, so the
        // first id becomes the preferred channel.
        Iterator channelIds = thisPartyActionBinding.getChannelIds().iterator();

        while (channelIds.hasNext())
        {
            String channelId = (String) channelIds.next();
            // The repository supplies an existing DeliveryChannel, so the binding shares the
            // object instead of copying it.
            DeliveryChannel channel = cpaObjectRepository.getDeliveryChannel(channelId);

            // An unknown id stops the parse at that point: every field already set and every
            // channel already added stay in place when CpaException is thrown.
            if (channel==null)
            {
                throw new CpaException("DeliveryChannel does not exist for channelId="+channelId);
            }

            // A channel id that appears twice in the profile adds the same channel twice.
            pcGetdeliveryChannels(this).add(channel);
        }
    }

	@Override
	protected void preRemove() {
		super.preRemove();
		// deliveryChannels cascades only PERSIST, so the channels, which the party info owns and
		// other bindings can share, stay when this binding is removed.
	}
    ////////////////////////////////////////////////////////////////
    //
    // OpenJPA rewritten Methods
    //
    ////////////////////////////////////////////////////////////////
    /*
     * Returns the enhancement contract version that this instance was compiled with.
     */
    public int pcGetEnhancementContractVersion()
    {
        // Reports the enhancement contract version that the OpenJPA runtime compares with its own.
        return 2;
    }

    /*
     * Reflection Support.
     */
    /** @exclude */
    static Class loadClass(final String name)
    {
        try
        {
            // Loads through Class.forName, which initializes the named class as well.
            return Class.forName(name);

        }
        catch (ClassNotFoundException e)
        {
            // ClassNotFoundException is checked and so cannot escape a field initializer;
            // rethrowing it as NoClassDefFoundError, an Error, allows this method to be used in
            // the static tables.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /*
     * Reflection Support.
     */
    /** @exclude */
    protected void pcClearFields()
    {
        // Resets every managed field to its Java default, including deliveryChannels to null, so
        // after clearing the state manager has to supply the list before it is used.
        action = null;
        actionContext = null;
        characteristics = null;
        deliveryChannels = null;
        jpaId = 0;
        jpaVersion = 0;
        packageId = null;
        thisPartyActionBindingId = null;
        xlinkHref = null;
        xlinkType = null;
    }

    /*
     * Reflection Support.
     */
    /** @exclude */
    public PersistenceCapable pcNewInstance(StateManager statemanager, Object oid, boolean clear)
    {
        // Built through the no-arg constructor, so the fresh instance starts with an empty channel
        // list unless clear is set.
        ThisPartyActionBinding thispartyactionbinding = new ThisPartyActionBinding();

        // When clear is set, the fields are reset to their defaults before the state manager is
        // attached, which leaves deliveryChannels null.
        if (clear)
        {
            thispartyactionbinding.pcClearFields();
        }

        // Assigned directly instead of via pcReplaceStateManager because the new instance has no
        // earlier manager to consult.
        thispartyactionbinding.pcStateManager = statemanager;
        // This copies the primary key from the object id into jpaId, so oid must be a LongId.
        thispartyactionbinding.pcCopyKeyFieldsFromObjectId(oid);

        return thispartyactionbinding;
    }

    /*
     * Reflection Support.
     */
    /** @exclude */
    public PersistenceCapable pcNewInstance(StateManager statemanager, boolean clear)
    {
        // Same as the factory above but without a key, so jpaId keeps its default of 0.
        ThisPartyActionBinding thispartyactionbinding = new ThisPartyActionBinding();

        if (clear)
        {
            thispartyactionbinding.pcClearFields();
        }

        thispartyactionbinding.pcStateManager = statemanager;

        return thispartyactionbinding;
    }

    /*
     * Reflection Support.
     */
    /** @exclude */
    protected static int pcGetManagedFieldCount()
    {
        // Must equal the length of pcFieldNames and of the switch ranges below, which is 10.
        return 10;
    }

    /*
     * Reflection Support.
     */
    /** @exclude */
    public void pcReplaceField(int i)
    {
        // Converts the absolute index used by the state manager into this class's local index;
        // with pcInheritedFieldCount at 0, absolute index 3 selects deliveryChannels.
        i -= pcInheritedFieldCount;

        // A negative local index would name a field of a superclass, and none are handled here.
        if (i < 0)
        {
            throw new IllegalArgumentException();
        }

        switch (i)
        {
        case 0:

            // The state manager supplies the new value and the field is assigned directly, without
            // the setting* callbacks.
            action = pcStateManager.replaceStringField(this, i + pcInheritedFieldCount);
            return;

        case 1:

            actionContext = (ActionContext) pcStateManager.replaceObjectField(this, i + pcInheritedFieldCount);
            return;

        case 2:

            characteristics =
                (BusinessTransactionCharacteristics) pcStateManager.replaceObjectField(this, i + pcInheritedFieldCount);
            return;

        case 3:

            // Unchecked cast of whatever list the state manager supplies, which may be a proxy
            // instead of the original ArrayList.
            deliveryChannels = (List<DeliveryChannel>) pcStateManager.replaceObjectField(this, i + pcInheritedFieldCount);
            return;

        case 4:

            jpaId = pcStateManager.replaceLongField(this, i + pcInheritedFieldCount);
            return;

        case 5:

            jpaVersion = pcStateManager.replaceIntField(this, i + pcInheritedFieldCount);
            // Marks the version as initialized so pcIsDetached can recognize a loaded instance
            // even when the version is 0.
            pcVersionInit = true;
            return;

        case 6:

            packageId = pcStateManager.replaceStringField(this, i + pcInheritedFieldCount);
            return;

        case 7:

            thisPartyActionBindingId = pcStateManager.replaceStringField(this, i + pcInheritedFieldCount);
            return;

        case 8:

            xlinkHref = pcStateManager.replaceStringField(this, i + pcInheritedFieldCount);
            return;

        case 9:

            xlinkType = pcStateManager.replaceStringField(this, i + pcInheritedFieldCount);
            return;

        }

        // Local indices from 10 upward match no case and end here.
        throw new IllegalArgumentException();
    }

    /*
     * Reflection Support.
     */
    /** @exclude */
    public void pcReplaceFields(int fields[])
    {
        // Replaces fields one at a time in the order given, throwing on the first invalid index.
        for (int i = 0; i < fields.length; i++)
        {
            pcReplaceField(fields[i]);
        }
    }

    /*
     * Reflection Support.
     */
    /** @exclude */
    public void pcProvideField(int i)
    {
        // The reverse of pcReplaceField: the current field value is handed to the state manager
        // under the same index mapping.
        i -= pcInheritedFieldCount;

        if (i < 0)
        {
            throw new IllegalArgumentException();
        }

        switch (i)
        {
        case 0:

            pcStateManager.providedStringField(this, i + pcInheritedFieldCount, action);
            return;

        case 1:

            pcStateManager.providedObjectField(this, i + pcInheritedFieldCount, actionContext);
            return;

        case 2:

            pcStateManager.providedObjectField(this, i + pcInheritedFieldCount, characteristics);
            return;

        case 3:

            // Hands over the list reference itself, so the state manager sees the live collection.
            pcStateManager.providedObjectField(this, i + pcInheritedFieldCount, deliveryChannels);
            return;

        case 4:

            pcStateManager.providedLongField(this, i + pcInheritedFieldCount, jpaId);
            return;

        case 5:

            pcStateManager.providedIntField(this, i + pcInheritedFieldCount, jpaVersion);
            return;

        case 6:

            pcStateManager.providedStringField(this, i + pcInheritedFieldCount, packageId);
            return;

        case 7:

            pcStateManager.providedStringField(this, i + pcInheritedFieldCount, thisPartyActionBindingId);
            return;

        case 8:

            pcStateManager.providedStringField(this, i + pcInheritedFieldCount, xlinkHref);
            return;

        case 9:

            pcStateManager.providedStringField(this, i + pcInheritedFieldCount, xlinkType);
            return;

        }

        throw new IllegalArgumentException();
    }

    /*
     * Reflection Support.
     */
    /** @exclude */
    public void pcProvideFields(int fields[])
    {
        // Provides fields in the order given and stops at the first invalid index.
        for (int i = 0; i < fields.length; i++)
        {
            pcProvideField(fields[i]);
        }
    }

    /*
     * Reflection Support.
     */
    /** @exclude */
    protected void pcCopyField(ThisPartyActionBinding thispartyactionbinding, int i)
    {
        // Copies a single field from another instance by reference; the copied deliveryChannels
        // list and related entities are then shared between the two instances.
        i -= pcInheritedFieldCount;

        if (i < 0)
        {
            throw new IllegalArgumentException();
        }

        switch (i)
        {
        case 0:

            action = thispartyactionbinding.action;
            return;

        case 1:

            actionContext = thispartyactionbinding.actionContext;
            return;

        case 2:

            characteristics = thispartyactionbinding.characteristics;
            return;

        case 3:

            deliveryChannels = thispartyactionbinding.deliveryChannels;
            return;

        case 4:

            jpaId = thispartyactionbinding.jpaId;
            return;

        case 5:

            jpaVersion = thispartyactionbinding.jpaVersion;
            return;

        case 6:

            packageId = thispartyactionbinding.packageId;
            return;

        case 7:

            thisPartyActionBindingId = thispartyactionbinding.thisPartyActionBindingId;
            return;

        case 8:

            xlinkHref = thispartyactionbinding.xlinkHref;
            return;

        case 9:

            xlinkType = thispartyactionbinding.xlinkType;
            return;

        }

        throw new IllegalArgumentException();
    }

    /*
     * Reflection Support.
     */
    /** @exclude */
    public void pcCopyFields(Object obj, int[] fields)
    {
        // An argument of any other type fails here with ClassCastException.
        ThisPartyActionBinding other = (ThisPartyActionBinding) obj;

        // Both instances must share one state manager: different managers give
        // IllegalArgumentException, and both null passes this check but fails the next one with
        // IllegalStateException.
        if (other.pcStateManager != pcStateManager)
        {
            throw new IllegalArgumentException();
        }

        if (pcStateManager == null)
        {
            throw new IllegalStateException();
        }

        for (int i = 0; i < fields.length; i++)
        {
            pcCopyField(other, fields[i]);
        }
    }

    /*
     * Returns the generic context of the StateManager.
     */
    public Object pcGetGenericContext()
    {
        // This and the following status queries return null or false for an unmanaged instance and
        // defer to the state manager otherwise.
        return pcStateManager == null ? null : pcStateManager.getGenericContext();
    }

    /*
     * Returns the instance's current Object Id.
     */
    public Object pcFetchObjectId()
    {
        return pcStateManager == null ? null : pcStateManager.fetchObjectId();
    }

    /*
     * Returns true if this instance has been marked deleted within the current transaction.
     */
    public boolean pcIsDeleted()
    {
        return pcStateManager == null ? false : pcStateManager.isDeleted();
    }

    /*
     * Returns true if this instance has been marked dirty within the current transaction.
     */
    public boolean pcIsDirty()
    {
        if (pcStateManager == null)
        {
            return false;
        }
        else
        {
            StateManager statemanager = pcStateManager;
            // Runs RedefinitionHelper's dirty check on the state manager before isDirty is read.
            RedefinitionHelper.dirtyCheck(statemanager);
            return statemanager.isDirty();
        }
    }

    /*
     * Returns true if this instance is persistent and has been created within the current transaction.
     */
    public boolean pcIsNew()
    {
        return pcStateManager == null ? false : pcStateManager.isNew();
    }

    /*
     * Returns true if this instance is associated with a persistence manager.
     */
    public boolean pcIsPersistent()
    {
        return pcStateManager == null ? false : pcStateManager.isPersistent();
    }

    /*
     * Returns true if this instance is in a transaction.
     */
    public boolean pcIsTransactional()
    {
        return pcStateManager == null ? false : pcStateManager.isTransactional();
    }

    /*
     * Returns true if this instance is currently being serialized.
     */
    public boolean pcSerializing()
    {
        return pcStateManager == null ? false : pcStateManager.serializing();
    }

    /*
     * Marks the specified field as dirty.
     */
    public void pcDirty(String fieldName)
    {
        // Marking a field dirty is a no-op when the instance is unmanaged.
        if (pcStateManager == null)
        {
            return;
        }
        else
        {
            pcStateManager.dirty(fieldName);
            return;
        }
    }

    /*
     * Returns the current StateManager associated with this instance.
     */
    public StateManager pcGetStateManager()
    {
        return pcStateManager;
    }

    /*
     * Returns the Object that the StateManager considers to be the version.
     */
    public Object pcGetVersion()
    {
        // An unmanaged instance reports its own jpaVersion boxed as an Integer, for example 3 for
        // version 3.
        return pcStateManager == null ? new Integer(jpaVersion) : pcStateManager.getVersion();
    }

    /*
     * Connects this instance to a new StateManager.
     */
    public synchronized void pcReplaceStateManager(StateManager statemanager)
    throws SecurityException
    {
        if (pcStateManager != null)
        {
            // The current state manager decides the replacement and may return itself or the new
            // one; the method is synchronized so concurrent replacements do not interleave.
            pcStateManager = pcStateManager.replaceStateManager(statemanager);
        }
        else
        {
            pcStateManager = statemanager;
        }
    }

    /*
     * Not supported; always throws.
     */
    public void pcCopyKeyFieldsToObjectId(FieldSupplier fs, Object oid)
    {
        // Copying the key into an object id is not supported here; both overloads throw
        // InternalException.
        throw new InternalException();
    }

    /*
     * Not supported; always throws.
     */
    public void pcCopyKeyFieldsToObjectId(Object oid)
    {
        throw new InternalException();
    }

    /*
     * Copy key fields from the provided object id.
     */
    public void pcCopyKeyFieldsFromObjectId(FieldConsumer fc, Object oid)
    {
        // oid must be a LongId, or a ClassCastException follows. The 4 is jpaId's local index.
        long id = ((LongId) oid).getId();
        fc.storeLongField(4 + pcInheritedFieldCount, id);
    }

    /*
     * Copy key fields from the provided object id.
     */
    public void pcCopyKeyFieldsFromObjectId(Object oid)
    {
        // This writes jpaId directly, bypassing the state manager, and oid must be a LongId.
        jpaId = ((LongId) oid).getId();
    }

    /*
     * Returns a new instance of the Object Id class.
     */
    public Object pcNewObjectIdInstance(Object oid)
    {
        // Builds a LongId from the key's string form, so oid has to be a String or the cast throws
        // ClassCastException.
        return new LongId((thisPartyActionBindingClass != null ? thisPartyActionBindingClass : (thisPartyActionBindingClass = loadClass("com.elronor.webservices.collaboration.profiles.cppa.ThisPartyActionBinding"))), (String) oid);
    }

    /*
     * Returns a new instance of the Object Id class.
     */
    public Object pcNewObjectIdInstance()
    {
        // Uses the current jpaId, which is 0 until a key has been assigned.
        return new LongId((thisPartyActionBindingClass != null ? thisPartyActionBindingClass : (thisPartyActionBindingClass = loadClass("com.elronor.webservices.collaboration.profiles.cppa.ThisPartyActionBinding"))), jpaId);
    }

    // Getter pattern shared by every field: with a state manager it first calls accessingField,
    // which lets the manager load a lazy field such as deliveryChannels before the raw field is
    // read.
    private static final String pcGetaction(ThisPartyActionBinding thispartyactionbinding)
    {
        if (thispartyactionbinding.pcStateManager == null)
        {
            return thispartyactionbinding.action;
        }
        else
        {
            int i = pcInheritedFieldCount + 0;
            thispartyactionbinding.pcStateManager.accessingField(i);
            return thispartyactionbinding.action;
        }
    }

    // Setter pattern shared by every field: unmanaged, the field is written directly; managed, the
    // state manager receives the field index, the old value and the new one, and stores the value
    // itself.
    private static final void pcSetaction(ThisPartyActionBinding thispartyactionbinding, String val)
    {
        if (thispartyactionbinding.pcStateManager == null)
        {
            thispartyactionbinding.action = val;
        }
        else
        {
            thispartyactionbinding.pcStateManager
                .settingStringField(thispartyactionbinding, pcInheritedFieldCount + 0, thispartyactionbinding.action, val, 0);
        }
    }

    private static final ActionContext pcGetactionContext(ThisPartyActionBinding thispartyactionbinding)
    {
        if (thispartyactionbinding.pcStateManager == null)
        {
            return thispartyactionbinding.actionContext;
        }
        else
        {
            int i = pcInheritedFieldCount + 1;
            thispartyactionbinding.pcStateManager.accessingField(i);
            return thispartyactionbinding.actionContext;
        }
    }

    private static final void pcSetactionContext(ThisPartyActionBinding thispartyactionbinding, ActionContext actioncontext)
    {
        if (thispartyactionbinding.pcStateManager == null)
        {
            thispartyactionbinding.actionContext = actioncontext;
        }
        else
        {
            thispartyactionbinding.pcStateManager
                .settingObjectField(thispartyactionbinding, pcInheritedFieldCount + 1, thispartyactionbinding.actionContext, actioncontext, 0);
        }
    }

    private static final BusinessTransactionCharacteristics pcGetcharacteristics(ThisPartyActionBinding thispartyactionbinding)
    {
        if (thispartyactionbinding.pcStateManager == null)
        {
            return thispartyactionbinding.characteristics;
        }
        else
        {
            int i = pcInheritedFieldCount + 2;
            thispartyactionbinding.pcStateManager.accessingField(i);
            return thispartyactionbinding.characteristics;
        }
    }

    private static final void pcSetcharacteristics(ThisPartyActionBinding thispartyactionbinding, BusinessTransactionCharacteristics businesstransactioncharacteristics)
    {
        if (thispartyactionbinding.pcStateManager == null)
        {
            thispartyactionbinding.characteristics = businesstransactioncharacteristics;
        }
        else
        {
            thispartyactionbinding.pcStateManager
                .settingObjectField(thispartyactionbinding, pcInheritedFieldCount + 2, thispartyactionbinding.characteristics, businesstransactioncharacteristics, 0);
        }
    }

    // Returns the raw List type, which is why callers such as removeDeliveryChannel(int) cast each
    // element.
    private static final List pcGetdeliveryChannels(ThisPartyActionBinding thispartyactionbinding)
    {
        if (thispartyactionbinding.pcStateManager == null)
        {
            return thispartyactionbinding.deliveryChannels;
        }
        else
        {
            int i = pcInheritedFieldCount + 3;
            thispartyactionbinding.pcStateManager.accessingField(i);
            return thispartyactionbinding.deliveryChannels;
        }
    }

    // Replaces the whole list reference, following the same managed and unmanaged paths as the
    // other setters.
    private static final void pcSetdeliveryChannels(ThisPartyActionBinding thispartyactionbinding, List list)
    {
        if (thispartyactionbinding.pcStateManager == null)
        {
            thispartyactionbinding.deliveryChannels = list;
        }
        else
        {
            thispartyactionbinding.pcStateManager
                .settingObjectField(thispartyactionbinding, pcInheritedFieldCount + 3, thispartyactionbinding.deliveryChannels, list, 0);
        }
    }

    private static final long pcGetjpaId(ThisPartyActionBinding thispartyactionbinding)
    {
        if (thispartyactionbinding.pcStateManager == null)
        {
            return thispartyactionbinding.jpaId;
        }
        else
        {
            int i = pcInheritedFieldCount + 4;
            thispartyactionbinding.pcStateManager.accessingField(i);
            return thispartyactionbinding.jpaId;
        }
    }

    // The long key uses settingLongField so the state manager gets a primitive old and new value.
    private static final void pcSetjpaId(ThisPartyActionBinding thispartyactionbinding, long val)
    {
        if (thispartyactionbinding.pcStateManager == null)
        {
            thispartyactionbinding.jpaId = val;
        }
        else
        {
            thispartyactionbinding.pcStateManager
                .settingLongField(thispartyactionbinding, pcInheritedFieldCount + 4, thispartyactionbinding.jpaId, val, 0);
        }
    }

    private static final int pcGetjpaVersion(ThisPartyActionBinding thispartyactionbinding)
    {
        if (thispartyactionbinding.pcStateManager == null)
        {
            return thispartyactionbinding.jpaVersion;
        }
        else
        {
            int i = pcInheritedFieldCount + 5;
            thispartyactionbinding.pcStateManager.accessingField(i);
            return thispartyactionbinding.jpaVersion;
        }
    }

    // Unmanaged writes also set pcVersionInit, the same effect that pcReplaceField has for index
    // 5.
    private static final void pcSetjpaVersion(ThisPartyActionBinding thispartyactionbinding, int val)
    {
        if (thispartyactionbinding.pcStateManager == null)
        {
            thispartyactionbinding.jpaVersion = val;
            thispartyactionbinding.pcVersionInit = true;
        }
        else
        {
            thispartyactionbinding.pcStateManager
                .settingIntField(thispartyactionbinding, pcInheritedFieldCount + 5, thispartyactionbinding.jpaVersion, val, 0);
        }
    }

    private static final String pcGetpackageId(ThisPartyActionBinding thispartyactionbinding)
    {
        if (thispartyactionbinding.pcStateManager == null)
        {
            return thispartyactionbinding.packageId;
        }
        else
        {
            int i = pcInheritedFieldCount + 6;
            thispartyactionbinding.pcStateManager.accessingField(i);
            return thispartyactionbinding.packageId;
        }
    }

    private static final void pcSetpackageId(ThisPartyActionBinding thispartyactionbinding, String val)
    {
        if (thispartyactionbinding.pcStateManager == null)
        {
            thispartyactionbinding.packageId = val;
        }
        else
        {
            thispartyactionbinding.pcStateManager
                .settingStringField(thispartyactionbinding, pcInheritedFieldCount + 6, thispartyactionbinding.packageId, val, 0);
        }
    }

    private static final String pcGetthisPartyActionBindingId(ThisPartyActionBinding thispartyactionbinding)
    {
        if (thispartyactionbinding.pcStateManager == null)
        {
            return thispartyactionbinding.thisPartyActionBindingId;
        }
        else
        {
            int i = pcInheritedFieldCount + 7;
            thispartyactionbinding.pcStateManager.accessingField(i);
            return thispartyactionbinding.thisPartyActionBindingId;
        }

    }

    private static final void pcSetthisPartyActionBindingId(ThisPartyActionBinding thispartyactionbinding, String val)
    {
        if (thispartyactionbinding.pcStateManager == null)
        {
            thispartyactionbinding.thisPartyActionBindingId = val;
        }
        else
        {
            thispartyactionbinding.pcStateManager
                .settingStringField(thispartyactionbinding, pcInheritedFieldCount + 7, thispartyactionbinding.thisPartyActionBindingId, val, 0);
        }
    }

    private static final String pcGetxlinkHref(ThisPartyActionBinding thispartyactionbinding)
    {
        if (thispartyactionbinding.pcStateManager == null)
        {
            return thispartyactionbinding.xlinkHref;
        }
        else
        {
            int i = pcInheritedFieldCount + 8;
            thispartyactionbinding.pcStateManager.accessingField(i);
            return thispartyactionbinding.xlinkHref;
        }
    }

    private static final void pcSetxlinkHref(ThisPartyActionBinding thispartyactionbinding, String val)
    {
        if (thispartyactionbinding.pcStateManager == null)
        {
            thispartyactionbinding.xlinkHref = val;
        }
        else
        {
            thispartyactionbinding.pcStateManager
                .settingStringField(thispartyactionbinding, pcInheritedFieldCount + 8, thispartyactionbinding.xlinkHref, val, 0);
        }
    }

    private static final String pcGetxlinkType(ThisPartyActionBinding thispartyactionbinding)
    {
        if (thispartyactionbinding.pcStateManager == null)
        {
            return thispartyactionbinding.xlinkType;
        }
        else
        {
            int i = pcInheritedFieldCount + 9;
            thispartyactionbinding.pcStateManager.accessingField(i);
            return thispartyactionbinding.xlinkType;
        }
    }

    private static final void pcSetxlinkType(ThisPartyActionBinding thispartyactionbinding, String val)
    {
        if (thispartyactionbinding.pcStateManager == null)
        {
            thispartyactionbinding.xlinkType = val;
        }
        else
        {
            thispartyactionbinding.pcStateManager
                .settingStringField(thispartyactionbinding, pcInheritedFieldCount + 9, thispartyactionbinding.xlinkType, val, 0);
        }
    }

    /**
     * Returns whether this instance is detached, or null if that cannot be determined.
     */
    public Boolean pcIsDetached()
    {
        // With a state manager present its answer is final and the checks below are skipped.
        if (pcStateManager != null)
        {
            if (pcStateManager.isDetached())
            {
                return Boolean.TRUE;
            }
            else
            {
                return Boolean.FALSE;
            }
        }
        // A detached state object counts as detached unless it is the DESERIALIZED marker.
        if (pcGetDetachedState() != null && pcGetDetachedState() != PersistenceCapable.DESERIALIZED)
        {
            return Boolean.TRUE;
        }
        // A non-zero version means the instance was loaded or flushed at least once, so it is
        // taken as detached.
        if (jpaVersion != 0)
        {
            return Boolean.TRUE;
        }
        if (pcVersionInit)
        {
            return Boolean.TRUE;
        }
        // Null means unknown, for example a new unmanaged instance with version 0 whose version
        // was never set.
        return null;
    }

    /**
     * Returns the detached state of the instance. Returns null if not detached instance.
     */
    public Object pcGetDetachedState()
    {
        return pcDetachedState;
    }

    /** Sets the detached state of the instance. */
    public void pcSetDetachedState(Object state)
    {
        pcDetachedState = state;
    }

    /*
     * Provides read serialization capabilities.
     */
    public void readExternal(ObjectInput objectinput)
    throws
        IOException,
        ClassNotFoundException
    {
        // The read order must mirror writeExternal exactly: the unmanaged hook, then detached
        // state, state manager, action, action context, characteristics and channel list, then
        // key, version and strings.
        pcReadUnmanaged(objectinput);
        pcSetDetachedState(objectinput.readObject());

        // Restores the serialized state manager, which is null when the writer had none, through
        // the normal replacement path.
        pcReplaceStateManager((StateManager) objectinput.readObject());
        action = (String) objectinput.readObject();
        actionContext = (ActionContext) objectinput.readObject();
        characteristics = (BusinessTransactionCharacteristics) objectinput.readObject();
        deliveryChannels = (List) objectinput.readObject();

        if (pcStateManager != null)
        {
            // Right after the list is read, the state manager is told to proxy field 3, which is
            // deliveryChannels, so later changes can still be tracked.
            pcStateManager.proxyDetachedDeserialized(3);
        }

        jpaId = objectinput.readLong();
        jpaVersion = objectinput.readInt();
        packageId = (String) objectinput.readObject();
        thisPartyActionBindingId = (String) objectinput.readObject();
        xlinkHref = (String) objectinput.readObject();
        xlinkType = (String) objectinput.readObject();
    }

    /**
     * Extension point. Subclasses can read custom state.
     */
    protected void pcReadUnmanaged(ObjectInput objectinput)
    throws
        IOException,
        ClassNotFoundException
    {
    }

    /*
     * Provides write serialization capabilities.
     */
    public void writeExternal(ObjectOutput objectoutput)
    throws
        IOException
    {
        // The unmanaged hook runs first, just as pcReadUnmanaged runs first in readExternal.
        pcWriteUnmanaged(objectoutput);

        if (pcStateManager != null)
        {
            // When the state manager writes the detached form itself it returns true, and the
            // field writes below are skipped.
            if (pcStateManager.writeDetached(objectoutput))
            {
                return;
            }
        }
        else
        {
            // Without a state manager, the detached state and a null placeholder are written so
            // the two readObject calls in readExternal stay aligned.
            objectoutput.writeObject(pcGetDetachedState());
            objectoutput
                .writeObject(null);
        }

        // Field values follow the same order that readExternal reads them, with jpaId and
        // jpaVersion written as primitives.
        objectoutput.writeObject(action);
        objectoutput.writeObject(actionContext);
        objectoutput.writeObject(characteristics);
        objectoutput.writeObject(deliveryChannels);
        objectoutput.writeLong(jpaId);
        objectoutput.writeInt(jpaVersion);
        objectoutput.writeObject(packageId);
        objectoutput.writeObject(thisPartyActionBindingId);
        objectoutput.writeObject(xlinkHref);
        objectoutput.writeObject(xlinkType);
    }

    /**
     * Extension point. Subclasses can write custom state.
     */
    protected void pcWriteUnmanaged(ObjectOutput objectoutput)
    throws
        IOException
    {
    }

    /** Whether the version field has been initialized. */
    protected transient boolean pcVersionInit;
    /** The OpenJPA state manager; null when unmanaged. */
    protected transient StateManager pcStateManager;
    // Transient, so default serialization skips it; writeExternal and readExternal carry it
    // explicitly.
    private transient Object pcDetachedState;
}
