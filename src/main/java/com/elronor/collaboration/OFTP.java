/*
 * Abstract persistent base for the OFTP business protocol, adding a compression type to
 * BusinessProtocol and fixing the set of OFTP transport types that its exchange points may use.
 * The compression type lives in its own joined table. It is read and written through
 * pcGetcompressionType and pcSetcompressionType so that a managing OpenJPA state manager sees each
 * access, and it takes part in equals, hashCode and toString. The remaining methods implement the
 * PersistenceCapable contract for that one field, forwarding lower indices to BusinessProtocol.
 * Externalizable serialization writes all inherited fields followed by the compression type.
 */
package com.elronor.collaboration;

import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.oftp.OftpIsdnExchangePoint;
import com.elronor.collaboration.transport.oftp.OftpIsdnServerExchangePoint;
import com.elronor.collaboration.transport.oftp.OftpPollingExchangePoint;
import com.elronor.collaboration.transport.oftp.OftpSharedExchangePoint;
import com.elronor.collaboration.transport.oftp.OftpTLSExchangePoint;
import com.elronor.collaboration.transport.oftp.OftpTLSServerExchangePoint;
import com.elronor.collaboration.transport.oftp.OftpTcpExchangePoint;
import com.elronor.collaboration.transport.oftp.OftpTcpServerExchangePoint;
import com.elronor.collaboration.transport.oftp.OftpX25ExchangePoint;
import com.elronor.collaboration.transport.oftp.OftpX25ServerExchangePoint;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.persistence.Externalizer;
import org.apache.openjpa.persistence.Factory;
import org.apache.openjpa.persistence.Persistent;
import org.apache.openjpa.util.UserException;

/**
 * Joined inheritance: rows for this class are kept in the Oftp table, linked to the parent row
 * through the OID column.
 */
@Entity
@Table(name="Oftp")
@PrimaryKeyJoinColumn(name="OID")
@Inheritance(strategy = InheritanceType.JOINED)
public abstract class OFTP extends BusinessProtocol implements PersistenceCapable, Externalizable
{
	/**
	 * Persisted as the string from getValue and rebuilt with CompressionType.fromString; it starts
	 * as NONE and the setter keeps it non-null.
	 */
	@Persistent
	@Column(name="CompressionType")
	@Externalizer("getValue")
	@Factory("com.elronor.collaboration.CompressionType.fromString")
   protected CompressionType compressionType = CompressionType.NONE;
	
	/**
	 * Shared by all instances and filled once in the static block below;
	 * getValidExchangePointTypes hands out this same set.
	 */
	private static final Set<String> validExchangePointTypes = new HashSet<String>();

   /**
    * Number of managed fields in BusinessProtocol, set in the static block, so compressionType has
    * the absolute index pcInheritedFieldCount + 0.
    */
   private static int pcInheritedFieldCount;
   private static String pcFieldNames[];
   private static Class pcFieldTypes[];
   private static byte pcFieldFlags[];
   private static Class pcPCSuperclass;
   protected transient boolean pcVersionInit;

   static Class businessProtocolClass;
   static Class compressionTypeClass;
   static Class oftpClass;

   static 
   {
   	validExchangePointTypes.add(OftpTcpExchangePoint.TRANSPORT_TYPE);
   	validExchangePointTypes.add(OftpTLSExchangePoint.TRANSPORT_TYPE);
   	validExchangePointTypes.add(OftpX25ExchangePoint.TRANSPORT_TYPE);
   	validExchangePointTypes.add(OftpIsdnExchangePoint.TRANSPORT_TYPE);
   	validExchangePointTypes.add(OftpTcpServerExchangePoint.TRANSPORT_TYPE);
   	validExchangePointTypes.add(OftpTLSServerExchangePoint.TRANSPORT_TYPE);
   	validExchangePointTypes.add(OftpX25ServerExchangePoint.TRANSPORT_TYPE);
   	validExchangePointTypes.add(OftpIsdnServerExchangePoint.TRANSPORT_TYPE);
   	validExchangePointTypes.add(OftpPollingExchangePoint.TRANSPORT_TYPE);
   	validExchangePointTypes.add(OftpSharedExchangePoint.TRANSPORT_TYPE);
   }
   
