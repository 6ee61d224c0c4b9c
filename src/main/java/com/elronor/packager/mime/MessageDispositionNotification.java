/*
 * Models a message disposition notification (a receipt for a delivered message) as a set of typed
 * values that can be read from, or written to, an RFC 822 style header block held in fields.
 * Reading goes from the stream constructor through parseFields, which fills each value from its
 * header. Writing goes from saveChanges through updateFields and buildFields, which discard the
 * old header block and rebuild it from the current values. getInputStream, getContentBytes and
 * writeTo all read fields, so after creating or editing an object, call saveChanges before writing
 * it out. The isEdiInt flag changes both directions: the first warning, error or failure text is
 * carried inside the Disposition field, and malformed recipient addresses are tolerated while
 * parsing.
 */
package com.elronor.packager.mime;

import com.elronor.events2.event.ExtendedEventContent;
import com.elronor.packager.mime.util.MimeContentUtility;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Vector;

import javax.mail.Address;
import javax.mail.MessagingException;
import javax.mail.internet.ParseException;

/**
 * Message Disposition Notification (MDN) implementation
 **/
public class MessageDispositionNotification extends MimeSinglePartContent {
  // MDN field names
  public static final String MDN_FIELD_DISPOSITION = "Disposition";
  public static final String MDN_FIELD_ERROR = "Error";
  public static final String MDN_FIELD_FAILURE = "Failure";
  public static final String MDN_FINAL_RECIPIENT = "Final-Recipient";
  public static final String MDN_FIELD_ORIGINAL_MESSAGE_ID = "Original-Message-ID";
  public static final String MDN_FIELD_ORIGINAL_RECIPIENT = "Original-Recipient";
  public static final String MDN_FIELD_RECEIVED_CONTENT_MIC = "Received-Content-MIC";
  public static final String MDN_FIELD_REPORTING_UA = "Reporting-UA";
  public static final String MDN_FIELD_WARNING = "Warning";
  
  // Valid MDN ACTION MODE values
  public static final String MDN_ACTION_AUTOMATIC = "automatic-action";
  public static final String MDN_ACTION_MANUAL = "manual-action";
  
  // Valid MDN SENDING MODE values 
  public static final String MDN_SENDING_AUTOMATIC = "MDN-sent-automatically";
  public static final String MDN_SENDING_MANUAL = "MDN-sent-manually";
  
  // Valid MDN TYPE values 
  public static final String MDN_TYPE_DELETED = "deleted";
  public static final String MDN_TYPE_DENIED = "denied";
  public static final String MDN_TYPE_DISPATCHED = "dispatched";
  public static final String MDN_TYPE_DISPLAYED = "displayed";
  public static final String MDN_TYPE_FAILED = "failed";
  public static final String MDN_TYPE_PROCESSED = "processed";
  public static final String MDN_TYPE_NOT_PROCESSED = "notprocessed";
  public static final String MDN_TYPE_AUTO_PROCESSED =
      "autoprocessed";
  public static final String MDN_TYPE_AUTO_PROCESSED_WITH_WARNING =
      "autoprocessed-with-warning";
  
  // Valid MDN MODIFIER values
  public static final String MDN_MODIFIER_ERROR = "error";
  public static final String MDN_MODIFIER_EXPIRED = "expired";
  public static final String MDN_MODIFIER_FAILURE = "failure";
  public static final String MDN_MODIFIER_MAILBOX_TERMINATED = "mailbox-terminated";
  public static final String MDN_MODIFIER_SUPERSEDED = "superseded";
  public static final String MDN_MODIFIER_WARNING = "warning";
  
  // MDN TYPE values meaning success or failure
  protected static final HashSet<String> processedTypes = new HashSet<String>();
  protected static final HashSet<String> failedTypes;
  
  // ambiguous MDN TYPE values (i.e., no success or failure)
  protected static final HashSet<String> ambiguousTypes;
  
