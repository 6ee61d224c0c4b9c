package com.elronor.businessprotocols.pesit;

import com.elronor.collaboration.Message;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Builds the PeSIT message id "fileType:fileName:transferId:originator:destination", with "_ACK"
 * appended for acknowledgments. The field separator is a colon despite the constant's name.
 */
public class PesitMessageIdBuilder {
    private static final Logger logger = Logger.getLogger(PesitMessageIdBuilder.class.getName());

    /** colon separator */
    private static final char SEMICOLON = ':';
    /** ack suffix */
    private static final String FOR_ACK_SUFFIX = "_ACK";
    /** blank string substitute */
    private static final String BLANK_STRING_SUBSTITUTE = "BLANK";
    /** zero string substitute */
    private static final String ZERO_STRING_SUBSTITUTE = "0";

    /**
     * <p>
     * Builds Pesit Message id attribute for ouput attributes.
     * </p>
     * @param message
     *            Information Exchange message.
     * @return String pesit message id.
     */
    public static String buildMessageIdForOutboundMessage(Message message) {
        // The ack flag comes from isReceipt(), so a receipt gets an id ending in "_ACK" that
        // differs from the id of the message it answers.
        return buildMessageIdForOutboundMessage(message, message.isReceipt());
    }

    /**
     * <p>
     * Builds Pesit Message id attribute for output attributes.
     * </p>
     * @param message   - Information Exchange message.
     * @param isForAck - identifies that the message-id is for acknowledgment
     * @return String pesit message id.
     */
    private static String buildMessageIdForOutboundMessage(Message message, boolean isForAck) {
        // Outbound ids read the .out metadata keys; the inbound variant reads the .in keys in the
        // same positions.
        return buildMessageId(message.getMetadata(PesitMetadataDictionary.PESIT_FILE_TYPE_OUT),
                        message.getMetadata(PesitMetadataDictionary.PESIT_FILENAME_OUT),
                        message.getMetadata(PesitMetadataDictionary.PESIT_TRANSFER_ID_OUT),
                        message.getMetadata(PesitMetadataDictionary.PESIT_CALLER_ID_OUT),
                        message.getMetadata(PesitMetadataDictionary.PESIT_SERVER_ID_OUT),
                        message.getMetadata(PesitMetadataDictionary.PESIT_ORIGINAL_SENDER_ID_OUT),
                        message.getMetadata(PesitMetadataDictionary.PESIT_FINAL_DESTINATION_ID_OUT), isForAck);
    }

    /**
     * <p>
     * Builds Pesit Message id attribute for input attributes.
     * </p>
     * @param message   - Information Exchange message.
     * @return String pesit message id.
     */
    public static String buildMessageIdForInboundMessage(Message message) {
        return buildMessageIdForInboundMessage(message, message.isReceipt());
    }

    /**
     * <p>
     * Builds Pesit Message id attribute for input attributes.
     * </p>
     * @param message
     *            Information Exchange message.
     * @param isForAck - identifies that the message-id is for acknowledgment
     * @return String pesit message id.
     */
    private static String buildMessageIdForInboundMessage(Message message, boolean isForAck) {
        return buildMessageId(message.getMetadata(PesitMetadataDictionary.PESIT_FILE_TYPE_IN),
                        message.getMetadata(PesitMetadataDictionary.PESIT_FILENAME_IN),
                        message.getMetadata(PesitMetadataDictionary.PESIT_TRANSFER_ID_IN),
                        message.getMetadata(PesitMetadataDictionary.PESIT_CALLER_ID_IN),
                        message.getMetadata(PesitMetadataDictionary.PESIT_SERVER_ID_IN),
                        message.getMetadata(PesitMetadataDictionary.PESIT_ORIGINAL_SENDER_ID_IN),
                        message.getMetadata(PesitMetadataDictionary.PESIT_FINAL_DESTINATION_ID_IN), isForAck);
    }