	/**
	 * Overrides the base lookup so the base class receives the OFTP transport types listed above.
	 */
	@Override
	protected Set getValidExchangePointTypes()
	{
		return validExchangePointTypes;
	}
	
   /**
    * A null destination is ignored; otherwise the base class performs the copy.
    */
   public void copyInto(Object destination)
   {
      if (destination == null)
         return;
      
      super.copyInto(destination);
   }

   /**
    * Rejects null, then assigns through pcSetcompressionType so a managing state manager records
    * the change.
    */
   protected void setCompressionType(CompressionType compressionType)
   {
      if (compressionType == null)
      {
         throw new IllegalArgumentException("NULL compression type is not allowed");
      }
      pcSetcompressionType(this, compressionType);
   }
   
   protected CompressionType getCompressionType()
   {
      return pcGetcompressionType(this);
   }
   
   /**
    * True for any compression type other than NONE.
    */
   protected boolean isCompressed()
   {
      return !CompressionType.NONE.equals(getCompressionType());
   }
   
   /**
    * Accepts any OFTP subclass; equality needs the same compression type plus base-class equality,
    * which matches the values that hashCode combines.
    */
   public boolean equals(Object o)
   {
       if (this == o)
           return true;
       if (!(o instanceof OFTP))
           return false;
       
       OFTP that = (OFTP)o;
    
       return new EqualsBuilder()
           .append(pcGetcompressionType(this), pcGetcompressionType(that))
           .appendSuper(super.equals(o))
           .isEquals();
   }
   
   public int hashCode()
   {
       return new HashCodeBuilder()
          .appendSuper(super.hashCode())
          .append(pcGetcompressionType(this))
          .toHashCode();
   }
   
   public String toString()
   {
       String out = super.toString();
       out += ", compressionType=" + pcGetcompressionType(this).toString();
       return out;
   }

   public int pcGetEnhancementContractVersion()
   {
      return 2;
   }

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
    * Describes the single managed field compressionType to PCRegistry; the prototype is null
    * because an abstract class has no instance to register.
    */
   static
   {
      pcInheritedFieldCount = BusinessProtocol.pcGetManagedFieldCount();
      pcPCSuperclass = (businessProtocolClass != null) ? businessProtocolClass : (businessProtocolClass = loadClass("com.elronor.collaboration.BusinessProtocol"));
      pcFieldNames = new String[]
            {
                  "compressionType"
            };
      pcFieldTypes = new Class[]
            {
                  (compressionTypeClass != null) ? compressionTypeClass : (compressionTypeClass = loadClass("com.elronor.collaboration.CompressionType"))
            };
      pcFieldFlags = new byte[]
            {
                  26
            };
      PCRegistry.register((oftpClass != null) ? oftpClass : (oftpClass = loadClass("com.elronor.collaboration.OFTP")), pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "OFTP", null);
   }

   /**
    * Leaves compressionType null, unlike the NONE default of a freshly constructed object.
    */
   protected void pcClearFields()
   {
      super.pcClearFields();
      compressionType = null;
   }

   /**
    * OFTP is abstract, so creating an instance of it through this method always fails with
    * UserException.
    */
   public PersistenceCapable pcNewInstance(StateManager stateManager, Object oid, boolean clear)
   {
      throw new UserException();
   }

   public PersistenceCapable pcNewInstance(StateManager stateManager, boolean clear)
   {
      throw new UserException();
   }

   protected static int pcGetManagedFieldCount()
   {
      return 1 + BusinessProtocol.pcGetManagedFieldCount();
   }

   /**
    * Example: if BusinessProtocol manages 15 fields, index 15 gives j = 0 and the value is taken
    * from the state manager. Index 3 gives j = -12 and is handled by the base class, and index 16
    * throws IllegalArgumentException.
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
         case 0:
            compressionType = (CompressionType)pcStateManager.replaceObjectField(this, i);
            return;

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

   /**
    * Mirror of pcReplaceField: hands the current compressionType to the state manager instead of
    * taking a value from it.
    */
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
         case 0:
            pcStateManager.providedObjectField(this, i, compressionType);
            return;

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

