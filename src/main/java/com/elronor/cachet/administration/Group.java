package com.elronor.cachet.administration;

import com.elronor.cachet.Constants;
import com.elronor.clustercontroller.license.LicenseManager;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.util.GUIDGenerator;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import org.apache.log4j.Logger;
import org.apache.openjpa.enhance.FieldConsumer;
import org.apache.openjpa.enhance.FieldSupplier;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.RedefinitionHelper;
import org.apache.openjpa.enhance.StateManager;

/**
 * An entry into the group database.
 *
 * @see com.elronor.persistence
 */
@Entity
@Table(name = "Groups")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = {"DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL"}, justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public class Group implements PersistenceCapable
{
  /** Log4j logger. */
  public static final Logger logger = Logger.getLogger(Group.class);

  /**
   * Constructor. Loads the given permissions into the group.
   *
   * @param name group name.
   * @param description description.
   * @param permissions group resources.
   * @param id the guid for this object
   */
  public Group(final String id, final String name, final String description, final Collection<String> permissions)
  {
    // Both sets must exist before setResources runs, because it clears and fills the existing set
    // instead of assigning a new one.
    this.users = new HashSet<>();
    this.resources = new HashSet<>();
    this.id = id;
    this.name = name;
    this.description = description;
    // A null or empty permissions collection leaves the new group with an empty resource set.
    setResources(permissions);
  }

  /**
   * Constructor. Will auto-generate the group ID and load the given permissions.
   *
   * @param name group name.
   * @param description description.
   * @param permissions group resources.
   */
  public Group(final String name, final String description, final Collection<String> permissions)
  {
    this(GUIDGenerator.getInstance().getGUID(), name, description, permissions);
  }

  // Leaves every field at its default, including null users and resources. pcNewInstance and the
  // class registration use this form, and the state manager fills the fields afterwards.
  public Group()
  {
      
  }
  /**
   * Get the non editable JPA identity id for the group
   *
   * @return long
   */
  public long getJpaId()
  {
    return pcGetjpaId(this);
  }


  /**
   * Get the non editable version id for the group
   *
   * @return int
   */
  public int getJpaVersion()
  {
    return pcGetjpaVersion(this);
  }

  
  
  
  /**
   * Get group name.
   *
   * @return String - group name
   */
  public String getName()
  {
    return pcGetname(this);
  }

  /**
   * Get group id.
   *
   * @return String - group id
   */
  public String getId()
  {
    return pcGetid(this);
  }

  /**
   * Set group name.
   *
   * @param name group name.
   */
  public void setName(final String name)
  {
    pcSetname(this, name);
  }

  /**
   * Get Description.
   *
   * @return String - description
   */
  public String getDescription()
  {
    return pcGetdescription(this);
  }

  /**
   * Set the group description.
   *
   * @param description group description.
   */
  public void setDescription(final String description)
  {
    pcSetdescription(this, description);
  }

  /**
   * Get group resources.
   *
   * @return Collection<String> - set of resources permissions.
   */
  public Collection<String> getResources()
  {
    return pcGetresources(this);
  }

  /**
   * Determine if the resource is in the set of permissions.
   *
   * @param resource resource identifier
   * @return true - resource is in permission set.
   */
  public boolean hasResource(final String resource)
  {
    return pcGetresources(this).contains(resource);
  }

  /**
   * Replace the resources; a null or empty collection leaves them unchanged.
   *
   * @param resources Collection of resources.
   */
  public void setResources(final Collection<String> resources)
  {
    // Null or empty is a no-op, not a clear. Use removeAllResources to empty the set.
    if ((resources == null) || resources.isEmpty())
    {
      return;
    }

    // Clearing and refilling keeps the same Set instance, so the field itself is never reassigned
    // here.
    pcGetresources(this).clear();
    pcGetresources(this).addAll(resources);
    // The group with this exact id always gets system-admin back after a replacement, even if the
    // new collection leaves it out. This test is by id, while isAdminGroup tests by name.
    if (this.getId().equals("1058459073334.0-elronor.com.cachet.admin"))
    {
      pcGetresources(this).add("urn:elronor:system-admin");
    }
  }

  /**
   * Get users in group.
   *
   * @return Collection<User>
   */
  public Collection<User> getUsers()
  {
    if (logger.isDebugEnabled())
    {
      logger.debug("Getting Users for group " + pcGetname(this));
    }

    return pcGetusers(this);
  }

  /**
   * Get a user from the group.
   * 
   * @param userid - user id.
   * @return User
   */
  public User getUser(final String userid)
  {
    User user = null;
    // Linear scan that returns the first user with a matching id, or null when none matches.
    for (final User temp : (Set<User>) pcGetusers(this))
    {
      if (temp.getUserId().equals(userid))
      {
        user = temp;
        break;
      }
    }
    return user;
  }

  /**
   * Responsible for setting up relationship between these two objects.
   *
   * @param user {@link User User}
   */
  public void addUser(final User user)
  {
    // Both sides are updated because users is mapped by User.groups. In JPA only the owning User
    // side is written to the join table, so adding here alone would not persist.
    pcGetusers(this).add(user);
    user.addGroup(this);
  }

  /**
   * Add users to the group, one at a time.
   *
   * @param users Collection of users
   */
  public void addUsers(final Collection<User> users)
  {
    if ((users == null) || users.isEmpty())
    {
      return;
    }
    for (final User temp : users)
    {
      this.addUser(temp);
    }
  }

  /**
   * Add a resource to the group; null is ignored.
   *
   * @param resource String
   */
  public void addResource(final String resource)
  {
    if (resource != null)
    {
      pcGetresources(this).add(resource);
    }
  }

  /**
   * Add resources to the group, keeping the existing ones.
   *
   * @param resources Collection<String> of resources
   */
  public void addResources(final Collection<String> resources)
  {
    if ((resources == null) || resources.isEmpty())
    {
      return;
    }
    pcGetresources(this).addAll(resources);
  }

  /**
   * Remove a resource from the group. The admin group keeps its system-admin permission.
   *
   * @param resource String resource
   */
  public void removeResource(final String resource)
  {
    if (resource == null)
    {
      return;
    }
    // The admin group is matched by name, so only that group keeps the permission.
    if (this.isAdminGroup() && resource.equals("urn:elronor:system-admin"))
    {
      return;
    }
    pcGetresources(this).remove(resource);
  }

  /**
   * Remove resources from the group. The admin group keeps its system-admin permission.
   *
   * @param resources Collection<String> of resources
   */
  public void removeResources(final Collection<String> resources)
  {
    if ((resources == null) || resources.isEmpty())
    {
      return;
    }
    // Everything listed is removed first. On the admin group, system-admin is then re-added, so it
    // ends up present even if it was missing before.
    pcGetresources(this).removeAll(resources);
    if (this.isAdminGroup())
    {
      pcGetresources(this).add("urn:elronor:system-admin");
    }
  }

  /**
   * Remove all resources. The admin group keeps its system-admin permission.
   */
  public void removeAllResources()
  {
    // On the admin group the set ends with exactly one entry, system-admin.
    pcGetresources(this).clear();
    if (this.isAdminGroup())
    {
      pcGetresources(this).add("urn:elronor:system-admin");
    }
  }

  /**
   * Disassociates a user from a group
   *
   * @param user {@link User User}
   */
  public void removeUser(final User user)
  {
    if (user == null)
    {
      return;
    }

    // The admin user is never detached from the admin group, and the call returns silently. So
    // removeAllUsers can leave that one user in place.
    if (user.isAdminUser() && this.isAdminGroup())
    {
      return;
    }

    pcGetusers(this).remove(user);
    user.removeGroup(this);
  }

  /**
   * Disassociates users from the group, one at a time.
   *
   * @param users Collection users
   */
  public void removeUsers(final Collection<User> users)
  {
    if ((users == null) || users.isEmpty())
    {
      return;
    }
    for (final User temp : users)
    {
      this.removeUser(temp);
    }
  }

  /**
   * Disassociates all user from the group.
   */
  public void removeAllUsers()
  {
    /*
     * must copy the collection, otherwise we get a concurrent modification error, since removeUser removes each user from
     * the users collection while it is iterated.
     */
    this.removeUsers(new LinkedList<>(pcGetusers(this)));
  }

  /**
   * Compare two group by their Id.
   *
   * @param object an object of type Group
   * @return boolean of equality between two group
   */
  @Override
  public boolean equals(final Object object)
  {
    boolean equals = false;
    if (object instanceof Group)
    {
      // Equality uses only the string id, so two instances with different jpaId values but the
      // same id are equal. hashCode follows the same rule.
      equals = ((Group) object).getId().equals(pcGetid(this));
    }
    return equals;
  }

  /**
   * Generates the hashcode for the object based on the id.
   *
   * @return hashcode
   */
  @Override
  public int hashCode()
  {
    return pcGetid(this).hashCode();
  }

  /**
   * Return string representation of the group record, including its users and resources.
   *
   * @return String
   */
  @Override
  public String toString()
  {
    final StringBuilder sb = new StringBuilder();
    sb.append("id=");
    sb.append(pcGetid(this));
    sb.append(",name=");
    sb.append(pcGetname(this));
    sb.append(",description=");
    sb.append(pcGetdescription(this));
    // Reading users and resources goes through the field accessors, so on a managed instance each
    // one notifies the state manager like any other access.
    if (!pcGetusers(this).isEmpty())
    {
      for (final User user : (Set<User>) pcGetusers(this))
      {
        final String userid = user.getUserId();
        sb.append(",userid=");
        sb.append(userid);
      }
    }
    if (!pcGetresources(this).isEmpty())
    {
      for (final String resource : (Set<String>) pcGetresources(this))
      {
        sb.append(",resource=");
        sb.append(resource);
      }
    }
    return sb.toString();
  }

  /**
   * Determine if a group has an administrative permission.
   *
   * @return boolean - group has system-admin or cachet-admin permission
   */
  public boolean isAdmin()
  {
    // Either permission on its own is enough.
    return this.hasResource("urn:elronor:system-admin") || this.hasResource("urn:elronor:cachet-admin");
  }
  
  /**
   * Determine if a group has permission to manage WebTrader Accounts
   * @return true if the group has manage WTA permission
   */
  public boolean isWebtraderManager()
  {
	  return this.hasResource("ui:webtrader.manage");
  }

  /**
   * Check to see if a group is already in the database. Will use the ID and Name fields as the lookup.
   *
   * @param groupId - Group ID to lookup
   * @param groupName - Group Name to lookup
   * @return boolean - true the group already exists.
   */
  public static boolean exists(final String groupId, final String groupName)
  {
    final EntityManager persistenceManager = PersistenceUtil.createEntityManager();
    try
    {
      final LegacyQuery query = PersistenceUtil.createLegacyQuery(persistenceManager, Group.class);
      // The check runs after the entity manager is created, but the finally block still closes it
      // when this throws.
      if ((groupId == null) && (groupName == null))
      {
        throw new IllegalArgumentException("id and name cannot both be null");
      }
      else if (groupId == null)
      {
        query.appendEQ("name", groupName);
      }
      else if (groupName == null)
      {
        query.appendEQ("id", groupId);
      }
      else
      { // all values are not null - both id and name
        // With both values given, the query matches on id OR name, so a clash on either one
        // returns true.
        query.appendEQ("id", groupId);
        query.appendOr();
        query.appendEQ("name", groupName);
      }
      return query.findOnly() != null;
    }
    finally
    {
      persistenceManager.close();
    }
  }

  /**
   * Returns true if the group is the admin group
   *
   * @return true if the group is the admin group
   */
  protected boolean isAdminGroup()
  {
    // Exact, case-sensitive match on the name. Renaming the group removes the system-admin
    // protection in the remove methods and removeUser.
    return "admin".equals(pcGetname(this));
  }
  
  public boolean isWebtraderUserGroup()
  {
    // Always false without a WebTrader licence, whatever resources the group holds.
    if ( LicenseManager.getInstance().isWebTraderLicensed() )
    {
      Iterator<String> i = pcGetresources(this).iterator();
      while ( i.hasNext() )
      {
        String role = i.next();
        if ( Constants.WEBTRADER_USER_AUTHORIZATIONS.contains( role ) )
        {
          return true;
        }
      }
    }
    return false;
  }

  // OpenJPA enhancement contract
  public int pcGetEnhancementContractVersion() { return 2; }

  /** JPA identity. */
  @Id
  @Column(name = "OID")
@GeneratedValue
  
  private long jpaId ;

// Resets all seven managed fields to their Java defaults, leaving both collections null.
protected void pcClearFields() {
  description = null;
id = null;
jpaId = 0;
jpaVersion = 0;
name = null;
  resources = null;
  users = null;
 
  }

  public  PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear) {
  Group pcResult = new Group();
  if (clear) {
  pcResult.pcClearFields();
  }
  pcResult.pcStateManager = sm;
  // oid must be an OpenJPA LongId; any other type fails the cast.
  pcResult.pcCopyKeyFieldsFromObjectId (oid);
  return pcResult;
  }

  public  PersistenceCapable pcNewInstance(StateManager sm, boolean clear) {
  Group pcResult = new Group();
  if (clear) {
  pcResult.pcClearFields();
  }
  pcResult.pcStateManager = sm;
  return pcResult;
  }

  protected static int pcGetManagedFieldCount() {
  // Must equal the length of pcFieldNames and the number of switch cases. Indices follow the name
  // order: description 0, id 1, jpaId 2, jpaVersion 3, name 4, resources 5, users 6. Adding a
  // field means updating the names, types, flags, this count, every switch and the accessors
  // together.
  return 7;
  }

  // There is no persistent superclass, so local indices equal absolute indices.
  private static int pcInheritedFieldCount = 0;
  private static String[] pcFieldNames = new String[] { "description", "id", "jpaId", "jpaVersion", "name", "resources", "users" };
