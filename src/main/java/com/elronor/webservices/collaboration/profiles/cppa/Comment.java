package com.elronor.webservices.collaboration.profiles.cppa;

import com.elronor.persistence.AbstractPersistableObject;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Version;

import org.apache.openjpa.enhance.FieldConsumer;
import org.apache.openjpa.enhance.FieldSupplier;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.RedefinitionHelper;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.util.InternalException;
import org.apache.openjpa.util.LongId;

@Entity
@Table(name="CpaComments")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value={"UWF_UNWRITTEN_FIELD", "DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL"}, justification="these findbugs are in the OpenJPA code, not fixable from our code.")
public class Comment extends AbstractPersistableObject implements PersistenceCapable, Externalizable {

   @Id
   @Column(name="OID")
   @GeneratedValue
   private long jpaId;

   // The JPA version column used for optimistic locking. It is read and written through
   // pcGetjpaVersion and pcSetjpaVersion.
   @Version
   @Column(name="JdoVersion")
   private int jpaVersion;

   // New instances default to "en-US". Clearing or parsing can overwrite this, including with
   // null.
   @Column(name="XmlLang")
   private String xmlLang = "en-US";

   @Column(name="CpaComment")
   private String comment;

   public Comment() {
      super();
   }

   /**
    * Constructor which parses comment.
    * @param comment Comment to parse.
    */
   public Comment(
      com.elronor.webservices.collaboration.profiles.cppa.v20b.Comment comment) {
     // Runs the default constructor first, so parsed values overwrite the defaults. comment must
     // not be null.
     this();
     parseComment(comment);
   }

   /**
    * @return Returns the jpaId.
    */
   public long getJpaId() {
      // Reads go through the pc accessors so a managed instance can load the field first.
      return pcGetjpaId(this);
   }
   /**
    * @return Returns the jpaVersion.
    */
   public int getJpaVersion() {
      return pcGetjpaVersion(this);
   }

   /**
    * @return the lang
    */
   public String getLang() {
      return pcGetxmlLang(this);
   }
   /**
    * @param lang the lang to set
    */
   public void setLang(String lang) {
      // Writes go through the pc accessor so a managed instance records the change.
      pcSetxmlLang(this, lang);
   }

   /**
    * Method getComment returns the comment of this Comment object.
    * 
    * @return the comment (type String) of this Comment object.
    */
   public String getComment() {
      return pcGetcomment(this);
   }

   /**
    * Method setComment sets the comment of this Comment object.
    * 
    * @param comment the comment of this Comment object.
    */
   public void setComment(String comment) {
      pcSetcomment(this, comment);
   }

   /**
    * Method parseComment parses the given comment and sets the values on the
    * local object.
    * 
    * @param comment the comment to parse.
    */
   protected void parseComment(
      com.elronor.webservices.collaboration.profiles.cppa.v20b.Comment comment) {
	   // The source's language replaces the "en-US" default even when it is null.
	   pcSetxmlLang(this, comment.getLang());
	   pcSetcomment(this, comment.getComment());
   }


  /**
   * Enhancement contract version.
   */
  public int pcGetEnhancementContractVersion() {
	    // Tells OpenJPA which enhancement contract this class follows.
	    return 2;
	  }
  // superclass inherited field count
  private static int pcInheritedFieldCount = 0;
  // field names
  private static String[] pcFieldNames = {
		  "comment", "jpaId", "jpaVersion", "xmlLang" };
	  // cached class lookups
	  static Class stringClass;
	  // Filled on first use by loadClass and reused afterwards.
	  static Class commentClass;
	  // field types
	  private static Class[] pcFieldTypes = new Class[] {
		  stringClass != null
		        ? stringClass
		        : (stringClass =
		                loadClass("java.lang.String")),
		        Long.TYPE, Integer.TYPE, 
	                stringClass != null
	        ? stringClass
	        : (stringClass =
	                loadClass("java.lang.String"))
	   };
	  // field flags
	  private static byte[] pcFieldFlags = new byte[] { 26, 26, 21, 26 };
	  // superclass PersistenceCapable
	  private static Class pcPCSuperclass = null;
	  /**
	   * Pre-register this enhanced class.
	   */
	  static {
	    // Registers the class with OpenJPA when it loads, passing field metadata and a template
	    // instance built by the no-argument constructor.
	    PCRegistry.register(commentClass != null
	        ? commentClass
	        : (commentClass =
	                loadClass("com.elronor.webservices.collaboration.profiles.cppa.Comment")), pcFieldNames,
	        pcFieldTypes, pcFieldFlags, pcPCSuperclass, "Comment",
	        new Comment());
	  }
	  // static load class dispatch
	  static Class loadClass(String name) {
	    try {
	      return Class.forName(name);
	    } catch (ClassNotFoundException cnfe) {
	      // Turns the checked exception into an error, so static field initializers and the static
	      // block can call this.
	      throw new NoClassDefFoundError(cnfe.getMessage());
	    }
	  }
	  /**
	   * Clear any fields of this instance this enhancer thinks should be nulled for
	   * serialization.
	   */
	  protected void pcClearFields() {
	    // Clearing leaves xmlLang null, not the "en-US" default.
	    comment = null;
	    jpaId = 0;
	    jpaVersion = 0;
	    xmlLang = null;
	  }

