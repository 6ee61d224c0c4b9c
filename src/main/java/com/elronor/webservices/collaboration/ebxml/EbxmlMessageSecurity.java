/*
 * Persists ebXML-specific message security settings as a JPA entity whose table is joined to the
 * parent table on OID. It stores the acknowledgment signing mode, the acknowledgment digest
 * algorithm and the encryption type as plain strings, and its public accessors convert them to and
 * from typed values. The public accessors, isComplete, toString and copyInto read and write these
 * fields through static pc accessors. Those accessors go straight to the field when no OpenJPA
 * state manager is attached, and otherwise notify the state manager so it can load or track the
 * field. Local field indices are offsets from the inherited managed-field count, in the order
 * ackDigestAlgorithm 0, ackSigned 1, encryptionType 2, and every index-based method and the
 * registered name table rely on that order.
 */
package com.elronor.webservices.collaboration.ebxml;

import com.elronor.collaboration.MessageSecurity;
import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.webservices.collaboration.profiles.cppa.v20b.types.MessagingCharacteristicsType;
import com.elronor.webservices.soap.security.EncryptionType;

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

/**
 * EbxmlMessageSecurity extends MessageSecurity to include ebXML-specific
 * security settings.
 * 
 * @see MessageSecurity
 */
@Entity
@Table(name="EbxmlMessageSecurity")
@PrimaryKeyJoinColumn(name="OID")
@Inheritance(strategy = InheritanceType.JOINED)
public class EbxmlMessageSecurity extends MessageSecurity implements PersistenceCapable, Externalizable
{
	/**
	 * Identifies whether or not acknowledgment messages sent from this server
	 * are signed.
	 */
	@Column(name="AckSigned")
	private String ackSigned = MessagingCharacteristicsType.PER_MESSAGE.getValue();

	/**
	 * Encryption digest algorithm to use for ack signatures.
	 */
	@Column(name="AckDigestAlgorithm")
	private String ackDigestAlgorithm;

	/**
	 * Identifies the encryption type for this ebXML message.
	 */
	@Column(name="EncryptionType")
	private String encryptionType = EncryptionType.NONE.getValue();

	/** 
	 * Creates a new EbxmlMessageSecurity instance.
	 */
	public EbxmlMessageSecurity() 
	{
	}

	/** 
	 * Return the MessagingCharacteristicsType of the Ack Signature.
	 * 
	 * @return messagingCharacteristicType the MessagingCharacteristicsType of 
	 *           the Ack Signature.
	 */
	public MessagingCharacteristicsType getAckSigned()
	{
		// The stored string is mapped back to the enum by getPerMessageCharacteristicsType; a new
		// instance starts with the PER_MESSAGE value from the field initializer.
		return MessagingCharacteristicsType.getPerMessageCharacteristicsType(pcGetackSigned(this));
	}

	/** 
	 * Set the MessagingCharacteristicsType of the Ack Signature.
	 * 
	 * @param messagingCharacteristicType the MessagingCharacteristicsType of 
	 *          the Ack Signature.
	 */
	public void setAckSigned(MessagingCharacteristicsType messagingCharacteristicType)
	{
		// Only the enum's string value is stored; a null argument throws NullPointerException
		// before anything is set.
		pcSetackSigned(this, messagingCharacteristicType.getValue());
	}

	/**
	 * Returns signature algorithm to associate with acknowledgment messages 
	 * for requests to be served by this server. 
	 * 
	 * @return digestAlgorithm the signature algorithm to associate with 
	 *           acknowledgment messages.
	 */
	public AlgorithmIdentifier getAckDigestAlgorithm()
	{
		// When no acknowledgment algorithm name is stored, the inherited getDigestAlgorithm result
		// is returned instead, so an unset value means acknowledgments use the general message
		// digest algorithm.
		return (pcGetackDigestAlgorithm(this) != null ? AlgorithmIdentifier.getInstance(pcGetackDigestAlgorithm(this)) : this.getDigestAlgorithm());
	}