// Parallel to pcFieldNames, entry for entry.
private static Class[] pcFieldTypes = new Class[] { (Group.stringClass != null) ? Group.stringClass : (Group.stringClass = Group.loadClass("java.lang.String")), (Group.stringClass != null) ? Group.stringClass : (Group.stringClass = Group.loadClass("java.lang.String")), Long.TYPE, Integer.TYPE, (Group.stringClass != null) ? Group.stringClass : (Group.stringClass = Group.loadClass("java.lang.String")), (Group.setClass != null) ? Group.setClass : (Group.setClass = Group.loadClass("java.util.Set")), (Group.setClass != null) ? Group.setClass : (Group.setClass = Group.loadClass("java.util.Set")) };
// Parallel to pcFieldNames, one flag byte per field.
private static byte[] pcFieldFlags = new byte[] { 26, 26, 26, 21, 26, 5, 5 };
private static Class pcPCSuperclass = null;

  static {
  // Registers the metadata and a prototype instance when the class loads. The arrays above must be
  // initialised before this block, which their textual order ensures.
  PCRegistry.register((Group.groupClass != null) ? Group.groupClass : (Group.groupClass = Group.loadClass("com.elronor.cachet.administration.Group")), Group.pcFieldNames, Group.pcFieldTypes, Group.pcFieldFlags, Group.pcPCSuperclass, "Group", new Group());
  }

  @javax.persistence.Version
  @Column(name = "JdoVersion")
  
  private     int     jpaVersion;
  
