/*
 * Builds an XML document for an active alert with the inherited createXml or addXml, then runs it
 * through an XSLT stylesheet read from the persisted stylesheetPath. The stream form always starts
 * a fresh document and writes to the caller's stream. The file form first merges into whatever XML
 * the file already holds, then overwrites that same file with the transformed result. The public
 * accessors, copy and format go through pcGetstylesheetPath and pcSetstylesheetPath so an attached
 * OpenJPA state manager sees each access. The pc* methods and static block register stylesheetPath
 * as the one field managed here, numbered after XmlFormatter's fields.
 */
package com.elronor.alerts.actions.formatters;

import com.elronor.alerts.ActiveAlert;
import com.elronor.util.io.IoUtil;

import java.io.Externalizable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.log4j.Logger;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;
import org.dom4j.Document;
import org.dom4j.io.DocumentSource;
import org.dom4j.io.SAXReader;

/**
 * Formats an active alert into an XML form and uses an XSLT stylesheet to
 * transform it.
 * 
 * @see com.elronor.alerts
 */
@Entity
@Table(name="alertsTransformerFormatters")
@PrimaryKeyJoinColumn(name="OID")
@Inheritance(strategy=InheritanceType.JOINED)
public class TransformerFormatter extends XmlFormatter implements PersistenceCapable, Externalizable
{
  /**
   * Receives the errors that both format methods catch and log instead of throwing.
   */
  private static final Logger logger = Logger
      .getLogger(TransformerFormatter.class);

  /**
   * Path to the stylesheet used to transform the xml string
   */
  @Column(name="StylesheetPath")
  private String stylesheetPath;

  /**
   * Constructor
   * 
   * @param stylesheetPath
   *          path to the xsl stylesheet
   */
  public TransformerFormatter(String stylesheetPath)
  {
    // The setter assigns directly when no state manager is attached and otherwise hands the change
    // to it.
    this.pcSetstylesheetPath(this, stylesheetPath);
  }

  /**
   * @see com.elronor.alerts.actions.formatters.AlertFormatter#copy()
   */
  public Object copy()
  {
    // Create our copy
    TransformerFormatter theCopy = new TransformerFormatter(
        pcGetstylesheetPath(this));

    copyInto(theCopy);
    return theCopy;
  }

  /**
   * @see com.elronor.alerts.actions.formatters.AlertFormatter#copyInto(java.lang.Object)
   */
  public void copyInto(Object destination)
  {
    // Ensure our destination exists
    if (destination == null)
    {
      // A null destination is ignored silently; a destination of another formatter type fails the
      // cast below with ClassCastException.
      return;
    }

    // Give our destination values
    TransformerFormatter theCopy = (TransformerFormatter) destination;
    pcSetstylesheetPath(theCopy, pcGetstylesheetPath(this));
  }

  /**
   * Generate the xml report and transform it using the stylesheet.
   * 
   * @see com.elronor.alerts.actions.formatters.AlertFormatter#format(ActiveAlert,
   *      java.io.OutputStream)
   */
  public void format(ActiveAlert activeAlert, OutputStream stream)
  {
    Transformer transformer;
    // Kept outside the try and assigned inside the StreamSource expression so the finally block
    // can close whatever stylesheet stream was actually opened.
    InputStream xsltIn = null;
    try
    {
      // Create the document (in-memory)
      Document theDoc = createXml(activeAlert.getAlertDefinition(),
          activeAlert.getSourceData());

      // Source - xslt file
      Source xsltFile = new StreamSource(xsltIn = new FileInputStream(
          pcGetstylesheetPath(this)));

      // A new factory and transformer are built on every call, so the stylesheet file is reread
      // each time and edits to it apply to the next alert.
      TransformerFactory factory = TransformerFactory.newInstance();
      transformer = factory.newTransformer(xsltFile);
      // The caller's stream is written to but not closed here; closing it stays with the caller.
      transformer.transform(new DocumentSource(theDoc), new StreamResult(stream));
    }
    catch (TransformerException e)
    {
      logger.error("Failed to transform alert using: " + pcGetstylesheetPath(this), e);
    }
    catch (FileNotFoundException e)
    {
      // Only the stylesheet open can raise this here; unchecked exceptions from createXml are not
      // caught and reach the caller.
      logger.error("Failed to transform alert using invalid stylesheet path: " +
          pcGetstylesheetPath(this), e);
    }
    finally
    {
      // Runs on success and on both logged failures, so the stylesheet handle never outlives the
      // call.
      IoUtil.close(xsltIn);
    }
  }