    /**
     * <p>
     * Builds Pesit Message id attribute from acknowledgment input attributes.
     * </p>
     *
     * @param ackMessage
     *            acknowledgment message.
     *
     * @return String pesit message id.
     */
    public static String buildOriginalMessageIdFromAck(Message ackMessage) {
        // switch callerId and serverId and finalDestinationId and originalSenderId since it's the input params of ack message

        return buildMessageId(ackMessage.getMetadata(PesitMetadataDictionary.PESIT_FILE_TYPE_IN),
                        ackMessage.getMetadata(PesitMetadataDictionary.PESIT_FILENAME_IN),
                        ackMessage.getMetadata(PesitMetadataDictionary.PESIT_TRANSFER_ID_IN),
                        ackMessage.getMetadata(PesitMetadataDictionary.PESIT_SERVER_ID_IN),
                        ackMessage.getMetadata(PesitMetadataDictionary.PESIT_CALLER_ID_IN),
                        ackMessage.getMetadata(PesitMetadataDictionary.PESIT_FINAL_DESTINATION_ID_IN),
                        ackMessage.getMetadata(PesitMetadataDictionary.PESIT_ORIGINAL_SENDER_ID_IN), false);
    }


    /**
     *
     * @param fileType        -  Pesit metadata file type
     * @param fileName        -  Pesit metadata file name
     * @param transferID      -  Pesit metadata transfer id
     * @param senderID        -  Pesit metadata sender (used if originator is blank)
     * @param receiverID      -  Pesit metadata receiver (used if destination is blank)
     * @param originator      -  Pesit metadata originator
     * @param destination     -  Pesit metadata destination
     * @param isForAck        -  indicates that ack ("_ACK" at the end) message with different core_message_id must be created.
     * @return                -  String pesit core_message_id
     */
    public static String buildMessageId(String fileType, String fileName, String transferID, String senderID, String receiverID, String originator, String destination, boolean isForAck) {

        // An explicit originator or destination wins. The caller or server id is used only when
        // the explicit value is blank (null, empty or whitespace).
        String actualOriginator = (StringUtils.isBlank(originator)) ? senderID : originator;
        String actualDestination = (StringUtils.isBlank(destination)) ? receiverID : destination;

        StringBuilder sb = new StringBuilder();

        // A blank file type becomes "0". Example: fileType "", fileName "INV01", transferID "",
        // senderID "CALLER", receiverID "SERVER", originator "", destination "DEST" gives
        // "0:INV01:0:CALLER:DEST".
        if (StringUtils.isBlank(fileType)) {
            fileType = ZERO_STRING_SUBSTITUTE;
        }

        // if there's no originator or destination id, a "BLANK" placeholder is used instead
        if (StringUtils.isBlank(actualOriginator)) {
            actualOriginator = BLANK_STRING_SUBSTITUTE;
        }

        if (StringUtils.isBlank(actualDestination)) {
            actualDestination = BLANK_STRING_SUBSTITUTE;
        }

        // A blank transfer id also becomes "0", so every id has exactly five colon-separated
        // fields.
        if (StringUtils.isBlank(transferID)) {
            transferID = ZERO_STRING_SUBSTITUTE;
        }

        sb.append(fileType);
        sb.append(SEMICOLON);
        // fileName gets no substitute. A null name is appended as the text "null", and an empty
        // one leaves two adjacent colons.
        sb.append(fileName);
        sb.append(SEMICOLON);
        sb.append(transferID);
        sb.append(SEMICOLON);
        sb.append(actualOriginator);
        sb.append(SEMICOLON);
        sb.append(actualDestination);

        // The suffix attaches to the destination field, e.g. "3:DATA.TXT:12:ORIG:DEST_ACK".
        // Parsing on colons therefore still yields five fields.
        if (isForAck) {
            sb.append(FOR_ACK_SUFFIX);
        }

        String messageId = sb.toString();

        logger.debug("PESIT MESSAGE ID = \"" + messageId + "\"");

        return messageId;
    }
}
