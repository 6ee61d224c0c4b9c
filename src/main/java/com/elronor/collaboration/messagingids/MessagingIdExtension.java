/*
 * Keeps the MessagingId objects linked to one Party and implements OpenJPA's PersistenceCapable
 * interface directly in the class. Callers obtain an instance through forParty, which builds an
 * in-memory one for a transient party or finds or creates and persists one for a persistent party.
 * Callers then add, look up or remove entries, and onPartyPreDelete deletes the instance before
 * its party goes away. Every read and write of a persistent field goes through the static
 * pcGet/pcSet accessors, which report to the attached StateManager when there is one. The field
 * indices 0 to 3 follow the order of pcFieldNames and are shared by all the replace, provide and
 * copy switches.
 */
package com.elronor.collaboration.messagingids;

import com.elronor.collaboration.Party;
import com.elronor.collaboration.RoutingId;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.providers.jpa.openjpa.CommitFailedException;
import com.elronor.persistence.util.PersistenceUtil;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Version;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.openjpa.enhance.FieldConsumer;
import org.apache.openjpa.enhance.FieldSupplier;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.RedefinitionHelper;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.persistence.ElementDependent;
import org.apache.openjpa.util.InternalException;
import org.apache.openjpa.util.LongId;

/**
 * This extension class enables the ability to permanently associate MessagingIds
 * with a Party. The MessagingIds are stored with the Party, and the
 * MessagingIdExtension is responsible for managing those associations.
 *
 */
@Entity
@Table(name = "MessagingIdExtensions")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value =
{
    "DM_NUMBER_CTOR",
    "NP_BOOLEAN_RETURN_NULL"
}, justification = "these are OpenJpa findbug errors")
public class MessagingIdExtension implements PersistenceCapable
{
    /** Class logger */
    private static final Logger logger = Logger.getLogger(MessagingIdExtension.class.getName());

    /**
     * JPA ID for this object if it has been persisted
     */
    @Id
    @GeneratedValue
    @Column(name = "OID")
    private long jpaId;

    /**
     * JDO/JPA versioning field
     */
    @Version
    @Column(name = "JdoVersion")
    private int jpaVersion;


    /**
     * This is a one-to-one reference to the Party whose MessagingIds are
     * held by this instance.
     */
    @OneToOne(cascade = CascadeType.PERSIST, fetch = FetchType.LAZY)
    @JoinColumn(name = "AssociatedPartyOID")
    private Party associatedParty;

    // Inverse side of the link: each MessagingId's owningMessagingIdExtension holds the foreign
    // key. Persist and remove cascade to the entries, and @ElementDependent makes entries dropped
    // from the list dependent on this owner. The list starts empty for instances built through the
    // constructor.
    @OneToMany(cascade =
    {
        CascadeType.PERSIST,
        CascadeType.REMOVE
    }, fetch = FetchType.LAZY, mappedBy = "owningMessagingIdExtension")
    @ElementDependent(true)
    private List<MessagingId> messagingIds = new ArrayList<MessagingId>();

    /**
     * Returns the number of persistent fields managed by this class
     *
     */
    protected static int pcGetManagedFieldCount()
    {
        // Must equal the length of pcFieldNames and the number of cases handled in pcReplaceField,
        // pcProvideField and pcCopyField.
        return 4;
    }

    /**
     * Instances are created through forParty() and by the persistence layer
     */
    private MessagingIdExtension()
    {
        // Being private, this constructor limits outside creation to forParty, while pcNewInstance
        // and the static registration block can still use it.
        super();
    }

    /**
     * Returns the Party at which this MessagingId is stored
     *
     * @return the Party at which this MessagingId is stored
     */
    public Party getAssociatedParty()
    {
        // Reads through the accessor so an attached StateManager can load the lazily fetched party
        // before the field is returned.
        return this.pcGetassociatedParty(this);
    }

    /**
     * Specifies the Party at which this MessagingId is stored
     *
     * @param associatedParty the Party at which this MessagingId is stored
     */
    private void setAssociatedParty(Party associatedParty)
    {
        // Writes through the accessor so an attached StateManager sees both the old and the new
        // value.
        this.pcSetassociatedParty(this, associatedParty);
    }

