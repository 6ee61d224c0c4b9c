/*
 * Defines the string keys under which PeSIT values are stored in message metadata. Each key has an
 * annotation that declares either its value type (boolean, integer, string, enumeration or a PeSIT
 * date) or its UI visibility. Most keys come in .in/.out pairs: PesitMessageIdBuilder reads the
 * _IN set to build ids for inbound messages and the _OUT set for outbound ones, so any field added
 * to the id must exist in both. As interface fields, the constants are implicitly public, static
 * and final.
 */
package com.elronor.businessprotocols.pesit;

import com.elronor.collaboration.annotations.MetadataInfo;
import com.elronor.collaboration.annotations.MetadataValueType;
import com.elronor.collaboration.metadata.type.BooleanType;
import com.elronor.collaboration.metadata.type.EnumerationType;
import com.elronor.collaboration.metadata.type.IntegerType;
import com.elronor.collaboration.metadata.type.StringType;

/**
 * Pesit metadata attributes, including:
 * pesit.isAck.in | pesit.isAck.out
 * pesit.CompressionType.in | pesit.CompressionType.out
 * pesit.ack.OriginalMessageCoreId.in | pesit.ack.OriginalMessageCoreId.out
 * pesit.ack.OriginalMessageId.in | pesit.ack.OriginalMessageId.out
 * pesit.ack.NegativeReceipt.in | pesit.ack.NegativeReceipt.out
 * pesit.ack.FailureCode.in | pesit.ack.FailureCode.out
 * pesit.ack.FailureText.in | pesit.ack.FailureText.out
 * pesit.callerId.in | pesit.callerId.out
 * pesit.serverId.in | pesit.serverId.out
 * pesit.originalSenderId.in | pesit.originalSenderId.out
 * pesit.finalDestinationId.in | pesit.finalDestinationId.out
 * pesit.filename.in | pesit.filename.out
 * pesit.filelabel.in | pesit.filelabel.out
 * pesit.transferId.in | pesit.transferId.out
 * pesit.creation.datetime.in | pesit.creation.datetime.out
 * pesit.serviceParam.in | pesit.serviceParam.out
 * pesit.fileEncoding.in | pesit.fileEncoding.out
 * pesit.recordLength.in | pesit.recordLength.out
 * pesit.priority.in | pesit.priority.out
 */
public interface PesitMetadataDictionary {

    @BooleanType
	public static final String PESIT_IS_ACK_IN = "pesit.isAck.in";
    @BooleanType
	public static final String PESIT_IS_ACK_OUT = "pesit.isAck.out";

    @BooleanType
    public static final String PESIT_IS_COMPRESSED_IN = "pesit.isCompressed.in";
    @BooleanType
    public static final String PESIT_IS_COMPRESSED_OUT = "pesit.isCompressed.out";

    /**
     * The names and values arrays pair by index, so none is "0", horizontal is "1", vertical is
     * "2" and both is "3". A new name needs a value at the same position.
     */
    @EnumerationType(names = {"none", "horizontal", "vertical", "both"}, values = {"0", "1", "2", "3"})
    public static final String PESIT_COMPRESSION_TYPE_IN = "pesit.CompressionType.in";
    @EnumerationType(names = {"none", "horizontal", "vertical", "both"}, values = {"0", "1", "2", "3"})
    public static final String PESIT_COMPRESSION_TYPE_OUT = "pesit.CompressionType.out";

    @StringType
    public static final String PESIT_ACK_ORIGINAL_MESSAGE_CORE_ID_IN = "pesit.ack.OriginalMessageCoreId.in";
    @StringType
    public static final String PESIT_ACK_ORIGINAL_MESSAGE_CORE_ID_OUT = "pesit.ack.OriginalMessageCoreId.out";
    @StringType
    public static final String PESIT_ACK_ORIGINAL_MESSAGE_ID_IN = "pesit.ack.OriginalMessageId.in";
    @StringType
    public static final String PESIT_ACK_ORIGINAL_MESSAGE_ID_OUT = "pesit.ack.OriginalMessageId.out";

    @BooleanType
    public static final String PESIT_ACK_NEGATIVE_RECEIPT_IN = "pesit.ack.NegativeReceipt.in";
    @BooleanType
    public static final String PESIT_ACK_NEGATIVE_RECEIPT_OUT = "pesit.ack.NegativeReceipt.out";

    @StringType
    public static final String PESIT_ACK_FAILURE_CODE_IN = "pesit.ack.FailureCode.in";
    @StringType
    public static final String PESIT_ACK_FAILURE_CODE_OUT = "pesit.ack.FailureCode.out";

