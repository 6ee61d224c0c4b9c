package com.elronor.collaboration;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.OneToMany;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;

/**
 * The cXML Message Security will hold information about which cXML 
 * users are allowed to access a cXML business protocol over the associated cXML
 * exchange point.
 * 
 * @see CXMLUser
 * @see MessageSecurity
 * 
 */
@Entity
@Table(name = "CXMLMessageSecurity")
@PrimaryKeyJoinColumn(name = "OID")
@Inheritance(strategy=InheritanceType.JOINED)
public class CXMLMessageSecurity extends MessageSecurity implements PersistenceCapable, Externalizable
{
    /**
     * A list of CXMLUsers that are allowed to access cXML messages.
     */
    @JoinTable(name = "CXMLMessageSecurityCXMLUsers",
            joinColumns = @JoinColumn(name = "CXMLMessageSecurityOID"),
            inverseJoinColumns = @JoinColumn(name = "CXMLUserOID"))
    @OneToMany(cascade = CascadeType.PERSIST, fetch = FetchType.LAZY)
    private List<CXMLUser> cXMLUsers = new ArrayList<CXMLUser>();
    
    /**
     * Represents the field name cXMLUsers.
     */
    public static final String CXML_USERS = "cXMLUsers";
    
    /**
     * Flag to tell the manager if it should use a shared secret
     * when processing incoming documents.
     */
    @Column(name = "UseSharedSecret")
    private boolean useSharedSecret;
    
    /**
     * The secret used to authenticate an incoming message.
     */
    @Column(name = "SharedSecret")
    private String sharedSecret;
    
    @Override
    public String toString()
    {
        // Every field is read through its pc accessor, so on a managed instance this may load the
        // lazy user list.
        StringBuilder sb = new StringBuilder(super.toString());
        sb.append(", useSharedSecret=").append(pcGetuseSharedSecret(this));
        sb.append(", sharedSecret=").append(pcGetsharedSecret(this) != null ? "****" : "null");
        sb.append(", cXMLUsers=").append(pcGetcXMLUsers(this));
        return sb.toString();
    }

    /**
     * Add a cXML user to this message security unless it is already present.
     * @param user the user to add
     * @return <code>true</code> if the user was added
     */
    public boolean addCXMLUser(final CXMLUser user)
    {
        boolean added = false;
        if (!pcGetcXMLUsers(this).contains(user))
        {
            added = pcGetcXMLUsers(this).add(user);
        }
        return added;
    }

    /**
     * Remove a cXML user from this message security.
     * @param user the user to remove
     * @return <code>true</code> if the user was removed
     */
    public boolean removeCXMLUser(final CXMLUser user)
    {
        boolean removed = false;
        if (pcGetcXMLUsers(this).contains(user))
        {
            removed = pcGetcXMLUsers(this).remove(user);
        }
        return removed;
    }

    /**
     * Return the users for this message security.  
     * @return a list of cXML users associated with this message security
     */
    public List<CXMLUser> getCXMLUsers()
    {
        return Collections.unmodifiableList(pcGetcXMLUsers(this));
    }
    
    /**
     * Is the use of a static shared secret used to authenticate
     * users on an inbound cXML transaction.
     * @return <code>true</code> if a static shared secret is used.
     */
    public boolean isUseSharedSecret()
    {
        return pcGetuseSharedSecret(this);
    }

    /**
     * Set if the use of a static shared secret used to authenticate
     * users on an inbound cXML transaction.
     * @param useSharedSecret <code>true</code> if a static shared secret is used.
     */
    public void setUseSharedSecret(boolean useSharedSecret)
    {
        pcSetuseSharedSecret(this, useSharedSecret);
    }

    /**
     * returns the shared secret used to authenticate users on an
     * inbound cXML transaction.
     * @return the shared secret
     */
    public String getSharedSecret()
    {
        return pcGetsharedSecret(this);
    }

    /**
     * Set the shared secret used to authenticate users on an
     * inbound cXML transaction.
     * @param sharedSecret the shared secret
     */
    public void setSharedSecret(String sharedSecret)
    {
        pcSetsharedSecret(this, sharedSecret);
    }

