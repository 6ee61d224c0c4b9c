/*
 * Contact is a JPA entity mapped to the Contacts table. It holds a name, email, phone, notes and
 * title, plus a lazily fetched many-to-one link to the Party that owns it, and it carries
 * OpenJPA's PersistenceCapable contract in its own methods. Every public getter and setter goes
 * through a private static pcGet/pcSet accessor, which uses the raw field when no StateManager is
 * attached and otherwise notifies the StateManager first. Field callbacks address fields by their
 * position in pcFieldNames plus pcInheritedFieldCount. The switches, the registry arrays and the
 * externalized stream all use that same alphabetical order. The static block registers this
 * metadata with PCRegistry when the class loads, and getInstance looks contacts up through the
 * current entity manager.
 */
package com.elronor.collaboration;

import com.elronor.persistence.AbstractPersistableObject;
import com.elronor.persistence.DataStoreIdentity;
import com.elronor.persistence.util.PersistenceUtil;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Version;

import org.apache.commons.lang.StringUtils;
import org.apache.openjpa.enhance.FieldConsumer;
import org.apache.openjpa.enhance.FieldSupplier;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.RedefinitionHelper;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.util.InternalException;
import org.apache.openjpa.util.LongId;

/**
 * Contact object represents all the information about a single Contact, and the Party it is associated with.
 * 
 */