    /**
     * Returns the MessagingIds that are associated with this Party.
     *
     * @return the MessagingIds that are associated with this Party.
     */
    public List<MessagingId> getMessagingIds()
    {
        return this.pcGetmessagingIds(this);
    }

    /**
     * Adds a MessagingId to this Party.
     *
     * @param messagingId the id which may be used to communicate with this
     * Party
     * @param createRoutingId whether the routing id of the MessagingId is
     * also added to the Party
     * @return true if the operation is successful, false oherwise.
     */
    public boolean addMessagingId(MessagingId messagingId, boolean createRoutingId)
    {
        // The routing id is registered on the party before the entry joins the list. A duplicate
        // routing id is only logged and does not change the returned value.
        if (createRoutingId)
        {
            //Add Messaging Id on to the routing id list also
            String routingId = messagingId.getRoutingId();
            // A MessagingId without a routing id is still added to the list; only the party update
            // is skipped.
            if (null != routingId)
            {
                // Calls addRoutingId on the associated party, so the party must already be set, as
                // forParty ensures.
                boolean added = this.pcGetassociatedParty(this).addRoutingId(new RoutingId(null, routingId), true);
                if (!added && logger.isDebugEnabled())
                {
                    logger.debug("Routing id: " + routingId + " already exists.");
                }
            }
        }

        // Sets the owning side first, because with mappedBy the link is stored from the
        // MessagingId's field and not from this list.
        messagingId.setOwningMessagingIdExtension(this);
        // The result is that of List.add on the managed list, so the return value reports only the
        // list change.
        return this.pcGetmessagingIds(this).add(messagingId);
    }

    /**
     * Adds a MessagingId to this Party, together with its routing id.
     *
     * @param messagingId the id which may be used to communicate with this
     * Party
     * @return true if the operation is successful, false otherwise.
     */
    public boolean addMessagingId(MessagingId messagingId)
    {
        return this.addMessagingId(messagingId, true);
    }

    /**
     * Returns the first MessagingId which has a particular name, or null if
     * there is no such MessagingId associated with this Party.
     *
     * @param name the name of the MessagingId requested
     * @return the first MessagingId which has a particular name, or null if
     * there is no such MessagingId associated with this Party.
     */
    public MessagingId getMessagingIdByName(String name)
    {
        // A null, empty or whitespace-only name returns null without scanning the list.
        if (StringUtils.isBlank(name))
        {
            return null;
        }
        // Calls equals on the argument, so entries whose name is null are simply skipped. With two
        // entries named "home", the earlier one in list order is returned.
        for (MessagingId msgId : (List<MessagingId>) this.pcGetmessagingIds(this))
        {
            if (name.equals(msgId.getName()))
            {
                return msgId;
            }
        }
        return null;
    }

    /**
     * Returns the addresses which match a particular type, or an empty list if
     * there is no such address associated with this Party.
     *
     * @param type the type of address requested
     * @return the addresses which match a particular type, or an empty list if
     * there is no such address associated with this Party(or if the type is
     * empty the list of all messaging ids)
     */
    public List<MessagingId> getMessagingIdsByType(String type)
    {
        // For a blank type, the managed list itself is returned, not a copy, so changes a caller
        // makes to it change this extension.
        if (StringUtils.isBlank(type))
        {
            return this.pcGetmessagingIds(this);
        }
        else
        {

            // For a non-blank type a fresh list is built, and matching is left to
            // MessagingId.typeEquals. The result is empty when nothing matches.
            List<MessagingId> resultList = new ArrayList<MessagingId>();

            for (MessagingId msgId : (List<MessagingId>) this.pcGetmessagingIds(this))
            {
                if (msgId.typeEquals(type))
                {
                    resultList.add(msgId);
                }
            }
            return resultList;
        }
    }

    /**
     * Removes the provided MessagingId from this Party.
     *
     * @param messagingId the MessagingId that is to be removed from this Party
     * @return true if the object was removed, false otherwise.
     */
    public boolean removeMessagingId(MessagingId messagingId)
    {
        // Only the list is changed here. Deleting an entry removed from a persistent list depends
        // on the @ElementDependent and cascade mapping.
        return this.pcGetmessagingIds(this).remove(messagingId);
    }