   /**
    * Copies compressionType straight from the other instance without notifying the state manager;
    * pcCopyFields calls it only after checking that both objects share one manager.
    */
   protected void pcCopyField(OFTP otherSM, int i)
   {
      int j = i - pcInheritedFieldCount;
      if (j < 0)
      {
         super.pcCopyField(otherSM, i);
         return;
      }
      else
      {
         switch (j)
         {
         case 0:
            compressionType = otherSM.compressionType;
            return;

         default:
            throw new IllegalArgumentException();
         }
      }
   }

   /**
    * Requires a shared, non-null state manager before any field is copied; the cast fails for
    * objects that are not OFTP.
    */
   public void pcCopyFields(Object other, int[] i)
   {
      OFTP sm = (OFTP)other;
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
    * Without a state manager the field is read directly; otherwise accessingField is called first,
    * so the manager can load or track the field before it is returned.
    */
   protected static final CompressionType pcGetcompressionType(OFTP sm)
   {
      if (sm.pcStateManager == null)
      {
         return sm.compressionType;
      }
      int i = pcInheritedFieldCount + 0;
      sm.pcStateManager.accessingField(i);
      return sm.compressionType;
   }

   /**
    * With a state manager the field is not assigned here: settingObjectField receives the old and
    * new values, and the manager applies the change.
    */
   protected static final void pcSetcompressionType(OFTP sm, CompressionType newValue)
   {
      if (sm.pcStateManager == null)
      {
         sm.compressionType = newValue;
         return;
      }
      sm.pcStateManager.settingObjectField(sm, pcInheritedFieldCount + 0, sm.compressionType, newValue, 0);
   }

   /**
    * Must read in exactly the order writeExternal writes. The proxyDetachedDeserialized indices
    * are positions in this field sequence, counting className as 0: 5 is integrationDeliveries, 9
    * is metadataNames and 15 is compressionType. Each call comes right after that field is read,
    * and only when a state manager was restored.
    */
   public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
   {
      pcReadUnmanaged(in);
      pcSetDetachedState(in.readObject());
      pcReplaceStateManager((StateManager)in.readObject());
      this.className = (String)in.readObject();
      this.enabled = in.readBoolean();
      this.exchangePoint = (ExchangePoint)in.readObject();
      this.id = (String)in.readObject();
      this.integration = in.readBoolean();
      this.integrationDeliveries = (List)in.readObject();
      if (pcStateManager != null)
      {
         pcStateManager.proxyDetachedDeserialized(5);
      }
      this.jpaId = in.readLong();
      this.jpaVersion = in.readInt();
      this.messageSecurity = (MessageSecurity)in.readObject();
      this.metadataNames = (Set)in.readObject();
      if (pcStateManager != null)
      {
         pcStateManager.proxyDetachedDeserialized(9);
      }
      this.name = (String)in.readObject();
      this.party = (Party)in.readObject();
      this.reliableMessaging = (ReliableMessaging)in.readObject();
      this.type = (String)in.readObject();
      this.version = (String)in.readObject();
      this.compressionType = (CompressionType)in.readObject();
      if (pcStateManager != null)
      {
         pcStateManager.proxyDetachedDeserialized(15);
      }
   }

   protected void pcReadUnmanaged(ObjectInput in) throws IOException, ClassNotFoundException
   {
      super.pcReadUnmanaged(in);
   }

   /**
    * Same protocol as readExternal: if the state manager writes the detached form itself the
    * fields are skipped. Without a state manager, the detached state and a null placeholder for
    * the manager are written first.
    */
   public void writeExternal(ObjectOutput out) throws IOException
   {
      pcWriteUnmanaged(out);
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
      out.writeObject(this.className);
      out.writeBoolean(this.enabled);
      out.writeObject(this.exchangePoint);
      out.writeObject(this.id);
      out.writeBoolean(this.integration);
      out.writeObject(this.integrationDeliveries);
      out.writeLong(this.jpaId);
      out.writeInt(this.jpaVersion);
      out.writeObject(this.messageSecurity);
      out.writeObject(this.metadataNames);
      out.writeObject(this.name);
      out.writeObject(this.party);
      out.writeObject(this.reliableMessaging);
      out.writeObject(this.type);
      out.writeObject(this.version);
      out.writeObject(this.compressionType);
   }

   protected void pcWriteUnmanaged(ObjectOutput out) throws IOException
   {
      super.pcWriteUnmanaged(out);
   }
}
