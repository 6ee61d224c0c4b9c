package com.dalrolia.b2bi.mapproxy.container;

import com.dalrolia.b2bi.mapproxy.MapProxyException;
import com.dalrolia.b2bi.mapproxy.MapProxyUtil;
import com.dalrolia.util.StringUtil;
import com.elronor.events2.event.ExtendedEventContent;
import com.elronor.persistence.AbstractPersistableObject;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.util.file.FileUtil;
import com.elronor.xml.util.XMLDomDocumentFactory;

import java.io.Externalizable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.LinkedList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.OneToMany;
import javax.persistence.OrderColumn;
import javax.persistence.Table;
import javax.persistence.Version;

import org.apache.log4j.Logger;
import org.apache.openjpa.enhance.FieldConsumer;
import org.apache.openjpa.enhance.FieldSupplier;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.RedefinitionHelper;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.persistence.ElementDependent;
import org.apache.openjpa.util.InternalException;
import org.apache.openjpa.util.LongId;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A map container and its contents, persisted through OpenJPA.
 */
@Entity
@Table(name = "b2biMapContainers")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(justification = "these findbugs are in the OpenJPA code, not fixable from our code.", value = {"DM_NUMBER_CTOR",
                                                                                                               "NP_BOOLEAN_RETURN_NULL"})
public class MapContainer extends AbstractPersistableObject implements PersistenceCapable, Externalizable {

  // The FIELD_ values are Java field names used in queries, not column names.
  public static final String FIELD_ID                   = "id";

  public static final String FIELD_NAME                 = "name";

  public static final String FIELD_VERSION              = "version";

  public static final String FIELD_LOCATION             = "location";

  public static final String FIELD_DIRECTORY_NAME       = "directoryName";

  public static final String FIELD_DEPLOYED_TIMESTAMP   = "deployedTimestamp";

  private static final String ELEMENT_CONTAINER         = "Container";

  private static final String ELEMENT_SHORT_DESCRIPTION = "shortDescription";

  private static final String ELEMENT_LONG_DESCRIPTION  = "longDescription";

  private static final String ELEMENT_GENERATED_BY      = "generatedBy";

  private static final String ELEMENT_GENERATION_DATE   = "generationDate";

  private static final String ATTRIBUTE_ID              = "id";

  private static final String ATTRIBUTE_NAME            = "name";

  private static final String ATTRIBUTE_VERSION         = "version";

  private static final Logger logger                    = Logger.getLogger(MapContainer.class);

  // Database key assigned by JPA. It is separate from the container's own id string, which is what
  // equals, hashCode and findMatches use.
  @Id
  @Column(name = "OID")
  @GeneratedValue
  private long                 jpaId;

  // Optimistic-lock counter kept by JPA, unrelated to the container version below.
  @Version
  @Column(name = "JdoVersion")
  private int                  jpaVersion;

  @Column(name = "Name")
  private String               name;

  // Container version from the XML. The name/version/id constructor requires it to be greater than
  // zero.
  @Column(name = "Version")
  private int                  version;

  @Column(name = "Id")
  private String               id;

  @Column(name = "ShortDescription")
  private String               shortDescription;

  @Column(name = "LongDescription")
  private String               longDescription;

  @Column(name = "GeneratedBy")
  private String               generatedBy;

  @Column(name = "GenerationDate")
  private String               generationDate;

  @Column(name = "DirectoryName")
  private String               directoryName;

  @Column(name = "ZipFileName")
  private String               zipFileName;

  // Stored as the constant's name, so renaming a MapContainerLocation constant leaves existing
  // rows that no longer match any constant.
  @Column(name = "Location")
  @Enumerated(EnumType.STRING)
  private MapContainerLocation location;

  @Column(name = "DeployedTimestamp")
  private long                 deployedTimestamp;

  // Sequence keeps the list order. Persist and remove cascade to the contents, and with
  // ElementDependent an object is also deleted when it is dropped from the list.
  @OneToMany(cascade = {CascadeType.PERSIST, CascadeType.REMOVE}, fetch=FetchType.LAZY)
  @JoinTable(name = "b2biMapContainerContents", joinColumns = @JoinColumn(name = "MapContainerOID"), inverseJoinColumns = @JoinColumn(name = "MapContainerObjectOID")
  )
@OrderColumn(name = "Sequence")
  @ElementDependent
  private List<MapContainerObject> contents;

  /**
   * Constructs a map container from the XML definition read from the input stream.
   *
   * @param in
   *        Stream containing xml definition of the map container
   *
   * @return A map container
   *
   * @throws MapContainerParseException
   *         Thrown if there is an error parsing the input stream.
   */
  public static MapContainer getInstance(final InputStream in)
    throws MapContainerParseException
  {
    // Any failure, including a MapContainerParseException from parse, is logged and wrapped in a
    // new MapContainerParseException.
    try
    {
      return new MapContainer(XMLDomDocumentFactory.getInstance().getXmlDocument(in));
    }
    catch (final Exception e)
    {
      final String msg = "Unable to construct MapContainer from input stream";
      logger.error(msg, e);
      throw new MapContainerParseException(msg, e);
    }
  }

  /**
   * Returns all instances of {@link MapContainer} that match the passed-in criteria as per
   * {@link #MapContainer(String, int, String)}.
   */
  public static List<MapContainer> findMatches(final MapContainer container)
  {
    // A container matches if it has the same id, or the same name and version. For example, same
    // name and version 2 matches even under a different id.
    LegacyQuery<MapContainer> query = PersistenceUtil.createLegacyQuery(MapContainer.getEntityManagerEx(), MapContainer.class);
    query.appendEQ(FIELD_ID, container.getId())
         .appendOr()
         .appendBeginBlock()
           .appendEQ(FIELD_NAME, container.getName())
           .appendAnd()
           .appendEQ(FIELD_VERSION, container.getVersion())
         .appendEndBlock();
    return query.execute();
  }

