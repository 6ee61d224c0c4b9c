package com.elronor.persistence.audit;

import com.dalrolia.cluster.management.ClusterInfo;
import com.dalrolia.util.StringUtil;
import com.elronor.util.file.FileRegistry;
import com.elronor.util.io.IoUtil;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * The repository used for storing audit repository.
 */
public class AuditRepository {

  /**
   * The single instance that was lazily created for this class.
   */
  private static class LazyHolder {

    /**
     * The single instance created lazily.
     */
    private static AuditRepository INSTANCE = new AuditRepository();
  }

  /**
   * Class responsible for logging in nice nice way.
   */
  private static final Logger logger = Logger.getLogger(AuditRepository.class);

  /**
   * The system property passed in to the JVM command line to indicate junit mode. This allows a
   * special mode to allow the repository to be cleared for testing purposes.
   */
  private static final String RUNNING_JUNIT_PROPERTY = "cyclone.runningJUnit";

  /**
   * Alternative system property that also indicates junit mode.
   */
  private static final String RUNNING_DALROLIA_JUNIT_PROPERTY = "dalrolia.runningJUnit";

  /**
   * Get's the instance for <code>AuditRepository</code>.
   *
   * @return the <code>AuditRepository</code> instance.
   */
  public static AuditRepository getInstance() {
    // The holder class initializes on the first call. audit_config.xml is therefore read here, not
    // when AuditRepository itself loads.
    return LazyHolder.INSTANCE;
  }

  /**
   * Resets the AuditRepository being used. This should only be called in JUnit mode.
   * @throws RuntimeException if not running in JUnit mode
   */
  public static void resetInstance() {
    if (!isJunitMode()) {
      throw new RuntimeException("You can only call AuditRepository.resetInstance() in Junit mode.");
    }
    // Callers that kept the previous instance continue to use it; only later getInstance calls see
    // the new one.
    LazyHolder.INSTANCE = new AuditRepository();
  }

  /**
   * <code>true</code> to enable auditing, <code>false</code> to disable it.
   */
  private boolean auditingEnabled = false;

  /**
   * Maintains a collection of classes for which auditing is enabled and the rules to produce their
   * audit records.
   */
  private Map<Class, AuditedClassMetadata> auditedClasses =
          new ConcurrentHashMap<Class, AuditedClassMetadata>();

  /**
   * Collection of audited transaction handlers to be used to log the events once they are complete.
   */
  private Collection<AuditedTransactionHandler> auditedTransactionHandlers =
          new ArrayList<AuditedTransactionHandler>();

  /**
   * REGEX's of class names to exclude.
   */
  private List<String> exclusions = new ArrayList<String>();

  /**
   * REGEX's of classes names to be included.
   */
  private List<String> inclusions = new ArrayList<String>();

  /**
   * Names of classes already found to be excluded from auditing.
   */
  private Set<String> excludedClassNames = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

  /**
   * Returns <code>true</code> if auditing is enabled, <code>false</code> otherwise.
   *
   * @return <code>true</code> if auditing is enabled, <code>false</code> otherwise.
   */
  public boolean isAuditingEnabled() {
    return this.auditingEnabled;
  }

  /**
   * Used to enabled auditing.
   *
   * @param auditingEnabled <code>true</code> to enable auditing, <code>false</code> to disable it.
   */
  public void setAuditingEnabled(boolean auditingEnabled) {
    this.auditingEnabled = auditingEnabled;
  }

  /**
   * Adds a new class to be audited.
   *
   * @param auditedClassMetadata the <code>AuditedClassMetadata</code> to be auditied.
   */
  public void addAuditedClassMetadata(AuditedClassMetadata auditedClassMetadata) {
    // Replaces any metadata already registered for the same class.
    auditedClasses.put(auditedClassMetadata.getAuditedClass(), auditedClassMetadata);
  }

  /**
   * Retrieves the <code>AuditedClassMetadata</code> for the class.
   *
   * @param auditedClass the auditied class in question
   * @return the <code>AuditedClassMetadata</code> for the requested class or <code>null</code>
   *         if not found.
   */
  public AuditedClassMetadata getAuditedClassMetadata(Class auditedClass) {
    // Lookup order is explicit metadata, then the cached exclusion set, then the regexes. A class
    // is audited only if it matches an inclusion and no exclusion. Pattern.matches needs the whole
    // name to match: "com\\.foo\\..*" matches "com.foo.Bar", but "foo" does not. With no inclusion
    // patterns, every class without metadata is excluded. Both results are cached, so the regexes
    // run at most once per class name.
    AuditedClassMetadata acm = auditedClasses.get(auditedClass);

    String name = auditedClass.getName();

    if (acm == null && !excludedClassNames.contains(name)) {
      boolean include = false;

      for (String regex : inclusions) {
        if (Pattern.matches(regex, name)) {
          include = true;
          break;
        }
      }

      for (String regex : exclusions) {
        if (Pattern.matches(regex, name)) {
          include = false;
          break;
        }
      }

      if (include) {
        acm = new AuditedClassMetadata(auditedClass);
        addAuditedClassMetadata(acm);
      } else {
        excludedClassNames.add(name);
        return null;
      }
    }

    return acm;
  }

