/*
 * Defines the Metadata kind of document service: a JPA entity kept in its superclass's single
 * table that adds no persistent fields of its own. Its OpenJPA hooks register the class when it
 * loads, pass every field index below the inherited count to DocumentService, and reject any other
 * index. copy builds a fresh instance and fills it through copyInto. Externalization writes and
 * then reads the inherited fields in one fixed order, starting with the detached state and state
 * manager, so readExternal must mirror writeExternal step for step.
 */
package com.elronor.collaboration.messagingprofile;

import com.elronor.collaboration.transport.ExchangePoint;

import java.io.Externalizable;

import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;

@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@SuppressWarnings("serial")
public class MetadataDocumentService extends DocumentService implements PersistenceCapable, Externalizable
{
  /**
   * getType returns this value to mark the service as the Metadata kind.
   */
  public static final String TYPE = "Metadata";

  @Override
public String getType()
  {
    return TYPE;
  }

  
  public MetadataDocumentService() { }

  
  public MetadataDocumentService( String name, ProcessingStep processingStep ) { super( name, processingStep ); }

  
  @Override
public Object copy()
  {
    // The copy starts out empty, and copyInto then supplies all of its state.
    MetadataDocumentService theCopy = new MetadataDocumentService();

    copyInto( theCopy );

    return theCopy;
  }

  
  @Override
public void copyInto( Object obj )
  {
    // Only superclass state exists to copy, because this class declares no fields.
    super.copyInto( obj );

  }
  @Override
public int pcGetEnhancementContractVersion() { return 2; }

  
  /**
   * Number of fields DocumentService manages; every index below it belongs to the superclass.
   */
  private static int pcInheritedFieldCount;

  
  private static String[] pcFieldNames;

  
  private static Class[] pcFieldTypes;

  
  private static byte[] pcFieldFlags;

  
  private static Class pcPCSuperclass;

  
  static Class documentServiceClass;

  
  static Class metadataDocumentServiceClass;

  
  // Registers this class with OpenJPA; it adds no managed fields of its own.
  static  {
    pcInheritedFieldCount = DocumentService.pcGetManagedFieldCount();
    // The Class object is cached in a static field so that later lookups skip loadClass.
    pcPCSuperclass = documentServiceClass != null ?documentServiceClass : (documentServiceClass = loadClass( "com.elronor.collaboration.messagingprofile.DocumentService"));
    pcFieldNames = new String[ 0];
    pcFieldTypes = new Class[ 0];
    pcFieldFlags = new byte[ 0];

    PCRegistry.register( metadataDocumentServiceClass != null ? metadataDocumentServiceClass : (metadataDocumentServiceClass = loadClass( "com.elronor.collaboration.messagingprofile.MetadataDocumentService")), pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "MetadataDocumentService", new MetadataDocumentService());
  }

  
  protected transient boolean pcVersionInit;

  
  /**
   * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError so that the
   * static initializer can call it.
   */
  static Class loadClass( String clsName )
  {
    try {
      return Class.forName(clsName);
    } catch (ClassNotFoundException ex) {
      throw new NoClassDefFoundError( ex.getMessage());
    }
  }

  
  protected void pcClearFields()
  {
    super.pcClearFields();
  }

  
  public PersistenceCapable pcNewInstance( StateManager sm, Object oid, boolean clear )
  {
    MetadataDocumentService result = new MetadataDocumentService();
    if (clear) {
      result.pcClearFields();
    }
    result.pcStateManager = sm;
    // Fills the identity fields from the given object id, so the new instance stands for that
    // stored row.
    result.pcCopyKeyFieldsFromObjectId(oid);
    return result;
  }

  
  public PersistenceCapable pcNewInstance( StateManager sm, boolean clear )
  {
    MetadataDocumentService result = new MetadataDocumentService();
    if (clear) {
      result.pcClearFields();
    }
    result.pcStateManager = sm;
    return result;
  }

  
  protected static int pcGetManagedFieldCount() { return 0 + DocumentService.pcGetManagedFieldCount(); }

  
  public void pcReplaceField( int index )
  {
    // With, for example, 12 inherited fields, index 11 goes to the superclass and index 12 reaches
    // the switch. The switch has no cases and throws.
    if (index - pcInheritedFieldCount < 0)  {
      super.pcReplaceField( index);
      return;
    }
    switch (index - pcInheritedFieldCount) {
      default:
        throw new IllegalArgumentException();
    }
  }

  
  public void pcReplaceFields( int[] indices )
  {
    for (int i = 0; i < indices.length; i++)  {
      pcReplaceField( indices[i]);
    }
  }

  
  public void pcProvideField( int index )
  {
    if (index - pcInheritedFieldCount < 0)  {
      super.pcProvideField( index);
      return;
    }
    switch (index - pcInheritedFieldCount) {
      default:
        throw new IllegalArgumentException();
    }
  }

  
  public void pcProvideFields( int[] indices )
  {
    for (int i = 0; i < indices.length; i++)  {
      pcProvideField( indices[i]);
    }
  }

  
  protected void pcCopyField( MetadataDocumentService source, int index )
  {
    if (index - pcInheritedFieldCount < 0)  {
      super.pcCopyField( source, index);
      return;
    }
    switch (index - pcInheritedFieldCount) {
      default:
        throw new IllegalArgumentException();
    }
  }

  
  public void pcCopyFields( Object fromObj, int[] indices )
  {
    if (((MetadataDocumentService)fromObj).pcStateManager != this.pcStateManager) {
      throw new IllegalArgumentException();
    }
    StateManager sm = this.pcStateManager;
    if (sm == null) {
      throw new IllegalStateException();
    }
    for (int i = 0; i < indices.length; i++) {
      pcCopyField((MetadataDocumentService)fromObj, indices[i]);
    }
  }

  
  public void readExternal( java.io.ObjectInput in )
    throws java.io.IOException, ClassNotFoundException
  {
    pcReadUnmanaged(in);

    // Reads the same two objects that writeExternal writes first: the detached state, then the
    // state manager, which is null when the object had none.
    pcSetDetachedState( in.readObject());
    pcReplaceStateManager((StateManager)in.readObject());
    this.attributes = ((java.util.List)in.readObject());
    if (this.pcStateManager != null) {
      // 0, 3 and 10 are the positions of the three lists in this read sequence: attributes,
      // documentServiceOutputs and parameterSets.
      this.pcStateManager.proxyDetachedDeserialized(0);
    }
    this.className = ((String)in.readObject());
    this.deliveryMethod = ((String)in.readObject());
    this.documentServiceOutputs = ((java.util.List)in.readObject());
    if (this.pcStateManager != null) {
      this.pcStateManager.proxyDetachedDeserialized(3);
    }
    this.enabled = in.readBoolean();
    this.exchangePoint = ((ExchangePoint)in.readObject());
    this.jpaId = in.readLong();
    this.jpaVersion = in.readInt();
    this.name = ((String)in.readObject());
    this.nameLowercased = ((String)in.readObject());
    this.parameterSets = ((java.util.List)in.readObject());
    if (this.pcStateManager != null) {
      this.pcStateManager.proxyDetachedDeserialized(10);
    }
    this.processingStep = ((ProcessingStep)in.readObject());
  }

  
  protected void pcReadUnmanaged( java.io.ObjectInput in )
    throws java.io.IOException, ClassNotFoundException
  {
    super.pcReadUnmanaged(in);

  }

  
  public void writeExternal( java.io.ObjectOutput out )
    throws java.io.IOException
  {
    pcWriteUnmanaged(out);

    if (this.pcStateManager != null) {
      // A true result means the state manager has written the detached form itself, so the field
      // writes below are skipped.
      if (this.pcStateManager.writeDetached(out)) {
        return;
      }
    } else {
      out.writeObject(pcGetDetachedState());
      // Writes a null in the state-manager slot that readExternal reads back.
      out.writeObject(null);
    }
    // This field order must match readExternal exactly, because the stream carries no field names.
    out.writeObject(this.attributes);
    out.writeObject(this.className);
    out.writeObject(this.deliveryMethod);
    out.writeObject(this.documentServiceOutputs);
    out.writeBoolean(this.enabled);
    out.writeObject(this.exchangePoint);
    out.writeLong(this.jpaId);
    out.writeInt(this.jpaVersion);
    out.writeObject(this.name);
    out.writeObject(this.nameLowercased);
    out.writeObject(this.parameterSets);
    out.writeObject(this.processingStep);
  }

  
  protected void pcWriteUnmanaged( java.io.ObjectOutput out )
    throws java.io.IOException
  {
    super.pcWriteUnmanaged(out);

  }
}