  static {
    processedTypes.add(MDN_TYPE_PROCESSED.toLowerCase());
    processedTypes.add(MDN_TYPE_DISPLAYED.toLowerCase());
    processedTypes.add(MDN_TYPE_DISPATCHED.toLowerCase());
    processedTypes.add(MDN_TYPE_AUTO_PROCESSED.toLowerCase());
    processedTypes.add(MDN_TYPE_AUTO_PROCESSED_WITH_WARNING.toLowerCase());
    
    failedTypes = new HashSet<String>();
    failedTypes.add(MDN_TYPE_FAILED.toLowerCase());
    failedTypes.add(MDN_TYPE_NOT_PROCESSED.toLowerCase());
    
    ambiguousTypes = new HashSet<String>();
    ambiguousTypes.add(MDN_TYPE_DELETED.toLowerCase());
    ambiguousTypes.add(MDN_TYPE_DENIED.toLowerCase());
  }
  
  /**
   * The failure, error and warning lists keep their order; in EDIINT mode the first entry of each
   * is the one carried inside the Disposition field.
   */
  protected Vector<String> failures;
  protected Vector<String> errors;
  protected Vector<String> warnings;
  protected String reportingUaName;
  protected String reportingUaProduct;
  protected Address originalRecipient;
  protected Address finalRecipient;
  protected String originalMessageId;
  protected String dispositionActionMode;
  protected String dispositionSendingMode;
  protected String dispositionType;
  protected Vector<String> dispositionModifiers;
  protected String receivedContentMicValue;
  protected String receivedContentMicAlgorithm;
  
  /**
   * Parsed from the input stream by the stream constructors; replaced with a freshly built header
   * block on each saveChanges. The boolean constructors leave it unset, so writing needs
   * saveChanges first.
   */
  protected Rfc822Headers fields;
  /**
   * Set after reset in the constructor, and read during parsing and building, so it must be set
   * before parseFields runs.
   */
  protected boolean isEdiInt;
  
  public MessageDispositionNotification() {
    this(false);
  }
  
  public MessageDispositionNotification(InputStream is) throws MessagingException {
    this(is, false);
  }
  
  /**
   * The flag is set by this(isEdiInt) before the headers are parsed, because the Disposition and
   * recipient parsers branch on it.
   */
  public MessageDispositionNotification(InputStream is, boolean isEdiInt) throws MessagingException {
    this(isEdiInt);
    fields = new Rfc822Headers(is);
    parseFields();
  }
  
  /**
   * reset fills in the defaults (automatic action, automatic sending, "processed") and empty
   * lists, so a new object already has a Disposition value that can be built.
   */
  public MessageDispositionNotification(boolean isEdiInt) {
    reset();
    this.isEdiInt = isEdiInt;
  }
  
  /**
   * Case-insensitive: "Processed" is lowercased to "processed" and found in the set; null returns
   * false instead of failing.
   */
  public boolean isDispositionTypeProcessed(String type) {
    return (type == null) ? false : processedTypes.contains(type.toLowerCase());
  }
  
  public boolean isDispositionTypeFailed(String type) {
    return (type == null) ? false : failedTypes.contains(type.toLowerCase());
  }
  
  public boolean isDispositionTypeAmbiguous(String type) {
    return (type == null) ? false : ambiguousTypes.contains(type.toLowerCase());
  }
  
  public void addDispositionModifier(String modifier) {
    dispositionModifiers.add(modifier);
  }
  
  public void addError(String error) {
    errors.add(error);
  }
  
  public void addFailure(String failure) {
    failures.add(failure);
  }
  
  public void addWarning(String warning) {
    warnings.add(warning);
  }
  
  /**
   * Serializes the current header block by copying getInputStream into memory 512 bytes at a time;
   * the input stream is closed even if a read fails.
   */
  public byte[] getContentBytes() throws IOException {
    InputStream in = null;
    ByteArrayOutputStream out = null;
    
    try {
      in = getInputStream();
      out = new ByteArrayOutputStream();
      byte[] buf = new byte[512];
      
      int numRead = 0;
      while ((numRead = in.read(buf)) > 0) {
        out.write(buf, 0, numRead);
      }
    } finally {
      if (in != null) {
        in.close();
      }
    }
    return out.toByteArray();
  }
  
  public String getDispositionActionMode() {
    return dispositionActionMode;
  }
  
