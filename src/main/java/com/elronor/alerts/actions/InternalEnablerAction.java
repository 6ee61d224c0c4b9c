/*
 * Makes one persistent alert action switch a list of other alert actions on or off when it is
 * invoked: it stores their persistence ids and a single flag, and each invoke looks up every id
 * and calls internallyDisable with the flag's negation inside that action's own transaction. Every
 * read and write of the two fields goes through the static pcGet and pcSet accessors, so an
 * attached OpenJPA StateManager can load or track them. The pcReplace, pcProvide and pcCopy
 * methods map absolute field indexes onto the two local fields by subtracting the inherited count.
 * writeExternal and readExternal must stay in the same field order.
 */
package com.elronor.alerts.actions;

import com.elronor.alerts.ActiveAlert;
import com.elronor.alerts.InprocessAlert;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.persistence.Externalizer;
import org.apache.openjpa.persistence.Factory;
import org.apache.openjpa.persistence.PersistentCollection;

/**
 * This class allows alerts to enable/disable other alert actions.
 */
@Entity
@Table(
name = "alertsInternalEnablerActions"
)
@PrimaryKeyJoinColumn(
name = "OID"
)
@Inheritance(
strategy = InheritanceType.JOINED
)
public class InternalEnablerAction extends AbstractAlertAction implements PersistenceCapable, Externalizable {

    /**
     * Holds persistence ids of the actions to switch; it stays null under the no-argument
     * constructor until OpenJPA fills it, so only the boolean constructor makes it usable at once.
     */
    @PersistentCollection
    @Column(
    name = "ActionIds"
    )
    @Externalizer("com.elronor.alerts.PersistenceUtil.StringCollectionExternalizer")
    @Factory("com.elronor.alerts.PersistenceUtil.StringCollectionFactory")
    private Collection<String> alertActions;
    
    /**
     * True means invoke re-enables the listed actions and false means it disables them.
     */
    @Column(
    name = "EnableActions"
    )
    private boolean enableActions;

    /**
     * No-argument constructor used by OpenJPA.
     */
    public InternalEnablerAction() {    
    }

    /**
     * Constructs an action that enables/disables AlertActions (and alert action like objects).
     * @param enable true if the items should be enabled or false for disabled
     */
    public InternalEnablerAction(boolean enable) {
        // An ArrayList keeps duplicates, so adding the same id twice makes invoke switch that
        // action twice.
        alertActions = new ArrayList<String>();
        enableActions = enable;
    }
    
    @Override
    public Object copy() {
        // The flag goes through the constructor so the target starts with an empty list, which
        // copyInto then fills.
        InternalEnablerAction copy = new InternalEnablerAction(pcGetenableActions(this));
        copyInto(copy);
        return copy;
    }
    
    /**
     * The target must be an InternalEnablerAction whose collection already exists, as the boolean
     * constructor ensures; ids are appended to it, not replacing what it holds.
     */
    @Override
    public void copyInto(Object obj) {
        if (obj == null) {
            return;
        }
        super.copyInto(obj);
        InternalEnablerAction copy = (InternalEnablerAction) obj;
        pcSetenableActions(copy,pcGetenableActions(this));
        pcGetalertActions(copy).addAll(pcGetalertActions(this));
    }

    /**
     * Adds an alert action that should be enabled/disabled
     * @param alertActionId the persistence id of the alert action
     */
    public void addAlertAction(String alertActionId) {
        pcGetalertActions(this).add(alertActionId);
    }

    /**
     * Controls if the actions will be enabled or disabled
     * @param enable true if the actions should be enabled, false if disabled.
     */
    public void enableActions(boolean enable) {
        // Writing through pcSetenableActions lets an attached state manager see the change.
        pcSetenableActions(this,enable);

    }

    /**
     * Returns an unmodifiable list of the items the entry
     * will internally disable
     * @return an unmodifiable list of ids that are disabled
     */
    public Collection<String> getAlertActionIds() {
        // Callers get a read-only view that still reflects later adds and removes.
        return Collections.unmodifiableCollection(pcGetalertActions(this));
    }

    /**
     * Unknown ids are skipped when the lookup returns null. With enableActions true each found
     * action gets internallyDisable(false), and each change is committed in its own transaction,
     * so an error partway leaves earlier actions already switched.
     */
    @Override
    public void invoke(ActiveAlert alert) {
        Iterator<String> itr = getAlertActionIds().iterator();
        while (itr.hasNext()) {
            AbstractAlertAction action = AbstractAlertAction.getAlertAction(itr.next());
            if (null != action) {
                action.getEntityManager().getTransaction().begin();
                action.internallyDisable(!pcGetenableActions(this));
                action.getEntityManager().getTransaction().commit();           
            }
        }
    }
    
