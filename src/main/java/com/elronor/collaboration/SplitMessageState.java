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
 * MessageState Subclass to keep track of a single split message.
 * If this message resides in a SplitMessageState, it does not have any content associated with it.
 */
@Entity
@DataCache(name = "messages")
@Inheritance(strategy =InheritanceType.SINGLE_TABLE)
public class SplitMessageState extends MessageState implements PersistenceCapable, Externalizable
{
  /**
   * TYPE is a final string containing "Split", the type name of this state.
   */
  public static final String TYPE = "Split";

  /**
   * Getter for the name that identifies the state.
   *
   * @return Returns the name that identifies the state, not the instance.
   */
  public String getName()
  {
    // Returns the state's type name, identical for every instance.
    return TYPE;
  }

  /**
   * Get this message handler's backup setting.
   *
   * @return <code>true</code>, if message handler should do backups.
   *         <code>false</code>, otherwise.
   */
  public boolean getDoBackup()
  {
    return getDoBackupInMessageHandler();
  }

  /**
   * Method that will be called when Message enters this state. Will
   * actually call reject if there is content in the message, because
   * a SplitMessageState instance should not have any content.
   */
  public void enter()
  {
    // The superclass entry logic runs before the content check.
    super.enter();

    // A split state holds no content, so a message carrying content is rejected and never stored.
    // Only content-free messages are stored.
    if (getMessage().getContent() != null)
    {
      getMessage().reject("Messages that have content cannot be in the SplitMessageState");
    }
    else
    {
      storeMessage();
    }
  }

  /**
   * Number of managed fields inherited from MessageState.
   */
  private static int pcInheritedFieldCount = MessageState.pcGetManagedFieldCount();

  /**
   * The field names of this class (for enhancement contract version 2) not including superclass managed fields.
   */
  private static String[] pcFieldNames = new String[0];

  /**
   * This class adds no managed fields; every index belongs to MessageState.
   */
  private static Class[] pcFieldTypes = new Class[0];

  private static byte[] pcFieldFlags = new byte[0];

  /**
   * The persistent superclass of this class.
   */
  private static Class pcPCSuperclass = ((SplitMessageState.messageStateClass != null) ? SplitMessageState.messageStateClass
      : (SplitMessageState.messageStateClass = SplitMessageState
          .loadClass("com.elronor.collaboration.MessageState")));

  /**
   * Initializes the PersistenceCapable interface. This method is fully managed by the Enhancer.
   */
  static
  {
    // Must run after pcPCSuperclass is initialized above, since static initializers execute in
    // textual order.
    PCRegistry.register((SplitMessageState.splitMessageStateClass != null) ? SplitMessageState.splitMessageStateClass
        : (SplitMessageState.splitMessageStateClass = SplitMessageState
            .loadClass("com.elronor.collaboration.SplitMessageState")),
        pcFieldNames,
        pcFieldTypes,
        pcFieldFlags,
        pcPCSuperclass,
        "SplitMessageState",
        new SplitMessageState());
  }

  protected transient boolean pcVersionInit;

  /**
   * Cached class references used by the enhancement code.
   */
  static Class messageStateClass;

  /**
   * Left without an initializer so a value cached during registration above is not reset when this
   * declaration is reached.
   */
  static Class splitMessageStateClass;

  /** {@inheritDoc} */
  public int pcGetEnhancementContractVersion()
  {
    return 2;
  }

