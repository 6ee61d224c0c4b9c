/*
 * Maps a sender's digital envelope to a JPA entity that adds one persistent reference, the
 * SecurityDetails used for encryption, to the fields held by AbstractDigitalEnvelope. When the
 * entity is built from a v2.0b definition, parseDigitalEnvelope looks that reference up in the
 * CpaObjectRepository. Every read or write of the reference goes through static helpers. These use
 * the field directly when no StateManager is attached and report the access to the StateManager
 * otherwise. Field-level methods turn an absolute field index into this class's local slot by
 * subtracting the inherited field count, and pass lower indices to the superclass. readExternal
 * and writeExternal share one fixed stream layout.
 */
package com.elronor.webservices.collaboration.profiles.cppa;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;

import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;

/**
 * <p>JPA implementation of the v2.0b SenderDigitalEnvelope</p>
 * <p>Differences from CPA SenderDigitalEnvelope</p>
 * <ul>
 * <li>encryptionSecurityDetailsRef is resolved to a JPA entity</li>
 * </ul>
 */
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@Entity
public class SenderDigitalEnvelope extends AbstractDigitalEnvelope implements PersistenceCapable, Externalizable
{
  /**
   * Fetched lazily, so reads go through pcGetencryptionSecurityDetailsRef to let an attached
   * StateManager load the value first. With cascade PERSIST, persisting this envelope also
   * persists a new SecurityDetails it points to.
   */
  @OneToOne(cascade=CascadeType.PERSIST,fetch=FetchType.LAZY)
  @JoinColumn(name="SecurityDetailsOID")
  private SecurityDetails encryptionSecurityDetailsRef;


  /**
   * Used by the static registration block and by both pcNewInstance overloads to create blank
   * instances.
   */
  public SenderDigitalEnvelope()
  {
  }

  public SenderDigitalEnvelope(CpaObjectRepository repository,
		                       com.elronor.webservices.collaboration.profiles.cppa.v20b.SenderDigitalEnvelope digitalEnvelope) throws CpaException
  {
    super(repository, digitalEnvelope);
  }

  /**
   * Reads through the static accessor rather than the field, so an attached StateManager is told
   * of the read before the value is returned.
   */
  public SecurityDetails getEncryptionSecurityDetailsRef()
  {
    return pcGetencryptionSecurityDetailsRef(this);
  }

  /**
   * Assigns the field directly only when no StateManager is attached; otherwise the StateManager
   * receives the old and new values.
   */
  public void setEncryptionSecurityDetailsRef(SecurityDetails details)
  {
    pcSetencryptionSecurityDetailsRef(this, details);
  }