  /**
  * Returns all map containers.
  *
  * @param location
  *        The location of the map containers to be returned. If <code>location</code> is <code>null</code> all map containers will be returned.
  *
  * @return All map containers with the specified location sorted by name.
  */
  public static List<MapContainer> getMapContainersByLocation(final MapContainerLocation location)
 {
   // A null location drops the filter, so every container is returned, still sorted by name.
   LegacyQuery<MapContainer> query = PersistenceUtil.createLegacyQuery(MapContainer.getEntityManagerEx(), MapContainer.class);
   if (location != null)
   {
     query.appendEQ(FIELD_LOCATION, location);
   }
   query.appendAscendingOrder(FIELD_NAME);
   List<MapContainer> containers = query.execute();

   if (logger.isDebugEnabled())
   {
     logger.debug("Found " + containers.size() + " containers " + (location == null ? "system-wide." : "at location " + location + "."));
   }

   return containers;
 }

  /**
   * Returns all map containers.
   *
   * @param location
   * The location of the containers to retrieve.
   * @param ascending
   * {@code true} if the containers should be ordered on {@code deployedTimestamp} in ascending order.
   *
   * @return All map containers ordered by {@code deployedTimestamp}.
   */
  public static List<MapContainer> getMapContainersByLocationOrderedByDeploymentTime(final MapContainerLocation location,
                                                                                     final boolean               ascending)
  {
    // A null location searches all locations. Ascending puts the oldest deployedTimestamp first.
    LegacyQuery<MapContainer> query = PersistenceUtil.createLegacyQuery(MapContainer.getEntityManagerEx(), MapContainer.class);
    // Get containers for the given location.
    if (null != location)
    {
      query.appendEQ(FIELD_LOCATION, location);
    }

    // Order by time of deployment.
    if (ascending)
    {
      query.appendAscendingOrder(FIELD_DEPLOYED_TIMESTAMP);
    }
    else
    {
      query.appendDescendingOrder(FIELD_DEPLOYED_TIMESTAMP);
    }

    List<MapContainer> containers = query.execute();

    if (logger.isDebugEnabled())
    {
      logger.debug("Found " + containers.size() + " containers at location " + location);
    }

    return containers;
  }

  /**
  * Returns all map containers that are dependent on the map container identified by <code>name</code> and <code>version</code>.
  *
  * @param name
  *        Name of map container whose dependent map containers will be returned.
  *
  * @return All map containers with the specified name and a version greater than <code>version</code> sorted by version in ascending order.
  */
  public static List<MapContainer> getDependentMapContainers(final String name,
                                                             final int    version)
  {
    // Only later versions of the same name are returned. For version 2 the result is 3, 4, … in
    // ascending order, and version 2 itself is excluded.
    LegacyQuery<MapContainer> query = PersistenceUtil.createLegacyQuery(MapContainer.getEntityManagerEx(), MapContainer.class);

    query.appendEQ(FIELD_NAME, name)
              .appendAnd()
              .appendGT(FIELD_VERSION, version)
              .appendAscendingOrder(FIELD_VERSION);

    final List<MapContainer> containers = query.execute();

    if (logger.isDebugEnabled())
    {
      logger.debug("Found " + containers.size() + " containers with name " + name);
    }

    return containers;
  }

  /**
   * Returns a map container with specified id.
   *
   * @param containerId
   *        Id of the map container to return.
   * @param location
   * The location of the container to fetch. If {@code null}, all locations are searched.
   *
   * @return Returns the map container with the specified id.
   */
  public static MapContainer getMapContainerById(final String               containerId,
                                                 final MapContainerLocation location)
  {
    // A null location searches all locations.
    LegacyQuery<MapContainer> query = PersistenceUtil.createLegacyQuery(MapContainer.getEntityManagerEx(), MapContainer.class);
    query.appendEQ(FIELD_ID, containerId);
    if (null != location)
    {
      query.appendAnd();
      query.appendEQ(FIELD_LOCATION, location);
    }
    return query.findOnly();
  }

  /**
  * Returns the map container which generated the input directory name.
  *
  * @param directory
  *        Directory name of the container to return.
  *
  * @return Returns the map container with the specified directory.
  */
  public static MapContainer getMapContainerByDirectory(final String directory)
  {
    LegacyQuery<MapContainer> query = PersistenceUtil.createLegacyQuery(MapContainer.getEntityManagerEx(), MapContainer.class);
    query.appendEQ(FIELD_DIRECTORY_NAME, directory);
    return query.findOnly();
  }

  private static EntityManager getEntityManagerEx()
  {
    return PersistenceUtil.currentEntityManager();
  }

  /**
   * Creates a map container object with the minimum properties needed to find duplicates using {@link #findMatches(MapContainer)}.
   *
   * @param name
   *        Name of the map container returned by this method
   * @param version
   *        Version of the map container returned by this method
   * @param id
   *        Id of the map container returned by this method
   */
  public MapContainer(final String name,
                      final int    version,
                      final String id)
  {
    // Checks run in the order name, version, id, so only the first failing argument is reported.
    // Zero and negative versions are rejected.
    if (StringUtil.isNullEmptyOrBlank(name))
    {
      throw new IllegalArgumentException("Container name must not be null, empty or blank");
    }
    else if (version <= 0)
    {
      throw new IllegalArgumentException("Container version must be greater than zero");
    }
    else if (StringUtil.isNullEmptyOrBlank(id))
    {
      throw new IllegalArgumentException("Container id must not be null, empty or blank");
    }

    // Fields are set directly because a new instance has no state manager yet.
    this.name = name;
    this.version = version;
    this.id = id;
  }

  /**
  * Constructs a map container from its XML document.
  *
  * @param document
  *        The XML document containing information about the map container.
  *
  * @throws MapProxyException
  *         Thrown if the map container object cannot be constructed.
  */
  public MapContainer(final Document document)
   throws MapProxyException
  {
    // Only values from the XML are filled. Contents, location, directory name and zip file name
    // stay unset.
    parse(document);
  }

  public long getJpaId()
  {
    return pcGetjpaId(this);
  }

  public int getJpaVersion()
  {
    return pcGetjpaVersion(this);
  }