	/**
	 * Sets signature algorithm to associate with acknowledgment messages 
	 * for requests to be served by this server. 
	 * 
	 * @param digestAlgorithm signature algorithm to associate with 
	 *          acknowledgment messages.
	 */
	public void setAckDigestAlgorithm(AlgorithmIdentifier digestAlgorithm)
	{
		// Only the algorithm's name is kept, and getAckDigestAlgorithm rebuilds the identifier
		// from it; passing null clears the name so the getter falls back to the inherited digest
		// algorithm.
		pcSetackDigestAlgorithm(this, digestAlgorithm != null ? digestAlgorithm.getAlgorithm().getName() : null);
	}

	/** 
	 * Gets the encryption type.
	 * 
	 * @return encryptionType gets the encryption type.
	 */
	public EncryptionType getEncryptionType()
	{
		// The stored string starts as the NONE value from the field initializer and is converted
		// back through EncryptionType.getEncryptionType.
		return EncryptionType.getEncryptionType(pcGetencryptionType(this));
	}

	/** 
	 * Sets the encryption type.
	 * 
	 * @param encryptionType sets the encryption type.
	 */
	public void setEncryptionType(EncryptionType encryptionType)
	{
		// A null argument throws NullPointerException, since getValue is called on it before
		// storing.
		pcSetencryptionType(this, encryptionType.getValue());
	}


	/**
	 * Determines whether or not the object is complete, return true if it is
	 * safe to add the object to the collaboration server for persistence or
	 * updating.
	 * 
	 * @return complete true if the object is complete. 
	 */
	public boolean isComplete()
	{
		boolean complete = false;

		// ackSigned must be non-null here, because equals is called on it. For example, if
		// ackSigned equals ALWAYS.toString() and no acknowledgment algorithm name is stored, the
		// result is false without consulting the parent; in every other case the parent's
		// isComplete decides.
		if(	((pcGetackSigned(this).equals(MessagingCharacteristicsType.ALWAYS.toString())) || 
			 (pcGetackSigned(this).equals(MessagingCharacteristicsType.PER_MESSAGE.toString()))) &&
			(pcGetackDigestAlgorithm(this) == null))
		{
			complete = false;
		}
		else
		{
			complete = super.isComplete();
		}

		return complete;
	}


	/**
	 * Returns a string representation of the object.
	 * 
	 * @return str a string representation of the object
	 */
	public String toString()
	{
		// Each local field is appended as ", name=value" after the parent's text, and only when it
		// is non-null.
		StringBuilder sb = new StringBuilder(super.toString());

		if (pcGetackSigned(this) != null)
		{
			sb.append(", ackSigned=").append(pcGetackSigned(this));
		}

		if (pcGetackDigestAlgorithm(this) != null)
		{
			sb.append(", ackDigestAlgorithm=").append(pcGetackDigestAlgorithm(this));
		}
		
		if (pcGetencryptionType(this) != null)
		{
			sb.append(", encryptionType=").append(pcGetencryptionType(this));
		}

		return sb.toString();
	}

	/** 
	 * Test for equality between two instances of the object.  
	 * 
	 * @return true if the objects are equal otherwise false.
	 */
	public boolean equals(Object object)
	{
		// The parent's equals decides on its own; this method does not compare the three fields
		// declared here.
		return super.equals(object);
	}
	
	//Generated Code
	//@OpenJPA
	static Class messageSecurityClass;
	//@OpenJPA
	static Class stringClass;
	//@OpenJPA
	static Class ebxmlMessageSecurityClass;
	protected transient boolean pcVersionInit;

	/**
	 * The copy starts from the constructor defaults, and copyInto then overwrites both the parent
	 * and local fields.
	 */
	public Object copy()
	{
	  EbxmlMessageSecurity theCopy = new EbxmlMessageSecurity();
	  copyInto(theCopy);
	  return theCopy;
	}

	public void copyInto(Object destination)
	{
	  // A null destination is ignored. A destination that is not an EbxmlMessageSecurity fails the
	  // cast only after the parent fields have already been copied into it.
	  if (destination == null)
	    return;
	  super.copyInto(destination);
	  EbxmlMessageSecurity theCopy = (EbxmlMessageSecurity)destination;

	  // Copies go through the pc setters, so a destination with a state manager is notified of
	  // each change.
	  pcSetackSigned(theCopy, pcGetackSigned(this));

	  pcSetackDigestAlgorithm(theCopy, pcGetackDigestAlgorithm(this));

	  pcSetencryptionType(theCopy, pcGetencryptionType(this));
	}

