/*
 * Persists and copies the AS4 additions to web-services message security: whether the MDN is
 * signed and the name of its digest algorithm, layered on top of the inherited settings. Through
 * OpenJPA's PersistenceCapable contract, the pcGet/pcSet helpers used by the accessors, copyInto,
 * equals and hashCode notify the StateManager when one is attached and touch the field directly
 * otherwise. The two fields occupy absolute indices just past the superclass's managed fields, so
 * the replace, provide and copy methods subtract pcInheritedFieldCount and hand lower indices to
 * the superclass. Externalization writes and reads the inherited fields and then the own fields in
 * one fixed order that both sides must keep identical.
 */
package com.elronor.webservices.collaboration.as4;

import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.webservices.collaboration.ws.UsernameToken;
import com.elronor.webservices.collaboration.ws.WebservicesMessageSecurity;

import java.io.Externalizable;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;

/**
 * Holds the security settings for the web services based protocol AS4.
 */
@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public class AS4MessageSecurity extends WebservicesMessageSecurity implements PersistenceCapable, Externalizable
{
	/**
	 * Persisted MDN-signed flag; the public accessors reach it through pcGetmdnSigned and
	 * pcSetmdnSigned so an attached state manager is notified.
	 */
	@Column(name = "MdnSigned")
	private boolean mdnSigned;

	/**
	 * Stores the name of the MDN digest algorithm
	 */
	@Column(name = "MdnDigestAlgorithm")
	private String mdnDigestAlgorithm;

	// Number of managed fields inherited from the superclass
	private static int pcInheritedFieldCount = WebservicesMessageSecurity.pcGetManagedFieldCount();

	// list of foreign classes used
	static Class webservicesMessageSecurityClass;
	/**
	 * Class handles cached by the lazy loadClass idiom: each is loaded the first time a static
	 * initializer needs it and reused after that.
	 */
	static Class stringClass;
	static Class as4MessageSecurityClass;

	public boolean isMdnSigned()
	{
		return pcGetmdnSigned(this);
	}

	public void setMdnSigned(boolean mdnSigned)
	{
		pcSetmdnSigned(this, mdnSigned);
	}

	/**
	 * Get current Algorithm
	 */
	public AlgorithmIdentifier getMdnDigestAlgorithm()
	{
		
			// The algorithm is stored only as its name string; a null name yields null, otherwise
			// AlgorithmIdentifier.getInstance rebuilds the identifier from the name, and the
			// helper runs twice, so an attached state manager sees two field accesses.
			return pcGetmdnDigestAlgorithm(this) != null ? AlgorithmIdentifier.getInstance(pcGetmdnDigestAlgorithm(this)) : null;
	}

	/**
	 * Set new MdnDigestAlgorithm
	 *
	 * @param digestAlgorithm the algorithm to use, or null
	 */
	public void setMdnDigestAlgorithm(final AlgorithmIdentifier digestAlgorithm)
	{
		
			// Only digestAlgorithm.getAlgorithm().getName() is persisted, which is the form the
			// getter turns back into an identifier; passing null clears the stored name.
			pcSetmdnDigestAlgorithm(this, digestAlgorithm != null ? digestAlgorithm.getAlgorithm().getName() : null);
	}

	@Override
	public void copyInto(Object destination)
	{
		// A null destination has nothing to receive the copy, so the method returns without error.
		if (destination == null)
		{
			return;
		}
		// Inherited settings are copied first; the destination must be an AS4MessageSecurity,
		// otherwise the cast below throws ClassCastException after the superclass part has already
		// been copied.
		super.copyInto(destination);
		final AS4MessageSecurity theCopy = (AS4MessageSecurity) destination;
		
			// Copying through pcGet/pcSet lets state managers attached to either instance track
			// the read and the write; the algorithm name string is shared, not re-parsed.
			pcSetmdnSigned(theCopy, pcGetmdnSigned(this));
			pcSetmdnDigestAlgorithm(theCopy, pcGetmdnDigestAlgorithm(this));
		
	}

	@Override
	public Object copy()
	{
		// copyInto fills the fresh instance, so the result carries every inherited and AS4
		// setting.
		final Object theCopy = new AS4MessageSecurity();
		copyInto(theCopy);
		return theCopy;
	}

	@Override
	public boolean equals(final Object o)
	{
		if (this == o)
		{
			return true;
		}
		if (!(o instanceof AS4MessageSecurity))
		{
			return false;
		}
		// Superclass settings must match before the two AS4 fields are compared.
		if (!super.equals(o))
		{
			return false;
		}

		final AS4MessageSecurity that = (AS4MessageSecurity) o;

		if (pcGetmdnSigned(this) != pcGetmdnSigned(that))
		{
			return false;
		}
		// Null-safe name comparison: two null names count as equal, a single null does not.
		if (pcGetmdnDigestAlgorithm(this) != null ? !pcGetmdnDigestAlgorithm(this).equals(pcGetmdnDigestAlgorithm(that)) : pcGetmdnDigestAlgorithm(that) != null)
		{
			return false;
		}

		return true;
	}

	@Override
	public int hashCode()
	{
		int result = super.hashCode();
		// Mixes the superclass hash with the same two fields equals compares, so equal objects
		// hash alike; for example super hash 7, signed true and a null name give (31*7+1)*31 =
		// 6758.
		result = 31 * result + (pcGetmdnSigned(this) ? 1 : 0);
		result = 31 * result + (pcGetmdnDigestAlgorithm(this) != null ? pcGetmdnDigestAlgorithm(this).hashCode() : 0);

		return result;
	}
	/**
	 * Enhancement contract version
	 */
	public int pcGetEnhancementContractVersion()
	{
		// Reports version 2 of the persistence-capable contract to OpenJPA.
		return 2;
	}
    
    /**
     * Helper method to call Class.forName
     */
    static Class loadClass(String className)
    {
        // Turns the checked ClassNotFoundException into NoClassDefFoundError so static field
        // initializers and the static block can call this without a throws clause.
        try
        {
			return Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
    /**
     * Field names
     */
    private static String[] pcFieldNames = new String[]{
		"mdnDigestAlgorithm",
		"mdnSigned",
    };
    
    /**
     * Field types
     */
    private static Class[] pcFieldTypes = new Class[]{
		(stringClass != null) ? stringClass : (stringClass = loadClass("java.lang.String")),
		boolean.class,
    };
    
    /**
     * Field flags
     */
    private static byte[] pcFieldFlags = new byte[]{
		26,
		26,
    };
    
    /**
     * Persistence-capable superclass.
     */
    private static Class pcPCSuperclass = (webservicesMessageSecurityClass != null) ? webservicesMessageSecurityClass : (webservicesMessageSecurityClass = loadClass("com.elronor.webservices.collaboration.ws.WebservicesMessageSecurity"));
    
    /**
     * version info
     */
    protected transient boolean pcVersionInit;
    
    /**
	 * Resets managed fields to their defaults
	 */
	protected void pcClearFields()
	{
		// Superclass fields are cleared first, then the two AS4 fields go back to Java defaults:
		// null name and false flag.
		super.pcClearFields();
		mdnDigestAlgorithm = null;
		mdnSigned = false;
	}
    
	/**
	 * Utility method for creating pc instance
	 */
	public PersistenceCapable pcNewInstance(StateManager pcStateManager, Object oid,
			boolean populate)
	{
		AS4MessageSecurity result = new AS4MessageSecurity();
		// With populate set, the fresh instance starts from defaults before the state manager is
		// attached and the key fields from oid are applied.
		if (populate)
			result.pcClearFields();
		result.pcStateManager = pcStateManager;
		result.pcCopyKeyFieldsFromObjectId(oid);
		return result;
	}
    
	/**
	 * Utility method for creating pc instance
	 */
	public PersistenceCapable pcNewInstance(StateManager pcStateManager, boolean clear)
	{
		AS4MessageSecurity result = new AS4MessageSecurity();
		// Same as the overload above, minus the object-id key copy.
		if (clear)
			result.pcClearFields();
		result.pcStateManager = pcStateManager;
		return result;
	}
    
    /**
     * Get Field Count
     */
    protected static int pcGetManagedFieldCount()
    {
        // Own two managed fields added to the superclass count; pcInheritedFieldCount caches the
        // superclass part as the offset for this class's local indices.
        return 2 + WebservicesMessageSecurity.pcGetManagedFieldCount();
    }
    
	public void pcReplaceField(int index)
	{
		// Turns the absolute index into a local one whose order matches pcFieldNames: with, say,
		// 28 inherited fields, index 28 maps to 0 (mdnDigestAlgorithm) and 29 to 1 (mdnSigned),
		// while anything below 28 goes to the superclass.
		final int i = index - pcInheritedFieldCount;
		if (i < 0)
		{
			super.pcReplaceField(index);
			return;
		}
		switch (i)
		{
		case 0:
			// The state manager supplies the value, which is stored directly without a further
			// setting notification.
			mdnDigestAlgorithm = pcStateManager.replaceStringField(this, index);
			break;
		case 1:
			mdnSigned = pcStateManager.replaceBooleanField(this, index);
			break;
		default:
			// Indices past this class's two fields are rejected.
			throw new IllegalArgumentException();
		}
	}
    
    public void pcReplaceFields(int[] fieldIndices)
    {
        // Indices are handled in array order; an empty array replaces nothing.
        for (int i = 0; i < fieldIndices.length; i++)
        {
            pcReplaceField( fieldIndices[ i ] );
        }
    }
        
	public void pcProvideField(int index)
	{
		final int i = index - pcInheritedFieldCount;
		if (i < 0)
		{
			super.pcProvideField(index);
			return;
		}
		switch (i)
		{
		case 0:
			// Hands the raw current value to the state manager without an access notification.
			pcStateManager.providedStringField(this, index, mdnDigestAlgorithm);
			break;
		case 1:
			pcStateManager.providedBooleanField(this, index, mdnSigned);
			break;
		default:
			throw new IllegalArgumentException();
		}
	}
    
    public void pcProvideFields(int[] fieldIndices)
    {
        for (int i = 0; i < fieldIndices.length; i++)
        {
            pcProvideField( fieldIndices[ i ] );
        }
    }
    
	protected void pcCopyField(AS4MessageSecurity other, int index)
	{
		final int i = index - pcInheritedFieldCount;
		if (i < 0)
		{
			super.pcCopyField(other, index);
			return;
		}
		switch (i)
		{
		case 0:
			// Raw field copy from other, bypassing state-manager callbacks.
			mdnDigestAlgorithm = other.mdnDigestAlgorithm;
			break;
		case 1:
			mdnSigned = other.mdnSigned;
			break;
		default:
			throw new IllegalArgumentException();
		}
	}
    
    public void pcCopyFields(Object other, int[] fieldIndices)
    {
		// code for copying fields from other
		AS4MessageSecurity o = (AS4MessageSecurity)other;
        // Both instances must share one non-null state manager: a mismatch throws
        // IllegalArgumentException, a shared null throws IllegalStateException.
        if (o.pcStateManager != pcStateManager)
            throw new IllegalArgumentException();
		if (pcStateManager == null)
			throw new IllegalStateException();

        for (int i = 0; i < fieldIndices.length; i++)
        {
            pcCopyField( o, fieldIndices[ i ] );
        }
    }
    
    private static final String pcGetmdnDigestAlgorithm(final AS4MessageSecurity o)
    {
		// Without a state manager the field is read directly; otherwise the manager is told of the
		// access first.
		if (o.pcStateManager == null)
		{
			return o.mdnDigestAlgorithm;
		}
		// Absolute index of local field 0, matching case 0 in pcReplaceField and pcProvideField.
		final int i = pcInheritedFieldCount + 0;
		o.pcStateManager.accessingField(i);
		return o.mdnDigestAlgorithm;
    }

	private static final void pcSetmdnDigestAlgorithm(final AS4MessageSecurity o,
			final String mdnDigestAlgorithm)
	{
		if (o.pcStateManager == null)
		{
			o.mdnDigestAlgorithm = mdnDigestAlgorithm;
		}
		else
		{
			final int i = pcInheritedFieldCount + 0;
			// With a manager attached, the assignment is left to it; it receives the old and the
			// new value.
			o.pcStateManager.settingStringField(o, i, o.mdnDigestAlgorithm,
					mdnDigestAlgorithm, 0);
		}
	}

    private static final boolean pcGetmdnSigned(final AS4MessageSecurity o)
    {
		if (o.pcStateManager == null)
		{
			return o.mdnSigned;
		}
		// Absolute index of local field 1, matching case 1 in the switch methods.
		final int i = pcInheritedFieldCount + 1;
		o.pcStateManager.accessingField(i);
		return o.mdnSigned;
    }

	private static final void pcSetmdnSigned(final AS4MessageSecurity o,
			final boolean mdnSigned)
	{
		if (o.pcStateManager == null)
		{
			o.mdnSigned = mdnSigned;
		}
		else
		{
			final int i = pcInheritedFieldCount + 1;
			o.pcStateManager.settingBooleanField(o, i, o.mdnSigned, mdnSigned, 0);
		}
	}
    
    /**
     * Register persistence-capable class information with PCRegistry.
     */
    static
    {
        // Registers the metadata arrays, superclass and a prototype instance under the name
        // AS4MessageSecurity; placed after the static fields because static initialization runs in
        // textual order, so those arrays are already set.
        PCRegistry.register(
            ((as4MessageSecurityClass != null) ? as4MessageSecurityClass : (as4MessageSecurityClass = loadClass("com.elronor.webservices.collaboration.as4.AS4MessageSecurity"))),
            pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "AS4MessageSecurity", new AS4MessageSecurity());
    }
	
	public void readExternal(java.io.ObjectInput in) throws java.io.IOException, ClassNotFoundException
	{
		// Reads in the same order writeExternal writes: unmanaged data, detached state, state
		// manager, inherited fields, then the two AS4 fields.
		pcReadUnmanaged(in);
		pcSetDetachedState(in.readObject());
		pcReplaceStateManager((StateManager) in.readObject());

		// read inherited fields
		digestAlgorithm = (String) in.readObject();
		encryptMessage = in.readBoolean();
		encryptionAlgorithm = (String) in.readObject();
		encryptionCertificateId = (String) in.readObject();
		encryptionStrength = in.readInt();
		jpaId = in.readLong();
		jpaVersion = in.readInt();
		pseId = (String) in.readObject();
		signMessage = in.readBoolean();
		signingCertificateId = (String) in.readObject();
		credentials = (List) in.readObject();
		// After each list field is read, an attached state manager is notified through
		// proxyDetachedDeserialized.
		if (pcStateManager != null)
			pcStateManager.proxyDetachedDeserialized(10);
		enableRM = in.readBoolean();
		enableRMAnonymousAddressing = in.readBoolean();
		encryptAttachments = in.readBoolean();
		encryptBody = in.readBoolean();
		idrefsToEncrypt = (List) in.readObject();
		if (pcStateManager != null)
			pcStateManager.proxyDetachedDeserialized(15);
		idrefsToSign = (List) in.readObject();
		if (pcStateManager != null)
			pcStateManager.proxyDetachedDeserialized(16);
		idrefsToUseMtom = (List) in.readObject();
		if (pcStateManager != null)
			pcStateManager.proxyDetachedDeserialized(17);
		includeTimestamp = in.readBoolean();
		signAttachments = in.readBoolean();
		signBody = in.readBoolean();
		timestampTimeToLive = in.readLong();
		useMtom = in.readBoolean();
		usernameToken = (UsernameToken) in.readObject();
		wsbpUsers = (List) in.readObject();
		if (pcStateManager != null)
			pcStateManager.proxyDetachedDeserialized(24);
		xpathsToEncrypt = (List) in.readObject();
		if (pcStateManager != null)
			pcStateManager.proxyDetachedDeserialized(25);
		xpathsToSign = (List) in.readObject();
		if (pcStateManager != null)
			pcStateManager.proxyDetachedDeserialized(26);
		xpathsToUseMtom = (List) in.readObject();
		if (pcStateManager != null)
			pcStateManager.proxyDetachedDeserialized(27);

		// read fields for this class
		mdnDigestAlgorithm = (String) in.readObject();
		mdnSigned = in.readBoolean();
	}
    
	protected void pcReadUnmanaged(java.io.ObjectInput in)
			throws java.io.IOException, ClassNotFoundException
	{
		super.pcReadUnmanaged(in);
	}
    
	public void writeExternal(java.io.ObjectOutput out) throws java.io.IOException
	{
		pcWriteUnmanaged(out);
		// An attached state manager may serialize the instance itself; when writeDetached returns
		// true nothing else is written here.
		if (pcStateManager != null)
		{
			if (pcStateManager.writeDetached(out))
				return;
		}
		else
		{
			// Without a manager, the detached state and a null state manager are written so that
			// the two leading readObject calls in readExternal line up.
			out.writeObject(pcGetDetachedState());
			out.writeObject(null);
		}

		// write inherited fields
		out.writeObject(digestAlgorithm);
		// Inherited fields follow in exactly the order readExternal reads them; adding or moving a
		// field needs the same change on both sides.
		out.writeBoolean(encryptMessage);
		out.writeObject(encryptionAlgorithm);
		out.writeObject(encryptionCertificateId);
		out.writeInt(encryptionStrength);
		out.writeLong(jpaId);
		out.writeInt(jpaVersion);
		out.writeObject(pseId);
		out.writeBoolean(signMessage);
		out.writeObject(signingCertificateId);
		out.writeObject(credentials);
		out.writeBoolean(enableRM);
		out.writeBoolean(enableRMAnonymousAddressing);
		out.writeBoolean(encryptAttachments);
		out.writeBoolean(encryptBody);
		out.writeObject(idrefsToEncrypt);
		out.writeObject(idrefsToSign);
		out.writeObject(idrefsToUseMtom);
		out.writeBoolean(includeTimestamp);
		out.writeBoolean(signAttachments);
		out.writeBoolean(signBody);
		out.writeLong(timestampTimeToLive);
		out.writeBoolean(useMtom);
		out.writeObject(usernameToken);
		out.writeObject(wsbpUsers);
		out.writeObject(xpathsToEncrypt);
		out.writeObject(xpathsToSign);
		out.writeObject(xpathsToUseMtom);

		// write fields for this class
		out.writeObject(mdnDigestAlgorithm);
		out.writeBoolean(mdnSigned);

	}
    
	/**
	 * No unmanaged state of its own; delegates so the superclass's unmanaged data stays first in
	 * the stream, as pcReadUnmanaged expects.
	 */
	protected void pcWriteUnmanaged(java.io.ObjectOutput out) throws java.io.IOException
	{
		super.pcWriteUnmanaged(out);
	}
}
