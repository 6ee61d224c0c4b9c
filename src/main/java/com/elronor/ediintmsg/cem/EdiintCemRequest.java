/*
 * Stores an EDIINT certificate exchange request as a JPA entity that wraps an EdiintCemRequestDoc
 * holding the request data. Nearly every getter and setter forwards to that document through
 * pcGetdocument, so a lazily fetched document is loaded before use. Trust requests are kept in two
 * places, the inherited list and the wrapped document, and addTrustRequest updates both. The lower
 * part implements OpenJPA's PersistenceCapable contract by hand: field indexes are offset by the
 * superclass's managed field count, and the class registers its metadata with PCRegistry when it
 * loads. Externalizable serialization writes and reads one fixed sequence of values, so
 * readExternal and writeExternal must change together.
 */
package com.elronor.ediintmsg.cem;

import com.dalrolia.collaboration.certexchange.CertExchangeRequest;
import com.elronor.events2.event.ExtendedEventContent;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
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
import org.apache.openjpa.persistence.Dependent;
import org.dom4j.DocumentException;

/**
 * Represents an EDIINT Certificate Exchange Request.
 */
@Entity
@Table(name = "ediintcemRequests")
@PrimaryKeyJoinColumn(name = "OID")
@Inheritance(strategy=InheritanceType.JOINED)
public class EdiintCemRequest extends CertExchangeRequest<EdiintCemTrustRequest> implements PersistenceCapable,
        Externalizable {
    
	/**
	 * The request cannot exist without its document. Persisting or removing the request cascades
	 * to the document, the join column is non-null, and Dependent makes OpenJPA delete the
	 * document along with its owner. With LAZY fetching, the document may stay unloaded until
	 * pcGetdocument asks the state manager for it.
	 */
	@OneToOne(cascade={CascadeType.PERSIST, CascadeType.REMOVE}, fetch=FetchType.LAZY)
    @JoinColumn(name = "DocumentOID", nullable = false) @Dependent(value=true)
    private EdiintCemRequestDoc document;
    
    /**
     * Starts with an empty document so the forwarding setters always have a target. The PCRegistry
     * registration below also builds its template instance with this constructor.
     */
    public EdiintCemRequest() {
        document = new EdiintCemRequestDoc();
    }

    /**
     * Wraps an existing document and mirrors each of its trust request documents into the
     * inherited list. It calls super.addTrustRequest rather than the override, because the
     * override would pass each trust request document back to the same document it came from.
     */
    public EdiintCemRequest(EdiintCemRequestDoc document) {
        this.document = document;
        for (EdiintCemTrustRequestDoc trd : document.getTrustRequests()) {
			super.addTrustRequest(new EdiintCemTrustRequest(trd));
		}
    }

    /**
     * Adds an EdiintCemTrustRequest to this CertExchangeRequest
     */
    @Override
    public void addTrustRequest(EdiintCemTrustRequest trustRequest) {
    	// Updates both the inherited list and the document's own list of trust request documents.
    	// Skipping either one leaves the entity and the wrapped document out of step.
    	super.addTrustRequest(trustRequest);
        pcGetdocument(this).addTrustRequest(trustRequest.getDocument());
    }

    // GETTERS AND SETTERS
    public EdiintCemRequestDoc getDocument() {
        // Reads through pcGetdocument rather than the field, so a managed instance loads the
        // lazily fetched document before returning it. Every other accessor in this class follows
        // the same rule.
        return pcGetdocument(this);
    }

    public ExtendedEventContent getExtendedEventContent() {
        return pcGetdocument(this).getExtendedEventContent();
    }

    public String getTradingPartnerNameQualifier() {
        return pcGetdocument(this).getTradingPartnerNameQualifier();
    }

    public void setTradingPartnerNameQualifier(String tradingPartnerNameQualifier) {
        pcGetdocument(this).setTradingPartnerNameQualifier(tradingPartnerNameQualifier);
    }

    public String getTradingPartnerName() {
        return pcGetdocument(this).getTradingPartnerName();
    }

    public void setTradingPartnerName(String tradingPartnerName) {
        pcGetdocument(this).setTradingPartnerName(tradingPartnerName);
    }

    @Override
    public String getRequestId() {
        return pcGetdocument(this).getRequestId();
    }

    public void setRequestId(String requestId) {
        pcGetdocument(this).setRequestId(requestId);
    }

    @Override
    public String getType() {
        // The same fixed type string for every instance, whatever the document contains.
        return EdiintCemConstants.EDIINT_CEM_TYPE;
    }

    @Override
    public Calendar getMessageOriginated() {
        return pcGetdocument(this).getMessageOriginated();
    }

    /**
     * Indicates whether the getRespondByDate() method is useful, as not all formats will have the concept 
     * of a preferred 'respond by' date of their own. 
     */
    @Override
    public boolean supportsRespondByDate() {
        // Unconditionally true for this format; EdiintCemConstants defines a RespondByDate element
        // for CEM trust requests.
        return true;
    }

    public void setMessageOriginated(Calendar date) {
        pcGetdocument(this).setMessageOriginated(date);
    }

    public void writeTo(OutputStream outputStream) throws IOException, DocumentException {
        // Serialization is handed entirely to the document. A DocumentException from its XML
        // handling passes straight through to the caller.
        pcGetdocument(this).writeTo(outputStream);
    }

    @Override
    public String toString() {
        // Delegates to the document's own toString, so the output changes with the wrapped
        // document's content.
        return "EdiintCemRequest wrapping " + pcGetdocument(this).toString();
    }

    // ENHANCEMENT GENERATED CODE

    @Override
    public int pcGetEnhancementContractVersion () {
        // Tells OpenJPA which enhancement contract these persistence methods follow.
        return 2;
    }

    //////////////////////////
    // Field Collapsing //
    //////////////////////////

    // cached class references
    static Class pcClassCertExchangeRequest;
    /**
     * Class caches that the static initializers fill on first use through the conditional
     * assignments below.
     */
    static Class pcClassDocument;
    static Class pcClassRequest;

    // the inherited managed field count
    private static int pcInheritedFieldCount =
        CertExchangeRequest.pcGetManagedFieldCount();

    // array of field names managed by Enhancer key = absolute field index
    private static String[] pcFieldNames = new String[]{
        "document",
    };

    // array of field  types managed by Enhancer key = absolute field index
    private static Class[] pcFieldTypes = new Class[]{
        pcClassDocument == null
            ? pcClassDocument = pcClassForName("com.elronor.ediintmsg.cem.EdiintCemRequestDoc")
            : pcClassDocument,
    };

    // array of field flags managed by Enhancer key = absolute field index
    private static byte[] pcFieldFlags = new byte[] {
        21,
    };

    // the PC superclass
    private static Class pcPCSuperclass =
        pcClassCertExchangeRequest == null
            ? pcClassCertExchangeRequest =
                pcClassForName("com.dalrolia.collaboration.certexchange.CertExchangeRequest")
            : pcClassCertExchangeRequest;

    protected transient boolean pcVersionInit;

    // register this class with the persistence registry
    static {
        // Runs when the class loads. It registers the managed field names, types and flags, the
        // persistent superclass and the alias "EdiintCemRequest", plus a template instance whose
        // pcNewInstance OpenJPA can call to create more instances.
        PCRegistry.register(
            pcClassRequest == null
                ? pcClassRequest = pcClassForName("com.elronor.ediintmsg.cem.EdiintCemRequest")
                : pcClassRequest,
            pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "EdiintCemRequest", new EdiintCemRequest());
    }

    // class lookup by name
    static Class pcClassForName (String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            // Turns a missing class into NoClassDefFoundError, an Error, so the static
            // initializers can call this method without handling a checked exception. A failure
            // here fails class initialization.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    // pcClearFields
    @Override
    protected void pcClearFields () {
        // Clears the superclass fields first, then the one field declared here.
        super.pcClearFields();
        document = null;
    }

    // pcNewInstance
    @Override
    public PersistenceCapable pcNewInstance (StateManager sm,
        Object oid, boolean clear) {

        // The default constructor builds a fresh document. When clear is true, pcClearFields sets
        // it back to null so the state manager can supply the stored one.
        EdiintCemRequest result = new EdiintCemRequest ();
        if (clear)
            result.pcClearFields ();
        result.pcStateManager = sm;
        // The state manager is attached before the key fields are copied from the object id.
        result.pcCopyKeyFieldsFromObjectId (oid);
        return result;
    }

    // new: pcNewInstance
    @Override
    public PersistenceCapable pcNewInstance (StateManager sm,
        boolean clear) {

        EdiintCemRequest result = new EdiintCemRequest ();
        if (clear)
            result.pcClearFields ();
        result.pcStateManager = sm;
        return result;
    }

    // pcGetManagedFieldCount
    protected static int pcGetManagedFieldCount () {
        // One managed field, document, on top of the superclass's count. pcInheritedFieldCount
        // caches the superclass part for the index arithmetic below.
        return 1 + CertExchangeRequest.pcGetManagedFieldCount ();
    }

    // pcReplaceField
    @Override
    public void pcReplaceField (int index) {
        // Indexes count across the whole hierarchy. With 3 inherited fields, for example, index 3
        // gives i = 0 and selects document, while index 2 gives i = -1 and goes to the superclass.
        // Any index past the last field throws.
        int i = index - pcInheritedFieldCount;
        if (i < 0) {
            super.pcReplaceField (index);
            return;
        }

        switch (i) {
            case 0:
                // Takes the new value from the state manager, which is how OpenJPA loads or
                // replaces the field.
                this.document = (EdiintCemRequestDoc) pcStateManager.replaceObjectField (this, index);
                break;
            default:
                throw new IllegalArgumentException ();
        }
    }

    // pcReplaceFields
    @Override
    public void pcReplaceFields (int[] fields) {
        // Each index is dispatched on its own, so one array can mix inherited and local field
        // indexes.
        for (int i = 0; i < fields.length; i++)
            pcReplaceField (fields[i]);
    }

    // pcProvideField
    @Override
    public void pcProvideField (int index)  {
        int i = index - pcInheritedFieldCount;
        if (i < 0) {
            super.pcProvideField (index);
            return;
        }

        switch (i) {
            case 0:
                // Hands the current value to the state manager, the opposite direction from
                // pcReplaceField.
                pcStateManager.providedObjectField (this, index, this.document);
                break;
            default:
                throw new IllegalArgumentException ();
        }
    }

    // pcProvideFields
    @Override
    public void pcProvideFields (int[] fields) {
        for (int i = 0; i < fields.length; i++)
            pcProvideField (fields[i]);
    }

    // pcCopyField
    protected void pcCopyField (EdiintCemRequest fromObj, int index) {
        int i = index - pcInheritedFieldCount;
        if (i < 0) {
            super.pcCopyField (fromObj, index);
            return;
        }

        switch (i) {
            case 0:
                // Assigns the reference, so both instances then share one document object.
                this.document = fromObj.document;
                break;
            default:
                throw new IllegalArgumentException ();
        }
    }

    // pcCopyFields
    @Override
    public void pcCopyFields (Object fromObj, int[] fields) {
        // Copying is allowed only between instances attached to the same non-null state manager. A
        // fromObj of another class fails the cast with ClassCastException before those checks run.
        EdiintCemRequest other = (EdiintCemRequest) fromObj;

        if (other.pcStateManager != pcStateManager)
            throw new IllegalArgumentException ();
        if (pcStateManager == null)
            throw new IllegalStateException ();
        for (int i = 0; i < fields.length; i++)
            pcCopyField(other, fields[i]);
    }

    ///////////////////////////////
    // Managed Field Accessors //
    ///////////////////////////////

    // document getter
    private static final EdiintCemRequestDoc pcGetdocument (EdiintCemRequest instance) {
        // New or detached instances have no state manager and return the field directly. Otherwise
        // accessingField lets OpenJPA load the lazy document first.
        if (instance.pcStateManager == null)
            return instance.document;
        int field = pcInheritedFieldCount + 0;
        instance.pcStateManager.accessingField (field);
        return instance.document;
    }

        // document setter
    private static final void pcSetdocument (
        EdiintCemRequest instance, EdiintCemRequestDoc val) {

        // Without a state manager the field is set directly. With one, settingObjectField is given
        // the old and new values so the change is tracked.
        if (instance.pcStateManager == null) {
            instance.document = val;
            return;
        }
        int field = pcInheritedFieldCount + 0;
        instance.pcStateManager.settingObjectField (
            instance, field, instance.document, val, 0);
    }

    ///////////////////////////////////
    // Externalizable Interface //
    ///////////////////////////////////

    // readExternal
    @Override
    public void readExternal (ObjectInput in) throws IOException, ClassNotFoundException {
        // The read order must match writeExternal exactly: unmanaged superclass data, detached
        // state, state manager, the inherited id, version and trust request list, and then the
        // document.
        pcReadUnmanaged(in);
        // read detached state and state manager, then object id, version and relation fields,
        // then the managed fields

        pcSetDetachedState (in.readObject ());
        pcReplaceStateManager ((StateManager) in.readObject ());
        jpaId = in.readLong();
        jpaVersion =in.readInt();
        trustRequests =(List <EdiintCemTrustRequest>) in.readObject();

        // Once a state manager has been restored, it is told the object came from deserialization
        // of detached state.
        if (pcStateManager != null)
        	pcStateManager.proxyDetachedDeserialized (2);

        document = (EdiintCemRequestDoc) in.readObject();
    }

    @Override
    protected void pcReadUnmanaged(ObjectInput in) throws IOException, ClassNotFoundException {
        // No unmanaged fields are declared here, so only the superclass's data is read.
        super.pcReadUnmanaged(in);
		}

    // writeExternal
    @Override
    public void writeExternal (ObjectOutput out) throws IOException {
        // Mirrors readExternal. When a state manager is present and writeDetached reports that it
        // has written the object, the remaining fields are skipped.
        pcWriteUnmanaged(out);
        if (pcStateManager != null) {
            if (pcStateManager.writeDetached (out))
                return;
        } else {
        	// With no state manager, the detached state and a null placeholder fill the two slots
        	// that readExternal reads first.
        	out.writeObject (pcGetDetachedState ());
        	// no state manager to write
        	out.writeObject (null);
        }
//          object id, version and relation fields
            out.writeLong(jpaId);
            out.writeInt(jpaVersion);
            out.writeObject(trustRequests);
            // managed fields
        out.writeObject (document);
    }

    @Override
      protected void pcWriteUnmanaged(ObjectOutput out) throws IOException {
        // No unmanaged fields are declared here, so only the superclass's data is written.
        super.pcWriteUnmanaged(out);
		}
}