	public int pcGetEnhancementContractVersion() {
		return 2;
	}

	/**
	 * Resolves a class by name and turns ClassNotFoundException into NoClassDefFoundError; the
	 * static Class fields cache its results so each name is resolved at most once.
	 */
	static Class class$(String className)
	  {
	    try
	    {
	      return Class.forName(className);
	    }
	    catch (ClassNotFoundException e) {
	      throw new NoClassDefFoundError(e.getMessage());
	    }
	  }

	  protected void pcClearFields()
	  {
	    super.pcClearFields();
	    // Assigns the fields directly without notifying the state manager, which replaces the
	    // initializer defaults with null whenever pcNewInstance is called with clearFields set.
	    this.ackDigestAlgorithm = null;
	    this.ackSigned = null;
	    this.encryptionType = null;
	  }

	  /**
	   * Attaches the given state manager to a fresh instance and fills its key fields from
	   * objectId; clearFields decides whether the initializer defaults survive.
	   */
	  public PersistenceCapable pcNewInstance(StateManager stateManager, Object objectId, boolean clearFields)
	  {
	    EbxmlMessageSecurity instance = new EbxmlMessageSecurity();
	    if (clearFields)
	      instance.pcClearFields();
	    instance.pcStateManager = stateManager;
	    instance.pcCopyKeyFieldsFromObjectId(objectId);
	    return instance;
	  }

	  public PersistenceCapable pcNewInstance(StateManager stateManager, boolean clearFields)
	  {
	    EbxmlMessageSecurity instance = new EbxmlMessageSecurity();
	    if (clearFields)
	      instance.pcClearFields();
	    instance.pcStateManager = stateManager;
	    return instance;
	  }

	  protected static int pcGetManagedFieldCount()
	  {
	    // If the parent reported 10 managed fields, this returns 13, and this class owns absolute
	    // indices 10 to 12.
	    return 3 + MessageSecurity.pcGetManagedFieldCount();
	  }

	  public void pcReplaceField(int fieldIndex)
	  {
	    // The absolute index minus the inherited count selects the local field. For example, with
	    // 10 inherited fields, index 11 gives relative 1, which is ackSigned. Negative results go
	    // to the parent, and relative values of 3 or more throw.
	    int relativeIndex = fieldIndex - pcInheritedFieldCount;
	    if (relativeIndex < 0) {
	      super.pcReplaceField(fieldIndex);
	      return;
	    }
	    switch (relativeIndex) {
	    case 0:
	      this.ackDigestAlgorithm = this.pcStateManager.replaceStringField(this, fieldIndex);
	      return;
	    case 1:
	      this.ackSigned = this.pcStateManager.replaceStringField(this, fieldIndex);
	      return;
	    case 2:
	      this.encryptionType = this.pcStateManager.replaceStringField(this, fieldIndex);
	      return;
	    }
	    throw new IllegalArgumentException();
	  }

	  public void pcReplaceFields(int[] fieldIndices)
	  {
	    for (int j = 0; j < fieldIndices.length; j++)
	      pcReplaceField(fieldIndices[j]);
	  }

	  /**
	   * Uses the same index mapping as pcReplaceField, but hands the current value to the state
	   * manager instead of taking a new one.
	   */
	  public void pcProvideField(int fieldIndex)
	  {
	    int relativeIndex = fieldIndex - pcInheritedFieldCount;
	    if (relativeIndex < 0) {
	      super.pcProvideField(fieldIndex);
	      return;
	    }
	    switch (relativeIndex) {
	    case 0:
	      this.pcStateManager.providedStringField(this, fieldIndex, this.ackDigestAlgorithm);
	      return;
	    case 1:
	      this.pcStateManager.providedStringField(this, fieldIndex, this.ackSigned);
	      return;
	    case 2:
	      this.pcStateManager.providedStringField(this, fieldIndex, this.encryptionType);
	      return;
	    }
	    throw new IllegalArgumentException();
	  }

