package com.elronor.tradingengine.transport.x400;

import com.dalrolia.util.StringUtil;
import com.dalrolia.x420api.DateTime;
import com.dalrolia.x420api.X420ApiException;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.ReceiptType;
import com.elronor.tradingengine.transport.FatalUnableToProduceException;
import com.elronor.tradingengine.transport.UnableToProduceException;

/**
 * The message context class to represent an X.420 InterPersonal Message.
 * <p>
 * In addition to the base X.400 (P1) attributes, an <tt>X420Message</tt> holds
 * the P2 (InterPersonal Messaging) specific attributes, which are taken from the
 * <tt>Message</tt> metadata when the message is built.
 * <p>
 * @see com.elronor.collaboration.Message
 */
public class X420Message extends X400Message
{
	
	/** The receipt request type */
	private int receiptRequestType = 0;
	
	/** The request delivery and non-delivery requests */
	private boolean requestDeliveryNotifications = false;
	  
	//
	// P2 (InterPersonal Messaging) specific attributes
	//
	  
	/** The "Subject" field defined by P2 (InterPersonal Messaging) */
	private String p2Subject;
	  
	/** A flag to request the recipient to reply to this message */
	private boolean p2ReplyRequest;
	  
	/** The Importance of the message, as defined by the standard */
	private int p2Importance;
	  
	/** 
	 * The sensitivity field (how the message should be handled - i.e., "Personal")
	 */
	private int p2Sensitivity;
	  
	/** 
	 * The type of information the message contains (i.e., text, generic, etc.).
	 */
	private int p2BodyPartType;
	  
	/** 
	 * The DateTime at which the message should expire if no one actions the message.
	 */
	private DateTime p2ExpireDateTime;
	  
	/** 
	 * The P2 DateTime by which the recipient is asked to reply to this message.
	 */ 
	private DateTime p2ReplyDateTime; 

	/**
	 * Sets up the message context's parameters related to receipt and delivery
	 * receipt requests.
	 * 
	 * @param receiptTypeRequested The type of receipt requested to be set
	 * by the sending MTA (X.420 and/or X.400 notification)
	 * @param deliveryNoticeRequested The type of notification requested to be
	 * returned to the originator.
	 * 
	 * <p>
	 * @see com.elronor.collaboration.ReceiptType
	 */
	@Override
	protected void setupReceiptRequestParams(ReceiptType receiptTypeRequested,
			ReceiptType deliveryNoticeRequested)
	{
		// Both arguments must be non-null, since equals is called on them. Any receipt type other
		// than the two X.420 ones maps to 0 (no IPM-level request).
		if(receiptTypeRequested.equals(ReceiptType.X420_RECEIPT_AND_NON_RECEIPT))
		{
			// Set request type to be positive and negative receipts.
			setReceiptRequestType(2);
		}
		else if(receiptTypeRequested.equals(ReceiptType.X420_NON_RECEIPT_ONLY))
		{
			// Set request type to be negative receipts only. 
			setReceiptRequestType(3);
		}
		else
		{	
			// Set to not request anything at the IPM level
			setReceiptRequestType(0);	
		}
		
		// Determine if the request is to be made for MDNs and/or ADNs
		if(deliveryNoticeRequested.equals(
				ReceiptType.X400_DELIVERY_AND_NON_DELIVERY))
		{
			// This flag is only ever set to true here and is never cleared, so a true value set
			// earlier stays when any other delivery notice type is given.
			setRequestDeliveryNotifications(true);
		}
	}
	
	/* 
	 * Methods to set specific X420 metadata as attributes of the X420 context
	 * object 
	 */
	
	/**
	 * Accessor to return the type of receipt request that has been set for 
	 * this message.
	 * <p>
	 * @return Accessor to return the receipt request type
	 */
	public int getReceiptRequestType()
	{
		return receiptRequestType;
	}

	/**
	 * Accessor to set the receipt request type for the X420 message context object.
	 * <br>Optional parameter
	 * <br>Values set by this class: 
	 * 0: no receipt requested (default)
	 * 2: receipt and non-receipt
	 * 3: non-receipt only	
	 * 
	 * @param type the receipt request type
	 */
	public void setReceiptRequestType(int type)
	{
		this.receiptRequestType = type;
	}

	/**
	 * Accessor to determine if the requestor asked for delivery and/or 
	 * non-delivery notifications when message is sent.
	 * 
	 * @return true if the sending MTA should create notifications
	 */
	public boolean isRequestDeliveryNotifications()
	{
		return requestDeliveryNotifications;
	}

	/**
	 * Accessor to request that the originating MTA should generate 
	 * delivery and non-delivery notifications
	 * <br>Optional parameter
	 * <br>Potential values: true = notifications, false=none requested
	 * <br>Default: false
	 */
	public void setRequestDeliveryNotifications(
			boolean requestDeliveryNotifications)
	{
		this.requestDeliveryNotifications = requestDeliveryNotifications;
	}

	/**
	 * Accessor to return the message's (IPM's) subject, as defined by P2.
	 * 
	 * @return the message's (IPM's) subject
	 */
	public String getP2Subject()
	{
		return p2Subject;
	}

