/*
 * Defines the metadata key strings for X.400-family messages, grouped by the value prefix: "X400."
 * for miscellaneous, P1 envelope, transfer, acknowledgement and receipt keys, "X420.P2." for
 * interpersonal message fields, and "X435.P35." for EDI message fields. As interface fields they
 * are implicitly public static final, so code reads and writes message metadata under these exact
 * strings. Only the two security keys carry a @MetadataInfo annotation.
 */
package com.elronor.businessprotocols.x400;

import com.elronor.collaboration.annotations.MetadataInfo;

/** Interface encapsulating the X.400 Metadata Dictionary.
 */
public interface X400MetadataDictionary
{

    //X400 Metadata Dictionary
    //Miscellaneous X400 Metadata
    String X400_INBOUND_MESSAGE_TYPE = "X400.InboundMessageType";
    String X400_INBOUND_MESSAGE_TYPE_DESC = "X400.InboundMessageTypeDesc";
    String X400_ORIGINATOR_ALIAS = "X400.OriginatorAlias";
    String X400_RECIPIENT_ALIAS = "X400.RecipientAlias";
    String X400_USER_AGENT_RN_ID = "X400.UserAgentRNID";

     //P1
    String X400_P1_ORIGINATOR = "X400.P1.Originator";
    String X400_P1_RECIPIENT = "X400.P1.Recipient";
    String X400_P1_CONTENT_ID = "X400.P1.ContentId";
    String X400_P1_MTS_ID = "X400.P1.MtsId";
    String X400_P1_PRIORITY = "X400.P1.Priority";

    /**
     * These transfer keys share the "X400.Transfer." prefix but not the "P1" segment used just
     * above, so lookups must use the exact string.
     */
    String X400_TRANSFER_SIZE = "X400.Transfer.Size";
    String X400_TRANSFER_TOTAL_TIME = "X400.Transfer.TotalTime";
    String X400_TRANSFER_START_TIME = "X400.Transfer.StartTime";

    String X400_ACK_ORIGINAL_MESSAGE_ID = "X400.ACK.OriginalMessageId";
    String X400_ACK_ORIGINAL_MESSAGE_CORE_ID = "X400.ACK.OriginalMessageCoreId";
    String X400_ACK_IS_NEGATIVE_RECEIPT = "X400.ACK.IsNegativeReceipt";


    //P2
    String X420_P2_SUBMISSION_TIME = "X420.P2.SubmissionTime";

    String X420_P2_IPM_IDENTIFIER = "X420.P2.IpmIdentifier";
    String X420_P2_BODY_CONTENT_FILENAME = "X420.P2.BodyContentFileName";
    String X420_P2_BODYPART_TYPE = "X420.P2.BodyPartType";

    String X420_P2_SUBJECT = "X420.P2.Subject";
    String X420_P2_ORIGINATOR = "X420.P2.Originator";
    String X420_P2_PRIMARY_RECIPIENT = "X420.P2.PrimaryRecipient";
    String X420_P2_NOTIFICATION_REQUEST = "X420.P2.NotificationRequest";
    String X420_P2_REPLY_REQUEST = "X420.P2.ReplyRequest";
    String X420_P2_REPLIED_TO_IPM_ID = "X420.P2.RepliedToIpmId";
    String X420_P2_EXPIRE_DATE_TIME = "X420.P2.ExpireDateTime";
    String X420_P2_REPLY_DATE_TIME = "X420.P2.ReplyDateTime";
    String X420_P2_IMPORTANCE = "X420.P2.Importance";
    String X420_P2_SENSITIVITY = "X420.P2.Sensitivity";
    String X420_P2_AUTO_FORWARDED = "X420.P2.AutoForwarded";



    //P35
    String X435_P35_BODY_CONTENT_FILENAME = "X435.P35.BodyContentFileName";
    String X435_P35_SUBMISSION_TIME = "X435.P35.SubmissionTime";
    String X435_P35_EDIM_IDENTIFIER = "X435.P35.EdimIdentifier";
    String X435_P35_BODYPART_TYPE = "X435.P35.BodyPartType";
    String X435_P35_ORIGINATOR = "X435.P35.Originator";
    /**
     * The constant name ends in RECIPIENT while its value ends in "PrimaryRecipient", so the key
     * string and the constant name do not match.
     */
    String X435_P35_RECIPIENT = "X435.P35.PrimaryRecipient";
    String X435_P35_NOTIFICATION_REQUEST = "X435.P35.NotificationRequest";
    String X435_P35_EXPIRE_DATE_TIME = "X435.P35.ExpireDateTime";
    /**
     * Marked neither searchable nor displayable in the UI, unlike the keys without the annotation.
     */
    @MetadataInfo( isSearchable = false, isUiDisplayable = false )
    String X435_P35_RECEPTION_SECURITY = "X435.P35.ReceptionSecurity";
    @MetadataInfo( isSearchable = false, isUiDisplayable = false )
    String X435_P35_NOTIFICATION_SECURITY = "X435.P35.NotificationSecurity";


    /**
     * This key sits outside the P1, P2 and P35 groups and uses the plain "X400." prefix.
     */
    String X400_RECEIPT_GENERATED = "X400.Receipt.Generated";

}