	  public void pcProvideFields(int[] fieldIndices)
	  {
	    for (int j = 0; j < fieldIndices.length; j++)
	      pcProvideField(fieldIndices[j]);
	  }

	  /**
	   * Copies the value directly from the source without telling the state manager, using the
	   * same relative index mapping.
	   */
	  protected void pcCopyField(EbxmlMessageSecurity source, int fieldIndex)
	  {
	    int relativeIndex = fieldIndex - pcInheritedFieldCount;
	    if (relativeIndex < 0) {
	      super.pcCopyField(source, fieldIndex);
	      return;
	    }
	    switch (relativeIndex) {
	    case 0:
	      this.ackDigestAlgorithm = source.ackDigestAlgorithm;
	      return;
	    case 1:
	      this.ackSigned = source.ackSigned;
	      return;
	    case 2:
	      this.encryptionType = source.encryptionType;
	      return;
	    }
	    throw new IllegalArgumentException();
	  }

	  public void pcCopyFields(Object other, int[] fieldIndices)
	  {
	    // Both instances must share the same non-null state manager; otherwise an exception is
	    // thrown before any field is copied.
	    EbxmlMessageSecurity source = (EbxmlMessageSecurity)other;
	    if (source.pcStateManager != this.pcStateManager)
	      throw new IllegalArgumentException();
	    if (this.pcStateManager == null)
	      throw new IllegalStateException();
	    for (int j = 0; j < fieldIndices.length; j++)
	      pcCopyField(source, fieldIndices[j]);
	  }

	  private static final String pcGetackDigestAlgorithm(EbxmlMessageSecurity security) {
	    // Without a state manager the field is returned as is. Otherwise the state manager is told
	    // which absolute index is being read, so it can load the value first.
	    if (security.pcStateManager == null)
	      return security.ackDigestAlgorithm;
	    security.pcStateManager.accessingField(pcInheritedFieldCount + 0);
	    return security.ackDigestAlgorithm;
	  }

	  private static final void pcSetackDigestAlgorithm(EbxmlMessageSecurity security, String value)
	  {
	    if (security.pcStateManager == null) {
	      security.ackDigestAlgorithm = value;
	      return;
	    }
	    // When managed, the old and new values go to the state manager, and the field changes only
	    // through its call back into the instance; the direct assignment above is for unmanaged
	    // instances only.
	    security.pcStateManager.settingStringField(security, pcInheritedFieldCount + 0, security.ackDigestAlgorithm, value, 0);
	  }

	  private static final String pcGetackSigned(EbxmlMessageSecurity security) {
	    if (security.pcStateManager == null)
	      return security.ackSigned;
	    security.pcStateManager.accessingField(pcInheritedFieldCount + 1);
	    return security.ackSigned;
	  }

	  private static final void pcSetackSigned(EbxmlMessageSecurity security, String value)
	  {
	    if (security.pcStateManager == null) {
	      security.ackSigned = value;
	      return;
	    }
	    security.pcStateManager.settingStringField(security, pcInheritedFieldCount + 1, security.ackSigned, value, 0);
	  }

	  private static final String pcGetencryptionType(EbxmlMessageSecurity security) {
	    if (security.pcStateManager == null)
	      return security.encryptionType;
	    security.pcStateManager.accessingField(pcInheritedFieldCount + 2);
	    return security.encryptionType;
	  }

	  private static final void pcSetencryptionType(EbxmlMessageSecurity security, String value)
	  {
	    if (security.pcStateManager == null) {
	      security.encryptionType = value;
	      return;
	    }
	    security.pcStateManager.settingStringField(security, pcInheritedFieldCount + 2, security.encryptionType, value, 0);
	  }