// Records that the version was assigned. pcIsDetached reads it when jpaVersion is still 0.
protected transient     boolean pcVersionInit;
  @javax.persistence.Column(name="id")
  
  private String id;
  @javax.persistence.Column(name="name")
  
  private String name;

  /** Group description. */
  @javax.persistence.Column(name="description")
  
  private String description;

  /** Users in the group. */
  @javax.persistence.ManyToMany(cascade = javax.persistence.CascadeType.PERSIST, fetch = javax.persistence.FetchType.LAZY, mappedBy = "groups")
  
  private Set<User> users;

  /** Group collection of resources ids. */
  @javax.persistence.ElementCollection(targetClass = String.class, fetch = javax.persistence.FetchType.LAZY)
  @javax.persistence.CollectionTable(name = "GroupResources", joinColumns = @javax.persistence.JoinColumn(name = "GroupOID"))
  @javax.persistence.Column(name = "GroupResource")
  @org.apache.openjpa.persistence.ElementDependent(true)
  
  private Set<String> resources;
  
protected transient StateManager pcStateManager;
  
// No initializer on purpose: a value cached by an earlier static initializer survives. An explicit
// null here would reset it after registration.
static Class stringClass;
  
  // A missing class becomes a NoClassDefFoundError, so callers need no checked-exception handling.
  static Class loadClass(String className) {
  Class type = null;
  try {
  type = Class.forName(className);
  }
  catch (ClassNotFoundException ec) {
  throw new NoClassDefFoundError(ec.getMessage());
  }
  return type;
  }

  
  static Class setClass;

  
  static Class groupClass;
  