  /**
   * Returns the name of this map container.
   *
   * @return Name of this map container.
   */
  public String getName()
  {
    // Public accessors go through the pc helpers so a managed instance loads and tracks the field.
    // Reading or writing this.name directly would bypass that.
    return pcGetname(this);
  }

  /**
   * Returns the id of this map container.
   *
   * @return Id of this map container.
   */
  public String getId()
  {
    return pcGetid(this);
  }

  /**
   * Returns the version of this map container.
   *
   * @return Version of this map container.
   */
  public int getVersion()
  {
    return pcGetversion(this);
  }

  /**
   * Returns the short description of this map container.
   *
   * @return Short description of this map container or <code>null</code> if a short description was not specified.
   */
  public String getShortDescription()
  {
    return pcGetshortDescription(this);
  }

  /**
   * Sets the short description of this map container.
   *
   * @param shortDescription
   *        Short description of this map container.
   */
  public void setShortDescription(final String shortDescription)
  {
    pcSetshortDescription(this, shortDescription);
  }

  /**
   * Returns the long description of this map container.
   *
   * @return Long description of this map container or <code>null</code> if a long description was not specified.
   */
  public String getLongDescription()
  {
    return pcGetlongDescription(this);
  }

  /**
   * Sets the long description of this map container.
   *
   * @param longDescription
   *        Long description of this map container.
   */
  public void setLongDescription(final String longDescription)
  {
    pcSetlongDescription(this, longDescription);
  }

  /**
   * Returns the entity that generated this map container.
   *
   * @return The entity that generated this map container.
   */
  public String getGeneratedBy()
  {
    return pcGetgeneratedBy(this);
  }

  /**
   * Sets the entity who generated this map container.
   *
   * @param generatedBy
   *        The entity that generated this map container.
   */
  public void setGeneratedBy(final String generatedBy)
  {
    pcSetgeneratedBy(this, generatedBy);
  }

  /**
   * Returns the date and time this map container was generated.
   *
   * @return The date and time this map container was generated.
   */
  public String getGenerationDate()
  {
    return pcGetgenerationDate(this);
  }

  /**
   * Sets the date and time this map container was generated.
   *
   * @param generationDate
   *        The date and time this map container was generated.
   */
  public void setGenerationDate(final String generationDate)
  {
    pcSetgenerationDate(this, generationDate);
  }

  /**
  * Returns the directory name containing map artifacts.
  *
  * @return The directory name containing map artifacts. May be <code>null</code>.
  */
  public String getDirectoryName()
  {
    return pcGetdirectoryName(this);
  }

  /**
   * Sets the directory name containing map artifacts.
   *
   * @param directoryName
   *        The directory name containing map artifacts.
   */
  public void setDirectoryName(final String directoryName)
  {
    pcSetdirectoryName(this, directoryName);
  }

  /**
  * Returns the zip file name from which this map container was generated.
  *
  * @return The zip file name from which this map container was generated. May be <code>null</code>.
  */
  public String getZipFileName()
  {
    return pcGetzipFileName(this);
  }

  /**
   * Sets the zip file name from which this map container was generated.
   *
   * @param zipFileName
   *        The zip file name from which this map container was generated.
   */
  public void setZipFileName(final String zipFileName)
  {
    pcSetzipFileName(this, zipFileName);
  }

  /**
   * Returns the directory containing deployment packages. {@code null} is returned if a valid directory cannot be derived from
   * {@link #getLocation()} or if {@link #getDirectoryName()} returns {@code null}.
   * 
   * @return The directory containing deployment packages.
   */
  public File getDirectory()
  {
    // Returns null unless both the directory name and the location are set. Otherwise the
    // directory name is resolved under the location's directory.
    return null != pcGetdirectoryName(this) && null != pcGetlocation(this) ? new File(pcGetlocation(this).getDirectory(), pcGetdirectoryName(this)) : null;
  }

  /**
   * Returns the location of this map container.
   *
   * @return The location of this map container. May be {@code null}.
   */
  public MapContainerLocation getLocation()
  {
    return pcGetlocation(this);
  }

  /**
   * Sets the location of this map container.
   *
   * @param location
   * The location of this map container.
   */
  public void setLocation(final MapContainerLocation location)
  {
    pcSetlocation(this, location);
  }

  /**
  * Returns the map stages contained within this map container.
  *
  * @return The <code>MapStage</code> objects contained within this map container.
  */
  public List<MapContainerObject> getMapStages()
  {
    // Return the MapStages in the order provided by the contents collection.
    final List<MapContainerObject> mapStages = new LinkedList<MapContainerObject>();
    // Keeps the contents order and only entries whose type is "MapStage". The result is a new
    // list, so changing it leaves contents untouched.
    for (final MapContainerObject content : (List<MapContainerObject>) pcGetcontents(this))
    {
      if ("MapStage".equals(content.getType()))
      {
        mapStages.add(content);
      }
    }

    if (logger.isDebugEnabled())
    {
      logger.debug("Returning " + mapStages.size() + " map stages for " + this);
    }

    return mapStages;
  }

  /**
   * Returns the contents of this map container.
   *
   * @return The contents of this map container.
   */
  public List<MapContainerObject> getContents()
  {
    // Returns the list held by this container. It stays null on a container built from XML until
    // contents are set or loaded.
    return pcGetcontents(this);
  }

  public long getDeployedTimestamp() {
    return pcGetdeployedTimestamp(this);
  }

  /**
   * Sets the time at which this container was deployed.
   *
   * @param deployedTimestamp
   * The time at which this container was deployed.
   */
  public void setDeployedTimestamp(final long deployedTimestamp) {
    pcSetdeployedTimestamp(this, deployedTimestamp);
  }

  /**
   * Sets the contents of this map container.
   *
   * @param contents
   *        The contents of this map container.
   */
  public void setContents(final List<MapContainerObject> contents)
  {
    pcSetcontents(this, contents);
  }

