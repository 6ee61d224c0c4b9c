/*
 * Maps a sender's non-repudiation settings to a JPA entity that adds one persistent reference, the
 * signing Certificate, to the fields held by AbstractNonRepudiation. When the entity is built from
 * a v2.0b definition, parseNonRepudiation resolves that reference through the CpaObjectRepository
 * and rejects a definition whose certificate is not found. Reads and writes of the reference go
 * through static helpers. These use the field directly when no StateManager is attached and notify
 * the StateManager otherwise. Field-index methods subtract the inherited field count to reach the
 * single local slot and pass lower indices upward. readExternal and writeExternal share one fixed
 * stream layout.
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
 * <p>JPA implementation of v2.0b SenderNonRepudiation element</p>
 * <p>Differences from CPA SenderNonRepudiation</p>
 * <ul>
 * <li>signingCertificateRef is resolved to a JPA entity</li>
 * </ul>
 */
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@Entity
public class SenderNonRepudiation extends AbstractNonRepudiation implements PersistenceCapable, Externalizable
{
  /**
   * Lazy fetch means reads must go through pcGetsigningCertificateRef; with cascade PERSIST,
   * persisting this entity also persists a new Certificate it references.
   */
  @OneToOne(cascade=CascadeType.PERSIST,fetch=FetchType.LAZY)
  @JoinColumn(name="CertificateOID")
  private Certificate signingCertificateRef;

  /**
   * Needed by the static registration block and by pcNewInstance to create blank instances.
   */
  public SenderNonRepudiation()
  {
  }

  public SenderNonRepudiation(CpaObjectRepository repository,
		                      com.elronor.webservices.collaboration.profiles.cppa.v20b.SenderNonRepudiation nonRepudiationDefinition) throws CpaException
  {
    super(repository, nonRepudiationDefinition);
  }

  /**
   * Reads through the static accessor so an attached StateManager can load the lazily fetched
   * certificate first.
   */
  public Certificate getSigningCertificateRef()
  {
    return pcGetsigningCertificateRef(this);
  }

  /**
   * Assigns directly only when no StateManager is attached; otherwise the StateManager is handed
   * the old and new values.
   */
  public void setSigningCertificateRef(Certificate certificate)
  {
    pcSetsigningCertificateRef(this, certificate);
  }