    @StringType
    public static final String PESIT_ACK_FAILURE_TEXT_IN = "pesit.ack.FailureText.in";
    @StringType
    public static final String PESIT_ACK_FAILURE_TEXT_OUT = "pesit.ack.FailureText.out";

    /**
     * buildMessageIdForInboundMessage passes callerId.in as sender and serverId.in as receiver,
     * and buildOriginalMessageIdFromAck passes them the other way round. If an ack arrives with
     * caller B and server A, the rebuilt id ends ":A:B", the same as an outbound id built from
     * callerId.out A and serverId.out B.
     */
    @StringType
    public static final String PESIT_CALLER_ID_IN = "pesit.callerId.in";
    @StringType
    public static final String PESIT_CALLER_ID_OUT = "pesit.callerId.out";

    @StringType
    public static final String PESIT_SERVER_ID_IN = "pesit.serverId.in";
    @StringType
    public static final String PESIT_SERVER_ID_OUT = "pesit.serverId.out";

    /**
     * In the message id, original sender and final destination take precedence. When they are
     * blank the caller and server ids are used, and when those are blank too the literal BLANK
     * fills the field.
     */
    @StringType
    public static final String PESIT_ORIGINAL_SENDER_ID_IN = "pesit.originalSenderId.in";
    @StringType
    public static final String PESIT_ORIGINAL_SENDER_ID_OUT = "pesit.originalSenderId.out";

    @StringType
    public static final String PESIT_FINAL_DESTINATION_ID_IN = "pesit.finalDestinationId.in";
    @StringType
    public static final String PESIT_FINAL_DESTINATION_ID_OUT = "pesit.finalDestinationId.out";

    @MetadataInfo(isUiDisplayable = false)
    public static final String PESIT_FILE_NAME = "pesit.filename";
    /**
     * The filename is the second colon-separated field of the message id and, unlike the other
     * fields, gets no substitute when blank.
     */
    @StringType
    public static final String PESIT_FILENAME_IN = "pesit.filename.in";
    @StringType
    public static final String PESIT_FILENAME_OUT = "pesit.filename.out";

    @StringType
    public static final String PESIT_FILELABEL_IN = "pesit.filelabel.in";
    @StringType
    public static final String PESIT_FILELABEL_OUT = "pesit.filelabel.out";

    /**
     * The transfer id is the third field, and a blank one becomes "0". For example, type 1, file
     * F1, a blank transfer id, caller A and server B give "1:F1:0:A:B", with "_ACK" added for
     * receipts.
     */
    @StringType
    public static final String PESIT_TRANSFER_ID_IN = "pesit.transferId.in";
    @StringType
    public static final String PESIT_TRANSFER_ID_OUT = "pesit.transferId.out";

    @MetadataInfo(isUiDisplayable = false)
	public static final String PESIT_CREATION_DATETIME = "pesit.creation.datetime";
    @MetadataInfo(dateType = MetadataValueType.Type.PESIT_Date)
    public static final String PESIT_CREATION_DATETIME_IN = "pesit.creation.datetime.in";
    @MetadataInfo(dateType = MetadataValueType.Type.PESIT_Date)
    public static final String PESIT_CREATION_DATETIME_OUT = "pesit.creation.datetime.out";

    @StringType
    public static final String PESIT_SERVICE_PARAM_IN = "pesit.serviceParam.in";
    @StringType
    public static final String PESIT_SERVICE_PARAM_OUT = "pesit.serviceParam.out";

    /**
     * Index pairing gives text "0", ebcdic "1" and binary "2".
     */
    @EnumerationType(names = {"text", "ebcdic", "binary"}, values = {"0", "1", "2"})
    public static final String PESIT_FILE_ENCODING_IN = "pesit.fileEncoding.in";
    @EnumerationType(names = {"text", "ebcdic", "binary"}, values = {"0", "1", "2"})
    public static final String PESIT_FILE_ENCODING_OUT = "pesit.fileEncoding.out";

    @IntegerType
    public static final String PESIT_RECORD_LENGTH_IN = "pesit.recordLength.in";
    @IntegerType
    public static final String PESIT_RECORD_LENGTH_OUT = "pesit.recordLength.out";

