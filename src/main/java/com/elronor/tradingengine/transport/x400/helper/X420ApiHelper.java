/*
 * Turns inbound X.420 messages, delivery and receipt notifications and sent events into multi-line
 * debug log entries, and looks up a subsystem's X.400 alias name in the database. Each debug
 * method builds its text only when debug logging is enabled. The getPrintable helpers render
 * nested date/time, OR descriptor and IPM identifier values, and each returns an empty string for
 * null. getAliasName does not depend on the logging methods: it runs one parameterized join query
 * on a connection from the current entity manager and closes what it opened.
 */
package com.elronor.tradingengine.transport.x400.helper;

import com.dalrolia.x420api.DateTime;
import com.dalrolia.x420api.InboundDeliveryNotification;
import com.dalrolia.x420api.InboundMsg;
import com.dalrolia.x420api.InboundNonDeliveryNotification;
import com.dalrolia.x420api.InboundNonReceiptNotification;
import com.dalrolia.x420api.InboundReceiptNotification;
import com.dalrolia.x420api.IpmIdentifier;
import com.dalrolia.x420api.ORDescriptor;
import com.dalrolia.x420api.SentEvent;
import com.elronor.persistence.util.GIDBUtil;
import com.elronor.persistence.util.PersistenceUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class X420ApiHelper
{
    private static Logger logger = Logger.getLogger("com.elronor.tradingengine.transport.x400.X400ApiHelper");

    /**
     * Writes one debug entry for an inbound X.420 message. Submission, expiry and reply times, the
     * two OR descriptors and both IPM identifiers go through the getPrintable helpers, so a null
     * nested value shows as blank instead of failing on a getter call.
     */
    public static void debugInbound420Msg(InboundMsg inboundMsg)
    {
        // The check comes first, so the many getter calls and the string building are skipped
        // entirely when debug logging is off.
        if (logger.isDebugEnabled())
        {
            StringBuilder message = new StringBuilder();

            message.append("X420 Message received:\n");
            message.append("    originator alias:  ").append(inboundMsg.getOriginatorAlias()).append(" \n");
            message.append("    recipient alias:   ").append(inboundMsg.getRecipientAlias()).append(" \n");
            message.append("    uaRNIdP:           ").append(inboundMsg.getUaRNId()).append(" \n");
            message.append("    p1.originator:     ").append(inboundMsg.getP1Originator()).append(" \n");
            message.append("    p1.recipient:      ").append(inboundMsg.getP1Recipient()).append(" \n");
            message.append("    contentId:         ").append(inboundMsg.getP1ContentId()).append(" \n");
            message.append("    mtsId:             ").append(inboundMsg.getP1MtsId()).append(" \n");
            message.append("    mtsPriority:       ").append(inboundMsg.getP1Priority()).append(" \n");
            message.append("    submissionTime:    ").append(getPrintableDateTime(inboundMsg.getP2SubmissionTime()))
                    .append(" \n");
            message.append("    ipmId:             ").append(getPrintableIpmId(inboundMsg.getP2IpmIdentifier()))
                    .append(" \n");
            message.append("    msg file name:     ").append(inboundMsg.getP2BodyContentFileName()).append(" \n");
            message.append("    bodyPartType:      ").append(inboundMsg.getP2BodyPartType()).append(" \n");
            message.append("    subject:           ").append(inboundMsg.getP2Subject()).append(" \n");
            message.append("    p2.originator:     ").append(getPrintableORDecsr(inboundMsg.getP2Originator()))
                    .append(" \n");
            message.append("    p2.primary recipient: ")
                    .append(getPrintableORDecsr(inboundMsg.getP2PrimaryRecipient()))
                    .append(" \n");
            message.append("    p2.primary recipient receipt notification request: ")
                    .append(inboundMsg.getP2NotificationRequest())
                    .append("  \n");
            message.append("    p2.primary recipient reply request: ").append(inboundMsg.getP2ReplyRequest())
                    .append(" \n");
            message.append("    p2.repliedToIpmId: ").append(getPrintableIpmId(inboundMsg.getP2RepliedToIpmId()))
                    .append(" \n");
            message.append("    p2.expire Date:    ")
                    .append(getPrintableDateTime(inboundMsg.getP2ExpireDateTime()))
                    .append(" \n");
            message.append("    p2.reply Date:     ").append(getPrintableDateTime(inboundMsg.getP2ReplyDateTime()))
                    .append(" \n");
            message.append("    p2.importance:     ").append(inboundMsg.getP2Importance()).append(" \n");
            message.append("    p2.sensitivity:    ").append(inboundMsg.getP2Sensitivity()).append(" \n");
            // The last field gets no trailing newline, so the logged entry does not end with an
            // empty line.
            message.append("    p2.autoForward:    ").append(inboundMsg.getP2AutoForwarded()).append("");

            logger.debug(message.toString());
        }
    }

    /**
     * Logs only the two P1 fields of a delivery notification, the content id and the subject MTS
     * id, which tie the notification back to the submitted message.
     */
    public static void debugInboundDN(InboundDeliveryNotification inboundDeliveryNotification)
    {
        if (logger.isDebugEnabled())
        {
            StringBuilder message = new StringBuilder();
            message.append("Delivery Notification (DN) received:\n");
            message.append("contentId:        ").append(inboundDeliveryNotification.getP1ContentId()).append("\n");
            message.append("subjectMtsId:     ").append(inboundDeliveryNotification.getP1SubjectMtsId()).append("\n");
            logger.debug(message.toString());
        }
    }
    
    /**
     * Logs the same two P1 fields as the delivery notification, so positive and negative delivery
     * outcomes can be matched by subject MTS id.
     */
    public static void debugInboundNDN(InboundNonDeliveryNotification inboundNonDeliveryNotification)
    {
        if (logger.isDebugEnabled())
        {
            StringBuilder message = new StringBuilder();
            message.append("Non Delivery Notification (NDN) received:\n");
            message.append("contentId:        ").append(inboundNonDeliveryNotification.getP1ContentId()).append("\n");
            message.append("subjectMtsId:     ").append(inboundNonDeliveryNotification.getP1SubjectMtsId()).append("\n");
            logger.debug(message.toString());
        }
    }
    
    /**
     * Logs the P2 submission time and the user-relative IPM id of a receipt notification.
     */
    public static void debugInboundRN(InboundReceiptNotification inboundReceiptNotification)
    {
        if (logger.isDebugEnabled())
        {
            StringBuilder message = new StringBuilder();
            message.append("Receipt Notification (RN) received:\n");
            // The submission time is appended as the object itself and not through
            // getPrintableDateTime, so its own string form is printed here.
            message.append("submissionTime:        ").append(inboundReceiptNotification.getP2SubmissionTime()).append("\n");
            message.append("ipmId:     ").append(inboundReceiptNotification.getP2UserRelativeIpmId()).append("\n");
            logger.debug(message.toString());
        }
    }
    
    public static void debugInboundNRN(InboundNonReceiptNotification inboundNonReceiptNotification)
    {
        if (logger.isDebugEnabled())
        {
            StringBuilder message = new StringBuilder();
            message.append("Non-Receipt Notification (NRN) received:\n");
            message.append("submissionTime:        ").append(inboundNonReceiptNotification.getP2SubmissionTime()).append("\n");
            message.append("ipmId:     ").append(inboundNonReceiptNotification.getP2UserRelativeIpmId()).append("\n");
            logger.debug(message.toString());
        }
    }

    /**
     * Logs a sent event's content id, MTS id and the transfer size, start time and total time
     * exactly as the event returns them.
     */
    public static void inboundSentEvent(SentEvent inboundSentEvent)
    {
        if (logger.isDebugEnabled())
        {
            StringBuilder message = new StringBuilder();
            message.append("SENT received:\n");
            message.append("    ContentId:     ").append(inboundSentEvent.getP1ContentId()).append("\n");
            message.append("    MtsId:         ").append(inboundSentEvent.getP1MtsId()).append("\n");
            message.append("    Size:          ").append(inboundSentEvent.getTransferSize()).append("\n");
            message.append("    StartTime:     ").append(inboundSentEvent.getTransferStartTime()).append("\n");
            message.append("    TotalTime:     ").append(inboundSentEvent.getTransferTime()).append("\n");
            logger.debug(message.toString());
        }
    }

    /**
     * Joins date, time and GMT deviation with single spaces. For example, date D, time T and
     * deviation G give "D T G". A null argument gives "", so callers can append the result without
     * a null check.
     */
    public static String getPrintableDateTime(DateTime dt)
    {
        String dateTime = "";

        if (dt != null)
        {
            dateTime=dt.getDate()+" "+dt.getTime()+" "+dt.getGmtDev();
        }

        return dateTime;
    }
    
    /**
     * Renders the formal name, then the labelled free-form name and telephone number. A null part
     * inside a non-null descriptor appears as the text "null" through Java string concatenation.
     */
    public static String getPrintableORDecsr(ORDescriptor orDesc)
    {
        String orDescriptor = "";

        if (orDesc != null)
        {
            orDescriptor=orDesc.getFormalName()+" FreeFormName="+orDesc.getFreeFormName()+" TelNr="+orDesc.getTelephoneNumber();
        }

        return orDescriptor;
    }
    
    /**
     * The result starts with a space. For example, user U and relative id 7 give " User=U Id=7"; a
     * null identifier gives "".
     */
    public static String getPrintableIpmId(IpmIdentifier ipmId)
    {
        String ipmIdStr = "";

        if (ipmId != null)
        {
            ipmIdStr=" User="+ipmId.getUser()+" Id="+ipmId.getUserRelativeId();
        }

        return ipmIdStr;
    }
    
    /**
     * Returns the alias configured on the X.400 exchange point of the named subsystem settings, or
     * "" when there is none, when alias matching is not enabled for it, or when the query fails.
     */
    public static String getAliasName(String subsystemName)
    {
        Connection connection = null;
        PreparedStatement statement = null;
        ResultSet results = null;

        try
        {
            StringBuilder sql = new StringBuilder();

            sql.append("SELECT x400sep.AliasName, x400sep.MatchORAddressSubset ");
            sql.append("FROM X400SubsystemExchangePoints x400sep, SubsystemExchangePoints sep, SubsystemSettings ss ");
            sql.append("WHERE ss.Name = ? AND sep.SubsystemSettingsOID = ss.OID AND sep.OID = x400sep.OID");

            // The connection comes from the current entity manager, so this must run where one is
            // active.
            connection = PersistenceUtil.getConnection(PersistenceUtil.currentEntityManager());
            statement = connection.prepareStatement(sql.toString());
            statement.setString(1, subsystemName);
            results = statement.executeQuery();

            // Only the first row is examined, and the alias is returned only if that row's
            // MatchORAddressSubset column equals 1. With no row, or with a value such as 0, the
            // result is "".
            if (results.next() && results.getInt(2) == 1)
            {
                return results.getString(1);
            }
            return "";
        }
        catch (SQLException e)
        {
            // A database error is logged with the subsystem name and then turned into "", so
            // callers cannot tell a failure from a subsystem that has no alias.
            logger.error("Error while trying to retrieve alias name for subsystem: " + subsystemName, e);
            return "";
        }
        finally
        {
            // Closes in the reverse order of opening, on every return path. Results and statement
            // may still be null here if an earlier step threw.
            GIDBUtil.close(results);
            GIDBUtil.close(statement);
            GIDBUtil.close(connection);
        }
    }

}
