/*
 * Adds MDN signing settings to the inherited message security settings and persists them with JPA
 * in their own table, joined to the parent row by OID. The public getters and setters go through
 * static pc accessors. With an OpenJPA StateManager attached, every read and write of
 * mdnDigestAlgorithm and mdnSigned is reported to it; without one, the fields are used directly.
 * The digest algorithm is stored as a name and rebuilt as an AlgorithmIdentifier on read. The
 * Externalizable methods write and read inherited and own fields in one fixed order.
 */
package com.elronor.collaboration;

import com.elronor.crossworks.AlgorithmIdentifier;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;

@Entity
@Table(name="Oftp2MessageSecurity")
@PrimaryKeyJoinColumn(name="OID")
@Inheritance(strategy=InheritanceType.JOINED)
public class Oftp2MessageSecurity extends MessageSecurity implements PersistenceCapable, Externalizable {

@Override
    public boolean isComplete() {
        // Complete when MDN signing is off, or is on with a stored algorithm name, and the parent
        // is complete. Signed with a null name gives false even though getMdnDigestAlgorithm would
        // fall back to a value.
        return ((!isMdnSigned() || (this.pcGetmdnDigestAlgorithm(this) != null))
            && super.isComplete());
    }


	public Oftp2MessageSecurity() {
        super();
    }

    /**
     * Holds the algorithm's name, not the identifier object; null means the inherited digest
     * algorithm applies.
     */
    @Column(name="MdnDigestAlgorithm")
    private String mdnDigestAlgorithm;

	@Column(name="MdnSigned")
    private boolean mdnSigned;

    protected transient boolean pcVersionInit;

    public AlgorithmIdentifier getMdnDigestAlgorithm() {
        // With no MDN-specific name stored, this returns the inherited message digest algorithm,
        // so the MDN and message digests match by default.
        return (this.pcGetmdnDigestAlgorithm(this) != null ?
            AlgorithmIdentifier.getInstance(this.pcGetmdnDigestAlgorithm(this)) :
            super.getDigestAlgorithm());
    }

    public boolean isMdnSigned() {
        return this.pcGetmdnSigned(this);
    }

    public void setMdnDigestAlgorithm(final AlgorithmIdentifier al) {
        // A null identifier clears the stored name, so the getter falls back to the inherited
        // algorithm again.
        this.pcSetmdnDigestAlgorithm(this, (al != null ? al.getAlgorithm().getName() : null));
    }

    public void setMdnSigned(final boolean mdnSigned) {
        this.pcSetmdnSigned(this, mdnSigned);
    }

    /**
     * Creates a copy.
     */
    @Override
    public Object copy() {
        final Object result = new Oftp2MessageSecurity();
        // copyInto fills the new instance with both the inherited fields and the two MDN fields.
        this.copyInto(result);
        return result;
    }

    @Override
    public void copyInto(Object o) {
        // A null target is ignored. A target of another type fails the cast below only after the
        // parent's copyInto has already run on it.
        if (o == null) {
            return;
        }

        super.copyInto(o);
        final Oftp2MessageSecurity oftp2MessageSecurity =
            (Oftp2MessageSecurity) o;
        // Writes go through the pc setter on the target, so the target's own StateManager, if it
        // has one, sees the change.
        this.pcSetmdnSigned(oftp2MessageSecurity, this.pcGetmdnSigned(this));
        this.pcSetmdnDigestAlgorithm(oftp2MessageSecurity, this.pcGetmdnDigestAlgorithm(
            this));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        final StringBuilder output = new StringBuilder(super.toString());
        output.append(", mdnSigned=").append(this.pcGetmdnSigned(this));
        // mdnSigned is always printed; the algorithm name is printed only when it is set.
        if (this.pcGetmdnDigestAlgorithm(this) != null) {
            output.append(", mdnDigestAlgorithm=").append(this.pcGetmdnDigestAlgorithm(this));
        }

        return output.toString();
    }

        public boolean equals(Object obj){
                return super.equals(obj);
        }

	public int pcGetEnhancementContractVersion() {
		return 2;
	}