private transient Object pcDetachedState;

public void pcReplaceField(int pcFieldIndex) {
  // The index is relative to inherited fields. Negative values and values past 6 both end in
  // IllegalArgumentException.
  int pci = (pcFieldIndex - pcInheritedFieldCount);
  if (pci < 0) {
  throw new IllegalArgumentException();
  }
  switch (pci) {
  case 0:
  description = pcStateManager.replaceStringField(this, pcFieldIndex);
  return;
  case 1:
  id = pcStateManager.replaceStringField(this, pcFieldIndex);
  return;
  case 2:
  jpaId = pcStateManager.replaceLongField(this, pcFieldIndex);
  return;
  case 3:
  jpaVersion = pcStateManager.replaceIntField(this, pcFieldIndex);
  // Marks the version as set even when the replaced value is 0.
  pcVersionInit = true;
  return;
  case 4:
  name = pcStateManager.replaceStringField(this, pcFieldIndex);
  return;
  case 5:
  resources = ((Set<String>)pcStateManager.replaceObjectField(this, pcFieldIndex));
  return;
  case 6:
  users = ((Set<User>)pcStateManager.replaceObjectField(this, pcFieldIndex));
  return;
  }
  throw new IllegalArgumentException();
  }

  
public void pcReplaceFields(int[] pcFields) {
  int i = 0;
  while (true) {
  if (i >= pcFields.length) {
  return;
  }
  pcReplaceField(pcFields[i]);
  ++i;
  }
  }