  /**
   * @see com.elronor.alerts.actions.formatters.XmlFormatter#format(com.elronor.alerts.ActiveAlert,
   *      java.lang.String)
   */
  public void format(ActiveAlert activeAlert, String pathname)
  {
    Transformer transformer;
    InputStream xsltIn = null;
    try
    {
      // Create the document (in-memory)
      Document theDoc = null;
      InputStream in = null;
      // File.length returns 0 for a missing file as well as an empty one, so writing to a path
      // that does not exist yet takes this branch and creates a new document.
      if (new File(pathname).length() == 0)
      {
        // A new or empty file starts with a new document, as it does for XmlFormatter
        theDoc = createXml(activeAlert.getAlertDefinition(), activeAlert.getSourceData());
      }
      else
      {
        // The inner finally releases the read handle before the same path is reopened for writing
        // further down.
        try
        {
          in = new FileInputStream(pathname);
          // Open the existing file and add to the Document:
          SAXReader reader = new SAXReader();
          // Do not resolve external entities
          reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
          reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
          // A parse failure here reaches the generic catch below before the output file is opened,
          // so the existing file is left as it was.
          Document document = reader.read(in);
          theDoc = addXml(activeAlert, document);
        } finally
        {
          // clean up file handle no matter what
          IoUtil.close(in);
        }
      }

      // Source - xslt file
      Source xsltFile = new StreamSource(xsltIn = new FileInputStream(
          pcGetstylesheetPath(this)));

      TransformerFactory factory = TransformerFactory.newInstance();
      transformer = factory.newTransformer(xsltFile);

      // Opening truncates the file. Because the next call parses this file again, the stylesheet's
      // output must itself be XML that SAXReader can read. A failure during the transform leaves
      // the file truncated or partial.
      OutputStream out = new FileOutputStream(pathname);
      try
      {
        transformer.transform(new DocumentSource(theDoc), new StreamResult(out));
      }
      finally
      {
        // An IOException from close is caught by the generic handler below.
        out.close();
      }
    }
    catch (TransformerException e)
    {
      logger.error("Failed to transform alert using: " + pcGetstylesheetPath(this), e);
    }
    catch (FileNotFoundException e)
    {
      // Raised when any of the three opens fails: the existing file, the stylesheet or the output
      // file.
      logger.error("Failed to transform alert using invalid stylesheet path: " +
          pcGetstylesheetPath(this), e);
    }
    catch (Exception e)
    {
      // Catches what the two handlers above do not, such as dom4j parse errors, close failures and
      // runtime exceptions, so this method never throws.
      logger.error("Failed to write alert using TransformerFormatter to given stream.",e);
    }
    finally
    {
      IoUtil.close(xsltIn);
    }
  }

  /**
   * Accessor for stylesheet path.
   * 
   * @return the stylesheet path
   */
  public String getStylesheetPath()
  {
    return pcGetstylesheetPath(this);
  }

  /**
   * Mutator for stylesheet path
   * 
   * @param stylesheetPath
   *          The stylesheetPath to set.
   */
  public void setStylesheetPath(String stylesheetPath)
  {
    pcSetstylesheetPath(this, stylesheetPath);
  }