  /**
   * The getters for the lists return the stored vector itself, so a caller that changes it changes
   * this notification.
   */
  public Vector getDispositionModifiers() {
    return dispositionModifiers;
  }
  
  public String getDispositionSendingMode() {
    return dispositionSendingMode;
  }
  
  public String getDispositionType() {
    return dispositionType;
  }
  
  public Vector getErrors() {
    return errors;
  }
  
  public Vector getFailures() {
    return failures;
  }
  
  public Address getFinalRecipient() {
    return finalRecipient;
  }
  
  @Override
  public InputStream getInputStream() throws IOException {
    return fields.getInputStream();
  }
  
  public String getOriginalMessageId() {
    return originalMessageId;
  }
  
  public Address getOriginalRecipient() {
    return originalRecipient;
  }
  
  public String getReceivedContentMicAlgorithm() {
    return receivedContentMicAlgorithm;
  }
  
  /**
   * Decodes the stored base64 text of the MIC; returns null when no MIC value is set.
   */
  public byte[] getReceivedContentMicValueBytes() {
    String s = getReceivedContentMicValueString();
    return (s == null) ? null : MimeContentUtility.base64Decode(s);
  }
  
  public String getReceivedContentMicValueString() {
    return receivedContentMicValue;
  }
  
  public String getReportingUaName() {
    return reportingUaName;
  }
  
  public String getReportingUaProduct() {
    return reportingUaProduct;
  }
  
  public Vector getWarnings() {
    return warnings;
  }
  
  /**
   * The reset methods install a new empty vector instead of clearing the old one, so a vector
   * handed out earlier by a getter keeps its contents.
   */
  public void resetDispositionModifiers() {
    dispositionModifiers = new Vector<String>();
  }
  
  public void resetErrors() {
    errors = new Vector<String>();
  }
  
  public void resetFailures() {
    failures = new Vector<String>();
  }
  
  public void resetWarnings() {
    warnings = new Vector<String>();
  }
  
  /**
   * Rebuilds all headers from the current values; throws if the action mode, sending mode or type
   * is null.
   */
  public void saveChanges() throws MessagingException {
    updateFields();
  }
  
  public void setDisposition(String actionMode, String sendingMode, String type) {
    dispositionActionMode = actionMode;
    dispositionSendingMode = sendingMode;
    dispositionType = type;
  }
  
  public void setDispositionActionMode(String mode) {
    dispositionActionMode = mode;
  }
  
  public void setDispositionSendingMode(String mode) {
    dispositionSendingMode = mode;
  }
  
  public void setDispositionType(String type) {
    dispositionType = type;
  }
  
  public void setDispositionModifiers(Vector<String> newDispositionModifiers) {
    this.dispositionModifiers = newDispositionModifiers;
  }
  
  public void setErrors(Vector<String> newErrors) {
    this.errors = newErrors;
  }
  
  public void setFailures(Vector<String> newFailures) {
    this.failures = newFailures;
  }
  
  public void setFinalRecipient(Address newFinalRecipient) {
    this.finalRecipient = newFinalRecipient;
  }
  
  public void setOriginalMessageId(String newOriginalMessageId) {
    this.originalMessageId = newOriginalMessageId;
  }
  
  public void setOriginalRecipient(Address newOriginalRecipient) {
    this.originalRecipient = newOriginalRecipient;
  }
  
  /**
   * Stores the MIC in base64 text form; a null byte array stores null, and a MIC is written out
   * only when both value and algorithm are set.
   */
  public void setReceivedContentMic(byte[] value, String algorithm) {
    setReceivedContentMic((value == null) ? null : MimeContentUtility.base64Encode(value),
        algorithm);
  }
  
  public void setReceivedContentMic(String value, String algorithm) {
    receivedContentMicValue = value;
    receivedContentMicAlgorithm = algorithm;
  }
  
  public void setReportingUa(String name, String product) {
    setReportingUaName(name);
    setReportingUaProduct(product);
  }
  
  public void setReportingUaName(String newReportingUaName) {
    this.reportingUaName = newReportingUaName;
  }
  
  public void setReportingUaProduct(String newReportingUaProduct) {
    this.reportingUaProduct = newReportingUaProduct;
  }
  