  /**
   * Removes the <code>AuditedClassMetadata</code> for the specified class.
   *
   * @param auditedClass the audited class to be removed.
   * @return the <code>AuditedClassMetadata</code> that was removed if present for the class
   *         specified, <code>null</code> otherwise.
   */
  public AuditedClassMetadata removeAuditedClassMetadata(Class auditedClass) {
    // This does not clear excludedClassNames. A removed class that matches an inclusion gets fresh
    // default metadata on its next lookup.
    return auditedClasses.remove(auditedClass);
  }

  /**
   * Adds an audited transaction handler to be used for logging events.
   *
   * @param auditedTransactionHandler the transaction handler to be used for logging the event.
   */
  public void addAuditedTransactionHandler(AuditedTransactionHandler auditedTransactionHandler) {
    this.auditedTransactionHandlers.add(auditedTransactionHandler);
  }

  /**
   * Retrieves the collection of audited transaction handlers.
   *
   * @return the collection of audited transaction handlers.
   */
  public Collection<AuditedTransactionHandler> getAuditedTransactionHandlers() {
    // Returns the live collection, so changes made through it affect the repository.
    return this.auditedTransactionHandlers;
  }

  /**
   * Removes the specified auditied transaction handler.
   *
   * @param auditedTransactionHandler the auditied transaction handler to be removed.
   * @return <code>true</code> if the <code>AuditedTransactionHandler</code> was removed,
   *         <code>false</code> otherwise.
   */
  public boolean removeAuditedTransactionHandler(AuditedTransactionHandler auditedTransactionHandler) {
    return this.auditedTransactionHandlers.remove(auditedTransactionHandler);
  }

  /**
   * Initializes the <code>AuditRepository</code> from the configuration read from the stream.
   */
  void initialize(Reader stream) throws DocumentException {
    // External entities are turned off before parsing. If the parser rejects either feature,
    // parsing still goes ahead with only a debug log.
    SAXReader saxReader = new SAXReader();

    // Do not resolve external entities
    try {
      saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
      saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    } catch (SAXException e) {
      logger.debug("Unable to disable external entities: " + e.getMessage());
    }

    Document document = saxReader.read(stream);

    ClusterInfo ci = ClusterInfo.getInstance();
    // Without cluster info or a local node the document is parsed but nothing is applied, so
    // auditing stays off.
    if (ci == null || ci.getLocalNodeId() == null) {
      logger.debug("Not running clustered, could be a tool running or an application which is not a node.");
      return;
    }

    String localNodeType = ci.getLocalNodeId().getType();

    // Only the NodeType element whose type equals the local node type is used. With no match,
    // every default stays, including auditing off.
    Element root = (Element) document.selectSingleNode("/PersistenceAudit/NodeType[@type='" + localNodeType + "']");
    if (root != null) {
      // Boolean.valueOf gives true only for "true", ignoring case. A missing or other value
      // disables auditing.
      this.auditingEnabled = Boolean.valueOf(root.attributeValue("enabled"));

      // The enabled flag is read before the handlers are parsed, so parseTransactionHandlers can
      // switch auditing off when none are configured.
      parseAuditedClasses(root);

      parseTransactionHandlers(root);

      List<Element> elements = root.elements("ExcludedClasses");

      for (Element element : elements) {
        exclusions.add(element.attributeValue("regex"));
      }

      elements = root.elements("IncludedClasses");

      for (Element element : elements) {
        inclusions.add(element.attributeValue("regex"));
      }
    }
  }

  /**
   * Parses the audied classes out of the root element.
   *
   */
  private void parseAuditedClasses(Element root) {
    // Entries with a blank class attribute or an unloadable class are skipped with a warning. If a
    // class appears twice, the later entry wins.
    List<Element> acElems = root.elements("AuditedClass");

    auditedClasses = new ConcurrentHashMap<Class, AuditedClassMetadata>(acElems.size());

    for (Element acElem : acElems) {
      String s = acElem.attributeValue("class");

      if (StringUtil.isNullEmptyOrBlank(s)) {
        logger.warn("Missing class attribute, please set the <AuditedClass class=\"className\"> attribute.");
        continue;
      }

      try {
        Class cls = Class.forName(s);

        AuditedClassMetadata acm = new AuditedClassMetadata(cls);

        Attribute att = acElem.attribute("enabled");

        if (att != null) {
          acm.setEnabled(Boolean.valueOf(att.getValue()));
        }

        att = acElem.attribute("type-name");

        if (att != null) {
          acm.setTypeName(att.getValue());
        }

        // parse exclusions

        List<Element> elements = acElem.elements("ExcludeField");

        for (Element element : elements) {
          acm.addExcludedField(element.attributeValue("name"));
        }

        // Parse the event builders

        parseEventBuilders(acElem, acm);

        // Now we parse functions

        parseFunctions(acElem, acm);

        // Parse the attributes

        parseAttributes(acElem, acm);

        auditedClasses.put(acm.getAuditedClass(), acm);
      } catch (ClassNotFoundException e) {
        logger.warn("Unable to load class: " + s + " because it was not in the classpath.");
      }
    }
  }