  /**
   * Deletes the directory of this map container, if any, and then removes the container itself.
   */
  @Override
  public void remove()
  {
    if (logger.isDebugEnabled())
    {
      logger.debug("Deleting " + this);
    }

    // The directory is deleted before the entity is removed. A failed delete is only logged, so
    // the entity is removed even when files remain.
    if (null != pcGetlocation(this) && null != pcGetdirectoryName(this))
    {
      final File dir = getDirectory();
      try
      {
        FileUtil.delete(dir);
      }
      catch (final IOException e)
      {
        logger.error("Unable to delete " + FileUtil.getCanonicalPath(dir), e);
      }
    }

    super.remove();
  }

  public void reject()
  {
    moveTo(MapContainerLocation.REJECT);
  }

  /**
   * Moves the map container directory from one location to another.
   *
   * @param destination
   *        The destination location.
   */
  public void moveTo(final MapContainerLocation destination)
  {
    // Moves only when a directory name and a location are set and destination differs from the
    // current location. In that case destination must not be null.
    if (null != pcGetdirectoryName(this) && null != pcGetlocation(this) && !destination.equals(pcGetlocation(this)))
    {
      if (logger.isDebugEnabled())
      {
        logger.debug("Moving " + this + " to " + destination);
      }

      // The recorded location changes only when the rename reports success; otherwise the old
      // location stays. The last argument is true only for REJECT.
      if (MapProxyUtil.rename(getDirectory(), new File(destination.getDirectory(), pcGetdirectoryName(this)), MapContainerLocation.REJECT
        .equals(destination)))
      {
        pcSetlocation(this, destination);
      }
    }
    else
    {
      logger.error("Unable to move map container to " + destination + ": " + this);
    }
  }

  /**
   * Returns <code>true</code> if this map container is equal to another map container. Map containers are identified by their ids.
   *
   * @param other
   *        Other map container.
   *
   * @return <code>true</code> if this map container is equal to another map container. <code>false</code> otherwise.
   */
  @Override
  public boolean equals(final Object other)
  {
    boolean result = false;
    if (this == other)
    {
      result = true;
    }
    else if ((other != null) && (getClass() == other.getClass()))
    {
      final MapContainer that = (MapContainer) other;
      // Containers with the same id are equal regardless of other fields. Two containers without
      // an id are equal too.
      result = (pcGetid(this) != null) ? pcGetid(this).equals(pcGetid(that)) : (null == pcGetid(that));
    }
    return result;
  }

  /**
   * Returns the hash code of this map container. Map containers are identified by their ids.
   *
   * @return The hash code of this map container.
   */
  @Override
  public int hashCode() {
    // Consistent with equals: a null id hashes to 0.
    return (pcGetid(this) != null) ? pcGetid(this).hashCode() : 0;
  }

  @Override
  public String toString()
  {
    // mapStages reports the size of the whole contents list, or 0 when it is null.
    return "MapContainer{" + "name='" + pcGetname(this) + '\'' +
            ", version=" + pcGetversion(this) +
            ", id='" + pcGetid(this) + '\'' +
            ", shortDescription='" + pcGetshortDescription(this) + '\'' +
            ", longDescription='" + pcGetlongDescription(this) + '\'' +
            ", generatedBy='" + pcGetgeneratedBy(this) + '\'' +
            ", generationDate='" + pcGetgenerationDate(this) + '\'' +
            ", mapStages=" + (null == pcGetcontents(this) ? 0 : pcGetcontents(this).size()) +
            ", directoryName='" + pcGetdirectoryName(this) + '\'' +
            ", zipFileName='" + pcGetzipFileName(this) + '\'' +
            ", location=" + pcGetlocation(this) + '\'' +
            ", deployedDate='" + pcGetdeployedTimestamp(this) + '}';
  }

  /**
   * Returns the extended event content for this map container.
   *
   * @return The extended event content for this map container.
   */
  public ExtendedEventContent getExtendedEventContent()
  {
    // The short description is published under "Label".
    return new ExtendedEventContent("MapContainer").add("Id", pcGetid(this))
                                                   .add("Name", pcGetname(this))
                                                   .add("Version", pcGetversion(this))
                                                   .add("Label", pcGetshortDescription(this))
                                                   .add("GeneratedBy", pcGetgeneratedBy(this))
                                                   .add("GenerationDate", pcGetgenerationDate(this))
                                                   .add("Directory", pcGetdirectoryName(this))
                                                   .add("ZipFile", pcGetzipFileName(this))
                                                   .add("Location", pcGetlocation(this))
                                                   .add("DeployedTimestamp", pcGetdeployedTimestamp(this));
  }

  /**
   * Parses the document into the internal DOM tree structure.
   *
   * @param document
   *        The XML document.
   *
   * @throws MapContainerParseException
   *         if any problems are encountered while parsing the containers document.
   */
  private void parse(final Document document)
    throws MapContainerParseException
  {
    final Element root = document.getDocumentElement();
    // The root must be <Container>. Any other root is logged and rejected before any field is set.
    if (!ELEMENT_CONTAINER.equals(root.getNodeName()))
    {
      final String msg = "Expected root element <" + ELEMENT_CONTAINER + "> but got element <" + root.getNodeName() + '>';
      logger.error(msg);
      throw new MapContainerParseException(msg);
    }

    // The root must carry name, id and version attributes, and version is read as an integer.
    // Fields set before a failing attribute keep their values on this object.
    pcSetname(this, Util.getRequiredAttribute(root, ATTRIBUTE_NAME));
    pcSetid(this, Util.getRequiredAttribute(root, ATTRIBUTE_ID));
    pcSetversion(this, Util.getRequiredAttributeAsInteger(root, ATTRIBUTE_VERSION));

    // All four child elements are looked up as required. Only generationDate's text is read with
    // getRequiredText.
    pcSetshortDescription(this, Util.getOptionalText(Util.getRequiredElement(root, ELEMENT_SHORT_DESCRIPTION)));
    pcSetlongDescription(this, Util.getOptionalText(Util.getRequiredElement(root, ELEMENT_LONG_DESCRIPTION)));
    pcSetgeneratedBy(this, Util.getOptionalText(Util.getRequiredElement(root, ELEMENT_GENERATED_BY)));
    pcSetgenerationDate(this, Util.getRequiredText(Util.getRequiredElement(root, ELEMENT_GENERATION_DATE)));
  }