public void pcProvideField(int pcFieldIndex) {
  int pci = pcFieldIndex - pcInheritedFieldCount;
  if (pci < 0) {
  throw new IllegalArgumentException();
  }
  switch (pci) {
  case 0:
  pcStateManager.providedStringField(this, pcFieldIndex, description);
  return;
  case 1:
  pcStateManager.providedStringField(this, pcFieldIndex, id);
  return;
  case 2:
  pcStateManager.providedLongField(this, pcFieldIndex, jpaId);
  return;
  case 3:
  pcStateManager.providedIntField(this, pcFieldIndex, jpaVersion);
  return;
  case 4:
  pcStateManager.providedStringField(this, pcFieldIndex, name);
  return;
  case 5:
  pcStateManager.providedObjectField(this, pcFieldIndex, resources);
  return;
  case 6:
  pcStateManager.providedObjectField(this, pcFieldIndex, users);
  return;
  }
  throw new IllegalArgumentException();
  }

public void pcProvideFields(int[] pcFields) {
  int i = 0;
  while (true) {
  if (i >= pcFields.length) {
  return;
  }
  pcProvideField(pcFields[i]);
  ++i;
  }
  }

  protected void pcCopyField(Group pcVal, int pcFieldIndex) {
  int pci = pcFieldIndex - pcInheritedFieldCount;
  if (pci < 0) {
  throw new IllegalArgumentException();
  }
  switch (pci) {
  case 0:
  description = pcVal.description;
  return;
  case 1:
  id = pcVal.id;
  return;
  case 2:
  jpaId = pcVal.jpaId;
  return;
  case 3:
  jpaVersion = pcVal.jpaVersion;
  return;
  case 4:
  name = pcVal.name;
  return;
  case 5:
  // Shallow copy: both instances then share the same Set.
  resources = pcVal.resources;
  return;
  case 6:
  users = pcVal.users;
  return;
  }
  throw new IllegalArgumentException();
  }

