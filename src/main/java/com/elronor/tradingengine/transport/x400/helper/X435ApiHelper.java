/*
 * Turns inbound X.435 messages, delivery, positive, negative and forward notifications,
 * notification-time-expired events and sent events into debug log entries, and looks up a
 * subsystem's X.400 alias name in the database. Each debug method builds its text only when debug
 * logging is enabled. Nested date/time and EDIM identifier values are rendered by helpers that
 * return an empty string for null. getAliasName runs the same parameterized join as the X.420
 * helper and closes its JDBC resources in a finally block.
 */
package com.elronor.tradingengine.transport.x400.helper;

import com.dalrolia.x435api.DateTime;
import com.dalrolia.x435api.EdimIdentifier;
import com.dalrolia.x435api.InboundDeliveryNotification;
import com.dalrolia.x435api.InboundForwardNotification;
import com.dalrolia.x435api.InboundMsg;
import com.dalrolia.x435api.InboundNegativeNotification;
import com.dalrolia.x435api.InboundNonDeliveryNotification;
import com.dalrolia.x435api.InboundPositiveNotification;
import com.dalrolia.x435api.NotificationTimeExpiredEvent;
import com.dalrolia.x435api.SentEvent;
import com.elronor.persistence.util.GIDBUtil;
import com.elronor.persistence.util.PersistenceUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class X435ApiHelper
{
    private static Logger logger = Logger.getLogger("com.elronor.tradingengine.transport.x400.X400ApiHelper");

    /**
     * Writes one debug entry for an inbound X.435 message. Only the submission time, the expiry
     * time and the EDIM identifier go through the getPrintable helpers; the P35 originator and
     * recipient are appended as returned.
     */
    public static void debugInbound435Msg(InboundMsg inboundMsg)
    {
        // The check comes first, so no getter is called and no text is built unless debug logging
        // is on.
        if (logger.isDebugEnabled())
        {
            StringBuilder message = new StringBuilder();

            message.append("X435 Message received:\n");
            message.append("    Originator alias:  ").append(inboundMsg.getOriginatorAlias()).append(" \n");
            message.append("    Recipient alias:   ").append(inboundMsg.getRecipientAlias()).append(" \n");
            message.append("    ContentId:         ").append(inboundMsg.getP1ContentId()).append(" \n");
            message.append("    Msg file name:     ").append(inboundMsg.getP35BodyContentFileName()).append(" \n");
            message.append("    P1 Originator:     ").append(inboundMsg.getP1Originator()).append(" \n");
            message.append("    P1 Recipient:      ").append(inboundMsg.getP1Recipient()).append(" \n");
            message.append("    MtsId:             ").append(inboundMsg.getP1MtsId()).append(" \n");
            message.append("    MtsPriority:       ").append(inboundMsg.getP1Priority()).append(" \n");
            message.append("    P35 SubmissionTime:").append(getPrintableDateTime(inboundMsg.getP35SubmissionTime()))
                    .append(" \n");
            message.append("    P35 EdimId:        ").append(getPrintableEdimId(inboundMsg.getP35EdimIdentifier()))
                    .append(" \n");
            message.append("    P35 BodyPartType:  ").append(inboundMsg.getP35BodyPartType()).append(" \n");
            message.append("    P35 Originator:    ").append(inboundMsg.getP35Originator()).append(" \n");
            message.append("    P35 Recipient:     ").append(inboundMsg.getP35Recipient()).append(" \n");
            message.append("    P35 PN request:    ")
                    .append(inboundMsg.getP35NotificationRequest())
                    .append("  \n");
            message.append("    P35 Expire Date:   ").append(getPrintableDateTime(inboundMsg.getP35ExpireDateTime()))
                    .append(" \n");
            message.append("    UaRNId:            ").append(inboundMsg.getUaRNId()).append("\n");

            logger.debug(message.toString());
        }
    }

    /**
     * Logs the content id and the subject MTS id of a delivery notification; the subject MTS id
     * links it to the message that was sent.
     */
    public static void debugInboundDN(
            InboundDeliveryNotification inboundDeliveryNotification)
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
     * Logs the same two P1 fields for a non-delivery notification, so delivery outcomes can be
     * correlated by subject MTS id.
     */
    public static void debugInboundNDN(
            InboundNonDeliveryNotification inboundNonDeliveryNotification)
    {
        if (logger.isDebugEnabled())
        {
            StringBuilder message = new StringBuilder();
            message.append("Non Delivery Notification (NDN) received:\n");
            message.append("contentId:        ").append(inboundNonDeliveryNotification.getP1ContentId()).append("\n");
            message.append("subjectMtsId:     ")
                    .append(inboundNonDeliveryNotification.getP1SubjectMtsId())
                    .append("\n");
            logger.debug(message.toString());
        }
    }

    /**
     * Logs content id, MTS id, transfer size, start time and total transfer time of a sent event,
     * each in the form its getter returns.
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
     * Logs the P35 submission time and the user-relative EDIM id. The time is appended as the
     * object itself, not formatted by getPrintableDateTime.
     */
    public static void debugInboundPN(InboundPositiveNotification inboundPositiveNotification)
    {
        if (logger.isDebugEnabled())
        {
            StringBuilder message = new StringBuilder();
            message.append("Positive Notification (PN) received:\n");
            message.append("submissionTime:        ")
                    .append(inboundPositiveNotification.getP35SubmissionTime())
                    .append("\n");
            message.append("edimId:     ").append(inboundPositiveNotification.getP35UserRelativeEdimId()).append("\n");
            logger.debug(message.toString());
        }
    }

    /**
     * Logs the same two fields for a negative notification as for a positive one.
     */
    public static void debugInboundNN(InboundNegativeNotification inboundNegativeNotification)
    {
        if (logger.isDebugEnabled())
        {
            StringBuilder message = new StringBuilder();
            message.append("Negative Notification (NN) received:\n");
            message.append("submissionTime:        ")
                    .append(inboundNegativeNotification.getP35SubmissionTime())
                    .append("\n");
            message.append("edimId:     ").append(inboundNegativeNotification.getP35UserRelativeEdimId()).append("\n");
            logger.debug(message.toString());
        }
    }

    /**
     * Logs the same two fields for a forward notification.
     */
    public static void debugInboundFN(InboundForwardNotification inboundForwardNotification)
    {
        if (logger.isDebugEnabled())
        {
            StringBuilder message = new StringBuilder();
            message.append("Forward Notification (FN) received:\n");
            message.append("submissionTime:        ")
                    .append(inboundForwardNotification.getP35SubmissionTime())
                    .append("\n");
            message.append("edimId:     ").append(inboundForwardNotification.getP35UserRelativeEdimId()).append("\n");
            logger.debug(message.toString());
        }
    }

    /**
     * Logs only the user-relative EDIM id, the one field these lines read from the expiry event.
     */
    public static void debugInboundNTEE(
            NotificationTimeExpiredEvent notificationTimeExpiredEvent)
    {
        if (logger.isDebugEnabled())
        {
            StringBuilder message = new StringBuilder();
            message.append("Notification Time Expired Event (NTEE) received:\n");
            message.append("edimId:     ").append(notificationTimeExpiredEvent.getP35UserRelativeEdimId()).append("\n");
            logger.debug(message.toString());
        }
    }

    /**
     * Joins date, time and GMT deviation with single spaces. For example, D, T and G give "D T G";
     * null gives "".
     */
    public static String getPrintableDateTime(DateTime dt)
    {
        String dateTime = "";

        if (dt != null)
        {
            dateTime = dt.getDate() + " " + dt.getTime() + " " + dt.getGmtDev();
        }

        return dateTime;
    }

    /**
     * The result starts with a space. For example, user U and relative id 7 give " User = U
     * UserRelativeId = 7"; a null identifier gives "".
     */
    public static String getPrintableEdimId(EdimIdentifier edimId)
    {
        String edimIdStr = "";
        if (edimId != null)
        {
            edimIdStr = " User = " + edimId.getUser() + " UserRelativeId = " + edimId.getUserRelativeId();
        }
        return edimIdStr;
    }

    /**
     * Returns the alias name stored for the named subsystem's X.400 exchange point. It returns ""
     * when no row matches, when alias matching is off, or when the query fails.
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

            connection = PersistenceUtil.getConnection(PersistenceUtil.currentEntityManager());
            statement = connection.prepareStatement(sql.toString());
            statement.setString(1, subsystemName);
            results = statement.executeQuery();

            // Only the first row counts, and its second column must equal exactly 1 for the alias
            // in the first column to be returned.
            if (results.next() && results.getInt(2) == 1)
            {
                return results.getString(1);
            }
            return "";
        }
        catch (SQLException e)
        {
            // The error is logged with the subsystem name and reported as "", the same as having
            // no alias.
            logger.error("Error while trying to retrieve alias name for subsystem: " + subsystemName, e);
            return "";
        }
        finally
        {
            // Resources are released in the reverse order of opening. Any of them may still be
            // null if an earlier step threw.
            GIDBUtil.close(results);
            GIDBUtil.close(statement);
            GIDBUtil.close(connection);
        }
    }

}