  // generated OpenJPA methods
  public int pcGetEnhancementContractVersion() {
    return 2;
  }

  // OpenJPA and the static registration above need this no-argument constructor.
  public MapContainer() {}

  // Turns the checked ClassNotFoundException into an Error so the lookup can be used in static
  // field initializers and the static block, where a checked exception cannot be thrown.
  static Class classForName(String className)
  {
    try {
      return Class.forName(className);
    }
    catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  static Class listClass;

  static Class stringClass;

  static Class mapContainerLocationClass;

  static Class mapContainerClass;

  private transient Object pcDetachedState;

  protected transient boolean pcVersionInit;

  // One entry per field, in the same order as pcFieldNames.
  private static final byte[] pcFieldFlags = { 5,26,26,26,26,26,26,21,26,26,26,26,26,26, };

  // The field index used everywhere in this class is the position in this array, which is in
  // alphabetical order: contents is 0, deployedTimestamp 1, jpaId 6, jpaVersion 7, location 8,
  // zipFileName 13. pcFieldFlags, pcFieldTypes, the switch statements, the accessor offsets and
  // the serialization order all follow these positions, so adding, removing or renaming a field
  // means changing all of them together.
  private static final String[] pcFieldNames = { "contents","deployedTimestamp","directoryName","generatedBy","generationDate","id","jpaId","jpaVersion","location","longDescription","name","shortDescription","version","zipFileName", };

  // Each type must sit at the same position as its field in pcFieldNames. For example, position 1
  // is Long.TYPE for deployedTimestamp and position 8 is MapContainerLocation. The cached class
  // fields are filled lazily while this initializer runs.
  private static final Class[] pcFieldTypes = { (listClass == null) ? listClass = classForName("java.util.List") : listClass,Long.TYPE,(stringClass == null) ? stringClass = classForName("java.lang.String") : stringClass,(stringClass == null) ? stringClass = classForName("java.lang.String") : stringClass,(stringClass == null) ? stringClass = classForName("java.lang.String") : stringClass,(stringClass == null) ? stringClass = classForName("java.lang.String") : stringClass,Long.TYPE,Integer.TYPE,(mapContainerLocationClass == null) ? mapContainerLocationClass = classForName("com.dalrolia.b2bi.mapproxy.container.MapContainerLocation") : mapContainerLocationClass,(stringClass == null) ? stringClass = classForName("java.lang.String") : stringClass,(stringClass == null) ? stringClass = classForName("java.lang.String") : stringClass,(stringClass == null) ? stringClass = classForName("java.lang.String") : stringClass,Integer.TYPE,(stringClass == null) ? stringClass = classForName("java.lang.String") : stringClass, };

  private static int pcInheritedFieldCount = 0;

  private static Class pcPCSuperclass = null;

  static {
    // This block must stay below the pcField arrays, pcInheritedFieldCount and pcPCSuperclass,
    // because static initializers run in source order and registration reads all of them.
    // Registration also builds one instance through the no-argument constructor.
    PCRegistry.register(mapContainerClass == null ? mapContainerClass = classForName("com.dalrolia.b2bi.mapproxy.container.MapContainer") : mapContainerClass, pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "MapContainer", new MapContainer());
  }

  protected static int pcGetManagedFieldCount()
  {
    // Fourteen is the length of pcFieldNames. With pcInheritedFieldCount at 0, an absolute field
    // index equals the local position.
    return 14 + pcInheritedFieldCount;
  }

  protected void pcClearFields()
  {
    // Resets every managed field to its Java default value.
    this.contents = null;
    this.deployedTimestamp = 0;
    this.directoryName = null;
    this.generatedBy = null;
    this.generationDate = null;
    this.id = null;
    this.jpaId = 0;
    this.jpaVersion = 0;
    this.location = null;
    this.longDescription = null;
    this.name = null;
    this.shortDescription = null;
    this.version = 0;
    this.zipFileName = null;
  }

  protected transient StateManager pcStateManager;

  public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear)
  {
    // oid must be a LongId, and its value becomes jpaId of the new instance.
    MapContainer result = new MapContainer();
    if (clear) {
      result.pcClearFields();
    }
    result.pcStateManager = sm;
    result.pcCopyKeyFieldsFromObjectId(oid);
    return result;
  }

  public PersistenceCapable pcNewInstance(StateManager sm, boolean clear)
  {
    MapContainer result = new MapContainer();
    if (clear) {
      result.pcClearFields();
    }
    result.pcStateManager = sm;
    return result;
  }

  public void pcReplaceField(int index)
  {
    // Indices arrive as absolute numbers. Subtracting the inherited count gives the local
    // position, and anything below 0 or above 13 is rejected.
    int i = index - pcInheritedFieldCount;
    if (i < 0) {
      throw new IllegalArgumentException();
    }
    switch (i) {
    case 0:
      this.contents = ((java.util.List)this.pcStateManager.replaceObjectField(this, index));
      return;
    case 1:
      this.deployedTimestamp = this.pcStateManager.replaceLongField(this, index);
      return;
    case 2:
      this.directoryName = this.pcStateManager.replaceStringField(this, index);
      return;
    case 3:
      this.generatedBy = this.pcStateManager.replaceStringField(this, index);
      return;
    case 4:
      this.generationDate = this.pcStateManager.replaceStringField(this, index);
      return;
    case 5:
      this.id = this.pcStateManager.replaceStringField(this, index);
      return;
    case 6:
      this.jpaId = this.pcStateManager.replaceLongField(this, index);
      return;
    case 7:
      this.jpaVersion = this.pcStateManager.replaceIntField(this, index);
      // Marks the version as initialized, so pcIsDetached can answer true even when the loaded
      // version is 0.
      this.pcVersionInit = true;
      return;
    case 8:
      this.location = ((MapContainerLocation)this.pcStateManager.replaceObjectField(this, index));
      return;
    case 9:
      this.longDescription = this.pcStateManager.replaceStringField(this, index);
      return;
    case 10:
      this.name = this.pcStateManager.replaceStringField(this, index);
      return;
    case 11:
      this.shortDescription = this.pcStateManager.replaceStringField(this, index);
      return;
    case 12:
      this.version = this.pcStateManager.replaceIntField(this, index);
      return;
    case 13:
      this.zipFileName = this.pcStateManager.replaceStringField(this, index);
      return;
    }
    throw new IllegalArgumentException();
  }

