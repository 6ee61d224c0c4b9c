/*
 * Keeps a persistent record of a CPA template: the owning Party, the path of the stored file, and
 * an optional description, mapped by JPA to the CpaTemplateFiles table. Templates come in two
 * ways. One constructor takes an existing path. The other copies an input stream into a
 * counter-numbered XML file under a "cpatemplates" directory and records that file's absolute
 * path. The public getters go through static pc accessors, which tell the OpenJPA StateManager
 * about each read when one is attached. The remaining pc members implement PersistenceCapable and
 * Externalizable. All of them tie the five managed fields to one fixed index order, and the static
 * initializer registers that order with PCRegistry.
 */
package com.elronor.webservices.collaboration.profiles.cppa.template;

import com.dalrolia.haboob.util.StreamUtil;
import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.Party;
import com.elronor.persistence.AbstractPersistableObject;
import com.elronor.persistence.DataStoreIdentity;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.Counter;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.util.VirtualData;
import com.elronor.util.file.FileRegistry;

import java.io.Externalizable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Version;

import org.apache.log4j.Logger;
import org.apache.openjpa.enhance.FieldConsumer;
import org.apache.openjpa.enhance.FieldSupplier;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.RedefinitionHelper;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.util.InternalException;
import org.apache.openjpa.util.LongId;

/**
 * Represents a cpa template uploaded to the server for distribution.
 */
