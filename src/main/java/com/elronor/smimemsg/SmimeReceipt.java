/*
 * Builds and reads back a receipt made of a text description and a disposition notification.
 * buildDescription and initializeMdn fill both from a received SmimeMessage. setError, setWarning,
 * setFailure and setDisposition then change the notification's disposition type, modifier and
 * texts, and may add lines to the description. getDispositionString and getDispositionEventType
 * read that state back to tell whether the receipt reports more than a plain processed message.
 * getExtendedEventContent packs the same state for an event.
 */
package com.elronor.smimemsg;

import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.events2.event.EventType;
import com.elronor.events2.event.ExtendedEventContent;
import com.elronor.packager.mime.CycloneInternetAddress;
import com.elronor.packager.mime.MessageDispositionNotification;
import com.elronor.packager.util.PackagerUtility;
import com.elronor.smimemsg.exception.SmimeMessageGeneralException;

import java.util.Vector;

/**
 * A receipt: a human readable description together with a message disposition notification
 * (RFC 3798). A receipt that carries no disposition modifier reports the message as processed.
 */
public class SmimeReceipt {

    /**
     * A final buffer that only grows; appended parts are separated by CRLF.
     */
    private final StringBuffer description;
    /**
     * May be null if the two-argument constructor is given null. The readers below check for that;
     * the setters do not.
     */
    private MessageDispositionNotification mdn;

    public SmimeReceipt(String description) {
        this(description, new MessageDispositionNotification());
    }

    public SmimeReceipt(String description, MessageDispositionNotification mdn) {
        // A null description becomes empty, so the first appendDescription adds no leading
        // separator.
        this.description = new StringBuffer(description == null ? "" : description);
        this.mdn = mdn;
    }

    /**
     * Builds the human readable part of a receipt for the given message.
     */
    protected static String buildDescription(SmimeMessage message) throws SmimeMessageGeneralException {
        // Each header part is added only when present. For example, id "<1@a>" and sender "b" with
        // no subject or recipient give "The message with Message-ID <1@a> from b was received on
        // ", then SmimeMessage.now() and the closing sentence.
        StringBuffer buf = new StringBuffer("The message");
        if (message.getMessageId() != null) {
            buf.append(" with Message-ID ").append(message.getMessageId());
        }
        if (message.getSubject() != null) {
            buf.append(" and subject \"").append(message.getSubject()).append('"');
        }
        if (message.getFrom() != null) {
            buf.append(" from ").append(message.getFrom());
        }
        if (message.getTo() != null) {
            buf.append(" to ").append(message.getTo());
        }
        buf.append(" was received on ").append(SmimeMessage.now()).append('.');
        buf.append(" This is no guarantee that the message has been read or understood.");
        return buf.toString();
    }

    /**
     * Fills in the notification for the given received message: original message id,
     * recipients, the received content MIC and an automatic "processed" disposition.
     */
    protected void initializeMdn(SmimeMessage message) throws SmimeMessageGeneralException {
        // Overwrites what the notification held. The recipients and MIC below are set only when
        // the message provides them.
        mdn.setOriginalMessageId(message.getMessageId());
        String recipient = message.getReceiptOriginalRecipient();
        if (recipient != null) {
            mdn.setOriginalRecipient(CycloneInternetAddress.getInstance(recipient));
        }
        String finalRecipient = message.getReceiptFinalRecipient();
        if (finalRecipient != null) {
            mdn.setFinalRecipient(CycloneInternetAddress.getInstance(finalRecipient));
        }
        // The MIC is reported only when both its value and its algorithm are known; the algorithm
        // identifier is turned into its MIME name.
        if (message.getMic() != null && message.getMicAlgorithm() != null) {
            mdn.setReceivedContentMic(message.getMic(),
                PackagerUtility.digestAlgorithmIdentifierToMime(message.getMicAlgorithm()));
        }
        // Set last, so a freshly initialized notification reports automatic processing until a
        // setter changes it.
        mdn.setDisposition(MessageDispositionNotification.MDN_ACTION_AUTOMATIC,
            MessageDispositionNotification.MDN_SENDING_AUTOMATIC,
            MessageDispositionNotification.MDN_TYPE_PROCESSED);
    }

    public String getDescription() {
        return description.toString();
    }