  public void pcReplaceFields(int[] indices)
  {
    for (int index = 0; index < indices.length; index++)
      pcReplaceField(indices[index]);
  }

  public void pcProvideField(int index)
  {
    int i = index - pcInheritedFieldCount;
    if (i < 0) {
      throw new IllegalArgumentException();
    }
    switch (i) {
    case 0:
      this.pcStateManager.providedObjectField(this, index, this.contents);
      return;
    case 1:
      this.pcStateManager.providedLongField(this, index, this.deployedTimestamp);
      return;
    case 2:
      this.pcStateManager.providedStringField(this, index, this.directoryName);
      return;
    case 3:
      this.pcStateManager.providedStringField(this, index, this.generatedBy);
      return;
    case 4:
      this.pcStateManager.providedStringField(this, index, this.generationDate);
      return;
    case 5:
      this.pcStateManager.providedStringField(this, index, this.id);
      return;
    case 6:
      this.pcStateManager.providedLongField(this, index, this.jpaId);
      return;
    case 7:
      this.pcStateManager.providedIntField(this, index, this.jpaVersion);
      return;
    case 8:
      this.pcStateManager.providedObjectField(this, index, this.location);
      return;
    case 9:
      this.pcStateManager.providedStringField(this, index, this.longDescription);
      return;
    case 10:
      this.pcStateManager.providedStringField(this, index, this.name);
      return;
    case 11:
      this.pcStateManager.providedStringField(this, index, this.shortDescription);
      return;
    case 12:
      this.pcStateManager.providedIntField(this, index, this.version);
      return;
    case 13:
      this.pcStateManager.providedStringField(this, index, this.zipFileName);
      return;
    }
    throw new IllegalArgumentException();
  }

  public void pcProvideFields(int[] indices) {
    for (int index = 0; index < indices.length; index++)
      pcProvideField(indices[index]);
  }

  protected void pcCopyField(MapContainer obj, int index)
  {
    int i = index - pcInheritedFieldCount;
    if (i < 0) {
      throw new IllegalArgumentException();
    }
    switch (i) {
    case 0:
      this.contents = obj.contents;
      return;
    case 1:
      this.deployedTimestamp = obj.deployedTimestamp;
      return;
    case 2:
      this.directoryName = obj.directoryName;
      return;
    case 3:
      this.generatedBy = obj.generatedBy;
      return;
    case 4:
      this.generationDate = obj.generationDate;
      return;
    case 5:
      this.id = obj.id;
      return;
    case 6:
      this.jpaId = obj.jpaId;
      return;
    case 7:
      this.jpaVersion = obj.jpaVersion;
      return;
    case 8:
      this.location = obj.location;
      return;
    case 9:
      this.longDescription = obj.longDescription;
      return;
    case 10:
      this.name = obj.name;
      return;
    case 11:
      this.shortDescription = obj.shortDescription;
      return;
    case 12:
      this.version = obj.version;
      return;
    case 13:
      this.zipFileName = obj.zipFileName;
      return;
    }
    throw new IllegalArgumentException();
  }

  public void pcCopyFields(Object fromObj, int[] indices)
  {
    MapContainer obj = (MapContainer)fromObj;
    // Copying is allowed only between instances held by the same state manager, and that manager
    // must exist. A mismatch is reported before a missing manager.
    if (obj.pcStateManager != this.pcStateManager) {
      throw new IllegalArgumentException();
    }
    if (this.pcStateManager == null) {
      throw new IllegalStateException();
    }
    for (int index = 0; index < indices.length; index++)
      pcCopyField(obj, indices[index]);
  }

  public Object pcGetGenericContext()
  {
    return this.pcStateManager == null ? null : this.pcStateManager.getGenericContext();
  }

  public Object pcFetchObjectId()
  {
    return this.pcStateManager == null ? null : this.pcStateManager.fetchObjectId();
  }

  public boolean pcIsDeleted()
  {
    return this.pcStateManager == null ? false : this.pcStateManager.isDeleted();
  }

  public boolean pcIsDirty()
  {
    if (this.pcStateManager == null) return false;
    StateManager sm = this.pcStateManager;
    RedefinitionHelper.dirtyCheck(sm);
    return this.pcStateManager.isDirty();
  }

  public boolean pcIsNew()
  {
    return this.pcStateManager == null ? false : this.pcStateManager.isNew();
  }

  public boolean pcIsPersistent()
  {
    return this.pcStateManager == null ? false : this.pcStateManager.isPersistent();
  }

  public boolean pcIsTransactional()
  {
    return this.pcStateManager == null ? false : this.pcStateManager.isTransactional();
  }

  public boolean pcSerializing()
  {
    return this.pcStateManager == null ? false : this.pcStateManager.serializing();
  }

  public void pcDirty(String fieldName)
  {
    if (this.pcStateManager == null) return;
    this.pcStateManager.dirty(fieldName);
  }

  public StateManager pcGetStateManager()
  {
    return this.pcStateManager;
  }

  public Object pcGetVersion()
  {
    // Without a state manager the version comes straight from jpaVersion, boxed in a new Integer.
    return this.pcStateManager == null ? new Integer(this.jpaVersion) : this.pcStateManager.getVersion();
  }

  public synchronized void pcReplaceStateManager(StateManager sm)
     throws SecurityException
  {
    // An existing state manager decides its own replacement. Only an unmanaged instance takes sm
    // directly.
    if (this.pcStateManager != null) {
      this.pcStateManager = this.pcStateManager.replaceStateManager(sm);
      return;
    }
    this.pcStateManager = sm;
  }

  public void pcCopyKeyFieldsToObjectId(FieldSupplier fs, Object oid)
  {
    // Key fields are never copied into an object id here. Ids are built by pcNewObjectIdInstance
    // from jpaId instead.
    throw new InternalException();
  }

