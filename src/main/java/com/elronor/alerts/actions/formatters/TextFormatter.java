package com.elronor.alerts.actions.formatters;

import com.dalrolia.util.StringUtil;
import com.elronor.alerts.ActiveAlert;
import com.elronor.alerts.AlertDefinition;
import com.elronor.alerts.DataElement;
import com.elronor.alerts.DataType;
import com.elronor.alerts.SourceData;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;

/**
 * Format a message using text.
 * <p>
 * Message string my contain an identifier that will be substituted for a value.
 * Where:
 * <ul>
 * <li>Message identifiers are contained within {}
 * <li>Identifiers are composed of two parts:
 * <ul>
 * <li>Index: identifies which source data should be used
 * <li>Data name: identifies which data item will be used
 * </ul>
 * Example:
 * <ul>
 * <li>You have 2 source data objects
 * <li>Both contain a data item named Result
 * <li>The Message =
 * "The result of the first data is: {1,Result} and the second: {2, Result}"
 * </ul>
 * </p>
 * 
 * @see com.elronor.alerts
 */
@Entity
@Table(name="alertsTextFormatters")
@PrimaryKeyJoinColumn(name="OID")
@Inheritance(strategy=InheritanceType.JOINED)
public class TextFormatter extends AlertFormatter implements PersistenceCapable, Externalizable
{
  /**
   * String indicating that all source data values should be dumped
   */
  public static final String WILDCARD_INDICATOR = "*";

  /**
   * Persisted in the Msg column. Read and write it only through pcGetmessage and pcSetmessage so
   * that an attached state manager sees each access.
   */
  @Column(name="Msg")
  private String message;


  /**
   * Construct a formatter for a message.
   * 
   * @param message
   *          the message to format
   */
  public TextFormatter(String message)
  {
    super();
    // Set through pcSetmessage rather than by assignment, so the change is tracked if a state
    // manager is attached. A new instance has none, so the value is stored directly.
    pcSetmessage(this, message);
  }

  /**
   * @see com.elronor.alerts.actions.formatters.AlertFormatter#copy()
   */
  public Object copy()
  {
    // Create our copy
    TextFormatter theCopy = new TextFormatter(pcGetmessage(this));
    // The constructor has already set the message; copyInto sets the same value again.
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
      // A null destination is ignored. A destination that is not a TextFormatter fails the cast
      // with ClassCastException.
      return;
    }

