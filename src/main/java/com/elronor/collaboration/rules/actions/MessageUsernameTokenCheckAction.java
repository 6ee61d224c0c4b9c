/*
 * Holds two persisted configuration strings, a metadata name and value, that decide whether a
 * username token is treated as digest, while doAction passes every message along unchanged.
 * acceptParameters fills the pair from a map, isUsernameTokenDigest reads them, and copy or
 * copyInto clone them with the inherited settings. Every field read or write goes through the
 * static pcGet/pcSet accessors, so a StateManager, when one is attached, sees each access and
 * change. Field indexes are local positions offset by pcInheritedFieldCount, and Externalizable
 * streaming writes and reads the fields in one fixed order.
 */
package com.elronor.collaboration.rules.actions;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.rules.MessageContext;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Map;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

import org.apache.log4j.Logger;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;

/**
 * This class is used as a rule action for username token authentication
 * headers. It carries the configuration telling whether the username token
 * is digest; the action itself passes the message along unchanged.
 */
@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public class MessageUsernameTokenCheckAction extends
   MessageSecurityCheckAction implements PersistenceCapable, Externalizable {

   private static final Logger  logger = Logger
   .getLogger(MessageUsernameTokenCheckAction.class);

   /**
    * Configured metadata name. This is used to determine 
    * if the username token is digest.
    */
   @Column(name = "MetadataName")
   private String metadataName = null;

   /**
    * Configured metadata value. This is used to determine 
    * if the username token is digest.
    */
   @Column(name = "MetadataValue")
   private String metadataValue = null;

   /**
    * Constructor
    */
   public MessageUsernameTokenCheckAction(boolean enableCheck) {
      // enableCheck is an inherited field; the other settings keep their defaults until copyInto
      // or acceptParameters sets them.
      this.enableCheck = enableCheck;
   }

   /**
    * Passes the message context along without further checks.
    */
   protected MessageContext[] doAction(MessageContext context)
   throws ActionException {
      // No inspection or rejection happens here, so the returned array always holds just the
      // incoming context.
      return new MessageContext[]{context};
   }

   /**
    * Copies the metadata pair first, then lets the superclass copy inherited settings. A null
    * target is ignored, and a target of another class fails the cast with ClassCastException.
    */
   public void copyInto(Object copy) {
      if (copy == null) {
         return;
      }
      MessageUsernameTokenCheckAction copyTemp = (MessageUsernameTokenCheckAction) copy;
      pcSetmetadataName(copyTemp, pcGetmetadataName(this));
      pcSetmetadataValue(copyTemp, pcGetmetadataValue(this));
      super.copyInto(copy);
   }

   public Object copy() {
      // The constructor carries enableCheck, and copyInto then fills the remaining fields.
      Object theCopy = new MessageUsernameTokenCheckAction(pcGetenableCheck(this));
      copyInto(theCopy);
      return theCopy;
   }

   /**
    * Determines whether or not the Message should be checked by the
    * Policy.
    * 
    * @param message
    * @return boolean
    */
   public boolean shouldPerformCheckUsernameToken(Message message) {
      // With no sender party id, only the enableCheck flag decides; otherwise the inherited
      // shouldPerformCheck rules apply.
      if (message.getSenderPartyId() == null) {
         return isEnableCheck();
      } else {
         return this.shouldPerformCheck(message);
      }
   }

   public boolean acceptParameters(Map<String, Object> parameters) {

      // A null map leaves both fields untouched and reports failure.
      if (parameters == null) return false;

      // Both fields are always overwritten; an absent key stores null, and a non-String value
      // throws ClassCastException.
      pcSetmetadataName(this, (String) parameters.get("metadataName"));
      pcSetmetadataValue(this, (String) parameters.get("metadataValue"));

      // Success depends only on the name; the value may be null. For a map holding just
      // metadataValue = "true", the name becomes null and the result is false.
      return !StringUtil.isNullEmptyOrBlank(pcGetmetadataName(this));
   }

   public boolean isUsernameTokenDigest() {
      // Both comparisons are exact and case-sensitive, and null-safe because the literals are the
      // receivers. A name of "usernameTokenDigest" with value "TRUE" gives false.
      return ("usernameTokenDigest".equals(pcGetmetadataName(this)) && "true".equals(pcGetmetadataValue(this)));
   }

    public MessageUsernameTokenCheckAction() {}

    @Override
    protected void pcClearFields() {
        super.pcClearFields();
        // Resets this class's own fields after the superclass clears the inherited ones.
        metadataName = null;
        metadataValue = null;
    }

    @Override
    public int pcGetEnhancementContractVersion() {
        return 2;
    }

    /**
     * Class references are cached in these fields and filled lazily by loadClass on first use.
     */
    static Class messageCheckActionClass;
    static Class stringClass;
    static Class messageUsernameTokenCheckActionClass;
    /**
     * Array order sets the local indexes: metadataName is 0 and metadataValue is 1, matching the
     * switch cases and the pcFieldTypes entries.
     */
    private static String[] pcFieldNames = {
        "metadataName", "metadataValue"
    };
    private static Class[] pcFieldTypes = {
        stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass, stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass
    };
    private static byte[] pcFieldFlags = {
        26, 26
    };
    protected transient boolean pcVersionInit;
    /**
     * Offset between local and absolute field indexes. If it were 8, metadataValue would have
     * absolute index 9.
     */
    private static int pcInheritedFieldCount = MessageCheckAction.pcGetManagedFieldCount();
    private static Class pcPCSuperclass;

    static Class loadClass(String className)
    {
        try {
            return Class.forName(className);
        }
        catch(ClassNotFoundException e) {
            // A missing class becomes an error, so class initialization fails instead of
            // continuing with a null reference.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    static {
        pcPCSuperclass = messageCheckActionClass == null ? (messageCheckActionClass = loadClass("com.elronor.collaboration.rules.actions.MessageCheckAction")) : messageCheckActionClass;
        // Registers the class with its field names, types, flags, persistent superclass, alias and
        // a prototype built by the no-argument constructor.
        PCRegistry.register(messageUsernameTokenCheckActionClass == null ? (messageUsernameTokenCheckActionClass = loadClass("com.elronor.collaboration.rules.actions.MessageUsernameTokenCheckAction")) : messageUsernameTokenCheckActionClass, pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "MessageUsernameTokenCheckAction", new MessageUsernameTokenCheckAction());
    }

    @Override
    public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear)
    {
        MessageUsernameTokenCheckAction result = new MessageUsernameTokenCheckAction();
        // With clear set, the fresh instance starts with null metadata before the state manager
        // and key fields are applied.
        if(clear)
            result.pcClearFields();
        result.pcStateManager = sm;
        result.pcCopyKeyFieldsFromObjectId(oid);
        return result;
    }

    @Override
    public PersistenceCapable pcNewInstance(StateManager sm, boolean clear)
    {
        MessageUsernameTokenCheckAction result = new MessageUsernameTokenCheckAction();
        if(clear)
            result.pcClearFields();
        result.pcStateManager = sm;
        return result;
    }

    protected static int pcGetManagedFieldCount()
    {
        // Two own managed fields, metadataName and metadataValue, are added to the inherited
        // count.
        return 2 + MessageCheckAction.pcGetManagedFieldCount();
    }

    @Override
    public void pcReplaceField(int i)
    {
        // i is shifted to a local index; a negative result belongs to a superclass, so the
        // absolute index is restored before delegating.
        int j = i -= pcInheritedFieldCount;
        if(j < 0)
            super.pcReplaceField(i + pcInheritedFieldCount);
        else
            switch(j)
            {
            case 0:
                // The state manager supplies the new value for the absolute index.
                metadataName = pcStateManager.replaceStringField(this, i + pcInheritedFieldCount);
                break;

            case 1:
                metadataValue = pcStateManager.replaceStringField(this, i + pcInheritedFieldCount);
                break;

            default:
                throw new IllegalArgumentException();
            }
    }

    @Override
    public void pcReplaceFields(int fields[])
    {
        for(int i = 0; i < fields.length; i++)
            pcReplaceField(fields[i]);

    }

    @Override
    public void pcProvideField(int i)
    {
        int j = i -= pcInheritedFieldCount;
        if(j < 0)
            super.pcProvideField(i + pcInheritedFieldCount);
        else
            switch(j)
            {
            case 0:
                // Hands the current value to the state manager under its absolute index.
                pcStateManager.providedStringField(this, i + pcInheritedFieldCount, metadataName);
                break;

            case 1:
                pcStateManager.providedStringField(this, i + pcInheritedFieldCount, metadataValue);
                break;

            default:
                throw new IllegalArgumentException();
            }
    }

    @Override
    public void pcProvideFields(int fields[])
    {
        for(int i = 0; i < fields.length; i++)
            pcProvideField(fields[i]);

    }

    /**
     * Copies straight from the other instance's field, skipping the state manager; out-of-range
     * local indexes throw IllegalArgumentException.
     */
    protected void pcCopyField(MessageUsernameTokenCheckAction _pcObj, int i)
    {
        int j = i -= pcInheritedFieldCount;
        if(j < 0)
            super.pcCopyField(_pcObj, i + pcInheritedFieldCount);
        else
            switch(j)
            {
            default:
                throw new IllegalArgumentException();

            case 0:
                metadataName = _pcObj.metadataName;
                break;

            case 1:
                metadataValue = _pcObj.metadataValue;
                break;
            }
    }

    @Override
    public void pcCopyFields(Object other, int fieldIndices[])
    {
        MessageUsernameTokenCheckAction _pcObj = (MessageUsernameTokenCheckAction)other;
        // Both instances must share the same, non-null state manager before any field is copied.
        if(_pcObj.pcStateManager != pcStateManager)
            throw new IllegalArgumentException();
        if(pcStateManager == null)
            throw new IllegalStateException();
        for(int i = 0; i < fieldIndices.length; i++)
            pcCopyField(_pcObj, fieldIndices[i]);

    }

    private static final String pcGetmetadataName(MessageUsernameTokenCheckAction _pcInstance)
    {
        // Without a state manager the field is read directly; otherwise accessingField is called
        // first so the manager can load the value.
        if(_pcInstance.pcStateManager == null)
            return _pcInstance.metadataName;
        int i = 0 + pcInheritedFieldCount;
        _pcInstance.pcStateManager.accessingField(i);
        return _pcInstance.metadataName;
    }

    private static final void pcSetmetadataName(MessageUsernameTokenCheckAction _pcInstance, String val)
    {
        if(_pcInstance.pcStateManager == null)
        {
            _pcInstance.metadataName = val;
            return;
        } else
        {
            // Passes both the old and the new value so the state manager can record the change
            // rather than writing the field directly.
            _pcInstance.pcStateManager.settingStringField(_pcInstance, 0 + pcInheritedFieldCount, _pcInstance.metadataName, val, 0);
            return;
        }
    }

    private static final String pcGetmetadataValue(MessageUsernameTokenCheckAction _pcInstance)
    {
        if(_pcInstance.pcStateManager == null)
            return _pcInstance.metadataValue;
        int i = 1 + pcInheritedFieldCount;
        _pcInstance.pcStateManager.accessingField(i);
        return _pcInstance.metadataValue;
    }

    private static final void pcSetmetadataValue(MessageUsernameTokenCheckAction _pcInstance, String val)
    {
        if(_pcInstance.pcStateManager == null)
        {
            _pcInstance.metadataValue = val;
            return;
        } else
        {
            _pcInstance.pcStateManager.settingStringField(_pcInstance, 1 + pcInheritedFieldCount, _pcInstance.metadataValue, val, 0);
            return;
        }
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
    {
        // Reads must follow exactly the order writeExternal used, or every later value lands in
        // the wrong field.
        pcReadUnmanaged(in);
        pcSetDetachedState(in.readObject());
        pcReplaceStateManager((StateManager)in.readObject());
        jpaId = in.readLong();
        jpaVersion = in.readInt();
        updateTimestamp = in.readLong();
        enableCheck = in.readBoolean();
        exceptionCategories = (Set)in.readObject();
        // After each set is read, an attached state manager is told about that field.
        if(pcStateManager != null)
            pcStateManager.proxyDetachedDeserialized(4);
        exceptionExchangePoints = (Set)in.readObject();
        if(pcStateManager != null)
            pcStateManager.proxyDetachedDeserialized(5);
        exceptionParties = (Set)in.readObject();
        if(pcStateManager != null)
            pcStateManager.proxyDetachedDeserialized(6);
        exceptionWSExchangePoints = (Set)in.readObject();
        if(pcStateManager != null)
            pcStateManager.proxyDetachedDeserialized(7);
        // The metadata pair comes last, matching the two final writes in writeExternal.
        metadataName = (String)in.readObject();
        metadataValue = (String)in.readObject();
    }

    @Override
    protected void pcReadUnmanaged(ObjectInput in) throws IOException, ClassNotFoundException
    {
        super.pcReadUnmanaged(in);
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException
    {
        pcWriteUnmanaged(out);
        // When writeDetached returns true, the attached state manager has written the stream
        // itself and the explicit field writes are skipped.
        if(pcStateManager != null) {
            if(pcStateManager.writeDetached(out))
                return;
        } else
        {
            out.writeObject(pcGetDetachedState());
            // Without a state manager, the detached state and a null state-manager placeholder are
            // written so readExternal finds both objects in place.
            out.writeObject(null);
        }
        out.writeLong(jpaId);
        out.writeInt(jpaVersion);
        out.writeLong(updateTimestamp);
        out.writeBoolean(enableCheck);
        out.writeObject(exceptionCategories);
        out.writeObject(exceptionExchangePoints);
        out.writeObject(exceptionParties);
        out.writeObject(exceptionWSExchangePoints);
        out.writeObject(metadataName);
        out.writeObject(metadataValue);
    }

    @Override
    protected void pcWriteUnmanaged(ObjectOutput out) throws IOException
    {
        super.pcWriteUnmanaged(out);
    }
}