    /**
     * Used to clear out the MessagingIds held by this object
     */
    public void clearMessagingIds()
    {
        // Clears the managed list in place rather than replacing it, so the StateManager keeps
        // tracking the same collection.
        this.pcGetmessagingIds(this).clear();
    }


    /**
     * Returns the extensions for this party: it creates one if necessary.
     * If the party is persistent, then the returned object is persistent too.
     * If the party is transient, then the returned object is transient too.
     * @param party the party to query
     * @return the extensions of the party
     */
    public static MessagingIdExtension forParty(Party party)
    {
        // Null is rejected up front because both branches below dereference the party.
        if (party == null)
        {
            throw new IllegalArgumentException("The party may not be null");
        }

        // A transient party gets a transient extension, which is never stored here and is built
        // anew on every call.
        if (!PersistenceUtil.isPersistent(party))
        {
            // easy case: party is transient
            if (logger.isDebugEnabled())
            {
                logger.debug(String.format("Returning an in-memory MessagingExtension for in-memory %s: %s",
                            party.getClass().getSimpleName(), party.getPartyName()));
            }
            // The new instance has no StateManager, so the setter below writes the field directly.
            MessagingIdExtension messagingIdExtension = new MessagingIdExtension();
            messagingIdExtension.setAssociatedParty(party);
            return messagingIdExtension;
        }

        // the party is persistent: retrieve its MessagingIdExtension
        if (logger.isDebugEnabled())
        {
            logger.debug(String.format("Retrieving the persisted MessagingExtension of persisted %s: %s",
                        party.getClass().getSimpleName(), party.getPartyName()));
        }
        // The party's own EntityManager is used, so the lookup and any new row share its
        // persistence context.
        EntityManager entityManager = party.getEntityManager();
        LegacyQuery<MessagingIdExtension> query =
            PersistenceUtil.createLegacyQuery(entityManager, MessagingIdExtension.class);
        // Matches on the associatedParty relation. findOnly implies at most one extension is
        // expected per party.
        query.appendEQ("associatedParty", party);

        // A found extension is returned unchanged; its messagingIds stay lazy until first read.
        MessagingIdExtension messagingIdExtension = query.findOnly();
        if (messagingIdExtension != null)
        {
            return messagingIdExtension;
        }

        // the party had no MessagingIdExtension yet: create a new one, persist it and return it
        if (logger.isDebugEnabled())
        {
            logger.debug(String.format("Creating a new MessagingExtension for persisted %s: %s",
                        party.getClass().getSimpleName(), party.getPartyName()));
        }
        // Reached only when the lookup found nothing, so each persistent party gets its extension
        // created on first request.
        messagingIdExtension = new MessagingIdExtension();
        messagingIdExtension.setAssociatedParty(party);

        // join the current transaction if there is one, otherwise use an ad-hoc one
        if (entityManager.getTransaction().isActive())
        {
            // When a transaction is active, the new row is persisted but not committed, so it
            // becomes durable only if the caller's transaction commits.
            if (logger.isDebugEnabled())
            {
                logger.debug("Using current transaction to store the MessagingExtension");
            }
            // Persist also cascades to the already persistent party, as declared on
            // associatedParty.
            entityManager.persist(messagingIdExtension);
        }
        else
        {
            // Without an active transaction, a short-lived transaction is opened so the extension
            // is stored before it is returned.
            try
            {
                if (logger.isDebugEnabled())
                {
                    logger.debug("Using an ad-hoc transaction to store the MessagingExtension");
                }
                // The order of begin, persist and commit matters: persisting outside a transaction
                // would leave the new row unwritten.
                entityManager.getTransaction().begin();
                entityManager.persist(messagingIdExtension);
                // Only CommitFailedException is handled below; any other exception from begin,
                // persist or commit propagates with the transaction untouched.
                entityManager.getTransaction().commit();
                if (logger.isDebugEnabled())
                {
                    logger.debug("The newly created MessagingExtension was persisted");
                }
            }
            catch (CommitFailedException e)
            {
                // roll back the ad-hoc transaction if it is still active, then fail
                if (entityManager.getTransaction().isActive())
                {
                    // The check avoids calling rollback on a transaction that the failed commit
                    // has already ended.
                    entityManager.getTransaction().rollback();
                }
                // A commit failure is wrapped in an unchecked exception, so callers of forParty do
                // not have to declare it.
                throw new RuntimeException("Failed to create the MessagingExtension of an already persisted party", e);
            }
        }

        // The instance returned is now managed by the party's EntityManager, whichever transaction
        // path was taken.
        return messagingIdExtension;
    }