@Entity
@Table(name = "Contacts")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = { "UWF_UNWRITTEN_FIELD", "DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL" }, justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public class Contact extends AbstractPersistableObject implements PersistenceCapable, Externalizable {

   public static final String EMPTY_NAME = "empty";

   // The long integer used to uniquely identify the contact
   @Id
   @Column(name = "OID")
   @GeneratedValue
   private long jpaId;

   // Version column that JPA uses for optimistic locking; assigning it through pcReplaceField or
   // the unmanaged pcSetjpaVersion also sets pcVersionInit, and pcIsDetached treats a nonzero
   // value as a sign of detachment.
   @Version
   @Column(name = "JdoVersion")
   private int jpaVersion;

   /**
    * Name of the contact.
    */
   @Column(name = "Name")
   private String name;

   /**
    * Email address of the contact.
    */
   @Column(name = "Email")
   private String email;

   /**
    * Phone number of the contact.
    */
   @Column(name = "Phone")
   private String phone;

   /**
    * Notes associated with this contact
    */
   @Column(name = "Notes")
   private String notes;

   //the party that owns this contact
   @ManyToOne(fetch = FetchType.LAZY)
   @JoinColumn(name = "PartyOID")
   private Party owningParty;

   /**
    * Job title of the contact
    */
   @Column(name = "Title")
   private String title;

   /**
    * No-argument constructor used by the persistence layer.
    */
   public Contact() {
   }

   /**
    * Create a new Contact object with the specified name, email and phone.
    * 
    * @param name name of the contact
    * @param email email address of the contact
    * @param phone phone number of the contact
    */
   public Contact(final String name, final String email, final String phone) {
      // Fields are assigned directly rather than through the pcSet accessors; a freshly
      // constructed instance has no StateManager, so the effect is the same and nothing is
      // tracked, while title, notes and owningParty stay null and jpaId and jpaVersion stay zero.
      this.name = name;
      this.email = email;
      this.phone = phone;
   }

   /**
    * Create a new Contact object with the specified name, email, phone and notes.
    * 
    * @param name name of the contact
    * @param email email address of the contact
    * @param phone phone number
    * @param notes notes associated with the contact
    */
   public Contact(final String name, final String email, final String phone, final String notes) {
      // Same direct assignment as the three-argument constructor, with notes added; title and
      // owningParty remain null.
      this.name = name;
      this.email = email;
      this.phone = phone;
      this.notes = notes;
   }

   /**
    * Constructor with name, email, phone, notes and title.
    *
    * @param name   name of the contact
    * @param email  email address of the contact
    * @param phone  phone number of the contact
    * @param notes  any other notes that should be associated with the contact
    * @param title  job title of the contact
    */
   public Contact(final String name, final String email, final String phone, final String notes, final String title) {
      // Sets all five descriptive fields directly; only owningParty, jpaId and jpaVersion keep
      // their defaults.
      this.name = name;
      this.email = email;
      this.phone = phone;
      this.notes = notes;
      this.title = title;
   }

   /**
    * Copy contructor.
    * Create a new Contact, but copies the information from the given Contact.
    * @param original Contact to be copied
    */
   public Contact(final Contact original) {
      // Reads the original through its public getters, so a managed original reports each access
      // to its StateManager and may load unloaded fields; owningParty, jpaId and jpaVersion are
      // not copied, so the copy has no owner and a zero id and version.
      this.name = original.getName();
      this.email = original.getEmail();
      this.phone = original.getPhone();
      this.notes = original.getNotes();
      this.title = original.getTitle();
   }

   /**
    * @return jpaId returns the persistent jpaId of this contact
    */
   public long getJpaId() {
      // Goes through pcGetjpaId, so a managed instance reports the access to its StateManager
      // before the raw value is returned.
      return pcGetjpaId(this);
   }

   /**
    * @return int the version number of the contact
    */
   public int getJpaVersion() {
      return pcGetjpaVersion(this);
   }

   /**
    * getName returns the name of the contact.
    * @return name   name of the contact
    */
   public String getName() {
      return pcGetname(this);
   }

   /**
    * setName saves the name of the contact.
    * @param newName    name of the contact
    */
   public void setName(String newName) {
      // Through pcSetname, a managed instance hands the old and new values to its StateManager,
      // which records the change; an unmanaged one assigns the field directly.
      pcSetname(this, newName);
   }

   /**
    * getEmail returns the email address of the contact.
    * @return email  email address of the contact
    */
   public String getEmail() {
      return pcGetemail(this);
   }

   /**
    * setEmail saves the email address of the contact.
    * @param email   email address of the contact
    */
   public void setEmail(String email) {
      pcSetemail(this, email);
   }

   /**
    * getPhone returns the phone number.
    * @return returns the phone number
    */
   public String getPhone() {
      return pcGetphone(this);
   }

   /**
    * setPhone saves the phone number.
    * @param phone   phone number of the contact
    */
   public void setPhone(String phone) {
      pcSetphone(this, phone);
   }

   /**
    * getNotes returns the notes associated with this contact.
    * @return returns any notes associated with the contact
    */
   public String getNotes() {
      return pcGetnotes(this);
   }

   /**
    * setNotes saves any other notes for the contact
    * @param notes   other notes about the contact
    */
   public void setNotes(String notes) {
      pcSetnotes(this, notes);
   }

   /**
    * @return owningParty 
    */
   public Party getOwningParty() {
      // The StateManager is told about the access before the field is read, which is the point
      // where a lazily fetched Party can be loaded.
      return pcGetowningParty(this);
   }

   /**
    * @param   owningParty the owningParty to attach to
    */
   public void setOwningParty(Party owningParty) {
      pcSetowningParty(this, owningParty);
   }

   /**
    * getTitle returns the job title of the contact.
    * @return  job title of the contact
    */
   public String getTitle() {
      return pcGettitle(this);
   }

   /**
    * setTitle sets the job title that should be associated with this contact.
    * @param title   job title of the contact
    */
   public void setTitle(String title) {
      pcSettitle(this, title);
   }

   /**
    * Contruct a string representation of the contact. 
    * @return  returns a concatenated string of the important values.
    */
   @Override
   public String toString() {
      // Fields appear in the order name, email, phone, notes, and a null value prints as the word
      // null, e.g. "name=Ann, email=null, phone=null, notes=null".
      return "name=" + pcGetname(this) + ", email=" + pcGetemail(this) + ", phone=" + pcGetphone(this) + ", notes=" + pcGetnotes(this);
   }

   /**
    * equals is overridden so we can accurately compare the Contacts.
    * @param other   Contact to compare this contact to
    * @return returns if the contacts are equal or not
    */
   @Override
   public boolean equals(Object other) {
      // The same-reference check short-circuits, and instanceof also rejects null, so equals(null)
      // returns false.
      if (this == other) return true;
      if (!(other instanceof Contact)) return false;

      Contact contact = (Contact) other;

      // Each of the five string fields is compared null-safely: two nulls match, and a null
      // against a value fails; jpaId, jpaVersion and owningParty take no part, so two distinct
      // rows with identical details compare equal.
      if (pcGetemail(this) != null ? !pcGetemail(this).equals(pcGetemail(contact)) : pcGetemail(contact) != null) return false;
      if (pcGetname(this) != null ? !pcGetname(this).equals(pcGetname(contact)) : pcGetname(contact) != null) return false;
      if (pcGetphone(this) != null ? !pcGetphone(this).equals(pcGetphone(contact)) : pcGetphone(contact) != null) return false;
      if (pcGetnotes(this) != null ? !pcGetnotes(this).equals(pcGetnotes(contact)) : pcGetnotes(contact) != null) return false;
      if (pcGettitle(this) != null ? !pcGettitle(this).equals(pcGettitle(contact)) : pcGettitle(contact) != null) return false;

      return true;
   }

   /**
    * hashCode is overridden so we can search the set of Contacts.
    * @return returns the hash code
    */
   @Override
   public int hashCode() {
      int result;
      // Combines the same five fields that equals uses, so equal contacts get equal hash codes;
      // each step multiplies by 29 and adds the next field's hash, with null counting as 0, e.g.
      // name "a" (hash 97) with the others null gives 97 × 29^4 = 68606257, and larger values wrap
      // on int overflow.
      result = (pcGetname(this) != null ? pcGetname(this).hashCode() : 0);
      result = 29 * result + (pcGetemail(this) != null ? pcGetemail(this).hashCode() : 0);
      result = 29 * result + (pcGetphone(this) != null ? pcGetphone(this).hashCode() : 0);
      result = 29 * result + (pcGetnotes(this) != null ? pcGetnotes(this).hashCode() : 0);
      result = 29 * result + (pcGettitle(this) != null ? pcGettitle(this).hashCode() : 0);
      return result;
   }
   
   /**
    * Returns the datastore identity value of this object.
    * @return The datastore identity value of this object.
    */
   @Override
   public DataStoreIdentity getIdentity() {
      // Delegates to DataStoreIdentity's static factory with this instance.
      return DataStoreIdentity.getDataStoreIdentity(this);
   }


/**
 * Used to return an instance of this Contact based on the id.
 */
 public static Contact getInstance(final String id) {
     // Null, empty or whitespace-only input yields null without touching the entity manager.
     if (StringUtils.isBlank(id)) {
         return null;
     }

   // Long.valueOf throws NumberFormatException for any non-numeric id such as "12a", so callers
   // get an exception rather than null in that case.
   DataStoreIdentity<Contact> oid = new DataStoreIdentity<Contact>(Long.valueOf(id), Contact.class);

   // Uses the entity manager bound to the current context; under JPA, find returns null when no
   // row matches.
   return PersistenceUtil.currentEntityManager().find(Contact.class, oid.getObjectId());
 }




   // Tells OpenJPA which version of the enhancement contract this class implements.
   public int pcGetEnhancementContractVersion() {
       return 2;
   }
   // Class handles filled lazily by the ternary expressions below, so each Class.forName lookup
   // runs only on first need.
   static Class stringClass;
   static Class partyClass;
   static Class contactClass;

   // Converts a missing class into NoClassDefFoundError, an Error, so a failed lookup during
   // static initialization aborts loading of this class instead of yielding null.
   static Class classForName(String className) {
       try {
           return Class.forName(className);
       } catch (ClassNotFoundException e) {
           throw new NoClassDefFoundError(e.getMessage());
       }
   }
   // Resets every managed field to its Java default; pcNewInstance calls this when clear is true.
   protected void pcClearFields() {
       this.email = null;
       this.jpaId = 0l;
       this.jpaVersion = 0;
       this.name = null;
       this.notes = null;
       this.owningParty = null;
       this.phone = null;
       this.title = null;
   }
   // Creates an instance bound to sm and fills jpaId from oid, which must be a LongId or the cast
   // in pcCopyKeyFieldsFromObjectId fails.
   public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear) {
       com.elronor.collaboration.Contact result = new com.elronor.collaboration.Contact();
       if (clear)
           result.pcClearFields();
       result.pcStateManager = sm;
       result.pcCopyKeyFieldsFromObjectId(oid);
       return result;
   }
   // Same as the other overload but leaves jpaId unset, at zero.
   public PersistenceCapable pcNewInstance(StateManager sm, boolean clear) {
       com.elronor.collaboration.Contact result = new com.elronor.collaboration.Contact();
       if (clear)
           result.pcClearFields();
       result.pcStateManager = sm;
       return result;
   }
   // Matches the eight entries of pcFieldNames, pcFieldTypes and pcFieldFlags and the cases 0 to 7
   // in the switches below.
   protected static int pcGetManagedFieldCount() {
       return 8;
   }
   public void pcReplaceField(int fieldIndex) {
       // Converts the absolute index to this class's slot, e.g. index 3 is name and index 5 is
       // owningParty; a negative slot is rejected immediately.
       int i = fieldIndex - pcInheritedFieldCount;
       if (i < 0)
           throw new IllegalArgumentException();
       switch (i) {
           case 0:
               // Pulls the value from the StateManager; this is how loaded or changed values reach
               // the raw fields.
               this.email = pcStateManager.replaceStringField(this, fieldIndex);
               return;
           case 1:
               this.jpaId = pcStateManager.replaceLongField(this, fieldIndex);
               return;
           case 2:
               this.jpaVersion = pcStateManager.replaceIntField(this, fieldIndex);
               // Marks the version as assigned, which later makes pcIsDetached report TRUE when no
               // StateManager is attached.
               this.pcVersionInit = true;
               return;
           case 3:
               this.name = pcStateManager.replaceStringField(this, fieldIndex);
               return;
           case 4:
               this.notes = pcStateManager.replaceStringField(this, fieldIndex);
               return;
           case 5:
               this.owningParty = (com.elronor.collaboration.Party) pcStateManager.replaceObjectField(this, fieldIndex);
               return;
           case 6:
               this.phone = pcStateManager.replaceStringField(this, fieldIndex);
               return;
           case 7:
               this.title = pcStateManager.replaceStringField(this, fieldIndex);
               return;
       }
       // Any slot above 7 falls through the switch to this exception.
       throw new IllegalArgumentException();
   }
   // Replaces the fields one index at a time in array order; an invalid index throws part-way,
   // leaving the earlier fields already replaced.
   public void pcReplaceFields(int[] fields) {
       int fieldCount = fields.length;
       for (int i = 0; i < fieldCount; i++)
           pcReplaceField(fields[i]);

   }
   // The reverse of pcReplaceField: hands the current raw value to the StateManager, so it can
   // read fields without triggering accessingField.
   public void pcProvideField(int fieldIndex) {
       int i = fieldIndex - pcInheritedFieldCount;
       if (i < 0)
           throw new IllegalArgumentException();
       switch (i) {
           case 0:
               pcStateManager.providedStringField(this, fieldIndex, this.email);
               return;
           case 1:
               pcStateManager.providedLongField(this, fieldIndex, this.jpaId);
               return;
           case 2:
               pcStateManager.providedIntField(this, fieldIndex, this.jpaVersion);
               return;
           case 3:
               pcStateManager.providedStringField(this, fieldIndex, this.name);
               return;
           case 4:
               pcStateManager.providedStringField(this, fieldIndex, this.notes);
               return;
           case 5:
               pcStateManager.providedObjectField(this, fieldIndex, this.owningParty);
               return;
           case 6:
               pcStateManager.providedStringField(this, fieldIndex, this.phone);
               return;
           case 7:
               pcStateManager.providedStringField(this, fieldIndex, this.title);
               return;
       }
       throw new IllegalArgumentException();
   }
   // Provides each listed index in order; an invalid index stops the loop with an exception after
   // the earlier fields were provided.
   public void pcProvideFields(int[] fields) {
       int fieldCount = fields.length;
       for (int i = 0; i < fieldCount; i++)
           pcProvideField(fields[i]);

   }
   // Copies raw values straight from objPC, bypassing both StateManagers; it is reached through
   // pcCopyFields, which first checks that the two instances share one.
   protected void pcCopyField(com.elronor.collaboration.Contact objPC, int fieldIndex) {
       int i = fieldIndex - pcInheritedFieldCount;
       if (i < 0)
           throw new IllegalArgumentException();
       switch (i) {
           case 0:
               this.email = objPC.email;
               return;
           case 1:
               this.jpaId = objPC.jpaId;
               return;
           case 2:
               this.jpaVersion = objPC.jpaVersion;
               return;
           case 3:
               this.name = objPC.name;
               return;
           case 4:
               this.notes = objPC.notes;
               return;
           case 5:
               this.owningParty = objPC.owningParty;
               return;
           case 6:
               this.phone = objPC.phone;
               return;
           case 7:
               this.title = objPC.title;
               return;
       }
       throw new IllegalArgumentException();
   }
   public void pcCopyFields(Object other, int[] fields) {
       com.elronor.collaboration.Contact objPC = (com.elronor.collaboration.Contact) other;
       // Both instances must share the same non-null StateManager; otherwise
       // IllegalArgumentException or IllegalStateException is thrown before any field is copied.
       if (objPC.pcStateManager != pcStateManager)
           throw new IllegalArgumentException();
       if (pcStateManager == null)
           throw new IllegalStateException();
       int i = 0;
       for (int length = fields.length; i < length; i++)
           pcCopyField(objPC, fields[i]);

   }
   // This and the state queries below answer on their own (null or false) when no StateManager is
   // attached, and otherwise delegate to it.
   public Object pcGetGenericContext() {
       if (pcStateManager == null) {
           return null;
       }
       return pcStateManager.getGenericContext();
   }
   @Override
   public Object pcFetchObjectId() {
       if (pcStateManager == null) {
           return null;
       }
       return pcStateManager.fetchObjectId();
   }
   @Override
   public boolean pcIsDeleted() {
       if (pcStateManager == null) {
           return false;
       }
       return pcStateManager.isDeleted();
   }
   // Calls RedefinitionHelper.dirtyCheck on the StateManager before asking isDirty, so any change
   // that check detects is reflected in the answer.
   public boolean pcIsDirty() {
       if (pcStateManager == null) {
           return false;
       }
       else {
           RedefinitionHelper.dirtyCheck(pcStateManager);
           return pcStateManager.isDirty();
       }
   }
   public boolean pcIsNew() {
       if (pcStateManager == null) {
           return false;
       }
       return pcStateManager.isNew();
   }
   public boolean pcIsPersistent() {
       if (pcStateManager == null) {
           return false;
       }
       return pcStateManager.isPersistent();
   }
   public boolean pcIsTransactional() {
       if (pcStateManager == null) {
           return false;
       }
       return pcStateManager.isTransactional();
   }
   public boolean pcSerializing() {
       if (pcStateManager == null) {
           return false;
       }
       return pcStateManager.serializing();
   }
   // Unmanaged instances ignore dirty notifications.
   public void pcDirty(String fieldName) {
       if (pcStateManager == null) {
           return;
       } else {
           pcStateManager.dirty(fieldName);
           return;
       }
   }
   @Override
   public StateManager pcGetStateManager() {
       return pcStateManager;
   }
   // Without a StateManager the raw jpaVersion is boxed and returned; with one, the StateManager's
   // version object is returned instead.
   public Object pcGetVersion() {
       if (pcStateManager == null) {
           return new Integer(this.jpaVersion);
       }
       return pcStateManager.getVersion();
   }
   // Synchronized so two threads cannot swap managers at once; an existing manager decides what
   // replaces it and its result is stored, while an unmanaged instance simply takes sm, which may
   // be null, as in readExternal.
   public synchronized void pcReplaceStateManager(StateManager sm) throws SecurityException {
       if (pcStateManager != null) {
           pcStateManager = pcStateManager.replaceStateManager(sm);
           return;
       } else {
           pcStateManager = sm;
           return;
       }
   }
   // Neither overload builds an object id from the fields; both throw InternalException, so
   // identity only flows from a LongId into jpaId.
   public void pcCopyKeyFieldsToObjectId(FieldSupplier supplier, Object oid) {
       throw new InternalException();
   }
   public void pcCopyKeyFieldsToObjectId(Object oid) {
       throw new InternalException();
   }
   // Stores the LongId's value into slot 1 (jpaId) through the consumer; an oid of any other type
   // causes a ClassCastException.
   public void pcCopyKeyFieldsFromObjectId(FieldConsumer consumer, Object oid) {
       LongId o = (LongId) oid;
       consumer.storeLongField(1 + pcInheritedFieldCount, o.getId());
   }
   public void pcCopyKeyFieldsFromObjectId(Object oid) {
       LongId o = (LongId) oid;
       this.jpaId = o.getId();
   }
   // Builds a LongId for Contact from a string form of the id; the cast requires oid to be a
   // String.
   public Object pcNewObjectIdInstance(Object oid) {
       return new LongId(contactClass != null ? contactClass : (contactClass = classForName("com.elronor.collaboration.Contact")), (String) oid);
   }
   // Builds the identity from the current raw jpaId, e.g. 0 for an instance that has never been
   // given an id.
   public Object pcNewObjectIdInstance() {
       return new LongId(contactClass != null ? contactClass : (contactClass = classForName("com.elronor.collaboration.Contact")), this.jpaId);
   }
   // Every pcGet accessor follows this pattern: an unmanaged instance returns the raw field, while
   // a managed one first calls accessingField with the absolute index so the StateManager can load
   // the value.
   private static final String pcGetemail(com.elronor.collaboration.Contact objPC) {
       if (objPC.pcStateManager == null) {
           return objPC.email;
       }
       objPC.pcStateManager.accessingField(pcInheritedFieldCount + 0);
       return objPC.email;
   }
   // Every pcSet accessor follows this pattern: an unmanaged instance assigns the field, while a
   // managed one passes the index and the current and new values to the StateManager and does not
   // assign itself, leaving any write-back to pcReplaceField.
   private static final void pcSetemail(com.elronor.collaboration.Contact objPC, String val) {
       if (objPC.pcStateManager == null) {
           objPC.email = val;
           return;
       } else {
           objPC.pcStateManager.settingStringField(objPC, pcInheritedFieldCount + 0, objPC.email, val, 0);
           return;
       }
   }
   private static final long pcGetjpaId(com.elronor.collaboration.Contact objPC) {
       if (objPC.pcStateManager == null) {
           return objPC.jpaId;
       }
       objPC.pcStateManager.accessingField(pcInheritedFieldCount + 1);
       return objPC.jpaId;
   }
   private static final void pcSetjpaId(com.elronor.collaboration.Contact objPC, long val) {
       if (objPC.pcStateManager == null) {
           objPC.jpaId = val;
           return;
       } else {
           objPC.pcStateManager.settingLongField(objPC, pcInheritedFieldCount + 1, objPC.jpaId, val, 0);
           return;
       }
   }
   private static final int pcGetjpaVersion(com.elronor.collaboration.Contact objPC) {
       if (objPC.pcStateManager == null) {
           return objPC.jpaVersion;
       }
       objPC.pcStateManager.accessingField(pcInheritedFieldCount + 2);
       return objPC.jpaVersion;
   }
   // Unlike the other setters, the unmanaged branch also sets pcVersionInit, keeping it consistent
   // with pcReplaceField.
   private static final void pcSetjpaVersion(com.elronor.collaboration.Contact objPC, int val) {
       if (objPC.pcStateManager == null) {
           objPC.jpaVersion = val;
           objPC.pcVersionInit = true;
           return;
       } else {
           objPC.pcStateManager.settingIntField(objPC, pcInheritedFieldCount + 2, objPC.jpaVersion, val, 0);
           return;
       }
   }
   private static final String pcGetname(com.elronor.collaboration.Contact objPC) {
       if (objPC.pcStateManager == null) {
           return objPC.name;
       }
       objPC.pcStateManager.accessingField(pcInheritedFieldCount + 3);
       return objPC.name;
   }
   private static final void pcSetname(com.elronor.collaboration.Contact objPC, String val) {
       if (objPC.pcStateManager == null) {
           objPC.name = val;
           return;
       } else {
           objPC.pcStateManager.settingStringField(objPC, pcInheritedFieldCount + 3, objPC.name, val, 0);
           return;
       }
   }
   private static final String pcGetnotes(com.elronor.collaboration.Contact objPC) {
       if (objPC.pcStateManager == null) {
           return objPC.notes;
       }
       objPC.pcStateManager.accessingField(pcInheritedFieldCount + 4);
       return objPC.notes;
   }
   private static final void pcSetnotes(com.elronor.collaboration.Contact objPC, String val) {
       if (objPC.pcStateManager == null) {
           objPC.notes = val;
           return;
       } else {
           objPC.pcStateManager.settingStringField(objPC, pcInheritedFieldCount + 4, objPC.notes, val, 0);
           return;
       }
   }
   private static final com.elronor.collaboration.Party pcGetowningParty(com.elronor.collaboration.Contact objPC) {
       if (objPC.pcStateManager == null) {
           return objPC.owningParty;
       }
       objPC.pcStateManager.accessingField(pcInheritedFieldCount + 5);
       return objPC.owningParty;
   }
   // Owning-party changes on a managed instance go through settingObjectField, so the StateManager
   // sees the old and new Party.
   private static final void pcSetowningParty(com.elronor.collaboration.Contact objPC, com.elronor.collaboration.Party val) {
       if (objPC.pcStateManager == null) {
           objPC.owningParty = val;
           return;
       } else {
           objPC.pcStateManager.settingObjectField(objPC, pcInheritedFieldCount + 5, objPC.owningParty, val, 0);
           return;
       }
   }
   private static final String pcGetphone(com.elronor.collaboration.Contact objPC) {
       if (objPC.pcStateManager == null) {
           return objPC.phone;
       }
       objPC.pcStateManager.accessingField(pcInheritedFieldCount + 6);
       return objPC.phone;
   }
   private static final void pcSetphone(com.elronor.collaboration.Contact objPC, String val) {
       if (objPC.pcStateManager == null) {
           objPC.phone = val;
           return;
       } else {
           objPC.pcStateManager.settingStringField(objPC, pcInheritedFieldCount + 6, objPC.phone, val, 0);
           return;
       }
   }
   private static final String pcGettitle(com.elronor.collaboration.Contact objPC) {
       if (objPC.pcStateManager == null) {
           return objPC.title;
       }
       objPC.pcStateManager.accessingField(pcInheritedFieldCount + 7);
       return objPC.title;
   }
   private static final void pcSettitle(com.elronor.collaboration.Contact objPC, String val) {
       if (objPC.pcStateManager == null) {
           objPC.title = val;
           return;
       } else {
           objPC.pcStateManager.settingStringField(objPC, pcInheritedFieldCount + 7, objPC.title, val, 0);
           return;
       }
   }
   // Managed-field count of persistent superclasses; this class never assigns it, so it stays zero
   // and the absolute index equals the local slot.
   private static int pcInheritedFieldCount;
   // The position of each name is its slot, and the switches, pcFieldTypes, pcFieldFlags and the
   // externalized stream all assume this order, so reordering one requires reordering them all.
   private static String[] pcFieldNames = { "email", "jpaId", "jpaVersion", "name", "notes", "owningParty", "phone", "title" };
   // Declared type per slot, in pcFieldNames order; String and Party are resolved once and cached
   // in stringClass and partyClass.
   private static Class[] pcFieldTypes = { stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")), Long.TYPE, Integer.TYPE, stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")), stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")), partyClass != null ? partyClass
           : (partyClass = classForName("com.elronor.collaboration.Party")), stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")), stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")) };
   // One flag byte per slot, in the same order, passed unchanged to PCRegistry.
   private static byte[] pcFieldFlags = { 26, 26, 21, 26, 26, 21, 26, 26 };
   // No persistent superclass is registered, so this stays null.
   private static Class pcPCSuperclass;
   static {
       // Registers the metadata and a template instance with PCRegistry at class load; the arrays
       // above are ready because static initializers run in textual order.
       PCRegistry.register(contactClass != null ? contactClass : (contactClass = classForName("com.elronor.collaboration.Contact")), pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "Contact", new Contact());
   }
   // Transient so default serialization skips it; writeExternal and readExternal handle it
   // explicitly.
   protected transient StateManager pcStateManager;
   // Set whenever jpaVersion is assigned through pcReplaceField or the unmanaged pcSetjpaVersion.
   protected transient boolean pcVersionInit;

   // Three-valued: with a StateManager it mirrors isDetached; otherwise it returns TRUE if a
   // non-DESERIALIZED detached state is set or a version was seen, and null means unknown, e.g.
   // for a new Contact() with no detached state and version 0.
   public Boolean pcIsDetached() {
       if (pcStateManager != null) {
           if (pcStateManager.isDetached())
               return Boolean.TRUE;
           return Boolean.FALSE;
       }
       if (pcGetDetachedState() != null && pcGetDetachedState() != PersistenceCapable.DESERIALIZED)
           return Boolean.TRUE;
       if (this.jpaVersion != 0)
           return Boolean.TRUE;
       if (this.pcVersionInit)
           return Boolean.TRUE;
       return null;
   }
   // Opaque detached state, set through pcSetDetachedState and restored by readExternal.
   private transient Object pcDetachedState;

   public Object pcGetDetachedState() {
       return pcDetachedState;
   }
   public void pcSetDetachedState(Object newState) {
       pcDetachedState = newState;
   }
   // Empty hooks for unmanaged state, called first on both the read and write side so the stream
   // stays symmetric.
   protected void pcReadUnmanaged(ObjectInput in) throws IOException, ClassNotFoundException {
   }
   protected void pcWriteUnmanaged(ObjectOutput out) throws IOException {
   }
   @Override
   public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
       // Reads in the order writeExternal writes when no StateManager was attached: detached
       // state, the null manager placeholder (leaving the instance unmanaged), then slots 0 to 7.
       pcReadUnmanaged(in);
       pcSetDetachedState(in.readObject());
       pcReplaceStateManager((StateManager) in.readObject());
       this.email = (String) in.readObject();
       this.jpaId = in.readLong();
       this.jpaVersion = in.readInt();
       this.name = (String) in.readObject();
       this.notes = (String) in.readObject();
       this.owningParty = (com.elronor.collaboration.Party) in.readObject();
       this.phone = (String) in.readObject();
       this.title = (String) in.readObject();
   }
   @Override
   public void writeExternal(ObjectOutput out) throws IOException {
       pcWriteUnmanaged(out);
       if (pcStateManager != null) {
           // If the StateManager writes the detached form itself and reports true, nothing more is
           // written here.
           if (pcStateManager.writeDetached(out)) {
               return;
           }
       } else {
           // With no manager, the detached state and a null placeholder for the manager precede
           // the fields, which readExternal expects.
           out.writeObject(pcGetDetachedState());
           out.writeObject(null);
       }
       // Fields are written in slot order 0 to 7, with jpaId and jpaVersion as primitives;
       // readExternal must mirror any change to this sequence.
       out.writeObject(this.email);
       out.writeLong(this.jpaId);
       out.writeInt(this.jpaVersion);
       out.writeObject(this.name);
       out.writeObject(this.notes);
       out.writeObject(this.owningParty);
       out.writeObject(this.phone);
       out.writeObject(this.title);
   }

}
