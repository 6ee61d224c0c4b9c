/*
 * Defines X435 agreements as a persistent subtype of X400, stored in the same single table, with
 * their own protocol type, copy and routing rules. The rest implements OpenJPA's
 * PersistenceCapable contract for a class that declares no managed fields of its own. Every field
 * index is shifted by the count inherited from X400: indices below that count go to X400, and any
 * other index is rejected. The static block registers the class with PCRegistry. Externalizable
 * serialization writes unmanaged data, detached state and a fixed list of inherited fields in an
 * order that readExternal must read back exactly.
 */
package com.elronor.collaboration;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;

/**
 * Special case of X400 for (pure) X.435 messages.
 */

@Entity
@Inheritance(strategy=InheritanceType.SINGLE_TABLE)
public class X435 extends X400 implements PersistenceCapable, Externalizable
    {
    public static final int DEFAULT_MESSAGE_TIMEOUT_MINUTES = 60;

    protected String getDefaultProtocolType()
        {
        // Same string as the alias passed to PCRegistry.register in the static block below.
        return "X435";
        }

    /**
     * Creates an exact duplicate of this agreement.
     *
     * @return A copy of this agreement
     */
    public Object copy()
        {
        // The copy is built as X435 rather than through the superclass, so it keeps this runtime
        // type; copyInto then receives it to fill in the state.
        Object theCopy = new X435();
        this.copyInto(theCopy);
        return theCopy;
        }

    /**
     * Tells whether this agreement will be checked for default routing on the MessageAgent when no friendly name is
     * provided, if there are more than one enabled integrated agreements for the type of the message (X400, EDIINT
     * or X435).
     * 
     * @return True if the conditions are right for the agreement to be defaulted to. This is always the case.
     */
    public boolean isDefaultRouted()
        {
        return true;
        }

      /**
       * Offset for all field-index arithmetic below. It is set before the static block runs
       * because static initializers execute in textual order.
       */
      private static int pcInheritedFieldCount = X400.pcGetManagedFieldCount();
      private static java.lang.String[] pcFieldNames;
        private static java.lang.Class[] pcFieldTypes;
        private static byte[] pcFieldFlags;
        static java.lang.Class x400Class;
        /**
         * The superclass is looked up once and cached in x400Class, and PCRegistry.register
         * receives it.
         */
        private static java.lang.Class pcPCSuperclass = ((x400Class != null) ? x400Class : (x400Class = classForName("com.elronor.collaboration.X400")));
        static java.lang.Class x435Class;
        protected transient boolean pcVersionInit;

       static {
              pcFieldNames = new String [] {

              };
              pcFieldTypes = new Class [] {

              };
              pcFieldFlags = new byte [] {

              };
              // Registers empty name, type and flag arrays, because X435 adds no managed fields. A
              // fresh X435 instance is passed along with the class, its superclass and the alias.
              PCRegistry.register(
                      x435Class != null ? x435Class : (x435Class = classForName("com.elronor.collaboration.X435")),
                      pcFieldNames,
                      pcFieldTypes,
                      pcFieldFlags,
                      pcPCSuperclass,
                      "X435",
                      new com.elronor.collaboration.X435());
       }

       public int pcGetEnhancementContractVersion()
              {
              return 2;
              }

       /**
        * Turns the checked ClassNotFoundException into NoClassDefFoundError, an Error, so the
        * lookup can run inside static field initializers and the static block.
        */
       static Class classForName(String name) {
            try {
                  return Class.forName(name);
                 } catch (ClassNotFoundException e) {
                  throw new NoClassDefFoundError(e.getMessage());
                 }
             }

       protected void pcClearFields()
              {
              super.pcClearFields();
              }

       /**
        * Clears fields only when asked, then attaches the given state manager, then copies key
        * fields from oid. The keys are copied last, so the clear step cannot wipe them.
        */
       public org.apache.openjpa.enhance.PersistenceCapable pcNewInstance(org.apache.openjpa.enhance.StateManager sm, java.lang.Object oid, boolean clear)
              {
              com.elronor.collaboration.X435 result = new com.elronor.collaboration.X435();
              if (clear)
             {
             result.pcClearFields();
             }

       result.pcStateManager = sm;
              result.pcCopyKeyFieldsFromObjectId(oid);
              return result;
              }

       /**
        * Same as the overload above, but no object id is applied, so key fields keep their
        * defaults or cleared values.
        */
       public org.apache.openjpa.enhance.PersistenceCapable pcNewInstance(org.apache.openjpa.enhance.StateManager sm, boolean clear)
              {
              com.elronor.collaboration.X435 result = new com.elronor.collaboration.X435();
              if (clear)
             {
             result.pcClearFields();
             }

       result.pcStateManager = sm;
              return result;
              }

       protected static int pcGetManagedFieldCount()
              {
              // Adds zero for this class. A further subclass would read this total as its own
              // inherited offset.
              return 0 + com.elronor.collaboration.X400.pcGetManagedFieldCount();
              }

       public void pcReplaceField(int fieldIndex)
              {
              // Example: if X400 manages n fields, index n-1 gives i = -1 and is delegated, while
              // index n gives i = 0 and throws, since no local field exists.
              int i = fieldIndex - pcInheritedFieldCount;
              if (i < 0)
             {
             super.pcReplaceField(fieldIndex);
             return;
             }
              throw new java.lang.IllegalArgumentException();
              }

       public void pcReplaceFields(int[] fields)
              {
              // Indices are handled one at a time in array order; an empty array does nothing.
              for (int i = 0; i < fields.length; i++)
             {
             pcReplaceField(fields[i]);
             }
              }

       public void pcProvideField(int fieldIndex)
              {
              // Uses the same offset rule as pcReplaceField: only inherited indices are valid.
              int i = fieldIndex - pcInheritedFieldCount;
              if (i < 0)
             {
             super.pcProvideField(fieldIndex);
             return;
             }
              throw new java.lang.IllegalArgumentException();
              }

       public void pcProvideFields(int[] fields)
              {
              for (int i = 0; i < fields.length; i++)
             {
             pcProvideField(fields[i]);
             }
              }

       protected void pcCopyField(com.elronor.collaboration.X435 state, int fieldIndex)
              {
              // The source state is typed as X435, but only inherited indices reach the
              // superclass; all other indices throw.
              int i = fieldIndex - pcInheritedFieldCount;
              if (i < 0)
             {
             super.pcCopyField(state,fieldIndex);
             return;
             }
              throw new java.lang.IllegalArgumentException();
              }

       public void pcCopyFields(java.lang.Object fromObject, int[] fields)
              {
              com.elronor.collaboration.X435 state = (com.elronor.collaboration.X435)fromObject;
              // Both instances must share one state manager. Two null managers pass this check but
              // then fail the null check below with IllegalStateException instead.
              if (state.pcStateManager != this.pcStateManager)
             {
             throw new java.lang.IllegalArgumentException();
             }


       if (pcStateManager == null)
             {
             throw new java.lang.IllegalStateException();
             }

       for (int i = 0; i < fields.length; i++)
             {
             pcCopyField(state, fields[i]);
             }
              }

       public void readExternal(ObjectInput in)
             throws IOException, java.lang.ClassNotFoundException
              {
              // Unmanaged data is read first because writeExternal writes it first.
              pcReadUnmanaged(in);

       pcSetDetachedState(in.readObject());
              // With no state manager, writeExternal writes null here, so the instance comes back
              // unattached.
              pcReplaceStateManager((org.apache.openjpa.enhance.StateManager)in.readObject());
              className = (java.lang.String)in.readObject();
              enabled = in.readBoolean();
              exchangePoint = (com.elronor.collaboration.transport.ExchangePoint)in.readObject();
              id = (java.lang.String)in.readObject();
              integration = in.readBoolean();
              integrationDeliveries = (java.util.List)in.readObject();
              if (pcStateManager != null)
             {
             // 5 is the position of integrationDeliveries in the read order (className 0 through
             // integrationDeliveries 5). The manager is told about the collection as soon as it is
             // read.
             pcStateManager.proxyDetachedDeserialized(5);
             }

       jpaId = in.readLong();
              jpaVersion = in.readInt();
              messageSecurity = (com.elronor.collaboration.MessageSecurity)in.readObject();
              metadataNames = (java.util.Set)in.readObject();
              if (pcStateManager != null)
             {
             // 9 is the position of metadataNames: jpaId 6, jpaVersion 7, messageSecurity 8.
             pcStateManager.proxyDetachedDeserialized(9);
             }

       name = (java.lang.String)in.readObject();
              party = (com.elronor.collaboration.Party)in.readObject();
              reliableMessaging = (com.elronor.collaboration.ReliableMessaging)in.readObject();
              type = (java.lang.String)in.readObject();
              version = (java.lang.String)in.readObject();
              deliveryNoticeType = (com.elronor.collaboration.ReceiptType)in.readObject();
              if (pcStateManager != null)
             {
             // 15 is the position of deliveryNoticeType, counting name 10 through version 14.
             pcStateManager.proxyDetachedDeserialized(15);
             }

       isReceiptRequested = in.readBoolean();
              receiptNoticeType = (com.elronor.collaboration.ReceiptType)in.readObject();
              if (pcStateManager != null)
             {
             // 17 is the position of receiptNoticeType, after isReceiptRequested at 16.
             pcStateManager.proxyDetachedDeserialized(17);
             }

       // Last value, matching the final write in writeExternal; any reordering on either side
       // breaks the stream.
       subsystemTimeoutMinutes = in.readInt();
              }

       protected void pcReadUnmanaged(ObjectInput in)
             throws IOException, java.lang.ClassNotFoundException
              {
              // X435 adds no unmanaged data of its own and only passes through to X400.
              super.pcReadUnmanaged(in);

       }

       public void writeExternal(ObjectOutput out)
             throws IOException
              {
              pcWriteUnmanaged(out);
              if (pcStateManager != null)
             {
             // When the state manager reports that it wrote the detached form, the method stops
             // and the field list below is not written.
             if  (pcStateManager.writeDetached(out))
                 {
                 return;
                 }
             }
              else
             {
             // Detached state and a null state manager fill the two slots that readExternal reads
             // before the fields.
             out.writeObject(pcGetDetachedState());
             out.writeObject(null);
             }


       // Each field is written with writeObject, writeBoolean, writeLong or writeInt to match the
       // type that readExternal reads at that position.
       out.writeObject(className);
              out.writeBoolean(enabled);
              out.writeObject(exchangePoint);
              out.writeObject(id);
              out.writeBoolean(integration);
              out.writeObject(integrationDeliveries);
              out.writeLong(jpaId);
              out.writeInt(jpaVersion);
              out.writeObject(messageSecurity);
              out.writeObject(metadataNames);
              out.writeObject(name);
              out.writeObject(party);
              out.writeObject(reliableMessaging);
              out.writeObject(type);
              out.writeObject(version);
              out.writeObject(deliveryNoticeType);
              out.writeBoolean(isReceiptRequested);
              out.writeObject(receiptNoticeType);
              out.writeInt(subsystemTimeoutMinutes);
              }

       protected void pcWriteUnmanaged(ObjectOutput out)
             throws IOException
              {
              // Unmanaged output delegates entirely to X400, mirroring pcReadUnmanaged.
              super.pcWriteUnmanaged(out);

                  }
    }
