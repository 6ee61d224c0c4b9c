/*
 * Runs as a rule action that parses an EDI message's content once per message context and copies
 * routing ids, the control id and document metadata onto the message. doAction picks a parser by
 * content MIME type through getParser and caches the parsed map in the context. The two create
 * helpers then build routing ids, which setSenderRoutingId and setReceiverRoutingId store and use
 * to look up parties. Five persisted boolean flags choose which values are applied. They are read
 * and written through static accessors that report to an attached OpenJPA StateManager, and copy,
 * toString, field replacement and Externalizable serialization all handle the same flags in a
 * fixed order.
 */
package com.elronor.collaboration.rules.actions;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.RoutingId;
import com.elronor.collaboration.autorec.recognizers.EdifactRecognizer;
import com.elronor.collaboration.autorec.recognizers.TradacomsRecognizer;
import com.elronor.collaboration.autorec.recognizers.X12Recognizer;
import com.elronor.collaboration.parsers.Parser;
import com.elronor.collaboration.parsers.UnableToParseException;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.collaboration.rules.MessageContext;
import com.elronor.util.VirtualData;
import com.elronor.util.VirtualDataInputStream;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

import org.apache.log4j.Logger;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;

/**
 * Stored in a single table with the rest of its inheritance hierarchy; the columns declared here
 * hold only this class's five flags.
 */
