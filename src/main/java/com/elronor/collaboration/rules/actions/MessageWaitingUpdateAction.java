/*
 * Moves a message into a waiting-for-update state when its rule action runs. When the message
 * content is a metadata document, it also moves each child held by the message's "Parent" state.
 * doAction does this work, while copy, the static registration and the pc methods let OpenJPA
 * manage and serialize the action. The action stores no fields beyond those inherited from Action,
 * so every managed field index belongs to Action and any index past them is rejected.
 */
package com.elronor.collaboration.rules.actions;

import com.elronor.collaboration.Message;
import com.elronor.collaboration.MessageWaitingUpdateState;
import com.elronor.collaboration.ParentMessageState;
import com.elronor.collaboration.genericdocument.GenericMetadataDocumentRecognizer;
import com.elronor.collaboration.rules.MessageContext;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

import org.apache.log4j.Logger;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;

/**
 * Action which moves the message (and, for metadata documents, its children) to the MessageWaitingUpdateState
 */

@SuppressWarnings("unused")
@Entity
@Inheritance(strategy  =  InheritanceType.SINGLE_TABLE)
public class MessageWaitingUpdateAction extends Action implements PersistenceCapable, Externalizable {

	/**
	 * Runs the transition on the context's message and returns an empty array instead of passing
	 * the context on.
	 */
	protected MessageContext[] doAction(MessageContext aMessageContext) throws ActionException {

	    Message theMessage = aMessageContext.getMessage();

        // Debug logging is guarded by isDebugEnabled, so the concatenated strings are only built
        // when debug output is on.
        if (logger.isDebugEnabled()) {
            logger.debug("Attempting to transition the message with coreId " + theMessage.getCoreId() + "to the MessageWaitingUpdateState.");
        }

	    // The parent moves first; its children are looked up and moved only for the two content
	    // types checked below.
	    theMessage.transitionState(new MessageWaitingUpdateState());
        
        // A null mime type skips the children. A fresh recognizer is built on each call just to
        // read its mime type, and the message matches when its type equals that value or the
        // literal xml/mmd-ebxml.
        if(theMessage.getContentMimeType()!=null && 
        		(theMessage.getContentMimeType().equals(new GenericMetadataDocumentRecognizer().getMimeType()) || theMessage.getContentMimeType().equals("xml/mmd-ebxml")))
        {
        	// The cast requires the state stored under "Parent" to be a ParentMessageState, and
        	// each child gets its own new state object.
        	ParentMessageState pms  =  (ParentMessageState) theMessage.getState("Parent");
        	List<Message> children  =  pms.getChildren();
        	for (Message child : children)
        	{
        		child.transitionState(new MessageWaitingUpdateState());                
        	}
        }
	    
        if (logger.isDebugEnabled()) {
            logger.debug("Transitioned the message with coreId " + theMessage.getCoreId() + "to the MessageWaitingUpdateState.");
        }

        // An empty array means this action hands no message context back.
        return new MessageContext[0];
	}

	private static final Logger logger  =  Logger.getLogger("com.elronor.collaboration.rules.actions.MessageWaitingUpdateAction");

	/**
	 * The class adds no fields, so the copy is a fresh instance filled by the inherited copyInto.
	 */
	public Object copy() {
		MessageWaitingUpdateAction theCopy  =  new MessageWaitingUpdateAction();
		copyInto(theCopy);
		return theCopy;
	}
public int pcGetEnhancementContractVersion () {
    return 2;
  }

