/*
 * Applies a named metadata template to a message as a persisted rule action. Its own persisted
 * fields are the template name and the logWarnIfNoMatch flag. OpenJPA reads and writes them
 * through the pcGet/pcSet accessors and the index-based pcReplaceField/pcProvideField methods,
 * where relative index 0 is the flag and 1 the name. A transient name, when set, takes precedence
 * at run time, but it is never copied, compared, hashed or serialized here.
 */
package com.elronor.collaboration.rules.actions;

import com.elronor.collaboration.Message;
import com.elronor.collaboration.metadatatemplate.MetadataTemplateException;
import com.elronor.collaboration.metadatatemplate.MetadataTemplateManager;
import com.elronor.collaboration.rules.MessageContext;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

import org.apache.log4j.Logger;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;

@SuppressWarnings("unused")
@Entity
@Table(name  =  "ActionMetadataTemplate")
@PrimaryKeyJoinColumn(name  =  "OID")
@Inheritance(strategy  =  InheritanceType.JOINED)
public class MetadataTemplateApplicationAction extends Action implements PersistenceCapable, Externalizable {

    private static final long serialVersionUID  =  1L;

    @Column(name  =  "MetadataTemplateName")
    String metadataTemplateName  =  null;

    /**
     * When true, a missing template is only logged as a warning and the context still goes on;
     * when false, the action fails.
     */
    @Column(name = "LogWarnIfNoMatch")
    boolean logWarnIfNoMatch  =  false;

    /**
     * Transient, so JPA does not store it; null means the configured metadataTemplateName is used.
     */
    protected transient String metadataTemplateNameFromPattern  =  null;
/**
 * Applies the metadata template (the one resolved from a pattern, if any, otherwise the
 * configured one) to the message. A missing template either fails the action or is only
 * logged as a warning, depending on logWarnIfNoMatch.
 */
protected MessageContext[] doAction(MessageContext aMessageContext) throws ActionException {

    Message theMessage = aMessageContext.getMessage();

    // For example, with a configured name A and a pattern name B, B is applied. With the pattern
    // name null, A is applied, and A may itself be null.
    String templateToApply  =  this.metadataTemplateNameFromPattern == null ? this
            .getMetadataTemplateName()
            : metadataTemplateNameFromPattern;

    try {
        MetadataTemplateManager.getInstance().populateMessageWithMetadatas(theMessage, templateToApply);

        // Records the applied template name on the message only after population succeeds, because
        // an exception skips this line.
        theMessage.setMetadata("message.attributes.template.out", templateToApply);
    } catch (MetadataTemplateException mte) {

        if (!this.isLogWarnIfNoMatch()) {
            // The template exception is kept as the cause of the ActionException.
            throw new ActionException("The message attributes template application action failed.", mte);
        } else {
            logger.warn("The metadata template name: " + templateToApply + ", is null or doesn't match with an existing one.");
        }
    }

    // Passes the same context on, whether the template was applied or only a warning was logged.
    return (new MessageContext[] { aMessageContext });
}
public Object copy() {
    Object theCopy  =  new MetadataTemplateApplicationAction();

    copyInto(theCopy);

    return theCopy;
}
/**
 * Copies the name and flag through the setters, so a managed target's state manager sees the
 * change. A null target is ignored, and a target of another type fails the cast.
 */
public void copyInto(Object anObject) {

    if (anObject == null) {
        return;
    }

    MetadataTemplateApplicationAction theCopy  =  (MetadataTemplateApplicationAction) anObject;

    theCopy.setMetadataTemplateName(this.getMetadataTemplateName());
    theCopy.setLogWarnIfNoMatch(this.isLogWarnIfNoMatch());



}
/**
 * For example, a null name and a true flag give 17*31 = 527, plus 0, then 527*31 = 16337, plus 1,
 * for a result of 16338.
 */
public int hashCode() {
    int result  =  17;
    result = (31 * result)
            + ((getMetadataTemplateName()  ==  null) ? 0 : getMetadataTemplateName().hashCode());
    result = (31 * result)
            + (this.isLogWarnIfNoMatch() ? 1 : 0);
    return result;
}
/**
 * Compares the same two fields hashCode uses, so equal actions hash equally; a null name equals
 * only another null name.
 */
public boolean equals(Object obj) {
    if (this  ==  obj) {
        return true;
    }
    if (!(obj instanceof MetadataTemplateApplicationAction)) {
        return false;
    }
    MetadataTemplateApplicationAction other  =  (MetadataTemplateApplicationAction) obj;

    if (this.getMetadataTemplateName()  ==  null ? other.getMetadataTemplateName()  !=  null : !this
            .getMetadataTemplateName().equals(other.getMetadataTemplateName())) {
        return false;
    }
    if (this.isLogWarnIfNoMatch()  !=  other.isLogWarnIfNoMatch()) {
        return false;
    }

    return true;
}
public int pcGetEnhancementContractVersion () {
    return 2;
  }