  public void setWarnings(Vector<String> newWarnings) {
    this.warnings = newWarnings;
  }
  
  /**
   * Compares only the parsed values; the isEdiInt flag and the header block are not compared.
   */
  @Override
  public boolean equals(Object obj) {
    // handle easiest cases quickly
    if (!(obj instanceof MessageDispositionNotification)) {
      return false;
    } else if (this == obj) {
      return true;
    }
    
    MessageDispositionNotification other = (MessageDispositionNotification)obj;
    // check field equality
    return
      (reportingUaName == null ? other.reportingUaName == null : reportingUaName
            .equals(other.reportingUaName))
        && (reportingUaProduct == null ? other.reportingUaProduct == null
            : reportingUaProduct.equals(other.reportingUaProduct))
        && (originalRecipient == null ? other.originalRecipient == null
            : originalRecipient.equals(other.originalRecipient))
        && (finalRecipient == null ? other.finalRecipient == null
            : finalRecipient.equals(other.finalRecipient))
        && (originalMessageId == null ? other.originalMessageId == null
            : originalMessageId.equals(other.originalMessageId))
        && (dispositionActionMode == null ? other.dispositionActionMode == null
            : dispositionActionMode.equals(other.dispositionActionMode))
        && (dispositionSendingMode == null ? other.dispositionSendingMode == null
            : dispositionSendingMode.equals(other.dispositionSendingMode))
        && (dispositionType == null ? other.dispositionType == null : dispositionType
            .equals(other.dispositionType))
        && (dispositionModifiers == null ? other.dispositionModifiers == null
            : dispositionModifiers.equals(other.dispositionModifiers))
        && (receivedContentMicValue == null ? other.receivedContentMicValue == null
            : receivedContentMicValue.equals(other.receivedContentMicValue))
        && (receivedContentMicAlgorithm == null ? other.receivedContentMicAlgorithm == null
            : receivedContentMicAlgorithm.equals(other.receivedContentMicAlgorithm))
        && (warnings == null ? other.warnings == null : warnings.equals(other.warnings))
        && (errors == null ? other.errors == null : errors.equals(other.errors))
        && (failures == null ? other.failures == null : failures.equals(other.failures));
  }
  
  @Override
  public String toString() {
    return "aMessageDispositionNotification<"
        + "dispositionType=" + dispositionType
        + ", dispositionActionMode=" + dispositionActionMode
        + ", dispositionSendingMode=" + dispositionSendingMode
        + ", dispositionModifiers=" + dispositionModifiers
        + ", reportingUaName=" + reportingUaName
        + ", reportingUaProduct=" + reportingUaProduct
        + ", originalRecipient=" + originalRecipient
        + ", finalRecipient=" + finalRecipient
        + ", originalMessageId=" + originalMessageId
        + ", receivedContentMicValue=" + receivedContentMicValue
        + ", receivedContentMicAlgorithm=" + receivedContentMicAlgorithm
        + ", warnings=" + warnings 
        + ", errors=" + errors
        + ", failures=" + failures
        + ", isEdiInt="+isEdiInt+">";
  }
  
  @Override
  public void writeTo(OutputStream os) throws IOException {
    fields.writeTo(os);
  }
  
  /**
   * Method get the <code>ExtendedEventContent</code> tree that represents the MDN.
   * It contains the MessageID of the MDN's original message and the non-null
   * disposition information.
   *
   * @param name the name of the root <code>ExtendedEventContent</code> node
   * 
   * @return an <code>ExtendedEventContent</code> object
   */
  @Override
  public ExtendedEventContent getExtendedEventContent(String name) {
    // A Disposition child node is added only when a type is set; each non-empty list is rendered
    // by Vector.toString, so the errors "a" and "b" become "[a, b]".
    ExtendedEventContent content = new ExtendedEventContent(name);
    
    if (originalMessageId != null) {
      content.add(new ExtendedEventContent("OriginalId", originalMessageId));
    }
    if (dispositionType != null) {
      ExtendedEventContent subContent = new ExtendedEventContent(MDN_FIELD_DISPOSITION);
      subContent.add(new ExtendedEventContent("Type", dispositionType));
      if (!dispositionModifiers.isEmpty()) {
        subContent.add(new ExtendedEventContent("Modifiers", dispositionModifiers.toString()));
      }
      if (!warnings.isEmpty()) {
        subContent.add(new ExtendedEventContent("Warnings", warnings.toString()));
      }
      if (!errors.isEmpty()) {
        subContent.add(new ExtendedEventContent("Errors", errors.toString()));
      }
      if (!failures.isEmpty()) {
        subContent.add(new ExtendedEventContent("Failures", failures.toString()));
      }
      content.add(subContent);
    }
    
    return content;
  }
  