  /**
   * Parses the transaction handlers from the root element.
   *
   * @param root the root element.
   */
  private void parseTransactionHandlers(Element root) {
    // The handler list is rebuilt from this element alone. An empty list while auditing is enabled
    // turns auditing off.
    List<Element> athElems = root.elements("AuditedTransactionHandler");

    this.auditedTransactionHandlers = new ArrayList<AuditedTransactionHandler>(athElems.size());

    if (athElems.isEmpty() && auditingEnabled) {
      logger.warn("Auditing has been enabled, but there aren't any AuditedTransactionHandlers defined. Disabling auditing.");
      auditingEnabled = false;
      return;
    }

    for (Element athElem : athElems) {
      String s = athElem.attributeValue("class");

      if (StringUtil.isNullEmptyOrBlank(s)) {
        logger.warn("Missing class attribute, please set the <AuditedTransactionHandler class=\"className\"> attribute.");
        continue;
      }

      try {
        Class<?> cls = Class.forName(s);

        if (!AuditedTransactionHandler.class.isAssignableFrom(cls)) {
          logger.warn("Event builder class: " + s + " must extend " + AuditedTransactionHandler.class.getName() + ".");
          continue;
        }

        // The handler needs a public no-argument constructor and is then configured from its own
        // element.
        AuditedTransactionHandler handler = (AuditedTransactionHandler) cls.newInstance();

        handler.init(athElem);

        auditedTransactionHandlers.add(handler);
      } catch (ClassNotFoundException e) {
        logger.warn("Unable to load AuditedTransactionHandler class: " + s + " because it was not in the classpath.");
      } catch (InstantiationException ee) {
        logger.warn("Unable to load AuditedTransactionHandler class: " + s + " because ensure it has a public no argument constructor.");
      } catch (IllegalAccessException iae) {
        logger.warn("Unable to load AuditedTransactionHandler class: " + s + " because ensure it has a public no argument constructor.");
      }
    }
  }

  /**
   * Parses the event builders for audited objects.
   *
   * @param root the root element.
   * @param acm  the audited class meta data.
   */
  private void parseEventBuilders(Element root, AuditedClassMetadata acm) {
    // A missing or blank attribute keeps the default builder. A class that is not an
    // AuditedObjectBuilder is logged and ignored.
    String s = root.attributeValue("event-builder");

    if ((s != null) && (s.trim().length() > 0)) {
      try {
        Class ebClass = Class.forName(s);

        if (AuditedObjectBuilder.class.isAssignableFrom(ebClass)) {
          acm.setObjectBuilder(ebClass);
        } else {
          logger.warn("Event builder class: " + s + " must extend " + AuditedObjectBuilder.class.getName() + ".");
        }
      } catch (ClassNotFoundException e) {
        logger.warn("Unable to load event builder class: " + s + " because it was not in the classpath.");
      }
    }
  }

  /**
   * Parses functions from the root element.
   *
   * @param root the root element.
   * @param acm  the audited class metadata.
   */
  private void parseFunctions(Element root, AuditedClassMetadata acm) {
    List<Element> elements = root.elements("Function");

    for (Element element : elements) {
      String s = element.attributeValue("class");

      if (StringUtil.isNullEmptyOrBlank(s)) {
        logger.warn("Missing class attribute, please set the <Function class=\"className\"> attribute.");
        continue;
      }

      try {
        Class funcClass = Class.forName(s);
        acm.addFunction(element.attributeValue("namespace"), funcClass);
      } catch (ClassNotFoundException e) {
        logger.warn("Unable to load function class: " + s + " because it was not in the classpath.");
      }
    }
  }

  /**
   * Parses the attributes for the audited class.
   *
   * @param root the parent element.
   * @param acm  the audited class metadata object.
   */
  private void parseAttributes(Element root, AuditedClassMetadata acm) {
    List<Element> elements;
    elements = root.elements("Attribute");

    for (Element element : elements) {
      acm.addAttribute(element.attributeValue("name"), element.attributeValue("expression"));
    }
  }

  /**
   * Loads the audit requirements from the audit_config.xml file.
   */
  private AuditRepository() {
    // Try to find and read the audit_config file

    File file = FileRegistry.getInstance().getFile("audit_config.xml");

    if (file != null && file.exists()) {
      FileReader fileReader = null;

      try {
        fileReader = new FileReader(file);

        initialize(fileReader);
      } catch (IOException e) {
        logger.warn("Unable to load auditing information from file: " + file + ", cause: " + e, e);
      } catch (DocumentException e) {
        logger.warn("Unable to load auditing information from file: " + file + ", cause: " + e, e);
      } finally {
        IoUtil.close(fileReader);
      }
    }
  }

  /**
   * Compute whether this node is running in JUnit mode.
   * @return true if running in JUnit mode
   */
  private static boolean isJunitMode() {
    // Setting either property to "true" enables JUnit mode.
    return (Boolean.getBoolean(RUNNING_JUNIT_PROPERTY) || Boolean.getBoolean(RUNNING_DALROLIA_JUNIT_PROPERTY));
  }

}