    /**
     * Deletes the extension associated with the party in the data store.
     *
     * @param party the party about to be deleted
     */
    public static void onPartyPreDelete(Party party)
    {
        // Null is rejected before the party is used in the debug message and the lookup.
        if (party == null)
        {
            throw new IllegalArgumentException("The party may not be null");
        }

        MessagingIdExtension messagingIdExtension = null;

        if (logger.isDebugEnabled())
        {
            // getIdentity() is called only when debug logging is enabled, so it is not needed on
            // the normal path.
            logger.debug(String.format("Deleting the MessagingIdExtension associated with %s(oid=%d): %s",
                        party.getClass().getSimpleName(), party.getIdentity().getObjectId(), party.getPartyName()));
        }

        // A party without an EntityManager is treated as having no stored extension, and the
        // method ends with the "nothing to do" message.
        EntityManager entityManager = party.getEntityManager();
        // The lookup is the same one that forParty uses, so it finds the row created there.
        if (entityManager != null)
        {
            LegacyQuery<MessagingIdExtension> query =
                PersistenceUtil.createLegacyQuery(entityManager, MessagingIdExtension.class);

            query.appendEQ("associatedParty", party);
            messagingIdExtension = query.findOnly();
        }
        // messagingIdExtension stays null when there is no EntityManager or no matching row.
        if (messagingIdExtension != null)
        {
            // remove() joins the caller's transaction or opens its own, and the REMOVE cascade
            // deletes the MessagingIds along with the extension.
            messagingIdExtension.remove();
            if (logger.isDebugEnabled())
            {
                logger.debug("MessagingExtension deleted");
            }
        }
        else
        {
            if (logger.isDebugEnabled())
            {
                logger.debug("Nothing to do: the Party had no associated MessagingExtension");
            }
        }
    }


    // Deletes this instance from its data store; an instance that has no EntityManager is left
    // untouched.
    public void remove()
    {
        // Resolves the EntityManager from this object's persistence state; a transient instance,
        // such as one forParty returns for a transient party, yields null.
        EntityManager manager = PersistenceUtil.getEntityManager(this);
        // A null manager means there is nothing stored to delete, so the method returns without
        // error.
        if (manager == null)
        {
            //probably not in the datastore...
            return;
        }

        // Inside an active transaction the deletion is only scheduled and becomes final when the
        // caller commits.
        if (manager.getTransaction().isActive())
        {
            manager.remove(this);
        }
        else
        {
            // Without a transaction, the removal is wrapped in its own begin/commit so it takes
            // effect at once.
            manager.getTransaction().begin();
            manager.remove(this);
            manager.getTransaction().commit();
        }
    }

    // Reads the generated key through the accessor. It stays 0 until the instance has been
    // persisted and given an id.
    public long getJpaId()
    {
        return this.pcGetjpaId(this);
    }

    // Reports which version of the PersistenceCapable contract these methods follow.
    public int pcGetEnhancementContractVersion()
    {
        return 2;
    }

    // Resets every persistent field to its Java default. messagingIds becomes null rather than
    // empty until the StateManager replaces it.
    protected void pcClearFields()
    {
        this.associatedParty = null;
        this.jpaId = 0;
        this.jpaVersion = 0;
        this.messagingIds = null;
    }

    // Creates an instance for the StateManager with its key taken from the given object id. The
    // constructor first sets messagingIds to an empty list.
    public PersistenceCapable pcNewInstance(StateManager pcStateManager, Object oId, boolean blnNoDataStore)
    {
        MessagingIdExtension result = new MessagingIdExtension();
        // When blnNoDataStore is true, the defaults from the constructor are wiped so that no
        // value is taken for stored state.
        if (blnNoDataStore)
        {
            result.pcClearFields();
        }
        // The StateManager is attached before the key copy, and pcCopyKeyFieldsFromObjectId writes
        // jpaId directly.
        result.pcStateManager = pcStateManager;
        result.pcCopyKeyFieldsFromObjectId(oId);
        return result;
    }

