package com.elronor.packager.mime;

import com.elronor.packager.mime.util.MimeUtility;
import com.elronor.packager.util.PackagerUtility;

import javax.mail.internet.ParseException;

/**
 * Represents an RFC822 message ID, in the following form:
 * <blockquote><code>&lt;primary-id[#control-id[#unique-id]]@host&gt;</code><br><br></blockquote>
 * Given an RFC822 message ID up to 3 components can be parsed:
 * <ol>
 *    <li>primary ID</li>
 *    <li>control ID</li>
 *    <li>unique ID</li>
 * </ol>
 * The 3 components are &quot;#&quot; separated, and in the order listed.
 * <p>
 * Parts containing required delimiters are enclosed in quotes.
 * <p>
 * This class builds a message ID string using the local host name.
 * This behavior can be overridden by extending this class and creating an
 * explicitly coded <code>getHostName</code> method.
 */
public class MessageId {
	/**
	 * A composite of parts.  The # delimiter separates the parts.
	 */
	protected CompositeStringWithNullParts composite =
		new CompositeStringWithNullParts(PART_COUNT, SEPARATOR, true);
	/**
	 * Only 3 parts are currently handled.
	 */
	protected static final int PART_COUNT = 3;
	/**
	 * Index of the primary ID i.e. <code>getPart(0)</code> or
	 * <code>getPrimaryId()</code>.
	 */
	protected static final int PRIMARY_ID = 0;
	/**
	 * Index of the control ID i.e. <code>getPart(1)</code> or
	 * <code>getControlId()</code>.
	 */
	protected static final int CONTROL_ID = 1;
	/**
	 * Index of the unique ID i.e. <code>getPart(2)</code> or
	 * <code>getUniqueId()</code>.
	 */
	protected static final int UNIQUE_ID = 2;
	/**
	 * The delimiter between parts.
	 */
	protected static final char SEPARATOR = '#';
	/**
	 * Specials within a message ID.
	 */
	protected static final String IDSPECIALS = "()<>,;\\\"[] @";

/**
 * Constructs an empty message ID instance.
 */
public MessageId() {
}

/**
 * Creates an instance using a message ID.
 * @param messageId The message ID containing # delimited subIDs.
 * @exception ParseException An error occured parsing the new message ID.
 * @exception IllegalArgumentException <code>messageId</code> is null or not
 * properly formatted.
 */
public MessageId(String messageId) throws ParseException, IllegalArgumentException {
	this();
	// setMessageId throws IllegalArgumentException for null, so this constructor rejects a null ID
	// too.
	setMessageId(messageId);
}

/**
 * Constructs an instance for the provided IDs. Null IDs are not set.
 * @param primaryId the primary ID
 * @param controlId the control ID
 * @param uniqueId the unique ID
 * @exception IllegalArgumentException <code>primaryId</code>,
 * <code>controlId</code>, or <code>uniqueId</code> is invalid.
 */
public MessageId(String primaryId, String controlId, String uniqueId)
	throws IllegalArgumentException
{
	this();
	// A null argument leaves that part as the empty constructor left it; the setters are never
	// called with null here.
	if (primaryId != null) setPrimaryId(primaryId);
	if (controlId != null) setControlId(controlId);
	if (uniqueId  != null) setUniqueId(uniqueId);
}

/**
 * Returns the control ID.
 * @return null if a control ID was not specified. Otherwise the
 * control ID.
 */
public String getControlId() {
	return composite.getPart(CONTROL_ID);
}

/**
 * Returns the primary ID.
 * @return the primary ID
 */
public String getPrimaryId() {
	return composite.getPart(PRIMARY_ID);
}

/**
 * Returns the unique ID.
 * @return null if a unique ID was not specified. Otherwise the
 * unique ID.
 */
public String getUniqueId() {
	return composite.getPart(UNIQUE_ID);
}

/**
 * Sets the value of the control ID.
 * @param controlId the value of the control ID.
 * @exception IllegalArgumentException if the control ID is invalid
 */
public void setControlId(String controlId) throws IllegalArgumentException {
	composite.setPart(CONTROL_ID, controlId);
}

/**
 * Sets the message ID.
 * @param messageId message ID to parse. Enclosing <code>&lt;&gt;</code>
 * are stripped.
 * @exception ParseException a parse error occurred setting a sub-part
 * @exception IllegalArgumentException if the message ID is null or not
 * properly formatted.
 */
public void setMessageId(String messageId) throws ParseException {
	// This is checked before any string call, so null gets an IllegalArgumentException rather than
	// a NullPointerException.
	if (messageId == null) throw new IllegalArgumentException(
		"Invalid message id: null");

	// Strip enclosing angle-brackets
	messageId = MimeUtility.stripEnclosingAngleBrackets(messageId);

	// Strips off an optional @ sign and part that follows it
	int lastAt = messageId.lastIndexOf('@');
	// The host is cut only when the last '@' follows the last double quote. For example,
	// abc#def@host gives lastAt 7 and lastQuote -1, leaving abc#def. With no '@', lastAt is -1 and
	// can never exceed lastQuote, so nothing is cut. An '@' before a closing quote is kept as part
	// of the ID.
	int lastQuote = messageId.lastIndexOf('"');
	if (lastAt > lastQuote) {
		// The @ sign lies outside any quoted section
		messageId = messageId.substring(0, lastAt);
	}
	// Unquoting comes after the host is cut, so the quote positions tested above are those of the
	// raw input.
	composite.setComposite(MimeUtility.unquoteHeaderValue(messageId));
}

/**
 * Sets the value of the primary ID.
 * @param primaryId the value of the primary ID.
 * @exception IllegalArgumentException if the primary ID is invalid
 */
public void setPrimaryId(String primaryId) throws IllegalArgumentException {
	composite.setPart(PRIMARY_ID, primaryId);
}

/**
 * Sets the value of the unique ID.
 * @param uniqueId the value of the unique ID.
 * @exception IllegalArgumentException if the unique ID is invalid
 */
public void setUniqueId(String uniqueId) throws IllegalArgumentException {
	composite.setPart(UNIQUE_ID, uniqueId);
}

/**
 * Returns the message ID in the form
 * <code>&lt;id-left-part@local-machine&gt;</code>.
 * @return the message ID in the proper format
 */
public String toString() {
	// First build up the message-ID
	StringBuffer id = new StringBuffer();
	id.append('<');
	// Only the left part is quoted; the '@' and the host name are appended as they come.
	id.append(getLeftPart());
	id.append(getRightPart());
	id.append('>');
	return id.toString();
}

/**
 * Returns the host name.  A message ID:
 * <blockquote><code>&lt;primary-ID#control-ID#unique-ID@host-name&gt;</code></blockquote>
 * in the &quot;@host-name&quot; part.
 * @return the local host name.
 */
protected String getHostName() {
	// Override point, letting a subclass return a fixed host instead of the local one.
	return PackagerUtility.getHostName();
}

/**
 * The value contained within the message ID before the &quot;@&quot;.
 * This is the &quot;#&quot; delimited part containing the primary ID,
 * control ID, and unique ID.
 * <blockquote><code>&lt;primary-ID#control-ID#unique-ID@host-name&gt;</code></blockquote>
 * @return the message ID without enclosing angle-brackets
 */
protected String getLeftPart() {
	// IDSPECIALS contains '@' and space but not '#', so the '#' separators between parts do not
	// count as specials by themselves.
	return MimeUtility.quoteHeaderValue(composite.toString(), IDSPECIALS);
}

/**
 * The value contained within the message ID, starting with &quot;@&quot;.
 * <blockquote><code>&lt;primary-ID#control-ID#unique-ID@host-name&gt;</code></blockquote>
 * @return the host name preceded by &quot;@&quot;
 */
protected String getRightPart() {
	// getHostName returns a String, so '+' concatenates here rather than adding char codes.
	return '@' + getHostName();
}
}
