/*
 * Stores an extension record (name, display name, type, pickup flag, enabled flag) through JPA,
 * together with two owned lists of name/value parameters called info and parameters, and an
 * ordered list of processing-step parameter sets. Each public getter and setter goes through a
 * static pc-prefixed helper for its field. When an OpenJPA StateManager is attached, the helper
 * reports the field's index before a read, or hands the write to the manager, so lazy loading and
 * dirty tracking work; with no manager it touches the field directly. The nested
 * ApplicationParameter holds one name/value pair and, when its shouldEncrypt flag is set, keeps
 * the value encrypted through Encryptor and decrypts it in getClearValue. The index tables, switch
 * statements, helpers and the Externalizable read/write order all use the same field numbering, so
 * they must change together.
 */
package com.dalrolia.b2bi.exchangepoint;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.messagingprofile.ProcessingStepParameterSet;
import com.elronor.lang.Copyable;
import com.elronor.persistence.AbstractPersistableObject;
import com.elronor.persistence.configuration.Encryptor;
import com.fortify.annotations.FortifyNotPrivate;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderColumn;
import javax.persistence.Table;
import javax.persistence.Version;

import org.apache.openjpa.enhance.FieldConsumer;
import org.apache.openjpa.enhance.FieldSupplier;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.RedefinitionHelper;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.persistence.ElementDependent;
import org.apache.openjpa.util.InternalException;
import org.apache.openjpa.util.LongId;

/**
 * <p>
 * This tag represents the concept of a DynamicApplicationExtension.
 * </p>
 * 
 */