@Entity
@Table(name = "CpaTemplateFiles")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value =
{ "DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL" }, justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public class CpaTemplateFile extends AbstractPersistableObject implements PersistenceCapable, Externalizable
{
  /**
   * the logger
   */
  private static final Logger logger = Logger.getLogger(CpaTemplateFile.class);
  /**
   * constant used to refer to the cpa template counter
   */
  private static final String CPA_TEMPLATE_NAME_COUNTER = "CpaTemplateFile";

  // Primary key, assigned by the datastore; it reads 0 until then. equals and hashCode depend on
  // this value alone.
  @Id
  @Column(name = "OID")
  @GeneratedValue
  private long jpaId;

  // Optimistic-lock version column; pcIsDetached treats a nonzero value as a sign of detachment.
  @Version
  @Column(name = "JdoVersion")
  private int jpaVersion;

  // Lazily fetched and read through pcGetowningParty, so the state manager can load it on access;
  // persisting this template cascades the persist to a new Party.
  @ManyToOne(cascade = CascadeType.PERSIST, fetch = FetchType.LAZY)
  @JoinColumn(name = "PartyOID")
  private Party owningParty;

  // Read by getContent to load the template; when built from a stream this is an absolute path.
  @Column(name = "Path")
  private String path;

  @Column(name = "Description")
  private String description;

  // Not a managed field: a cache of the datastore object id in string form, filled on the first
  // getId call.
  private transient String id;

  // Cache filled by the first getContent call; after that the file is not read again.
  private transient VirtualData content;

  // Runs no argument checks and leaves every field at its default; pcNewInstance and the static
  // registration use it.
  public CpaTemplateFile() {
    super();
  }

  /**
   * Constructs a new instance of CpaTemplateFile.
   * 
   * @param owningParty the {@link Party} to which this template belongs; cannot be
   *          <code>null</code>
   * @param path the physical path to the stored template; cannot be <code>null</code> or blank
   * @param description optional description of the template
   */
  public CpaTemplateFile(Party owningParty, String path, String description)
  {
    super();

    if (owningParty == null)
    {
      throw new IllegalArgumentException("Owner cannot be null");
    }

    if (StringUtil.isNullEmptyOrBlank(path))
    {
      throw new IllegalArgumentException("Path cannot be blank.");
    }

    // Plain field writes are enough here, because a new instance has no state manager attached
    // yet.
    this.owningParty = owningParty;
    this.path = path;
    this.description = description;
  }

  /**
   * Constructs a new instance of CpaTemplateFile.
   * 
   * @param owningParty the {@link Party} to which this template belongs; cannot be
   *          <code>null</code>
   * @param is cannot be <code>null</code>; stream containing the template to be stored
   * @param description optional description of the template
   * @throws IOException if there is a problem storing off the template
   */
  public CpaTemplateFile(Party owningParty, InputStream is, String description)
      throws IOException
  {
    super();

    if (owningParty == null)
    {
      throw new IllegalArgumentException("Owner cannot be null");
    }

    if (is == null)
    {
      throw new IllegalArgumentException("InputStream cannot be null.");
    }

    this.owningParty = owningParty;
    this.description = description;
    // The file is written during construction, whether or not this object is later persisted; copy
    // closes the caller's stream.
    this.path = storeCpaTemplate(is);
  }

  /**
   * Returns the persistence id as a number.
   * 
   * @return the persistence id
   */
  public long getJpaId()
  {
    // Reads via the accessor so an attached state manager can load the field first.
    return pcGetjpaId(this);
  }

  /**
   * Returns the persistence version.
   * 
   * @return the persistence version
   */
  public int getJpaVersion()
  {
    return pcGetjpaVersion(this);
  }

  /**
   * Store a Cpa Template to the filesystem.
   * 
   * @param is the stream containing the cpa template to store
   * @return the absolute path to the stored cpa template file
   * @throws IOException if there is a problem while storing the file
   */
  private String storeCpaTemplate(InputStream is) throws IOException
  {
    // Each call makes the directory if needed and takes a fresh number from the shared counter, so
    // two calls never share a name.
    final File outFile = new File(generateDirectory(), generateFilename());

    // Creates the file, or truncates an existing one; copy closes this stream.
    OutputStream os = new FileOutputStream(outFile);

    copy(is, os);

    // The absolute path is stored so later reads do not depend on the working directory.
    return outFile.getAbsolutePath();
  }

  /**
   * Generate Cpa Template storage directory.
   * 
   * @return a {@link File} representing the generated directory
   */
  private File generateDirectory()
  {
    // The base directory comes from the FileRegistry entry named "commonPath".
    final File commonPathDirectory = FileRegistry.getInstance().getFile("commonPath");
    final File templatesDirectory = new File(commonPathDirectory, "cpatemplates");

    // A mkdirs failure is only logged at debug level and the directory is returned anyway, so the
    // error shows up when the output file is opened.
    if (!templatesDirectory.exists())
    {
      if (!templatesDirectory.mkdirs())
      {
        if (logger.isDebugEnabled())
        {
          logger.debug("failure creating directory: "
              + templatesDirectory.getAbsolutePath());
        }
      }
    }

    return templatesDirectory;
  }

  /**
   * Copy from a stream into another stream. Will close the passed in streams.
   * 
   * @param src the stream to copy from
   * @param dest the stream to copy into
   * @throws IOException if there is a problem while moving data
   */
  private void copy(InputStream src, OutputStream dest) throws IOException
  {
    try
    {
      // With a 2048-byte buffer, a 5000-byte template could arrive in reads of 2048, 2048 and 904
      // bytes.
      final int bufSize = 2048;

      byte[] buf = new byte[bufSize];
      // read returns -1 at end of stream, which ends the loop; each pass writes only the bytes
      // just read, since the last chunk is usually short.
      int iBytesRead = -1;

      // loop while data is available
      while (-1 != (iBytesRead = src.read(buf)))
      {
        // write the chunk
        dest.write(buf, 0, iBytesRead);
      }
    }
    finally
    {
      // Both streams are closed even when a read or write throws, including the stream passed in
      // by the caller.
      StreamUtil.ensureClosed(src);
      StreamUtil.ensureClosed(dest);
    }
  }

  /**
   * Ask the CpaTemplateFile for its unique id. The id is equal to the id of the datastore identity.
   * 
   * @return a <code>String</code> id for this object
   */
  public String getId()
  {
    // Lazy-load
    if (id == null)
    {
      // Taken from the DataStoreIdentity of this object and cached, so later calls skip the
      // lookup.
      this.id = DataStoreIdentity.getDataStoreIdentity(this).getObjectId().toString();
    }

    return id;
  }

  /**
   * Ask the CpaTemplateFile for the Party that owns this object.
   * 
   * @return the <code>Party</code> that owns this object.
   */
  public Party getOwningParty()
  {
    return pcGetowningParty(this);
  }

  /**
   * Ask the CpaTemplateFile for the path of this object.
   * 
   * @return the <code>String</code> path this object refers to.
   */
  public String getPath()
  {
    return pcGetpath(this);
  }

  /**
   * Ask the CpaTemplateFile for the description of this object.
   * 
   * @return the <code>String</code> description of this object.
   */
  public String getDescription()
  {
    return pcGetdescription(this);
  }

  /**
   * Return a virtualdata referencing this object's template.
   * 
   * @throws IOException if there is a problem reading the file into a virtual data
   * @return the template <code>VirtualData</code> referencing this object's template.
   */
  public VirtualData getContent() throws IOException
  {
    // Later calls return the same cached VirtualData.
    if (content != null)
    {
      return content;
    }

    content = new VirtualData();
    // Uses the path accessor so a managed instance loads the path before the file is read.
    content.readFrom(new File(pcGetpath(this)));

    return content;
  }

  /**
   * Generate a filename to be used to store a Cpa Template to the filesystem.
   * 
   * @return a generated filename <code>String</code>
   */
  private String generateFilename()
  {
    StringBuilder sbFileName = new StringBuilder();
    // One named counter is shared by every instance, so each stored template gets its own number;
    // if incrementCounter returns 7, the file is cpa_template_7.xml.
    Counter cpaTemplateNameCounter = Counter.getInstance(CPA_TEMPLATE_NAME_COUNTER);

    sbFileName.append("cpa_template_");
    sbFileName.append(cpaTemplateNameCounter.incrementCounter());
    sbFileName.append(".xml");

    return sbFileName.toString();
  }

  /**
   * {@inheritDoc}
   */
  public boolean equals(Object o)
  {
    if (this == o)
    {
      return true;
    }
    else if (!(o instanceof CpaTemplateFile))
    {
      return false;
    }

    CpaTemplateFile other = (CpaTemplateFile) o;

    // Equality is based on jpaId alone; description, path and party are not compared.
    return getJpaId() == other.getJpaId();
  }

  /**
   * {@inheritDoc}
   */
  public int hashCode()
  {
    long oid = getJpaId();
    // Folds the 64-bit id into 32 bits by XORing its high and low halves; for oid 5 the result is
    // 5, and for oid 4294967297 (high 1, low 1) it is 0.
    return (int) (oid ^ (oid >>> 32));
  }

  /**
   * Returns the instance of {@link CpaTemplateFile} associated with the given id
   * 
   * @param id the id of the CpaTemplateFile instance
   * @return the CpaTemplateFile retrieved from persistence matching the given id
   */
  public static CpaTemplateFile getInstance(String id)
  {
    // A null, empty or blank id gives null without touching the entity manager.
    if (StringUtil.isNullEmptyOrBlank(id))
    {
      return null;
    }

    EntityManager em = PersistenceUtil.currentEntityManager();

    // Long.valueOf throws NumberFormatException for non-numeric text; by JPA rules, find returns
    // null when no row matches.
    return em.find(CpaTemplateFile.class, Long.valueOf(id));
  }

  /**
   * Returns the instances of {@link CpaTemplateFile} associated with the given party
   * 
   * @param party the party whose CpaTemplateFiles are to be returned
   * @return a list of CpaTemplateFiles retrieved from persistence matching the given party
   */
  public static List<CpaTemplateFile> getInstances(Party party)
  {
    // A null party gives null rather than an empty list.
    if (party == null)
    {
      return null;
    }

    EntityManager em = PersistenceUtil.currentEntityManager();

    LegacyQuery query = PersistenceUtil.createLegacyQuery(em, CpaTemplateFile.class);

    // Filters on the owningParty field, so only templates owned by that Party are returned.
    query.appendEQ("owningParty", party);

    return query.execute();
  }

  public int pcGetEnhancementContractVersion()
  {
    return 2;
  }

  // Offset added to every local field index; it is not assigned in this class, so it stays 0 and
  // path, for example, has absolute index 4.
  private static int pcInheritedFieldCount;

  // Set when the version is assigned through pcReplaceField or pcSetjpaVersion; pcIsDetached reads
  // it.
  protected transient boolean pcVersionInit;

  // Left null, so the class is registered with no persistent superclass.
  private static Class pcPCSuperclass;

  // Null while the instance is unmanaged; every pc method checks it before delegating.
  protected transient StateManager pcStateManager;

  // Names are in alphabetical order, and a name's position is its local index in every switch and
  // accessor below; pcFieldTypes and pcFieldFlags must keep the same order.
  private static String[] pcFieldNames = { "description", "jpaId", "jpaVersion",
      "owningParty", "path" };

  // Class objects cached on first use by classForName, used in the static array initializers.
  static java.lang.Class class$java$lang$String;

  static Class class$com$elronor$collaboration$Party;

  // Types in the same order as the names: String, long, int, Party, String.
  private static Class[] pcFieldTypes =
  { (class$java$lang$String != null ? class$java$lang$String
      : (class$java$lang$String = classForName("java.lang.String"))), Long.TYPE,
      Integer.TYPE,
      (class$com$elronor$collaboration$Party != null ? class$com$elronor$collaboration$Party
          : (class$com$elronor$collaboration$Party = classForName("com.elronor.collaboration.Party"))),
      (class$java$lang$String != null ? class$java$lang$String
          : (class$java$lang$String = classForName("java.lang.String"))) };

  // One flag byte per managed field, in the same order as pcFieldNames, passed to PCRegistry.
  private static byte[] pcFieldFlags = { 26, 26, 21, 21, 26 };

  static Class class$com$elronor$webservices$collaboration$profiles$cppa$template$CpaTemplateFile;

  // Holds detached state while no state manager is attached; writeExternal writes it and
  // pcIsDetached checks it.
  private transient Object pcDetachedState;

  // Turns the checked ClassNotFoundException into an Error, so static initializers and field
  // expressions can call this without a try block.
  static Class classForName(String className)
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

  // Resets only the five managed fields; the transient id and content caches keep their values.
  protected void pcClearFields()
  {
    description = null;
    jpaId = 0L;
    jpaVersion = 0;
    owningParty = null;
    path = null;
  }

  // Attaches the state manager, then writes the key from the LongId straight into jpaId.
  public PersistenceCapable pcNewInstance(StateManager stateManager,
      Object objectId, boolean clearFields)
  {
    CpaTemplateFile instance = new CpaTemplateFile();
    if (clearFields)
    {
      instance.pcClearFields();
    }
    instance.pcStateManager = stateManager;
    instance.pcCopyKeyFieldsFromObjectId(objectId);
    return instance;
  }

  public PersistenceCapable pcNewInstance(StateManager stateManager,
      boolean clearFields)
  {
    CpaTemplateFile instance = new CpaTemplateFile();
    if (clearFields)
    {
      instance.pcClearFields();
    }
    instance.pcStateManager = stateManager;
    return instance;
  }

  // Must equal the length of pcFieldNames.
  protected static int pcGetManagedFieldCount()
  {
    return 5;
  }

  // fieldIndex is absolute; a negative local index belongs to a superclass, and an index past 4
  // falls out of the switch, so both throw. Each case stores the value the state manager supplies.
  public void pcReplaceField(int fieldIndex)
  {
    int i = fieldIndex - pcInheritedFieldCount;
    if (i < 0)
    {
      throw new IllegalArgumentException();
    }
    switch (i)
    {
    case 0:
      description = pcStateManager.replaceStringField(this, fieldIndex);
      return;
    case 1:
      jpaId = pcStateManager.replaceLongField(this, fieldIndex);
      return;
    case 2:
      jpaVersion = pcStateManager.replaceIntField(this, fieldIndex);
      // Marks the version as initialized so pcIsDetached can tell a loaded version of 0 from an
      // unset one.
      pcVersionInit = true;
      return;
    case 3:
      owningParty = ((Party) pcStateManager.replaceObjectField(this,
          fieldIndex));
      return;
    case 4:
      path = pcStateManager.replaceStringField(this, fieldIndex);
      return;
    }
    throw new IllegalArgumentException();
  }

  public void pcReplaceFields(int[] fieldIndices)
  {
    for (int i = 0; i < fieldIndices.length; i++)
    {
      pcReplaceField(fieldIndices[i]);
    }
  }

  // The reverse of pcReplaceField: it hands the current field value to the state manager, with the
  // same index checks.
  public void pcProvideField(int fieldIndex)
  {
    int i = fieldIndex - pcInheritedFieldCount;
    if (i < 0)
    {
      throw new IllegalArgumentException();
    }
    switch (i)
    {
    case 0:
      pcStateManager.providedStringField(this, fieldIndex, description);
      return;
    case 1:
      pcStateManager.providedLongField(this, fieldIndex, jpaId);
      return;
    case 2:
      pcStateManager.providedIntField(this, fieldIndex, jpaVersion);
      return;
    case 3:
      pcStateManager.providedObjectField(this, fieldIndex, owningParty);
      return;
    case 4:
      pcStateManager.providedStringField(this, fieldIndex, path);
      return;
    }
    throw new IllegalArgumentException();
  }

  public void pcProvideFields(int[] fieldIndices)
  {
    for (int i = 0; i < fieldIndices.length; i++)
    {
      pcProvideField(fieldIndices[i]);
    }
  }

  // Copies the raw field from source, with no state manager notification.
  protected void pcCopyField(CpaTemplateFile source, int fieldIndex)
  {
    int i = fieldIndex - pcInheritedFieldCount;
    if (i < 0)
    {
      throw new IllegalArgumentException();
    }
    switch (i)
    {
    case 0:
      description = source.description;
      return;
    case 1:
      jpaId = source.jpaId;
      return;
    case 2:
      jpaVersion = source.jpaVersion;
      return;
    case 3:
      owningParty = source.owningParty;
      return;
    case 4:
      path = source.path;
      return;
    }
    throw new IllegalArgumentException();
  }

  // Both instances must share one non-null state manager; two unmanaged instances pass the first
  // check and fail the second with IllegalStateException.
  public void pcCopyFields(Object other, int[] fieldIndices)
  {
    CpaTemplateFile source = (CpaTemplateFile) other;
    if (source.pcStateManager != pcStateManager)
    {
      throw new IllegalArgumentException();
    }
    if (pcStateManager == null)
    {
      throw new IllegalStateException();
    }
    for (int i = 0; i < fieldIndices.length; i++)
    {
      pcCopyField(source, fieldIndices[i]);
    }
  }

  // Like the query methods below, this returns null or false when unmanaged instead of throwing.
  public Object pcGetGenericContext()
  {
    if (pcStateManager == null)
    {
      return null;
    }
    return pcStateManager.getGenericContext();
  }

  public Object pcFetchObjectId()
  {
    if (pcStateManager == null)
    {
      return null;
    }
    return pcStateManager.fetchObjectId();
  }

  public boolean pcIsDeleted()
  {
    if (pcStateManager == null)
    {
      return false;
    }
    return pcStateManager.isDeleted();
  }

  public boolean pcIsDirty()
  {
    if (this.pcStateManager == null)
    {
      return false;
    }
    StateManager stateManager = this.pcStateManager;
    RedefinitionHelper.dirtyCheck(stateManager);
    return stateManager.isDirty();
  }

  public boolean pcIsNew()
  {
    if (pcStateManager == null)
    {
      return false;
    }
    return pcStateManager.isNew();
  }

  public boolean pcIsPersistent()
  {
    if (pcStateManager == null)
    {
      return false;
    }
    return pcStateManager.isPersistent();
  }

  public boolean pcIsTransactional()
  {
    if (pcStateManager == null)
    {
      return false;
    }
    return pcStateManager.isTransactional();
  }

  public boolean pcSerializing()
  {
    if (pcStateManager == null)
    {
      return false;
    }
    return pcStateManager.serializing();
  }

  public void pcDirty(String fieldName)
  {
    if (pcStateManager == null)
    {
      return;
    }
    pcStateManager.dirty(fieldName);
  }

  public StateManager pcGetStateManager()
  {
    return pcStateManager;
  }

  // When unmanaged, the raw jpaVersion is boxed; otherwise the state manager supplies the version.
  public Object pcGetVersion()
  {
    if (pcStateManager == null)
    {
      return new Integer(jpaVersion);
    }
    return pcStateManager.getVersion();
  }

  // An attached manager chooses its own replacement through replaceStateManager; the first
  // attachment assigns directly.
  public synchronized void pcReplaceStateManager(StateManager stateManager)
      throws SecurityException
  {
    if (pcStateManager != null)
    {
      pcStateManager = pcStateManager.replaceStateManager(stateManager);
    }
    else
    {
      pcStateManager = stateManager;
    }
  }

  // Copying key fields into an existing object id always throws; ids are built whole by
  // pcNewObjectIdInstance instead.
  public void pcCopyKeyFieldsToObjectId(FieldSupplier supplier,
      Object objectId)
  {
    throw new InternalException();
  }

  public void pcCopyKeyFieldsToObjectId(Object objectId)
  {
    throw new InternalException();
  }

  // Sends the id to the consumer at jpaId's absolute index, local index 1; an object id that is
  // not a LongId fails the cast.
  public void pcCopyKeyFieldsFromObjectId(FieldConsumer consumer,
      Object objectId)
  {
    LongId longId = (LongId) objectId;
    consumer.storeLongField(1 + pcInheritedFieldCount,
        longId.getId());
  }

  public void pcCopyKeyFieldsFromObjectId(Object objectId)
  {
    LongId longId = (LongId) objectId;
    jpaId = longId.getId();
  }

  // Builds a LongId for this class from a string key.
  public Object pcNewObjectIdInstance(Object key)
  {
    return new LongId(
        class$com$elronor$webservices$collaboration$profiles$cppa$template$CpaTemplateFile != null ? class$com$elronor$webservices$collaboration$profiles$cppa$template$CpaTemplateFile
            : (class$com$elronor$webservices$collaboration$profiles$cppa$template$CpaTemplateFile = classForName("com.elronor.webservices.collaboration.profiles.cppa.template.CpaTemplateFile")),
        (String) key);
  }

  // Reads jpaId directly, not through the accessor, so no load is triggered.
  public Object pcNewObjectIdInstance()
  {
    return new LongId(
        class$com$elronor$webservices$collaboration$profiles$cppa$template$CpaTemplateFile != null ? class$com$elronor$webservices$collaboration$profiles$cppa$template$CpaTemplateFile
            : (class$com$elronor$webservices$collaboration$profiles$cppa$template$CpaTemplateFile = classForName("com.elronor.webservices.collaboration.profiles.cppa.template.CpaTemplateFile")),
        jpaId);
  }

  // Every getter follows this pattern: an unmanaged instance reads the field directly, while a
  // managed one first reports the absolute index to accessingField so the state manager can load
  // the value.
  private static final String pcGetdescription(CpaTemplateFile file)
  {
    if (file.pcStateManager == null)
    {
      return file.description;
    }
    int i = pcInheritedFieldCount + 0;
    file.pcStateManager.accessingField(i);
    return file.description;
  }

  // Every setter follows this pattern: an unmanaged instance assigns directly, while a managed one
  // passes the old and new values to the state manager instead of assigning.
  private static final void pcSetdescription(
      CpaTemplateFile file, String value)
  {
    if (file.pcStateManager == null)
    {
      file.description = value;
      return;
    }
    file.pcStateManager.settingStringField(
        file,
        pcInheritedFieldCount + 0,
        file.description, value, 0);
  }

  private static final long pcGetjpaId(CpaTemplateFile file)
  {
    if (file.pcStateManager == null)
    {
      return file.jpaId;
    }
    int i = pcInheritedFieldCount + 1;
    file.pcStateManager.accessingField(i);
    return file.jpaId;
  }

  private static final void pcSetjpaId(CpaTemplateFile file,
      long value)
  {
    if (file.pcStateManager == null)
    {
      file.jpaId = value;
      return;
    }
    file.pcStateManager.settingLongField(file,
        pcInheritedFieldCount + 1, file.jpaId, value, 0);
  }

  private static final int pcGetjpaVersion(CpaTemplateFile file)
  {
    if (file.pcStateManager == null)
    {
      return file.jpaVersion;
    }
    int i = pcInheritedFieldCount + 2;
    file.pcStateManager.accessingField(i);
    return file.jpaVersion;
  }

  private static final void pcSetjpaVersion(CpaTemplateFile file,
      int value)
  {
    if (file.pcStateManager == null)
    {
      file.jpaVersion = value;
      // Outside management the version also sets pcVersionInit, as pcReplaceField does.
      file.pcVersionInit = true;
      return;
    }
    file.pcStateManager.settingIntField(
        file,
        pcInheritedFieldCount + 2,
        file.jpaVersion,
        value, 0);
  }

  private static final Party pcGetowningParty(
      CpaTemplateFile file)
  {
    if (file.pcStateManager == null)
    {
      return file.owningParty;
    }
    int i = pcInheritedFieldCount + 3;
    file.pcStateManager.accessingField(i);
    return file.owningParty;
  }

  private static final void pcSetowningParty(
      CpaTemplateFile file, Party value)
  {
    if (file.pcStateManager == null)
    {
      file.owningParty = value;
      return;
    }
    file.pcStateManager.settingObjectField(
        file, pcInheritedFieldCount + 3,
        file.owningParty, value, 0);
  }

  private static final String pcGetpath(CpaTemplateFile file)
  {
    if (file.pcStateManager == null)
    {
      return file.path;
    }
    int i = pcInheritedFieldCount + 4;
    file.pcStateManager.accessingField(i);
    return file.path;
  }

  private static final void pcSetpath(CpaTemplateFile file,
      String value)
  {
    if (file.pcStateManager == null)
    {
      file.path = value;
      return;
    }
    file.pcStateManager.settingStringField(file,
        pcInheritedFieldCount + 4, file.path, value, 0);
  }

  // Returns one of three values. A state manager's answer is used when attached; otherwise
  // detached state other than the DESERIALIZED marker, a nonzero version or an initialized version
  // means TRUE. A new instance with version 0 and no detached state gives null, meaning
  // undetermined.
  public Boolean pcIsDetached()
  {
    if (pcStateManager != null)
    {
      if (pcStateManager.isDetached())
      {
        return Boolean.TRUE;
      }
      return Boolean.FALSE;
    }
    if ((pcGetDetachedState() != null)
        && (pcGetDetachedState() != PersistenceCapable.DESERIALIZED))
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
    return null;
  }

  public Object pcGetDetachedState()
  {
    return pcDetachedState;
  }

  public void pcSetDetachedState(Object detachedState)
  {
    pcDetachedState = detachedState;
  }

  // Reads in the order of the unmanaged branch of writeExternal: detached state, state manager,
  // then the five fields in index order; changing the order on one side breaks the round trip.
  public void readExternal(ObjectInput in) throws IOException,
      ClassNotFoundException
  {
    pcReadUnmanaged(in);

    pcSetDetachedState(in.readObject());
    pcReplaceStateManager((StateManager) in.readObject());
    description = ((String) in.readObject());
    jpaId = in.readLong();
    jpaVersion = in.readInt();
    owningParty = ((Party) in.readObject());
    path = ((String) in.readObject());
  }

  protected void pcReadUnmanaged(ObjectInput stream) throws IOException,
      ClassNotFoundException
  {
  }

  // With a state manager, writeDetached writes first; if it returns true nothing more is written,
  // otherwise the fields follow.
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
      // This null takes the place that readExternal reads as the state manager, so a deserialized
      // copy starts unmanaged.
      out.writeObject(null);
    }
    out.writeObject(description);
    out.writeLong(jpaId);
    out.writeInt(jpaVersion);
    out.writeObject(owningParty);
    out.writeObject(path);
  }

  protected void pcWriteUnmanaged(ObjectOutput stream) throws IOException
  {
  }

  // At class load, registers the class with PCRegistry under the alias "CpaTemplateFile", along
  // with its field metadata and a prototype instance built by the no-argument constructor.
  static
  {
    PCRegistry
        .register(
            (
            class$com$elronor$webservices$collaboration$profiles$cppa$template$CpaTemplateFile != null ? class$com$elronor$webservices$collaboration$profiles$cppa$template$CpaTemplateFile
                : (class$com$elronor$webservices$collaboration$profiles$cppa$template$CpaTemplateFile = classForName("com.elronor.webservices.collaboration.profiles.cppa.template.CpaTemplateFile"))),
            pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass,
            "CpaTemplateFile", new CpaTemplateFile());
  }

}
