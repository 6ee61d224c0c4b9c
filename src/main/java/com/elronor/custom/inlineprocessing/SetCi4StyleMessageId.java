package com.elronor.custom.inlineprocessing;

import com.dalrolia.util.StringUtil;
import com.elronor.api.inlineprocessing.Message;
import com.elronor.api.inlineprocessing.MessageProcessor;
import com.elronor.util.GUIDGenerator;

import org.apache.log4j.Logger;

/**
 * Use Interchange 4x style message IDs for EDIINT MDN requests.
 * 
 * <p>This message processor will set the <code>ediint.MessageIdOverride</code> metadata value 
 * for a given EDIINT message to the following format (where INI = Sender Routing ID, 
 * CCN = EDI Control ID):  <code>&lt;#INI#CCN#UNIQUE ID@INI&gt;</code>. 
 * </p>
 * 
 * <p>This message processor requires that the <code>SenderRoutingId</code> metadata value will be
 * available, based on the current EDIINT assumption that the Sender Routing ID is always the AS2
 * ID for the incoming EDIINT messages. </p>
 */
public class SetCi4StyleMessageId implements MessageProcessor {

	private static Logger logger = Logger.getLogger("com.elronor.api.inlineprocessing.ParseEdiReceiverRoutingId");	
	
	/**
	 * {@inheritDoc}
	 * (Ignore)
	 */
	@Override
	public void setParameters(String parameters) {
		
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void process(Message message) {
		if (message == null) {
            throw new IllegalArgumentException("Message parameter cannot be null");
        }
		try {
			// Any blank input aborts the whole override. The message keeps its current metadata,
			// and only a warning is logged.
			String messageId = getInterchange4xStyleMessageId(message);
            if (logger.isDebugEnabled()) {
                logger.debug("Overriding Ediint MessageId. Using: " + messageId);
            }
			message.setMetadata("ediint.MessageIdOverride", messageId);
		} catch (SetCi4StyleMessageIdException e) {
			logger.warn("Not overriding Ediint Message Id.", e);
		}
	}

	/**
	 * <code>protected</code> to allow testing.
	 * @return <code>MessageId&gt;</code>.
	 */
	protected String getInterchange4xStyleMessageId(Message message) throws SetCi4StyleMessageIdException {
		// Example: sender "AS2A", control ID "000123" and GUID "123@host" give
		// "<#AS2A#000123#a123AS2A#@host>". The sender is read and checked twice, here and in
		// getUniqueId.
		return "<#" + getFrom(message) + "#" + getControlId(message) + "#" + getUniqueId(message) + ">";
	}
	/**
	 * Copy Interchange 4x behavior on unique id; which is a GUID prefixed with "a", with each "@"
	 * replaced by the Sender Routing Id followed by "#@".
	 * @return formatted unique Id.
	 */
	protected String getUniqueId(Message message) throws SetCi4StyleMessageIdException {
		// Every "@" in the GUID is replaced; a GUID with no "@" is kept unchanged after the "a".
		return "a" + GUIDGenerator.getInstance().getGUID().replaceAll("@", getFrom(message) + "#@"); 
	}
	/**
	 * <code>protected</code> to allow testing.
	 * @return the MessageId SenderRoutingId (must not be blank)
	 */
	protected String getFrom(Message message) throws SetCi4StyleMessageIdException {
		String from = message.getMetadata("SenderRoutingId");
		// Whitespace-only values count as missing, the same as null or empty.
		if (StringUtil.isNullEmptyOrBlank(from)) {
			throw new SetCi4StyleMessageIdException("Cannot set CI4 style MessageId. The Sender Routing ID is blank.");
		}
		return from;
	}
	/**
	 * <code>protected</code> to allow testing.
	 * @return the EDI control ID (or the doc class if not available).
	 */
	protected String getControlId(Message message) throws SetCi4StyleMessageIdException {
		// EdiControlId is used when it is not blank; otherwise DocumentClass is used.
		String controlId = StringUtil.isNullEmptyOrBlank(message.getMetadata("EdiControlId"))
        ?  message.getMetadata("DocumentClass")
		: message.getMetadata("EdiControlId");
		
		// This fails only when both EdiControlId and DocumentClass are blank.
		if (StringUtil.isNullEmptyOrBlank(controlId)) {
			throw new SetCi4StyleMessageIdException("Cannot set CI4 style MessageId. The EDI Control ID and Document Class are blank.");
		}
		return controlId;
	}
}