  @Override
  public ExtendedEventContent getExtendedEventContent() {
    return getExtendedEventContent("MDN");
  }
  
  /**
   * addField adds another header with this name and is used for Failure, Error and Warning, which
   * may repeat; the other builders use setField.
   */
  protected void addField(String name, String value) throws MessagingException {
    fields.addHeader(name, value);
  }
  
  /**
   * Writes the address as its type, then "; ", then its text, which is the form parseAddressField
   * expects; a null address writes nothing.
   */
  protected void buildAddressField(String name, Address address) throws MessagingException {
    if (address != null) {
      setField(name, address.getType() + ';' + ' ' + address.toString());
    }
  }
  
  /**
   * Builds a value such as "automatic-action/MDN-sent-automatically; processed/error,warning": the
   * first modifier follows '/' and later ones follow ','.
   */
  protected void buildDispositionField() throws MessagingException {
    if ((dispositionActionMode == null) || (dispositionSendingMode == null)
        || (dispositionType == null)) {
      throw new MessagingException("MDN does not contain Disposition field");
    }
    
    StringBuffer value = new StringBuffer(100);
    value.append(dispositionActionMode).append('/').append(dispositionSendingMode).append(';').append(' ')
        .append(dispositionType);
    
    char separator = '/';
    for (String dispositionModifier : dispositionModifiers) {
      value.append(separator).append(dispositionModifier);
      separator = ',';
    }
    
    // In EDIINT mode the first warning, then the first error, then the first failure is appended
    // after ": ". With modifiers [error] and errors ["bad"] the value ends "processed/error: bad".
    if (isEdiInt()) {
      if (!warnings.isEmpty()) {
        value.append(':').append(' ').append(warnings.firstElement());
      }
      if (!errors.isEmpty()) {
        value.append(':').append(' ').append(errors.firstElement());
      }
      if (!failures.isEmpty()) {
        value.append(':').append(' ').append(failures.firstElement());
      }
    }
    setField(MDN_FIELD_DISPOSITION, value.toString());
  }
  
  protected void buildErrorFields() throws MessagingException {
    buildFailureErrorOrWarningFields(MDN_FIELD_ERROR, errors);
  }
  
  /**
   * Adds one header per value. In EDIINT mode the first value is skipped because the Disposition
   * field already holds it; an empty list adds nothing.
   */
  protected void buildFailureErrorOrWarningFields(String name, Vector<String> values)
      throws MessagingException {
    // In EDIINT mode the first value is already carried in the Disposition field
    boolean skipIt = isEdiInt();
    
    for (String value : values) {
      if (skipIt) {
        skipIt = false;
      } else {
        addField(name, value);
      }
    }
  }
  
  protected void buildFailureFields() throws MessagingException {
    buildFailureErrorOrWarningFields(MDN_FIELD_FAILURE, failures);
  }
  
  /**
   * The calls set the order of the headers in the output. Disposition is required, so if it
   * throws, the failure, error, warning and MIC headers are not built.
   */
  protected void buildFields() throws MessagingException {
    buildReportingUaField();
    buildOriginalRecipientField();
    buildFinalRecipientField();
    buildOriginalMessageIdField();
    buildDispositionField();
    buildFailureFields();
    buildErrorFields();
    buildWarningFields();
    buildReceivedContentMicField();
  }
  
  protected void buildFinalRecipientField() throws MessagingException {
    buildAddressField(MDN_FINAL_RECIPIENT, finalRecipient);
  }
  