@Entity
@Inheritance(strategy=InheritanceType.SINGLE_TABLE)
public class ParseEdiAction
  extends Action
  implements PersistenceCapable, Externalizable
{
  private static Logger logger = Logger.getLogger("com.elronor.collaboration.rules.actions.ParseEdiAction");
  /**
   * By default the sender id, receiver id and control id are applied and the enhanced ids are not
   * preferred; pcClearFields sets all five flags to false instead.
   */
  @Column(name="ParseReceiverRoutingId")
  boolean parseReceiverRoutingId = true;
  @Column(name="ParseSenderRoutingId")
  boolean parseSenderRoutingId = true;
  @Column(name="EnhancedParseReceiverRoutingId")
  boolean parseEnhancedReceiverRoutingId = false;
  @Column(name="EnhancedParseSenderRoutingId")
  boolean parseEnhancedSenderRoutingId = false;
  @Column(name="ParseEdiControlId")
  boolean parseEdiControlId = true;
  /**
   * Absolute number of this class's first managed field. Every field number the StateManager
   * passes is offset by it, so local index 0 is the first entry of pcFieldNames.
   */
  private static int pcInheritedFieldCount = Action.pcGetManagedFieldCount();
  /**
   * This alphabetical order defines the local indices 0 to 4 used by every switch and accessor
   * below, and the order of the booleans in readExternal and writeExternal; pcFieldTypes and
   * pcFieldFlags must stay parallel to it.
   */
  private static String[] pcFieldNames = new String[] { "parseEdiControlId", "parseEnhancedReceiverRoutingId", "parseEnhancedSenderRoutingId", "parseReceiverRoutingId", "parseSenderRoutingId" };
  private static Class[] pcFieldTypes;
  private static byte[] pcFieldFlags;
  private static Class pcPCSuperclass;
  protected transient boolean pcVersionInit;
  /**
   * Class objects cached lazily by the static initializer through class$.
   */
  static Class actionClass;
  static Class parseEdiActionClass;
  
  /**
   * Public getters and setters go through the static pc accessors rather than the fields, so a
   * managed instance reports each read and write to its StateManager.
   */
  public boolean isParseReceiverRoutingId()
  {
    return pcGetparseReceiverRoutingId(this);
  }
  
  public void enableReceiverRoutingIdParsing()
  {
    pcSetparseReceiverRoutingId(this, true);
  }
  
  public void disableReceiverRoutingIdParsing()
  {
    pcSetparseReceiverRoutingId(this, false);
  }
  
  public boolean isParseSenderRoutingId()
  {
    return pcGetparseSenderRoutingId(this);
  }
  
  public boolean isParseEdiControlId()
  {
    return pcGetparseEdiControlId(this);
  }
  
  public void enableSenderRoutingIdParsing()
  {
    pcSetparseSenderRoutingId(this, true);
  }
  
  public void disableSenderRoutingIdParsing()
  {
    pcSetparseSenderRoutingId(this, false);
  }
  
  public void enableControlIdParsing()
  {
    pcSetparseEdiControlId(this, true);
  }
  
  public void disableControlIdParsing()
  {
    pcSetparseEdiControlId(this, false);
  }
  
  public boolean isEnhancedParseReceiverRoutingId()
  {
    return pcGetparseEnhancedReceiverRoutingId(this);
  }
  
  /**
   * Prefers the enhanced receiver id only when the metadata also holds a non-blank one; see
   * createReceiverRoutingId.
   */
  public void setEnhancedParseReceiverRoutingId(boolean parseEnhancedReceiverRoutingId)
  {
    pcSetparseEnhancedReceiverRoutingId(this, parseEnhancedReceiverRoutingId);
  }
  
  public boolean isEnhancedParseSenderRoutingId()
  {
    return pcGetparseEnhancedSenderRoutingId(this);
  }
  
  public void setEnhancedParseSenderRoutingId(boolean parseEnhancedSenderRoutingId)
  {
    pcSetparseEnhancedSenderRoutingId(this, parseEnhancedSenderRoutingId);
  }
  
  /**
   * Always returns a one-element array holding the same context, and changes the message in place.
   * A null context or a null message raises IllegalArgumentException rather than ActionException.
   */
  protected MessageContext[] doAction(MessageContext context)
    throws ActionException
  {
    if (context == null) {
      throw new IllegalArgumentException("MessageContext cannot be null!");
    }
    if (context.getMessage() == null) {
      throw new IllegalArgumentException("Message object within the MessageContext parameter cannot be null!");
    }
    Message message = context.getMessage();
    // Parsed metadata is cached in the context under this class name, so a second EDI action on
    // the same context reuses it instead of reparsing the stream.
    Map metaData = (Map)context.get("com.elronor.collaboration.rules.actions.ParseEdiAction");
    if (metaData == null)
    {
      VirtualData content = message.getContent();
      // Without content, nothing is parsed or applied and no routing ids are touched.
      if (content == null) {
        return new MessageContext[] { context };
      }
      // Rewinds the content so parsing starts from the first byte, whatever position a previous
      // reader left.
      content.setReadPosMarker(0L);
      InputStream inputStream = new VirtualDataInputStream(content);
      String contentMimeType = message.getContentMimeType();
      
      // getParser throws ActionException when the MIME type is null; an unknown type yields null,
      // and the message is then left unchanged.
      Parser parser = getParser(contentMimeType);
      if (parser == null)
      {
        logger.debug("No available parser for this message.  This can be OK if the configuration attempts multiple parsers." + message.getCoreId());
        return new MessageContext[] { context };
      }
      try
      {
        // Only a successful parse is cached. On failure the empty map is not stored, so a later
        // action on the same context tries to parse again.
        metaData = parser.parse(inputStream);
        context.put("com.elronor.collaboration.rules.actions.ParseEdiAction", metaData);
      }
      catch (UnableToParseException e)
      {
        logger.debug("Failed to parse the message as EDI.  This can be OK if the configuration attempts multiple parsers." + message.getCoreId(), e);
        // With an empty map the code below still runs: enabled routing ids are set to null, and
        // each metadata entry is set to null.
        metaData = new HashMap();
      }
    }
    // Each flag gates only its own value. When a flag is enabled, a missing id in the metadata
    // still overwrites the message's existing routing id with null.
    if (pcGetparseSenderRoutingId(this)) {
      setSenderRoutingId(message, createSenderRoutingId(metaData));
    }
    if (pcGetparseReceiverRoutingId(this)) {
      setReceiverRoutingId(message, createReceiverRoutingId(metaData));
    }
    if (pcGetparseEdiControlId(this)) {
      message.setEdiControlId((String)metaData.get("EdiControlId"));
    }
    // DocumentType and ediint.DocumentType both receive the parsed ediint.DocumentType value, and
    // the PO date comes from the parser's plain date key. These four entries are set whatever the
    // flags say.
    message.setMetadata("DocumentType", (String)metaData.get("ediint.DocumentType"));
    message.setMetadata("ediint.DocumentType", (String)metaData.get("ediint.DocumentType"));
    message.setMetadata("ediint.DocumentVersion", (String)metaData.get("ediint.DocumentVersion"));
    message.setMetadata("ediint.PODate", (String)metaData.get("date"));
    
    return new MessageContext[] { context };
  }
  
  /**
   * The enhanced id wins only when the enhanced flag is on and the metadata holds a non-blank
   * enhanced value; it is then used as-is. Otherwise the plain id is prefixed with its type, and
   * an absent type counts as empty: type 01 and id 123456789 give 01123456789. A null, empty or
   * blank chosen id returns null.
   */
  private RoutingId createReceiverRoutingId(Map metaData)
  {
    boolean foundEnhancedInMetadata = 
      !StringUtil.isNullEmptyOrBlank((String)metaData.get("EnhancedReceiverRoutingId"));
    
    String routingId = pcGetparseEnhancedReceiverRoutingId(this) && foundEnhancedInMetadata ? (String)metaData.get("EnhancedReceiverRoutingId") : (String)metaData.get("ReceiverRoutingId");
    if (StringUtil.isNullEmptyOrBlank(routingId)) {
      return null;
    }
    return pcGetparseEnhancedReceiverRoutingId(this) && foundEnhancedInMetadata ? 
      new RoutingId(null, routingId) : 
      new RoutingId(null, new StringBuilder().append(StringUtil.emptyIfNull((String)metaData.get("ReceiverRoutingIdType"))).append(routingId).toString());
  }
  
  /**
   * Mirrors createReceiverRoutingId, using the sender keys and the enhanced sender flag.
   */
  private RoutingId createSenderRoutingId(Map metaData)
  {
    boolean foundEnhancedInMetadata = 
      !StringUtil.isNullEmptyOrBlank((String)metaData.get("EnhancedSenderRoutingId"));
    
    String routingId = pcGetparseEnhancedSenderRoutingId(this) && foundEnhancedInMetadata ? (String)metaData.get("EnhancedSenderRoutingId") : (String)metaData.get("SenderRoutingId");
    if (StringUtil.isNullEmptyOrBlank(routingId)) {
      return null;
    }
    return pcGetparseEnhancedSenderRoutingId(this) && foundEnhancedInMetadata ? 
      new RoutingId(null, routingId) : 
      new RoutingId(null, new StringBuilder().append(StringUtil.emptyIfNull((String)metaData.get("SenderRoutingIdType"))).append(routingId).toString());
  }
  
  /**
   * Compares the MIME type, ignoring case, with each recognizer's MIME type in the order X12,
   * TRADACOMS, EDIFACT. On a match it takes the parser from a fresh instance of the matching
   * format-specific action. Being protected, it can be overridden; returning null makes doAction
   * skip the message.
   */
  protected Parser getParser(String contentMimeType)
    throws ActionException
  {
    Parser parser = null;
    if (contentMimeType == null) {
      throw new ActionException("ParseEdiAction cannot select the appropriate parser when the content mime-type is null.");
    }
    if (contentMimeType.equalsIgnoreCase(new X12Recognizer().getMimeType())) {
      parser = new ParseX12Action().getParser(contentMimeType);
    } else if (contentMimeType.equalsIgnoreCase(new TradacomsRecognizer().getMimeType())) {
      parser = new ParseTradacomsAction().getParser(contentMimeType);
    } else if (contentMimeType.equalsIgnoreCase(new EdifactRecognizer().getMimeType())) {
      parser = new ParseEdifactAction().getParser(contentMimeType);
    }    else { 
      if (logger.isDebugEnabled()) {
        logger.debug(new StringBuilder().append("ParseEdiAction encountered unknown contentMimeType:").append(contentMimeType).toString());
      }
    }
    return parser;
  }
  
  /**
   * The routing id is stored even when null. The party lookup runs only if no sender party is set
   * yet, so a party id assigned earlier is never replaced. A lookup that finds nothing leaves the
   * party id unset, and a PartyManagerException is logged as a warning without failing the action.
   */
  protected void setSenderRoutingId(Message message, RoutingId routingId)
  {
    message.setSenderRoutingId(routingId);
    if (message.getSenderPartyId() == null) {
      try
      {
        Party party = PartyManagerFactory.getPartyManager().getPartyByRoutingId(routingId);
        if (party != null) {
          message.setSenderPartyId(party.getId());
        }
      }
      catch (PartyManagerException e)
      {
        logger.warn("Unable to look up the sender party by routing id for message " + message.getCoreId(), e);
      }
    }
  }
  
  /**
   * Same rules as setSenderRoutingId, applied to the receiver routing id and receiver party.
   */
  protected void setReceiverRoutingId(Message message, RoutingId routingId)
  {
    message.setReceiverRoutingId(routingId);
    if (message.getReceiverPartyId() == null) {
      try
      {
        Party party = PartyManagerFactory.getPartyManager().getPartyByRoutingId(routingId);
        if (party != null) {
          message.setReceiverPartyId(party.getId());
        }
      }
      catch (PartyManagerException e)
      {
        logger.warn("Unable to look up the receiver party by routing id for message " + message.getCoreId(), e);
      }
    }
  }
  
  /**
   * Creates a default instance and then overwrites its flags and inherited state through copyInto.
   */
  public Object copy()
  {
    Object theCopy = new ParseEdiAction();
    copyInto(theCopy);
    return theCopy;
  }
  
  /**
   * A null destination is ignored, and one that is not a ParseEdiAction fails with
   * ClassCastException. Flags are copied through the static setters so a managed destination
   * records each change; the superclass then copies its own state.
   */
  public void copyInto(Object destination)
  {
    if (destination == null) {
      return;
    }
    ParseEdiAction theCopy = (ParseEdiAction)destination;
    
    pcSetparseReceiverRoutingId(theCopy, pcGetparseReceiverRoutingId(this));
    pcSetparseSenderRoutingId(theCopy, pcGetparseSenderRoutingId(this));
    pcSetparseEdiControlId(theCopy, pcGetparseEdiControlId(this));
    pcSetparseEnhancedReceiverRoutingId(theCopy, pcGetparseEnhancedReceiverRoutingId(this));
    pcSetparseEnhancedSenderRoutingId(theCopy, pcGetparseEnhancedSenderRoutingId(this));
    super.copyInto(destination);
  }
  
  /**
   * Appends the five flags after the superclass text.
   */
  public String toString()
  {
    StringBuilder sb = new StringBuilder(super.toString());
    sb.append(", parseReceiverRoutingId=").append(pcGetparseReceiverRoutingId(this));
    sb.append(", parseSenderRoutingId=").append(pcGetparseSenderRoutingId(this));
    sb.append(", parseEnhancedReceiverRoutingId=").append(pcGetparseEnhancedReceiverRoutingId(this));
    sb.append(", parseEnhancedSenderRoutingId=").append(pcGetparseEnhancedSenderRoutingId(this));
    sb.append(", parseEdiControlId=").append(pcGetparseEdiControlId(this));
    
    return sb.toString();
  }
  
  public int pcGetEnhancementContractVersion()
  {
    return 2;
  }
  
  /**
   * Resolves a class by name and turns ClassNotFoundException into NoClassDefFoundError, so a
   * failure surfaces as an Error from the static initializer.
   */
  static Class class$(String className)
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
  
  /**
   * After the superclass clears its fields, resets the five flags to false, not to their declared
   * defaults.
   */
  protected void pcClearFields()
  {
    super.pcClearFields();
    
    this.parseEdiControlId = false;
    this.parseEnhancedReceiverRoutingId = false;
    this.parseEnhancedSenderRoutingId = false;
    this.parseReceiverRoutingId = false;
    this.parseSenderRoutingId = false;
  }
  
  /**
   * Builds an instance for the StateManager. With clear true, the constructor's default flag
   * values are replaced by false, and the key fields are then filled from the object id.
   */
  public PersistenceCapable pcNewInstance(StateManager pcStateManager, Object oid, boolean clear)
  {
    ParseEdiAction result = new ParseEdiAction();
    if (clear) {
      result.pcClearFields();
    }
    result.pcStateManager = pcStateManager;
    result.pcCopyKeyFieldsFromObjectId(oid);
    return result;
  }
  
  public PersistenceCapable pcNewInstance(StateManager pcStateManager, boolean clear)
  {
    ParseEdiAction result = new ParseEdiAction();
    if (clear) {
      result.pcClearFields();
    }
    result.pcStateManager = pcStateManager;
    return result;
  }
  
  /**
   * Counts this class's own five fields plus those of Action, so any subclass starts its indices
   * at this total. For example, if Action managed 4 fields, this returns 9 and this class's fields
   * are 4 through 8.
   */
  protected static int pcGetManagedFieldCount()
  {
    return 5 + Action.pcGetManagedFieldCount();
  }
  
  /**
   * Converts an absolute field number to a local index, and the StateManager supplies the new
   * value. Numbers below the inherited count go to Action, and numbers past the last field throw
   * IllegalArgumentException. With 4 inherited fields, field 7 gives index 3 and replaces
   * parseReceiverRoutingId.
   */
  public void pcReplaceField(int field)
  {
    int index = field - pcInheritedFieldCount;
    if (index < 0)
    {
      super.pcReplaceField(field);
      return;
    }
    switch (index)
    {
    case 0: 
      this.parseEdiControlId = this.pcStateManager.replaceBooleanField(this, field);
      
      return;
    case 1: 
      this.parseEnhancedReceiverRoutingId = this.pcStateManager.replaceBooleanField(this, field);
      
      return;
    case 2: 
      this.parseEnhancedSenderRoutingId = this.pcStateManager.replaceBooleanField(this, field);
      
      return;
    case 3: 
      this.parseReceiverRoutingId = this.pcStateManager.replaceBooleanField(this, field);
      
      return;
    case 4: 
      this.parseSenderRoutingId = this.pcStateManager.replaceBooleanField(this, field);
      
      return;
    }
    throw new IllegalArgumentException();
  }
  
  /**
   * Applies pcReplaceField to each number in turn; an out-of-range number stops the loop with
   * IllegalArgumentException.
   */
  public void pcReplaceFields(int[] fields)
  {
    for (int i = 0; i < fields.length; i++) {
      pcReplaceField(fields[i]);
    }
  }
  
  /**
   * Same index mapping as pcReplaceField, but hands the current value to the StateManager instead
   * of taking a new one.
   */
  public void pcProvideField(int field)
  {
    int index = field - pcInheritedFieldCount;
    if (index < 0)
    {
      super.pcProvideField(field);
      return;
    }
    switch (index)
    {
    case 0: 
      this.pcStateManager.providedBooleanField(this, field, this.parseEdiControlId);
      
      return;
    case 1: 
      this.pcStateManager.providedBooleanField(this, field, this.parseEnhancedReceiverRoutingId);
      
      return;
    case 2: 
      this.pcStateManager.providedBooleanField(this, field, this.parseEnhancedSenderRoutingId);
      
      return;
    case 3: 
      this.pcStateManager.providedBooleanField(this, field, this.parseReceiverRoutingId);
      
      return;
    case 4: 
      this.pcStateManager.providedBooleanField(this, field, this.parseSenderRoutingId);
      
      return;
    }
    throw new IllegalArgumentException();
  }
  
  public void pcProvideFields(int[] fields)
  {
    for (int i = 0; i < fields.length; i++) {
      pcProvideField(fields[i]);
    }
  }
  
  /**
   * Copies one field directly from another instance, bypassing the accessors; the index mapping is
   * the same as in pcReplaceField.
   */
  protected void pcCopyField(ParseEdiAction objPC, int field)
  {
    int index = field - pcInheritedFieldCount;
    if (index < 0)
    {
      super.pcCopyField(objPC, field);
      return;
    }
    switch (index)
    {
    case 0: 
      this.parseEdiControlId = objPC.parseEdiControlId;
      
      return;
    case 1: 
      this.parseEnhancedReceiverRoutingId = objPC.parseEnhancedReceiverRoutingId;
      
      return;
    case 2: 
      this.parseEnhancedSenderRoutingId = objPC.parseEnhancedSenderRoutingId;
      
      return;
    case 3: 
      this.parseReceiverRoutingId = objPC.parseReceiverRoutingId;
      
      return;
    case 4: 
      this.parseSenderRoutingId = objPC.parseSenderRoutingId;
      
      return;
    }
    throw new IllegalArgumentException();
  }
  
  /**
   * Both instances must share the same non-null StateManager, and other must be a ParseEdiAction
   * or the cast fails.
   */
  public void pcCopyFields(Object other, int[] fields)
  {
    ParseEdiAction objPC = (ParseEdiAction)other;
    if (objPC.pcStateManager != this.pcStateManager) {
      throw new IllegalArgumentException();
    }
    if (this.pcStateManager == null) {
      throw new IllegalStateException();
    }
    for (int i = 0; i < fields.length; i++) {
      pcCopyField(objPC, fields[i]);
    }
  }
  
  /**
   * An unmanaged instance reads the field directly; a managed one first tells the StateManager the
   * absolute field number being read.
   */
  private static final boolean pcGetparseEdiControlId(ParseEdiAction objPC)
  {
    if (objPC.pcStateManager == null) {
      return objPC.parseEdiControlId;
    }
    objPC.pcStateManager.accessingField(pcInheritedFieldCount + 0);
    return objPC.parseEdiControlId;
  }
  
  /**
   * An unmanaged instance assigns directly. A managed one does not write the field here, but
   * passes the old and new values to the StateManager.
   */
  private static final void pcSetparseEdiControlId(ParseEdiAction objPC, boolean val)
  {
    if (objPC.pcStateManager == null)
    {
      objPC.parseEdiControlId = val;
      return;
    }
    objPC.pcStateManager.settingBooleanField(objPC, pcInheritedFieldCount + 0, objPC.parseEdiControlId, val, 0);
  }
  
  /**
   * The remaining accessors follow the same pattern, differing only in the local index, 1 to 4,
   * added to pcInheritedFieldCount.
   */
  private static final boolean pcGetparseEnhancedReceiverRoutingId(ParseEdiAction objPC)
  {
    if (objPC.pcStateManager == null) {
      return objPC.parseEnhancedReceiverRoutingId;
    }
    objPC.pcStateManager.accessingField(pcInheritedFieldCount + 1);
    return objPC.parseEnhancedReceiverRoutingId;
  }
  
  private static final void pcSetparseEnhancedReceiverRoutingId(ParseEdiAction objPC, boolean val)
  {
    if (objPC.pcStateManager == null)
    {
      objPC.parseEnhancedReceiverRoutingId = val;
      return;
    }
    objPC.pcStateManager.settingBooleanField(objPC, pcInheritedFieldCount + 1, objPC.parseEnhancedReceiverRoutingId, val, 0);
  }
  
  private static final boolean pcGetparseEnhancedSenderRoutingId(ParseEdiAction objPC)
  {
    if (objPC.pcStateManager == null) {
      return objPC.parseEnhancedSenderRoutingId;
    }
    objPC.pcStateManager.accessingField(pcInheritedFieldCount + 2);
    return objPC.parseEnhancedSenderRoutingId;
  }
  
  private static final void pcSetparseEnhancedSenderRoutingId(ParseEdiAction objPC, boolean val)
  {
    if (objPC.pcStateManager == null)
    {
      objPC.parseEnhancedSenderRoutingId = val;
      return;
    }
    objPC.pcStateManager.settingBooleanField(objPC, pcInheritedFieldCount + 2, objPC.parseEnhancedSenderRoutingId, val, 0);
  }
  
  private static final boolean pcGetparseReceiverRoutingId(ParseEdiAction objPC)
  {
    if (objPC.pcStateManager == null) {
      return objPC.parseReceiverRoutingId;
    }
    objPC.pcStateManager.accessingField(pcInheritedFieldCount + 3);
    return objPC.parseReceiverRoutingId;
  }
  
  private static final void pcSetparseReceiverRoutingId(ParseEdiAction objPC, boolean val)
  {
    if (objPC.pcStateManager == null)
    {
      objPC.parseReceiverRoutingId = val;
      return;
    }
    objPC.pcStateManager.settingBooleanField(objPC, pcInheritedFieldCount + 3, objPC.parseReceiverRoutingId, val, 0);
  }
  
  private static final boolean pcGetparseSenderRoutingId(ParseEdiAction objPC)
  {
    if (objPC.pcStateManager == null) {
      return objPC.parseSenderRoutingId;
    }
    objPC.pcStateManager.accessingField(pcInheritedFieldCount + 4);
    return objPC.parseSenderRoutingId;
  }
  
  private static final void pcSetparseSenderRoutingId(ParseEdiAction objPC, boolean val)
  {
    if (objPC.pcStateManager == null)
    {
      objPC.parseSenderRoutingId = val;
      return;
    }
    objPC.pcStateManager.settingBooleanField(objPC, pcInheritedFieldCount + 4, objPC.parseSenderRoutingId, val, 0);
  }
  
  /**
   * Reads in exactly the order writeExternal writes: unmanaged superclass data, detached state,
   * StateManager, the inherited id, version and timestamp, then the five flags in pcFieldNames
   * order. Changing either side alone misaligns the stream.
   */
  public void readExternal(ObjectInput in)
    throws IOException, ClassNotFoundException
  {
    pcReadUnmanaged(in);
    pcSetDetachedState(in.readObject());
    pcReplaceStateManager((StateManager)in.readObject());
    
    this.jpaId = in.readLong();
    
    this.jpaVersion = in.readInt();
    
    this.updateTimestamp = in.readLong();
    
    this.parseEdiControlId = in.readBoolean();
    
    this.parseEnhancedReceiverRoutingId = in.readBoolean();
    
    this.parseEnhancedSenderRoutingId = in.readBoolean();
    
    this.parseReceiverRoutingId = in.readBoolean();
    
    this.parseSenderRoutingId = in.readBoolean();
  }
  
  protected void pcReadUnmanaged(ObjectInput in)
    throws IOException, ClassNotFoundException
  {
    super.pcReadUnmanaged(in);
  }
  
  /**
   * Without a StateManager, it writes the detached state and a null manager before the fields.
   * With one, the manager may write the detached form itself, and in that case nothing more is
   * written here.
   */
  public void writeExternal(ObjectOutput out)
    throws IOException
  {
    pcWriteUnmanaged(out);
    if (this.pcStateManager == null)
    {
      out.writeObject(pcGetDetachedState());
      out.writeObject(null);
    }
    else if (this.pcStateManager.writeDetached(out))
    {
      return;
    }
    out.writeLong(this.jpaId);
    
    out.writeInt(this.jpaVersion);
    
    out.writeLong(this.updateTimestamp);
    
    out.writeBoolean(this.parseEdiControlId);
    
    out.writeBoolean(this.parseEnhancedReceiverRoutingId);
    
    out.writeBoolean(this.parseEnhancedSenderRoutingId);
    
    out.writeBoolean(this.parseReceiverRoutingId);
    
    out.writeBoolean(this.parseSenderRoutingId);
  }
  
  protected void pcWriteUnmanaged(ObjectOutput out)
    throws IOException
  {
    super.pcWriteUnmanaged(out);
  }
  
  /**
   * Registers the class with the PCRegistry together with its field names, types and flags, its
   * persistent superclass, the alias ParseEdiAction and a prototype instance. The types array must
   * match pcFieldNames entry for entry.
   */
  static
  {
    pcFieldTypes = new Class[] { 
      Boolean.TYPE, Boolean.TYPE, Boolean.TYPE, Boolean.TYPE, Boolean.TYPE };
    
    pcFieldFlags = new byte[] { 26, 26, 26, 26, 26 };
    
    pcPCSuperclass = actionClass != null ? actionClass : (actionClass = class$("com.elronor.collaboration.rules.actions.Action"));
    
    PCRegistry.register(parseEdiActionClass != null ? parseEdiActionClass : (parseEdiActionClass = class$("com.elronor.collaboration.rules.actions.ParseEdiAction")), pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "ParseEdiAction", new ParseEdiAction());
  }
}