	/**
	 * Accessor to set the P2 message's subject
	 * 
	 * @param subject the subject of the P2 message
	 */
	public void setP2Subject(String subject)
	{
		this.p2Subject = subject;
	}

	/**
	 * Accessor to determine if a reply is requested from the recipient.
	 * <br>Optional parameter
	 * <br>Potential values: true=Please send reply, false = reply not requested
	 * <br>Default: false
	 * 
	 * @return true if the creator of the message desires a reply from 
	 * the message's recipient(s), false otherwise.
	 */
	public boolean isP2ReplyRequest()
	{
		return p2ReplyRequest;
	}

	/**
	 * Accessor to set the reply request flag of the message's header
	 * @param replyRequest true if the sender of the message desires a 
	 *  reply from the recipient(s)
	 */
	public void setP2ReplyRequest(boolean replyRequest)
	{
		this.p2ReplyRequest = replyRequest;
	}

	/**
	 * Accessor to return the importance value set in the message's header.
	 * <br>Optional parameter
	 * <br>Supported values: 0, 1 or 2
	 * 
	 * @return the importance value of the contained message. 
	 */
	public int getP2Importance()
	{
		return p2Importance;
	}

	/**
	 * Accessor to set the importance of the message header.
	 *
	 * @param importance the message's importance header reflecting the 
	 * next message's importance
	 */
	public void setP2Importance(int importance)
	{
		this.p2Importance = importance;
	}
	
	/**
	 * Accessor to return the message sensitivity header, as defined by X.400.
	 * <br>Optional parameter
	 * <br>Supported values: 1, 2 or 3
	 * 
	 * @return the message's sensitivity reflecting the next message's
	 * sensitivity.
	 */
	public int getP2Sensitivity()
	{
		return p2Sensitivity;
	}
	
	/**
	 * Accessor to set the message's sensitivity header, as defined by X.400.
	 *
	 * @param sensitivity the message's sensitivity reflecting the next 
	 * message's sensitivity.
	 */
	public void setP2Sensitivity(int sensitivity)
	{
		this.p2Sensitivity = sensitivity;
	}

	/**
	 * Accessor to return the type of information/data contained in the message
	 * body of the contained microcontent.
	 * <br>Optional parameter
	 * <br>Supported values: 0, 2, 4, 5, 6, 9 or 11
	 *
	 * @return the type of information/data contained in the message body.
	 */
	public int getP2BodyPartType()
	{
		return p2BodyPartType;
	}

	/**
	 * Accessor to set the type of information/data contained in this message's
	 * body.
	 *
	 * @param bodyType the type of information/data contained in this 
	 * message's body.
	 */
	public void setP2BodyPartType(int bodyType)
	{
		this.p2BodyPartType = bodyType;
	}
	
	/**
	 * Accessor to return the DateTime when the message should be expired in the
	 * recipient's MessageStore. 
	 * <br>Optional parameter
	 * 
	 * @return the DateTime when the message will be expired by the recipient's
	 * MessageStore.
	 */
	public DateTime getP2ExpireDateTime()
	{
		return p2ExpireDateTime;
	}
	
	/**
	 * Accessor to set the DateTime when the contained message should be expired in 
	 * the recipient's MessageStore.
	 * <br>Optional parameter
	 * <br>Note: when the value is taken from the Message's metadata, it is 
	 * converted from its string form by <tt>buildX400Message</tt>.
	 * 
	 * @param expireDateTime the DateTime a message will be expired by the 
	 * MessageStore
	 */
	public void setP2ExpireDateTime(DateTime expireDateTime)
	{
		this.p2ExpireDateTime = expireDateTime;
	}
	
	/**
	 * Accessor to return the DateTime when the creator of this message requests that the
	 * recipient reply to this message.
	 * <br>Optional parameter
	 * 
	 * @return the DateTime the sender of the message requests a reply
	 */
	public DateTime getP2ReplyDateTime()
	{
		return p2ReplyDateTime;
	}

	/**
	 * Accessor to set the DateTime when the creator of this message requests that the
	 * recipient reply to this message.
	 * <br>Optional parameter
	 * <br>Note: when the value is taken from the Message's metadata, it is 
	 * converted from its string form by <tt>buildX400Message</tt>.
	 * 
	 * @param replyDateTime the DateTime the sender of the message requests a 
	 * reply
	 */
	public void setP2ReplyDateTime(DateTime replyDateTime)
	{
		this.p2ReplyDateTime = replyDateTime;
	}