  public void pcCopyKeyFieldsToObjectId(Object oid) {
    throw new InternalException();
  }

  public void pcCopyKeyFieldsFromObjectId(FieldConsumer fc, Object oid)
  {
    // The object id must be a LongId, and its value goes to field 6, jpaId.
    LongId id = (LongId)oid;
    fc.storeLongField(6 + pcInheritedFieldCount, id.getId());
  }

  public void pcCopyKeyFieldsFromObjectId(Object oid) {
    LongId id = (LongId)oid;
    this.jpaId = id.getId();
  }

  public Object pcNewObjectIdInstance(Object oid) {
    // The argument must be a String; any other type fails the cast.
    return new LongId(mapContainerClass == null ? mapContainerClass = classForName("com.dalrolia.b2bi.mapproxy.container.MapContainer") : mapContainerClass, (String)oid);
  }

  public Object pcNewObjectIdInstance() {
    return new LongId(mapContainerClass == null ? mapContainerClass = classForName("com.dalrolia.b2bi.mapproxy.container.MapContainer") : mapContainerClass, this.jpaId);
  }

  private static final List pcGetcontents(MapContainer that)
  {
    // With no state manager the field is read directly. Otherwise the manager is told first, so it
    // can load the field, which matters for the lazily fetched contents.
    if (that.pcStateManager == null) {
      return that.contents;
    }
    that.pcStateManager.accessingField(pcInheritedFieldCount + 0);
    return that.contents;
  }

  private static final void pcSetcontents(MapContainer that, List v)
  {
    if (that.pcStateManager == null) {
      that.contents = v; return;
    }
    // A managed instance does not assign the field here. It hands the old and new values to the
    // state manager, which is how the change is tracked.
    that.pcStateManager.settingObjectField(that, pcInheritedFieldCount + 0, that.contents, v, 0);
  }

  private static final long pcGetdeployedTimestamp(MapContainer that)
  {
    if (that.pcStateManager == null) {
      return that.deployedTimestamp;
    }
    that.pcStateManager.accessingField(pcInheritedFieldCount + 1);
    return that.deployedTimestamp;
  }

  private static final void pcSetdeployedTimestamp(MapContainer that, long v)
  {
    if (that.pcStateManager == null) {
      that.deployedTimestamp = v; return;
    }
    that.pcStateManager.settingLongField(that, pcInheritedFieldCount + 1, that.deployedTimestamp, v, 0);
  }

  private static final String pcGetdirectoryName(MapContainer that)
  {
    if (that.pcStateManager == null) {
      return that.directoryName;
    }
    that.pcStateManager.accessingField(pcInheritedFieldCount + 2);
    return that.directoryName;
  }

  private static final void pcSetdirectoryName(MapContainer that, String v)
  {
    if (that.pcStateManager == null) {
      that.directoryName = v; return;
    }
    that.pcStateManager.settingStringField(that, pcInheritedFieldCount + 2, that.directoryName, v, 0);
  }

  private static final String pcGetgeneratedBy(MapContainer that)
  {
    if (that.pcStateManager == null) {
      return that.generatedBy;
    }
    that.pcStateManager.accessingField(pcInheritedFieldCount + 3);
    return that.generatedBy;
  }

  private static final void pcSetgeneratedBy(MapContainer that, String v)
  {
    if (that.pcStateManager == null) {
      that.generatedBy = v; return;
    }
    that.pcStateManager.settingStringField(that, pcInheritedFieldCount + 3, that.generatedBy, v, 0);
  }

  private static final String pcGetgenerationDate(MapContainer that)
  {
    if (that.pcStateManager == null) {
      return that.generationDate;
    }
    that.pcStateManager.accessingField(pcInheritedFieldCount + 4);
    return that.generationDate;
  }

  private static final void pcSetgenerationDate(MapContainer that, String v)
  {
    if (that.pcStateManager == null) {
      that.generationDate = v; return;
    }
    that.pcStateManager.settingStringField(that, pcInheritedFieldCount + 4, that.generationDate, v, 0);
  }

  private static final String pcGetid(MapContainer that)
  {
    if (that.pcStateManager == null) {
      return that.id;
    }
    that.pcStateManager.accessingField(pcInheritedFieldCount + 5);
    return that.id;
  }

  private static final void pcSetid(MapContainer that, String v)
  {
    if (that.pcStateManager == null) {
      that.id = v; return;
    }
    that.pcStateManager.settingStringField(that, pcInheritedFieldCount + 5, that.id, v, 0);
  }

  private static final long pcGetjpaId(MapContainer that)
  {
    if (that.pcStateManager == null) {
      return that.jpaId;
    }
    that.pcStateManager.accessingField(pcInheritedFieldCount + 6);
    return that.jpaId;
  }

  private static final void pcSetjpaId(MapContainer that, long v)
  {
    if (that.pcStateManager == null) {
      that.jpaId = v; return;
    }
    that.pcStateManager.settingLongField(that, pcInheritedFieldCount + 6, that.jpaId, v, 0);
  }

  private static final int pcGetjpaVersion(MapContainer that)
  {
    if (that.pcStateManager == null) {
      return that.jpaVersion;
    }
    that.pcStateManager.accessingField(pcInheritedFieldCount + 7);
    return that.jpaVersion;
  }

  private static final void pcSetjpaVersion(MapContainer that, int v)
  {
    if (that.pcStateManager == null) {
      // Unmanaged writes also set pcVersionInit, which pcIsDetached checks.
      that.jpaVersion = v; that.pcVersionInit = true; return;
    }
    that.pcStateManager.settingIntField(that, pcInheritedFieldCount + 7, that.jpaVersion, v, 0);
  }

  private static final MapContainerLocation pcGetlocation(MapContainer that)
  {
    if (that.pcStateManager == null) {
      return that.location;
    }
    that.pcStateManager.accessingField(pcInheritedFieldCount + 8);
    return that.location;
  }

