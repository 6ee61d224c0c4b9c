package com.elronor.tradingengine.transport.x400;

import com.dalrolia.util.StringUtil;
import com.dalrolia.x435api.DateTime;
import com.dalrolia.x435api.X435ApiException;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.ReceiptType;
import com.elronor.tradingengine.transport.FatalUnableToProduceException;
import com.elronor.tradingengine.transport.UnableToProduceException;

/**
 * The X435 message class is an implementation of an X400 message class.
 * <p>
 * It adds the X435-specific attributes, all of which are derived from the
 * originating message.
 * </p>
 */
public class X435Message extends X400Message
{
    /** The internal notion of the requested X435 receipt type. */
    private int receiptRequestType;

    /** Whether or not positive delivery notifications are desired. */
    private boolean requestPositiveDeliveryNotifications;

    /** Whether or not notification security is enabled. */
    private boolean notificationSecurityEnabled;

    /** Whether or not reception security is enabled. */
    private boolean receptionSecurityEnabled;

    /** The P35 body part type. */
    private int p35BodyPartType;

    /** The P35 expire time. */
    private DateTime p35ExpireDateTime;

    /**
     * Sets the internal X435 class parameters based upon what class of receipt
     * was requested. 
     * 
     * @param receiptTypeRequested What type of receipt was requested
     * @param deliveryNoticeRequested What type of delivery notice was requested
     */
    @Override
    protected void setupReceiptRequestParams(
        ReceiptType receiptTypeRequested, ReceiptType deliveryNoticeRequested)
    {
        // receiptTypeRequested must be non-null, since equals is called on it. Class 0 maps to 0,
        // class 1 to 3, and classes 2-4 to 2, with 3 and 4 differing only in the security flags.
        // Any other type leaves all four fields unchanged. deliveryNoticeRequested is never read,
        // and positive delivery notifications are never requested here.
        if (receiptTypeRequested.equals(ReceiptType.X435_CLASS_0))
        {
            receiptRequestType = 0;
            requestPositiveDeliveryNotifications = false;
            notificationSecurityEnabled = false;
            receptionSecurityEnabled = false;
        }
        else if (receiptTypeRequested.equals(ReceiptType.X435_CLASS_1))
        {
            receiptRequestType = 3;
            requestPositiveDeliveryNotifications = false;
            notificationSecurityEnabled = false;
            receptionSecurityEnabled = false;
        }
        else if (receiptTypeRequested.equals(ReceiptType.X435_CLASS_2))
        {
            receiptRequestType = 2;
            requestPositiveDeliveryNotifications = false;
            notificationSecurityEnabled = false;
            receptionSecurityEnabled = false;
        }
        else if (receiptTypeRequested.equals(ReceiptType.X435_CLASS_3))
        {
            receiptRequestType = 2;
            requestPositiveDeliveryNotifications = false;
            notificationSecurityEnabled = true;
            receptionSecurityEnabled = false;
        }
        else if (receiptTypeRequested.equals(ReceiptType.X435_CLASS_4))
        {
            receiptRequestType = 2;
            requestPositiveDeliveryNotifications = false;
            notificationSecurityEnabled = true;
            receptionSecurityEnabled = true;
        }
    }
    
    /**
     * Sets the reception security enable flag.
     * @param receptionSecurityEnabled true if reception security is enabled
     */
    public void setReceptionSecurityEnabled(boolean receptionSecurityEnabled)
    {
        this.receptionSecurityEnabled = receptionSecurityEnabled;
    }
    
    /**
     * Returns the reception security enable flag.
     * @return true if reception security is enabled
     */
    public boolean isReceptionSecurityEnabled()
    {
        return receptionSecurityEnabled;
    }
    
    /**
     * Sets the notification security enable flag.
     * @param notificationSecurityEnabled true if notification security is enabled
     */
    public void setNotificationSecurityEnabled(boolean notificationSecurityEnabled)
    {
        this.notificationSecurityEnabled = notificationSecurityEnabled;
    }
    
    /**
     * Returns the notification security enable flag.
     * @return true if notification security is enabled
     */
    public boolean isNotificationSecurityEnabled()
    {
        return notificationSecurityEnabled;
    }

    /**
     * Returns the type of receipt (the P35NotificationRequest attribute)
     * that has been requested.
     * @return the requested receipt type
     */
    public int getReceiptRequestType()
    {
        return receiptRequestType;
    }
    
    /**
     * Sets the type of receipt (the P35NotificationRequest attribute)
     * that has been requested.
     * @param receiptRequestType the requested receipt type
     */
    public void setReceiptRequestType(int receiptRequestType)
    {
        this.receiptRequestType = receiptRequestType;
    }
    
    /**
     * Determines whether the originator of the message has requested positive
     * delivery notifications in addition to receipts.
     * @return true if the user requested positive delivery notifications
     */
    public boolean isRequestPositiveDeliveryNotifications()
    {
        return requestPositiveDeliveryNotifications;
    }
    