  /**
   * PersistenceCapable method for internal use by the JPA framework
   * @return the version from the contract
   */
  public int pcGetEnhancementContractVersion()
  {
    return PCENHANCER_VERSION;
  }
  /**
   * default constructor used by jpa
   */
  public TransformerFormatter()
  {
    // Leaves stylesheetPath null until a setter or the persistence layer supplies it.
    super();
  }
  /**
   * helper to load classes in jpa enhanced classes
   * @param name the name 
   * @return Class for name
   */
  static Class pl(String name)
  {
    try
    {
      // Used by the static field-type table; a missing class becomes an Error during class
      // initialization.
      return Class.forName(name);
    } catch (ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
  /**
   * @see org.apache.openjpa.enhance.PersistenceCapable
   * 
   */
  protected void pcClearFields()
  {
    super.pcClearFields();
    // Parent fields are cleared first, then the one field this class adds.
    stylesheetPath = null;
  }
  /**
   * @see org.apache.openjpa.enhance.PersistenceCapable
   * 
   */
  public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear)
  {
    TransformerFormatter result = new TransformerFormatter();
    if (clear)
    {
      result.pcClearFields();
    }
    result.pcStateManager = sm;
    // Only this overload fills key fields, taken from the given object id.
    result.pcCopyKeyFieldsFromObjectId(oid);
    return result;
  }
  /**
   * @see org.apache.openjpa.enhance.PersistenceCapable
   * 
   */
  public PersistenceCapable pcNewInstance(StateManager sm, boolean clear)
  {
    TransformerFormatter result = new TransformerFormatter();
    if (clear)
    {
      result.pcClearFields();
    }
    result.pcStateManager = sm;
    return result;
  }
  /**
   * @see org.apache.openjpa.enhance.PersistenceCapable
   * 
   */
  protected static int pcGetManagedFieldCount()
  {
    // Parent fields take the indexes below this count. If XmlFormatter managed 3 fields, this
    // returns 4 and stylesheetPath has absolute index 3.
    return 1 + XmlFormatter.pcGetManagedFieldCount();
  }
  /**
   * @see org.apache.openjpa.enhance.PersistenceCapable
   * 
   */
  public void pcReplaceField(int index)
  {
    // Turns the absolute index into a local one. With 3 inherited fields, index 3 gives 0 for
    // stylesheetPath, and indexes 0 to 2 give negative values that go to the parent.
    int i = index - TransformerFormatter.pcInheritedFieldCount;
    if (i < 0)
    {
      super.pcReplaceField(index);
      return;
    }
    switch (i)
    {
    case 0:
      stylesheetPath = pcStateManager.replaceStringField(this, index);
      return;
    default:
      // Local indexes past the single field here are rejected.
      throw new IllegalArgumentException();
    }
  }
  /**
   * @see org.apache.openjpa.enhance.PersistenceCapable
   * 
   */
  public void pcReplaceFields(int[] fields)
  {
    for (int i = 0; i < fields.length; i++)
    {
      pcReplaceField(fields[i]);
    }
  }
  /**
   * @see org.apache.openjpa.enhance.PersistenceCapable
   * 
   */
  public void pcProvideField(int index)
  {
    int i = index - TransformerFormatter.pcInheritedFieldCount;
    if (i < 0)
    {
      super.pcProvideField(index);
      return;
    }
    switch (i)
    {
    case 0:
      // Gives the current value to the state manager without calling accessingField.
      pcStateManager.providedStringField(this, index, stylesheetPath);
      return;
    default:
      throw new IllegalArgumentException();
    }
  }
  /**
   * @see org.apache.openjpa.enhance.PersistenceCapable
   * 
   */
  public void pcProvideFields(int[] fields)
  {
    for (int i = 0; i < fields.length; i++)
    {
      pcProvideField(fields[i]);
    }
  }
  /**
   * @see org.apache.openjpa.enhance.PersistenceCapable
   * 
   */
  protected void pcCopyField(TransformerFormatter from, int index)
  {
    int i = index - TransformerFormatter.pcInheritedFieldCount;
    if (i < 0)
    {
      super.pcCopyField(from, index);
      return;
    }
    switch (i)
    {
    case 0:
      stylesheetPath = from.stylesheetPath;
      return;
    default:
      throw new IllegalArgumentException();
    }
  }
  /**
   * @see org.apache.openjpa.enhance.PersistenceCapable
   * 
   */
  public void pcCopyFields(Object from, int[] fields)
  {
    TransformerFormatter other = (TransformerFormatter) from;
    // Copying is allowed only between instances that share the same state manager, and that
    // manager must not be null.
    if (other.pcStateManager != pcStateManager)
    {
      throw new IllegalArgumentException();
    }
    if (pcStateManager == null)
    {
      throw new IllegalStateException();
    }
    for (int i = 0; i < fields.length; i++)
    {
      pcCopyField(other, fields[i]);
    }
  }
  /**
   * generated method supporting lazy access
   * @param o the target 
   * @return the field value
   */
  private static final String pcGetstylesheetPath(TransformerFormatter o)
  {
    if (o.pcStateManager == null)
    {
      return o.stylesheetPath;
    }
    int i = pcInheritedFieldCount + 0;
    // Lets the state manager load or track the field before the raw value is returned.
    o.pcStateManager.accessingField(i);
    return o.stylesheetPath;
  }
  /**
   * generated method supporting lazy access
   * @param o the target
   * @param v the new field value
   */
  private static final void pcSetstylesheetPath(TransformerFormatter o, String v)
  {
    if (o.pcStateManager == null)
    {
      o.stylesheetPath = v;
      return;
    }
    // With a manager attached, this method does not assign the field itself; the manager receives
    // the old and new values and replaces the field.
    o.pcStateManager.settingStringField(o, pcInheritedFieldCount + 0, o.stylesheetPath, v,
        0);
  }
  /**
   * @see org.apache.openjpa.enhance.PersistenceCapable
   * 
   */
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
  {
    // The read order must match writeExternal exactly: unmanaged data, detached state, state
    // manager, id, version, then stylesheetPath.
    pcReadUnmanaged(in);
    pcSetDetachedState(in.readObject());
    pcReplaceStateManager((StateManager) in.readObject());
    jpaId = in.readLong();
    jpaVersion = in.readInt();
    stylesheetPath = (String) in.readObject();
  }
  /**
   * @see org.apache.openjpa.enhance.PersistenceCapable
   * 
   */
  protected void pcReadUnmanaged(ObjectInput in) throws java.io.IOException, ClassNotFoundException
  {
    super.pcReadUnmanaged(in);
  }
  /**
   * @see org.apache.openjpa.enhance.PersistenceCapable
   * 
   */
  public void writeExternal(ObjectOutput out) throws IOException
  {
    pcWriteUnmanaged(out);
    if (pcStateManager != null)
    {
      // When the state manager writes the detached form itself, nothing else is written.
      if (pcStateManager.writeDetached(out))
      {
        return;
      }
    } else
    {
      // Writing the detached state and a null state manager keeps the stream aligned with the two
      // readObject calls in readExternal.
      out.writeObject(pcGetDetachedState());
      out.writeObject(null);
    }
    out.writeLong(jpaId);
    out.writeInt(jpaVersion);
    out.writeObject(stylesheetPath);
  }
  /**
   * @see org.apache.openjpa.enhance.PersistenceCapable
   * 
   */
  protected void pcWriteUnmanaged(ObjectOutput out) throws java.io.IOException
  {
    super.pcWriteUnmanaged(out);
  }
  /**
   * Static initializers run in textual order, so this count and the tables below are set before
   * the static block registers them.
   */
  private static int pcInheritedFieldCount = XmlFormatter.pcGetManagedFieldCount();
  private static String[] pcFieldNames =
  { "stylesheetPath" };
  private static Class[] pcFieldTypes =
  { pl("java.lang.String") };
  private static byte[] pcFieldFlags =
  { 26 };
  private static Class pcPCSuperclass = com.elronor.alerts.actions.formatters.XmlFormatter.class;
  protected transient boolean pcVersionInit;
  static
  {
    // Registers the field metadata and a template instance, made with the no-arg constructor, with
    // OpenJPA once when the class loads.
    PCRegistry.register(TransformerFormatter.class, pcFieldNames, pcFieldTypes,
        pcFieldFlags, pcPCSuperclass, "TransformerFormatter",
        new TransformerFormatter());
  }
}