    // Give our destination values
    TextFormatter theCopy = (TextFormatter) destination;
    pcSetmessage(theCopy, pcGetmessage(this));
  }

  /**
   * @see com.elronor.alerts.actions.formatters.AlertFormatter#format(com.elronor.alerts.ActiveAlert,
   *      java.io.OutputStream)
   */
  public void format(ActiveAlert activeAlert, OutputStream stream)
  {
    // Passes the alert's definition and source data to the list-based format. That method does not
    // use the definition.
    this.format(activeAlert.getAlertDefinition(), activeAlert.getSourceData(),
      stream);
  }

  /**
   * Format a message by substituting values in the message string with actual
   * source data values.
   * 
   * @see com.elronor.alerts.actions.formatters.AlertFormatter#format(com.elronor.alerts.AlertDefinition,
   *      java.util.List, java.io.OutputStream)
   */
  public void format(AlertDefinition alertDefinition, List sourceData,
    OutputStream stream)
  {
    // Put it into a useful form that's easy to write out to the client
    PrintWriter writer = new PrintWriter(stream, true);

    // Loop through the string looking for identifiers
    int next, last = 0;
    String value;
    // Text between identifiers is copied as is, and each {...} is replaced by its looked-up value.
    // Example: "Result: {1,Result}!" with Result = OK writes "Result: OK!" followed by a line
    // separator.
    while (true)
    {
      // Find next start of identifier
      next = pcGetmessage(this).indexOf('{', last);
      if (next == -1)
      {
        writer.print(pcGetmessage(this).substring(last));
      }
      else
      {
        writer.print(pcGetmessage(this).substring(last, next));
      }

      // Check for end of string
      if (next == -1)
      {
        // Done looking for identifiers
        break;
      }

      // Check to see if this is just an escaped bit of text
      last = next;
      // A '{' directly followed by another '{' writes one literal brace.
      if (next + 1 < pcGetmessage(this).length() && pcGetmessage(this).charAt(next + 1) == '{')
      {
        // It's an escaped thing so move past the escape
        writer.print('{');
        last += 2;
      }
      else
      {
        // Verify there is an end to the identifier
        next = pcGetmessage(this).indexOf('}', last);
        // With no closing brace the loop ends, so the text from the unmatched '{' onward is not
        // written.
        if (next == -1)
        {
          // No identifier end so done looking
          break;
        }
        else
        {
          // Look up this identifier
          value = getSourceDataValue(sourceData, pcGetmessage(this).substring(
            last + 1, next));
          // Null, empty or blank values write nothing, so the identifier disappears from the
          // output. Error texts from getSourceDataValue are never blank, so they are written.
          if (!StringUtil.isNullEmptyOrBlank(value))
          {
            writer.print(value);
          }
          // Reset last to start looking after identifier
          last = next + 1;
        }
      }
    }
    // Flush out last line feed and close the writing stream
    writer.println();
    writer.flush();
    // Closing the PrintWriter also closes the caller's stream, so nothing more can be written to
    // it after format returns.
    writer.close();
  }

  /**
   * Access to the message.
   * 
   * @return the message
   */
  public String getMessage()
  {
    return pcGetmessage(this);
  }

  /**
   * Find a source data value.
   * 
   * @param sourceData
   *          the source data to look in
   * @param identifier
   *          the identifier for the data to find
   * @return the value of the identified data or information about why the match
   *         failed
   */
  private String getSourceDataValue(List sourceData, String identifier)
  {
    // Is the consumer just wanting to dump all the data from the source data?
    if (isWildcard(identifier))
    {
      // Identifiers are tried in this order: "*", then "AlertCondition", then "index,name".
      // Surrounding whitespace is ignored for all three.
      return getAllSourceDataValues(sourceData);
    }

    // Is the consumer just wanting to dump the policy condition information?
    if (isConditionDump(identifier))
    {
      return getConditionExpression(sourceData);
    }

    // No wildcard so lookup a particular value

    // Get the identifier positions
    int dataPos;
    // Splits at the first comma, so the name may itself contain commas. "1,a,b" gives index 1 and
    // name "a,b".
    dataPos = identifier.indexOf(',');
    if (dataPos == -1)
    {
      // Lookup failures return bracketed text instead of throwing, so the problem shows up inside
      // the formatted message.
      return "[Invalid Identifier, missing comma: " + identifier + "]";
    }

    // Get the source data number from the substring
    int sourceIndex;
    try
    {
      sourceIndex = Integer.parseInt(identifier.substring(0, dataPos).trim());
    }
    catch (NumberFormatException e)
    {
      return "[Invalid identifier, bad index: " + identifier + "]";
    }

    // Get the data item name from the substring
    String dataName = identifier.substring(dataPos + 1).trim();
    if (StringUtil.isNullEmptyOrBlank(dataName))
    {
      return "[Invalid identifier, missing element name: " + identifier + "]";
    }

    // Check for invalid index
    if (sourceIndex < 1)
    {
      // The index is 1-based: "{2, Result}" reads sourceData.get(1). The range is checked only
      // after the name, so a missing name is reported before a bad range.
      return "[Invalid index of " + sourceIndex
        + ". Index cannot be less than 1]";
    }
    if (sourceIndex > (sourceData.size()))
    {
      return "[Invalid index of " + sourceIndex
        + ". Index must not be greater than source data size of " +
        sourceData.size() + "]";
    }

    // Get the source data
    SourceData data = (SourceData) sourceData.get(sourceIndex - 1);
    if (data == null)
    {
      // A null entry in the list gives the same message as an index that cannot be parsed.
      return "[Invalid identifier, bad index: " + identifier + "]";
    }

    // Get the value of the data from the source data
    DataElement value = data.getData(dataName);
    if (value == null)
    {
      return "[No value for identifier found: " + identifier + "]";
    }
    else
    {
      // Convert value to a String
      return DataType.toString(value.getValue());
    }
  }

  /**
   * Checks if the specified identifier is a wildcard.
   * 
   * @param identifier
   *          the identifier to check
   * @return <b>true</b> if it is a wildcard identifier or <b>false</b>
   *         otherwise
   */
  private boolean isWildcard(String identifier)
  {
    return identifier.trim().equals(WILDCARD_INDICATOR);
  }

  /**
   * Dump all values in the source data.
   * 
   * @param sourceData
   *          the source data to get values from
   * @return a dump of all the data values
   */
  private String getAllSourceDataValues(List sourceData)
  {
    // Build up a StringBuffer for all source data values
    StringBuffer buf = new StringBuffer();

    // Grab a DataElement we'll use for each item
    DataElement value;

    // Go through all the source data objects
    for (Iterator sourceIterator = sourceData.iterator(); sourceIterator
      .hasNext();)
    {
      // Get the next source data element
      SourceData data = (SourceData) sourceIterator.next();

      // Get an iterator for the data elements
      for (Iterator dataIterator = data.getData().iterator(); dataIterator
        .hasNext();)
      {
        value = (DataElement) dataIterator.next();

        // Null elements and elements whose name is an internal id are skipped. Each remaining
        // element adds "(name=value) ", for example "(A=1) (B=2) ", and an empty list gives "".
        if ((value != null) && !value.isNameInternalId())
        {
          buf.append("(").append(value.getName()).append("=").append(
            DataType.toString(value.getValue())).append(") ");
        }
      }
    }
    return buf.toString();
  }

  /**
   * Checks if the specified identifier is a condition dump.
   * 
   * @param identifier
   *          the identifier to check
   * @return <b>true</b> if it is a condition dump identifier or <b>false</b>
   *         otherwise
   */
  private boolean isConditionDump(String identifier)
  {
    // Matches the trimmed identifier exactly, including case.
    return identifier.trim().equals("AlertCondition");
  }

  /**
   * Get the alert condition used to produce the alert.
   * 
   * @param sourceData
   *          the source data to get the condition from
   * @return a String version of the condition expression (if found)
   */
  private String getConditionExpression(List sourceData)
  {
    // Get the condition expression from the last source data part
    SourceData data = (SourceData) sourceData.get(sourceData.size() - 1);
    // Only the last source data entry is consulted, so sourceData must not be empty. A missing
    // element gives "", which format then writes as nothing.
    DataElement value = data.getData("AlertCondition");
    return (value != null) ? DataType.toString(value.getValue()) : "";
  }

  /**
   * Change the message to format.
   * 
   * @param message
   *          the new message to format
   */
  public void setMessage(String message)
  {
    pcSetmessage(this, message);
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
  public TextFormatter()
  {
    // Needed by JPA and by the registry prototype; leaves message null.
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
      return Class.forName(name);
    } catch (ClassNotFoundException e)
    {
      // Called from static initializers, which cannot throw checked exceptions, so a missing class
      // becomes NoClassDefFoundError.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
  /**
   * @see org.apache.openjpa.enhance.PersistenceCapable
   * 
   */
  protected void pcClearFields()
  {
    // The superclass fields are cleared first, then this class's own field.
    super.pcClearFields();
    message = null;
  }
  /**
   * @see org.apache.openjpa.enhance.PersistenceCapable
   * 
   */
  public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear)
  {
    TextFormatter result = new TextFormatter();
    if (clear)
    {
      // Cleared before the state manager is attached, so the reset goes straight to the field.
      result.pcClearFields();
    }
    result.pcStateManager = sm;
    result.pcCopyKeyFieldsFromObjectId(oid);
    return result;
  }
  /**
   * @see org.apache.openjpa.enhance.PersistenceCapable
   * 
   */
  public PersistenceCapable pcNewInstance(StateManager sm, boolean clear)
  {
    TextFormatter result = new TextFormatter();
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
    // Field indexes run across the whole hierarchy. This count must be the superclass count plus
    // pcFieldNames.length, which is 1.
    return 1 + AlertFormatter.pcGetManagedFieldCount();
  }
  /**
   * @see org.apache.openjpa.enhance.PersistenceCapable
   * 
   */
  public void pcReplaceField(int index)
  {
    // Converts the absolute index to a local one. Negative values belong to AlertFormatter, and 0
    // is message. If AlertFormatter managed 3 fields, index 3 would be message.
    int i = index - TextFormatter.pcInheritedFieldCount;
    if (i < 0)
    {
      super.pcReplaceField(index);
      return;
    }
    switch (i)
    {
    case 0:
      message = pcStateManager.replaceStringField(this, index);
      return;
    default:
      // Any other index is not a field of this class.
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
    int i = index - TextFormatter.pcInheritedFieldCount;
    if (i < 0)
    {
      super.pcProvideField(index);
      return;
    }
    switch (i)
    {
    case 0:
      pcStateManager.providedStringField(this, index, message);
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
  protected void pcCopyField(TextFormatter from, int index)
  {
    int i = index - TextFormatter.pcInheritedFieldCount;
    if (i < 0)
    {
      super.pcCopyField(from, index);
      return;
    }
    switch (i)
    {
    case 0:
      message = from.message;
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
    TextFormatter other = (TextFormatter) from;
    // Fields are copied only between instances that share the same non-null state manager.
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
  private static final String pcGetmessage(TextFormatter o)
  {
    // With no state manager the field is read directly. Otherwise accessingField lets the manager
    // load the value before it is returned.
    if (o.pcStateManager == null)
    {
      return o.message;
    }
    int i = pcInheritedFieldCount + 0;
    o.pcStateManager.accessingField(i);
    return o.message;
  }
  /**
   * generated method supporting lazy access
   * @param o the target
   * @param v the new field value
   */
  private static final void pcSetmessage(TextFormatter o, String v)
  {
    if (o.pcStateManager == null)
    {
      o.message = v;
      return;
    }
    // The field is not assigned here; the state manager receives the old and new values and
    // applies the change.
    o.pcStateManager.settingStringField(o, pcInheritedFieldCount + 0, o.message, v, 0);
  }
  /**
   * @see org.apache.openjpa.enhance.PersistenceCapable
   * 
   */
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
  {
    // Reads must follow exactly the order writeExternal uses: unmanaged state, detached state,
    // state manager, jpaId, jpaVersion, message.
    pcReadUnmanaged(in);
    pcSetDetachedState(in.readObject());
    pcReplaceStateManager((StateManager) in.readObject());
    jpaId = in.readLong();
    jpaVersion = in.readInt();
    message = (String) in.readObject();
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
      // When the state manager writes the detached form itself and returns true, none of the
      // fields below are written.
      if (pcStateManager.writeDetached(out))
      {
        return;
      }
    } else
    {
      // Writes a detached state and a null state manager so that the two readObject calls in
      // readExternal stay aligned.
      out.writeObject(pcGetDetachedState());
      out.writeObject(null);
    }
    out.writeLong(jpaId);
    out.writeInt(jpaVersion);
    out.writeObject(message);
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
   * Static fields initialize in declaration order, so these must stay above the static block that
   * registers them.
   */
  private static int pcInheritedFieldCount = AlertFormatter.pcGetManagedFieldCount();
  private static String[] pcFieldNames =
  { "message" };
  private static Class[] pcFieldTypes =
  { pl("java.lang.String") };
  private static byte[] pcFieldFlags =
  { 26 };
  private static Class pcPCSuperclass = com.elronor.alerts.actions.formatters.AlertFormatter.class;
  protected transient boolean pcVersionInit;
  static
  {
    // Registers the field metadata together with a prototype built by the no-argument constructor.
    PCRegistry.register(TextFormatter.class, pcFieldNames, pcFieldTypes, pcFieldFlags,
        pcPCSuperclass, "TextFormatter", new TextFormatter());
  }
}