    // Same as the variant above, without copying a key.
    public PersistenceCapable pcNewInstance(StateManager pcStateManager, boolean blnNoDataStore)
    {
        MessagingIdExtension result = new MessagingIdExtension();
        if (blnNoDataStore)
        {
            result.pcClearFields();
        }
        result.pcStateManager = pcStateManager;
        return result;
    }

    // Turns the checked ClassNotFoundException into an Error, so the lookup can be used inside
    // field initializers and the static block.
    static Class loadClass(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException classNotFoundException)
        {
            throw new NoClassDefFoundError(classNotFoundException.getMessage());
        }
    }

    // Sets one field from the value the StateManager hands over, chosen by absolute field index.
    public void pcReplaceField(int i)
    {
        // j is the index local to this class. pcInheritedFieldCount is never assigned here, so it
        // stays 0 and, for example, i = 3 selects messagingIds.
        int j = i - pcInheritedFieldCount;
        // A negative local index would belong to a superclass field, and none is handled here.
        if (j < 0)
        {
            throw new IllegalArgumentException();
        }
        switch (j)
        {
            case 0 :
                this.associatedParty = (Party) this.pcStateManager.replaceObjectField(this, i);
                return;

            case 1 :
                this.jpaId = pcStateManager.replaceLongField(this, i);
                return;

            case 2 :
                this.jpaVersion = pcStateManager.replaceIntField(this, i);
                // Marks the version as loaded, which pcIsDetached later reads even when jpaVersion
                // is 0.
                this.pcVersionInit = true;
                return;

            case 3 :
                this.messagingIds = (List) this.pcStateManager.replaceObjectField(this, i);
                return;
            default:
                throw new IllegalArgumentException();
        }
    }

    // Applies pcReplaceField to each index in array order.
    public void pcReplaceFields(int[] fields)
    {
        for (int i = 0; i < fields.length; i++)
        {
            this.pcReplaceField(fields[i]);
        }
    }

    // Hands one field's current value to the StateManager, using the same index mapping as
    // pcReplaceField.
    public void pcProvideField(int i)
    {
        int j = i - pcInheritedFieldCount;
        if (j < 0)
        {
            throw new IllegalArgumentException();
        }
        switch (j)
        {
            case 0 :
                this.pcStateManager.providedObjectField(this, i, this.associatedParty);
                return;
            case 1 :
                this.pcStateManager.providedLongField(this, i, this.jpaId);
                return;
            case 2 :
                this.pcStateManager.providedIntField(this, i, this.jpaVersion);
                return;
            case 3 :
                this.pcStateManager.providedObjectField(this, i, this.messagingIds);
                return;
            default:
                throw new IllegalArgumentException();
        }
    }

    public void pcProvideFields(int[] fields)
    {
        for (int i = 0; i < fields.length; i++)
        {
            this.pcProvideField(fields[i]);
        }
    }

    // Copies a single field from another instance, with no StateManager callbacks. The list is
    // shared by reference, not duplicated.
    protected void pcCopyField(MessagingIdExtension messagingIdExtension, int i)
    {
        int j = i - pcInheritedFieldCount;
        if (j < 0)
        {
            throw new IllegalArgumentException();
        }
        switch (j)
        {
            case 0 :
                this.associatedParty = messagingIdExtension.associatedParty;
                return;

            case 1 :
                this.jpaId = messagingIdExtension.jpaId;
                return;

            case 2 :
                this.jpaVersion = messagingIdExtension.jpaVersion;
                return;

            case 3 :
                this.messagingIds = messagingIdExtension.messagingIds;
                return;
            default:
                throw new IllegalArgumentException();
        }
    }

    // Copies the listed fields from another instance that is managed by the same StateManager.
    public void pcCopyFields(Object other, int[] fieldIndices)
    {
        MessagingIdExtension messagingIdExtension = (MessagingIdExtension) other;
        // Instances under different StateManagers are refused; this check runs before the null
        // check below.
        if (messagingIdExtension.pcStateManager != this.pcStateManager)
        {
            throw new IllegalArgumentException();
        }
        // Reached only when both StateManagers are equal, so null here means both instances are
        // unmanaged, which is refused.
        if (this.pcStateManager == null)
        {
            throw new IllegalStateException();
        }
        for (int i = 0; i < fieldIndices.length; i++)
        {
            this.pcCopyField(messagingIdExtension, fieldIndices[i]);
        }
    }

    // The query methods below all follow one pattern: without a StateManager they return null or
    // false, otherwise they delegate to it.
    public Object pcGetGenericContext()
    {
        if (this.pcStateManager == null)
        {
            return null;
        }
        else
        {
            return this.pcStateManager.getGenericContext();
        }
    }

    public Object pcFetchObjectId()
    {
        if (this.pcStateManager == null)
        {
            return null;
        }
        else
        {
            return this.pcStateManager.fetchObjectId();
        }
    }

    public boolean pcIsDeleted()
    {
        if (this.pcStateManager == null)
        {
            return false;
        }
        else
        {
            return this.pcStateManager.isDeleted();
        }
    }

    // Unmanaged instances never report themselves as dirty.
    public boolean pcIsDirty()
    {
        if (this.pcStateManager == null)
        {
            return false;
        }
        else
        {
            // RedefinitionHelper.dirtyCheck is run on the StateManager before its isDirty result
            // is returned.
            StateManager stateManager = this.pcStateManager;
            RedefinitionHelper.dirtyCheck(stateManager);
            return stateManager.isDirty();
        }
    }

    public boolean pcIsNew()
    {
        if (this.pcStateManager == null)
        {
            return false;
        }
        else
        {
            return this.pcStateManager.isNew();
        }
    }

    public boolean pcIsPersistent()
    {
        if (this.pcStateManager == null)
        {
            return false;
        }
        else
        {
            return this.pcStateManager.isPersistent();
        }
    }

    public boolean pcIsTransactional()
    {
        if (this.pcStateManager == null)
        {
            return false;
        }
        else
        {
            return this.pcStateManager.isTransactional();
        }
    }

    public boolean pcSerializing()
    {
        if (this.pcStateManager == null)
        {
            return false;
        }
        else
        {
            return this.pcStateManager.serializing();
        }
    }

    public void pcDirty(String fieldName)
    {
        if (this.pcStateManager == null)
        {
            return;
        }
        else
        {
            this.pcStateManager.dirty(fieldName);
            return;
        }
    }

    public StateManager pcGetStateManager()
    {
        return this.pcStateManager;
    }

    // Without a StateManager, the raw jpaVersion field is boxed; with one, the StateManager's
    // version object is returned instead.
    public Object pcGetVersion()
    {
        if (this.pcStateManager == null)
        {
            return new Integer(this.jpaVersion);
        }
        else
        {
            return this.pcStateManager.getVersion();
        }
    }

    // Synchronized so that concurrent replacements cannot both see the same old StateManager.
    public synchronized void pcReplaceStateManager(StateManager pcStateManager)
            throws SecurityException
    {
        if (this.pcStateManager != null)
        {
            // An existing StateManager decides which StateManager ends up attached, through its
            // replaceStateManager method.
            this.pcStateManager = this.pcStateManager.replaceStateManager(pcStateManager);
            return;
        }
        else
        {
            this.pcStateManager = pcStateManager;
            return;
        }
    }

    // Both methods that copy key fields into an object id throw, so only the direction from an id
    // into the fields is supported.
    public void pcCopyKeyFieldsToObjectId(FieldSupplier fieldSupplier, Object oid)
    {
        throw new InternalException();
    }

    public void pcCopyKeyFieldsToObjectId(Object oid)
    {
        throw new InternalException();
    }

    // Hands the id's long value to the consumer under jpaId's absolute index, which is 1 +
    // pcInheritedFieldCount.
    public void pcCopyKeyFieldsFromObjectId(FieldConsumer fieldConsumer, Object oid)
    {
        LongId longId = (LongId) oid;
        // The cast requires a LongId. Any other id type causes a ClassCastException.
        fieldConsumer.storeLongField(1 + pcInheritedFieldCount, longId.getId());
    }

    // Writes jpaId directly, with no StateManager notification. pcNewInstance relies on this
    // before any tracking starts.
    public void pcCopyKeyFieldsFromObjectId(Object oId)
    {
        LongId longId = (LongId) oId;
        this.jpaId = longId.getId();
    }

    // Builds a LongId for this class from a value that must be a String. The Class object is
    // looked up once and cached in extensionClass.
    public Object pcNewObjectIdInstance(Object o)
    {
        return new LongId(extensionClass != null ? extensionClass : (extensionClass = loadClass("com.elronor.collaboration.messagingids.MessagingIdExtension")), (String) o);
    }

    public Object pcNewObjectIdInstance()
    {
        // The id is built from the current raw jpaId, which is 0 before persistence assigns one.
        return new LongId(extensionClass != null ? extensionClass : (extensionClass = loadClass("com.elronor.collaboration.messagingids.MessagingIdExtension")), this.jpaId);
    }

    // The four getters share one pattern: with no StateManager they read the field directly,
    // otherwise they first report the access.
    private static final Party pcGetassociatedParty(MessagingIdExtension messagingIdExtension)
    {
        StateManager sm = messagingIdExtension.pcStateManager;
        if (sm == null)
        {
            return messagingIdExtension.associatedParty;
        }
        int i = pcInheritedFieldCount + 0;
        // accessingField lets the StateManager load a lazy field, such as the party, before the
        // raw value is read.
        sm.accessingField(i);
        return messagingIdExtension.associatedParty;
    }

    // The four setters share one pattern: they write directly when unmanaged, otherwise they pass
    // the old and new values to the StateManager.
    private static final void pcSetassociatedParty(MessagingIdExtension messagingIdExtension, Party party)
    {
        StateManager sm = messagingIdExtension.pcStateManager;
        if (sm == null)
        {
            messagingIdExtension.associatedParty = party;
            return;
        }
        else
        {
            // The StateManager is responsible for storing the new value in this case, through
            // pcReplaceField.
            sm.settingObjectField(messagingIdExtension, pcInheritedFieldCount + 0, messagingIdExtension.associatedParty, party, 0);
            return;
        }
    }

    // Index 1 is the id field, matching the order in pcFieldNames.
    private static final long pcGetjpaId(MessagingIdExtension messagingIdExtension)
    {
        StateManager sm = messagingIdExtension.pcStateManager;
        if (sm == null)
        {
            return messagingIdExtension.jpaId;
        }
        int i = pcInheritedFieldCount + 1;
        sm.accessingField(i);
        return messagingIdExtension.jpaId;
    }

    // No code in the class calls this setter; the id is set through the StateManager or
    // pcCopyKeyFieldsFromObjectId.
    private static final void pcSetjpaId(MessagingIdExtension messagingIdExtension, long val)
    {
        StateManager sm = messagingIdExtension.pcStateManager;
        if (sm == null)
        {
            messagingIdExtension.jpaId = val;
            return;
        }
        else
        {
            sm.settingLongField(messagingIdExtension, pcInheritedFieldCount + 1, messagingIdExtension.jpaId, val, 0);
            return;
        }
    }

    private static final int pcGetjpaVersion(MessagingIdExtension messagingIdExtension)
    {
        StateManager sm = messagingIdExtension.pcStateManager;
        if (sm == null)
        {
            return messagingIdExtension.jpaVersion;
        }
        int i = pcInheritedFieldCount + 2;
        sm.accessingField(i);
        return messagingIdExtension.jpaVersion;
    }

    // Index 2 is the version field, which is managed by the persistence layer through @Version.
    private static final void pcSetjpaVersion(MessagingIdExtension messagingIdExtension, int val)
    {
        StateManager sm = messagingIdExtension.pcStateManager;
        if (sm == null)
        {
            messagingIdExtension.jpaVersion = val;
            // Only the unmanaged path sets pcVersionInit itself. In the managed path,
            // pcReplaceField sets it when the value comes back.
            messagingIdExtension.pcVersionInit = true;
            return;
        }
        else
        {
            sm.settingIntField(messagingIdExtension, pcInheritedFieldCount + 2, messagingIdExtension.jpaVersion, val, 0);
            return;
        }
    }

    // Index 3 is the lazily fetched list, so accessingField must come before the read for the list
    // to be loaded.
    private static final List pcGetmessagingIds(MessagingIdExtension messagingIdExtension)
    {
        StateManager sm = messagingIdExtension.pcStateManager;
        if (sm == null)
        {
            return messagingIdExtension.messagingIds;
        }
        int i = pcInheritedFieldCount + 3;
        sm.accessingField(i);
        return messagingIdExtension.messagingIds;
    }

    // Whole-list replacement goes through the StateManager so it can track the old and new
    // collections.
    private static final void pcSetmessagingIds(MessagingIdExtension messagingIdExtension, List list)
    {
        StateManager sm = messagingIdExtension.pcStateManager;
        if (sm == null)
        {
            messagingIdExtension.messagingIds = list;
            return;
        }
        else
        {
            sm.settingObjectField(messagingIdExtension, pcInheritedFieldCount + 3, messagingIdExtension.messagingIds, list, 0);
            return;
        }
    }
    // This value offsets every field index. It is never assigned, so it stays 0 because the class
    // has no persistent superclass.
    private static int pcInheritedFieldCount;
    // The order here defines indices 0 to 3 used throughout the class, and pcFieldTypes and
    // pcFieldFlags must follow the same order.
    private static String pcFieldNames[] =
    {
        "associatedParty", "jpaId", "jpaVersion", "messagingIds"
    };
    // Types are listed per field index. Party and List are looked up by name through loadClass and
    // cached in the static Class fields.
    private static Class pcFieldTypes[] =
    {
        MessagingIdExtension.partyClass != null ? MessagingIdExtension.partyClass : (MessagingIdExtension.partyClass = loadClass("com.elronor.collaboration.Party")), Long.TYPE, Integer.TYPE, MessagingIdExtension.listClass != null ? MessagingIdExtension.listClass : (MessagingIdExtension.listClass = loadClass("java.util.List"))
    };
    // Holds one flag byte per field, in the order of pcFieldNames, and is passed unchanged to
    // PCRegistry.
    private static byte pcFieldFlags[] =
    {
        21, 26, 21, 5
    };
    // Never assigned, so null is registered as the persistent superclass.
    private static Class pcPCSuperclass;
    // Records that a version value has been set, even a value of 0, for pcIsDetached.
    protected transient boolean pcVersionInit;
    // The StateManager managing this instance, or null while the instance is unmanaged. It is
    // transient, so Java serialization does not carry it.
    protected transient StateManager pcStateManager;
    // These Class fields cache lazy loadClass lookups and are filled on first use.
    static Class partyClass;
    static Class listClass;
    static Class extensionClass;
    // Opaque detachment state, stored and returned as given by pcSetDetachedState and
    // pcGetDetachedState.
    private transient Object pcDetachedState;

    // Returns TRUE or FALSE when the answer is known, and null when it cannot be decided.
    public Boolean pcIsDetached()
    {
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
        // Any detached state other than the DESERIALIZED marker counts as detached.
        if (pcGetDetachedState() != null && pcGetDetachedState() != PersistenceCapable.DESERIALIZED)
        {
            return Boolean.TRUE;
        }
        // Without a StateManager, a non-zero or explicitly set version means the instance was
        // loaded before, so it is treated as detached.
        if (jpaVersion != 0)
        {
            return Boolean.TRUE;
        }
        else if (pcVersionInit)
        {
            return Boolean.TRUE;
        }
        else
        {
            // A fresh unmanaged instance with version 0 and no version set gives null, meaning
            // undecided.
            return null;
        }
    }

    public Object pcGetDetachedState()
    {
        return pcDetachedState;
    }

    public void pcSetDetachedState(Object state)
    {
        pcDetachedState = state;
    }

    // Runs after the field initializers above, which come earlier in the text, so the names, types
    // and flags arrays are filled by the time they are registered.
    static 
    {
        String[] fieldNames = pcFieldNames;
        Class[] fieldTypes = pcFieldTypes;
        byte[] fieldFlags = pcFieldFlags;
        // The class is looked up by name and cached in extensionClass for later
        // pcNewObjectIdInstance calls.
        Class persistentClass = extensionClass != null ? extensionClass : (extensionClass = loadClass("com.elronor.collaboration.messagingids.MessagingIdExtension"));
        // Registers the field metadata, the alias "MessagingIdExtension" and a prototype instance
        // that PCRegistry can use to create further instances.
        PCRegistry.register(persistentClass, fieldNames, fieldTypes, fieldFlags,
            pcPCSuperclass, "MessagingIdExtension", new MessagingIdExtension());
    }
    
}
