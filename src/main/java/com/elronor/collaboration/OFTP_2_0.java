package com.elronor.collaboration;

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

/**
 * @endux-bounds type="inherit"
 */
@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public class OFTP_2_0 extends OFTP implements PersistenceCapable, Externalizable
{
	public static final String PROTOCOL_VERSION = "2.0";
	
	/** 
	 * Creates a new instance.
	 */
	public OFTP_2_0() 
	{
		super();
		setVersion(PROTOCOL_VERSION);
		setMessageSecurity(new Oftp2MessageSecurity());
	}
	
	protected String getDefaultProtocolType() {
		return "Oftp_2_0";
	}
	
	/** 
	 * @return a copy of this instance
	 */
	public Object copy() {
		Object theCopy = new OFTP_2_0();
		copyInto(theCopy);
		return theCopy;
	}

	/**
	 * Copies the attributes of this instance into the supplied object.
	 * 
	 * @param object
	 */
	public void copyInto(Object object) {
		if(object == null)
		{
			return;
		}
		super.copyInto(object);
		
		OFTP_2_0 theCopy = (OFTP_2_0) object; 
		theCopy.compressionType = compressionType;
	}
	

	/** 
	 * Delegates to the inherited setter.
	 * 
	 * @param compressionType
	 */
	public void setCompressionType(CompressionType compressionType) {
		super.setCompressionType(compressionType);
	}

	/** 
	 * @return Returns the compressionType.
	 */
	public CompressionType getCompressionType() {
		return compressionType;
	}	
	
	/**
	 * Delegates to the inherited check.
	 */
	public boolean isCompressed() {
		return super.isCompressed();
	}
	
	public boolean isDefaultRouted() {
		return true;
	}
	
	/* WARNING: THIS METHOD IS MACHINE GENERATED. DO NOT EDIT! */
    private static int pcInheritedFieldCount = com.elronor.collaboration.OFTP.pcGetManagedFieldCount ();
    /** @duplicate **/
    private static String[] pcFieldNames = {};
    /** @duplicate **/
    private static Class[] pcFieldTypes = {};
    /** @duplicate **/
    private static byte[] pcFieldFlags = {};
    /** @duplicate **/
    private static Class pcPCSuperclass = com.elronor.collaboration.OFTP.class;

    static {
        PCRegistry.register (
            com.elronor.collaboration.OFTP_2_0.class,
            pcFieldNames,
            pcFieldTypes,
            pcFieldFlags,
            pcPCSuperclass, 
            "OFTP_2_0", new com.elronor.collaboration.OFTP_2_0 ());
    }

    /* WARNING: THIS METHOD IS MACHINE GENERATED. DO NOT EDIT! */
    /** @duplicate **/
    static Class classForName (String className) {
        try {
            return Class.forName (className);
        }
        catch (ClassNotFoundException cnfe) {
            throw new NoClassDefFoundError (cnfe.getMessage ());
        }
    }

    /** @duplicate **/
    protected void pcClearFields () {
        super.pcClearFields ();
    }

    /** @duplicate **/
    public PersistenceCapable pcNewInstance (StateManager sm, Object oid, boolean clear) {
        com.elronor.collaboration.OFTP_2_0 result = new com.elronor.collaboration.OFTP_2_0 ();
        if (clear) {
            result.pcClearFields ();
        }
        result.pcStateManager = sm;
        result.pcCopyKeyFieldsFromObjectId (oid);
        return result;
    }

    /** @duplicate **/
    public PersistenceCapable pcNewInstance (StateManager sm, boolean clear) {
        com.elronor.collaboration.OFTP_2_0 result = new com.elronor.collaboration.OFTP_2_0 ();
        if (clear) {
            result.pcClearFields ();
        }
        result.pcStateManager = sm;
        return result;
    }

    /** @duplicate **/
    protected static int pcGetManagedFieldCount () {
        return 0 + com.elronor.collaboration.OFTP.pcGetManagedFieldCount ();
    }

    /** @duplicate **/
    public void pcReplaceField (int index) {
        int i = index - pcInheritedFieldCount;
        if (i < 0) {
            super.pcReplaceField (index);
            return;
        }
        switch (i) {
        default:
            throw new IllegalArgumentException ();
        }
    }

    /** @duplicate **/
    public void pcReplaceFields (int[] indexes) {
        for (int i = 0; i < indexes.length; i++) {
            pcReplaceField (indexes [i]);
        }
    }

    /** @duplicate **/
    public void pcProvideField (int index) {
        int i = index - pcInheritedFieldCount;
        if (i < 0) {
            super.pcProvideField (index);
            return;
        }
        switch (i) {
        default:
            throw new IllegalArgumentException ();
        }
    }

    /** @duplicate **/
    public void pcProvideFields (int[] indexes) {
        for (int i = 0; i < indexes.length; i++) {
            pcProvideField (indexes [i]);
        }
    }

    /** @duplicate **/
    protected void pcCopyField (com.elronor.collaboration.OFTP_2_0 _obj, int index) {
        int i = index - pcInheritedFieldCount;
        if (i < 0) {
            super.pcCopyField (_obj, index);
            return;
        }
        switch (i) {
        default:
            throw new IllegalArgumentException ();
        }
    }

    /** @duplicate **/
    public void pcCopyFields (Object _obj, int[] indexes) {
        com.elronor.collaboration.OFTP_2_0 _target = (com.elronor.collaboration.OFTP_2_0) _obj;
        if (_target.pcStateManager != pcStateManager) {
            throw new IllegalArgumentException ();
        }
        if (pcStateManager == null) {
            throw new IllegalStateException ();
        }
        for (int i = 0; i < indexes.length; i++) {
            pcCopyField (_target, indexes [i]);
        }
    }

    /** @duplicate **/
    public void readExternal (ObjectInput oi) throws IOException, ClassNotFoundException {
		pcReadUnmanaged (oi);
		pcSetDetachedState (oi.readObject ());
		pcReplaceStateManager ((StateManager) oi.readObject ());
        className = (java.lang.String) oi.readObject ();
        enabled = oi.readBoolean ();
        exchangePoint = (com.elronor.collaboration.transport.ExchangePoint) oi.readObject ();
        id = (java.lang.String) oi.readObject ();
        integration = oi.readBoolean ();
        integrationDeliveries = (java.util.List) oi.readObject();
        if (pcStateManager != null) pcStateManager.proxyDetachedDeserialized (5);
        jpaId = oi.readLong ();
        jpaVersion = oi.readInt ();
        messageSecurity = (com.elronor.collaboration.MessageSecurity) oi.readObject ();
        metadataNames = (java.util.Set) oi.readObject();
        if (pcStateManager != null) pcStateManager.proxyDetachedDeserialized (9);
        name = (java.lang.String) oi.readObject ();
        party = (com.elronor.collaboration.Party) oi.readObject ();
        reliableMessaging = (com.elronor.collaboration.ReliableMessaging) oi.readObject ();
        type = (java.lang.String) oi.readObject ();
        version = (java.lang.String) oi.readObject ();
        compressionType = (com.elronor.collaboration.CompressionType) oi.readObject ();
        if (pcStateManager != null) pcStateManager.proxyDetachedDeserialized (15);
    }

    /** @duplicate **/
    protected void pcReadUnmanaged (ObjectInput oi) throws IOException, ClassNotFoundException {
        super.pcReadUnmanaged (oi);
    }

    /** @duplicate **/
    public void writeExternal (ObjectOutput oo) throws IOException {
		pcWriteUnmanaged (oo);
        if (pcStateManager != null) {
            if (pcStateManager.writeDetached (oo)) {
                return;
            }
        } else {
            oo.writeObject (pcGetDetachedState ());
            oo.writeObject (null);
        }
        oo.writeObject (className);
        oo.writeBoolean (enabled);
        oo.writeObject (exchangePoint);
        oo.writeObject (id);
        oo.writeBoolean (integration);
        oo.writeObject (integrationDeliveries);
        oo.writeLong (jpaId);
        oo.writeInt (jpaVersion);
        oo.writeObject (messageSecurity);
        oo.writeObject (metadataNames);
        oo.writeObject (name);
        oo.writeObject (party);
        oo.writeObject (reliableMessaging);
        oo.writeObject (type);
        oo.writeObject (version);
        oo.writeObject (compressionType);
     }

    /** @duplicate **/
    protected void pcWriteUnmanaged (ObjectOutput oo) throws IOException {
        super.pcWriteUnmanaged (oo);
    }

	/**
	 * Enhanced methods duplicated into the enhanced class
	 * @duplicate
	 */
	protected transient boolean pcVersionInit;

	/**
	 * @duplicate
	 * @see org.apache.openjpa.enhance.PersistenceCapable
	 */
	public int pcGetEnhancementContractVersion() {
		return 2;
	}

	/**
	 * @duplicate
	 */
	static Class oftpClass;
	static Class oftp20Class;

}