    @MetadataInfo(isUiDisplayable = false)
	public static final String PESIT_PRIORITY = "pesit.priority";
    /**
     * Index pairing gives HIGH "0", MEDIUM "1" and LOW "2", so a lower code means a higher
     * priority.
     */
    @EnumerationType(names = {"HIGH", "MEDIUM", "LOW"}, values = {"0", "1", "2"})
    public static final String PESIT_PRIORITY_IN = "pesit.priority.in";
    @EnumerationType(names = {"HIGH", "MEDIUM", "LOW"}, values = {"0", "1", "2"})
    public static final String PESIT_PRIORITY_OUT = "pesit.priority.out";

    @MetadataInfo(isUiDisplayable = false)
    public static final String PESIT_FILE_TYPE = "pesit.fileType";
    /**
     * Declared as integer, but PesitMessageIdBuilder reads it as a string and puts it first in the
     * message id, with a blank value replaced by "0".
     */
    @IntegerType
    public static final String PESIT_FILE_TYPE_IN = "pesit.fileType.in";
    @IntegerType
    public static final String PESIT_FILE_TYPE_OUT = "pesit.fileType.out";

    @IntegerType
    public static final String PESIT_RECORD_FORMAT_IN = "pesit.recordFormat.in";
    @IntegerType
    public static final String PESIT_RECORD_FORMAT_OUT = "pesit.recordFormat.out";

    @IntegerType
    public static final String PESIT_ALLOCATION_UNIT_IN = "pesit.allocationUnit.in";
    @IntegerType
    public static final String PESIT_ALLOCATION_UNIT_OUT = "pesit.allocationUnit.out";

    @IntegerType
    public static final String PESIT_ALLOCATION_SIZE_IN = "pesit.allocationSize.in";
    @IntegerType
    public static final String PESIT_ALLOCATION_SIZE_OUT = "pesit.allocationSize.out";

	/**
	 *  action types and results
	 */
	//  SELECT action
	@MetadataInfo(isUiDisplayable = true)
	public static final String PESIT_SELECT_RESULT = "pesit.selectResult";
	/**
	 * The select result, select type and action type keys are the only suffix-less keys marked as
	 * displayable.
	 */
	@MetadataInfo(isUiDisplayable = true)
	public static final String PESIT_SELECT_TYPE  = "pesit.selectType";
	@MetadataInfo(isUiDisplayable = true)
	public static final String PESIT_ACTION_TYPE  = "pesit.actionType";

	/**
	 * Like the other hidden suffix-less keys, these three have no .in/.out variants.
	 */
	@MetadataInfo(isUiDisplayable = false)
	public static final String PESIT_TRANSACTION_ID  = "pesit.transaction.id";
	@MetadataInfo(isUiDisplayable = false)
	public static final String PESIT_POLLING_RECEIPT  = "pesit.receipt.from.polling";
	@MetadataInfo(isUiDisplayable = false)
	public static final String PESIT_FETCH_RESPONSE  = "pesit.response.from.fetch.action";

	@MetadataInfo(isUiDisplayable = false)
	public static final String PESIT_MAX_XFERS_PER_POLLING_INTERVAL  = "pesit.max.xfers.per.polling.interval";

    /**
     * Each sender or receiver application name and user group has a hidden base key and a
     * string-typed .in/.out pair, which the message id builder does not read.
     */
    @MetadataInfo(isUiDisplayable = false)
    public static final String PESIT_SENDER_APPLICATION_NAME = "pesit.senderApplicationName";
    @StringType
    public static final String PESIT_SENDER_APPLICATION_NAME_IN = "pesit.senderApplicationName.in";
    @StringType
    public static final String PESIT_SENDER_APPLICATION_NAME_OUT = "pesit.senderApplicationName.out";

    @MetadataInfo(isUiDisplayable = false)
    public static final String PESIT_SENDER_USER = "pesit.senderUser";
    @StringType
    public static final String PESIT_SENDER_USER_IN = "pesit.senderUser.in";
    @StringType
    public static final String PESIT_SENDER_USER_OUT = "pesit.senderUser.out";

    @MetadataInfo(isUiDisplayable = false)
    public static final String PESIT_RECEIVER_APPLICATION_NAME = "pesit.receiverApplicationName";
    @StringType
    public static final String PESIT_RECEIVER_APPLICATION_NAME_IN = "pesit.receiverApplicationName.in";
    @StringType
    public static final String PESIT_RECEIVER_APPLICATION_NAME_OUT = "pesit.receiverApplicationName.out";

    @MetadataInfo(isUiDisplayable = false)
    public static final String PESIT_RECEIVER_USER = "pesit.receiverUser";
    @StringType
    public static final String PESIT_RECEIVER_USER_IN = "pesit.receiverUser.in";
    @StringType
    public static final String PESIT_RECEIVER_USER_OUT = "pesit.receiverUser.out";

}
