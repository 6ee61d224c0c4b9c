package com.elronor.collaboration.transport.ebics;

import com.dalrolia.cluster.tokenmanager.TokenManager;
import com.dalrolia.util.StringUtil;
import com.elronor.persistence.AbstractPersistableObject;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import org.apache.openjpa.util.InternalException;

/**
 * This is an Entity class that manages order IDs, which must be auto-incremented throughout the
 * lifespan of the installation, in order to provide a unique ID with which to match requests and
 * responses.
 * 
 * The OrderIDs are held for each customer, order type and bank. The ID is held in 4 chars of
 * Base36, and is stored in a DB row, once persisted. Updates must be synchronized in the DB and in
 * the process.
 */
@Entity
@Table(name = "EbicsOrderNumber")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "NP_BOOLEAN_RETURN_NULL", justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public class EbicsOrderNumber extends AbstractPersistableObject
        implements org.apache.openjpa.enhance.PersistenceCapable, java.io.Externalizable {
    /**
     * The min automatically-generated order ID. See {@link #getValue}
     */
    private static final int MIN_ORDER_ID = EbicsTools.b36ToInt("A000");

    /**
     * The MAX automatically-generated order ID. See {@link #getValue}
     */
    private static final int MAX_ORDER_ID = EbicsTools.b36ToInt("ZZZZ");

    /**
     * Separator character for the orderKey.
     */
    private static final char ORDER_KEY_SEP = ':';

    /**
     * database id
     */
    @Id
    @Column(name = "OID")
    @GeneratedValue
    private long jpaId;
    /**
     * concatenation of customerID, shortOrderType, and bankID
     */
    @Column(name = "OrderKey")
    private String orderKey;
    /**
     * 4 characters of Base36. The largest value is ZZZZ (36^4 - 1 = 1,679,615).
     */
    @Column(name = "OrderId")
    private String value;
    /**
     * customerID for the scope of this OrderNumber
     */
    private transient String customerId;
    /**
     * bankID for the scope of this OrderNumber
     */
    private transient String bankId;
    /**
     * shortOrderType for the scope of this OrderNumber
     */
    private transient String shortOrderType;
    /**
     * the order type as passed by the caller; not persisted, so it is null on instances created
     * without one.
     */
    private transient String orderType;
    /**
     * true when overrideValue or forceValue set the value and getNextValue has not yet applied it.
     */
    private transient boolean valueOverridden;

    /**
     * Creates a new instance for the specified customer/bank/orderType set.
     * 
     * @param customerId
     * @param bankId
     * @param orderType the order type; the short order type is extracted from it and used in the
     *        order key.
     */
    public EbicsOrderNumber(String customerId, String bankId, String orderType) {
        super();
        this.orderType = orderType;
        this.customerId = customerId;
        this.bankId = bankId;
        shortOrderType = EbicsTools.extractShortOrderType(orderType);
        // The key is customerId:shortOrderType:bankId. String.format prints a null part as "null"
        // instead of failing.
        orderKey = String.format("%s%c%s%c%s", //
            customerId, ORDER_KEY_SEP, shortOrderType, ORDER_KEY_SEP, bankId);
    }

    public long getJpaId() {
        return pcGetjpaId(this);
    }

    /**
     * Sets the order ID to one below the passed in value, so that the next call to
     * {@link #getNextValue} yields the value the user passed in.
     * 
     * @param value 4 characters of big endian Base36. If null, empty or blank, nothing changes.
     */
    public void overrideValue(String value) {
        if (!StringUtil.isNullEmptyOrBlank(value)) {
            // The value is stored one below the requested one, so the increment in getNextValue
            // lands on it. For example, "B000" is stored as "AZZZ".
            setOrderId(EbicsTools.b36ToInt(value) - 1);
            valueOverridden = true;
        }
    }

    /**
     * Sets the Order # to the passed in value.
     * 
     * @param value 4 characters of big endian Base36
     */
    public void forceValue(String value) {
        setOrderId(EbicsTools.b36ToInt(value));
        valueOverridden = true;
    }

    /**
     * Sets the value as a 4-character base-36 String.
     * 
     * If the orderID is beyond the maximum, or if the orderID is 0, set it to MIN. If it is below
     * MIN, set it to MAX.
     */
    private void setOrderId(int orderInt) {
        // Zero and anything past ZZZZ both become A000, which gives the rollover in getNextValue.
        // A nonzero value below A000 becomes ZZZZ, so overrideValue("A000") stores ZZZZ and the
        // next increment wraps back to A000.
        if (orderInt == 0 || orderInt > MAX_ORDER_ID) {
            orderInt = MIN_ORDER_ID;
        } else if (orderInt < MIN_ORDER_ID) {
            orderInt = MAX_ORDER_ID;
        }
        pcSetvalue(this, EbicsTools.intToB36(orderInt, 4));
    }

    /**
     * @return The base-36 value, between MIN and MAX.
     */
    public String getValue() {
        return pcGetvalue(this);
    }

    /**
     * Atomically increment the counter and return the next. If the value exceeds the maximum, we
     * roll over to the smallest value and continue.
     */
    public String getNextValue() {
        EntityManager entityManager = null;

        try {
            entityManager = PersistenceUtil.createEntityManager();
            // begin a tranaction
            entityManager.getTransaction().begin();
            // get the orderID token
            TokenManager.getInstance().getToken(getOrderKey());
            // find this object in the database, by the key values
            final LegacyQuery query = PersistenceUtil.createLegacyQuery(entityManager,
                EbicsOrderNumber.class);
            query.appendEQ("orderKey", getOrderKey());
            EbicsOrderNumber jpaOrderNumber = (EbicsOrderNumber) query.findOnly();
            // if not in the database, persist this object
            if (jpaOrderNumber == null) {
                // With no row for this key yet, this instance becomes the new row. Its value is
                // null unless overrideValue or forceValue set it first.
                jpaOrderNumber = this;
                // else copy the state of this object onto the retrieved JPA and persist
            } else {
                // copy the current value onto the jpaOrderNumber (this supports overrideValue and
                // forceValue)
                if (valueOverridden) {
                    // A value set on this instance by overrideValue or forceValue replaces the
                    // stored row's value before the increment. Otherwise the stored value is
                    // incremented as is.
                    pcSetvalue(jpaOrderNumber, pcGetvalue(this));
                }
            }
            // get the current orderid value as an int
            int orderInt = EbicsTools.b36ToInt(pcGetvalue(jpaOrderNumber));
            // increment and store on object that we persist
            jpaOrderNumber.setOrderId(orderInt + 1);
            jpaOrderNumber.persist();
            // commit to the database
            entityManager.getTransaction().commit();
            // keep this object's value in sync with the persisted one.
            pcSetvalue(this, pcGetvalue(jpaOrderNumber));
            valueOverridden = false;
        } finally {
            // release token
            TokenManager.getInstance().returnToken(getOrderKey());
            if (entityManager != null) {
                if (entityManager.getTransaction().isActive()) {
                    entityManager.getTransaction().rollback();
                }
                entityManager.close();
            }
        }
        return pcGetvalue(this);
    }

    /**
     * the key that makes this unique: customerID, shortOrderType, bankID.
     */
    public String getOrderKey() {
        return pcGetorderKey(this);
    }

    public String getCustomerId() {
        return customerId;
    }

    public String getBankId() {
        return bankId;
    }

    public String getShortOrderType() {
        return shortOrderType;
    }

    /**
     * This is null on instances that OpenJPA loads or deserializes, because orderType is not
     * persisted.
     */
    public String getOrderType() {
        return orderType;
    }

    public int pcGetEnhancementContractVersion() {
        return 2;
    }

    /**
     * OpenJPA needs this no-arg constructor to create instances. The transient scope fields stay
     * null on them.
     */
    public EbicsOrderNumber() {
        super();
        orderKey = null;
        value = null;
    }

    static java.lang.Class classForName(String name) {
        try {
            return java.lang.Class.forName(name);
        } catch (ClassNotFoundException e) {
            // The checked lookup failure becomes an Error, because callers such as the static
            // initializer cannot declare it.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    protected void pcClearFields() {
        jpaId = 0;
        orderKey = null;
        value = null;
    }

    public org.apache.openjpa.enhance.PersistenceCapable pcNewInstance(
            org.apache.openjpa.enhance.StateManager sm, Object oid, boolean clear) {
        final EbicsOrderNumber obj = new EbicsOrderNumber();
        if (clear) {
            obj.pcClearFields();
        }
        obj.pcStateManager = sm;
        obj.pcCopyKeyFieldsFromObjectId(oid);
        return obj;
    }

    public org.apache.openjpa.enhance.PersistenceCapable pcNewInstance(
            org.apache.openjpa.enhance.StateManager sm, boolean clear) {
        final EbicsOrderNumber obj = new EbicsOrderNumber();
        if (clear) {
            obj.pcClearFields();
        }
        obj.pcStateManager = sm;
        return obj;
    }

    protected static int pcGetManagedFieldCount() {
        // This must equal the length of pcFieldNames, pcFieldTypes and pcFieldFlags.
        return 3;
    }

    public void pcReplaceField(int idx) {
        // Field indexes are offset by the inherited count, which is 0 because there is no
        // persistent superclass. Positions 0, 1 and 2 are jpaId, orderKey and value, and they must
        // match the order of pcFieldNames, pcFieldTypes and pcFieldFlags.
        int pos = idx - pcInheritedFieldCount;
        if (pos < 0) {
            throw new IllegalArgumentException();
        }
        switch (pos) {
            case 0:
                jpaId = pcStateManager.replaceLongField(this, idx);
                return;

            case 1:
                orderKey = pcStateManager.replaceStringField(this, idx);
                return;

            case 2:
                value = pcStateManager.replaceStringField(this, idx);
                return;

        }
        throw new IllegalArgumentException();
    }

    public void pcReplaceFields(int[] indices) {
        for (int i = 0; i < indices.length; i++) {
            pcReplaceField(indices[i]);
        }
    }

    public void pcProvideField(int idx) {
        final int pos = idx - pcInheritedFieldCount;
        if (pos < 0) {
            throw new IllegalArgumentException();
        }
        switch (pos) {
            case 0:
                pcStateManager.providedLongField(this, idx, jpaId);
                return;

            case 1:
                pcStateManager.providedStringField(this, idx, orderKey);
                return;

            case 2:
                pcStateManager.providedStringField(this, idx, value);
                return;

        }
        throw new IllegalArgumentException();
    }

    public void pcProvideFields(int[] indices) {
        for (int i = 0; i < indices.length; i++) {
            pcProvideField(indices[i]);
        }
    }

    protected void pcCopyField(EbicsOrderNumber objFrom, int idx) {
        final int pos = idx - pcInheritedFieldCount;
        if (pos < 0) {
            throw new IllegalArgumentException();
        }
        switch (pos) {
            case 0:
                jpaId = objFrom.jpaId;
                return;

            case 1:
                orderKey = objFrom.orderKey;
                return;

            case 2:
                value = objFrom.value;
                return;

        }
        throw new IllegalArgumentException();
    }

    public void pcCopyFields(Object fromObj, int[] indices) {
        final EbicsOrderNumber objFrom = (EbicsOrderNumber) fromObj;
        // Fields may only be copied between instances that share the same state manager, and that
        // manager must not be null.
        if (objFrom.pcStateManager != pcStateManager) {
            throw new IllegalArgumentException();
        }
        if (pcStateManager == null) {
            throw new IllegalStateException();
        }
        for (int i = 0; i < indices.length; i++) {
            pcCopyField(objFrom, indices[i]);
        }
    }

    public Object pcGetGenericContext() {
        if (pcStateManager == null) {
            return null;
        }
        return pcStateManager.getGenericContext();
    }

    public Object pcFetchObjectId() {
        if (pcStateManager == null) {
            return null;
        }
        return pcStateManager.fetchObjectId();
    }

    public boolean pcIsDeleted() {
        if (pcStateManager == null) {
            return false;
        }
        return pcStateManager.isDeleted();
    }

    public boolean pcIsDirty() {
        if (pcStateManager == null) {
            return false;
        }
        org.apache.openjpa.enhance.RedefinitionHelper.dirtyCheck(pcStateManager);
        return pcStateManager.isDirty();
    }

    public boolean pcIsNew() {
        if (pcStateManager == null) {
            return false;
        }
        return pcStateManager.isNew();
    }

    public boolean pcIsPersistent() {
        if (pcStateManager == null) {
            return false;
        }
        return pcStateManager.isPersistent();
    }

    public boolean pcIsTransactional() {
        if (pcStateManager == null) {
            return false;
        }
        return pcStateManager.isTransactional();
    }

    public boolean pcSerializing() {
        if (pcStateManager == null) {
            return false;
        }
        return pcStateManager.serializing();
    }

    public void pcDirty(String fieldName) {
        if (pcStateManager == null) {
            return;
        }
        pcStateManager.dirty(fieldName);
    }

    public org.apache.openjpa.enhance.StateManager pcGetStateManager() {
        return pcStateManager;
    }

    public Object pcGetVersion() {
        if (pcStateManager == null) {
            return null;
        }
        return pcStateManager.getVersion();
    }

    public synchronized void pcReplaceStateManager(org.apache.openjpa.enhance.StateManager sm)
            throws SecurityException {
        if (pcStateManager != null) {
            pcStateManager = pcStateManager.replaceStateManager(sm);
        } else {
            pcStateManager = sm;
        }
    }

    public void pcCopyKeyFieldsToObjectId(org.apache.openjpa.enhance.FieldSupplier fs,
            Object oid) {
        throw new InternalException();
    }

    public void pcCopyKeyFieldsToObjectId(Object oid) {
        throw new InternalException();
    }

    public void pcCopyKeyFieldsFromObjectId(org.apache.openjpa.enhance.FieldConsumer fc,
            Object oid) {
        // Identity is a single long key carried in an OpenJPA LongId, so any other id type fails
        // this cast.
        final org.apache.openjpa.util.LongId o = (org.apache.openjpa.util.LongId) oid;
        fc.storeLongField(0 + pcInheritedFieldCount, o.getId());
    }

    public void pcCopyKeyFieldsFromObjectId(Object oid) {
        final org.apache.openjpa.util.LongId o = (org.apache.openjpa.util.LongId) oid;
        jpaId = o.getId();
    }

    public Object pcNewObjectIdInstance(Object obj) {
        // The Class object is looked up once and cached in ebicsOrderNumberClass. The String
        // argument becomes the LongId key.
        return new org.apache.openjpa.util.LongId(ebicsOrderNumberClass != null ? ebicsOrderNumberClass
                : (ebicsOrderNumberClass = classForName(
                    "com.elronor.collaboration.transport.ebics.EbicsOrderNumber")),
            (String) obj);
    }

    public Object pcNewObjectIdInstance() {
        return new org.apache.openjpa.util.LongId(ebicsOrderNumberClass != null ? ebicsOrderNumberClass
                : (ebicsOrderNumberClass = classForName(
                    "com.elronor.collaboration.transport.ebics.EbicsOrderNumber")),
            jpaId);
    }

    private static final long pcGetjpaId(EbicsOrderNumber o) {
        if (o.pcStateManager == null) {
            return o.jpaId;
        }
        o.pcStateManager.accessingField(pcInheritedFieldCount + 0);
        return o.jpaId;
    }

    private static final void pcSetjpaId(EbicsOrderNumber o, long val) {
        if (o.pcStateManager == null) {
            o.jpaId = val;
        } else {
            o.pcStateManager.settingLongField(o, pcInheritedFieldCount + 0, o.jpaId, val, 0);
        }
    }

    private static final String pcGetorderKey(EbicsOrderNumber o) {
        if (o.pcStateManager == null) {
            return o.orderKey;
        }
        o.pcStateManager.accessingField(pcInheritedFieldCount + 1);
        return o.orderKey;
    }

    private static final void pcSetorderKey(EbicsOrderNumber o, String val) {
        if (o.pcStateManager == null) {
            o.orderKey = val;
        } else {
            o.pcStateManager.settingStringField(o, pcInheritedFieldCount + 1, o.orderKey, val, 0);
        }
    }

    /**
     * With a state manager attached, accessingField lets OpenJPA load the field before it is read.
     * Reads of value, orderKey and jpaId must use these accessors and not the fields directly.
     */
    private static final String pcGetvalue(EbicsOrderNumber o) {
        if (o.pcStateManager == null) {
            return o.value;
        }
        o.pcStateManager.accessingField(pcInheritedFieldCount + 2);
        return o.value;
    }

    /**
     * With a state manager attached, the change is reported through settingStringField, so OpenJPA
     * sees the field as dirty. Assigning the field directly would skip that and the new value
     * would not be written.
     */
    private static final void pcSetvalue(EbicsOrderNumber o, String val) {
        if (o.pcStateManager == null) {
            o.value = val;
        } else {
            o.pcStateManager.settingStringField(o, pcInheritedFieldCount + 2, o.value, val, 0);
        }
    }

    public Boolean pcIsDetached() {
        if (pcStateManager != null) {
            return pcStateManager.isDetached() ? Boolean.TRUE : Boolean.FALSE;
        } else if ((pcGetDetachedState() != null
                && pcGetDetachedState() != org.apache.openjpa.enhance.PersistenceCapable.DESERIALIZED)
                || jpaId != 0) {
            return Boolean.TRUE;
        } else if (pcisDetachedStateDefinitive()) {
            return Boolean.FALSE;
        }
        return null;
    }

    private boolean pcisDetachedStateDefinitive() {
        return false;
    }

    public Object pcGetDetachedState() {
        return pcDetachedState;
    }

    public void pcSetDetachedState(Object state) {
        pcDetachedState = state;
    }

    private transient Object pcDetachedState;

    public void readExternal(java.io.ObjectInput in)
            throws java.io.IOException, ClassNotFoundException {
        pcReadUnmanaged(in);
        pcSetDetachedState(in.readObject());
        // The state manager read here goes through pcReplaceStateManager, so an existing manager
        // decides how it is replaced.
        pcReplaceStateManager((org.apache.openjpa.enhance.StateManager) in.readObject());
        jpaId = in.readLong();
        orderKey = (String) in.readObject();
        value = (String) in.readObject();
    }

    protected void pcReadUnmanaged(java.io.ObjectInput in)
            throws java.io.IOException, ClassNotFoundException {}

    /**
     * The order written here must match readExternal: unmanaged data, detached state, state
     * manager, jpaId, orderKey, value. The transient customerId, bankId, shortOrderType and
     * orderType are not written, so after a round trip their getters return null.
     */
    public void writeExternal(java.io.ObjectOutput out) throws java.io.IOException {
        pcWriteUnmanaged(out);
        if (pcStateManager != null) {
            // When the state manager writes the detached form itself, the managed fields are not
            // written here.
            if (pcStateManager.writeDetached(out)) {
                return;
            }
        } else {
            out.writeObject(pcGetDetachedState());
            out.writeObject(null);
        }
        out.writeLong(jpaId);
        out.writeObject(orderKey);
        out.writeObject(value);
    }

    protected void pcWriteUnmanaged(java.io.ObjectOutput out) throws java.io.IOException {}

    private static String[] pcFieldNames = {"jpaId", "orderKey", "value"};

    private static Class[] pcFieldTypes =
            {long.class, EbicsOrderNumber.stringClass != null ? EbicsOrderNumber.stringClass
                    : (EbicsOrderNumber.stringClass = classForName("java.lang.String")),
                    EbicsOrderNumber.stringClass != null ? EbicsOrderNumber.stringClass
                    : (EbicsOrderNumber.stringClass = classForName("java.lang.String"))};

    private static byte[] pcFieldFlags = {26, 26, 26, };

    private static java.lang.Class pcPCSuperclass = null;

    protected transient org.apache.openjpa.enhance.StateManager pcStateManager;

    static java.lang.Class stringClass;

    static java.lang.Class ebicsOrderNumberClass;

    private static int pcInheritedFieldCount = 0;

    static {
        // This registers the class with OpenJPA together with its field metadata. It runs when the
        // class loads, before any instance is managed.
        org.apache.openjpa.enhance.PCRegistry.register(ebicsOrderNumberClass != null ? ebicsOrderNumberClass
                : (ebicsOrderNumberClass = classForName(
                    "com.elronor.collaboration.transport.ebics.EbicsOrderNumber")),
            pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "EbicsOrderNumber",
            new EbicsOrderNumber());
    }
}