@Entity
@Table(name = "DynamicApplicationExtensions")
@edu.umd.cs.findbugs.annotations.SuppressWarnings( value={"UWF_UNWRITTEN_FIELD", "DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL"},
justification="these findbugs are in the OpenJPA code, not fixable from our code.")
public class ApplicationExtension extends AbstractPersistableObject
  implements Copyable, PersistenceCapable, Externalizable
{

  // Leaves every field at its initializer value, so the three lists start as empty ArrayLists and
  // the add methods work on a fresh instance; the static registration block, copy() and both
  // pcNewInstance methods all create instances through this constructor.
  public ApplicationExtension()
  {

  }

  /**
   * This class represents the parameters for the ApplicationExtension.
   * 
   * 
   */
  @Entity
  @Table(name = "ApplicationParameters")
  public static class ApplicationParameter extends AbstractPersistableObject
    implements Copyable, PersistenceCapable, Externalizable
  {
    /**
     * The empty constructor.
     */
    public ApplicationParameter()
    {
    }

    /**
     * Id of this parameter.
     */
    @Id
    @Column(name = "OID")
    @GeneratedValue
    @FortifyNotPrivate
    private long               jpaId;
    /**
     * The name of the parameter.
     */
    @Column(name = "Name")
    private String             name;
    /**
     * The value of the parameter.
     */
    @Column(name = "Value")
    private String             value;
    /**
     * The value tells the service if the field is encrypted. If it is then all
     * methods that we provide encrypt and decrypt this field as needed.
     */
    @Column(name = "ShouldEncrypt")
    private boolean            shouldEncrypt;

    /**
     * The ApplicationExtension that owns this parameter.
     */
    @ManyToOne(cascade = { CascadeType.PERSIST }, fetch = FetchType.LAZY)
    @JoinColumn(name = "ApplicationExtensionOID")
    private ApplicationExtension owningApplicationExtension;

    /**
     * 
     * @param name
     *          name of the parameter
     * @param value
     *          value of the parameter
     */
    public ApplicationParameter(final String name, final String value)
    {

      // This constructor leaves shouldEncrypt at false, so the value is stored exactly as given
      // and is never encrypted; use the three-argument form for secret values.
      this.name = name;
      this.value = value;
    }

    /**
     * 
     * @param theName
     *          name of the value
     * @param theValue
     *          value of the parameter
     * @param theShouldEncrypt
     *          whether or not the parameter should be encrypted
     */
    public ApplicationParameter(final String theName,
                                final String theValue,
                                final boolean theShouldEncrypt)
    {

      // The flag is assigned first because the branch below reads the field, not the parameter.
      shouldEncrypt = theShouldEncrypt;
      name = theName;
      // A value that StringUtil.isNullEmptyOrBlank accepts is stored as given even when the flag
      // is on; for example, ("pwd", "", true) stores "" unencrypted.
      if (shouldEncrypt && !StringUtil.isNullEmptyOrBlank(theValue))
      {
        try
        {
          value = Encryptor.encryptString(theValue);
        }
        catch (final Exception e)
        {
          // The encryption failure is wrapped in an unchecked exception with the cause attached,
          // so callers of the constructor need no checked handling.
          throw new RuntimeException("Unable to encrypt password to store in database: ",
                                     e);
        }
      }
      else
      {
        value = theValue;
      }
    }

    /**
     * 
     * @return jpaId - the database ID.
     */
    public long getJpaId()
    {
      // Stays 0 until persistence assigns the generated OID, so a zero here means the row has not
      // been stored yet.
      return pcGetjpaId(this);
    }

    /**
     * 
     * @return name - the name of the application parameter
     */
    public String getName()
    {
      return pcGetname(this);
    }

    /**
     * 
     * @param theName
     *          - the name of the application parameter
     */
    public void setName(final String theName)
    {
      pcSetname(this, theName);
    }

    /**
     * 
     * @return the value of the application parameter
     */
    public String getValue()
    {
      // Returns the stored form, which is the encrypted text when the value was written with the
      // flag set; use getClearValue for plain text.
      return pcGetvalue(this);
    }

    /**
     * @return clear text value for any encrypted values
     */
    public String getClearValue()
    {
      // A null stored value comes back as null whatever the flag says, so decryption is never
      // attempted on null.
      if (null == pcGetvalue(this))
      {
        return null;
      }

      // The flag is read now, at call time; setShouldEncrypt does not re-encode the stored value,
      // so the flag and the stored form only match when the flag was set before the value was
      // written.
      if (pcGetshouldEncrypt(this))
      {
        try
        {
          return Encryptor.decryptString(pcGetvalue(this));
        }
        catch (final Exception e)
        {
          // The message carries this row's OID so the failing record can be traced.
          throw new RuntimeException("Unable to decrypt password stored in database for OID: "
                                     + pcGetjpaId(this));
        }
      }
      else
      {
        return pcGetvalue(this);
      }
    }

    /**
     * 
     * @param theValue
     *          - the value of the application parameter
     */
    public void setValue(final String theValue)
    {
      // Unlike the constructor, this encrypts any non-null value when the flag is set, including
      // an empty or blank string.
      if (pcGetshouldEncrypt(this) && theValue != null)
      {
        try
        {
          pcSetvalue(this, Encryptor.encryptString(theValue));
        }
        catch (final Exception e)
        {
          throw new RuntimeException("Unable to encrypt password to store in database: ",
                                     e);
        }
      }
      else
      {
        // The value is stored as given when the flag is off or the value is null; null therefore
        // clears the value in both cases.
        pcSetvalue(this, theValue);
      }
    }

    /**
     * 
     * @return the owning ApplicationExtension.
     */
    public ApplicationExtension getOwningApplicationExtension()
    {
      // The owner is fetched lazily, so the read goes through the helper, which lets an attached
      // manager load the reference before it is returned.
      return pcGetowningApplicationExtension(this);
    }

    /**
     * 
     * @param theOwningApplicationExtension
     *          - the owning ApplicationExtension of this parameter.
     */
    public void setOwningApplicationExtension(final ApplicationExtension theOwningApplicationExtension)
    {
      pcSetowningApplicationExtension(this, theOwningApplicationExtension);
    }

    /**
     * This method will return a copy of the object with its name, value and
     * encryption flag.
     * 
     * @return an object that is a copy of this object.
     */
    @Override
    public Object copy()
    {
      // The copy starts from the no-argument constructor, so it has jpaId 0 and no owner until it
      // is added to an extension; copyInto supplies name, stored value and flag.
      final Object theCopy = new ApplicationParameter();
      this.copyInto(theCopy);
      return theCopy;
    }

    /**
     * @return shouldEncrypt
     */
    public boolean isShouldEncrypt()
    {
      return pcGetshouldEncrypt(this);
    }

    /**
     * 
     * @param theShouldEncrypt
     *          the should encrypt flag of this parameter
     */
    public void setShouldEncrypt(final boolean theShouldEncrypt)
    {
      // Only the flag changes; the current stored value is not encrypted or decrypted to match, so
      // set the flag before calling setValue.
      pcSetshouldEncrypt(this, theShouldEncrypt);
    }

    /**
     * This method will take the current object, and copy this objects values
     * into the primary object.
     * 
     * @param primary
     *          the object we want to copy this back into. If null nothing is
     *          copied.
     */
    @Override
    public void copyInto(final Object primary)
    {
      if (primary == null)
      {
        return;
      }
      // A primary that is not an ApplicationParameter makes this cast throw ClassCastException.
      final ApplicationExtension.ApplicationParameter theCopy = (ApplicationParameter) primary;
      // The stored value is copied verbatim, so an encrypted value stays encrypted and the flag
      // copied beside it keeps getClearValue able to decrypt it; no decrypt and re-encrypt round
      // trip happens.
      pcSetname(theCopy, pcGetname(this));
      pcSetvalue(theCopy, pcGetvalue(this));
      pcSetshouldEncrypt(theCopy, pcGetshouldEncrypt(this));

      // Only the basic data is copied; the owner is not.
    }

    /**
     * Not assigned in this class, so it keeps its default of 0 and every absolute field index here
     * equals its switch case number.
     */
    private static int               pcInheritedFieldCount;
    /**
     * The position of each name is its field number, used by the switch statements, the pc helpers
     * and the object-id code: jpaId 0, name 1, owningApplicationExtension 2, shouldEncrypt 3,
     * value 4. Adding a field means updating this table, pcFieldTypes, pcFieldFlags, the managed
     * field count and each switch in the same order.
     */
    private static String[]          pcFieldNames          = {
        "jpaId",
        "name",
        "owningApplicationExtension",
        "shouldEncrypt",
        "value"                                           };
    /**
     * Parallel to pcFieldNames, one Java type per field; the class objects are looked up once
     * through classForName and kept in the cached statics.
     */
    private static Class[]           pcFieldTypes          = {
        Long.TYPE,
        ApplicationParameter.cachedStringClass != null ? ApplicationParameter.cachedStringClass
            : (ApplicationParameter.cachedStringClass = classForName("java.lang.String")),
        ApplicationParameter.cachedApplicationExtensionClass != null ? ApplicationParameter.cachedApplicationExtensionClass
            : (ApplicationParameter.cachedApplicationExtensionClass = classForName("com.dalrolia.b2bi.exchangepoint.ApplicationExtension")),
        Boolean.TYPE,
        ApplicationParameter.cachedStringClass != null ? ApplicationParameter.cachedStringClass
            : (ApplicationParameter.cachedStringClass = classForName("java.lang.String")) };
    /**
     * One entry per field in pcFieldNames order, passed to PCRegistry together with the names and
     * types.
     */
    private static byte[]            pcFieldFlags          = {
        26,
        26,
        21,
        26,
        26                                                };
    /**
     * Not assigned here, so registration receives null for it.
     */
    private static Class             pcPCSuperclass;
    /**
     * Null while the object is unmanaged; every pc helper and status method branches on it. It is
     * transient, so writeExternal writes it explicitly instead.
     */
    protected transient StateManager pcStateManager;
    /**
     * Lazily filled caches for the class objects; the ternaries that use them call classForName
     * only while the cache is still null.
     */
    static Class                     cachedStringClass;
    static Class                     cachedApplicationExtensionClass;
    static Class                     cachedApplicationParameterClass;
    /**
     * Holds the detached state object; pcIsDetached consults it when no manager is attached, and
     * the Externalizable methods carry it across serialization.
     */
    private transient Object         pcDetachedState;

    /**
     * Runs once at class initialization and registers the field metadata with PCRegistry along
     * with a prototype instance built by the no-argument constructor, so the registry can create
     * further instances through pcNewInstance.
     */
    static
    {
      PCRegistry.register(cachedApplicationParameterClass != null
                              ? cachedApplicationParameterClass
                              : (cachedApplicationParameterClass = classForName("com.dalrolia.b2bi.exchangepoint.ApplicationExtension$ApplicationParameter")),
                          pcFieldNames,
                          pcFieldTypes,
                          pcFieldFlags,
                          pcPCSuperclass,
                          "ApplicationExtension$ApplicationParameter",
                          new ApplicationParameter());
    }

    public int pcGetEnhancementContractVersion()
    {
      return 2;
    }

    /**
     * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError so the
     * lookup can run inside static field initializers.
     */
    static Class classForName(String str)
    {
      try
      {
        return Class.forName(str);
      }
      catch (ClassNotFoundException e)
      {
        throw new NoClassDefFoundError(e.getMessage());
      }
    }

    /**
     * Resets every field to its Java default, dropping any values set by constructors.
     */
    protected void pcClearFields()
    {
      jpaId = 0L;
      name = null;
      owningApplicationExtension = null;
      shouldEncrypt = false;
      value = null;
    }

    /**
     * With clear true the fields are cleared first. The id is then taken from oid, which must be a
     * LongId.
     */
    public PersistenceCapable pcNewInstance(StateManager sm,
                                            Object oid,
                                            boolean clear)
    {
      ApplicationParameter applicationParameter = new ApplicationParameter();
      if (clear)
      {
        applicationParameter.pcClearFields();
      }
      applicationParameter.pcStateManager = sm;
      // Copies the key from oid into jpaId; oid must be a LongId, or the cast inside throws
      // ClassCastException.
      applicationParameter.pcCopyKeyFieldsFromObjectId(oid);
      return applicationParameter;
    }

    /**
     * Same as the other form but copies no key, so jpaId stays 0 and the manager is expected to
     * supply field values.
     */
    public PersistenceCapable pcNewInstance(StateManager sm,
                                            boolean clear)
    {
      ApplicationParameter applicationParameter = new ApplicationParameter();
      if (clear)
      {
        applicationParameter.pcClearFields();
      }
      applicationParameter.pcStateManager = sm;
      return applicationParameter;
    }

    /**
     * Equals the length of pcFieldNames; it must change with that table.
     */
    protected static int pcGetManagedFieldCount()
    {
      return 5;
    }

    /**
     * index is an absolute index; subtracting pcInheritedFieldCount gives the case number. A negative
     * result, or one beyond the last field, throws IllegalArgumentException.
     */
    public void pcReplaceField(int index)
    {
      int j = index - pcInheritedFieldCount;
      if (j < 0)
      {
        throw new IllegalArgumentException();
      }
      // Case numbers follow the pcFieldNames order, so case 2 fills the owner reference and case 4
      // the value; the manager supplies each new value.
      switch (j)
      {
      case 0:
        jpaId = pcStateManager.replaceLongField(this, index);
        return;

      case 1:
        name = pcStateManager.replaceStringField(this, index);
        return;

      case 2:
        owningApplicationExtension = (ApplicationExtension) pcStateManager.replaceObjectField(this,
                                                                                             index);
        return;

      case 3:
        shouldEncrypt = pcStateManager.replaceBooleanField(this, index);
        return;

      case 4:
        value = pcStateManager.replaceStringField(this, index);
        return;
      }
      // Reached for j of 5 or more, that is an index past the last field.
      throw new IllegalArgumentException();
    }

    /**
     * Fields are replaced in array order; an invalid index throws partway through, leaving the
     * earlier fields already replaced.
     */
    public void pcReplaceFields(int fields[])
    {
      int i = fields.length;
      for (int j = 0; j < i; j++)
      {
        pcReplaceField(fields[j]);
      }

    }

    /**
     * The reverse of pcReplaceField: hands the current raw field value to the manager, reading the
     * field directly without calling accessingField.
     */
    public void pcProvideField(int index)
    {
      int j = index - pcInheritedFieldCount;
      if (j < 0)
      {
        throw new IllegalArgumentException();
      }
      switch (j)
      {
      case 0:
        pcStateManager.providedLongField(this, index, jpaId);
        return;

      case 1:
        pcStateManager.providedStringField(this, index, name);
        return;

      case 2:
        pcStateManager.providedObjectField(this, index, owningApplicationExtension);
        return;

      case 3:
        pcStateManager.providedBooleanField(this, index, shouldEncrypt);
        return;

      case 4:
        pcStateManager.providedStringField(this, index, value);
        return;
      }
      throw new IllegalArgumentException();
    }

    public void pcProvideFields(int fields[])
    {
      int i = fields.length;
      for (int j = 0; j < i; j++)
      {
        pcProvideField(fields[j]);
      }

    }

    /**
     * Copies one raw field from another instance; the owner reference is shared, not copied, and
     * no manager is notified.
     */
    protected void pcCopyField(ApplicationParameter applicationParameter, int index)
    {
      int j = index - pcInheritedFieldCount;
      if (j < 0)
      {
        throw new IllegalArgumentException();
      }
      switch (j)
      {
      case 0:
        jpaId = applicationParameter.jpaId;
        return;

      case 1:
        name = applicationParameter.name;
        return;

      case 2:
        owningApplicationExtension = applicationParameter.owningApplicationExtension;
        return;

      case 3:
        shouldEncrypt = applicationParameter.shouldEncrypt;
        return;

      case 4:
        value = applicationParameter.value;
        return;
      }
      throw new IllegalArgumentException();
    }

    /**
     * Both instances must share the same manager and it must be non-null. The identity check runs
     * first, so two unmanaged instances pass it (null equals null) and then fail with
     * IllegalStateException, while two instances with different managers fail with
     * IllegalArgumentException.
     */
    public void pcCopyFields(Object obj, int fields[])
    {
      ApplicationParameter applicationParameter = (ApplicationParameter) obj;
      if (applicationParameter.pcStateManager != pcStateManager)
      {
        throw new IllegalArgumentException();
      }
      if (pcStateManager == null)
      {
        throw new IllegalStateException();
      }
      int i = fields.length;
      for (int j = 0; j < i; j++)
      {
        pcCopyField(applicationParameter, fields[j]);
      }

    }

    /**
     * With no manager attached each status method gives a neutral answer: null for context, object
     * id and version, false for the boolean checks.
     */
    public Object pcGetGenericContext()
    {
      if (pcStateManager == null)
      {
        return null;
      }
      else
      {
        return pcStateManager.getGenericContext();
      }
    }

    @Override
    public Object pcFetchObjectId()
    {
      if (pcStateManager == null)
      {
        return null;
      }
      else
      {
        return pcStateManager.fetchObjectId();
      }
    }

    @Override
    public boolean pcIsDeleted()
    {
      if (pcStateManager == null)
      {
        return false;
      }
      else
      {
        return pcStateManager.isDeleted();
      }
    }

    /**
     * RedefinitionHelper.dirtyCheck runs before the manager is asked, so changes not yet reported
     * to it can be counted before isDirty answers.
     */
    public boolean pcIsDirty()
    {
      if (pcStateManager == null)
      {
        return false;
      }
      StateManager sm = pcStateManager;
      RedefinitionHelper.dirtyCheck(sm);
      return sm.isDirty();
    }

    public boolean pcIsNew()
    {
      if (pcStateManager == null)
      {
        return false;
      }
      else
      {
        return pcStateManager.isNew();
      }
    }

    public boolean pcIsPersistent()
    {
      if (pcStateManager == null)
      {
        return false;
      }
      else
      {
        return pcStateManager.isPersistent();
      }
    }

    public boolean pcIsTransactional()
    {
      if (pcStateManager == null)
      {
        return false;
      }
      else
      {
        return pcStateManager.isTransactional();
      }
    }

    public boolean pcSerializing()
    {
      if (pcStateManager == null)
      {
        return false;
      }
      else
      {
        return pcStateManager.serializing();
      }
    }

    public void pcDirty(String fieldName)
    {
      if (pcStateManager == null)
      {
        return;
      }
      else
      {
        pcStateManager.dirty(fieldName);
        return;
      }
    }

    @Override
    public StateManager pcGetStateManager()
    {
      return pcStateManager;
    }

    /**
     * This class has no version field, so an unmanaged parameter reports a null version.
     */
    public Object pcGetVersion()
    {
      if (pcStateManager == null)
      {
        return null;
      }
      else
      {
        return pcStateManager.getVersion();
      }
    }

    /**
     * Synchronized so two threads cannot swap managers at once; an existing manager chooses its
     * replacement through replaceStateManager, and whatever it returns is stored.
     */
    public synchronized void pcReplaceStateManager(StateManager sm)
        throws SecurityException
    {
      if (pcStateManager != null)
      {
        pcStateManager = pcStateManager.replaceStateManager(sm);
      }
      else
      {
        pcStateManager = sm;
      }
    }

    /**
     * Both ToObjectId forms throw InternalException; the key only flows from a LongId into jpaId,
     * never from this object back into an id.
     */
    public void pcCopyKeyFieldsToObjectId(FieldSupplier supplier, Object oid)
    {
      throw new InternalException();
    }

    public void pcCopyKeyFieldsToObjectId(Object oid)
    {
      throw new InternalException();
    }

    public void pcCopyKeyFieldsFromObjectId(FieldConsumer consumer,
                                            Object oid)
    {
      // oid must be a LongId; its value is stored into field 0, jpaId.
      LongId id = (LongId) oid;
      consumer.storeLongField(0 + pcInheritedFieldCount, id.getId());
    }

    /**
     * Writes jpaId directly, bypassing any attached manager; oid must be a LongId.
     */
    public void pcCopyKeyFieldsFromObjectId(Object oid)
    {
      LongId id = (LongId) oid;
      jpaId = id.getId();
    }

    /**
     * The oid argument is cast to String, so this form builds a LongId from the key's text;
     * passing any other type throws ClassCastException.
     */
    public Object pcNewObjectIdInstance(Object oid)
    {
      return new LongId(cachedApplicationParameterClass != null
                            ? cachedApplicationParameterClass
                            : (cachedApplicationParameterClass = classForName("com.dalrolia.b2bi.exchangepoint.ApplicationExtension$ApplicationParameter")),
                        (String) oid);
    }

    /**
     * Builds the id from the current jpaId, so an unsaved instance yields a LongId of 0.
     */
    public Object pcNewObjectIdInstance()
    {
      return new LongId(cachedApplicationParameterClass != null
                            ? cachedApplicationParameterClass
                            : (cachedApplicationParameterClass = classForName("com.dalrolia.b2bi.exchangepoint.ApplicationExtension$ApplicationParameter")),
                        jpaId);
    }

    /**
     * With a manager attached, accessingField is called with the field's absolute index before the
     * raw field is read, so the manager can load it first; the other getters below follow the same
     * pattern.
     */
    private static final long pcGetjpaId(ApplicationParameter instance)
    {
      if (instance.pcStateManager == null)
      {
        return instance.jpaId;
      }
      else
      {
        int i = pcInheritedFieldCount + 0;
        instance.pcStateManager.accessingField(i);
        return instance.jpaId;
      }
    }

    /**
     * With a manager attached the field is not assigned here: the manager receives the old and new
     * values and performs the write, which is how the change is recorded for flushing.
     */
    private static final void pcSetjpaId(ApplicationParameter instance,
                                         long val)
    {
      if (instance.pcStateManager == null)
      {
        instance.jpaId = val;
        return;
      }
      else
      {
        instance.pcStateManager.settingLongField(instance,
                                                             pcInheritedFieldCount + 0,
                                                             instance.jpaId,
                                                             val,
                                                             0);

        return;
      }
    }

    /**
     * Field index 1, the name.
     */
    private static final String pcGetname(ApplicationParameter instance)
    {
      if (instance.pcStateManager == null)
      {
        return instance.name;
      }
      else
      {
        int i = pcInheritedFieldCount + 1;
        instance.pcStateManager.accessingField(i);
        return instance.name;
      }
    }

    /**
     * Name writes report index 1, along with the old name and the new one, to the manager.
     */
    private static final void pcSetname(ApplicationParameter instance,
                                        String val)
    {
      if (instance.pcStateManager == null)
      {
        instance.name = val;
        return;
      }
      else
      {
        instance.pcStateManager.settingStringField(instance,
                                                               pcInheritedFieldCount + 1,
                                                               instance.name,
                                                               val,
                                                               0);

        return;
      }
    }

    /**
     * Field index 2; this is the lazily fetched owner, so accessingField matters most here.
     */
    private static final ApplicationExtension pcGetowningApplicationExtension(ApplicationParameter instance)
    {
      if (instance.pcStateManager == null)
      {
        return instance.owningApplicationExtension;
      }
      else
      {
        int i = pcInheritedFieldCount + 2;
        instance.pcStateManager.accessingField(i);
        return instance.owningApplicationExtension;
      }
    }

    private static final void pcSetowningApplicationExtension(ApplicationParameter instance,
                                                              ApplicationExtension val)
    {
      if (instance.pcStateManager == null)
      {
        instance.owningApplicationExtension = val;
        return;
      }
      else
      {
        instance.pcStateManager.settingObjectField(instance,
                                                               pcInheritedFieldCount + 2,
                                                               instance.owningApplicationExtension,
                                                               val,
                                                               0);

        return;
      }
    }

    /**
     * Field index 3; getClearValue, setValue and isShouldEncrypt all read the flag through this
     * helper.
     */
    private static final boolean pcGetshouldEncrypt(ApplicationParameter instance)
    {
      if (instance.pcStateManager == null)
      {
        return instance.shouldEncrypt;
      }
      else
      {
        int i = pcInheritedFieldCount + 3;
        instance.pcStateManager.accessingField(i);
        return instance.shouldEncrypt;
      }
    }

    private static final void pcSetshouldEncrypt(ApplicationParameter instance,
                                                 boolean val)
    {
      if (instance.pcStateManager == null)
      {
        instance.shouldEncrypt = val;
        return;
      }
      else
      {
        instance.pcStateManager.settingBooleanField(instance,
                                                                pcInheritedFieldCount + 3,
                                                                instance.shouldEncrypt,
                                                                val,
                                                                0);

        return;
      }
    }

    /**
     * Field index 4, the stored, possibly encrypted value.
     */
    private static final String pcGetvalue(ApplicationParameter instance)
    {
      if (instance.pcStateManager == null)
      {
        return instance.value;
      }
      else
      {
        int i = pcInheritedFieldCount + 4;
        instance.pcStateManager.accessingField(i);
        return instance.value;
      }
    }

    /**
     * Receives already-encrypted text from setValue when the flag is set; the helper itself does
     * no encryption.
     */
    private static final void pcSetvalue(ApplicationParameter instance,
                                         String val)
    {
      if (instance.pcStateManager == null)
      {
        instance.value = val;
        return;
      }
      else
      {
        instance.pcStateManager.settingStringField(instance,
                                                               pcInheritedFieldCount + 4,
                                                               instance.value,
                                                               val,
                                                               0);

        return;
      }
    }

    /**
     * Decides in order: a manager's answer if one is attached; then TRUE for detached state that
     * is set and not the DESERIALIZED marker; then TRUE for a nonzero jpaId; otherwise null,
     * meaning undetermined. For example, new ApplicationParameter("a", "b") with no manager, no
     * detached state and jpaId 0 returns null.
     */
    public Boolean pcIsDetached()
    {
      if (pcStateManager != null)
      {
        if (pcStateManager.isDetached())
        {
          return Boolean.TRUE;
        }
        else
        {
          return Boolean.FALSE;
        }
      }
      if (pcGetDetachedState() != null
          && pcGetDetachedState() != PersistenceCapable.DESERIALIZED)
      {
        return Boolean.TRUE;
      }
      if (jpaId != 0L)
      {
        return Boolean.TRUE;
      }
      if (!pcisDetachedStateDefinitive())
      {
        return null;
      }
      else
      {
        return Boolean.FALSE;
      }
    }

    /**
     * Returns false, so pcIsDetached ends in null rather than FALSE for unmanaged, unsaved
     * instances.
     */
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

    /**
     * Must read exactly what writeExternal wrote, in the same order: the unmanaged hook, detached
     * state, manager, then the fields in pcFieldNames order.
     */
    @Override
    public void readExternal(ObjectInput in) throws IOException,
        ClassNotFoundException
    {
      pcReadUnmanaged(in);
      pcSetDetachedState(in.readObject());
      // Goes through pcReplaceStateManager instead of a direct assignment; a stream written while
      // unmanaged carries null here.
      pcReplaceStateManager((StateManager) in.readObject());
      jpaId = in.readLong();
      name = (String) in.readObject();
      owningApplicationExtension = (ApplicationExtension) in.readObject();
      shouldEncrypt = in.readBoolean();
      value = (String) in.readObject();
    }

    /**
     * Empty hook; it reads nothing, matching pcWriteUnmanaged, which writes nothing.
     */
    protected void pcReadUnmanaged(ObjectInput in) throws IOException,
        ClassNotFoundException
    {
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException
    {
      // When managed and writeDetached returns true, the manager has written the object and
      // nothing more is written here; when unmanaged, the detached state and a null manager are
      // written so readExternal's first two readObject calls line up.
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
      // Fields are written in pcFieldNames order, matching the reads in readExternal.
      out.writeLong(jpaId);
      out.writeObject(name);
      out.writeObject(owningApplicationExtension);
      out.writeBoolean(shouldEncrypt);
      out.writeObject(value);
    }

    /**
     * Empty hook paired with pcReadUnmanaged.
     */
    protected void pcWriteUnmanaged(ObjectOutput out) throws IOException
    {
    }

  }

  /**
   * The info tags of this extension.
   */
  @OneToMany(cascade = { CascadeType.PERSIST, CascadeType.REMOVE }, fetch = FetchType.LAZY, mappedBy = "owningApplicationExtension")
  @ElementDependent(true)
  private List<ApplicationParameter> info = new ArrayList<ApplicationParameter>();
  /**
   * The parameters of this extension.
   */
  @OneToMany(cascade = { CascadeType.PERSIST, CascadeType.REMOVE }, fetch = FetchType.LAZY, mappedBy = "owningApplicationExtension")
  @ElementDependent(true)
  private List<ApplicationParameter> parameters = new ArrayList<ApplicationParameter>();

  /**
   * The name of the ApplicationExtension TAG.
   */
  @Column(name = "Name")
  private String                    name;
  /**
   * Whether or not this is a pickup or delivery extension.
   */
  @Column(name = "IsPickup")
  private boolean                   isPickup;
  /**
   * The enabled status of the ApplicationExtension Tag.
   */
  @Column(name = "Enabled")
  private boolean                   enabled;
  /**
   * The Dynamic Extension type.
   */
  @Column(name = "Type")
  private String                    type;
  /**
   * The displayName of the Dynamic Extension.
   */
  @Column(name = "DisplayName")
  private String                    displayName;

  /**
   * The parameter sets belonging to this tag, attached through the
   * OwningComponentOID join column and ordered by sequence.
   */
  @OneToMany(cascade = { CascadeType.PERSIST, CascadeType.REMOVE }, fetch = FetchType.LAZY)
  @JoinColumn(name = "OwningComponentOID")
  @ElementDependent(true)
  @OrderColumn(name = "Sequence")
  private List<ProcessingStepParameterSet> parameterSets = new ArrayList<ProcessingStepParameterSet>();

  /**
   * Version for optimistic locking.
   */
  @Version
  @Column(name = "JdoVersion")
  private int                 jpaVersion;

  /**
   * Id of this application extension.
   */
  @Id
  @GeneratedValue
  @Column(name = "OID")
  @FortifyNotPrivate
  @SuppressWarnings("PMD")
  private long                       jpaId;

  /**
   * Constructor with the basic fields of the tag.
   *
   * @param theDisplayName
   *          displayName of tag
   * @param theName
   *         name of tag
   * @param theIsPickup
   *        whether or not this is a pickup or delivery extension.
   *
   */
  public ApplicationExtension(final String theName,
                              final String theDisplayName,
                              final boolean theIsPickup,
                              final String theType,
                              final boolean theEnabled)
  {

    // The argument order is name, display name, pickup flag, type, enabled; the lists keep their
    // empty initial values.
    this.name = theName;
    this.isPickup = theIsPickup;
    this.type = theType;
    this.displayName = theDisplayName;
    this.enabled = theEnabled;
  }

  /**
   * Method getJpaId.
   *
   * @return long
   */
  public long getJpaId()
  {
    // 0 until the generated OID is assigned.
    return pcGetjpaId(this);
  }

  /**
   * Method getJpaVersion.
   *
   * @return int
   */
  public int getJpaVersion()
  {
    // The optimistic-locking counter; it is not changed by any setter here and is 0 on a new
    // instance.
    return pcGetjpaVersion(this);
  }

  /**
   * 
   * @return enabled field
   */
  public boolean isEnabled()
  {
    return pcGetenabled(this);
  }

  /**
   * @param theEnabled
   *          enabled status
   */
  public void setEnabled(final boolean theEnabled)
  {
    pcSetenabled(this, theEnabled);
  }

  /**
   * 
   * @return displayName field
   */
  public String getDisplayName()
  {
    return pcGetdisplayName(this);
  }

  /**
   * 
   * @param theDisplayName
   *          display name
   */
  public void setDisplayName(final String theDisplayName)
  {
    pcSetdisplayName(this, theDisplayName);
  }

  /**
   * This method will return the dynamic extension type of this component.
   * 
   * @return The component type.
   */
  public String getType()
  {
    return pcGettype(this);
  }

  /**
   * This method will set the component type.
   * 
   * @param theType
   *          the component type.
   */
  public void setType(final String theType)
  {
    pcSettype(this, theType);
  }

  /**
   * 
   * @return isPickup field
   */
  public boolean isPickup()
  {
    return pcGetisPickup(this);
  }

  /**
   * 
   * @param theIsPickup
   *          true if pickup, false if not pickup
   */
  public void setPickup(final boolean theIsPickup)
  {
    pcSetisPickup(this, theIsPickup);
  }

  /**
   * 
   * @return the name this tag
   */
  public String getName()
  {
    return pcGetname(this);
  }

  /**
   * 
   * @param theName
   *          the name of this tag
   */
  public void setName(final String theName)
  {
    pcSetname(this, theName);
  }

  /**
   * @return the info tags
   */
  public List<ApplicationParameter> getInfo()
  {
    // Returns the live list, not a copy; elements added to it directly do not get their owner set,
    // unlike with addInfoTag.
    return pcGetinfo(this);
  }

  /**
   * @param theInfo
   *          the info tags
   */
  public void setInfo(final List<ApplicationParameter> theInfo)
  {
    // Installs the given list as is; the owner references of its elements are not touched.
    pcSetinfo(this, theInfo);
  }

  /**
   * @param theInfo
   *          information about the tag
   */
  public void addInfoTag(final ApplicationParameter theInfo)
  {
    // Both steps are needed: the list holds the element in memory, while the owner reference is
    // the mapped side that carries the ApplicationExtensionOID column.
    pcGetinfo(this).add(theInfo);
    theInfo.setOwningApplicationExtension(this);
  }

  /**
   * Returns the value of the named info tag.
   * 
   * @param theTag
   *          name of the info tag, not the message of the value
   * @return String constant value of info tag
   */
  public String getValueForInfoTag(final String theTag)
  {
    // Returns the first match in list order, so with duplicate names the earlier element wins; the
    // value is the stored form, encrypted if flagged, and null when no name matches.
    for (final ApplicationParameter applicationParameter : (List<ApplicationParameter>) pcGetinfo(this))
    {
      if (applicationParameter.getName().equals(theTag))
      {
        return applicationParameter.getValue();
      }
    }
    return null;
  }

  /**
   * Method getInfoTags.
   *
   * @return String[]
   */
  public String[] getInfoTags()
  {
    // The array is sized from the list and filled in iteration order, so index i here and in
    // getInfoValues refer to the same element.
    final String[] tags = new String[pcGetinfo(this).size()];

    int tagsIndex = 0;
    for (final ApplicationParameter applicationParameter : (List<ApplicationParameter>) pcGetinfo(this))
    {
      tags[tagsIndex++] = applicationParameter.getName();
    }

    return tags;
  }

  /**
   * Method getInfoTagNames.
   *
   * @return List<String>
   */
  public List<String> getInfoTagNames()
  {
    // Same names as getInfoTags, in the same order, but as a new modifiable list.
    final ArrayList<String> infoTagNames = new ArrayList<String>();

    for (final ApplicationParameter applicationParameter : (List<ApplicationParameter>) pcGetinfo(this))
    {
      infoTagNames.add(applicationParameter.getName());
    }

    return infoTagNames;
  }

  /**
   * Method getInfoTagByName.
   * It does not decrypt the secure values.
   * @param theName the name of the info tag
   *
   * @return the tag
   */
  public ApplicationParameter getInfoTagByName(final String theName)
  {
    // Returns the element itself, not a copy, so changes to it apply to this extension's info.
    for (final ApplicationParameter infoTag : (List<ApplicationParameter>) pcGetinfo(this))
    {
      if (infoTag.getName().equals(theName))
      {
        return infoTag;
      }
    }
    return null;
  }

  /**
   * Method getInfoValues.
   *
   * @return String[]
   */
  public String[] getInfoValues()
  {
    // Stored forms in list order, encrypted text included, parallel to getInfoTags.
    final String[] values = new String[pcGetinfo(this).size()];
    int tagsIndex = 0;
    for (final ApplicationParameter applicationParameter : (List<ApplicationParameter>) pcGetinfo(this))
    {
      values[tagsIndex++] = applicationParameter.getValue();
    }

    return values;
  }

  /**
   * @param theTag
   *          removes the ApplicationParameter from the list of info tags
   */
  public void removeInfoTag(final String theTag)
  {
    // A null list makes this a no-op, which can happen after pcClearFields.
    if (pcGetinfo(this) != null)
    {
      // Iterates over a snapshot so removing from the live list cannot cause
      // ConcurrentModificationException, and every match is removed, not only the first: info [a,
      // b, a] with theTag "a" leaves [b]. Each removed element also gets its own remove() call.
      for (final ApplicationParameter applicationParameter : new ArrayList<ApplicationParameter>(pcGetinfo(this)))
      {
        if (theTag.equals(applicationParameter.getName()))
        {
          pcGetinfo(this).remove(applicationParameter);
          applicationParameter.remove();
        }
      }
    }
  }

  /**
   * Returns the application parameters.
   * 
   * @return - the ApplicationParameter list.
   */
  public List<ApplicationParameter> getParameters()
  {
    // Returns the live list, not a copy.
    return pcGetparameters(this);
  }

  /**
   * Returns a list of the internal parameter names.
   * 
   * @return - A list of strings containing the parameter names.
   */
  public List<String> getParameterNames()
  {
    // Null elements are skipped, so the result can be shorter than the list.
    final List<String> parameterNames = new ArrayList<String>();
    for (final ApplicationParameter param : (List<ApplicationParameter>) pcGetparameters(this))
    {
      if (param != null)
      {
        parameterNames.add(param.getName());
      }
    }
    return parameterNames;
  }

  /**
   * Returns a ApplicationParameter object with the matching name.
   * 
   * @param theName
   *          name of the parameter
   * @return ApplicationParameter with matching name
   */
  public ApplicationParameter getParameterByName(final String theName)
  {

    // Null elements are skipped and the first name match is returned.
    for (final ApplicationParameter param : (List<ApplicationParameter>) pcGetparameters(this))
    {
      if (param != null && param.getName().equals(theName))
      {
        return param;
      }
    }
    return null;
  }

  /**
   * Method setParameters.
   * 
   * @param theParameters
   *          List<ApplicationParameter>
   */
  public void setParameters(final List<ApplicationParameter> theParameters)
  {
    // Installs the given list as is; owner references are not updated.
    pcSetparameters(this, theParameters);
  }

  /**
   * 
   * @param theParameter
   *          appplication extension parameter
   */
  public void addParameter(final ApplicationParameter theParameter)
  {

    // The element is appended and its owner is set so the mapped side carries this extension's
    // OID.
    pcGetparameters(this).add(theParameter);
    theParameter.setOwningApplicationExtension(this);
  }

  // Only empties the list; unlike removeApplicationParameter it calls no remove() on the elements,
  // and their owner references stay unchanged.
  public void removeAllParameters()
  {
    pcGetparameters(this).clear();
  }

  // Same as removeAllParameters, for the info list.
  public void removeAllInfoParameters()
  {
    pcGetinfo(this).clear();
  }

  /**
   * 
   * @param theTag
   *          String constant id of the parameter
   * @return the string constant value of the parameter
   */
  public String getValueForTag(final String theTag)
  {
    // The comparison runs as theTag.equals(name), so an element with a null name simply does not
    // match, while a null theTag throws NullPointerException.
    for (final ApplicationParameter applicationParameter : (List<ApplicationParameter>) pcGetparameters(this))
    {
      if (theTag.equals(applicationParameter.getName()))
      {
        return applicationParameter.getValue();
      }
    }
    return null;
  }

  /**
   * This method will return the clear text value of the parameter tag. It will
   * automatically decrypt it if it needs to use encryption.
   * 
   * @param theTag
   *          String constant id of the parameter
   * @return the string constant value of the parameter
   */
  public String getClearValueForTag(final String theTag)
  {
    for (final ApplicationParameter applicationParameter : (List<ApplicationParameter>) pcGetparameters(this))
    {
      if (theTag.equals(applicationParameter.getName()))
      {
        // getClearValue decrypts only when the flag is set and returns null for a null stored
        // value, so both branches give plain text for the first matching parameter.
        return applicationParameter.isShouldEncrypt()
                                                     ? applicationParameter.getClearValue()
                                                     : applicationParameter.getValue();
      }
    }
    return null;
  }

  /**
   * 
   * @return the string constants assigned to the parameter tag
   */
  public String[] getTags()
  {
    // Parallel to getValues: index i in both arrays describes the same parameter.
    final String[] tags = new String[pcGetparameters(this).size()];

    int tagsIndex = 0;
    for (final ApplicationParameter applicationParameter : (List<ApplicationParameter>) pcGetparameters(this))
    {
      tags[tagsIndex++] = applicationParameter.getName();

    }

    return tags;
  }

  /**
   * 
   * @return the string constants of the values associated with the parameter tag
   */
  public String[] getValues()
  {
    // Stored forms, so flagged parameters appear encrypted here.
    final String[] values = new String[pcGetparameters(this).size()];

    int tagsIndex = 0;
    for (final ApplicationParameter applicationParameter : (List<ApplicationParameter>) pcGetparameters(this))
    {
      values[tagsIndex++] = applicationParameter.getValue();

    }

    return values;
  }

  /**
   * 
   * @param theTag
   *          String constant tag id
   * @param theValue
   *          String constant of the parameter
   */
  public void setParameter(final String theTag, final String theValue)
  {
    // Every parameter with a matching name is updated, not just the first, and each update goes
    // through setValue, so flagged parameters get the new value encrypted.
    boolean parameterModifyed = false;
    for (final ApplicationParameter applicationParameter : (List<ApplicationParameter>) pcGetparameters(this))
    {
      if (theTag.equals(applicationParameter.getName()))
      {
        applicationParameter.setValue(theValue);
        parameterModifyed = true;
      }

    }

    // With no match, a new unflagged parameter is built, given this extension as owner, persisted
    // and appended. For example, with parameters [host, port], setParameter("user", "x") adds a
    // third entry, while setParameter("port", "22") only updates the existing one.
    if (!parameterModifyed)
    {
      final ApplicationParameter applicationParameter = new ApplicationParameter(theTag,
                                                                                 theValue);
      applicationParameter.setOwningApplicationExtension(this);
      applicationParameter.persist();
      pcGetparameters(this).add(applicationParameter);
    }
  }

  /**
   * @param theTag
   *          removes the ApplicationParameter from the list of parameters
   */
  public void removeApplicationParameter(final String theTag)
  {
    if (pcGetparameters(this) != null)
    {
      // A snapshot is iterated so the live list can be changed; all parameters with the name are
      // dropped from the list and each gets its own remove() call.
      for (final ApplicationParameter applicationParameter : new ArrayList<ApplicationParameter>(pcGetparameters(this)))
      {
        if (theTag.equals(applicationParameter.getName()))
        {
          pcGetparameters(this).remove(applicationParameter);
          applicationParameter.remove();
        }
      }
    }
  }

  /**
   * @return List of ProcessingStepParameterSets
   */
  public List<ProcessingStepParameterSet> getParameterSets()
  {
    // Returns the live ordered list; its order is what the Sequence order column stores.
    return pcGetparameterSets(this);
  }

  /**
   * Returns a ApplicationExtensionParameterSet object with the matching name.
   * 
   * @param theName
   *          name of the parameter set to locate
   * @return Parameter set with the correct name if it exists. Otherwise null.
   */
  public ProcessingStepParameterSet getParameterSetByName(final String theName)
  {
    // Matches by name and returns the first set in list order; null when none match.
    for (final ProcessingStepParameterSet set : (List<ProcessingStepParameterSet>) pcGetparameterSets(this))
    {
      if (set.getName().equals(theName))
      {
        return set;
      }
    }
    return null;
  }

  /**
   * @param theParamterSets
   *          - the parameter set which we need to set
   */
  public void setParameterSets(final List<ProcessingStepParameterSet> theParamterSets)
  {
    // Installs the given list as is; the owning component of each set is not updated.
    pcSetparameterSets(this, theParamterSets);
  }

  /**
   * @param applicationExtensionParameterSet
   *          - adds a paramter set to this component.
   */
  @SuppressWarnings("deprecation")
  public void addProcessingStepParameterSet(final ProcessingStepParameterSet applicationExtensionParameterSet)
  {
    // Appends at the end, so the new set takes the next sequence position, and points the set back
    // at this extension as its owning component.
    pcGetparameterSets(this).add(applicationExtensionParameterSet);
    applicationExtensionParameterSet.setOwningComponent(this);

  }

  /**
   * Remove a specific Parameter Set by name.
   * 
   * @param set
   *          The set to remove.
   */
  public void removeParameterSet(final ProcessingStepParameterSet set)
  {
    if (pcGetparameterSets(this) != null)
    {
      // Matching is by name, not identity, so every set sharing the argument's name is removed,
      // and remove() is called on the matched list elements rather than on the argument itself.
      for (final ProcessingStepParameterSet parameterSet : new ArrayList<ProcessingStepParameterSet>(pcGetparameterSets(this)))
      {
        if (parameterSet.getName().equals(set.getName()))
        {
          pcGetparameterSets(this).remove(parameterSet);
          parameterSet.remove();
        }
      }
    }
  }

  /**
   * Removes every parameter set from this tag and from the database.
   */
  public void clearParameterSets()
  {
    // iter.remove() drops the set from the list without disturbing the iteration; the set's own
    // remove() follows for each element.
    final Iterator<ProcessingStepParameterSet> iter = pcGetparameterSets(this).iterator();
    while (iter.hasNext())
    {
      final ProcessingStepParameterSet paramSet = iter.next();
      iter.remove();
      paramSet.remove();
    }
  }

  /**
   * This method will return a copy of the object, including copies of its
   * info tags and parameters.
   *
   * @return an object that is a copy of this object.
   */
  @Override
  public Object copy()
  {
    // The copy starts empty from the no-argument constructor, so its id and version stay 0 and it
    // has no parameter sets; copyInto fills the rest.
    final Object theCopy = new ApplicationExtension();
    this.copyInto(theCopy);
    return theCopy;
  }

  /**
   * This method will take the current object, and copy this objects values into
   * the primary object. It will make a COPY of the info tags and parameters.
   *
   * @param primary
   *          the object we want to copy this back into. If null nothing is
   *          copied.
   */
  @Override
  public void copyInto(final Object primary)
  {
    if (primary == null)
    {
      return;
    }
    final ApplicationExtension theCopy = (ApplicationExtension) primary;
    // Values go through the public setters, so if theCopy is managed the changes are reported to
    // its manager.
    theCopy.setEnabled(this.isEnabled());
    theCopy.setName(this.getName());
    theCopy.setPickup(this.isPickup());
    theCopy.setDisplayName(this.getDisplayName());
    theCopy.setType(this.getType());

    // Parameter sets are not copied.

    theCopy.removeAllInfoParameters();
    for (final ApplicationParameter info2 : (List<ApplicationParameter>) pcGetinfo(this))
    {
      // Each element is duplicated with ApplicationParameter.copy, so the target gets new rows
      // owned by theCopy with the same names, stored values and flags, and the source elements
      // stay untouched.
      theCopy.addInfoTag((ApplicationParameter) info2.copy());
    }
    theCopy.removeAllParameters();
    for (final ApplicationParameter parameter : (List<ApplicationParameter>) pcGetparameters(this))
    {
      theCopy.addParameter((ApplicationParameter) parameter.copy());
    }
  }

  // Not assigned in this class, so it stays 0 and absolute indexes equal the case numbers below.
  private static int             pcInheritedFieldCount;
  // Position gives the field number: displayName 0, enabled 1, info 2, isPickup 3, jpaId 4,
  // jpaVersion 5, name 6, parameterSets 7, parameters 8, type 9. The helpers, switches,
  // readExternal indexes and the key field number 4 all depend on this order.
  private static String[]        pcFieldNames          = {
      "displayName",
      "enabled",
      "info",
      "isPickup",
      "jpaId",
      "jpaVersion",
      "name",
      "parameterSets",
      "parameters",
      "type"                                          };
  // Parallel to pcFieldNames, one type per field.
  private static Class[]         pcFieldTypes          = {
      ApplicationExtension.cachedStringClass != null ? ApplicationExtension.cachedStringClass
          : (ApplicationExtension.cachedStringClass = classForName("java.lang.String")),
      Boolean.TYPE,
      ApplicationExtension.cachedListClass != null ? ApplicationExtension.cachedListClass
          : (ApplicationExtension.cachedListClass = classForName("java.util.List")),
      Boolean.TYPE,
      Long.TYPE,
      Integer.TYPE,
      ApplicationExtension.cachedStringClass != null ? ApplicationExtension.cachedStringClass
          : (ApplicationExtension.cachedStringClass = classForName("java.lang.String")),
      ApplicationExtension.cachedListClass != null ? ApplicationExtension.cachedListClass
          : (ApplicationExtension.cachedListClass = classForName("java.util.List")),
      ApplicationExtension.cachedListClass != null ? ApplicationExtension.cachedListClass
          : (ApplicationExtension.cachedListClass = classForName("java.util.List")),
      ApplicationExtension.cachedStringClass != null ? ApplicationExtension.cachedStringClass
          : (ApplicationExtension.cachedStringClass = classForName("java.lang.String")) };
  // One entry per field in pcFieldNames order, passed to PCRegistry along with the names and
  // types.
  private static byte[]          pcFieldFlags          = {
      26,
      26,
      5,
      26,
      26,
      21,
      26,
      5,
      5,
      26                                              };
  private static Class           pcPCSuperclass;
  // Set to true once a version value has been assigned, through pcReplaceField case 5 or an
  // unmanaged pcSetjpaVersion; pcIsDetached then treats an instance with version 0 as detached.
  protected transient boolean    pcVersionInit;
  // Null while unmanaged; transient, so writeExternal writes it explicitly.
  protected transient StateManager pcStateManager;
  static Class                   cachedStringClass;
  static Class                   cachedListClass;
  static Class                   cachedApplicationExtensionClass;
  private transient Object       pcDetachedState;

  // Registers this class's metadata and a prototype instance with PCRegistry at class
  // initialization.
  static
  {
    PCRegistry.register(cachedApplicationExtensionClass != null
                            ? cachedApplicationExtensionClass
                            : (cachedApplicationExtensionClass = classForName("com.dalrolia.b2bi.exchangepoint.ApplicationExtension")),
                        pcFieldNames,
                        pcFieldTypes,
                        pcFieldFlags,
                        pcPCSuperclass,
                        "ApplicationExtension",
                        new ApplicationExtension());
  }

  public int pcGetEnhancementContractVersion()
  {
    return 2;
  }

  // Converts ClassNotFoundException to NoClassDefFoundError so the lookup works in static
  // initializers.
  static Class classForName(String str)
  {
    try
    {
      return Class.forName(str);
    }
    catch (ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  // Unlike the constructor, this sets all three lists to null, so a cleared instance has no lists
  // until the manager replaces those fields; addInfoTag or addParameter called before that would
  // throw NullPointerException.
  protected void pcClearFields()
  {
    displayName = null;
    enabled = false;
    info = null;
    isPickup = false;
    jpaId = 0L;
    jpaVersion = 0;
    name = null;
    parameterSets = null;
    parameters = null;
    type = null;

  }

  public PersistenceCapable pcNewInstance(StateManager sm,
                                          Object oid,
                                          boolean clear)
  {
    // With clear true the three lists become null. oid must be a LongId; its value becomes jpaId.
    ApplicationExtension applicationExtension = new ApplicationExtension();
    if (clear)
    {
      applicationExtension.pcClearFields();
    }
    applicationExtension.pcStateManager = sm;
    applicationExtension.pcCopyKeyFieldsFromObjectId(oid);
    return applicationExtension;
  }

  public PersistenceCapable pcNewInstance(StateManager sm,
                                          boolean clear)
  {
    ApplicationExtension applicationExtension = new ApplicationExtension();
    if (clear)
    {
      applicationExtension.pcClearFields();
    }
    applicationExtension.pcStateManager = sm;
    return applicationExtension;
  }

  // Equals the length of pcFieldNames.
  protected static int pcGetManagedFieldCount()
  {
    return 10;
  }

  public void pcReplaceField(int index)
  {
    int j = index - pcInheritedFieldCount;
    if (j < 0)
    {
      throw new IllegalArgumentException();
    }
    switch (j)
    {
    case 0:
      displayName = pcStateManager.replaceStringField(this, index);
      return;

    case 1:
      enabled = pcStateManager.replaceBooleanField(this, index);
      return;

    case 2:
      info = (java.util.List) pcStateManager.replaceObjectField(this, index);
      return;

    case 3:
      isPickup = pcStateManager.replaceBooleanField(this, index);
      return;

    case 4:
      jpaId = pcStateManager.replaceLongField(this, index);
      return;

    case 5:
      // Loading the version from the manager also marks it as initialized for pcIsDetached.
      jpaVersion = pcStateManager.replaceIntField(this, index);
      pcVersionInit = true;
      return;

    case 6:
      name = pcStateManager.replaceStringField(this, index);
      return;

    case 7:
      parameterSets = (java.util.List) pcStateManager.replaceObjectField(this,
                                                                         index);
      return;

    case 8:
      parameters = (java.util.List) pcStateManager.replaceObjectField(this, index);
      return;

    case 9:
      type = pcStateManager.replaceStringField(this, index);
      return;
    }
    // Reached for an index past field 9.
    throw new IllegalArgumentException();
  }

  // Fields are processed in array order; a bad index throws after the earlier ones are already
  // replaced.
  public void pcReplaceFields(int fields[])
  {
    int i = fields.length;
    for (int j = 0; j < i; j++)
    {
      pcReplaceField(fields[j]);
    }

  }

  // Hands raw field values to the manager without calling accessingField.
  public void pcProvideField(int index)
  {
    int j = index - pcInheritedFieldCount;
    if (j < 0)
    {
      throw new IllegalArgumentException();
    }
    switch (j)
    {
    case 0:
      pcStateManager.providedStringField(this, index, displayName);
      return;

    case 1:
      pcStateManager.providedBooleanField(this, index, enabled);
      return;

    case 2:
      pcStateManager.providedObjectField(this, index, info);
      return;

    case 3:
      pcStateManager.providedBooleanField(this, index, isPickup);
      return;

    case 4:
      pcStateManager.providedLongField(this, index, jpaId);
      return;

    case 5:
      pcStateManager.providedIntField(this, index, jpaVersion);
      return;

    case 6:
      pcStateManager.providedStringField(this, index, name);
      return;

    case 7:
      pcStateManager.providedObjectField(this, index, parameterSets);
      return;

    case 8:
      pcStateManager.providedObjectField(this, index, parameters);
      return;

    case 9:
      pcStateManager.providedStringField(this, index, type);
      return;
    }
    throw new IllegalArgumentException();
  }

  public void pcProvideFields(int fields[])
  {
    int i = fields.length;
    for (int j = 0; j < i; j++)
    {
      pcProvideField(fields[j]);
    }

  }

  // List fields are copied by reference, so after copying the two instances share the same info,
  // parameterSets and parameters lists.
  protected void pcCopyField(ApplicationExtension applicationExtension, int index)
  {
    int j = index - pcInheritedFieldCount;
    if (j < 0)
    {
      throw new IllegalArgumentException();
    }
    switch (j)
    {
    case 0:
      displayName = applicationExtension.displayName;
      return;

    case 1:
      enabled = applicationExtension.enabled;
      return;

    case 2:
      info = applicationExtension.info;
      return;

    case 3:
      isPickup = applicationExtension.isPickup;
      return;

    case 4:
      jpaId = applicationExtension.jpaId;
      return;

    case 5:
      jpaVersion = applicationExtension.jpaVersion;
      return;

    case 6:
      name = applicationExtension.name;
      return;

    case 7:
      parameterSets = applicationExtension.parameterSets;
      return;

    case 8:
      parameters = applicationExtension.parameters;
      return;

    case 9:
      type = applicationExtension.type;
      return;
    }
    throw new IllegalArgumentException();
  }

  // Both instances must share one non-null manager: differing managers throw
  // IllegalArgumentException, while two unmanaged instances pass the first check and throw
  // IllegalStateException.
  public void pcCopyFields(Object obj, int fields[])
  {
    ApplicationExtension applicationExtension = (ApplicationExtension) obj;
    if (applicationExtension.pcStateManager != pcStateManager)
    {
      throw new IllegalArgumentException();
    }
    if (pcStateManager == null)
    {
      throw new IllegalStateException();
    }
    int i = fields.length;
    for (int j = 0; j < i; j++)
    {
      pcCopyField(applicationExtension, fields[j]);
    }

  }

  public Object pcGetGenericContext()
  {
    if (pcStateManager == null)
    {
      return null;
    }
    else
    {
      return pcStateManager.getGenericContext();
    }
  }

  @Override
  public Object pcFetchObjectId()
  {
    if (pcStateManager == null)
    {
      return null;
    }
    else
    {
      return pcStateManager.fetchObjectId();
    }
  }

  @Override
  public boolean pcIsDeleted()
  {
    if (pcStateManager == null)
    {
      return false;
    }
    else
    {
      return pcStateManager.isDeleted();
    }
  }

  // RedefinitionHelper.dirtyCheck runs before the manager reports isDirty.
  public boolean pcIsDirty()
  {
    if (pcStateManager == null)
    {
      return false;
    }
    StateManager sm = pcStateManager;
    RedefinitionHelper.dirtyCheck(sm);
    return sm.isDirty();
  }

  public boolean pcIsNew()
  {
    if (pcStateManager == null)
    {
      return false;
    }
    else
    {
      return pcStateManager.isNew();
    }
  }

  public boolean pcIsPersistent()
  {
    if (pcStateManager == null)
    {
      return false;
    }
    else
    {
      return pcStateManager.isPersistent();
    }
  }

  public boolean pcIsTransactional()
  {
    if (pcStateManager == null)
    {
      return false;
    }
    else
    {
      return pcStateManager.isTransactional();
    }
  }

  public boolean pcSerializing()
  {
    if (pcStateManager == null)
    {
      return false;
    }
    else
    {
      return pcStateManager.serializing();
    }
  }

  public void pcDirty(String fieldName)
  {
    if (pcStateManager == null)
    {
      return;
    }
    else
    {
      pcStateManager.dirty(fieldName);
      return;
    }
  }

  @Override
  public StateManager pcGetStateManager()
  {
    return pcStateManager;
  }

  // Unmanaged instances report their own jpaVersion, boxed anew on each call, instead of null as
  // the nested class does.
  public Object pcGetVersion()
  {
    if (pcStateManager == null)
    {
      return new Integer(jpaVersion);
    }
    else
    {
      return pcStateManager.getVersion();
    }
  }

  // Synchronized; an existing manager decides its successor through replaceStateManager.
  public synchronized void pcReplaceStateManager(StateManager sm)
      throws SecurityException
  {
    if (pcStateManager != null)
    {
      pcStateManager = pcStateManager.replaceStateManager(sm);
    }
    else
    {
      pcStateManager = sm;
    }
  }

  // Both forms throw InternalException; keys are only read from a LongId into jpaId.
  public void pcCopyKeyFieldsToObjectId(FieldSupplier supplier, Object oid)
  {
    throw new InternalException();
  }

  public void pcCopyKeyFieldsToObjectId(Object oid)
  {
    throw new InternalException();
  }

  public void pcCopyKeyFieldsFromObjectId(FieldConsumer consumer,
                                          Object oid)
  {
    // oid must be a LongId; jpaId is field 4 in this class.
    LongId id = (LongId) oid;
    consumer.storeLongField(4 + pcInheritedFieldCount, id.getId());
  }

  // Writes jpaId directly without notifying any manager.
  public void pcCopyKeyFieldsFromObjectId(Object oid)
  {
    LongId id = (LongId) oid;
    jpaId = id.getId();
  }

  // The oid is cast to String, so only the key's text form is accepted here.
  public Object pcNewObjectIdInstance(Object oid)
  {
    return new LongId(cachedApplicationExtensionClass != null
                          ? cachedApplicationExtensionClass
                          : (cachedApplicationExtensionClass = classForName("com.dalrolia.b2bi.exchangepoint.ApplicationExtension")),
                      (String) oid);
  }

  // An unsaved instance yields a LongId built from 0.
  public Object pcNewObjectIdInstance()
  {
    return new LongId(cachedApplicationExtensionClass != null
                          ? cachedApplicationExtensionClass
                          : (cachedApplicationExtensionClass = classForName("com.dalrolia.b2bi.exchangepoint.ApplicationExtension")),
                      jpaId);
  }

  // Field index 0; like every getter below, it calls accessingField before returning the raw value
  // when a manager is attached.
  private static final String pcGetdisplayName(ApplicationExtension instance)
  {
    if (instance.pcStateManager == null)
    {
      return instance.displayName;
    }
    else
    {
      int i = pcInheritedFieldCount + 0;
      instance.pcStateManager.accessingField(i);
      return instance.displayName;
    }
  }

  // With a manager, the old and new values go to the manager, which performs the write.
  private static final void pcSetdisplayName(ApplicationExtension instance,
                                             String val)
  {
    if (instance.pcStateManager == null)
    {
      instance.displayName = val;
      return;
    }
    else
    {
      instance.pcStateManager.settingStringField(instance,
                                                             pcInheritedFieldCount + 0,
                                                             instance.displayName,
                                                             val,
                                                             0);

      return;
    }
  }

  private static final boolean pcGetenabled(ApplicationExtension instance)
  {
    if (instance.pcStateManager == null)
    {
      return instance.enabled;
    }
    else
    {
      int i = pcInheritedFieldCount + 1;
      instance.pcStateManager.accessingField(i);
      return instance.enabled;
    }
  }

  private static final void pcSetenabled(ApplicationExtension instance,
                                         boolean val)
  {
    if (instance.pcStateManager == null)
    {
      instance.enabled = val;
      return;
    }
    else
    {
      instance.pcStateManager.settingBooleanField(instance,
                                                              pcInheritedFieldCount + 1,
                                                              instance.enabled,
                                                              val,
                                                              0);

      return;
    }
  }

  // Field index 2; the info list is lazily fetched, so accessingField lets the manager load it
  // before the list is returned.
  private static final java.util.List pcGetinfo(ApplicationExtension instance)
  {
    if (instance.pcStateManager == null)
    {
      return instance.info;
    }
    else
    {
      int i = pcInheritedFieldCount + 2;
      instance.pcStateManager.accessingField(i);
      return instance.info;
    }
  }

  // The new list goes to the manager together with the old one rather than being assigned here
  // when managed.
  private static final void pcSetinfo(ApplicationExtension instance,
                                      java.util.List list)
  {
    if (instance.pcStateManager == null)
    {
      instance.info = list;
      return;
    }
    else
    {
      instance.pcStateManager.settingObjectField(instance,
                                                             pcInheritedFieldCount + 2,
                                                             instance.info,
                                                             list,
                                                             0);

      return;
    }
  }

  private static final boolean pcGetisPickup(ApplicationExtension instance)
  {
    if (instance.pcStateManager == null)
    {
      return instance.isPickup;
    }
    else
    {
      int i = pcInheritedFieldCount + 3;
      instance.pcStateManager.accessingField(i);
      return instance.isPickup;
    }
  }

  private static final void pcSetisPickup(ApplicationExtension instance,
                                          boolean val)
  {
    if (instance.pcStateManager == null)
    {
      instance.isPickup = val;
      return;
    }
    else
    {
      instance.pcStateManager.settingBooleanField(instance,
                                                              pcInheritedFieldCount + 3,
                                                              instance.isPickup,
                                                              val,
                                                              0);

      return;
    }
  }

  // Field index 4, the key field named by pcCopyKeyFieldsFromObjectId.
  private static final long pcGetjpaId(ApplicationExtension instance)
  {
    if (instance.pcStateManager == null)
    {
      return instance.jpaId;
    }
    else
    {
      int i = pcInheritedFieldCount + 4;
      instance.pcStateManager.accessingField(i);
      return instance.jpaId;
    }
  }

  private static final void pcSetjpaId(ApplicationExtension instance,
                                       long val)
  {
    if (instance.pcStateManager == null)
    {
      instance.jpaId = val;
      return;
    }
    else
    {
      instance.pcStateManager.settingLongField(instance,
                                                           pcInheritedFieldCount + 4,
                                                           instance.jpaId,
                                                           val,
                                                           0);

      return;
    }
  }

  // Field index 5, the optimistic-locking version.
  private static final int pcGetjpaVersion(ApplicationExtension instance)
  {
    if (instance.pcStateManager == null)
    {
      return instance.jpaVersion;
    }
    else
    {
      int i = pcInheritedFieldCount + 5;
      instance.pcStateManager.accessingField(i);
      return instance.jpaVersion;
    }
  }

  // Only the unmanaged branch sets pcVersionInit; with a manager, initialization is marked when
  // the value comes back through pcReplaceField.
  private static final void pcSetjpaVersion(ApplicationExtension instance,
                                            int val)
  {
    if (instance.pcStateManager == null)
    {
      instance.jpaVersion = val;
      instance.pcVersionInit = true;
      return;
    }
    else
    {
      instance.pcStateManager.settingIntField(instance,
                                                          pcInheritedFieldCount + 5,
                                                          instance.jpaVersion,
                                                          val,
                                                          0);

      return;
    }
  }

  private static final String pcGetname(ApplicationExtension instance)
  {
    if (instance.pcStateManager == null)
    {
      return instance.name;
    }
    else
    {
      int i = pcInheritedFieldCount + 6;
      instance.pcStateManager.accessingField(i);
      return instance.name;
    }
  }

  private static final void pcSetname(ApplicationExtension instance,
                                      String val)
  {
    if (instance.pcStateManager == null)
    {
      instance.name = val;
      return;
    }
    else
    {
      instance.pcStateManager.settingStringField(instance,
                                                             pcInheritedFieldCount + 6,
                                                             instance.name,
                                                             val,
                                                             0);

      return;
    }
  }

  // Field index 7, the ordered parameter-set list.
  private static final java.util.List pcGetparameterSets(ApplicationExtension instance)
  {
    if (instance.pcStateManager == null)
    {
      return instance.parameterSets;
    }
    else
    {
      int i = pcInheritedFieldCount + 7;
      instance.pcStateManager.accessingField(i);
      return instance.parameterSets;
    }
  }

  private static final void pcSetparameterSets(ApplicationExtension instance,
                                               java.util.List list)
  {
    if (instance.pcStateManager == null)
    {
      instance.parameterSets = list;
      return;
    }
    else
    {
      instance.pcStateManager.settingObjectField(instance,
                                                             pcInheritedFieldCount + 7,
                                                             instance.parameterSets,
                                                             list,
                                                             0);

      return;
    }
  }

  // Field index 8; every parameter lookup and mutation method reads the list through here.
  private static final java.util.List pcGetparameters(ApplicationExtension instance)
  {
    if (instance.pcStateManager == null)
    {
      return instance.parameters;
    }
    else
    {
      int i = pcInheritedFieldCount + 8;
      instance.pcStateManager.accessingField(i);
      return instance.parameters;
    }
  }

  private static final void pcSetparameters(ApplicationExtension instance,
                                            java.util.List list)
  {
    if (instance.pcStateManager == null)
    {
      instance.parameters = list;
      return;
    }
    else
    {
      instance.pcStateManager.settingObjectField(instance,
                                                             pcInheritedFieldCount + 8,
                                                             instance.parameters,
                                                             list,
                                                             0);

      return;
    }
  }

  // Field index 9, the type.
  private static final String pcGettype(ApplicationExtension instance)
  {
    if (instance.pcStateManager == null)
    {
      return instance.type;
    }
    else
    {
      int i = pcInheritedFieldCount + 9;
      instance.pcStateManager.accessingField(i);
      return instance.type;
    }
  }

  private static final void pcSettype(ApplicationExtension instance,
                                      String val)
  {
    if (instance.pcStateManager == null)
    {
      instance.type = val;
      return;
    }
    else
    {
      instance.pcStateManager.settingStringField(instance,
                                                             pcInheritedFieldCount + 9,
                                                             instance.type,
                                                             val,
                                                             0);

      return;
    }
  }

  // Decides in order: a manager's answer if one is attached; then TRUE for detached state that is
  // set and not DESERIALIZED; then TRUE for a nonzero version, or for a version that was
  // initialized even at 0; otherwise null. A new unmanaged ApplicationExtension with version 0 and
  // pcVersionInit false returns null.
  public Boolean pcIsDetached()
  {
    if (pcStateManager != null)
    {
      if (pcStateManager.isDetached())
      {
        return Boolean.TRUE;
      }
      else
      {
        return Boolean.FALSE;
      }
    }
    if (pcGetDetachedState() != null
        && pcGetDetachedState() != PersistenceCapable.DESERIALIZED)
    {
      return Boolean.TRUE;
    }
    if (jpaVersion != 0)
    {
      return Boolean.TRUE;
    }
    if (pcVersionInit)
    {
      return Boolean.TRUE;
    }
    else
    {
      return null;
    }
  }

  public Object pcGetDetachedState()
  {
    return pcDetachedState;
  }

  public void pcSetDetachedState(Object state)
  {
    pcDetachedState = state;
  }

  // Reads must mirror writeExternal exactly: hook, detached state, manager, then the fields in
  // pcFieldNames order.
  @Override
  public void readExternal(ObjectInput in) throws IOException,
      ClassNotFoundException
  {
    pcReadUnmanaged(in);
    pcSetDetachedState(in.readObject());
    pcReplaceStateManager((StateManager) in.readObject());
    displayName = (String) in.readObject();
    enabled = in.readBoolean();
    info = (java.util.List) in.readObject();
    // After each list is read, a restored manager is told the list's field index, 2 for info, 7
    // for parameterSets and 8 for parameters, matching pcFieldNames, so it can handle the
    // deserialized list.
    if (pcStateManager != null)
    {
      pcStateManager.proxyDetachedDeserialized(2);
    }
    isPickup = in.readBoolean();
    jpaId = in.readLong();
    jpaVersion = in.readInt();
    name = (String) in.readObject();
    parameterSets = (java.util.List) in.readObject();
    if (pcStateManager != null)
    {
      pcStateManager.proxyDetachedDeserialized(7);
    }
    parameters = (java.util.List) in.readObject();
    if (pcStateManager != null)
    {
      pcStateManager.proxyDetachedDeserialized(8);
    }
    type = (String) in.readObject();
  }

  // Empty hook; reads nothing, paired with pcWriteUnmanaged.
  protected void pcReadUnmanaged(ObjectInput in) throws IOException,
      ClassNotFoundException
  {
  }

  // A managed instance whose writeDetached returns true has been written by its manager; an
  // unmanaged one writes its detached state and a null manager so readExternal's first two reads
  // line up.
  @Override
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
    // Field order must stay identical to readExternal, which reads these values back one by one.
    out.writeObject(displayName);
    out.writeBoolean(enabled);
    out.writeObject(info);
    out.writeBoolean(isPickup);
    out.writeLong(jpaId);
    out.writeInt(jpaVersion);
    out.writeObject(name);
    out.writeObject(parameterSets);
    out.writeObject(parameters);
    out.writeObject(type);
  }

  // Empty hook; writes nothing, paired with pcReadUnmanaged.
  protected void pcWriteUnmanaged(ObjectOutput out) throws IOException
  {
  }

}
