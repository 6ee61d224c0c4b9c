/*
 * Declares the cXML business protocol as a single-table JPA entity. It defaults to version 1.0
 * with CXMLMessageSecurity, allows only HTTP and HTTPS exchange points, and reports itself as
 * default routed. The remainder implements the OpenJPA persistence-capable contract. The class
 * manages no fields of its own, so field operations below the inherited count go to
 * BusinessProtocol and any higher index throws. A static block registers the class with
 * PCRegistry. Externalization writes the inherited fields in a fixed order, and reading must
 * follow exactly the same order.
 */
package com.elronor.collaboration;

import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.http.HttpExchangePoint;
import com.elronor.collaboration.transport.http.HttpsExchangePoint;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;

@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public class CXML extends BusinessProtocol implements PersistenceCapable, Externalizable {

    public static final String PROTOCOL_VERSION = "1.0";

    /**
     * A static set, filled once, that getValidExchangePointTypes returns directly, so it is shared
     * by every instance.
     */
    private static final Set<String> validExchangePointTypes = new HashSet<String>();
    static {
        validExchangePointTypes.add(HttpExchangePoint.TRANSPORT_TYPE);
        validExchangePointTypes.add(HttpsExchangePoint.TRANSPORT_TYPE);
    }

    /**
     * Default constructor setting the protocol version and the default message
     * security.
     */
    public CXML() {
        super();
        setVersion(PROTOCOL_VERSION);
        setMessageSecurity(new CXMLMessageSecurity());
    }

    @Override
    protected String getDefaultProtocolType() {
        return "cXML";
    }

    @Override
    protected Set getValidExchangePointTypes() {
        return validExchangePointTypes;
    }

    /**
     * @see com.elronor.collaboration.BusinessProtocol#isDefaultRouted()
     */
    @Override
    public boolean isDefaultRouted() {
        return true;
    }

    @Override
    public Object copy() {
        // The copy starts from a new CXML with the default version and security, and copyInto then
        // overwrites it with the source's inherited state.
        final CXML theCopy = new CXML();
        copyInto(theCopy);
        return theCopy;
    }

    /** @see com.elronor.collaboration.BusinessProtocol#copyInto(java.lang.Object) */
    @Override
    public void copyInto(Object to) {
        // A null target is ignored instead of being passed to the superclass.
        if (to == null)
            return;
        super.copyInto(to);
    }

    @Override
    public int pcGetEnhancementContractVersion() {
        return 2;
    }

    /**
     * Turns a checked ClassNotFoundException into an unchecked NoClassDefFoundError, so the static
     * initializer can resolve classes without a try block.
     */
    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    @Override
    protected void pcClearFields() {
        super.pcClearFields();
    }

    @Override
    public PersistenceCapable pcNewInstance(StateManager sm, Object oid,
            boolean clear) {
        // Builds a fresh instance, optionally clears its fields, attaches the given state manager
        // and then fills the key fields from the object id.
        CXML result = new CXML();
        if (clear) {
            result.pcClearFields();
        }
        result.pcStateManager = sm;
        result.pcCopyKeyFieldsFromObjectId(oid);
        return result;
    }

    @Override
    public PersistenceCapable pcNewInstance(StateManager sm, boolean clear) {
        CXML result = new CXML();
        if (clear) {
            result.pcClearFields();
        }
        result.pcStateManager = sm;
        return result;
    }

    /**
     * Adds zero own fields to the inherited count. If BusinessProtocol manages N fields, this also
     * returns N.
     */
    protected static int pcGetManagedFieldCount() {
        return 0 + BusinessProtocol.pcGetManagedFieldCount();
    }

    @Override
    public void pcReplaceField(int listIndex) {
        // Indexes are shifted by the inherited count. With N inherited fields, index N-1 gives -1
        // and goes to the superclass, while index N gives 0 and falls to the default branch,
        // because no own fields exist.
        int i = listIndex - pcInheritedFieldCount;
        if (i < 0) {
            super.pcReplaceField(listIndex);
            return;
        }
        switch (i) {
            default:
                throw new IllegalArgumentException();
        }
    }

    @Override
    public void pcReplaceFields(int[] listIndices) {
        for (int i = 0; i < listIndices.length; i++) {
            pcReplaceField(listIndices[i]);
        }
    }

    @Override
    public void pcProvideField(int listIndex) {
        int i = listIndex - pcInheritedFieldCount;
        if (i < 0) {
            super.pcProvideField(listIndex);
            return;
        }
        switch (i) {
            default:
                throw new IllegalArgumentException();
        }
    }

    @Override
    public void pcProvideFields(int[] listIndices) {
        for (int i = 0; i < listIndices.length; i++) {
            pcProvideField(listIndices[i]);
        }
    }

    protected void pcCopyField(CXML source, int listIndex) {
        int i = listIndex - pcInheritedFieldCount;
        if (i < 0) {
            super.pcCopyField(source, listIndex);
            return;
        }
        switch (i) {
            default:
                throw new IllegalArgumentException();
        }
    }

    @Override
    public void pcCopyFields(Object _o, int[] listIndices) {
        // The source must be a CXML sharing this instance's state manager, and that manager must
        // be non-null, before any field is copied.
        CXML fieldObj = (CXML) _o;
        if (fieldObj.pcStateManager != pcStateManager) {
            throw new IllegalArgumentException();
        }
        if (pcStateManager == null) {
            throw new IllegalStateException();
        }
        for (int i = 0; i < listIndices.length; i++) {
            pcCopyField(fieldObj, listIndices[i]);
        }
    }

    /**
     * The metadata arrays are empty because the class adds no persistent fields.
     */
    private static String[] pcFieldNames = new String[] {};

    private static Class[] pcFieldTypes = new Class[] {};

    private static byte[] pcFieldFlags = new byte[] {};

    private static Class pcPCSuperclass;

    static Class cxmlClass;
    static Class businessProtocolClass;

    private static int pcInheritedFieldCount;

    static {
        // The inherited count is read before registration, so index shifting works from the first
        // call. The superclass is then resolved and passed to PCRegistry together with a prototype
        // instance built by the default constructor.
        pcInheritedFieldCount = BusinessProtocol.pcGetManagedFieldCount();
        pcPCSuperclass = (businessProtocolClass != null) ? businessProtocolClass
                : (businessProtocolClass = classForName("com.elronor.collaboration.BusinessProtocol"));
        PCRegistry.register(
            (cxmlClass != null) ? cxmlClass
                    : (cxmlClass = classForName("com.elronor.collaboration.CXML")),
            pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "CXML", new CXML());
    }

    protected transient boolean pcVersionInit;

    @Override
    public void readExternal(ObjectInput in) throws IOException,
            ClassNotFoundException {
        // Reads in the same order writeExternal writes: unmanaged data, detached state, state
        // manager, then the inherited fields in alphabetical order.
        pcReadUnmanaged(in);
        pcSetDetachedState(in.readObject());
        pcReplaceStateManager((StateManager) in.readObject());
        className = (String) in.readObject();
        enabled = in.readBoolean();
        exchangePoint = (ExchangePoint) in.readObject();
        id = (String) in.readObject();
        integration = in.readBoolean();
        integrationDeliveries = (List) in.readObject();
        if (pcStateManager != null) {
            // Index 5 is integrationDeliveries in that order (className is 0), so the collection
            // is re-proxied just after it is read. Index 9 below is metadataNames.
            pcStateManager.proxyDetachedDeserialized(5);
        }
        jpaId = in.readLong();
        jpaVersion = in.readInt();
        messageSecurity = (MessageSecurity) in.readObject();
        metadataNames = (Set) in.readObject();
        if (pcStateManager != null) {
            pcStateManager.proxyDetachedDeserialized(9);
        }
        name = (String) in.readObject();
        party = (Party) in.readObject();
        reliableMessaging = (ReliableMessaging) in.readObject();
        type = (String) in.readObject();
        version = (String) in.readObject();
    }

    @Override
    protected void pcReadUnmanaged(ObjectInput in) throws IOException,
            ClassNotFoundException {
        super.pcReadUnmanaged(in);
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        pcWriteUnmanaged(out);
        // An attached state manager may write the detached form itself. If writeDetached returns
        // true, nothing more is written. Without a manager, the detached state and then a null are
        // written, and readExternal reads that null back as the state manager.
        if (pcStateManager != null) {
            if (pcStateManager.writeDetached(out))
                return;
        } else {
            out.writeObject(pcGetDetachedState());
            out.writeObject(null);
        }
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
    }

    @Override
    protected void pcWriteUnmanaged(ObjectOutput out) throws IOException {
        super.pcWriteUnmanaged(out);
    }
}
