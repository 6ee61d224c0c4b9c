/*
 * A JPA entity, stored in table WebTraderMetadata, that holds one named string value attached to a
 * document. Its key is the pair of document OID and key name, carried by the nested ID class. It
 * implements OpenJPA's PersistenceCapable contract. While a StateManager is attached, field reads
 * and writes are reported to it; when none is attached, the same helpers act on the fields
 * directly. A static initializer registers the field names and types with PCRegistry, and that
 * array order fixes the field numbers 0 to 3 that every switch and key copy below relies on.
 * Externalizable writes and reads the fields in one shared order.
 */
package com.elronor.collaboration.webtrader;

import java.util.StringTokenizer;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import org.apache.openjpa.enhance.FieldConsumer;
import org.apache.openjpa.enhance.FieldSupplier;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.RedefinitionHelper;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.util.ObjectId;

/**
 * This class represents a specific Document metadata item.
 *
 */
@Entity
@IdClass(DocumentMetadataItem.ID.class)
@Table(name = "WebTraderMetadata")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = {"NP_BOOLEAN_RETURN_NULL","SE_TRANSIENT_FIELD_NOT_RESTORED"}, 
	justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public class DocumentMetadataItem implements java.io.Serializable,PersistenceCapable,java.io.Externalizable 
{
	// First half of the composite key, together with name. It maps to the same DocumentOID column
	// that the document association joins on, so the key and the linked document always read one
	// column value.
	@Id
			@Column(name="DocumentOID")
	private long documentOID;
	   
	// Fetched lazily, so the document is normally loaded only when it is read through getDocument
	// while a state manager is attached.
	@OneToOne(cascade=CascadeType.PERSIST, fetch=FetchType.LAZY)
			@JoinColumn(name="DocumentOID")
	private Document document;
	    
  // Second half of the composite key, stored as KeyName; ID holds it alongside documentOID.
  @Id
			@Column(name="KeyName")
  private java.lang.String name;
	    
  @Column(name="MetadataValue")
  private java.lang.String value;


    //////////////////////////////////////////
    // Constructors

    public DocumentMetadataItem() {}


    ////////////////////////////////////////////
    // Accessors


    public Document getDocument() {
        // Reads through pcGetdocument, not the raw field, so an attached state manager is told
        // that field 0 is being read before the value is returned; this is what lets the lazy
        // document load.
        return this.pcGetdocument(this);
    }


	public String getName()
	{
		return pcGetname(this);
	}


	public String getValue()
	{
		return pcGetvalue(this);
	}



    //////////////////////////////////////////
    // Automatically generated OpenJPA Methods
    // 
    // Do not modify any code past this comment
    //

    private transient java.lang.Object pcDetachedState;
    // When this is null the instance is unmanaged, and each pc helper below reads or writes the
    // fields directly or returns its false/null default.
    protected transient org.apache.openjpa.enhance.StateManager pcStateManager;

	// Zero because pcPCSuperclass is null: no persistent superclass adds fields, so the local
	// indexes 0 to 3 are also the absolute numbers passed to the state manager.
	private static int pcInheritedFieldCount = 0;
	private static Class[] pcFieldTypes;
	private static String[] pcFieldNames;
	private static byte[] pcFieldFlags;
	private static Class pcPCSuperclass;

  static Class documentClass;
	static Class stringClass;
  static Class documentMetadataItemClass;

	static {
	  // The position in this array is the field number used everywhere else: document 0,
	  // documentOID 1, name 2, value 3. pcFieldTypes and pcFieldFlags must stay index-aligned with
	  // it.
	  pcFieldNames = new String[] {
	   "document",
	   "documentOID",
	   "name",
	   "value",
	  };
	  pcFieldTypes = new Class[] {
	   (documentClass != null) ? documentClass : (documentClass = class$("com.elronor.collaboration.webtrader.Document")),
	   Long.TYPE,
	   (stringClass != null) ? stringClass : (stringClass = class$("java.lang.String")),
	   (stringClass != null) ? stringClass : (stringClass = class$("java.lang.String")),
	  };
	  pcFieldFlags = new byte[] {
	   21,
	   26,
	   26,
	   26,
	  };
	  // Runs once at class load and hands PCRegistry the field metadata plus a template instance.
	  PCRegistry.register(
	   (documentMetadataItemClass != null) ? documentMetadataItemClass : (documentMetadataItemClass = DocumentMetadataItem.class$("com.elronor.collaboration.webtrader.DocumentMetadataItem")),
	   pcFieldNames,
	   pcFieldTypes,
	   pcFieldFlags,
	   pcPCSuperclass,
	   "DocumentMetadataItem",
	   new DocumentMetadataItem()
	  );
	}

	public int pcGetEnhancementContractVersion(){ return 2; }

	// Turns ClassNotFoundException into NoClassDefFoundError, an unchecked error, so it can be
	// called from static and field initializers that cannot throw checked exceptions. Callers
	// cache the result in a static field, so each class is looked up once.
	static Class class$(String className) {
	  try {
	    return Class.forName(className);
	  } catch (ClassNotFoundException e) {
	    throw new NoClassDefFoundError(e.getMessage());
	  }
  }

	// Resets every field to its Java default; used by pcNewInstance when clear is true.
	protected void pcClearFields(){
	  this.document = null;
	  this.documentOID = 0L;
	  this.name = null;
	  this.value = null;
	}

	// When clear is true the fields are cleared first. The key fields are then taken from the
	// object id, so they are set again after the clear.
	public PersistenceCapable pcNewInstance(StateManager stateManager,Object oid,boolean clear){
	  DocumentMetadataItem result = new DocumentMetadataItem();
	  if(clear)
	    result.pcClearFields();
	  result.pcStateManager = stateManager;
	  result.pcCopyKeyFieldsFromObjectId(oid);
	  return result;
	}

	// Like the overload above but without an object id, so the key fields stay at their defaults
	// (0 and null when cleared).
	public PersistenceCapable pcNewInstance(StateManager stateManager,boolean clear){
	  DocumentMetadataItem result = new DocumentMetadataItem();
	  if(clear)
	    result.pcClearFields();
	  result.pcStateManager = stateManager;
	  return result;
	}

	// Must equal the length of pcFieldNames.
	protected static int pcGetManagedFieldCount(){ return 4; }

	// Takes the new value of one field from the state manager. Any number outside 0 to 3 throws
	// IllegalArgumentException, and the instance must have a state manager attached.
	public void pcReplaceField(int i)
	{
	  switch(i -= pcInheritedFieldCount)
	  {
	    case 0:
	      document = (Document)pcStateManager.replaceObjectField(this, i + pcInheritedFieldCount);
	      return;
	    case 1:
	      documentOID = pcStateManager.replaceLongField(this, i + pcInheritedFieldCount);
	      return;
	    case 2:
	      name = pcStateManager.replaceStringField(this, i + pcInheritedFieldCount);
	      return;
	    case 3:
	      value = pcStateManager.replaceStringField(this, i + pcInheritedFieldCount);
	      return;
	  }
	  throw new IllegalArgumentException();
	}

	public void pcReplaceFields(int fields[]){
	  int i = 0;
	  int j = fields.length;
	  for(; i < j; i++)
	    pcReplaceField(fields[i]);

	}

	// Counterpart of pcReplaceField: hands the current value of one field to the state manager.
	public void pcProvideField(int j)
	{
	  switch(j -= pcInheritedFieldCount)
	  {
	    case 0:
	      pcStateManager.providedObjectField(this, j + pcInheritedFieldCount, document);
	      return;
	    case 1:
	      pcStateManager.providedLongField(this, j + pcInheritedFieldCount, documentOID);
	      return;
	    case 2:
	      pcStateManager.providedStringField(this, j + pcInheritedFieldCount, name);
	      return;
	    case 3:
	      pcStateManager.providedStringField(this, j + pcInheritedFieldCount, value);
	      return;
	  }
	  throw new IllegalArgumentException();
	}

	public void pcProvideFields(int fields[])
	{
	  int i = 0;
	  int j = fields.length;
	  for(; i < j; i++)
	    pcProvideField(fields[i]);

	}

	// Copies by direct field access, so no state manager is notified of these writes.
	protected void pcCopyField(DocumentMetadataItem source, int i)
	{
	  switch(i -= pcInheritedFieldCount)
	  {
	    case 0:
	      document = source.document;
	      return;
	    case 1:
	      documentOID = source.documentOID;
	      return;
	    case 2:
	      name = source.name;
	      return;
	    case 3:
	      value = source.value;
	      return;
	  }
	  throw new IllegalArgumentException();
	}

	// Both instances must share one state manager, and that manager must not be null. Two
	// unmanaged instances pass the first check (null equals null) and then fail with
	// IllegalStateException.
	public void pcCopyFields(Object other, int fieldIndices[]){
	  if(((DocumentMetadataItem)other).pcStateManager != pcStateManager)
	    throw new IllegalArgumentException();
	  if(pcStateManager == null)
	    throw new IllegalStateException();
	  int i = 0;
	  for(int k = fieldIndices.length; i < k; i++)
	    pcCopyField((DocumentMetadataItem)other, fieldIndices[i]);

	}

	// This and the status queries below return null or false when unmanaged and otherwise delegate
	// to the state manager.
	public Object pcGetGenericContext(){
	  if(pcStateManager == null)
	    return null;
	  else
	    return pcStateManager.getGenericContext();
	}

	public Object pcFetchObjectId(){
	  if(pcStateManager == null)
	    return null;
	  else
	    return pcStateManager.fetchObjectId();
	}

	public boolean pcIsDeleted(){
	  if(pcStateManager == null)
	    return false;
	  else
	    return pcStateManager.isDeleted();
	}

	// Runs RedefinitionHelper.dirtyCheck on the manager before asking isDirty, so the answer comes
	// after that check.
	public boolean pcIsDirty(){
	  if(pcStateManager == null)
	    return false;
    StateManager stateManager = pcStateManager;
	  RedefinitionHelper.dirtyCheck(stateManager);
    return stateManager.isDirty();
	}

	public boolean pcIsNew(){
	  if(pcStateManager == null)
	    return false;
	  else
	    return pcStateManager.isNew();
	}

	public boolean pcIsPersistent(){
	  if(pcStateManager == null)
	    return false;
	  else
	    return pcStateManager.isPersistent();
	}

	public boolean pcIsTransactional(){
	  if(pcStateManager == null)
	    return false;
	  else
	    return pcStateManager.isTransactional();
	}

	public boolean pcSerializing(){
	  if(pcStateManager == null)
	    return false;
	  else
	    return pcStateManager.serializing();
	}

	public void pcDirty(String fieldName){
	  if(pcStateManager == null)
	    return;
	  else{
	    pcStateManager.dirty(fieldName);
	    return;
	  }
	}

	public StateManager pcGetStateManager(){	return pcStateManager; }

	public Object pcGetVersion(){
	  if(pcStateManager == null)
	    return null;
	  else
	    return pcStateManager.getVersion();
	}

	// An existing manager is asked to replace itself, and whatever it returns is kept.
	// Synchronized so that two replacements on one instance do not interleave.
	public synchronized void pcReplaceStateManager(StateManager stateManager)
	    throws SecurityException{

	  if(pcStateManager != null){
	    pcStateManager = pcStateManager.replaceStateManager(stateManager);
	    return;
	  } else{
	    pcStateManager = stateManager;
	    return;
	  }
	}

	// obj must be an ObjectId wrapping an ID, or the casts fail. The key fields are read from the
	// supplier by their numbers 1 and 2.
	public void pcCopyKeyFieldsToObjectId(FieldSupplier fs, Object obj){
	  ID oid = (ID)((ObjectId)obj).getId();
	  oid.documentOID = fs.fetchLongField(1 + pcInheritedFieldCount);
	  oid.name = fs.fetchStringField(2 + pcInheritedFieldCount);
	}

	public void pcCopyKeyFieldsToObjectId(Object obj){
	  ID oid = (ID)((ObjectId)obj).getId();
	  oid.documentOID = documentOID;
	  oid.name = name;
	}

	// Reverse direction: pushes the id's key values into the consumer as fields 1 and 2.
	public void pcCopyKeyFieldsFromObjectId(FieldConsumer fc, Object obj){
	  ID oid = (ID)((ObjectId)obj).getId();
	  fc.storeLongField(1 + pcInheritedFieldCount, oid.documentOID);
	  fc.storeStringField(2 + pcInheritedFieldCount, oid.name);
	}

	public void pcCopyKeyFieldsFromObjectId(Object obj){
	  ID oid = (ID)((ObjectId)obj).getId();
	  documentOID = oid.documentOID;
	  name = oid.name;
	}

	// oid must be a String in the ID.toString format, because it is parsed by ID(String).
	public Object pcNewObjectIdInstance(Object oid){
	  return new ObjectId((documentMetadataItemClass != null) ? documentMetadataItemClass : (documentMetadataItemClass = class$("com.elronor.collaboration.webtrader.DocumentMetadataItem")), new ID((String)oid));
	}

	// Wraps an empty ID (documentOID 0, name null) for the key fields to be copied into later.
	public Object pcNewObjectIdInstance(){
	  return new ObjectId((documentMetadataItemClass != null) ? documentMetadataItemClass : (documentMetadataItemClass = class$("com.elronor.collaboration.webtrader.DocumentMetadataItem")), new ID());
	}

	// Reports the read of field 0 before returning. The other pcGet helpers below follow the same
	// pattern with their own field numbers.
	private static final Document pcGetdocument(DocumentMetadataItem instance){
	  if(instance.pcStateManager == null){
	    return instance.document;
	  } else{
      instance.pcStateManager.accessingField(0 + pcInheritedFieldCount);
	    return instance.document;
	  }
	}

	private static final void pcSetdocument(DocumentMetadataItem instance, Document document1){
	  if(instance.pcStateManager == null){
	    instance.document = document1;
	    return;
	  } else{
	    instance.pcStateManager.settingObjectField(instance, 0 + pcInheritedFieldCount, instance.document, document1, 0);
	    return;
	  }
	}

	private static final long pcGetdocumentOID(DocumentMetadataItem instance){
	  if(instance.pcStateManager == null){
	    return instance.documentOID;
	  } else{
      instance.pcStateManager.accessingField(1 + pcInheritedFieldCount);
	    return instance.documentOID;
	  }
	}

	private static final void pcSetdocumentOID(DocumentMetadataItem instance, long val){
	  if(instance.pcStateManager == null){
	    instance.documentOID = val;
	    return;
	  } else{
	    instance.pcStateManager.settingLongField(instance, 1 + pcInheritedFieldCount, instance.documentOID, val, 0);
	    return;
	  }
	}

	private static final String pcGetname(DocumentMetadataItem instance){
	  if(instance.pcStateManager == null){
	    return instance.name;
			
	  } else{
      instance.pcStateManager.accessingField(2 + pcInheritedFieldCount);
	    return instance.name;
	  }
	}

	private static final void pcSetname(DocumentMetadataItem instance, String val){
	  if(instance.pcStateManager == null){
	    instance.name = val;
	    return;
	  } else{
	    instance.pcStateManager.settingStringField(instance, 2 + pcInheritedFieldCount, instance.name, val, 0);
	    return;
	  }
	}

	private static final String pcGetvalue(DocumentMetadataItem instance){
	  if(instance.pcStateManager == null){
	    return instance.value;
			
	  } else{
      instance.pcStateManager.accessingField(3 + pcInheritedFieldCount);
	    return instance.value;
	  }
	}

	private static final void pcSetvalue(DocumentMetadataItem instance, String val){
	  if(instance.pcStateManager == null){
	    instance.value = val;
	    return;
	  } else{
	    instance.pcStateManager.settingStringField(instance, 3 + pcInheritedFieldCount, instance.value, val, 0);
	    return;
	  }
	}



	private static final long serialVersionUID = 3476380826828271869L;



// Three-valued. When managed, the manager decides TRUE or FALSE. When unmanaged, it returns TRUE
// if detached state is present and is not the DESERIALIZED marker; otherwise it returns null,
// meaning undetermined, because pcisDetachedStateDefinitive returns false.
public Boolean pcIsDetached(){
  if(pcStateManager != null){
    if(pcStateManager.isDetached()){
      return Boolean.TRUE;
    } else{
      return Boolean.FALSE;
    }
  } else if((pcGetDetachedState() != null) &&
      (pcGetDetachedState() != PersistenceCapable.DESERIALIZED)){
    return Boolean.TRUE;
	} else if (pcisDetachedStateDefinitive())
	{
	  return Boolean.FALSE;
	} else
	{
	  return null;
	}
}

private boolean pcisDetachedStateDefinitive()
{
	return false;
}

public Object pcGetDetachedState(){
  return pcDetachedState;
}

public void pcSetDetachedState(Object state){
  pcDetachedState=state;
}

// Reads in exactly the order writeExternal writes: unmanaged hook, detached state, state manager,
// document, documentOID, name, value. A change to either side must be made to both.
public void readExternal(java.io.ObjectInput in)
  throws java.io.IOException,java.lang.ClassNotFoundException{
  pcReadUnmanaged(in);
  pcSetDetachedState(in.readObject());

  pcReplaceStateManager((StateManager)in.readObject());
  document = (Document)in.readObject();
  documentOID = in.readLong();
  name = (java.lang.String)in.readObject();
  value = (java.lang.String)in.readObject();

}

protected void pcReadUnmanaged(java.io.ObjectInput in)
  throws java.io.IOException,java.lang.ClassNotFoundException{
}

// If an attached manager reports that writeDetached handled the output, nothing more is written
// here. When unmanaged, it writes the detached state and then null in the slot readExternal reads
// as the state manager.
public void writeExternal(java.io.ObjectOutput out)
  throws java.io.IOException{
  pcWriteUnmanaged(out);
  if(pcStateManager != null){
    if(pcStateManager.writeDetached(out)){
      return;
    }
	} else
	{
	  out.writeObject(pcGetDetachedState());
	  out.writeObject(null);
	}

  out.writeObject(document);
  out.writeLong(documentOID);
  out.writeObject(name);
  out.writeObject(value);
}

protected void pcWriteUnmanaged(java.io.ObjectOutput out)
  throws java.io.IOException{
}


// Composite key class whose public fields match the two @Id fields by name and type.
public static class ID implements java.io.Serializable 
{
    public long documentOID;

	  public java.lang.String name;

    public ID() {} 
    
    /**
     * Parses the text that toString produces. StringTokenizer treats "::" as a set of ':'
     * delimiters. Example: "…ID::rate::42" skips the class name, then sets name "rate" and
     * documentOID 42. A missing token throws NoSuchElementException; a non-numeric last token
     * throws NumberFormatException.
     */
    public ID(String key) {
        StringTokenizer t = new StringTokenizer(key, "::");
        t.nextToken(); // class name

        this.name = t.nextToken();
        this.documentOID = Long.parseLong(t.nextToken());
    }


    /**
     * Two ids are equal when both name and documentOID match.
     */
    public boolean equals(Object o) {
        if (o == this)
            return true;
        if (!(o instanceof ID))
            return false;
        ID c = (ID) o;
        return (name.equals(c.name))	&& this.documentOID == c.documentOID;
    }


    /**
     * The cast keeps only the low 32 bits of the OID. Example: name "a" (hash 97) with documentOID
     * 3 gives 97 ^ 3 = 98.
     */
    public int hashCode() {
        return name.hashCode() ^ (int) this.documentOID;
    }


    public String toString() {
        return getClass().getName() + "::" + name + "::" + this.documentOID;
    }
    
}

}