  protected void buildOriginalMessageIdField() throws MessagingException {
    if (originalMessageId != null) {
      setField(MDN_FIELD_ORIGINAL_MESSAGE_ID, originalMessageId);
    }
  }
  
  protected void buildOriginalRecipientField() throws MessagingException {
    buildAddressField(MDN_FIELD_ORIGINAL_RECIPIENT, originalRecipient);
  }
  
  /**
   * The value is the MIC text, ", ", then the algorithm; nothing is written unless both parts are
   * set.
   */
  protected void buildReceivedContentMicField() throws MessagingException {
    if ((receivedContentMicValue != null) && (receivedContentMicAlgorithm != null)) {
      setField(MDN_FIELD_RECEIVED_CONTENT_MIC,
          receivedContentMicValue + ',' + ' ' + receivedContentMicAlgorithm);
    }
  }
  
  /**
   * Writes the name alone, or "name; product" when a product is set; with no name the product is
   * not written at all.
   */
  protected void buildReportingUaField() throws MessagingException {
    if (reportingUaName != null) {
      String value = reportingUaName;
      if (reportingUaProduct != null) {
        value = value + ';' + ' ' + reportingUaProduct;
      }
      setField(MDN_FIELD_REPORTING_UA, value);
    }
  }
  
  protected void buildWarningFields() throws MessagingException {
    buildFailureErrorOrWarningFields(MDN_FIELD_WARNING, warnings);
  }
  
  protected String[] getField(String name) {
    return fields.getHeader(name);
  }
  
  /**
   * Returns null when the field is absent; a repeated field raises ParseException through
   * getSingleField.
   */
  protected MimeReader getReaderForField(String name) throws MessagingException {
    String value = getSingleField(name);
    return (value == null) ? null : new MimeReader(value);
  }
  
  protected boolean isEdiInt() {
    return isEdiInt;
  }
  
  /**
   * Reads the type before ';', requires it to equal "rfc822" ignoring case, then parses the rest,
   * after whitespace, as the address. An absent field returns null.
   */
  protected Address parseAddressField(String name) throws MessagingException {
    MimeReader reader = getReaderForField(name);
    
    if (reader == null) {
      return null;
    }
    
    String type = reader.readToken(';');
    if (!type.equalsIgnoreCase("rfc822")) {
      throw new ParseException("Unknown address type ('" + type + "') parsing " + name);
    }
    
    reader.skipWhiteSpace();
    return new CycloneInternetAddress(reader.readRemaining());
  }
  