  static Class loadClass(String name)
  {
    try
    {
      return Class.forName(name);
    }
    catch (ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  protected void pcClearFields()
  {
    super.pcClearFields();
  }

  public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear)
  {
    SplitMessageState result = new SplitMessageState();
    if (clear)
    {
      result.pcClearFields();
    }
    result.pcStateManager = sm;
    result.pcCopyKeyFieldsFromObjectId(oid);
    return result;
  }

  public PersistenceCapable pcNewInstance(StateManager sm, boolean clear)
  {
    SplitMessageState result = new SplitMessageState();
    if (clear)
    {
      result.pcClearFields();
    }
    result.pcStateManager = sm;
    return result;
  }

  protected static int pcGetManagedFieldCount()
  {
    // Zero own fields plus those inherited from MessageState.
    return 0 + MessageState.pcGetManagedFieldCount();
  }

  public void pcReplaceField(int fieldIndex)
  {
    // Indices below the inherited count go to MessageState. Any other index is invalid because
    // this class declares none.
    int i = fieldIndex - SplitMessageState.pcInheritedFieldCount;
    if (i < 0)
    {
      super.pcReplaceField(fieldIndex);
      return;
    }
    throw new IllegalArgumentException();
  }

  public void pcReplaceFields(int[] indices)
  {
    for (int i = 0; i < indices.length; i++)
    {
      pcReplaceField(indices[i]);
    }
  }

  public void pcProvideField(int fieldIndex)
  {
    // Same routing as pcReplaceField.
    int i = fieldIndex - SplitMessageState.pcInheritedFieldCount;
    if (i < 0)
    {
      super.pcProvideField(fieldIndex);
      return;
    }
    throw new IllegalArgumentException();
  }

  public void pcProvideFields(int[] indices)
  {
    for (int i = 0; i < indices.length; i++)
    {
      pcProvideField(indices[i]);
    }
  }

  protected void pcCopyField(SplitMessageState from, int fieldIndex)
  {
    int i = fieldIndex - SplitMessageState.pcInheritedFieldCount;
    if (i < 0)
    {
      super.pcCopyField(from, fieldIndex);
      return;
    }
    throw new IllegalArgumentException();
  }

  public void pcCopyFields(Object pc, int[] indices)
  {
    // Both instances must share one state manager, and it must not be null.
    SplitMessageState pc2 = (SplitMessageState) pc;
    if (pc2.pcStateManager != pcStateManager)
    {
      throw new IllegalArgumentException();
    }
    if (pcStateManager == null)
    {
      throw new IllegalStateException();
    }
    for (int i = 0; i < indices.length; i++)
    {
      pcCopyField(pc2, indices[i]);
    }
  }

  /**
   * Reconstructs a detached instance.
   *
   * @param in the object input to read the object from.
   * @exception java.io.IOException
   * @exception ClassNotFoundException
   */
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
  {
    // The read order must mirror writeExternal: unmanaged data, detached state, state manager,
    // then the inherited fields in alphabetical order.
    Object pcDetachedStateTmp;
    pcReadUnmanaged(in);
    pcDetachedStateTmp = in.readObject();
    pcSetDetachedState(pcDetachedStateTmp);
    pcReplaceStateManager((StateManager) in.readObject());

    backupFilename = (String) in.readObject();

    currentExchangePoint = (ExchangePoint) in.readObject();

    data = (String) in.readObject();

    index = in.readLong();

    jpaId = in.readLong();

    // The version is assigned directly, so pcVersionInit stays unset on deserialization.
    int jpaVersionTemp;
    jpaVersionTemp = in.readInt();
    this.jpaVersion = jpaVersionTemp;

    message = (Message) in.readObject();

    messageContentSize = in.readLong();

    previousState = (MessageState) in.readObject();

    transitionTime = in.readLong();

    type = (String) in.readObject();
  }

  /** {@inheritDoc} */
  protected void pcReadUnmanaged(ObjectInput in) throws IOException, ClassNotFoundException
  {
    super.pcReadUnmanaged(in);
  }

  /**
   * Externalizes an object. Called when an enhanced instance is being serialized.
   *
   * @param out is the stream to write out.
   * @exception IOException if this operation cannot call the out.writeX methods.
   */
  public void writeExternal(ObjectOutput out) throws IOException
  {
    // Superclass unmanaged data comes first in the stream, matched by pcReadUnmanaged at the start
    // of readExternal.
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
      // The null stands in for the state manager so the stream layout matches the managed case
      // expected by readExternal.
      out.writeObject(pcGetDetachedState());
      out.writeObject(null);
    }

    // Field order must match readExternal.
    out.writeObject(backupFilename);

    out.writeObject(currentExchangePoint);

    out.writeObject(data);

    out.writeLong(index);

    out.writeLong(jpaId);

    out.writeInt(this.jpaVersion);

    out.writeObject(message);

    out.writeLong(messageContentSize);

    out.writeObject(previousState);

    out.writeLong(transitionTime);

    out.writeObject(type);
  }

  /**
   * Writes the fields not managed by the persistence layer. Called by
   * <code>writeExternal</code>.
   *
   * @param out is the stream to write out.
   * @exception IOException if this operation cannot call the out.writeX methods.
   */
  protected void pcWriteUnmanaged(ObjectOutput out) throws IOException
  {
    super.pcWriteUnmanaged(out);
  }
}