	/**
	 * Builds the P1 attributes in the superclass first, then reads the P2 attributes from the
	 * Message metadata. Absent or blank numeric and date entries leave their fields unchanged.
	 * Present but non-numeric entries abort with a FatalUnableToProduceException.
	 */
	@Override
	public void buildX400Message(Message message) throws UnableToProduceException
	{
		super.buildX400Message(message);

		// (P1) base attributes have been set by X400Message
		
		// Set P2 specific attributes from metadata, rejecting non-numeric values
		setP2Subject(message.getMetadata("X420.P2.Subject"));
		setP2ReplyRequest
			(StringUtil.isTrue
				(message.getMetadata("X420.P2.ReplyRequest")));
		// Only the integer form is checked; any integer is stored, and the listed values appear
		// only in the error text.
		if(StringUtil.isInteger(message.getMetadata("X420.P2.Importance")))
		{
			setP2Importance
				(Integer.parseInt(message.getMetadata("X420.P2.Importance")));
		}
		else if (!StringUtil.isNullEmptyOrBlank(
				message.getMetadata("X420.P2.Importance")))
		{
			throw new FatalUnableToProduceException("Non-supported value (" + 
				message.getMetadata("X420.P2.Importance") +
					") for X420.P2.Importance attribute. " +
					"Supported values are: 0, 1 or 2.");
			
		}
		if(StringUtil.isInteger(message.getMetadata("X420.P2.Sensitivity")))
		{
			setP2Sensitivity
				(Integer.parseInt(message.getMetadata("X420.P2.Sensitivity")));
		}
		else if (!StringUtil.isNullEmptyOrBlank(
				message.getMetadata("X420.P2.Sensitivity")))
		{
			throw new FatalUnableToProduceException("Non-supported value (" + 
				message.getMetadata("X420.P2.Sensitivity") +
					") for X420.P2.Sensitivity attribute. " +
					"Supported values are: 1, 2 or 3.");
			
		}
		if(StringUtil.isInteger(message.getMetadata("X420.P2.BodyPartType")))
		{
			setP2BodyPartType
				(Integer.parseInt(message.getMetadata("X420.P2.BodyPartType")));
		}
		else if (!StringUtil.isNullEmptyOrBlank(
				message.getMetadata("X420.P2.BodyPartType")))
		{
			throw new FatalUnableToProduceException("Non-supported value (" + 
				message.getMetadata("X420.P2.BodyPartType") +
					") for X420.P2.BodyPartType attribute. " +
					"Supported values are: 0, 2, 4, 5, 6, 9 or 11.");
			
		}
		// The date fields stay null unless the metadata holds a non-blank value. This also keeps
		// null and blank input away from transformToDateTime, which would fail on them.
		if(!StringUtil.isNullEmptyOrBlank(
				message.getMetadata("X420.P2.ExpireDateTime")))
		{	
			setP2ExpireDateTime(
				transformToDateTime("X420.P2.ExpireDateTime",
					message.getMetadata("X420.P2.ExpireDateTime")));
		}	
		
		if(!StringUtil.isNullEmptyOrBlank(
				message.getMetadata("X420.P2.ReplyDateTime")))
		{	
			setP2ReplyDateTime(
				transformToDateTime("X420.P2.ReplyDateTime",
					message.getMetadata("X420.P2.ReplyDateTime")));
		}	
	}
	
	/**
	 * Internal utility method to transform a string representation (as extracted from a 
	 * <tt>Message</tt>'s metadata, in the form YYMMDD HHMMSS +|-HHMM) to a valid 
	 * <tt>DateTime</tt> object of the X.420 API. 
	 * 
	 * @param metadataName the name of the DateTime attribute value
	 * @param metadataValue the string value to be transformed into a <tt>DateTime</tt>
	 * @return the valid X420 DateTime object
	 * @throws UnableToProduceException if the X420 metadata string value cannot be 
	 * converted into a valid DateTime object
	 */
	private DateTime transformToDateTime(String metadataName, String metadataValue)
		throws UnableToProduceException
	{
		// Kept because metadataValue is reassigned while parsing, and the error messages must show
		// the full input.
		String initialValue = metadataValue;
		try
		{
			// Each part is cut by position, and the one character after it is skipped without
			// being checked. Trimming before each cut allows extra spaces between parts. For
			// example, "991231 235959 +0100" gives date "991231", time "235959" and zone "+0100".
			String date = metadataValue.trim().substring(0,6);
			metadataValue = metadataValue.trim().substring(date.length()+1);
			String time = metadataValue.trim().substring(0,6);
			// If nothing follows the time (e.g. "991231 235959"), this cut goes past the end and
			// throws, so a missing zone is reported as a format error.
			metadataValue = metadataValue.trim().substring(time.length()+1);
			
			// Whatever remains after the time is passed on untrimmed in the middle; only the
			// DateTime constructor checks the date, time and zone values.
			return new DateTime(date, time, metadataValue.trim());
		}
		catch(StringIndexOutOfBoundsException xc)
		{
			// A value shorter than a six-character part ends up here and fails the build with a
			// fatal error.
			throw new FatalUnableToProduceException(initialValue + 
				" is an invalid X400 DateTime format (YYMMDD HHMMSS +|-HHMM) " +
				"for metadata " + metadataName);	
		}
		catch (X420ApiException xc) 
		{
			// Values that split correctly but are rejected by the X.420 API also fail fatally,
			// with the API's reason appended.
			throw new FatalUnableToProduceException(initialValue + 
				" is an invalid X400 DateTime format (YYMMDD HHMMSS +|-HHMM) " +
				"for metadata " + metadataName + "; " + xc.getMessage());
		}
	}
}