    /**
     * Does the same work as the ActiveAlert variant; the alert argument is not used.
     */
    @Override
    public void invoke(InprocessAlert alert) {
        Iterator<String> itr = getAlertActionIds().iterator();
        while (itr.hasNext()) {
            AbstractAlertAction action = AbstractAlertAction.getAlertAction(itr.next());
            if (null != action) {
                action.getEntityManager().getTransaction().begin();
                action.internallyDisable(!pcGetenableActions(this));
                action.getEntityManager().getTransaction().commit();           
            }
        }
    }

    /**
     * Returns the flag indicating if the set of alert actions will be enabled or disabled.
     * @return true if the actions should be enabled, false otherwise.
     */
    public boolean isEnableActions() {
        return pcGetenableActions(this);
    }

    /**
     * Removes an alert action id from the collection of actions this action affects.
     * @param alertActionId id of the alert action to remove
     */
    public void removeAlertAction(String alertActionId){
        // Collection.remove drops only one matching id, so an id added twice stays once.
        pcGetalertActions(this).remove(alertActionId);
    }

    /**
     * Removes all alert actions the action knows about.
     */
    public void removeAllAlertActions() {
       pcGetalertActions(this).clear();
    }

    /**
     * Class references cached lazily by class$ the first time the static initializer needs them.
     */
    static Class abstractAlertActionClass;
    static Class collectionClass;
    static Class internalEnablerActionClass;
    private static String[] pcFieldNames;
    private static Class[] pcFieldTypes;
    private static byte[] pcFieldFlags;
    private static Class pcPCSuperclass;
    /**
     * Set once at class load, before the static block runs; every field index in this class is
     * offset by it.
     */
    private static int pcInheritedFieldCount = AbstractAlertAction.pcGetManagedFieldCount();
    protected transient boolean pcVersionInit;
    
    static {
        // Names, types and flags are parallel arrays in managed-field order: index 0 is
        // alertActions and index 1 is enableActions, matching the switch cases below.
        pcFieldNames = new String[]{"alertActions", "enableActions"};
        pcFieldTypes = new Class[]{ (collectionClass != null) ? collectionClass : 
                            (collectionClass = class$("java.util.Collection")), Boolean.TYPE};
        pcFieldFlags = new byte[]{5, 26};
        pcPCSuperclass = (abstractAlertActionClass != null) ? abstractAlertActionClass : 
            (abstractAlertActionClass = class$("com.elronor.alerts.actions.AbstractAlertAction"));
        // The registry also receives a prototype built with the no-argument constructor, whose
        // collection is null.
        PCRegistry.register((internalEnablerActionClass != null) ? internalEnablerActionClass : 
            (internalEnablerActionClass = class$("com.elronor.alerts.actions.InternalEnablerAction")), 
            pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "InternalEnablerAction", new InternalEnablerAction());
    }

    public int pcGetEnhancementContractVersion() {
        return 2;
    }

    /**
     * Wraps ClassNotFoundException as NoClassDefFoundError so the static initializer needs no
     * checked exception.
     */
    static Class class$(String s) {
        try {
            return Class.forName(s);
        }
        catch (ClassNotFoundException classnotfoundexception) {
            throw new NoClassDefFoundError(classnotfoundexception.getMessage());
        }
    }

    /**
     * The superclass is cleared first, then the two local fields drop to their default values.
     */
    protected void pcClearFields() {
        super.pcClearFields();
        alertActions = null;
        enableActions = false;
    }