  static Class loadClass (String className) {
    try {
      return Class.forName(className);
    }
    catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  /**
   * Resets Action's fields first, then this class's two fields to their declared defaults.
   */
  protected void pcClearFields () {
    super.pcClearFields();
    logWarnIfNoMatch = false;
    metadataTemplateName = null;
  }

  public PersistenceCapable pcNewInstance (StateManager stateManager, Object oid, boolean clearFields) {
    MetadataTemplateApplicationAction instance = new MetadataTemplateApplicationAction();
    if (clearFields) instance.pcClearFields();
    instance.pcStateManager = stateManager;
    instance.pcCopyKeyFieldsFromObjectId(oid);
    return instance;
  }

  public PersistenceCapable pcNewInstance (StateManager stateManager, boolean clearFields) {
    MetadataTemplateApplicationAction instance = new MetadataTemplateApplicationAction();
    if (clearFields) instance.pcClearFields();
    instance.pcStateManager = stateManager;
    return instance;
  }

  /**
   * This is the offset of this class's fields: an absolute index minus it gives 0 for
   * logWarnIfNoMatch and 1 for metadataTemplateName.
   */
  private static int pcInheritedFieldCount  =  Action.pcGetManagedFieldCount();
  static Class stringClass;
  /**
   * The names follow the index order used by the switch statements, and pcFieldTypes and
   * pcFieldFlags keep that same order, boolean then String.
   */
  private static String[] pcFieldNames  =  new String[] { "logWarnIfNoMatch", "metadataTemplateName" };
  private static Class[] pcFieldTypes  =  new Class[] { Boolean.TYPE, (stringClass != null
    ? stringClass
    : (stringClass  =  MetadataTemplateApplicationAction.loadClass(
      "java.lang.String"))) };
  protected transient boolean pcVersionInit;
  static Class actionClass;
  static Class metadataTemplateApplicationActionClass;
  /**
   * One flag per field, in the same order as pcFieldNames.
   */
  private static byte[] pcFieldFlags  =  new byte[] { 26, 26 };
  private static Class pcPCSuperclass  =  actionClass != null
    ? actionClass
    : (actionClass  =  MetadataTemplateApplicationAction.loadClass(
      "com.elronor.collaboration.rules.actions.Action"));

  // Registers the enhanced class metadata with OpenJPA.
  static {
    PCRegistry.register(metadataTemplateApplicationActionClass != null
      ? metadataTemplateApplicationActionClass
      : (metadataTemplateApplicationActionClass  =  MetadataTemplateApplicationAction.loadClass(
        "com.elronor.collaboration.rules.actions.MetadataTemplateApplicationAction")),
      pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "MetadataTemplateApplicationAction",
      new MetadataTemplateApplicationAction());
  }

  /**
   * Adds this class's two fields to Action's count, matching the two cases in each switch method.
   */
  protected static int pcGetManagedFieldCount () { return 2 + Action.pcGetManagedFieldCount(); }

  /**
   * The state manager supplies the new value for the indexed field. Indices below the offset go to
   * Action, and relative indices past 1 throw IllegalArgumentException.
   */
  public void pcReplaceField (int fieldIndex) {
    int relativeIndex = fieldIndex - pcInheritedFieldCount;
    if (relativeIndex < 0) {
      super.pcReplaceField(fieldIndex);
      return;
    }
    switch (relativeIndex) {
    case 0:
      logWarnIfNoMatch = pcStateManager.replaceBooleanField(this, fieldIndex);
      return;
    case 1:
      metadataTemplateName = pcStateManager.replaceStringField(this, fieldIndex);
      return;
    }
    throw new IllegalArgumentException();
  }

  public void pcReplaceFields (int[] fieldIndices) {
    for (int i = 0; i < fieldIndices.length; i++)
      pcReplaceField(fieldIndices[i]);
  }

  /**
   * Works in the reverse direction of pcReplaceField, handing the current value of the indexed
   * field to the state manager.
   */
  public void pcProvideField (int fieldIndex) {
    int relativeIndex = fieldIndex - pcInheritedFieldCount;
    if (relativeIndex < 0) {
      super.pcProvideField(fieldIndex);
      return;
    }
    switch (relativeIndex) {
    case 0:
      pcStateManager.providedBooleanField(this, fieldIndex, logWarnIfNoMatch);
      return;
    case 1:
      pcStateManager.providedStringField(this, fieldIndex, metadataTemplateName);
      return;
    }
    throw new IllegalArgumentException();
  }

  public void pcProvideFields (int[] fieldIndices) {
    for (int i = 0; i < fieldIndices.length; i++)
      pcProvideField(fieldIndices[i]);
  }

  protected void pcCopyField (MetadataTemplateApplicationAction source, int fieldIndex) {
    int relativeIndex = fieldIndex - pcInheritedFieldCount;
    if (relativeIndex < 0) {
      super.pcCopyField (source, fieldIndex);
      return;
    }
    switch (relativeIndex) {
    case 0:
      logWarnIfNoMatch = source.logWarnIfNoMatch;
      return;
    case 1:
      metadataTemplateName = source.metadataTemplateName;
      return;
    }
    throw new IllegalArgumentException();
  }

  /**
   * Both objects must share one non-null state manager; each index is copied as a plain field
   * assignment from the source.
   */
  public void pcCopyFields (Object other, int[] fieldIndices) {
    MetadataTemplateApplicationAction source = (MetadataTemplateApplicationAction)other;
    if (source.pcStateManager != pcStateManager) throw new IllegalArgumentException();
    if (pcStateManager == null) throw new IllegalStateException();
    for (int i = 0; i < fieldIndices.length; i++)
      pcCopyField(source, fieldIndices[i]);
  }

  /**
   * An unmanaged instance reads the field directly. A managed one first reports the access to its
   * state manager using the absolute index.
   */
  private static final boolean pcGetlogWarnIfNoMatch (MetadataTemplateApplicationAction objPC) {
    if (objPC.pcStateManager == null) return objPC.logWarnIfNoMatch;
    int fieldIndex = pcInheritedFieldCount + 0;
    objPC.pcStateManager.accessingField(fieldIndex);
    return objPC.logWarnIfNoMatch;
  }

  private static final void pcSetlogWarnIfNoMatch (MetadataTemplateApplicationAction objPC, boolean objValue) {
    if (objPC.pcStateManager == null) { objPC.logWarnIfNoMatch = objValue; return; }
    // When managed, this method does not assign the field itself; it passes the old and new values
    // to the state manager, which sets it.
    objPC.pcStateManager.settingBooleanField(objPC, pcInheritedFieldCount + 0, objPC.logWarnIfNoMatch, objValue, 0);
  }

  private static final String pcGetmetadataTemplateName (MetadataTemplateApplicationAction objPC) {
    if (objPC.pcStateManager == null) return objPC.metadataTemplateName;
    int fieldIndex = pcInheritedFieldCount + 1;
    objPC.pcStateManager.accessingField(fieldIndex);
    return objPC.metadataTemplateName;
  }

  private static final void pcSetmetadataTemplateName (MetadataTemplateApplicationAction objPC, String objValue) {
    if (objPC.pcStateManager == null) { objPC.metadataTemplateName = objValue; return; }
    objPC.pcStateManager.settingStringField(objPC, pcInheritedFieldCount + 1, objPC.metadataTemplateName, objValue, 0);
  }

  protected void pcReadUnmanaged (ObjectInput in) throws IOException, ClassNotFoundException {
    super.pcReadUnmanaged(in);
  }

  /**
   * Reads back in writeExternal's order, with the flag and then the name appended after Action's
   * id, version and timestamp.
   */
  public void readExternal (ObjectInput in) throws IOException,
    ClassNotFoundException {
    pcReadUnmanaged(in);
    pcSetDetachedState(in.readObject());
    pcReplaceStateManager((StateManager)in.readObject());
    jpaId = in.readLong();
    jpaVersion = in.readInt();
    updateTimestamp = in.readLong();
    logWarnIfNoMatch = in.readBoolean();
    metadataTemplateName = (String)in.readObject();
  }

  protected void pcWriteUnmanaged (ObjectOutput out) throws IOException {
    super.pcWriteUnmanaged(out);
  }

  /**
   * The write order must stay in step with readExternal. An early return after writeDetached skips
   * every field write below.
   */
  public void writeExternal (ObjectOutput out) throws IOException {
    pcWriteUnmanaged(out);
    if (pcStateManager != null) { if (pcStateManager.writeDetached(out)) return; } else {
      out.writeObject(pcGetDetachedState());
      out.writeObject(null);
    }
    out.writeLong(jpaId);
    out.writeInt(jpaVersion);
    out.writeLong(updateTimestamp);
    out.writeBoolean(logWarnIfNoMatch);
    out.writeObject(metadataTemplateName);
  }
private static final Logger logger  =  Logger.getLogger(MetadataTemplateApplicationAction.class.getName());

public MetadataTemplateApplicationAction() {
    super();
}

    /**
     * Reads through pcGetmetadataTemplateName, so a managed instance's state manager is told of
     * the access.
     */
    public String getMetadataTemplateName() {
        return pcGetmetadataTemplateName(this);
    }

    public void setMetadataTemplateName(String metadataTemplateName) {
        pcSetmetadataTemplateName(this, metadataTemplateName);
    }

    public boolean isLogWarnIfNoMatch() {
        return pcGetlogWarnIfNoMatch(this);
    }

    public void setLogWarnIfNoMatch(boolean logWarnIfNoMatch) {
        pcSetlogWarnIfNoMatch(this, logWarnIfNoMatch);
    }
}