  private static final void pcSetlocation(MapContainer that, MapContainerLocation v)
  {
    if (that.pcStateManager == null) {
      that.location = v; return;
    }
    that.pcStateManager.settingObjectField(that, pcInheritedFieldCount + 8, that.location, v, 0);
  }

  private static final String pcGetlongDescription(MapContainer that)
  {
    if (that.pcStateManager == null) {
      return that.longDescription;
    }
    that.pcStateManager.accessingField(pcInheritedFieldCount + 9);
    return that.longDescription;
  }

  private static final void pcSetlongDescription(MapContainer that, String v)
  {
    if (that.pcStateManager == null) {
      that.longDescription = v; return;
    }
    that.pcStateManager.settingStringField(that, pcInheritedFieldCount + 9, that.longDescription, v, 0);
  }

  private static final String pcGetname(MapContainer that)
  {
    if (that.pcStateManager == null) {
      return that.name;
    }
    that.pcStateManager.accessingField(pcInheritedFieldCount + 10);
    return that.name;
  }

  private static final void pcSetname(MapContainer that, String v)
  {
    if (that.pcStateManager == null) {
      that.name = v; return;
    }
    that.pcStateManager.settingStringField(that, pcInheritedFieldCount + 10, that.name, v, 0);
  }

  private static final String pcGetshortDescription(MapContainer that)
  {
    if (that.pcStateManager == null) {
      return that.shortDescription;
    }
    that.pcStateManager.accessingField(pcInheritedFieldCount + 11);
    return that.shortDescription;
  }

  private static final void pcSetshortDescription(MapContainer that, String v)
  {
    if (that.pcStateManager == null) {
      that.shortDescription = v; return;
    }
    that.pcStateManager.settingStringField(that, pcInheritedFieldCount + 11, that.shortDescription, v, 0);
  }

  private static final int pcGetversion(MapContainer that)
  {
    if (that.pcStateManager == null) {
      return that.version;
    }
    that.pcStateManager.accessingField(pcInheritedFieldCount + 12);
    return that.version;
  }

  private static final void pcSetversion(MapContainer that, int v)
  {
    if (that.pcStateManager == null) {
      that.version = v; return;
    }
    that.pcStateManager.settingIntField(that, pcInheritedFieldCount + 12, that.version, v, 0);
  }

  private static final String pcGetzipFileName(MapContainer that)
  {
    if (that.pcStateManager == null) {
      return that.zipFileName;
    }
    that.pcStateManager.accessingField(pcInheritedFieldCount + 13);
    return that.zipFileName;
  }

  private static final void pcSetzipFileName(MapContainer that, String v)
  {
    if (that.pcStateManager == null) {
      that.zipFileName = v; return;
    }
    that.pcStateManager.settingStringField(that, pcInheritedFieldCount + 13, that.zipFileName, v, 0);
  }

  public Boolean pcIsDetached()
  {
    // The state manager answers when present. Otherwise the instance counts as detached if its
    // detached state is set and is not DESERIALIZED, if jpaVersion is non-zero, or if the version
    // was initialized. Null means it cannot be decided.
    if (this.pcStateManager != null) {
      if (this.pcStateManager.isDetached()) {
        return Boolean.TRUE;
      }
      return Boolean.FALSE;
    }
    if ((pcGetDetachedState() != null) && (pcGetDetachedState() != PersistenceCapable.DESERIALIZED)) {
      return Boolean.TRUE;
    }
    if (this.jpaVersion != 0)
      return Boolean.TRUE;
    if (this.pcVersionInit)
      return Boolean.TRUE;
    return null;
  }

  public Object pcGetDetachedState()
  {
    return this.pcDetachedState;
  }

  public void pcSetDetachedState(Object state)
  {
    this.pcDetachedState = state;
  }

  public void readExternal(ObjectInput in)
     throws IOException, ClassNotFoundException
  {
    // The read order must mirror writeExternal exactly: unmanaged data, detached state, state
    // manager, then the fields in pcFieldNames order.
    pcReadUnmanaged(in);
    pcSetDetachedState(in.readObject());

    pcReplaceStateManager((StateManager)in.readObject());

    this.contents = ((List)in.readObject());
    // Index 0 is contents.
    if (this.pcStateManager != null)
      this.pcStateManager.proxyDetachedDeserialized(0);
    this.deployedTimestamp = in.readLong();
    this.directoryName = ((String)in.readObject());
    this.generatedBy = ((String)in.readObject());
    this.generationDate = ((String)in.readObject());
    this.id = ((String)in.readObject());
    this.jpaId = in.readLong();
    this.jpaVersion = in.readInt();
    this.location = ((MapContainerLocation)in.readObject());
    this.longDescription = ((String)in.readObject());
    this.name = ((String)in.readObject());
    this.shortDescription = ((String)in.readObject());
    this.version = in.readInt();
    this.zipFileName = ((String)in.readObject());
  }

  protected void pcReadUnmanaged(ObjectInput in)
     throws IOException, ClassNotFoundException
  {
  }

  public void writeExternal(ObjectOutput out)
     throws IOException
  {
    pcWriteUnmanaged(out);
    // When a state manager writes the detached form itself, nothing more is written. Without one,
    // the detached state and a null state manager fill the two slots readExternal expects.
    if (this.pcStateManager != null) {
      if (this.pcStateManager.writeDetached(out))
        return;
    }
    else {
      out.writeObject(pcGetDetachedState());
      out.writeObject(null);
    }
    // Field order must match readExternal.
    out.writeObject(this.contents);
    out.writeLong(this.deployedTimestamp);
    out.writeObject(this.directoryName);
    out.writeObject(this.generatedBy);
    out.writeObject(this.generationDate);
    out.writeObject(this.id);
    out.writeLong(this.jpaId);
    out.writeInt(this.jpaVersion);
    out.writeObject(this.location);
    out.writeObject(this.longDescription);
    out.writeObject(this.name);
    out.writeObject(this.shortDescription);
    out.writeInt(this.version);
    out.writeObject(this.zipFileName);
  }

  protected void pcWriteUnmanaged(ObjectOutput out) throws IOException
  {
  }
}
