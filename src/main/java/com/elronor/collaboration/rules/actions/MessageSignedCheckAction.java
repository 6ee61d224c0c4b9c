package com.elronor.collaboration.rules.actions;

import com.elronor.collaboration.Message;
import com.elronor.collaboration.UnpackagedMessageState;
import com.elronor.collaboration.rules.MessageContext;
import com.elronor.events2.event.EventType;
import com.elronor.events2.event.ExtendedEventContent;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Set;

import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;

/**
 * MessageSignedCheckAction.java - Rule Action for Message Signed Check.
 * 
 * This is a rule or routing config action to check the unpackaged incoming 
 * or request message to see if it is signed or has a signature.
 * The unpackaged message is passed in to the class and this signature check
 * will not fail if the signature is not valid. This is more like a
 * hasSignature check.
 * 
 * The main attributes of the class include:
 * - enableCheck : boolean - flag to enable the check or not
 * 
 * The program flow in doAction is as follows:
 * - perform the check if enabled
 * - check to see if message is signed if the enableCheck is true
 * - if enableCheck is false or the check passes, the message is passed along
 * - if the enableCheck is true and the check fails, the message is rejected.
 */

@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public class MessageSignedCheckAction extends MessageSecurityCheckAction implements PersistenceCapable, Externalizable {

   /**
    * Constructor
    */
    public MessageSignedCheckAction(boolean enableCheck) {
       this.enableCheck = enableCheck;
   }


   /**
    * Checks whether or not the Message has a signature. This does not validate
    * the signature just confirms the message is signed.
    */
   protected MessageContext[] doAction(MessageContext context)
         throws ActionException {
      Message message = context.getMessage();

      // When the check is off for this message, it passes unchanged. Only an enabled check with a
      // missing signature rejects it.
      if (shouldPerformCheck(message)) {
         if (!checkSigning(message)) {
            // Rejection is recorded on the message rather than thrown, so the context is still
            // returned below.
            message.reject(EventType.Messaging_Message_ValidationFailure_NotSigned,
                  new ExtendedEventContent("Error", "Message Id: " + 
                        message.getCoreId() + " from " + getPartyName(message) 
                        + " was not signed."));
         }
      }

      // Exactly one context is returned, whether or not the message was rejected.
      return new MessageContext[]{context};
   }

   /**
    * Checks signing based on the isSigned attribute of the
    * UnpackagedMessageState.
    * 
    * This looks at the message and determines the Unpackaged Message State to
    * perform the check against. If it is a receipt use the receipt state, else
    * the request state.
    * 
    * @param message
    * @return boolean
    */
   private boolean checkSigning(Message message) {
      // Starts as passed, so a message for which the security check does not apply is never
      // rejected here.
      boolean signingCheckPassed = true;
      UnpackagedMessageState state;

      // Receipts are checked against the "UnpackagedReceipt" state and all other messages against
      // "UnpackagedRequest".
      if (message.isReceipt()) {
         state = ((UnpackagedMessageState) message
               .getState("UnpackagedReceipt"));
      } else {
         state = ((UnpackagedMessageState) message
               .getState("UnpackagedRequest"));
      }

      // isSigned() is read only when the security check applies. It reports whether a signature is
      // present, not whether it is valid.
      if (shouldPerformSecurityCheck(message, state) ) {
         signingCheckPassed = state.isSigned();
      }

      return signingCheckPassed;
   }

   /**
    * Returns a copy of this action.
    * 
    * @return Object
    */
   public Object copy() {
      // Reads enableCheck through the persistence accessor so an attached instance yields its
      // loaded value. copyInto then copies the remaining configuration.
      Object theCopy = new MessageSignedCheckAction(pcGetenableCheck(this));
      copyInto(theCopy);
      return theCopy;
   }

   /**
    * Determines whether the Message should be checked by this Policy. When the
    * message has no sender party id, only the enableCheck flag decides.
    * 
    * @param message
    * @return boolean
    */
   public boolean shouldPerformCheckSigning(Message message) {
      // With no sender party id, only the enableCheck flag decides. Otherwise the inherited
      // shouldPerformCheck rules apply.
      if (message.getSenderPartyId() == null) {
         return isEnableCheck();
      } else {
         return this.shouldPerformCheck(message);
      }
   }

    /**
     * The no-argument constructor is required by the PCRegistry registration and by both
     * pcNewInstance methods.
     */
    public MessageSignedCheckAction() {}

    @Override
    protected void pcClearFields() {
        super.pcClearFields();
    }

    @Override
    public int pcGetEnhancementContractVersion() {
        return 2;
    }

    private static String[] pcFieldNames = new String[0];
    private static Class[] pcFieldTypes = new Class[0];
    private static byte[] pcFieldFlags = new byte[0];
    protected transient boolean pcVersionInit;
    /**
     * This class adds no managed fields, so every valid field index is below this inherited count.
     */
    private static int pcInheritedFieldCount = MessageCheckAction.pcGetManagedFieldCount();
    private static Class pcPCSuperclass;
    static Class messageCheckActionClass;
    static Class messageSignedCheckActionClass;

    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch(ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    static {
        // Registers the class with OpenJPA along with a prototype instance. The field arrays are
        // empty because there are no own fields.
        pcPCSuperclass = messageCheckActionClass == null ? (messageCheckActionClass = loadClass("com.elronor.collaboration.rules.actions.MessageCheckAction")) : messageCheckActionClass;
        PCRegistry.register(messageSignedCheckActionClass == null ? (messageSignedCheckActionClass = loadClass("com.elronor.collaboration.rules.actions.MessageSignedCheckAction")) : messageSignedCheckActionClass, pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "MessageSignedCheckAction", new MessageSignedCheckAction());
    }

    @Override
    public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear) {
        MessageSignedCheckAction result = new MessageSignedCheckAction();
        if(clear)
            result.pcClearFields();
        result.pcStateManager = sm;
        result.pcCopyKeyFieldsFromObjectId(oid);
        return result;
    }

    @Override
    public PersistenceCapable pcNewInstance(StateManager sm, boolean clear) {
        MessageSignedCheckAction result = new MessageSignedCheckAction();
        if(clear)
            result.pcClearFields();
        result.pcStateManager = sm;
        return result;
    }

    protected static int pcGetManagedFieldCount() {
        return 0 + MessageCheckAction.pcGetManagedFieldCount();
    }

    @Override
    public void pcReplaceField(int i) {
        // Turns the absolute index into one relative to this class. Negative values go to the
        // superclass. With an inherited count of 8, index 3 is delegated and index 8 throws.
        int j = i -= pcInheritedFieldCount;
        if(j < 0)
            super.pcReplaceField(i + pcInheritedFieldCount);
        else
            throw new IllegalArgumentException();
    }

    @Override
    public void pcReplaceFields(int fields[]) {
        for(int i = 0; i < fields.length; i++)
            pcReplaceField(fields[i]);

    }

    @Override
    public void pcProvideField(int i) {
        int j = i -= pcInheritedFieldCount;
        if(j < 0)
            super.pcProvideField(i + pcInheritedFieldCount);
        else
            throw new IllegalArgumentException();
    }

    @Override
    public void pcProvideFields(int fields[]) {
        for(int i = 0; i < fields.length; i++)
            pcProvideField(fields[i]);

    }

    protected void pcCopyField(MessageSignedCheckAction _pcObj, int i) {
        int j = i -= pcInheritedFieldCount;
        if(j < 0)
            super.pcCopyField(_pcObj, i + pcInheritedFieldCount);
        else
            throw new IllegalArgumentException();
    }

    @Override
    public void pcCopyFields(Object other, int fieldIndices[]) {
        MessageSignedCheckAction _pcObj = (MessageSignedCheckAction)other;
        // Both instances must share the same state manager, and it must not be null.
        if(_pcObj.pcStateManager != pcStateManager)
            throw new IllegalArgumentException();
        if(pcStateManager == null)
            throw new IllegalStateException();
        for(int i = 0; i < fieldIndices.length; i++)
            pcCopyField(_pcObj, fieldIndices[i]);

    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // Must read in exactly the order writeExternal writes: unmanaged data, detached state,
        // state manager, id, version, timestamp, enableCheck, then the four sets.
        pcReadUnmanaged(in);
        pcSetDetachedState(in.readObject());
        pcReplaceStateManager((StateManager)in.readObject());
        jpaId = in.readLong();
        jpaVersion = in.readInt();
        updateTimestamp = in.readLong();
        enableCheck = in.readBoolean();
        exceptionCategories = (Set)in.readObject();
        // Indices 4 to 7 identify the four set fields. They are re-proxied only when a state
        // manager was restored.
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
    }

    @Override
    protected void pcReadUnmanaged(ObjectInput in) throws IOException, ClassNotFoundException {
        super.pcReadUnmanaged(in);
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        pcWriteUnmanaged(out);
        if(pcStateManager != null) {
            // When the state manager writes the detached form itself, nothing else is written.
            if(pcStateManager.writeDetached(out))
                return;
        } else {
            out.writeObject(pcGetDetachedState());
            // Writes a null state manager so the second readObject in readExternal stays aligned.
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
    }

    @Override
    protected void pcWriteUnmanaged(ObjectOutput out) throws IOException {
        super.pcWriteUnmanaged(out);
    }

}