    /**
     * When clear is set the new instance's fields are cleared; oid is the object id copied into its key fields.
     */
    public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear) {
        InternalEnablerAction result = new InternalEnablerAction();
        if (clear) {
            result.pcClearFields();
        }
        result.pcStateManager = sm;
        result.pcCopyKeyFieldsFromObjectId(oid);
        return result;
    }

    /**
     * Unlike the oid variant, no key fields are copied, so the new instance carries no identity.
     */
    public PersistenceCapable pcNewInstance(StateManager sm, boolean clear) {
        InternalEnablerAction result = new InternalEnablerAction();
        if (clear) {
            result.pcClearFields();
        }
        result.pcStateManager = sm;
        return result;
    }

    /**
     * Two local managed fields are added to the count of the whole superclass chain.
     */
    protected static int pcGetManagedFieldCount() {
        return 2 + AbstractAlertAction.pcGetManagedFieldCount();
    }

    /**
     * Indexes are absolute across the hierarchy: with, say, 4 inherited fields, index 5 becomes 1
     * and replaces enableActions, while index 3 becomes negative and goes to the superclass
     * restored to 3.
     */
    public void pcReplaceField(int i) {
        i -= pcInheritedFieldCount;
        if (i < 0) {
            super.pcReplaceField(i + pcInheritedFieldCount);
            return;
        }
        switch (i) {
        case 0: 
            alertActions = (Collection)pcStateManager.replaceObjectField(this, i + pcInheritedFieldCount);
            return;

        case 1: 
            enableActions = pcStateManager.replaceBooleanField(this, i + pcInheritedFieldCount);
            return;
        }
        // Any index beyond the two local fields is rejected.
        throw new IllegalArgumentException();
    }

    public void pcReplaceFields(int[] fields) {
        int i = 0;
        while (i < fields.length) {
            pcReplaceField(fields[i]);
            i++;
        }
    }

    /**
     * Hands the current field value to the state manager, using the same index mapping as
     * pcReplaceField.
     */
    public void pcProvideField(int i) {
        i -= pcInheritedFieldCount;
        if (i < 0) {
            super.pcProvideField(i + pcInheritedFieldCount);
            return;
        }
        switch (i) {
        case 0: 
            pcStateManager.providedObjectField(this, i + pcInheritedFieldCount, alertActions);
            return;

        case 1: 
            pcStateManager.providedBooleanField(this, i + pcInheritedFieldCount, enableActions);
            return;
        }
        throw new IllegalArgumentException();
    }

    public void pcProvideFields(int[] fields) {
        int i = 0;
        while (i < fields.length) {
            pcProvideField(fields[i]);
            i++;
        }
    }

    /**
     * The collection reference itself is copied, so both instances then share one collection.
     */
    protected void pcCopyField(InternalEnablerAction other, int i) {
        i -= pcInheritedFieldCount;
        if (i < 0) {
            super.pcCopyField(other, i + pcInheritedFieldCount);
            return;
        }
        switch (i) {
        case 0:
            alertActions = other.alertActions;
            return;

        case 1:
            enableActions = other.enableActions;
            return;
        }
        throw new IllegalArgumentException();
    }

    /**
     * Copying is only allowed between instances that share the same non-null state manager.
     */
    public void pcCopyFields(Object obj, int[] fields) {
        InternalEnablerAction other = (InternalEnablerAction)obj;
        if (other.pcStateManager != pcStateManager) {
            throw new IllegalArgumentException();
        }
        if (pcStateManager == null) {
            throw new IllegalStateException();
        }
        int i = 0;
        while (i < fields.length) {
            pcCopyField(other, fields[i]);
            i++;
        }
    }

    /**
     * Without a state manager the raw field is returned; otherwise accessingField is called first
     * so the manager can load the value before it is read.
     */
    private static final Collection pcGetalertActions(InternalEnablerAction instance) {
        if (instance.pcStateManager == null) {
            return instance.alertActions;
        }
        int i = pcInheritedFieldCount + 0;
        instance.pcStateManager.accessingField(i);
        return instance.alertActions;        
    }

    /**
     * When managed, the old and new values go to the state manager rather than being assigned
     * here.
     */
    private static final void pcSetalertActions(InternalEnablerAction instance, Collection val) {
        if (instance.pcStateManager == null) {
            instance.alertActions = val; 
            return;
        } else {
            instance.pcStateManager.settingObjectField(instance, pcInheritedFieldCount + 0, instance.alertActions, val, 0);
            return;
        }
    }

    private static final boolean pcGetenableActions(InternalEnablerAction instance) {
        if (instance.pcStateManager == null) {
            return instance.enableActions;
        }
        int i = pcInheritedFieldCount + 1;
        instance.pcStateManager.accessingField(i);
        return instance.enableActions;        
    }

    private static final void pcSetenableActions(InternalEnablerAction instance, boolean val) {
        if (instance.pcStateManager == null) {
            instance.enableActions = val; 
            return;
        } else {
            instance.pcStateManager.settingBooleanField(instance, pcInheritedFieldCount + 1, instance.enableActions, val, 0);
            return;
        }
    }

    @SuppressWarnings("unchecked")
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        pcReadUnmanaged(in);
        pcSetDetachedState(in.readObject());
        pcReplaceStateManager((StateManager) in.readObject());
        isEnabled = in.readBoolean();
        isInternallyDisabled = in.readBoolean();
        jpaId = in.readLong();
        jpaVersion = in.readInt();
        alertActions = (Collection)in.readObject();
        // A deserialized instance that carries a state manager lets it rewrap the detached
        // collection before use.
        if(pcStateManager != null) {
            pcStateManager.proxyDetachedDeserialized(4);
        }
        enableActions = in.readBoolean();
        return;
    }

    protected void pcReadUnmanaged(ObjectInput in) throws IOException, ClassNotFoundException {
        super.pcReadUnmanaged(in);
    }

    /**
     * If an attached state manager writes the detached form itself, nothing else is written here.
     */
    public void writeExternal(ObjectOutput out) throws IOException {
        pcWriteUnmanaged(out);
        if(pcStateManager != null) {
            if(pcStateManager.writeDetached(out)) {
                return;
            }
        } else {
            // A detached instance writes its detached state and a null state manager, which
            // readExternal reads back in that order.
            out.writeObject(pcGetDetachedState());
            out.writeObject(null);
        }
        out.writeBoolean(isEnabled);
        out.writeBoolean(isInternallyDisabled);
        out.writeLong(jpaId);
        out.writeInt(jpaVersion);
        out.writeObject(alertActions);
        out.writeBoolean(enableActions);
        return;
    }
    
    protected void pcWriteUnmanaged(ObjectOutput out) throws IOException {
        super.pcWriteUnmanaged(out);
    }
}