    @Override
    public Object copy()
    {
        // The new instance has no state manager, so copyInto writes its fields directly.
        Object theCopy = new CXMLMessageSecurity();
        copyInto(theCopy);
        
        return theCopy;
    }
    
    @Override
    public void copyInto(Object destination)
    {        
        if (destination == null)
        {
            return;
        }
        
        super.copyInto(destination);
        
        CXMLMessageSecurity theCopy = (CXMLMessageSecurity)destination;
        
        pcSetuseSharedSecret(theCopy, pcGetuseSharedSecret(this));
        pcSetsharedSecret(theCopy, pcGetsharedSecret(this));
        // The copy gets its own list holding the same users, so adding or removing a user on
        // one object does not change the other.
        List<CXMLUser> users = pcGetcXMLUsers(this);
        pcSetcXMLUsers(theCopy, users == null ? null : new ArrayList<CXMLUser>(users));
    }
    
    /**
     * Determines if another object represents the same state as this object.
     * Objects are considered equal if: they are of the same type; their super
     * class's are equal; their shared secret settings and users are equal.
     * 
     * @param obj
     *                the object with which to compare this object
     * @return <code>true</code> if the other object represents the same
     *         state as this object; <code>false</code> otherwise
     */
    @Override
    public boolean equals(Object obj)
    {
        boolean result = false;

        if (this == obj)
        {
            result = true;
        }

        else if (obj == null || getClass() != obj.getClass())
        {
            result = false;
        }
        else
        {
            if (super.equals(obj))
            {
                CXMLMessageSecurity securityObject = (CXMLMessageSecurity) obj;
    
                if (pcGetuseSharedSecret(this) != pcGetuseSharedSecret(securityObject))
                {
                    return false;
                }
                
                // List.equals is order-sensitive: the same users in a different order make the
                // objects unequal.
                if (!pcGetcXMLUsers(this).equals(pcGetcXMLUsers(securityObject)))
                {
                    return false;
                }
                
                if (pcGetsharedSecret(this) != null ? 
                        !pcGetsharedSecret(this).equals(pcGetsharedSecret(securityObject)) : 
                        pcGetsharedSecret(securityObject) != null)
                {
                    return false;
                }
                
                result = true;
            }
        }

        return result;
    }

   /**
     * Returns a hash code value based on the values of the business keys that
     * uniquely represent the type of object along with the values of business
     * keys that uniquely represent state.
     * 
     * @return an integer hash code value for this object
     */
    @Override
    public int hashCode()
    {
        int result = super.hashCode();
        
        result = 31 * result + (pcGetuseSharedSecret(this) ? 1 : 0);
        result = 31 * result + (pcGetsharedSecret(this) != null ? pcGetsharedSecret(this).hashCode() : 0);
        result = 31 * result + pcGetcXMLUsers(this).hashCode();
        
        return result;
    }
    
    /**
     * Static initializers run in source order, so this offset and pcPCSuperclass must be set
     * before the static block below registers the class.
     */
    private static int pcInheritedFieldCount = MessageSecurity.pcGetManagedFieldCount();
    private static String[] pcFieldNames;
    private static Class[] pcFieldTypes;
    private static byte[] pcFieldFlags;
    private static Class pcPCSuperclass = 
        CXMLMessageSecurity.messageSecurityClass != null ? 
            CXMLMessageSecurity.messageSecurityClass 
        : (CXMLMessageSecurity.messageSecurityClass = loadClass("com.elronor.collaboration.MessageSecurity"));
    
    protected transient boolean pcVersionInit;
    static Class messageSecurityClass;
    static Class listClass;
    static Class stringClass;
    static Class cxmlMessageSecurityClass;
    
    static 
    {
        // Managed field order is fixed: 0 cXMLUsers, 1 sharedSecret, 2 useSharedSecret. The switch
        // cases and the "+ 0/1/2" offsets in the accessors must match this order and the types
        // listed next.
        pcFieldNames = new String[]{"cXMLUsers", "sharedSecret", "useSharedSecret"};
        pcFieldTypes = new Class[] { 
             listClass != null ? listClass : (listClass = loadClass("java.util.List"))
           , stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String"))
           , Boolean.TYPE }; // init types
        pcFieldFlags = new byte[]{5, 26, 26};
        // Registration creates an instance while the class is still initializing, so the
        // constructor must not depend on later static state.
        PCRegistry.register(cxmlMessageSecurityClass != null ? 
            cxmlMessageSecurityClass : (cxmlMessageSecurityClass = loadClass("com.elronor.collaboration.CXMLMessageSecurity"))
            , pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "CXMLMessageSecurity", (new CXMLMessageSecurity()));
    }
    