  /**
   * Parses "action/sending; type" and any modifiers. For EDIINT,
   * "automatic-action/MDN-sent-automatically; processed/error: bad" gives type "processed",
   * modifiers [error], and adds "bad" to errors.
   */
  protected void parseDispositionField() throws MessagingException {
    try {
      MimeReader reader = getReaderForField(MDN_FIELD_DISPOSITION);
      
      if (reader == null) {
        throw new MessagingException("Required '" + MDN_FIELD_DISPOSITION + "' field not found");
      }
      
      String actionMode = reader.readToken('/');
      String sendingMode = reader.readToken(';');
      String type = reader.readToken();
      
      if (!isValidDispositionType(type)) {
        throw new ParseException("Invalid disposition type: " + type);
      }
      
      Vector<String> modifiers = new Vector<String>();
      char separator = '/'; // initially
      int ch;
      
      // After each '/' or ',' separator a modifier token is read. A ':' ends the modifiers only in
      // EDIINT mode and only after at least one modifier. Any other character is rejected.
      while ((ch = reader.read()) != -1) {
        if (((char)ch) == separator) {
          String modifier = reader.readToken();
          modifiers.add(modifier);
          separator = ','; // after the initial '/' in the disposition type value
        } else if (!modifiers.isEmpty() && ((char)ch == ':') && isEdiInt()) {
          // text after the modifiers is introduced by a ':' character
          break;
        } else {
          throw new ParseException("Bad disposition modifier separator ('"
              + String.valueOf(((char)ch)) + "')");
        }
      }
      
      // ch is -1 when the value ended after the modifiers, and ':' when the loop broke on a colon.
      if (ch == -1) {
        // A trailing warning, error or failure modifier without a matching field gets an empty value
        if (!modifiers.isEmpty()) {
          String modifier = modifiers.lastElement();
          String[] modifierField = getField(modifier);
          if (modifier.equalsIgnoreCase(MDN_FIELD_WARNING)
              && (modifierField == null || modifierField.length == 0)) {
            warnings.add(""); // MDN is well-formed even though value is missing
          } else if (modifier.equalsIgnoreCase(MDN_FIELD_ERROR)
              && (modifierField == null || modifierField.length == 0)) {
            errors.add(""); // MDN is well-formed even though value is missing
          } else if (modifier.equalsIgnoreCase(MDN_FIELD_FAILURE)
              && (modifierField == null || modifierField.length == 0)) {
            failures.add(""); // MDN is well-formed even though value is missing
          }
        }
      } else {
        // The text after ':' belongs to the list named by the last modifier. It is added before
        // parseFields reads the separate Error, Warning and Failure headers, so it comes first, as
        // buildFailureErrorOrWarningFields expects.
        String text = reader.readRemaining().trim();
        String modifier = modifiers.lastElement();
        
        if (modifier.equalsIgnoreCase(MDN_FIELD_WARNING)) {
          warnings.add(text);
        } else if (modifier.equalsIgnoreCase(MDN_FIELD_ERROR)) {
          errors.add(text);
        } else if (modifier.equalsIgnoreCase(MDN_FIELD_FAILURE)) {
          failures.add(text);
        } else {
          throw new ParseException(
              "Colon separator after non warning, error or failure disposition modifier");
        }
      }
      
      if (!reader.atEnd()) {
        throw new ParseException("Unexpected remaining characters parsing "
            + MDN_FIELD_DISPOSITION);
      }
      
      // The results are stored only after every check passes, so a rejected field leaves the
      // earlier disposition values in place.
      dispositionActionMode = actionMode;
      dispositionSendingMode = sendingMode;
      dispositionType = type;
      dispositionModifiers = modifiers;
    } catch (IOException e) {
      throw new ParseException("Unexpected IOException parsing " + MDN_FIELD_DISPOSITION + ": "
          + e.getLocalizedMessage());
    }
  }
  
  protected boolean isValidDispositionType(String type) {
    return isDispositionTypeProcessed(type) || isDispositionTypeFailed(type)
        || isDispositionTypeAmbiguous(type);
  }
  
  protected void parseErrorFields() {
    parseFailureErrorOrWarningFields(MDN_FIELD_ERROR, errors);
  }
  
  /**
   * Appends every header of this name in order to the given list; an absent header leaves the list
   * unchanged.
   */
  protected void parseFailureErrorOrWarningFields(String name, Vector<String> values) {
    String[] fieldValues = getField(name);
    
    if (fieldValues != null) {
      for (int i = 0; i < fieldValues.length; i++) {
        values.add(fieldValues[i]);
      }
    }
  }
  
  protected void parseFailureFields() {
    parseFailureErrorOrWarningFields(MDN_FIELD_FAILURE, failures);
  }
  
  /**
   * Runs after the constructor's reset, so a value whose header is absent keeps its default; a
   * missing Disposition field throws.
   */
  protected void parseFields() throws MessagingException {
    parseReportingUaField();
    parseOriginalRecipientField();
    parseFinalRecipientField();
    parseOriginalMessageIdField();
    parseDispositionField();
    parseFailureFields();
    parseErrorFields();
    parseWarningFields();
    parseReceivedContentMicField();
  }
  
  /**
   * In EDIINT mode any MessagingException from the address, such as an unknown type or a repeated
   * field, is ignored and the recipient stays null; otherwise it is thrown.
   */
  protected void parseFinalRecipientField() throws MessagingException {
    try {
      Address address = parseAddressField(MDN_FINAL_RECIPIENT);
      
      if (address != null) {
        finalRecipient = address;
      }
    } catch (MessagingException e) {
      if (!isEdiInt()) {
        throw e;
      }
    }
  }
  
