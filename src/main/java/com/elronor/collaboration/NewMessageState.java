/*
 * Defines the "New" message state as a persistent subclass of MessageState that adds no persisted
 * fields of its own: it reports its name as TYPE and never asks for a backup. The rest implements
 * the OpenJPA PersistenceCapable and Externalizable contracts. Field indices below the inherited
 * count go to MessageState and all others are rejected, and the class registers itself with
 * PCRegistry when it is loaded. Serialization writes the detached state and then the inherited
 * fields in a fixed order, which readExternal reads back in the same order.
 */
package com.elronor.collaboration;

import com.elronor.collaboration.transport.ExchangePoint;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.persistence.DataCache;

/**
 * Stored in the messages data cache and in the single table of the MessageState hierarchy, so this
 * subclass needs no table of its own.
 */
@Entity
@DataCache(name="messages")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public final class NewMessageState extends MessageState implements PersistenceCapable, Externalizable
{
	/**
	 * Returned by getName as the string that identifies this state.
	 */
	public static final String TYPE = "New";

   /**
    * Number of managed fields declared above this class; every index passed to the pc methods is
    * offset by it, and since this class adds none, any non-negative offset is invalid.
    */
   private static int pcInheritedFieldCount = MessageState.pcGetManagedFieldCount();
   private static String pcFieldNames[];
   private static Class pcFieldTypes[];
   private static byte pcFieldFlags[];
   private static Class pcPCSuperclass;
   protected transient boolean pcVersionInit;

   static Class messageStateClass;
   static Class newMessageStateClass;
   /**
    * Runs before the registration block below because static initializers run in textual order, so
    * pcPCSuperclass is already set when PCRegistry.register reads it.
    */
   static 
   {
      pcPCSuperclass = (messageStateClass != null) ? messageStateClass : (messageStateClass = loadClass("com.elronor.collaboration.MessageState"));
   }

	public String getName()
	{
		return TYPE;
	}
	
	/**
	 * A new message state never requests a backup of its message.
	 */
	public boolean getDoBackup()
	{
		return false;
	}

   public int pcGetEnhancementContractVersion()
   {
      return 2;
   }

   /**
    * Turns a missing class into NoClassDefFoundError, so the failure aborts class initialization
    * instead of yielding null.
    */
   static Class loadClass(String className)
   {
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
    * Registers the empty field metadata together with a prototype instance, which the registry can
    * use to create further instances through pcNewInstance.
    */
   static
   {
      pcFieldNames = new String[0];
      pcFieldTypes = new Class[0];
      pcFieldFlags = new byte[0];
      PCRegistry.register((newMessageStateClass != null) ? newMessageStateClass : (newMessageStateClass = loadClass("com.elronor.collaboration.NewMessageState")), pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "NewMessageState", new NewMessageState());
   }

   protected void pcClearFields()
   {
      super.pcClearFields();
   }

   /**
    * When clear is true, every inherited field is cleared first. The object id then fills in the key fields.
    */
   public PersistenceCapable pcNewInstance(StateManager stateManager, Object oid, boolean clear)
   {
      NewMessageState newMessageState = new NewMessageState();
      if (clear)
      {
         newMessageState.pcClearFields();
      }
      newMessageState.pcStateManager = stateManager;
      newMessageState.pcCopyKeyFieldsFromObjectId(oid);
      return newMessageState;
   }

   /**
    * Same as the overload above, but no key fields are filled because no object id is given.
    */
   public PersistenceCapable pcNewInstance(StateManager stateManager, boolean clear)
   {
      NewMessageState newMessageState = new NewMessageState();
      if (clear)
      {
         newMessageState.pcClearFields();
      }
      newMessageState.pcStateManager = stateManager;
      return newMessageState;
   }

   /**
    * Adds zero because this class declares no managed fields, so the total equals MessageState's
    * count.
    */
   protected static int pcGetManagedFieldCount()
   {
      return 0 + MessageState.pcGetManagedFieldCount();
   }

   /**
    * Example: with k inherited fields, index k-1 gives j = -1 and goes to MessageState, while
    * index k gives j = 0 and reaches the default branch, because no field exists there.
    */
   public void pcReplaceField(int i)
   {
      int j = i - pcInheritedFieldCount;
      if (j < 0)
      {
         super.pcReplaceField(i);
         return;
      }
      else
      {
         switch (j)
         {
         default:
            throw new IllegalArgumentException();
         }
      }
   }

   public void pcReplaceFields(int[] i)
   {
      for (int j = 0; j < i.length; j++)
      {
         pcReplaceField(i[j]);
      }
   }

   public void pcProvideField(int i)
   {
      int j = i - pcInheritedFieldCount;
      if (j < 0)
      {
         super.pcProvideField(i);
         return;
      }
      else
      {
         switch (j)
         {
         default:
            throw new IllegalArgumentException();
         }
      }
   }

   public void pcProvideFields(int[] i)
   {
      for (int j = 0; j < i.length; j++)
      {
         pcProvideField(i[j]);
      }
   }

   protected void pcCopyField(NewMessageState otherSM, int i)
   {
      int j = i - pcInheritedFieldCount;
      if (j < 0)
      {
         super.pcCopyField(otherSM, i);
      }
      else
      {
         throw new IllegalArgumentException();
      }
      return;
   }

   /**
    * Both objects must share the same non-null state manager; a mismatch throws
    * IllegalArgumentException and a missing one IllegalStateException, both before any field is
    * copied.
    */
   public void pcCopyFields(Object other, int[] i)
   {
      NewMessageState sm = (NewMessageState)other;
      if (sm.pcStateManager != pcStateManager)
      {
         throw new IllegalArgumentException();
      }
      else
      {
         if (pcStateManager == null)
         {
            throw new IllegalStateException();
         }
         for (int j = 0; j < i.length; j++)
         {
            pcCopyField(sm, i[j]);
         }
         return;
      }
   }

   /**
    * Reads the unmanaged part, the detached state and the state manager, then each field in
    * exactly the order writeExternal writes it; changing one order without the other breaks
    * deserialization.
    */
   public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
   {
      pcReadUnmanaged(in);
      pcSetDetachedState(in.readObject());
      pcReplaceStateManager((StateManager)in.readObject());
      this.backupFilename = (String)in.readObject();
      this.currentExchangePoint = (ExchangePoint)in.readObject();
      this.data = (String)in.readObject();
      this.index = in.readLong();
      this.jpaId = in.readLong();
      this.jpaVersion = in.readInt();
      this.message = (Message)in.readObject();
      this.messageContentSize = in.readLong();
      this.previousState = (MessageState)in.readObject();
      this.transitionTime = in.readLong();
      this.type = (String)in.readObject();
   }

   protected void pcReadUnmanaged(ObjectInput in) throws IOException, ClassNotFoundException
   {
      super.pcReadUnmanaged(in);
   }

   public void writeExternal(ObjectOutput out) throws IOException
   {
      pcWriteUnmanaged(out);
      // A state manager that writes the detached form itself returns true and the fields are
      // skipped; without one, the detached state and a null state manager are written so
      // readExternal finds the two objects it reads first.
      if (pcStateManager != null)
      {
         if (pcStateManager.writeDetached(out))
         {
            return;
         }
      }
      else
      {
         out.writeObject(pcGetDetachedState());
         out.writeObject(null);
      }
      out.writeObject(this.backupFilename);
      out.writeObject(this.currentExchangePoint);
      out.writeObject(this.data);
      out.writeLong(this.index);
      out.writeLong(this.jpaId);
      out.writeInt(this.jpaVersion);
      out.writeObject(this.message);
      out.writeLong(this.messageContentSize);
      out.writeObject(this.previousState);
      out.writeLong(this.transitionTime);
      out.writeObject(this.type);
   }

   protected void pcWriteUnmanaged(ObjectOutput out) throws IOException
   {
      super.pcWriteUnmanaged(out);
   }
}