public void pcCopyFields(Object pcObject, int[] pcFields) {
  Group pcObj = (Group)pcObject;
  // Copying is allowed only between instances managed by the same, non-null state manager.
  if (pcObj.pcStateManager != pcStateManager) {
  throw new IllegalArgumentException();
  }
  if (pcStateManager == null) {
  throw new IllegalStateException();
  }
  int i = 0;
  while (true) {
  if (i >= pcFields.length) {
  return;
  }
  pcCopyField (pcObj, pcFields[i]);
  ++i;
  }
  }

  public Object pcGetGenericContext() {
  if (pcStateManager == null) {
  return null;
  }
  return pcStateManager.getGenericContext();
  }

  public Object pcFetchObjectId() {
  if (pcStateManager == null) {
  return null;
  }
  return pcStateManager.fetchObjectId();
  }

  public boolean pcIsDeleted() {
  if (pcStateManager == null) {
  return false;
  }
  return pcStateManager.isDeleted();
  }

  public boolean pcIsDirty() {
  if (pcStateManager == null) {
  return false;
  }
  // Runs the dirty check first so the answer reflects changes made directly to fields.
  RedefinitionHelper.dirtyCheck(pcStateManager);
  return pcStateManager.isDirty();
  }

  public boolean pcIsNew() {
  if (pcStateManager == null) {
  return false;
  }
  return pcStateManager.isNew();
  }

  public boolean pcIsPersistent() {
  if (pcStateManager == null) {
  return false;
  }
  return pcStateManager.isPersistent();
  }

  public boolean pcIsTransactional() {
  if (pcStateManager == null) {
  return false;
  }
  return pcStateManager.isTransactional();
  }

  public boolean pcSerializing() {
  if (pcStateManager == null) {
  return false;
  }
  return pcStateManager.serializing();
  }

public void pcDirty(String pcField) {
  if (pcStateManager == null) {
  return;
  }
  pcStateManager.dirty(pcField);
  }

  public StateManager pcGetStateManager() {
  return pcStateManager;
  }

public Object pcGetVersion() {
  if (pcStateManager == null) {
  // Unmanaged instances report their own field, boxed.
  return new Integer(jpaVersion);
  }
  return pcStateManager.getVersion();
  }

// An existing manager chooses its successor; only an unmanaged instance takes sm directly.
public synchronized void pcReplaceStateManager(StateManager sm) throws SecurityException {
  if (pcStateManager != null) {
  pcStateManager = pcStateManager.replaceStateManager(sm);
  }
  else {
  pcStateManager = sm;
  }
  }

public void pcCopyKeyFieldsToObjectId(FieldSupplier pcSupplier, Object pcOid) {
  // Always throws, so key fields are never copied into an object id.
  throw new org.apache.openjpa.util.InternalException();
  }

  public void pcCopyKeyFieldsToObjectId(Object pcOid) {
  throw new org.apache.openjpa.util.InternalException();
  }

public void pcCopyKeyFieldsFromObjectId(FieldConsumer pcConsumer, Object pcOid) {
  org.apache.openjpa.util.LongId key = (org.apache.openjpa.util.LongId)pcOid;
  // Index 2 is jpaId.
  pcConsumer.storeLongField(2 + pcInheritedFieldCount, key.getId());
  }

  public void pcCopyKeyFieldsFromObjectId(Object pcOid) {
  org.apache.openjpa.util.LongId key = (org.apache.openjpa.util.LongId)pcOid;
  jpaId = key.getId();
  }

  public Object pcNewObjectIdInstance(Object pcKey) {
  // pcKey must be a String; it is passed to the LongId string constructor.
  return new org.apache.openjpa.util.LongId(((groupClass != null) ? groupClass : (groupClass = Group.loadClass("com.elronor.cachet.administration.Group"))), ((String)pcKey));
  }

  public Object pcNewObjectIdInstance() {
  return new org.apache.openjpa.util.LongId(((groupClass != null) ? groupClass : (groupClass = Group.loadClass("com.elronor.cachet.administration.Group"))), jpaId);
  }

// Unmanaged instances read the field directly. Managed ones tell the state manager first, so it
// can load the field before the read.
private static final String pcGetdescription(Group instance) {
  if (instance.pcStateManager == null) {
  return instance.description;
  }
  int i = pcInheritedFieldCount + 0;
  instance.pcStateManager.accessingField(i);
  return instance.description;
  }

private static final void pcSetdescription(Group instance, String val) {
  if (instance.pcStateManager == null) {
  instance.description = val;
  }
  else {
  // The field is not written here. The state manager gets the old and new values and assigns
  // through pcReplaceField.
  instance.pcStateManager.settingStringField(instance, pcInheritedFieldCount + 0, instance.description, val, 0);
  }
  }

