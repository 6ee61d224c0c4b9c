/*
 * Maps a stored signature algorithm onto an XML-DSig signature algorithm value, and makes the
 * class persistable through OpenJPA's PersistenceCapable contract and serializable through
 * Externalizable. getValidSigningAlgorithm resolves the algorithm from up to three sources in a
 * fixed order. This class adds no persistent fields, so the field-index methods pass every index
 * below the inherited count to AbstractAlgorithm and reject any other index. writeExternal and
 * readExternal share one stream layout, which the two methods must keep in step.
 */
package com.elronor.webservices.collaboration.profiles.cppa;

import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.crossworks.asn1.ObjectID;
import com.elronor.webservices.soap.security.xmldsig.XmldsigSignatureAlgorithms;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;

@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public class SignatureAlgorithm
    extends AbstractAlgorithm implements PersistenceCapable, Externalizable {

    /**
     * Number of managed fields inherited from AbstractAlgorithm. Indexes below it belong to the
     * superclass, and because this class adds none, no index at or above it is valid here.
     */
    private static int pcInheritedFieldCount = AbstractAlgorithm.pcGetManagedFieldCount();
    private static String[] pcFieldNames;
    private static Class[] pcFieldTypes;
    private static byte[] pcFieldFlags;
    /**
     * Static field initializers run before the static block, so this superclass reference is
     * already resolved when PCRegistry.register receives it.
     */
    private static Class pcPCSuperclass = SignatureAlgorithm.abstractAlgorithmClass != null
        ? SignatureAlgorithm.abstractAlgorithmClass
        : (SignatureAlgorithm.abstractAlgorithmClass =
            classForName("com.elronor.webservices.collaboration.profiles.cppa.AbstractAlgorithm"));
    protected transient boolean pcVersionInit;
    static Class abstractAlgorithmClass;
    static Class signatureAlgorithmClass;

    // registers this class with the persistence runtime; it declares no managed fields of its own
    static {
        // The arrays are empty because this subclass declares no persistent fields of its own.
        pcFieldNames = new String[0];
        pcFieldTypes = new Class[0];
        pcFieldFlags = new byte[0];
        PCRegistry.register(signatureAlgorithmClass != null
            ? signatureAlgorithmClass
            : (signatureAlgorithmClass =
                classForName("com.elronor.webservices.collaboration.profiles.cppa.SignatureAlgorithm")),
            pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "SignatureAlgorithm",
            new SignatureAlgorithm());
    }

    // default constructor
    public SignatureAlgorithm() {
    	super();
    }
    
    public SignatureAlgorithm(final com.elronor.webservices.collaboration.profiles.cppa.v20b.AbstractAlgorithm aa)
        throws CpaException
    {
    	super(aa);
    }
    
    /**
     * Tries the stored algorithm name first, then the W3C value, then the OID, and consults each
     * later source only while the earlier lookups found nothing. It returns the matched entry's
     * value, or null when no source matches.
     */
    public String getValidSigningAlgorithm() {                
        String algo = getAlgorithm();
        
        // set to a valid algorithm        
        XmldsigSignatureAlgorithms sa =
            XmldsigSignatureAlgorithms.getEncryptionAlgorithm(algo);
           
        // For example, if the algorithm name and the W3C value are both unknown, sa stays null and
        // the OID branch still runs. If the W3C value matches, the OID is never consulted.
        if (sa == null) {
            // not found -- using W3C algorithm
            if (getW3c() != null) {
                algo = getW3c();
                sa = XmldsigSignatureAlgorithms.getEncryptionAlgorithm(algo);
            }

            // not found -- using oid algorithm
            if ((sa == null) && (getOid() != null)) {
                // The OID string becomes an ObjectID so that AlgorithmIdentifier can resolve it.
                // The resolved security algorithm's name is then looked up, and an OID that does
                // not resolve leaves sa null.
                ObjectID keyAlgoOid = new ObjectID(getOid());
                
                AlgorithmIdentifier aid =
                    AlgorithmIdentifier.getInstance(keyAlgoOid);
                
                // found with OID
                if (aid != null) {   
                    sa = XmldsigSignatureAlgorithms.getEncryptionAlgorithm(
                        aid.getSecurityAlgorithm().getAlgorithm());
                }
            }   
        }
            
        return (sa == null) ? null : sa.getValue();
    }

    @Override
    public int pcGetEnhancementContractVersion() {
        return 2;
    }

    /**
     * Wraps the checked ClassNotFoundException in NoClassDefFoundError so the method can be called
     * from static initializers, where a failure aborts class initialization.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    @Override
    protected void pcClearFields() {
        super.pcClearFields();
    }

    /**
     * Builds a fresh instance, optionally resets its fields, attaches the given state manager and
     * then copies the key fields from objectId.
     */
    @Override
    public PersistenceCapable pcNewInstance(StateManager pcStateManager, Object objectId, boolean clearFields) {
        SignatureAlgorithm algorithm = new SignatureAlgorithm();
        if (clearFields) {
            algorithm.pcClearFields();
        }
        algorithm.pcStateManager = pcStateManager;
        algorithm.pcCopyKeyFieldsFromObjectId(objectId);
        return algorithm;
    }

    /**
     * Same as the overload above, but without copying key fields from an object id.
     */
    @Override
    public PersistenceCapable pcNewInstance(StateManager pcStateManager, boolean clearFields) {
        SignatureAlgorithm algorithm = new SignatureAlgorithm();
        if (clearFields) {
            algorithm.pcClearFields();
        }
        algorithm.pcStateManager = pcStateManager;
        return algorithm;
    }

    protected static int pcGetManagedFieldCount() {
        return 0 + AbstractAlgorithm.pcGetManagedFieldCount();
    }

    /**
     * With, say, six inherited fields, index 3 goes to AbstractAlgorithm, while index 6 or higher
     * throws IllegalArgumentException because there is no local field to replace.
     */
    @Override
    public void pcReplaceField(int fieldIndex) {
        if (fieldIndex - pcInheritedFieldCount < 0) {
            super.pcReplaceField(fieldIndex);
            return;
        }
        throw new IllegalArgumentException();
    }

    @Override
    public void pcReplaceFields(int[] fieldIndices) {
        // Indexes are handled one at a time, so an invalid index throws after the earlier ones
        // have already been applied.
        for (int i = 0; i < fieldIndices.length; i++) {
            pcReplaceField(fieldIndices[i]);
        }
    }

    /**
     * Uses the same index rule as pcReplaceField, applied when the state manager reads a field
     * value.
     */
    @Override
    public void pcProvideField(int fieldIndex) {
        if (fieldIndex - pcInheritedFieldCount < 0) {
            super.pcProvideField(fieldIndex);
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

    protected void pcCopyField(SignatureAlgorithm algorithm, int fieldIndex) {
        if (fieldIndex - pcInheritedFieldCount < 0) {
            super.pcCopyField(algorithm, fieldIndex);
            return;
        }
        throw new IllegalArgumentException();
    }

    /**
     * Both objects must share one non-null state manager. A different manager raises
     * IllegalArgumentException, and a shared null manager raises IllegalStateException. A source
     * that is not a SignatureAlgorithm fails the cast.
     */
    @Override
    public void pcCopyFields(Object source, int[] fieldIndices) {
        SignatureAlgorithm algorithm = (SignatureAlgorithm) source;
        if (algorithm.pcStateManager != pcStateManager) {
            throw new IllegalArgumentException();
        }
        if (pcStateManager == null) {
            throw new IllegalStateException();
        }
        for (int i = 0; i < fieldIndices.length; i++) {
            pcCopyField(algorithm, fieldIndices[i]);
        }
    }

    @Override
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        pcReadUnmanaged(input);
        pcSetDetachedState(input.readObject());
        pcReplaceStateManager((StateManager) input.readObject());
        algorithm = (String) input.readObject();
        enumerationType = (String) input.readObject();
        jpaId = input.readLong();
        jpaVersion = input.readInt();
        oid = (String) input.readObject();
        w3c = (String) input.readObject();
    }

    @Override
    protected void pcReadUnmanaged(ObjectInput input) throws IOException, ClassNotFoundException {
        super.pcReadUnmanaged(input);
    }

    @Override
    public void writeExternal(ObjectOutput output) throws IOException {
        pcWriteUnmanaged(output);
        if (pcStateManager != null) {
            // the state manager wrote the detached state itself
            if (pcStateManager.writeDetached(output)) {
                return;
            }
        } else {
            // Without a state manager, the detached state is written followed by a null in the
            // slot that readExternal reads back as the state manager.
            output.writeObject(pcGetDetachedState());
            output.writeObject(null);
        }
        // The field order here must match the reads in readExternal.
        output.writeObject(algorithm);
        output.writeObject(enumerationType);
        output.writeLong(jpaId);
        output.writeInt(jpaVersion);
        output.writeObject(oid);
        output.writeObject(w3c);
    }

    @Override
    protected void pcWriteUnmanaged(ObjectOutput output) throws IOException {
        super.pcWriteUnmanaged(output);
    }
}