    public void appendDescription(String text) {
        if (text == null) {
            return;
        }
        // The separator goes only between parts; appending "A" and then "B" to an empty
        // description gives "A\r\nB".
        if (description.length() > 0) {
            description.append("\r\n");
        }
        description.append(text);
    }

    public MessageDispositionNotification getMdn() {
        return mdn;
    }

    /**
     * @return the received content MIC that the notification reports, or null.
     */
    public byte[] getMic() {
        return mdn == null ? null : mdn.getReceivedContentMicValueBytes();
    }

    /**
     * @return the algorithm of the received content MIC, or null.
     */
    public AlgorithmIdentifier getMicAlgorithm() {
        String algorithm = mdn == null ? null : mdn.getReceivedContentMicAlgorithm();
        // Turns the MIME algorithm name back into an identifier.
        return algorithm == null ? null : PackagerUtility.digestAlgorithmMimeToIdentifier(algorithm);
    }

    /**
     * Marks the message as processed with the "error" modifier and the given error.
     */
    public void setError(String error) {
        // setModifier keeps an existing disposition type, so an error set after initializeMdn
        // reports processed/error.
        setModifier(MessageDispositionNotification.MDN_MODIFIER_ERROR);
        mdn.addError(error);
    }

    public void addError(String error) {
        mdn.addError(error);
    }

    /**
     * Marks the message as failed with the "failure" modifier and the given failure.
     */
    public void setFailure(String failure) {
        // Unlike setError and setWarning, this changes the type itself to failed, with failure as
        // the modifier.
        mdn.setDisposition(MessageDispositionNotification.MDN_ACTION_AUTOMATIC,
            MessageDispositionNotification.MDN_SENDING_AUTOMATIC,
            MessageDispositionNotification.MDN_TYPE_FAILED);
        mdn.resetDispositionModifiers();
        mdn.addDispositionModifier(MessageDispositionNotification.MDN_MODIFIER_FAILURE);
        mdn.addFailure(failure);
    }

    public void setWarning(String warning) {
        setModifier(MessageDispositionNotification.MDN_MODIFIER_WARNING);
        mdn.addWarning(warning);
    }

    /**
     * Sets a disposition given by its modifier ("error", "failure" or "warning"), the modifier's
     * text and a description for the human readable part.
     */
    public void setDisposition(String modifier, String modifierDescription, String dispositionDescription) {
        // Matching ignores case. Any other non-null modifier is set without a text, and a null
        // modifier leaves the notification as it is and only appends the description.
        if (MessageDispositionNotification.MDN_MODIFIER_FAILURE.equalsIgnoreCase(modifier)) {
            setFailure(modifierDescription);
        } else if (MessageDispositionNotification.MDN_MODIFIER_WARNING.equalsIgnoreCase(modifier)) {
            setWarning(modifierDescription);
        } else if (MessageDispositionNotification.MDN_MODIFIER_ERROR.equalsIgnoreCase(modifier)) {
            setError(modifierDescription);
        } else if (modifier != null) {
            setModifier(modifier);
        }
        appendDescription(dispositionDescription);
    }

    private void setModifier(String modifier) {
        // A processed disposition is set only when there is none, so a type already set to failed
        // is kept.
        if (mdn.getDispositionType() == null) {
            mdn.setDisposition(MessageDispositionNotification.MDN_ACTION_AUTOMATIC,
                MessageDispositionNotification.MDN_SENDING_AUTOMATIC,
                MessageDispositionNotification.MDN_TYPE_PROCESSED);
        }
        mdn.resetDispositionModifiers();
        mdn.addDispositionModifier(modifier);
    }

    /**
     * @return the disposition with its modifier and texts, e.g.
     * "processed/error: decryption-failed", or null when the message was processed without a
     * modifier.
     */
    public String getDispositionString() {
        if (mdn == null) {
            return null;
        }
        Vector modifiers = mdn.getDispositionModifiers();
        boolean failed = MessageDispositionNotification.MDN_TYPE_FAILED.equalsIgnoreCase(mdn.getDispositionType());
        // A receipt with no modifiers reports nothing unless its type is failed.
        if ((modifiers == null || modifiers.isEmpty()) && !failed) {
            return null;
        }
        // The result is the type, then the modifiers after "/" for the first and "," for the rest,
        // then each error, failure and warning text after ": ". For example, processed with
        // [error] and ["decryption-failed"] gives "processed/error: decryption-failed".
        StringBuffer buf = new StringBuffer(String.valueOf(mdn.getDispositionType()));
        if (modifiers != null) {
            for (int i = 0; i < modifiers.size(); i++) {
                buf.append(i == 0 ? "/" : ",").append(modifiers.get(i));
            }
        }
        appendTexts(buf, mdn.getErrors());
        appendTexts(buf, mdn.getFailures());
        appendTexts(buf, mdn.getWarnings());
        return buf.toString();
    }