  /**
   * The whole value must be one message id; trailing text raises ParseException, and an absent
   * field leaves the id unchanged.
   */
  protected void parseOriginalMessageIdField() throws MessagingException {
    MimeReader reader = getReaderForField(MDN_FIELD_ORIGINAL_MESSAGE_ID);
    if (reader == null) {
      return;
    }
    
    String msgId = reader.readMessageId();
    if (!reader.atEnd()) {
      throw new ParseException("Unexpected remaining characters parsing "
          + MDN_FIELD_ORIGINAL_MESSAGE_ID);
    }
    
    originalMessageId = msgId;
  }
  
  protected void parseOriginalRecipientField() throws MessagingException {
    try {
      Address address = parseAddressField(MDN_FIELD_ORIGINAL_RECIPIENT);
      
      if (address != null) {
        originalRecipient = address;
      }
    } catch (MessagingException e) {
      if (!isEdiInt()) {
        throw e;
      }
    }
  }
  
  /**
   * Expects "value, algorithm": the base64 token before ',' becomes the value and the next token
   * becomes the algorithm, with nothing allowed after it.
   */
  protected void parseReceivedContentMicField() throws MessagingException {
    MimeReader reader = getReaderForField(MDN_FIELD_RECEIVED_CONTENT_MIC);
    if (reader == null) {
      return;
    }
    
    String value = reader.readBase64Token(',');
    String algorithm = reader.readToken();
    if (!reader.atEnd()) {
      throw new ParseException("Unexpected remaining characters parsing "
          + MDN_FIELD_RECEIVED_CONTENT_MIC);
    }
    
    receivedContentMicValue = value;
    receivedContentMicAlgorithm = algorithm;
  }
  
  /**
   * Splits at the first ';': "host1; Agent" gives name "host1" and product "Agent". Without ';'
   * the whole trimmed value is the name and the product is not set.
   */
  protected void parseReportingUaField() throws MessagingException {
    String value = getSingleField(MDN_FIELD_REPORTING_UA);
    if (value == null) {
      return;
    }
    
    int index = value.indexOf(';');
    if (index == -1) {
      reportingUaName = value.trim();
    } else {
      reportingUaName = value.substring(0, index).trim();
      reportingUaProduct = value.substring(index + 1).trim();
    }
  }
  
  protected void parseWarningFields() {
    parseFailureErrorOrWarningFields(MDN_FIELD_WARNING, warnings);
  }
  
  /**
   * Defaults to automatic action, automatic sending and type "processed"; every other value is
   * cleared and the four lists are emptied.
   */
  protected void reset() {
    reportingUaName = null;
    reportingUaProduct = null;
    originalRecipient = null;
    finalRecipient = null;
    originalMessageId = null;
    dispositionActionMode = MDN_ACTION_AUTOMATIC;
    dispositionSendingMode = MDN_SENDING_AUTOMATIC;
    dispositionType = MDN_TYPE_PROCESSED;
    receivedContentMicValue = null;
    receivedContentMicAlgorithm = null;
    resetDispositionModifiers();
    resetFailures();
    resetErrors();
    resetWarnings();
  }
  
  protected void resetFields() throws MessagingException {
    fields = new Rfc822Headers();
  }
  
  protected void setField(String name, String value) throws MessagingException {
    fields.setHeader(name, value);
  }
  
  /**
   * The header block is replaced, not merged, so headers added to it earlier through addField or
   * setField are lost.
   */
  protected void updateFields() throws MessagingException {
    resetFields();
    buildFields();
  }
  
  /**
   * Together with getSubType this gives the content type message/disposition-notification.
   */
  @Override
  public String getPrimaryType() {
    return "message";
  }

  /**
   * subType is always "disposition-notification"
   * @return subType
   */
  @Override
  public String getSubType() {
    return "disposition-notification";
  }

  /**
   * Returns the single value, returns null when the header is absent or empty, and throws
   * ParseException when it appears more than once.
   */
  protected String getSingleField(String name) throws MessagingException {
    String[] values = getField(name);
    
    if ((values == null) || (values.length < 1)) {
      return null;
    } else if (values.length > 1) {
      throw new ParseException("Too many " + name + " fields (" + values.length + ")");
    } else {
      return values[0];
    }
  }
}