	  /**
	   * The reads must mirror writeExternal exactly: unmanaged data, detached state, state
	   * manager, then the parent fields, then ackDigestAlgorithm, ackSigned and encryptionType.
	   */
	  public void readExternal(ObjectInput input)
	    throws IOException, ClassNotFoundException
	  {
	    pcReadUnmanaged(input);
	    pcSetDetachedState(input.readObject());
	    pcReplaceStateManager((StateManager)input.readObject());

	    // The inherited fields are read directly, in the same order writeExternal writes them.
	    this.digestAlgorithm = ((String)input.readObject());
	    this.encryptMessage = input.readBoolean();
	    this.encryptionAlgorithm = ((String)input.readObject());
	    this.encryptionCertificateId = ((String)input.readObject());
	    this.encryptionStrength = input.readInt();
	    this.jpaId = input.readLong();
	    this.jpaVersion = input.readInt();
	    this.pseId = ((String)input.readObject());
	    this.signMessage = input.readBoolean();
	    this.signingCertificateId = ((String)input.readObject());
	    this.ackDigestAlgorithm = ((String)input.readObject());
	    this.ackSigned = ((String)input.readObject());
	    this.encryptionType = ((String)input.readObject());
	  }

	  protected void pcReadUnmanaged(ObjectInput input)
	    throws IOException, ClassNotFoundException
	  {
	    super.pcReadUnmanaged(input);
	  }

	  public void writeExternal(ObjectOutput output)
	    throws IOException
	  {
	    pcWriteUnmanaged(output);
	    if (this.pcStateManager != null) {
	      // If the state manager reports that it wrote the detached form, no field values are
	      // written here.
	      if (this.pcStateManager.writeDetached(output))
	        return;
	    } else {
	      // An unmanaged instance writes its detached state and a null state manager, matching the
	      // two readObject calls near the start of readExternal.
	      output.writeObject(pcGetDetachedState());
	      output.writeObject(null);
	    }

	    output.writeObject(this.digestAlgorithm);
	    output.writeBoolean(this.encryptMessage);
	    output.writeObject(this.encryptionAlgorithm);
	    output.writeObject(this.encryptionCertificateId);
	    output.writeInt(this.encryptionStrength);
	    output.writeLong(this.jpaId);
	    output.writeInt(this.jpaVersion);
	    output.writeObject(this.pseId);
	    output.writeBoolean(this.signMessage);
	    output.writeObject(this.signingCertificateId);
	    output.writeObject(this.ackDigestAlgorithm);
	    output.writeObject(this.ackSigned);
	    output.writeObject(this.encryptionType);
	  }

	  protected void pcWriteUnmanaged(ObjectOutput output)
	    throws IOException
	  {
	    super.pcWriteUnmanaged(output);
	  }

	  /**
	   * Fixed when the class loads; every local index used by the accessors and switch statements
	   * is offset by this count.
	   */
	  private static int pcInheritedFieldCount = MessageSecurity.pcGetManagedFieldCount();
	  private static Class pcPCSuperclass = messageSecurityClass != null ? messageSecurityClass : (messageSecurityClass = class$("com.elronor.collaboration.MessageSecurity"));
	  private static String[] pcFieldNames;
	  private static Class[] pcFieldTypes;
	  private static byte[] pcFieldFlags;

	  static
	  {
	    // The names follow the local index order and must stay aligned with the switch cases and
	    // accessor offsets.
	    pcFieldNames = new String[] { "ackDigestAlgorithm", "ackSigned", "encryptionType" };

	    // All three managed fields are declared as String.
	    pcFieldTypes = new Class[] { stringClass != null ? stringClass : (stringClass = class$("java.lang.String")), stringClass != null ? stringClass : (stringClass = class$("java.lang.String")), stringClass != null ? stringClass : (stringClass = class$("java.lang.String")) };

	    pcFieldFlags = new byte[] { 26, 26, 26 };

	    // Registers the field metadata, the persistent superclass and the entity name, together
	    // with one instance on which pcNewInstance can be invoked.
	    PCRegistry.register(ebxmlMessageSecurityClass != null ? ebxmlMessageSecurityClass : (ebxmlMessageSecurityClass = class$("com.elronor.webservices.collaboration.ebxml.EbxmlMessageSecurity")), pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "EbxmlMessageSecurity", new EbxmlMessageSecurity());
	  }
}