private static final String pcGetid(Group instance) {
  if (instance.pcStateManager == null) {
  return instance.id;
  }
  int i = pcInheritedFieldCount + 1;
  instance.pcStateManager.accessingField(i);
  return instance.id;
  }

private static final void pcSetid(Group instance, String val) {
  if (instance.pcStateManager == null) {
  instance.id = val;
  }
  else {
  instance.pcStateManager.settingStringField(instance, pcInheritedFieldCount + 1, instance.id, val, 0);
  }
  }

private static final long pcGetjpaId(Group instance) {
  if (instance.pcStateManager == null) {
  return instance.jpaId;
  }
  int i = pcInheritedFieldCount + 2;
  instance.pcStateManager.accessingField(i);
  return instance.jpaId;
  }

  private static final void pcSetjpaId(Group instance, long val) {
  if (instance.pcStateManager == null) {
  instance.jpaId = val;
  }
  else {
  instance.pcStateManager.settingLongField(instance, pcInheritedFieldCount + 2, instance.jpaId, val, 0);
  }
  }

  
  private static final int pcGetjpaVersion(Group instance) {
  if (instance.pcStateManager == null) {
  return instance.jpaVersion;
  }
  int i = pcInheritedFieldCount + 3;
  instance.pcStateManager.accessingField(i);
  return instance.jpaVersion;
  }

  
  private static final void pcSetjpaVersion(Group instance, int val) {
  if (instance.pcStateManager == null) {
  instance.jpaVersion = val;
  // Only the unmanaged path sets the flag here; the managed path sets it in pcReplaceField.
  instance.pcVersionInit = true;
  }
  else {
  instance.pcStateManager.settingIntField(instance, pcInheritedFieldCount + 3, instance.jpaVersion, val, 0);
  }
  }

private static final String pcGetname(Group instance) {
  if (instance.pcStateManager == null) {
  return instance.name;
  }
  int i = pcInheritedFieldCount + 4;
  instance.pcStateManager.accessingField(i);
  return instance.name;
  }

private static final void pcSetname(Group instance, String val) {
  if (instance.pcStateManager == null) {
  instance.name = val;
  }
  else {
  instance.pcStateManager.settingStringField(instance, pcInheritedFieldCount + 4, instance.name, val, 0);
  }
  }

private static final Set pcGetresources(Group instance) {
  if (instance.pcStateManager == null) {
  return instance.resources;
  }
  int i = pcInheritedFieldCount + 5;
  instance.pcStateManager.accessingField(i);
  return instance.resources;
  }

private static final void pcSetresources(Group instance, Set val) {
  if (instance.pcStateManager == null) {
  instance.resources = val;
  }
  else {
  instance.pcStateManager.settingObjectField(instance, pcInheritedFieldCount + 5, instance.resources, val, 0);
  }
  }

private static final Set pcGetusers(Group instance) {
  if (instance.pcStateManager == null) {
  return instance.users;
  }
  int i = pcInheritedFieldCount + 6;
  instance.pcStateManager.accessingField(i);
  return instance.users;
  }


private static final void pcSetusers(Group instance, Set val) {
  if (instance.pcStateManager == null) {
  instance.users = val;
  }
  else {
  instance.pcStateManager.settingObjectField(instance, pcInheritedFieldCount + 6, instance.users, val, 0);
  }
  }

// Returns TRUE, FALSE or null for unknown. The checks run in order: state manager, stored detached
// state other than the DESERIALIZED marker, non-zero version, and the version flag.
public Boolean pcIsDetached() {
  if (pcStateManager != null) {
  if (pcStateManager.isDetached()) {
  return Boolean.TRUE;
  }
  return Boolean.FALSE;
  }
  if ((pcGetDetachedState() != null) && (pcGetDetachedState() != PersistenceCapable.DESERIALIZED)) {
  return Boolean.TRUE;
  }
  if (jpaVersion != 0) {
  return Boolean.TRUE;
  }
  if (pcVersionInit) {
  return Boolean.TRUE;
  }
  return null;
  }

  public Object pcGetDetachedState() {
  return pcDetachedState;
  }

  public void pcSetDetachedState(Object state) {
  pcDetachedState = state;
  }
}