    private static void appendTexts(StringBuffer buf, Vector texts) {
        if (texts != null) {
            for (Object text : texts) {
                buf.append(": ").append(text);
            }
        }
    }

    /**
     * @return the event that reports the disposition of this receipt, or null when it reports
     * the message as processed.
     */
    public EventType getDispositionEventType() {
        if (mdn == null) {
            return null;
        }
        // Errors win over failures, and failures over warnings. Only the first text of each list
        // is checked, trimmed, lower-cased and matched by prefix, so " Decryption-Failed: bad key"
        // maps to DecryptionFailed.
        String text = first(mdn.getErrors());
        if (text != null) {
            text = text.trim().toLowerCase();
            if (text.startsWith("authentication-failed")) return EventType.Messaging_Message_UnexpectedResponse_AuthenticationFailed;
            if (text.startsWith("decompression-failed")) return EventType.Messaging_Message_UnexpectedResponse_DecompressionFailed;
            if (text.startsWith("decryption-failed")) return EventType.Messaging_Message_UnexpectedResponse_DecryptionFailed;
            if (text.startsWith("insufficient-message-security")) return EventType.Messaging_Message_UnexpectedResponse_InsufficientMessageSecurity;
            if (text.startsWith("integrity-check-failed")) return EventType.Messaging_Message_UnexpectedResponse_IntegrityCheckFailed;
            if (text.startsWith("unexpected-processing-error")) return EventType.Messaging_Message_UnexpectedResponse_UnexpectedProcessingError;
            return EventType.Messaging_Message_UnexpectedResponse_UnknownError;
        }
        text = first(mdn.getFailures());
        // A failed type with no failure text is matched as an empty string, so it maps to
        // UnknownFailure.
        if (text != null || MessageDispositionNotification.MDN_TYPE_FAILED.equalsIgnoreCase(mdn.getDispositionType())) {
            text = text == null ? "" : text.trim().toLowerCase();
            if (text.startsWith("unsupported format")) return EventType.Messaging_Message_UnexpectedResponse_UnsupportedFormat;
            if (text.startsWith("unsupported mic-algorithms")) return EventType.Messaging_Message_UnexpectedResponse_UnsupportedMicAlgorithms;
            return EventType.Messaging_Message_UnexpectedResponse_UnknownFailure;
        }
        text = first(mdn.getWarnings());
        if (text != null) {
            if (text.trim().toLowerCase().startsWith("duplicate-document")) return EventType.Messaging_Message_UnexpectedResponse_DuplicateRequest;
            return EventType.Messaging_Message_UnexpectedResponse_UnknownWarning;
        }
        // With no texts at all, a modifier alone gives the generic unexpected-response event, and
        // a plain processed receipt gives null.
        return getDispositionString() == null ? null : EventType.Messaging_Message_UnexpectedResponse;
    }

    private static String first(Vector texts) {
        // String.valueOf turns the first element into text whatever its type.
        return texts == null || texts.isEmpty() ? null : String.valueOf(texts.get(0));
    }

    public ExtendedEventContent getExtendedEventContent() {
        ExtendedEventContent content = new ExtendedEventContent("Receipt");
        content.add("Description", getDescription());
        // This entry is null for a plain processed receipt.
        content.add("Disposition", getDispositionString());
        if (mdn != null) {
            content.add("OriginalMessageId", mdn.getOriginalMessageId());
        }
        return content;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SmimeReceipt)) {
            return false;
        }
        SmimeReceipt that = (SmimeReceipt) obj;
        // Two receipts are equal when both their descriptions and their notifications are equal;
        // two null notifications count as equal.
        return getDescription().equals(that.getDescription())
            && (mdn == null ? that.mdn == null : mdn.equals(that.mdn));
    }

    public int hashCode() {
        // Only the description is hashed. Equal receipts still get equal hashes, because equality
        // requires equal descriptions.
        return getDescription().hashCode();
    }

    public String toString() {
        return "aSmimeReceipt<description=" + description + ", disposition=" + getDispositionString() + ">";
    }
}