  /**
   * Turns a ClassNotFoundException into the unchecked NoClassDefFoundError so the static field
   * initializers below can call it.
   */
  static Class loadClass (String className) {
    try {
      return Class.forName(className);
    }
    catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  protected void pcClearFields () {
    super.pcClearFields();
  }

  /**
   * Builds a blank instance for OpenJPA bound to the given state manager. clearFields resets the
   * fields to their defaults, and the key fields are taken from the object id.
   */
  public PersistenceCapable pcNewInstance (StateManager stateManager, Object oid, boolean clearFields) {
    MessageWaitingUpdateAction instance = new MessageWaitingUpdateAction();
    if (clearFields) instance.pcClearFields();
    instance.pcStateManager = stateManager;
    instance.pcCopyKeyFieldsFromObjectId(oid);
    return instance;
  }

  public PersistenceCapable pcNewInstance (StateManager stateManager, boolean clearFields) {
    MessageWaitingUpdateAction instance = new MessageWaitingUpdateAction();
    if (clearFields) instance.pcClearFields();
    instance.pcStateManager = stateManager;
    return instance;
  }

  /**
   * This is the count of managed fields owned by Action. Lower indices are delegated to the
   * superclass, and since this class adds none, any index at or above it is rejected.
   */
  private static int pcInheritedFieldCount  =  Action.pcGetManagedFieldCount();
  /**
   * Empty because the class declares no persistent fields of its own; it stays parallel with
   * pcFieldTypes and pcFieldFlags.
   */
  private static String[] pcFieldNames  =  new String[] {  };
  private static Class[] pcFieldTypes  =  new Class[] {  };
  protected transient boolean pcVersionInit;
  static Class actionClass;
  static Class messageWaitingUpdateActionClass;
  private static byte[] pcFieldFlags  =  new byte[] {  };
  /**
   * Resolves Action once and caches it in actionClass for the registration below.
   */
  private static Class pcPCSuperclass  =  actionClass != null
    ? actionClass
    : (actionClass  =  MessageWaitingUpdateAction.loadClass(
      "com.elronor.collaboration.rules.actions.Action"));

  // Registers the enhanced class metadata with OpenJPA.
  static {
    // Registers the class with its empty field metadata, its superclass, the alias
    // MessageWaitingUpdateAction and a prototype instance.
    PCRegistry.register(messageWaitingUpdateActionClass != null
      ? messageWaitingUpdateActionClass
      : (messageWaitingUpdateActionClass  =  MessageWaitingUpdateAction.loadClass(
        "com.elronor.collaboration.rules.actions.MessageWaitingUpdateAction")),
      pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "MessageWaitingUpdateAction",
      new MessageWaitingUpdateAction());
  }

  protected static int pcGetManagedFieldCount () { return 0 + Action.pcGetManagedFieldCount(); }

  /**
   * For example, with three inherited fields, index 3 gives relative 0, which has no case here and
   * throws IllegalArgumentException; indices 0 to 2 go to Action.
   */
  public void pcReplaceField (int fieldIndex) {
    int relativeIndex = fieldIndex - pcInheritedFieldCount;
    if (relativeIndex < 0) {
      super.pcReplaceField(fieldIndex);
      return;
    }
    switch (relativeIndex) {
    default:
      throw new IllegalArgumentException();
    }
  }

  public void pcReplaceFields (int[] fieldIndices) {
    for (int i = 0; i < fieldIndices.length; i++)
      pcReplaceField(fieldIndices[i]);
  }

  public void pcProvideField (int fieldIndex) {
    int relativeIndex = fieldIndex - pcInheritedFieldCount;
    if (relativeIndex < 0) {
      super.pcProvideField(fieldIndex);
      return;
    }
    switch (relativeIndex) {
    default:
      throw new IllegalArgumentException();
    }
  }

  public void pcProvideFields (int[] fieldIndices) {
    for (int i = 0; i < fieldIndices.length; i++)
      pcProvideField(fieldIndices[i]);
  }

  protected void pcCopyField (MessageWaitingUpdateAction source, int fieldIndex) {
    int relativeIndex = fieldIndex - pcInheritedFieldCount;
    if (relativeIndex < 0) {
      super.pcCopyField (source, fieldIndex);
      return;
    }
    switch (relativeIndex) {
    default:
      throw new IllegalArgumentException();
    }
  }

  /**
   * Both objects must share the same non-null state manager before any field is copied.
   */
  public void pcCopyFields (Object other, int[] fieldIndices) {
    MessageWaitingUpdateAction source = (MessageWaitingUpdateAction)other;
    if (source.pcStateManager != pcStateManager) throw new IllegalArgumentException();
    if (pcStateManager == null) throw new IllegalStateException();
    for (int i = 0; i < fieldIndices.length; i++)
      pcCopyField(source, fieldIndices[i]);
  }

  protected void pcReadUnmanaged (ObjectInput in) throws IOException, ClassNotFoundException {
    super.pcReadUnmanaged(in);
  }

  /**
   * Reads in exactly the order writeExternal writes: unmanaged data, detached state, state
   * manager, then id, version and update timestamp.
   */
  public void readExternal (ObjectInput in) throws IOException,
    ClassNotFoundException {
    pcReadUnmanaged(in);
    pcSetDetachedState(in.readObject());
    pcReplaceStateManager((StateManager)in.readObject());
    jpaId = in.readLong();
    jpaVersion = in.readInt();
    updateTimestamp = in.readLong();
  }

  protected void pcWriteUnmanaged (ObjectOutput out) throws IOException {
    super.pcWriteUnmanaged(out);
  }

  public void writeExternal (ObjectOutput out) throws IOException {
    pcWriteUnmanaged(out);
    // When a state manager exists and its writeDetached returns true, nothing more is written
    // here. With no state manager, the detached state and a null state manager are written so
    // readExternal can read them back.
    if (pcStateManager != null) { if (pcStateManager.writeDetached(out)) return; } else {
      out.writeObject(pcGetDetachedState());
      out.writeObject(null);
    }
    out.writeLong(jpaId);
    out.writeInt(jpaVersion);
    out.writeLong(updateTimestamp);
  }
}