  @Override
  protected void parseNonRepudiation(CpaObjectRepository repository,
                                           com.elronor.webservices.collaboration.profiles.cppa.v20b.AbstractNonRepudiation nonRepudiationDefinition) throws CpaException
  {
    super.parseNonRepudiation(repository, nonRepudiationDefinition);
    // Runs after the superclass has parsed the inherited fields. The cast throws
    // ClassCastException for any other v2.0b non-repudiation kind.
    com.elronor.webservices.collaboration.profiles.cppa.v20b.SenderNonRepudiation nonRepudiation = (com.elronor.webservices.collaboration.profiles.cppa.v20b.SenderNonRepudiation) nonRepudiationDefinition;
    pcSetsigningCertificateRef(this, repository.getCertificate(nonRepudiation.getSigningCertificateRef()));
    // A null lookup result is rejected with CpaException, and the message names the unresolved
    // reference. The rejected null has already been stored by the line above.
    if(pcGetsigningCertificateRef(this) == null) {
    	throw new CpaException("No certificate found for SigningCertificateRef: " + nonRepudiation.getSigningCertificateRef());
    }
  }

@Override
public int pcGetEnhancementContractVersion() {
	return 2;
}

/**
 * Offset of this class's fields in the absolute index space. For example, with 6 inherited fields,
 * signingCertificateRef is index 6.
 */
private static int pcInheritedFieldCount = AbstractNonRepudiation.pcGetManagedFieldCount();
private static String[] pcFieldNames;
private static Class[] pcFieldTypes;
private static byte[] pcFieldFlags;
/**
 * Resolved once during class initialization; the ternary caches the Class in
 * abstractNonRepudiationClass.
 */
private static Class pcPCSuperclass = SenderNonRepudiation.abstractNonRepudiationClass != null ? SenderNonRepudiation.abstractNonRepudiationClass : (SenderNonRepudiation.abstractNonRepudiationClass = SenderNonRepudiation.classForName("com.elronor.webservices.collaboration.profiles.cppa.AbstractNonRepudiation"));
protected transient boolean pcVersionInit;
static Class abstractNonRepudiationClass;
static Class certificateClass;
static Class senderNonRepudiationClass;

// Registers the persistent field metadata of this class with OpenJPA
static
{
  // Parallel arrays: position 0 in each describes signingCertificateRef.
  pcFieldNames = new String[] {"signingCertificateRef"};
  pcFieldTypes = new Class[] {certificateClass != null ? certificateClass : (certificateClass = classForName("com.elronor.webservices.collaboration.profiles.cppa.Certificate"))};
  pcFieldFlags = new byte[] {21};
  // Registering passes a new instance, so the no-arg constructor runs while the class is being
  // initialized.
  PCRegistry.register(senderNonRepudiationClass != null ? senderNonRepudiationClass : (senderNonRepudiationClass = classForName("com.elronor.webservices.collaboration.profiles.cppa.SenderNonRepudiation")), pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "SenderNonRepudiation", new SenderNonRepudiation());
}

static Class classForName(String className)
{
  try
  {
    return Class.forName(className);
  } catch (ClassNotFoundException e) {
    // Converted to an Error because static initializers cannot throw checked exceptions.
    throw new NoClassDefFoundError(e.getMessage()); }
}

@Override
protected void pcClearFields()
{
  super.pcClearFields();
  // Resets only the local reference; the super call clears the inherited fields.
  this.signingCertificateRef = null;
}

@Override
public PersistenceCapable pcNewInstance(StateManager stateManager, Object objectId, boolean clearFields)
{
  SenderNonRepudiation repudiation = new SenderNonRepudiation();
  // Without clearing, the instance keeps the values left by the no-arg constructor.
  if (clearFields) {
    repudiation.pcClearFields();
  }
  repudiation.pcStateManager = stateManager;
  // Only this overload copies key fields, taken from objectId.
  repudiation.pcCopyKeyFieldsFromObjectId(objectId);
  return repudiation;
}

@Override
public PersistenceCapable pcNewInstance(StateManager stateManager, boolean clearFields)
{
  SenderNonRepudiation repudiation = new SenderNonRepudiation();
  if (clearFields) {
    repudiation.pcClearFields();
  }
  repudiation.pcStateManager = stateManager;
  return repudiation;
}

protected static int pcGetManagedFieldCount() {
  // Count of fields managed through this class, e.g. 7 when the superclass manages 6.
  return 1 + AbstractNonRepudiation.pcGetManagedFieldCount();
}

@Override
public void pcReplaceField(int index)
{
  // With 6 inherited fields, index 4 is delegated upward, 6 hits case 0 and 7 throws
  // IllegalArgumentException.
  int i = index - pcInheritedFieldCount;
  if (i < 0) {
    super.pcReplaceField(index);
    return;
  }
  switch (i)
  {
  case 0:
    // Requires an attached StateManager, which supplies the replacement value.
    this.signingCertificateRef = ((Certificate)this.pcStateManager.replaceObjectField(this, index));
    return;
  }
  throw new IllegalArgumentException();
}

@Override
public void pcReplaceFields(int[] indices)
{
  // Indices are handled one by one, so the array may mix inherited and local fields.
  for (int i = 0; i < indices.length; i++)
    pcReplaceField(indices[i]);
}

@Override
public void pcProvideField(int i)
{
	// Same index translation as pcReplaceField, but here the current value is handed to the
	// StateManager.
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
			pcStateManager.providedObjectField(this, i, this.signingCertificateRef);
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

protected void pcCopyField(SenderNonRepudiation senderNonRepudiation, int i)
{
	int j = i - pcInheritedFieldCount;
	if(j<0)
	{
		super.pcCopyField(senderNonRepudiation, i);
		return;
	}
	switch(j)
	{
		case 0:
		{
			// Shares the Certificate reference rather than creating a copy.
			this.signingCertificateRef = senderNonRepudiation.signingCertificateRef;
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
	SenderNonRepudiation senderNonRepudiation = (SenderNonRepudiation)obj;
	// Copying needs the same non-null StateManager on both sides: a mismatch gives
	// IllegalArgumentException, and two unmanaged instances give IllegalStateException.
	if(senderNonRepudiation.pcStateManager != pcStateManager)
	{
		throw new IllegalArgumentException();
	}
	if(pcStateManager == null)
	{
		throw new IllegalStateException();
	}
	for(int j=0; j<indices.length; j++)
	{
		pcCopyField(senderNonRepudiation, indices[j]);

	}
}

private static final Certificate pcGetsigningCertificateRef(SenderNonRepudiation repudiation)
{
	// Unmanaged instance: the field is returned as is.
	if(repudiation.pcStateManager==null)
	{
		return repudiation.signingCertificateRef;
	}
	int i = pcInheritedFieldCount + 0;

	// Notifies the StateManager so the lazy reference can be loaded before the field is returned.
	repudiation.pcStateManager.accessingField(i);
	return repudiation.signingCertificateRef;
}

private static final void pcSetsigningCertificateRef(SenderNonRepudiation repudiation, Certificate certificate)
{
	if(repudiation.pcStateManager==null)
	{
		repudiation.signingCertificateRef=certificate;
		return;
	}
	// No assignment here; the StateManager receives the absolute index with the old and new
	// certificate.
	repudiation.pcStateManager.settingObjectField(repudiation, pcInheritedFieldCount + 0, repudiation.signingCertificateRef, certificate, 0);

}

@Override
public void readExternal(ObjectInput in)
			throws IOException, ClassNotFoundException {
			// The read order mirrors writeExternal: unmanaged data, detached state, StateManager,
			// then the fields.
			pcReadUnmanaged(in);
		    pcSetDetachedState(in.readObject());
		    // Null when the writer had no StateManager attached.
		    pcReplaceStateManager((StateManager)in.readObject());
		    this.hashFunction = ((String)in.readObject());
		    this.jpaId = in.readLong();
		    this.jpaVersion = in.readInt();
		    this.protocol = ((String)in.readObject());
		    this.protocolVersion = ((String)in.readObject());
		    this.signatureAlgorithms = ((List)in.readObject());
		    if (this.pcStateManager != null) {
		    	this.pcStateManager.proxyDetachedDeserialized(5);
		    }
		    // Final value in the stream, matching the last write in writeExternal.
		    this.signingCertificateRef = ((Certificate)in.readObject());
		  }

@Override
  protected void pcReadUnmanaged(ObjectInput in)
    throws IOException, ClassNotFoundException
  {
    // Contributes no unmanaged data of its own; the superclass defines that part of the stream.
    super.pcReadUnmanaged(in);
  }

@Override
public void writeExternal(ObjectOutput out)
			throws IOException {
	pcWriteUnmanaged(out);

	if (this.pcStateManager != null) {
		// When the attached StateManager reports it wrote the detached form, the method stops
		// here.
		if (this.pcStateManager.writeDetached(out))
			return;
	}
	else {
		// The detached state plus a null StateManager placeholder, the pair readExternal reads
		// next.
		out.writeObject(pcGetDetachedState());
		out.writeObject(null);
	}
	// Field order must stay identical to readExternal; any new persistent field needs the same
	// position in both.
	out.writeObject(this.hashFunction);
	out.writeLong(this.jpaId);
	out.writeInt(this.jpaVersion);
	out.writeObject(this.protocol);
	out.writeObject(this.protocolVersion);
	out.writeObject(this.signatureAlgorithms);
	out.writeObject(this.signingCertificateRef);
	}

@Override
  protected void pcWriteUnmanaged(ObjectOutput out)
    throws IOException
  {
    super.pcWriteUnmanaged(out);
  }
}
