/*
 * Maps one row of the ProductionQueue table to an entity describing a queued message: its message,
 * exchange point and partner ids, the owning node, a queue time, a connection id with that
 * connection's node, and a forced flag. The public getters and setters reach the fields only
 * through static pc accessors, which report each read and write to an attached OpenJPA
 * StateManager by field index and otherwise act on the plain field. A StateManager is attached
 * through pcNewInstance or pcReplaceStateManager, and the field-transfer methods address the nine
 * fields by one shared alphabetical index. A static initializer registers those names, types and
 * flags with PCRegistry, and the Externalizable methods stream the fields in that same order.
 */
package com.elronor.tradingengine.transport.system.production;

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

import org.apache.openjpa.enhance.FieldConsumer;
import org.apache.openjpa.enhance.FieldSupplier;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.RedefinitionHelper;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.util.InternalException;
import org.apache.openjpa.util.LongId;

/**
 * Implements OpenJPA's PersistenceCapable contract directly in the class, so every managed field
 * must appear consistently in the index switches, the accessor indices, the static name and type
 * arrays and the externalized stream order.
 */
@Entity
@Table(name="ProductionQueue")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = {"NP_BOOLEAN_RETURN_NULL", "UWF_UNWRITTEN_FIELD"}, justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public class ProductionQueuedItem extends AbstractPersistableObject implements PersistenceCapable, Externalizable
{
   // Primary key, left at 0 until a value is assigned. A nonzero value also makes pcIsDetached
   // report the instance as detached when no StateManager is attached. Managed field index 3.
   @Id
   @Column(name="OID")
   @GeneratedValue
   private long jpaId;

   @Column(name="MessageOID")
   private long messageOID;

   @Column(name="ProductionExchangePointOID")
   private long productionExchangePointOID;

   @Column(name="PartnerOID")
   private long partnerOID;

   // Stored in column NodeName, so queries by column name must use NodeName rather than the field
   // name. Managed field index 5.
   @Column(name="NodeName")
   private String ownerNodeName;

   // Plain long with no conversion anywhere in this class. The constructor does not set it, so it
   // stays 0 until setQueuedTime is called. Managed field index 8.
   @Column(name="QueueTime")
   private long queuedTime;

   @Column(name="ConnectionId")
   private String connectionId;

   // Stored in column ConnNodeName. Managed field index 1.
   @Column(name="ConnNodeName")
   private String connectionNodeOwner;

   // No public getter or setter exposes this flag. It is set by the constructor and read through
   // pcGetforcedQueued in toString and createCopy. Managed field index 2.
   @Column(name="ForcedQueued")
   private boolean forcedQueued;

   // No-argument constructor used by pcNewInstance and by the static registration. Java
   // serialization through Externalizable also needs it.
   public ProductionQueuedItem()
   { }

   // Assigns fields directly rather than through the pc setters, because no StateManager can be
   // attached yet during construction. queuedTime, connectionId and connectionNodeOwner keep their
   // defaults (0, null, null) until their setters are called.
   public ProductionQueuedItem(long messageOID, long productionExchangePointOID, long partnerOID, String ownerNodeName, boolean forcedQueued)
   {
      this.messageOID = messageOID;
      this.productionExchangePointOID = productionExchangePointOID;
      this.partnerOID = partnerOID;
      this.ownerNodeName = ownerNodeName;
      this.forcedQueued = forcedQueued;
   }

   // No public setter exists for the key. It changes only through state-manager replacement, key
   // copying from an object id, field copying or deserialization.
   public long getJpaId() { return pcGetjpaId(this); }

   public long getMessageOID()
   {
      return pcGetmessageOID(this);
   }

   public void setMessageOID(long messageOID)
   {
      pcSetmessageOID(this, messageOID);
   }

   public long getPartnerOID()
   {
      return pcGetpartnerOID(this);
   }

   public void setPartnerOID(long partnerOID)
   {
      pcSetpartnerOID(this, partnerOID);
   }

   public String getOwnerNodeName()
   {
      return pcGetownerNodeName(this);
   }

   public void setOwnerNodeName(String ownerNodeName)
   {
      pcSetownerNodeName(this, ownerNodeName);
   }

   public long getQueuedTime()
   {
      return pcGetqueuedTime(this);
   }

   public void setQueuedTime(long queuedTime)
   {
      pcSetqueuedTime(this, queuedTime);
   }

   public long getProductionExchangePointOID()
   {
      return pcGetproductionExchangePointOID(this);
   }

   public void setProductionExchangePointOID(long productionExchangePointOID)
   {
      pcSetproductionExchangePointOID(this, productionExchangePointOID);
   }

   public String getConnectionId()
   {
      return pcGetconnectionId(this);
   }

   public void setConnectionId(String connectionId)
   {
      pcSetconnectionId(this, connectionId);
   }

   public String getConnectionNodeOwner()
   {
      return pcGetconnectionNodeOwner(this);
   }

   public void setConnectionNodeOwner(String connectionNodeOwner)
   {
      pcSetconnectionNodeOwner(this, connectionNodeOwner);
   }

   @Override
   public String toString()
   {
      // Reads every field through its pc getter, so calling toString on a managed instance
      // notifies the StateManager of each access, just as the public getters do.
      return "ProductionQueuedItem{" +
         "messageOID=" + pcGetmessageOID(this) +
         ", productionExchangePointOID=" + pcGetproductionExchangePointOID(this) +
         ", partnerOID=" + pcGetpartnerOID(this) +
         ", ownerNodeName='" + pcGetownerNodeName(this) + '\'' +
         ", queuedTime=" + pcGetqueuedTime(this) +
         ", connectionId='" + pcGetconnectionId(this) + '\'' +
         ", connectionNodeOwner='" + pcGetconnectionNodeOwner(this) + '\'' +
         ", forcedQueued=" + pcGetforcedQueued(this) +
         '}';
   }

   // Copies the eight data fields into a fresh, unmanaged instance but not jpaId, so the copy
   // starts with key 0 and no StateManager. The three fields the constructor skips are set
   // afterwards through the public setters.
   public ProductionQueuedItem createCopy()
   {
      ProductionQueuedItem copy = new ProductionQueuedItem(pcGetmessageOID(this), pcGetproductionExchangePointOID(this), pcGetpartnerOID(this), pcGetownerNodeName(this), pcGetforcedQueued(this));
      copy.setQueuedTime(pcGetqueuedTime(this));
      copy.setConnectionId(pcGetconnectionId(this));
      copy.setConnectionNodeOwner(pcGetconnectionNodeOwner(this));
      return copy;
   }

// Enhanced Methods
   public int pcGetEnhancementContractVersion()
   {
      return 2;
   }

   // Resets all nine managed fields to Java defaults. pcNewInstance calls this when asked for a
   // cleared instance.
   protected void pcClearFields()
   {
      connectionId = null;
      connectionNodeOwner = null;
      forcedQueued = false;
      jpaId = 0;
      messageOID = 0;
      ownerNodeName = null;
      partnerOID = 0;
      productionExchangePointOID = 0;
      queuedTime = 0;
   }

   // Builds an instance attached to sm and loads its key from oid, which must be a LongId because
   // pcCopyKeyFieldsFromObjectId casts it. With clear set, the fields are reset before the state
   // manager is attached.
   public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear)
   {
      ProductionQueuedItem productionqueueditem = new ProductionQueuedItem();
      if(clear)
      {
         productionqueueditem.pcClearFields();
      }
      productionqueueditem.pcStateManager = sm;
      productionqueueditem.pcCopyKeyFieldsFromObjectId(oid);
      return productionqueueditem;
   }

   // Same as the id-taking overload, except the key is left as the constructor leaves it (0)
   // unless clear resets it, which also gives 0.
   public PersistenceCapable pcNewInstance(StateManager sm, boolean clear)
   {
      ProductionQueuedItem productionqueueditem = new ProductionQueuedItem();
      if(clear)
      {
         productionqueueditem.pcClearFields();
      }
      productionqueueditem.pcStateManager = sm;
      return productionqueueditem;
   }

   // Must equal the number of cases in the index switches and the length of the static field
   // arrays.
   protected static int pcGetManagedFieldCount()
   {
      return 9;
   }

   // Pulls one field's new value from the StateManager. The absolute index is shifted by
   // pcInheritedFieldCount (0 here), so index 4 gives fieldNumber 4 and sets messageOID. Negative
   // or out-of-range numbers throw IllegalArgumentException. pcStateManager must be non-null here
   // or the call throws NullPointerException.
   public void pcReplaceField(int index)
   {
      int fieldNumber = index - pcInheritedFieldCount;
      if(fieldNumber < 0)
      {
         throw new IllegalArgumentException();
      }
        // Case numbers follow the alphabetical order of the static pcFieldNames array. Inserting a
        // field means renumbering every switch, every accessor index and the registration arrays
        // together.
        switch (fieldNumber) {
            case 0 -> connectionId = pcStateManager.replaceStringField(this, index);
            case 1 -> connectionNodeOwner = pcStateManager.replaceStringField(this, index);
            case 2 -> forcedQueued = pcStateManager.replaceBooleanField(this, index);
            case 3 -> jpaId = pcStateManager.replaceLongField(this, index);
            case 4 -> messageOID = pcStateManager.replaceLongField(this, index);
            case 5 -> ownerNodeName = pcStateManager.replaceStringField(this, index);
            case 6 -> partnerOID = pcStateManager.replaceLongField(this, index);
            case 7 -> productionExchangePointOID = pcStateManager.replaceLongField(this, index);
            case 8 -> queuedTime = pcStateManager.replaceLongField(this, index);
            default -> throw new IllegalArgumentException();
        }
   }

   // Applies pcReplaceField to each index in order. An invalid index throws part-way, leaving
   // earlier fields already replaced.
   public void pcReplaceFields(int fields[])
   {
      for(int i = 0; i < fields.length; i++)
      {
         pcReplaceField(fields[i]);
      }
   }

   // Hands one field's current raw value to the StateManager, using the same index mapping as
   // pcReplaceField. The raw field is passed, not a pc getter result, so no accessingField
   // notification is raised.
   public void pcProvideField(int index)
   {
      int fieldNumber = index - pcInheritedFieldCount;
      if(fieldNumber < 0)
      {
         throw new IllegalArgumentException();
      }
        switch (fieldNumber) {
            case 0 -> pcStateManager.providedStringField(this, index, connectionId);
            case 1 -> pcStateManager.providedStringField(this, index, connectionNodeOwner);
            case 2 -> pcStateManager.providedBooleanField(this, index, forcedQueued);
            case 3 -> pcStateManager.providedLongField(this, index, jpaId);
            case 4 -> pcStateManager.providedLongField(this, index, messageOID);
            case 5 -> pcStateManager.providedStringField(this, index, ownerNodeName);
            case 6 -> pcStateManager.providedLongField(this, index, partnerOID);
            case 7 -> pcStateManager.providedLongField(this, index, productionExchangePointOID);
            case 8 -> pcStateManager.providedLongField(this, index, queuedTime);
            default -> throw new IllegalArgumentException();
        }
   }

   public void pcProvideFields(int fields[])
   {
      for(int i = 0; i < fields.length; i++)
      {
         pcProvideField(fields[i]);
      }
   }

   // Copies one raw field from obj into this instance by index, with no StateManager notification.
   // It is reached only through pcCopyFields, which checks that both instances share the same
   // manager.
   protected void pcCopyField(ProductionQueuedItem obj, int index)
   {
      int fieldNumber = index - pcInheritedFieldCount;
      if(fieldNumber < 0)
      {
         throw new IllegalArgumentException();
      }
        switch (fieldNumber) {
            case 0 -> connectionId = obj.connectionId;
            case 1 -> connectionNodeOwner = obj.connectionNodeOwner;
            case 2 -> forcedQueued = obj.forcedQueued;
            case 3 -> jpaId = obj.jpaId;
            case 4 -> messageOID = obj.messageOID;
            case 5 -> ownerNodeName = obj.ownerNodeName;
            case 6 -> partnerOID = obj.partnerOID;
            case 7 -> productionExchangePointOID = obj.productionExchangePointOID;
            case 8 -> queuedTime = obj.queuedTime;
            default -> throw new IllegalArgumentException();
        }
   }

   // Requires obj to be a ProductionQueuedItem (otherwise ClassCastException) with the same
   // StateManager as this one. The identity check comes first, so two unmanaged instances pass it
   // and are then rejected by the null check with IllegalStateException.
   public void pcCopyFields(Object obj, int fields[])
   {
      ProductionQueuedItem productionqueueditem = (ProductionQueuedItem)obj;
      if(productionqueueditem.pcStateManager != pcStateManager)
      {
         throw new IllegalArgumentException();
      }
      if(pcStateManager == null)
      {
         throw new IllegalStateException();
      }
      for(int i = 0; i < fields.length; i++)
      {
         pcCopyField(productionqueueditem, fields[i]);
      }
   }

   // The query methods below return fixed defaults (null or false) when no StateManager is
   // attached and otherwise delegate to it.
   public Object pcGetGenericContext()
   {
      if(pcStateManager == null)
      {
         return null;
      } else
      {
         return pcStateManager.getGenericContext();
      }
   }

   public Object pcFetchObjectId()
   {
      if(pcStateManager == null)
      {
         return null;
      } else
      {
         return pcStateManager.fetchObjectId();
      }
   }

   public boolean pcIsDeleted()
   {
      if(pcStateManager == null)
      {
         return false;
      } else
      {
         return pcStateManager.isDeleted();
      }
   }

   // Runs RedefinitionHelper.dirtyCheck on the manager before asking isDirty, so changes not yet
   // reported through the pc setters can be picked up first.
   public boolean pcIsDirty()
   {
      if(pcStateManager == null)
      {
         return false;
      }
      StateManager sm = pcStateManager;
      RedefinitionHelper.dirtyCheck(sm);
      return sm.isDirty();
   }

   public boolean pcIsNew()
   {
      if(pcStateManager == null)
      {
         return false;
      } else
      {
         return pcStateManager.isNew();
      }
   }

   public boolean pcIsPersistent()
   {
      if(pcStateManager == null)
      {
         return false;
      } else
      {
         return pcStateManager.isPersistent();
      }
   }

   public boolean pcIsTransactional()
   {
      if(pcStateManager == null)
      {
         return false;
      } else
      {
         return pcStateManager.isTransactional();
      }
   }

   public boolean pcSerializing()
   {
      if(pcStateManager == null)
      {
         return false;
      } else
      {
         return pcStateManager.serializing();
      }
   }

   // Marks the named field dirty on the attached manager. It is a no-op for unmanaged instances.
   public void pcDirty(String fieldName)
   {
      if(pcStateManager == null)
      {
         return;
      } else
      {
         pcStateManager.dirty(fieldName);
         return;
      }
   }

   public StateManager pcGetStateManager()
   {
      return pcStateManager;
   }

   public Object pcGetVersion()
   {
      if(pcStateManager == null)
      {
         return null;
      } else
      {
         return pcStateManager.getVersion();
      }
   }

   // Synchronized so concurrent attachments cannot interleave. The first manager is stored
   // directly; after that the current manager chooses its successor via replaceStateManager, and
   // whatever it returns is kept.
   public synchronized void pcReplaceStateManager(StateManager sm)
      throws SecurityException
   {
      if(pcStateManager == null)
      {
         pcStateManager = sm;
      } else
      {
         pcStateManager = pcStateManager.replaceStateManager(sm);
      }
   }

   public void pcCopyKeyFieldsToObjectId(FieldSupplier supplier, Object oid)
   {
      throw new InternalException();
   }

   public void pcCopyKeyFieldsToObjectId(Object oid)
   {
      throw new InternalException();
   }

   // Writes the LongId's value into absolute field 3 + pcInheritedFieldCount, which is jpaId,
   // through the consumer rather than directly.
   public void pcCopyKeyFieldsFromObjectId(FieldConsumer consumer, Object oid)
   {
      LongId id = (LongId)oid;
      consumer.storeLongField(3 + pcInheritedFieldCount, id.getId());
   }

   public void pcCopyKeyFieldsFromObjectId(Object oid)
   {
      // Throws ClassCastException if oid is not a LongId.
      jpaId = ((LongId)oid).getId();
   }

   // Expects oid to be the String form of the key and passes it to LongId with this class. Any
   // other type throws ClassCastException.
   public Object pcNewObjectIdInstance(Object oid)
   {
      // The Class reference is cached in productionQueuedItemClass on first use, so later calls
      // skip the Class.forName lookup.
      return new LongId(productionQueuedItemClass != null? productionQueuedItemClass : (productionQueuedItemClass = loadClass("com.elronor.tradingengine.transport.system.production.ProductionQueuedItem")), (String)oid);
   }

   // Builds the LongId from the raw jpaId field without notifying the StateManager.
   public Object pcNewObjectIdInstance()
   {
      return new LongId(productionQueuedItemClass != null? productionQueuedItemClass : (productionQueuedItemClass = loadClass("com.elronor.tradingengine.transport.system.production.ProductionQueuedItem")), jpaId);
   }

   // Each pc getter follows one pattern: with no manager it returns the raw field; otherwise it
   // first reports accessingField with the field's absolute index (here 0), letting the manager
   // act before the raw value is read.
   private static final String pcGetconnectionId(ProductionQueuedItem instance)
   {
      if(instance.pcStateManager == null)
      {
         return instance.connectionId;
      } else
      {
         int i = 0 + pcInheritedFieldCount;
         instance.pcStateManager.accessingField(i);
         return instance.connectionId;
      }
   }

   // Each pc setter follows one pattern: with no manager it assigns directly; otherwise it passes
   // the old and new values to the manager's typed setting method, which performs the store and
   // change tracking. The field is not assigned here in that branch.
   private static final void pcSetconnectionId(ProductionQueuedItem instance, String connectionId)
   {
      if(instance.pcStateManager == null)
      {
         instance.connectionId = connectionId;
         return;
      } else
      {
         instance.pcStateManager.settingStringField(instance, pcInheritedFieldCount + 0, instance.connectionId, connectionId, 0);
         return;
      }
   }

   private static final String pcGetconnectionNodeOwner(ProductionQueuedItem instance)
   {
      if(instance.pcStateManager == null)
      {
         return instance.connectionNodeOwner;
      } else
      {
         int i = 1 + pcInheritedFieldCount;
         instance.pcStateManager.accessingField(i);
         return instance.connectionNodeOwner;
      }
   }

   private static final void pcSetconnectionNodeOwner(ProductionQueuedItem instance, String connectionNodeOwner)
   {
      if(instance.pcStateManager == null)
      {
         instance.connectionNodeOwner = connectionNodeOwner;
         return;
      } else
      {
         instance.pcStateManager.settingStringField(instance, pcInheritedFieldCount + 1, instance.connectionNodeOwner, connectionNodeOwner, 0);
         return;
      }
   }

   private static final boolean pcGetforcedQueued(ProductionQueuedItem instance)
   {
      if(instance.pcStateManager == null)
      {
         return instance.forcedQueued;
      } else
      {
         int i = 2 + pcInheritedFieldCount;
         instance.pcStateManager.accessingField(i);
         return instance.forcedQueued;
      }
   }

   private static final void pcSetforcedQueued(ProductionQueuedItem instance, boolean forcedQueued)
   {
      if(instance.pcStateManager == null)
      {
         instance.forcedQueued = forcedQueued;
         return;
      } else
      {
         instance.pcStateManager.settingBooleanField(instance, pcInheritedFieldCount + 2, instance.forcedQueued, forcedQueued, 0);
         return;
      }
   }

   // Reads the key at index 3, the position pcCopyKeyFieldsFromObjectId also writes.
   private static final long pcGetjpaId(ProductionQueuedItem instance)
   {
      if(instance.pcStateManager == null)
      {
         return instance.jpaId;
      } else
      {
         int i = 3 + pcInheritedFieldCount;
         instance.pcStateManager.accessingField(i);
         return instance.jpaId;
      }
   }

   // Nothing in the class calls this setter. The public API has no way to change the key.
   private static final void pcSetjpaId(ProductionQueuedItem instance, long jpaId)
   {
      if(instance.pcStateManager == null)
      {
         instance.jpaId = jpaId;
         return;
      } else
      {
         instance.pcStateManager.settingLongField(instance, pcInheritedFieldCount + 3, instance.jpaId, jpaId, 0);
         return;
      }
   }

   private static final long pcGetmessageOID(ProductionQueuedItem instance)
   {
      if(instance.pcStateManager == null)
      {
         return instance.messageOID;
      } else
      {
         int i = 4 + pcInheritedFieldCount;
         instance.pcStateManager.accessingField(i);
         return instance.messageOID;
      }
   }

   private static final void pcSetmessageOID(ProductionQueuedItem instance, long messageOID)
   {
      if(instance.pcStateManager == null)
      {
         instance.messageOID = messageOID;
         return;
      } else
      {
         instance.pcStateManager.settingLongField(instance, pcInheritedFieldCount + 4, instance.messageOID, messageOID, 0);
         return;
      }
   }

   private static final String pcGetownerNodeName(ProductionQueuedItem instance)
   {
      if(instance.pcStateManager == null)
      {
         return instance.ownerNodeName;
      } else
      {
         int i = 5 + pcInheritedFieldCount;
         instance.pcStateManager.accessingField(i);
         return instance.ownerNodeName;
      }
   }

   private static final void pcSetownerNodeName(ProductionQueuedItem instance, String ownerNodeName)
   {
      if(instance.pcStateManager == null)
      {
         instance.ownerNodeName = ownerNodeName;
         return;
      } else
      {
         instance.pcStateManager.settingStringField(instance, pcInheritedFieldCount + 5, instance.ownerNodeName, ownerNodeName, 0);
         return;
      }
   }

   private static final long pcGetpartnerOID(ProductionQueuedItem instance)
   {
      if(instance.pcStateManager == null)
      {
         return instance.partnerOID;
      } else
      {
         int i = 6 + pcInheritedFieldCount;
         instance.pcStateManager.accessingField(i);
         return instance.partnerOID;
      }
   }

   private static final void pcSetpartnerOID(ProductionQueuedItem instance, long partnerOID)
   {
      if(instance.pcStateManager == null)
      {
         instance.partnerOID = partnerOID;
         return;
      } else
      {
         instance.pcStateManager.settingLongField(instance, pcInheritedFieldCount + 6, instance.partnerOID, partnerOID, 0);
         return;
      }
   }

   private static final long pcGetproductionExchangePointOID(ProductionQueuedItem instance)
   {
      if(instance.pcStateManager == null)
      {
         return instance.productionExchangePointOID;
      } else
      {
         int i = 7 + pcInheritedFieldCount;
         instance.pcStateManager.accessingField(i);
         return instance.productionExchangePointOID;
      }
   }

   private static final void pcSetproductionExchangePointOID(ProductionQueuedItem instance, long productionExchangePointOID)
   {
      if(instance.pcStateManager == null)
      {
         instance.productionExchangePointOID = productionExchangePointOID;
         return;
      } else
      {
         instance.pcStateManager.settingLongField(instance, pcInheritedFieldCount + 7, instance.productionExchangePointOID, productionExchangePointOID, 0);
         return;
      }
   }

   private static final long pcGetqueuedTime(ProductionQueuedItem instance)
   {
      if(instance.pcStateManager == null)
      {
         return instance.queuedTime;
      } else
      {
         int i = 8 + pcInheritedFieldCount;
         instance.pcStateManager.accessingField(i);
         return instance.queuedTime;
      }
   }

   private static final void pcSetqueuedTime(ProductionQueuedItem instance, long queuedTime)
   {
      if(instance.pcStateManager == null)
      {
         instance.queuedTime = queuedTime;
         return;
      } else
      {
         instance.pcStateManager.settingLongField(instance, pcInheritedFieldCount + 8, instance.queuedTime, queuedTime, 0);
         return;
      }
   }

   // Returns a three-way answer. An attached manager decides outright; otherwise a detached-state
   // object other than DESERIALIZED, or a nonzero jpaId, means detached. If neither applies,
   // pcisDetachedStateDefinitive (always false) makes the result null, meaning undetermined,
   // instead of FALSE.
   public java.lang.Boolean pcIsDetached()
   {
      if(pcStateManager != null)
      {
         if(pcStateManager.isDetached())
         {
            return Boolean.TRUE;
         } else
         {
            return Boolean.FALSE;
         }
      }
      if(pcGetDetachedState() != null && pcGetDetachedState() != PersistenceCapable.DESERIALIZED)
      {
         return Boolean.TRUE;
      }
      // Example: a new ProductionQueuedItem(...) has jpaId 0 and no detached state, so it yields
      // null. An instance whose key was read back as 42 yields TRUE.
      if(jpaId != 0L)
      {
         return Boolean.TRUE;
      }
      if(!pcisDetachedStateDefinitive())
      {
         return null;
      } else
      {
         return Boolean.FALSE;
      }
   }

   private boolean pcisDetachedStateDefinitive()
   {
      return false;
   }

   public Object pcGetDetachedState()
   {
      return pcDetachedState;
   }

   public void pcSetDetachedState(Object state)
   {
      pcDetachedState = state;
   }

   // Reads in exactly the order writeExternal writes: unmanaged hook data, detached state, state
   // manager, then the nine fields in index order. Changing either side alone corrupts the stream.
   public void readExternal(ObjectInput in)
      throws IOException, ClassNotFoundException
   {
      pcReadUnmanaged(in);
      pcSetDetachedState(in.readObject());
      // When the writer had no manager, this reads the null placeholder, and pcReplaceStateManager
      // then stores null into the still-null field, so the result is unmanaged.
      pcReplaceStateManager((StateManager)in.readObject());
      // Fields are assigned directly, so the restored manager, if any, is not notified of these
      // values.
      connectionId = (String)in.readObject();
      connectionNodeOwner = (String)in.readObject();
      forcedQueued = in.readBoolean();
      jpaId = in.readLong();
      messageOID = in.readLong();
      ownerNodeName = (String)in.readObject();
      partnerOID = in.readLong();
      productionExchangePointOID = in.readLong();
      queuedTime = in.readLong();
   }

   // Empty hook run first on read. A subclass overriding it must mirror pcWriteUnmanaged so the
   // stream stays aligned.
   protected void pcReadUnmanaged(ObjectInput in)
      throws IOException, ClassNotFoundException
   {
   }

   // With a manager attached, writeDetached may write the whole object and return true, which ends
   // here. On false, only the nine fields follow. Without a manager, the detached state and a null
   // placeholder come first so readExternal's two readObject calls line up.
   public void writeExternal(ObjectOutput out)
      throws IOException
   {
      pcWriteUnmanaged(out);
      if(pcStateManager != null)
      {
         if(pcStateManager.writeDetached(out))
         {
            return;
         }
      } else
      {
         out.writeObject(pcGetDetachedState());
         out.writeObject(null);
      }
      out.writeObject(connectionId);
      out.writeObject(connectionNodeOwner);
      out.writeBoolean(forcedQueued);
      out.writeLong(jpaId);
      out.writeLong(messageOID);
      out.writeObject(ownerNodeName);
      out.writeLong(partnerOID);
      out.writeLong(productionExchangePointOID);
      out.writeLong(queuedTime);
   }

   // Empty hook written before anything else, matching pcReadUnmanaged on the read side.
   protected void pcWriteUnmanaged(ObjectOutput out)
      throws IOException
   {
   }

   // Turns a checked ClassNotFoundException into NoClassDefFoundError, so callers, including the
   // static initializer, need no checked-exception handling.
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

   // Lazily filled Class caches. Each use site checks for null and assigns on first load.
   static Class stringClass;
   static Class productionQueuedItemClass;

   // Registers the managed field metadata with OpenJPA
   static
   {
      // Order defines the managed field index: position i here is case i in every switch and index
      // i in the accessors.
      String fieldNames[] = {
         "connectionId", "connectionNodeOwner", "forcedQueued", "jpaId", "messageOID", "ownerNodeName", "partnerOID", "productionExchangePointOID", "queuedTime"
      };
      pcFieldNames = fieldNames;
      Class fieldTypes[] = new Class[9];
      // The first lookup loads String and caches it in stringClass, so the two later String slots
      // reuse the cached Class.
      fieldTypes[0] = stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String"));
      fieldTypes[1] = stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String"));
      fieldTypes[2] = Boolean.TYPE;
      fieldTypes[3] = Long.TYPE;
      fieldTypes[4] = Long.TYPE;
      fieldTypes[5] = stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String"));
      fieldTypes[6] = Long.TYPE;
      fieldTypes[7] = Long.TYPE;
      fieldTypes[8] = Long.TYPE;
      pcFieldTypes = fieldTypes;
      byte fieldFlags[] = {
         26, 26, 26, 26, 26, 26, 26, 26, 26
      };
      pcFieldFlags = fieldFlags;
      // pcPCSuperclass has never been assigned at this point, so registration passes null as the
      // persistence-capable superclass. A blank instance is handed over with the metadata,
      // constructed while this class is still initializing.
      PCRegistry.register(productionQueuedItemClass != null ? productionQueuedItemClass : (productionQueuedItemClass = loadClass("com.elronor.tradingengine.transport.system.production.ProductionQueuedItem")), fieldNames, fieldTypes, fieldFlags, ProductionQueuedItem.pcPCSuperclass, "ProductionQueuedItem", new ProductionQueuedItem());
   }

   // Declared after the static block but never changed from its default, so the block and every
   // index calculation see 0 and absolute and local field indices coincide.
   private static int pcInheritedFieldCount = 0;
   private static String pcFieldNames[];
   private static Class pcFieldTypes[];
   private static byte pcFieldFlags[];
   private static Class pcPCSuperclass;
   // Null while the instance is unmanaged. Every pc getter and setter branches on it, and it is
   // excluded from default serialization.
   protected transient StateManager pcStateManager;
   // Detached-state marker read by pcIsDetached and written first in the externalized stream when
   // no manager is attached.
   private transient Object pcDetachedState;
}