	  /**
	   * Create a new instance of the given type identified by the specified
	   * StateManager, with an ObjectId, optionally clearing its fields.
	   */
	  public PersistenceCapable pcNewInstance(StateManager broker,
	      Object forObjectId, boolean clear) {
	    // The constructor sets xmlLang to "en-US" unless clear resets it.
	    Comment result = new Comment();
	    if (clear)
	      result.pcClearFields();
	    result.pcStateManager = broker;
	    // forObjectId must be a LongId, and its id becomes jpaId.
	    result.pcCopyKeyFieldsFromObjectId(forObjectId);
	    return result;
	  }
	  /**
	   * Create a new instance of the given type identified by the specified
	   * StateManager, optionally clearing its fields.
	   */
	  public PersistenceCapable pcNewInstance(StateManager broker, boolean clear) {
	    Comment result = new Comment();
	    if (clear)
	      result.pcClearFields();
	    result.pcStateManager = broker;
	    return result;
	  }
	  /**
	   * Field count for this class + super classes.
	   */
	  protected static int pcGetManagedFieldCount() {
	    // 4 is the number of entries in pcFieldNames.
	    return 4 + pcInheritedFieldCount;
	  }
	  /**
	   * Replace the specified field from the state manager. Can only be used to set
	   * fields that are serialized, not fields inherited from superclasses.
	   */
	  public void pcReplaceField(int index) {
	    // Indexes count across the whole class hierarchy. Subtracting the inherited count (0 here)
	    // gives positions in pcFieldNames: 0 comment, 1 jpaId, 2 jpaVersion, 3 xmlLang. For
	    // example, index 3 selects xmlLang. Reordering pcFieldNames breaks every switch, accessor
	    // offset and the key-field number below.
	    int i = index - pcInheritedFieldCount;
	    if (i < 0)
	      throw new IllegalArgumentException();
	    switch (i) {
	    case 0:
	      comment = pcStateManager.replaceStringField(this, index);
	      return;
	    case 1:
	      jpaId = pcStateManager.replaceLongField(this, index);
	      return;
	    case 2:
	      jpaVersion = pcStateManager.replaceIntField(this, index);
	      // Marks the version as set, so pcIsDetached reports detached even when the replaced
	      // version is 0.
	      pcVersionInit = true;
	      return;
	    case 3:
	      xmlLang = pcStateManager.replaceStringField(this, index);
	      return;
	    }
	    // Any index past the last field, such as 4, is rejected.
	    throw new IllegalArgumentException();
	  }
	  /**
	   * Replace all persistent fields in the field manager. Can only be used to set
	   * fields that are serialized, not fields inherited from superclasses.
	   */
	  public void pcReplaceFields(int[] indices) {
	    // Indexes are replaced in order. An empty array does nothing. A bad index throws after the
	    // earlier fields are already replaced.
	    for (int i = 0; i < indices.length; i++)
	      pcReplaceField(indices[i]);
	  }
	  /**
	   * Provide the given field to the state manager.
	   */
	  public void pcProvideField(int index) {
	    int i = index - pcInheritedFieldCount;
	    if (i < 0)
	      throw new IllegalArgumentException();
	    switch (i) {
	    case 0:
	      pcStateManager.providedStringField(this, index, comment);
	      return;
	    case 1:
	      pcStateManager.providedLongField(this, index, jpaId);
	      return;
	    case 2:
	      pcStateManager.providedIntField(this, index, jpaVersion);
	      return;
	    case 3:
	      pcStateManager.providedStringField(this, index, xmlLang);
	      return;
	    }
	    throw new IllegalArgumentException();
	  }
	  /**
	   * Provide all serialized fields to the state manager.
	   */
	  public void pcProvideFields(int[] indices) {
	    // Same order and failure behaviour as pcReplaceFields.
	    for (int i = 0; i < indices.length; i++)
	      pcProvideField(indices[i]);
	  }
	  /**
	   * Copy serialized persistent field from primary to secondary instance.
	   */
	  protected void pcCopyField(Comment primary, int index) {
	    int i = index - pcInheritedFieldCount;
	    if (i < 0)
	      throw new IllegalArgumentException();
	    switch (i) {
	    case 0:
	      comment = primary.comment;
	      return;
	    case 1:
	      jpaId = primary.jpaId;
	      return;
	    case 2:
	      jpaVersion = primary.jpaVersion;
	      return;
	    case 3:
	      xmlLang = primary.xmlLang;
	      return;
	    }
	    throw new IllegalArgumentException();
	  }
	  /**
	   * Copy Persistent fields from primary to secondary.
	   */
	  public void pcCopyFields(Object primary, int[] indices) {
	    final Comment o = (Comment) primary;
	    // Both instances must share one state manager, and it must not be null. Two unmanaged
	    // instances pass the first check but fail the second.
	    if (o.pcStateManager != pcStateManager)
	      throw new IllegalArgumentException();
	    if (pcStateManager == null)
	      throw new IllegalStateException();
	    for (int i = 0; i < indices.length; i++)
	      pcCopyField(o, indices[i]);
	  }
	  /**
	   * Returns the generic context of the state manager.
	   */
	  public Object pcGetGenericContext() {
	    // Without a state manager there is no context, and null is returned.
	    if (pcStateManager == null)
	      return null;
	    return pcStateManager.getGenericContext();
	  }
	  /**
	   * Returns the identity of this instance.
	   */
	  public Object pcFetchObjectId() {
	    if (pcStateManager == null)
	      return null;
	    return pcStateManager.fetchObjectId();
	  }
	  /**
	   * Whether this instance has been deleted in this transaction
	   */
	  public boolean pcIsDeleted() {
	    // Unmanaged instances report false for this and the state queries below.
	    if (pcStateManager == null)
	      return false;
	    return pcStateManager.isDeleted();
	  }
	  /**
	   * Whether this instance has been modified.
	   */
	  public boolean pcIsDirty() {
	    if (pcStateManager == null)
	      return false;
	    StateManager sm = pcStateManager;
	    // The helper's dirty check runs on sm before isDirty is asked.
	    RedefinitionHelper.dirtyCheck(sm);
	    return sm.isDirty();
	  }
	  /**
	   * Whether this is a new instance of this type.
	   */
	  public boolean pcIsNew() {
	    if (pcStateManager == null)
	      return false;
	    return pcStateManager.isNew();
	  }
	  /**
	   * Whether this is a persistent instance of this type.
	   */
	  public boolean pcIsPersistent() {
	    if (pcStateManager == null)
	      return false;
	    return pcStateManager.isPersistent();
	  }
	  /**
	   * Whether this instance is transactional.
	   */
	  public boolean pcIsTransactional() {
	    if (pcStateManager == null)
	      return false;
	    return pcStateManager.isTransactional();
	  }
	  /**
	   * Whether this persistent instance is being serialized.
	   */
	  public boolean pcSerializing() {
	    if (pcStateManager == null)
	      return false;
	    return pcStateManager.serializing();
	  }
	  /**
	   * Mark the named field as dirty.
	   */
	  public void pcDirty(String fieldName) {
	    if (pcStateManager == null)
	      return;
	    pcStateManager.dirty(fieldName);
	  }
	  /**
	   * Returns the state manager for this instance.
	   */
	  public StateManager pcGetStateManager() {
	    return pcStateManager;
	  }
	  /**
	   * Returns the version of this instance.
	   */
	  public Object pcGetVersion() {
	    if (pcStateManager == null) {
	      // Without a state manager, the version is just the field's current value, 0 for a new
	      // instance.
	      return new Integer(jpaVersion);
	    }
	    return pcStateManager.getVersion();
	  }
	  // transient versioning fields
	  protected transient boolean pcVersionInit;
	  // transient state manager
	  protected transient StateManager pcStateManager;
	  /**
	   * Replace the internal StateManager instance with the given instance.
	   */
	  public synchronized void pcReplaceStateManager(StateManager sm)
	      throws SecurityException {
	    // An attached state manager decides what replaces it. Only when none is attached is sm
	    // stored directly.
	    if (this.pcStateManager != null)
	      this.pcStateManager = this.pcStateManager.replaceStateManager(sm);
	    else
	      this.pcStateManager = sm;
	  }
	  /**
	   * Not supported for this identity type.
	   */
	  public void pcCopyKeyFieldsToObjectId(FieldSupplier supplier, Object oid) {
	    // Key fields are only ever copied from a LongId, never into one.
	    throw new InternalException();
	  }
	  /**
	   * Not supported for this identity type.
	   */
	  public void pcCopyKeyFieldsToObjectId(Object oid) {
	    throw new InternalException();
	  }
	  /**
	   * Store the key field of the oid into the field consumer.
	   */
	  public void pcCopyKeyFieldsFromObjectId(FieldConsumer consumer, Object oid) {
	    LongId o = (LongId) oid;
	    // Field number 1 plus the inherited count is jpaId, the only key field. The oid must be a
	    // LongId or the cast fails.
	    consumer.storeLongField(1 + pcInheritedFieldCount, o.getId());
	  }
	  /**
	   * Copy the key field of the oid into this instance's field.
	   */
	  public void pcCopyKeyFieldsFromObjectId(Object oid) {
	    // Used by pcNewInstance to give a new instance its identity. The oid must be a LongId.
	    LongId o = (LongId) oid;
	    jpaId = o.getId();
	  }
	  /**
	   * Return an ObjectId instance for this class from the given string key.
	   */
	  public Object pcNewObjectIdInstance(Object o) {
	    // The key must be a String, which LongId turns into the id for this class.
	    return new LongId(commentClass != null
	        ? commentClass
	        : (commentClass =
	                loadClass("com.elronor.webservices.collaboration.profiles.cppa.Comment")), (String) o);
	  }
	  /**
	   * Return an ObjectId instance for this class using the key fields of this
	   * instance. Requires key fields to be set.
	   */
	  public Object pcNewObjectIdInstance() {
	    return new LongId(commentClass != null
	        ? commentClass
	        : (commentClass =
	                loadClass("com.elronor.webservices.collaboration.profiles.cppa.Comment")), jpaId);
	  }
	  private static final String pcGetcomment(Comment inst) {
	    // accessing a serialized, non-PersistenceCapable field of a non-embedded
	    // class
	    if (inst.pcStateManager == null)
	      return inst.comment;
	    // Tells the state manager the field is being read, so it can load the value before it is
	    // returned.
	    int field = pcInheritedFieldCount + 0;
	    inst.pcStateManager.accessingField(field);
	    return inst.comment;
	  }
	  // With a state manager, the old and new values go to it rather than being assigned here, so
	  // the change is tracked.
	  private static final void pcSetcomment(Comment inst, String val) {
	    // setting a serialized, non-PersistenceCapable field of a non-embedded
	    // class
	    if (inst.pcStateManager == null)
	      inst.comment = val;
	    else
	      inst.pcStateManager.settingStringField(inst, pcInheritedFieldCount + 0,
	          inst.comment, val, 0);
	  }
	  private static final long pcGetjpaId(Comment inst) {
	    // accessing a serialized, non-PersistenceCapable field of a non-embedded
	    // class
	    if (inst.pcStateManager == null)
	      return inst.jpaId;
	    int field = pcInheritedFieldCount + 1;
	    inst.pcStateManager.accessingField(field);
	    return inst.jpaId;
	  }
	  private static final void pcSetjpaId(Comment inst, long val) {
	    // setting a serialized, non-PersistenceCapable field of a non-embedded
	    // class
	    if (inst.pcStateManager == null)
	      inst.jpaId = val;
	    else
	      inst.pcStateManager.settingLongField(inst, pcInheritedFieldCount + 1,
	          inst.jpaId, val, 0);
	  }
	  private static final int pcGetjpaVersion(Comment inst) {
	    // accessing a serialized, non-PersistenceCapable field of a non-embedded
	    // class
	    if (inst.pcStateManager == null)
	      return inst.jpaVersion;
	    int field = pcInheritedFieldCount + 2;
	    inst.pcStateManager.accessingField(field);
	    return inst.jpaVersion;
	  }
	  private static final void pcSetjpaVersion(Comment inst, int val) {
	    // setting a serialized, non-PersistenceCapable field of a non-embedded
	    // class
	    if (inst.pcStateManager == null) {
	      // Without a state manager, setting the version also marks it as set for pcIsDetached.
	      inst.jpaVersion = val;
	      inst.pcVersionInit = true;
	    } else
	      inst.pcStateManager.settingIntField(inst, pcInheritedFieldCount + 2,
	          inst.jpaVersion, val, 0);
	  }
	  private static final String pcGetxmlLang(Comment inst) {
	    // accessing a serialized, non-PersistenceCapable field of a non-embedded
	    // class
	    if (inst.pcStateManager == null)
	      return inst.xmlLang;
	    int field = pcInheritedFieldCount + 3;
	    inst.pcStateManager.accessingField(field);
	    return inst.xmlLang;
	  }
	  private static final void pcSetxmlLang(Comment inst, String val) {
	    // setting a serialized, non-PersistenceCapable field of a non-embedded
	    // class
	    if (inst.pcStateManager == null)
	      inst.xmlLang = val;
	    else
	      inst.pcStateManager.settingStringField(inst, pcInheritedFieldCount + 3,
	          inst.xmlLang, val, 0);
	  }
	  // attached state query method
	  public Boolean pcIsDetached() {
	    // The checks run in this order. An attached state manager answers first. Without one, a
	    // detached-state object other than DESERIALIZED, a nonzero version, or a version set by
	    // hand each mean detached. Null means the state cannot be told.
	    if (pcStateManager != null) {
	      return (pcStateManager.isDetached()) ? Boolean.TRUE : Boolean.FALSE;
	    } else if (pcGetDetachedState() != null
	        && pcGetDetachedState() != DESERIALIZED) {
	      return Boolean.TRUE;
	    } else if (jpaVersion != 0) {
	      return Boolean.TRUE;
	    } else if (pcVersionInit) {
	      return Boolean.TRUE;
	    }
	    return null;
	  }
	  private transient Object pcDetachedState;
	  // detached state methods
	  public Object pcGetDetachedState() {
	    return pcDetachedState;
	  }
	  public void pcSetDetachedState(Object state) {
	    pcDetachedState = state;
	  }
	  /**
	   * Implement Externalizable.readExternal.
	   */
	  public void readExternal(ObjectInput in) throws IOException,
	      ClassNotFoundException {
	    // The read order must mirror writeExternal exactly: unmanaged data, detached state, state
	    // manager, then comment, jpaId, jpaVersion, xmlLang.
	    pcReadUnmanaged(in);
	    pcSetDetachedState(in.readObject());
	    pcReplaceStateManager((StateManager) in.readObject());
	    // reading a serialized, non-PersistenceCapable field of a non-embedded
	    // class
	    comment = (String) in.readObject();
	    // reading a serialized, non-PersistenceCapable field of a non-embedded
	    // class
	    jpaId = in.readLong();
	    // reading a serialized, non-PersistenceCapable field of a non-embedded
	    // class
	    jpaVersion = in.readInt();
	    // reading a serialized, non-PersistenceCapable field of a non-embedded
	    // class
	    xmlLang = (String) in.readObject();
	  }
	  /**
	   * Template method to read in additional unmanaged data.
	   */
	  protected void pcReadUnmanaged(ObjectInput in) throws IOException,
	      ClassNotFoundException {
	  }
	  /**
	   * Implement Externalizable.writeExternal.
	   */
	  public void writeExternal(ObjectOutput out) throws IOException {
	    pcWriteUnmanaged(out);
	    if (pcStateManager != null) {
	      // When this returns true, the state manager has written the instance itself, and the
	      // field values below are not written.
	      if (pcStateManager.writeDetached(out))
	        return;
	    } else {
	      out.writeObject(pcGetDetachedState());
	      // A null is written in the state-manager slot, so readExternal installs no state
	      // manager.
	      out.writeObject(null);
	    }
	    // writing a serialized, non-PersistenceCapable field of a non-embedded
	    // class
	    out.writeObject(comment);
	    // writing a serialized, non-PersistenceCapable field of a non-embedded
	    // class
	    out.writeLong(jpaId);
	    // writing a serialized, non-PersistenceCapable field of a non-embedded
	    // class
	    out.writeInt(jpaVersion);
	    // writing a serialized, non-PersistenceCapable field of a non-embedded
	    // class
	    out.writeObject(xmlLang);
	  }
	  /**
	   * Template method to write externalized unmanaged data.
	   */
	  protected void pcWriteUnmanaged(ObjectOutput out) throws IOException {
	  }
}