    @Override
    public int pcGetEnhancementContractVersion()
    {
        return 2;
    }

    public CXMLMessageSecurity() 
    {
    }

    /**
     * Turns the checked ClassNotFoundException into an Error so the static initializers can call
     * this.
     */
    static Class loadClass(String className) 
    {
        try
        {
            return Class.forName(className);
        } 
        catch(ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    @Override
    protected void pcClearFields() 
    {
        // Field defaults such as the new ArrayList are cleared so that only values supplied by the
        // state manager remain.
        super.pcClearFields();
        cXMLUsers = null;
        sharedSecret = null;
        useSharedSecret = false;
    }

    @Override
    public PersistenceCapable pcNewInstance(StateManager c, Object oid, boolean clear)
    {
        CXMLMessageSecurity temp = new CXMLMessageSecurity();
        // When clear is true the instance starts with cleared fields rather than constructor
        // defaults.
        if(clear)
            temp.pcClearFields();
        temp.pcStateManager = c;
        temp.pcCopyKeyFieldsFromObjectId(oid);
        return temp;
    }

    @Override
    public PersistenceCapable pcNewInstance(StateManager c, boolean clear)
    {
        CXMLMessageSecurity temp = new CXMLMessageSecurity();
        if(clear)
            temp.pcClearFields();
        temp.pcStateManager = c;
        return temp;
    }
    
    protected static int pcGetManagedFieldCount()
    {
        // Subclasses use this count as the offset for their own field indexes.
        return 3 + MessageSecurity.pcGetManagedFieldCount();
    }
    
    @Override
    public void pcReplaceField(int i)
    {
        // Indexes below the inherited count belong to MessageSecurity. Indexes past this class's
        // three fields throw IllegalArgumentException.
        int j = i - pcInheritedFieldCount;
        if(j < 0)
        {
            super.pcReplaceField(i);
            return;
        }
        switch(j)
        {
            case 0:
                cXMLUsers = (List)pcStateManager.replaceObjectField(this, i);
                return;

            case 1:
                sharedSecret = pcStateManager.replaceStringField(this, i);
                return;

            case 2:
                useSharedSecret = pcStateManager.replaceBooleanField(this, i);
                return;
        }
        throw new IllegalArgumentException();
    }
    
    @Override
    public void pcReplaceFields(int fields[])
    {
        for(int i = 0; i < fields.length; i++)
            pcReplaceField(fields[i]);
    }
    
    @Override
    public void pcProvideField(int i)
    {
        // Same index split as pcReplaceField: negative j goes to the superclass, and an unknown
        // index throws.
        int j = i - pcInheritedFieldCount;
        if(j < 0)
        {
            super.pcProvideField(i);
            return;
        }
        switch(j)
        {
            case 0:
                pcStateManager.providedObjectField(this, i, cXMLUsers);
                return;

            case 1:
                pcStateManager.providedStringField(this, i, sharedSecret);
                return;

            case 2:
                pcStateManager.providedBooleanField(this, i, useSharedSecret);
                return;
        }
        throw new IllegalArgumentException();
    }
    
    @Override
    public void pcProvideFields(int fields[])
    {
        for(int i = 0; i < fields.length; i++)
            pcProvideField(fields[i]);
    }
    
    protected void pcCopyField(CXMLMessageSecurity temp, int i)
    {
        int j = i - pcInheritedFieldCount;
        if(j < 0)
        {
            super.pcCopyField(temp, i);
            return;
        }
        switch(j)
        {
            case 0:
                cXMLUsers = temp.cXMLUsers;
                return;

            case 1:
                sharedSecret = temp.sharedSecret;
                return;

            case 2:
                useSharedSecret = temp.useSharedSecret;
                return;
        }
        throw new IllegalArgumentException();
    }
    
    @Override
    public void pcCopyFields(Object other, int fieldIndices[])
    {
        CXMLMessageSecurity temp = (CXMLMessageSecurity)other;
        // Both instances must share one non-null state manager. Otherwise the copy is refused
        // before any field is touched.
        if(temp.pcStateManager != pcStateManager)
            throw new IllegalArgumentException();
        if(pcStateManager == null)
            throw new IllegalStateException();
        for(int i = 0; i < fieldIndices.length; i++)
            pcCopyField(temp, fieldIndices[i]);
    }

    /**
     * Without a state manager (new or detached) the field is read directly. Otherwise
     * accessingField runs first so the state manager can load the field before it is returned.
     */
    private static final List pcGetcXMLUsers(CXMLMessageSecurity temp)
    {
        if(temp.pcStateManager == null)
            return temp.cXMLUsers;
        int i = pcInheritedFieldCount + 0;
        temp.pcStateManager.accessingField(i);
        return temp.cXMLUsers;
    }
    
    /**
     * When managed, the change goes through the state manager instead of the field so it can
     * record the new value against the old one.
     */
    private static final void pcSetcXMLUsers(CXMLMessageSecurity temp, List list)
    {
        if(temp.pcStateManager == null)
            temp.cXMLUsers = list;
        else
            temp.pcStateManager.settingObjectField(temp, pcInheritedFieldCount + 0, temp.cXMLUsers, list, 0);
    }
    
    private static final String pcGetsharedSecret(CXMLMessageSecurity temp)
    {
        if(temp.pcStateManager == null)
            return temp.sharedSecret;
        int i = pcInheritedFieldCount + 1;
        temp.pcStateManager.accessingField(i);
        return temp.sharedSecret;
    }
    
    private static final void pcSetsharedSecret(CXMLMessageSecurity temp, String val)
    {
        if(temp.pcStateManager == null)
            temp.sharedSecret = val;
        else
            temp.pcStateManager.settingStringField(temp, pcInheritedFieldCount + 1, temp.sharedSecret, val, 0);
    }
    
    private static final boolean pcGetuseSharedSecret(CXMLMessageSecurity temp)
    {
        if(temp.pcStateManager == null)
            return temp.useSharedSecret;
        int i = pcInheritedFieldCount + 2;
        temp.pcStateManager.accessingField(i);
        return temp.useSharedSecret;
    }
    
    private static final void pcSetuseSharedSecret(CXMLMessageSecurity temp, boolean val)
    {
        if(temp.pcStateManager == null)
        {
            temp.useSharedSecret = val;
            return;
        } else
        {
            temp.pcStateManager.settingBooleanField(temp, pcInheritedFieldCount + 2, temp.useSharedSecret, val, 0);
            return;
        }
    }
      
    /* (non-Javadoc)
     * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
     */
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
    {        
        pcReadUnmanaged(in);
        pcSetDetachedState(in.readObject());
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
        cXMLUsers = (List)in.readObject();
        if (pcStateManager != null)
        {
            // This runs right after the user list is read and before the remaining fields.
            pcStateManager.proxyDetachedDeserialized(10);
        }
        sharedSecret = (String)in.readObject();
        useSharedSecret = in.readBoolean();
    }
    
    @Override
    protected void pcReadUnmanaged(ObjectInput in) throws IOException, ClassNotFoundException
    {
        super.pcReadUnmanaged(in);
    }
    
    /* (non-Javadoc)
     * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
     */
    @Override
    public void writeExternal(ObjectOutput out) throws IOException
    {
        // When the state manager's writeDetached returns true, it has written the object and
        // nothing more is written here.
        pcWriteUnmanaged(out);
        if (pcStateManager != null)
        {
           if(pcStateManager.writeDetached(out))
            {
                return;
            }
        }
        else
        {
            out.writeObject(pcGetDetachedState());
            out.writeObject(null);
        }
        // Inherited MessageSecurity fields are written by this class in a fixed order that
        // readExternal depends on.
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
        out.writeObject(cXMLUsers);
        out.writeObject(sharedSecret);
        out.writeBoolean(useSharedSecret);
    }
    
    @Override
    protected void pcWriteUnmanaged(ObjectOutput out) throws IOException
    {
        super.pcWriteUnmanaged(out);
    }
}
