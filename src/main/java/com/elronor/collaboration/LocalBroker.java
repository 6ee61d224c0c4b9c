/*
 * LocalBroker is a LocalParty that also keeps a set of brokered party ids, stored as strings in
 * their own JPA collection table and loaded lazily. Public methods reach that set only through
 * pcGetbrokeredParties, so an attached OpenJPA StateManager can load the set and track access
 * first. isComplete passes only when every brokered party is complete and the inherited check also
 * passes. The pc methods give this class's single managed field the index just after LocalParty's
 * fields and hand lower indices to the superclass. writeExternal and readExternal stream the
 * inherited fields and then brokeredParties in one fixed order, which both methods must keep.
 */
package com.elronor.collaboration;

import com.elronor.crossworks.certmgmt.certificatebag.CertificateBag;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;

import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;

@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@SuppressWarnings("serial")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "DMI_NONSERIALIZABLE_OBJECT_WRITTEN", justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public class LocalBroker
   extends LocalParty
   implements PersistenceCapable, Externalizable
{
   /**
    * Holds PartyId.toString() values, not PartyId objects. The add, remove and isComplete methods
    * convert between the two forms, so any new code must store ids as the same strings.
    */
   @ElementCollection(targetClass = String.class, fetch = FetchType.LAZY)
   @Column(name = "BrokeredPartyId")
   @CollectionTable(name = "LocalBrokeredParties", joinColumns = @JoinColumn(name = "LocalBrokerOID"))
   private Set brokeredParties = new HashSet();
   
   public LocalBroker()
   {
      super(true);
   }

   public LocalBroker(String name)
   {
      super(name, true);
   }
   
   /**
    * Returns a read-only view over the live set, so later adds and removes show through it. Going
    * through the accessor lets an attached StateManager load the lazy collection before the view
    * is built.
    */
   public Collection getBrokeredParties()
   {
      return Collections.unmodifiableCollection(pcGetbrokeredParties(this));
   }
   
   /**
    * A null id returns false and changes nothing. A duplicate returns false because Set.add
    * rejects a string that is already present: adding the same id twice gives true, then false.
    */
   public boolean addBrokeredParty(PartyId partyId)
   {
       boolean result = false;
       
       if (partyId != null)
       {
           result = pcGetbrokeredParties(this).add(partyId.toString());
       }
       
       return result;
   }

   /**
    * Returns false for a null id or for an id whose string form is not in the set.
    */
   public boolean removeBrokeredParty(PartyId partyId)
   {
       boolean result = false;
       if (partyId != null)
       {
           result = pcGetbrokeredParties(this).remove(partyId.toString());
       }
       return result;
   }

   
   @Override
   public boolean isComplete()
   {
       Party broker = null;
       // Each stored string is turned back into a PartyId and looked up through Party.getInstance.
       // The loop returns false at the first incomplete party, and an empty set goes straight to
       // the inherited check.
       for (Iterator i = pcGetbrokeredParties(this).iterator(); i.hasNext();)
      {
         broker = Party.getInstance(new PartyId((String) i.next()));
         if(!broker.isComplete())
         {
            return false;
         }
      }

      return super.isComplete();   
   }

   
   //////////////////////////////////////////////////////////////////////////////////
   ///          Methods dealing with internal persistence of JPA mapped fields    ///
   /// ///////////////////////////////////////////////////////////////////////////////
   
   private static int pcInheritedFieldCount = LocalParty.pcGetManagedFieldCount();
   /**
    * The order here must match pcFieldTypes, pcFieldFlags and the case numbers in the pc switch
    * methods, where brokeredParties is local index 0.
    */
   private static String[] pcFieldNames = new String[] {
           "brokeredParties"
   };
   private static Class[] pcFieldTypes = new Class[] {
           LocalBroker.setClass != null ? LocalBroker.setClass : (LocalBroker.setClass = classForName("java.util.Set")),
   };
   private static byte[] pcFieldFlags = new byte[] {
           5,
   };
   /**
    * Class objects are cached in the static fields below and are loaded through classForName only
    * while they are still null.
    */
   private static Class pcPCSuperclass = (LocalBroker.localPartyClass != null ? LocalBroker.localPartyClass : (LocalBroker.localPartyClass = classForName("com.elronor.collaboration.LocalParty")));

   static {
      // Registers this class's field metadata with OpenJPA when the class initializes. The sample
      // instance passed here runs the no-argument constructor during that step.
      PCRegistry.register(
              (LocalBroker.localBrokerClass != null ? LocalBroker.localBrokerClass : (LocalBroker.localBrokerClass = classForName("com.elronor.collaboration.LocalBroker"))), pcFieldNames, pcFieldTypes,
              pcFieldFlags, pcPCSuperclass, "LocalBroker", new LocalBroker());
   }
   
   protected transient boolean pcVersionInit;
   /**
    * These caches are filled by the static initializers in this class and stay null until then.
    */
   static Class localPartyClass;
   static Class setClass;
   static Class localBrokerClass;
   
   /**
    * @return the enhancement contract version implemented by this class
    */
   @Override
   public int pcGetEnhancementContractVersion()
   {
      return 2;
   }
   
   /**
    * Loads a class by name, turning a missing class into a {@link NoClassDefFoundError}.
    * 
    * @param typeName
    *           the class name
    * @return the loaded class
    */
   static Class classForName(String typeName)
   {
      try
      {
         return Class.forName(typeName);
      }
      catch(ClassNotFoundException ex)
      {
         // Turns the checked exception into an Error so the loader can be called from static field
         // initializers, where a checked exception cannot be thrown.
         throw new NoClassDefFoundError(ex.getMessage());
      }
   }
   
@Override
protected void pcClearFields()
   {
     super.pcClearFields();
     // Runs after the superclass clear, so an instance built with clear set to true has a null set
     // rather than the empty HashSet made by the field initializer.
     brokeredParties = null;
   }

@Override
public PersistenceCapable pcNewInstance(
      StateManager sm, Object oid, boolean clear)
   {
     LocalBroker result = new LocalBroker();
     if (clear) {result.pcClearFields();}
     result.pcStateManager = sm;
     // Fills the key fields from the given object id, so the new instance carries that identity
     // before the StateManager loads any other fields.
     result.pcCopyKeyFieldsFromObjectId(oid);
     return result;
   }

@Override
public PersistenceCapable pcNewInstance(StateManager sm, boolean clear)
   {
     LocalBroker result = new LocalBroker();
     if (clear) {result.pcClearFields();}
     result.pcStateManager = sm;
     return result;
   }

protected static int pcGetManagedFieldCount()
   {
     // One managed field of its own plus every field that LocalParty manages.
     return 1 + LocalParty.pcGetManagedFieldCount();
   }

@Override
public void pcReplaceField(int index)
   {
     // Turns the absolute field index into a local one. For example, with 43 inherited fields,
     // index 43 gives i = 0 (brokeredParties), while index 10 gives a negative value and goes to
     // LocalParty.
     int i = index - pcInheritedFieldCount;
     if (i < 0)
       {
         super.pcReplaceField(index);
         return;
       }
     switch (i)
       {
         case 0:
           this.brokeredParties = (Set) this.pcStateManager.replaceObjectField(this, index);
           return;
       }
     // Any index past this class's own fields is rejected.
     throw new IllegalArgumentException();
   }

@Override
public void pcReplaceFields(int[] indices)
   {
     for (int index = 0; index < indices.length; index++)
       pcReplaceField(indices[index]);
   }

@Override
public void pcProvideField(int index)
   {
     int i = index - pcInheritedFieldCount;
     if (i < 0)
       {
         super.pcProvideField(index);
         return;
       }
     switch (i)
       {
         case 0:
           this.pcStateManager.providedObjectField(this, index, this.brokeredParties);
           return;
       }
     throw new IllegalArgumentException();
   }

@Override
public void pcProvideFields(int[] indices)
   {
     for (int index = 0; index < indices.length; index++)
       pcProvideField(indices[index]);
   }

protected void pcCopyField(LocalBroker other, int index)
   {
     int i = index - pcInheritedFieldCount;
     if (i < 0)
       {
         super.pcCopyField(other, index);
         return;
       }
     switch (i)
       {
         case 0:
           this.brokeredParties = other.brokeredParties;
           return;
       }
     throw new IllegalArgumentException();
   }

@Override
public void pcCopyFields(Object fromObject, int[] indices)
   {
     LocalBroker other = (LocalBroker) fromObject;
     // Copying needs both objects under the same StateManager, and that manager must not be null.
     if (other.pcStateManager != this.pcStateManager) throw new IllegalArgumentException();
     if (this.pcStateManager == null) throw new IllegalStateException();
     for (int index = 0; index < indices.length; index++)
       pcCopyField(other, indices[index]);
   }
   
private static final Set pcGetbrokeredParties(LocalBroker instance)
   {
     // Without a StateManager the field is returned as it is. When one is attached, accessingField
     // is called first so a lazy collection can be loaded.
     if (instance.pcStateManager == null) return instance.brokeredParties;
     int index = pcInheritedFieldCount + 0;
     instance.pcStateManager.accessingField(index);
     return instance.brokeredParties;
   }

private static final void pcSetbrokeredParties(LocalBroker instance, Set val)
   {
     if (instance.pcStateManager == null)
       {
         instance.brokeredParties = val;
         return;
       }
     // When a StateManager is attached, it gets the old and new values and sets the field itself;
     // this method does not assign the field in that case.
     instance.pcStateManager.settingObjectField(instance, pcInheritedFieldCount + 0, instance.brokeredParties, val, 0);
   }
   
@Override
public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
   {
       // Unmanaged state is read first, in the same order in which writeExternal writes it.
       pcReadUnmanaged(in);
       
     // Reads the two leading objects written by writeExternal: the detached state, then the
     // StateManager slot, which is null when no manager wrote the stream.
     pcSetDetachedState(in.readObject());
     pcReplaceStateManager((StateManager) in.readObject());
     aliases = (java.util.List) in.readObject();
     // After each proxyable field is read, its absolute index is passed to the StateManager so
     // that manager can handle the freshly deserialized value. The numbers must match the field
     // order.
     if (pcStateManager != null) pcStateManager.proxyDetachedDeserialized(0);
     attributes = (java.util.List) in.readObject();
     if (pcStateManager != null) pcStateManager.proxyDetachedDeserialized(1);
     authorizationParties = (Set) in.readObject();
     if (pcStateManager != null) pcStateManager.proxyDetachedDeserialized(2);
     categories = (Set) in.readObject();
     if (pcStateManager != null) pcStateManager.proxyDetachedDeserialized(3);
     certificateBag = (CertificateBag) in.readObject();
     certificateRefs = (Set) in.readObject();
     if (pcStateManager != null) pcStateManager.proxyDetachedDeserialized(5);
     className = (String) in.readObject();
     cloneable = in.readBoolean();
     contact = (Contact) in.readObject();
     contacts = (Set) in.readObject();
     if (pcStateManager != null) pcStateManager.proxyDetachedDeserialized(9);
     countryCode = (String) in.readObject();
     defaultBusinessProtocolName = (String) in.readObject();
     defaultEncryptionCertId = (String) in.readObject();
     defaultPedigreeSigningCertId = (String) in.readObject();
     defaultPgpCertId = (String) in.readObject();
     defaultRoutingIdName = (String) in.readObject();
     defaultSigningCertId = (String) in.readObject();
     defaultSslCertId = (String) in.readObject();
     ebicsReference = (EBICSReference) in.readObject();
     enabled = in.readBoolean();
     id = (PartyId) in.readObject();
     if (pcStateManager != null) pcStateManager.proxyDetachedDeserialized(20);
     isBroker = in.readBoolean();
     isLocal = in.readBoolean();
     isPeer = in.readBoolean();
     jpaId = in.readLong();
     jpaVersion = in.readInt();
     lastModified = in.readLong();
     notes = (String) in.readObject();
     partyName = (String) in.readObject();
     partyNameLowercased = (String) in.readObject();
     pgpCertificateRefs = (Set) in.readObject();
     if (pcStateManager != null) pcStateManager.proxyDetachedDeserialized(30);
     publicKeyRefs = (Set) in.readObject();
     if (pcStateManager != null) pcStateManager.proxyDetachedDeserialized(31);
     authorizedParties = (Set) in.readObject();
     if (pcStateManager != null) pcStateManager.proxyDetachedDeserialized(32);
     defaultSshKeyAlias = (String) in.readObject();
     eInvoice = (EInvoice) in.readObject();
     integrationDeliveries = (List) in.readObject();
     if (pcStateManager != null) pcStateManager.proxyDetachedDeserialized(35);
     keyringId = (String) in.readObject();
     messagingProfileRoutingIds = (List) in.readObject();
     if (pcStateManager != null) pcStateManager.proxyDetachedDeserialized(37);
     pendingParties = (Set) in.readObject();
     if (pcStateManager != null) pcStateManager.proxyDetachedDeserialized(38);
     pseId = (String) in.readObject();
     publicBusinessProtocols = (List) in.readObject();
     if (pcStateManager != null) pcStateManager.proxyDetachedDeserialized(40);
     sshKeys = (List) in.readObject();
     if (pcStateManager != null) pcStateManager.proxyDetachedDeserialized(41);
     transportsPseId = (String) in.readObject();
     // The subclass field is read last, matching its place as the final write in writeExternal.
     this.brokeredParties = (Set) in.readObject();
     if (pcStateManager != null) pcStateManager.proxyDetachedDeserialized(43);
   }

    @Override
    protected void pcReadUnmanaged(ObjectInput in) throws IOException, ClassNotFoundException {
        super.pcReadUnmanaged(in);
    }

    @Override
public void writeExternal(ObjectOutput out) throws IOException
   {
       pcWriteUnmanaged(out);
       
     // If an attached StateManager writes the detached form itself and returns true, the field
     // list below is skipped. With no manager, the detached state is written followed by null,
     // which readExternal reads back as the StateManager.
     if (pcStateManager != null) {if (pcStateManager.writeDetached(out)) return;}
     else {out.writeObject(pcGetDetachedState()); out.writeObject(null);}
     // Fields are written in this exact order and read back in the same order. Adding, removing or
     // reordering a field must be done in both methods, or later reads will get the wrong types.
     out.writeObject(this.aliases);
     out.writeObject(this.attributes);
     out.writeObject(this.authorizationParties);
     out.writeObject(this.categories);
     out.writeObject(this.certificateBag);
     out.writeObject(this.certificateRefs);
     out.writeObject(this.className);
     out.writeBoolean(this.cloneable);
     out.writeObject(this.contact);
     out.writeObject(this.contacts);
     out.writeObject(this.countryCode);
     out.writeObject(this.defaultBusinessProtocolName);
     out.writeObject(this.defaultEncryptionCertId);
     out.writeObject(this.defaultPedigreeSigningCertId);
     out.writeObject(this.defaultPgpCertId);
     out.writeObject(this.defaultRoutingIdName);
     out.writeObject(this.defaultSigningCertId);
     out.writeObject(this.defaultSslCertId);
     out.writeObject(this.ebicsReference);
     out.writeBoolean(this.enabled);
     out.writeObject(this.id);
     out.writeBoolean(this.isBroker);
     out.writeBoolean(this.isLocal);
     out.writeBoolean(this.isPeer);
     out.writeLong(this.jpaId);
     out.writeInt(this.jpaVersion);
     out.writeLong(this.lastModified);
     out.writeObject(this.notes);
     out.writeObject(this.partyName);
     out.writeObject(this.partyNameLowercased);
     out.writeObject(this.pgpCertificateRefs);
     out.writeObject(this.publicKeyRefs);
     out.writeObject(this.authorizedParties);
     out.writeObject(this.defaultSshKeyAlias);
     out.writeObject(this.eInvoice);
     out.writeObject(this.integrationDeliveries);
     out.writeObject(this.keyringId);
     out.writeObject(this.messagingProfileRoutingIds);
     out.writeObject(this.pendingParties);
     out.writeObject(this.pseId);
     out.writeObject(this.publicBusinessProtocols);
     out.writeObject(this.sshKeys);
     out.writeObject(this.transportsPseId);
     out.writeObject(this.brokeredParties);
   }

    @Override
    protected void pcWriteUnmanaged(ObjectOutput out) throws IOException {
        super.pcWriteUnmanaged(out);
    }

   
}