  @Override
  protected void parseDigitalEnvelope(CpaObjectRepository repository, com.elronor.webservices.collaboration.profiles.cppa.v20b.AbstractDigitalEnvelope digitalEnvelopeDefinition) throws CpaException
  {
    super.parseDigitalEnvelope(repository, digitalEnvelopeDefinition);
    // The superclass has already parsed the inherited fields. This cast throws ClassCastException
    // for any other kind of v2.0b envelope.
    com.elronor.webservices.collaboration.profiles.cppa.v20b.SenderDigitalEnvelope digitalEnvelope = (com.elronor.webservices.collaboration.profiles.cppa.v20b.SenderDigitalEnvelope) digitalEnvelopeDefinition;
    // Stores whatever the repository returns for the reference name, going through the mutator so
    // a managed instance records the change.
    pcSetencryptionSecurityDetailsRef(this, repository.getSecurityDetails(digitalEnvelope.getEncryptionSecurityDetailsRef()));
  }

@Override
public int pcGetEnhancementContractVersion() {
  return 2;
}

/**
 * Number of fields managed by superclasses; a local field's absolute index is this plus its
 * position. For example, with 5 inherited fields, encryptionSecurityDetailsRef is index 5.
 */
private static int pcInheritedFieldCount = AbstractDigitalEnvelope.pcGetManagedFieldCount();
private static String[] pcFieldNames;
private static Class[] pcFieldTypes;
private static byte[] pcFieldFlags;
/**
 * Resolved once at class initialization; the ternary fills the abstractDigitalEnvelopeClass cache
 * so later lookups reuse it.
 */
private static Class pcPCSuperclass = SenderDigitalEnvelope.abstractDigitalEnvelopeClass != null ? SenderDigitalEnvelope.abstractDigitalEnvelopeClass : (SenderDigitalEnvelope.abstractDigitalEnvelopeClass = SenderDigitalEnvelope.classForName("com.elronor.webservices.collaboration.profiles.cppa.AbstractDigitalEnvelope"));
protected transient boolean pcVersionInit;
static Class abstractDigitalEnvelopeClass;
static Class securityDetailsClass;
static Class senderDigitalEnvelopeClass;

// Registers the persistent field metadata of this class with OpenJPA
static
{
  // The three arrays are parallel: position 0 in each describes encryptionSecurityDetailsRef, the
  // slot reached when the index minus pcInheritedFieldCount is 0.
  pcFieldNames = new String[] {"encryptionSecurityDetailsRef"};
  pcFieldTypes = new Class[] {securityDetailsClass != null ? securityDetailsClass : (securityDetailsClass = classForName("com.elronor.webservices.collaboration.profiles.cppa.SecurityDetails"))};
  pcFieldFlags = new byte[] {21};
  // Registration passes a fresh instance, so the no-arg constructor runs during class
  // initialization.
  PCRegistry.register(senderDigitalEnvelopeClass != null ? senderDigitalEnvelopeClass : (senderDigitalEnvelopeClass = classForName("com.elronor.webservices.collaboration.profiles.cppa.SenderDigitalEnvelope")), pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "SenderDigitalEnvelope", new SenderDigitalEnvelope());
}

static Class classForName(String className)
  {
    try
    {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      // Rethrown as an Error so the helper can be called from static initializers, which cannot
      // throw checked exceptions.
      throw new NoClassDefFoundError(e.getMessage()); }
  }

@Override
protected void pcClearFields()
  {
  super.pcClearFields();
  // Only the local field is reset here; the super call clears the inherited ones.
  this.encryptionSecurityDetailsRef = null;
  }

@Override
public PersistenceCapable pcNewInstance(StateManager stateManager, Object objectId, boolean clearFields)
  {
  SenderDigitalEnvelope envelope = new SenderDigitalEnvelope();
  // When clearFields is false, the instance keeps whatever the no-arg constructor left in its
  // fields.
  if (clearFields) {
    envelope.pcClearFields();
  }
  envelope.pcStateManager = stateManager;
  // Fills the key fields from objectId; the other overload skips this step.
  envelope.pcCopyKeyFieldsFromObjectId(objectId);
  return envelope;
  }

@Override
public PersistenceCapable pcNewInstance(StateManager stateManager, boolean clearFields)
  {
  SenderDigitalEnvelope envelope = new SenderDigitalEnvelope();
  if (clearFields) {
    envelope.pcClearFields();
  }
  envelope.pcStateManager = stateManager;
  return envelope; }

protected static int pcGetManagedFieldCount() {
  // Total fields managed through this class, e.g. 6 when the superclass manages 5.
  return 1 + AbstractDigitalEnvelope.pcGetManagedFieldCount();
  }

@Override
public void pcReplaceField(int index)
  {
  // With 5 inherited fields, index 3 goes to the superclass, 5 maps to case 0 and 6 reaches the
  // IllegalArgumentException.
  int i = index - pcInheritedFieldCount;
  if (i < 0) {
    super.pcReplaceField(index);
    return;
  }
  switch (i)
  {
  case 0:
    // The new value comes from the StateManager, so this path needs one attached.
    this.encryptionSecurityDetailsRef = ((SecurityDetails)this.pcStateManager.replaceObjectField(this, index));
    return;
  }
  throw new IllegalArgumentException();
  }

@Override
public void pcReplaceFields(int[] indices)
  {
  // Each index is dispatched on its own, so one array can mix inherited and local indices.
  for (int i = 0; i < indices.length; i++)
    pcReplaceField(indices[i]);
  }

@Override
public void pcProvideField(int i)
{
	// Same index translation as pcReplaceField, but here the StateManager is given the current
	// value instead of supplying one.
	int j = i - pcInheritedFieldCount;
	if(j<0)
	{
		super.pcProvideField(i);
		return;
	}
	switch(j)
	{
		case 0:
		{
			pcStateManager.providedObjectField(this, i, this.encryptionSecurityDetailsRef);
			return;
		}
		default:
		{
			throw new IllegalArgumentException();
		}
	}
}

@Override
public void pcProvideFields(int[] indices)
{
	for(int j=0; j<indices.length; j++)
	{
		pcProvideField(indices[j]);

	}
}

protected void pcCopyField(SenderDigitalEnvelope other, int i)
{
	int j = i - pcInheritedFieldCount;
	if(j<0)
	{
		super.pcCopyField(other, i);
		return;
	}
	switch(j)
	{
		case 0:
		{
			// Copies the reference itself; both instances then point to the same SecurityDetails.
			this.encryptionSecurityDetailsRef = other.encryptionSecurityDetailsRef;
			return;
		}
		default:
		{
			throw new IllegalArgumentException();
		}
	}
}

@Override
public void pcCopyFields(Object obj, int[] indices)
{
	SenderDigitalEnvelope other = (SenderDigitalEnvelope)obj;
	// Both instances must share one non-null StateManager. A mismatch throws
	// IllegalArgumentException, and two unmanaged instances throw IllegalStateException.
	if(other.pcStateManager != pcStateManager)
	{
		throw new IllegalArgumentException();
	}
	if(pcStateManager == null)
	{
		throw new IllegalStateException();
	}
	for(int j=0; j<indices.length; j++)
	{
		pcCopyField(other, indices[j]);

	}
}

private static final SecurityDetails pcGetencryptionSecurityDetailsRef(SenderDigitalEnvelope envelope)
{
	// New or unmanaged instance: a plain field read with no lazy loading.
	if(envelope.pcStateManager==null)
	{
		return envelope.encryptionSecurityDetailsRef;
	}
	int i = pcInheritedFieldCount + 0;
	
	// Gives the StateManager the chance to load the lazily fetched reference before it is read.
	envelope.pcStateManager.accessingField(i);
	return envelope.encryptionSecurityDetailsRef;
}

private static final void pcSetencryptionSecurityDetailsRef(SenderDigitalEnvelope envelope, SecurityDetails securityDetails)
{
	if(envelope.pcStateManager==null)
	{
		envelope.encryptionSecurityDetailsRef=securityDetails;
		return;
	}
	// The field is not assigned in this branch; the StateManager gets the absolute index with the
	// old and new values.
	envelope.pcStateManager.settingObjectField(envelope, pcInheritedFieldCount + 0, envelope.encryptionSecurityDetailsRef, securityDetails, 0);

}

@Override
public void readExternal(ObjectInput in)
			throws IOException, ClassNotFoundException {
			// Reads follow the order writeExternal wrote: unmanaged data, detached state,
			// StateManager, then the fields.
			pcReadUnmanaged(in);
		    pcSetDetachedState(in.readObject());
		    // For an instance written without a StateManager, this slot holds the null written by
		    // writeExternal.
		    pcReplaceStateManager((StateManager)in.readObject());
		    this.encryptionAlgorithms = ((List)in.readObject());
		    if (this.pcStateManager != null) {
		      this.pcStateManager.proxyDetachedDeserialized(0);
		    }
		    
		    this.jpaId = in.readLong();
		    this.jpaVersion = in.readInt();
		    this.protocol = ((String)in.readObject());
		    this.protocolVersion = ((String)in.readObject());
		    this.encryptionSecurityDetailsRef = ((SecurityDetails)in.readObject());
		  }

@Override
  protected void pcReadUnmanaged(ObjectInput in)
    throws IOException, ClassNotFoundException
  {
    // Adds nothing of its own, so the unmanaged part of the stream is whatever the superclass
    // reads and writes.
    super.pcReadUnmanaged(in);
  }

@Override
  public void writeExternal(ObjectOutput out)
    throws IOException {
	pcWriteUnmanaged(out);
    if (this.pcStateManager != null) {
      // An attached StateManager may write the whole detached form itself; when writeDetached
      // returns true, nothing more is written here.
      if (this.pcStateManager.writeDetached(out))
        return; 
    }
    else {
      // Without a StateManager, the detached state is written, followed by null, which
      // readExternal reads back as the StateManager.
      out.writeObject(pcGetDetachedState());
      out.writeObject(null);
    }
    // This order must match readExternal exactly; a new persistent field needs the same position
    // on both sides.
    out.writeObject(this.encryptionAlgorithms);
    out.writeLong(this.jpaId);
    out.writeInt(this.jpaVersion);
    out.writeObject(this.protocol);
    out.writeObject(this.protocolVersion);
    out.writeObject(this.encryptionSecurityDetailsRef);  }

@Override
  protected void pcWriteUnmanaged(ObjectOutput out)
    throws IOException
  {
    super.pcWriteUnmanaged(out);
  }
}