    /**
     * Sets whether the originator of the message has requested positive
     * delivery notifications in addition to receipts.
     * @param requestPositiveDeliveryNotifications true if positive delivery
     *     notifications are requested in addition to receipts
     */
    public void setRequestPositiveDeliveryNotifications(
        boolean requestPositiveDeliveryNotifications)
    {
        this.requestPositiveDeliveryNotifications = requestPositiveDeliveryNotifications;
    }
    
    /**
     * Returns the body part type for this message.
     * @return the body part type as an integer
     */
    public int getP35BodyPartType()
    {
        return p35BodyPartType;
    }
    
    /**
     * Sets the body part type for this message.
     * @param bodyType the body type value to set
     */
    public void setP35BodyPartType(int bodyType)
    {
        this.p35BodyPartType = bodyType;
    }
       
    /**
     * Returns the expire date/time for this message.
     * @return the expire date/time
     */
    public DateTime getP35ExpireDateTime()
    {
        return p35ExpireDateTime;
    }
    
    /**
     * Sets the expire date/time for this message.
     * @param expireDateTime the expire date/time value to set
     */
    public void setP35ExpireDateTime(DateTime expireDateTime)
    {
        this.p35ExpireDateTime = expireDateTime;
    }

    /**
     * Builds the X435-specific fields of an X435Message.
     * 
     * @param message A Message object to build this message from
     * @throws UnableToProduceException If the translation could not be done
     */
    @Override
    public void buildX400Message(Message message)
            throws UnableToProduceException
    {
        // The superclass fields are built first; an exception there stops before any X435 field is
        // set.
        super.buildX400Message(message);

        // Any integer is accepted with no range check. An absent or blank value leaves the body
        // part type unchanged, which is 0 unless it was set.
        if (StringUtil.isInteger(message.getMetadata("X435.P35.BodyPartType")))
        {
            setP35BodyPartType(Integer.parseInt(message
                .getMetadata("X435.P35.BodyPartType")));
        }
        else if (!StringUtil.isNullEmptyOrBlank(message
            .getMetadata("X435.P35.BodyPartType")))
        {
            // Any other non-blank value is fatal, since resending the same metadata would fail the
            // same way.
            throw new FatalUnableToProduceException(
                "Non-supported value ("
                    + message.getMetadata("X435.P35.BodyPartType")
                    + ") for X435.P35.BodyPartType attribute. "
                    + "Supported values are: 0, 1, 2, 3 or 4.");
        }
        // Without this metadata p35ExpireDateTime stays null and is passed to the outbound
        // attributes as null.
        if (!StringUtil.isNullEmptyOrBlank(message
            .getMetadata("X435.P35.ExpireDateTime")))
        {
            setP35ExpireDateTime(transformToDateTime(
                "X435.P35.ExpireDateTime", message
                    .getMetadata("X435.P35.ExpireDateTime")));
        }
    }
    
    /**
     * Transforms a string of the form "YYMMDD HHMMSS +|-HHMM" into an X435
     * DateTime object. Parse and API errors are reported as fatal errors.
     * 
     * @param metadataName Name of the metadata
     * @param metadataValue Value of the metadata
     * @return the created DateTime object
     * @throws UnableToProduceException if DateTime creation fails
     */
    private DateTime transformToDateTime(String metadataName,
        String metadataValue) throws UnableToProduceException
    {
        // Kept for the error text, because metadataValue is cut down step by step below.
        String initialValue = metadataValue;
        try
        {
            // For "  AAAAAA BBBBBB ZZZZZ", trimming gives date "AAAAAA". Skipping 7 characters
            // leaves "BBBBBB ZZZZZ", so time is "BBBBBB" and the rest, "ZZZZZ", is the zone.
            String date = metadataValue.trim().substring(0, 6);
            // The one character after each field is skipped without checking that it is a space.
            // Extra spaces are tolerated because each step trims first.
            metadataValue = metadataValue.trim().substring(date.length() + 1);
            String time = metadataValue.trim().substring(0, 6);
            metadataValue = metadataValue.trim().substring(time.length() + 1);
            return new DateTime(date, time, metadataValue.trim());
        }
        catch (StringIndexOutOfBoundsException parseException)
        {
            // Thrown when the value is too short for either field or for the skipped separator.
            throw new FatalUnableToProduceException(
                initialValue
                    + " is an invalid X400 DateTime format (YYMMDD HHMMSS +|-HHMM)"
                    + " for metadata " + metadataName);
        }
        catch (X435ApiException apiException)
        {
            // Field contents are checked only by the DateTime constructor.
            throw new FatalUnableToProduceException(
                initialValue
                    + " is an invalid X400 DateTime format (YYMMDD HHMMSS +|-HHMM)"
                    + " for metadata " + metadataName + "; "
                    + apiException.getMessage());
        }
    }
}