	/**
	 * Turns a missing class into NoClassDefFoundError, so a failure while this class initializes
	 * surfaces as an error rather than a checked exception.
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
		// Resets both fields to Java defaults; pcNewInstance calls this when asked to clear.
		this.mdnDigestAlgorithm = null;
		this.mdnSigned = false;
	}
	

	/**
	 * Builds a fresh instance bound to the given StateManager and fills its key fields from the
	 * object id.
	 */
	public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear) {
		Oftp2MessageSecurity result = new Oftp2MessageSecurity();
		if (clear) {
			result.pcClearFields();
		}
		result.pcStateManager = sm;
		result.pcCopyKeyFieldsFromObjectId(oid);
		return result;
	}
	
	public PersistenceCapable pcNewInstance(StateManager sm, boolean clear) {
		Oftp2MessageSecurity result = new Oftp2MessageSecurity();
		if (clear) {
			result.pcClearFields();
		}
		result.pcStateManager = sm;
		return result;
	}
	
	/**
	 * Class caches, each filled the first time its ?: expression below finds it null.
	 */
	static Class messageSecurityClass;
    static Class stringClass;
    static Class oftp2MessageSecurityClass;

	/**
	 * Names, types and flags must stay in the same order: slot 0 is mdnDigestAlgorithm and slot 1
	 * is mdnSigned. The switch cases and the offsets in the pc accessors rely on this order.
	 */
	private static String[] pcFieldNames = {
		"mdnDigestAlgorithm",
		"mdnSigned",
	};
	private static Class[] pcFieldTypes = {
		(stringClass != null ? stringClass : (stringClass = classForName("java.lang.String"))),
		Boolean.TYPE,
	};
	private static byte[] pcFieldFlags = {
		26,
		26,
	};
	private static Class pcPCSuperclass = (messageSecurityClass != null ? messageSecurityClass : (messageSecurityClass = classForName("com.elronor.collaboration.MessageSecurity")));
	/**
	 * Own managed indexes start after the parent's. For example, if MessageSecurity manages 10
	 * fields, mdnDigestAlgorithm is index 10 and mdnSigned is 11.
	 */
	private static int pcInheritedFieldCount = MessageSecurity.pcGetManagedFieldCount();
	static {
		// Registers this class's field metadata and superclass with OpenJPA's PCRegistry when the
		// class loads, passing a prototype instance.
		PCRegistry.register((oftp2MessageSecurityClass != null ? oftp2MessageSecurityClass : (oftp2MessageSecurityClass = classForName("com.elronor.collaboration.Oftp2MessageSecurity"))), pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "Oftp2MessageSecurity", new Oftp2MessageSecurity());
	}
	
	protected static int pcGetManagedFieldCount() {
		return 2 + MessageSecurity.pcGetManagedFieldCount();
	}
	
	public void pcReplaceField(int index) {
		// A negative offset means the index belongs to a parent field and is delegated. An offset
		// past the two own slots throws IllegalArgumentException.
		int i = index - pcInheritedFieldCount;
		if (i < 0) {
			super.pcReplaceField(index);
			return;
		}
		switch (i) {
			case 0:
				// Takes the new value from the StateManager.
				this.mdnDigestAlgorithm = this.pcStateManager.replaceStringField(this, index);
				return;
			case 1:
				this.mdnSigned = this.pcStateManager.replaceBooleanField(this, index);
				return;
		}
		throw new IllegalArgumentException();
	}
	
	public void pcReplaceFields(int[] index) {
		for (int i = 0; i < index.length; i++) {
			this.pcReplaceField(index[i]);
		}
	}
	
	public void pcProvideField(int index) {
		int i = index - pcInheritedFieldCount;
		if (i < 0) {
			super.pcProvideField(index);
			return;
		}
		switch (i) {
			case 0:
				// Hands the current value to the StateManager.
				this.pcStateManager.providedStringField(this, index, this.mdnDigestAlgorithm);
				return;
			case 1:
				this.pcStateManager.providedBooleanField(this, index, this.mdnSigned);
				return;
		}
		throw new IllegalArgumentException();
	}
	
	public void pcProvideFields(int[] index) {
		for (int i = 0; i < index.length; i++) {
			this.pcProvideField(index[i]);
		}
	}
	
	protected void pcCopyField(Oftp2MessageSecurity o, int index) {
		int i = index - pcInheritedFieldCount;
		if (i < 0) {
			super.pcCopyField(o, index);
			return;
		}
		switch (i) {
			case 0:
				this.mdnDigestAlgorithm = o.mdnDigestAlgorithm;
				return;
			case 1:
				this.mdnSigned = o.mdnSigned;
				return;
		}
		throw new IllegalArgumentException();
	}
	
	public void pcCopyFields(Object fromObject, int[] index) {
		Oftp2MessageSecurity o= (Oftp2MessageSecurity) fromObject;
		// Both objects must share the same non-null StateManager. The mismatch test runs first, so
		// two detached objects pass it and then hit IllegalStateException.
		if (o.pcStateManager != this.pcStateManager) {
			throw new IllegalArgumentException();
    }
		if (this.pcStateManager == null) {
			throw new IllegalStateException();
    }
		for (int i = 0; i < index.length; i++) {
			this.pcCopyField(o, index[i]);
		}
	}

	private static final String pcGetmdnDigestAlgorithm(Oftp2MessageSecurity o) {
		if (o.pcStateManager == null) {
			return o.mdnDigestAlgorithm;
		}
		// Reports the read to the StateManager before returning the field, so it can act on the
		// access first.
		o.pcStateManager.accessingField(pcInheritedFieldCount + 0);
		return o.mdnDigestAlgorithm;
		
	}
	private static final void pcSetmdnDigestAlgorithm(Oftp2MessageSecurity o, String p) {
		if (o.pcStateManager == null) {
			o.mdnDigestAlgorithm = p;
			return;
		}
		// The field is not assigned here. The StateManager gets the old and new value and decides
		// how the change is applied.
		o.pcStateManager.settingStringField(o, pcInheritedFieldCount + 0, o.mdnDigestAlgorithm, p, 0);
		return;
		
    }
	private static final boolean pcGetmdnSigned(Oftp2MessageSecurity o) {
		if (o.pcStateManager == null) {
			return o.mdnSigned;
		}
		o.pcStateManager.accessingField(pcInheritedFieldCount + 1);
		return o.mdnSigned;
		
	}
	private static final void pcSetmdnSigned(Oftp2MessageSecurity o, boolean p) {
		if (o.pcStateManager == null) {
			o.mdnSigned = p;
			return;
		}
		o.pcStateManager.settingBooleanField(o, pcInheritedFieldCount + 1, o.mdnSigned, p, 0);
		return;
		
    }

    /**
     * Must read in exactly the order writeExternal writes: unmanaged data, detached state, state
     * manager, parent fields, then the two MDN fields. A new field has to be added to both methods
     * at the same position.
     */
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
         pcReadUnmanaged(in);
         pcSetDetachedState(in.readObject());
         // Null when the writer had no StateManager.
         pcReplaceStateManager((StateManager)in.readObject());
         digestAlgorithm = (String)in.readObject();
         encryptMessage = in.readBoolean();
         encryptionAlgorithm = (String)in.readObject();
         encryptionCertificateId = (String)in.readObject();
         encryptionStrength = in.readInt();
         jpaId = in.readLong();
         jpaVersion = in.readInt();
         pseId = (String)in.readObject();
         signMessage = in.readBoolean();
         signingCertificateId = (String)in.readObject();
         mdnDigestAlgorithm = (String)in.readObject();
         mdnSigned = in.readBoolean();

    }

    protected void pcReadUnmanaged(ObjectInput in) throws IOException, ClassNotFoundException {
         super.pcReadUnmanaged(in);

    }

    public void writeExternal(ObjectOutput out) throws IOException {
         pcWriteUnmanaged(out);
         if (pcStateManager!= null) {
            // If the StateManager writes the detached form itself and returns true, no field
            // values follow.
            if (pcStateManager.writeDetached(out)) {
               return;
            }
         } else {
            // With no StateManager, a null placeholder follows the detached state, which
            // readExternal reads back as the state manager.
            out.writeObject(pcGetDetachedState());
            out.writeObject(null);
         }
         out.writeObject(digestAlgorithm);
         out.writeBoolean(encryptMessage);
         out.writeObject(encryptionAlgorithm);
         out.writeObject(encryptionCertificateId);
         out.writeInt(encryptionStrength);
         out.writeLong(jpaId);
         out.writeInt(jpaVersion);
         out.writeObject(pseId);
         out.writeBoolean(signMessage);
         out.writeObject(signingCertificateId);
         out.writeObject(mdnDigestAlgorithm);
         out.writeBoolean(mdnSigned);

    }

    protected void pcWriteUnmanaged(ObjectOutput out) throws IOException {
         super.pcWriteUnmanaged(out);

    }

}
