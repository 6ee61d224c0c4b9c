package com.elronor.persistence.audit;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Represents all of the auditable objects involved in an audited transaction. The transaction ID is a <code>UUID</code> value.
 */
public class AuditedTransaction 
{
  private UUID transactionId;
  private Date timestamp;
  private String timestampFormatted;
  private String userId;
  private List<AuditedObject> auditedObjects = new ArrayList<AuditedObject>();
  
  /**
   * Constructs an audited transaction with the specified ID and user ID.
   * <p>
   * The construct will create a timestamp using the current system date and time. 
   * 
   * @param transactionId the ID of the transaction.
   * @param userId the ID of the user performing the transaction.
   */
  public AuditedTransaction(UUID transactionId, String userId)
  {
    super();
    
    this.transactionId = transactionId;
    // The timestamp is taken once, when the transaction is constructed, so every audited object
    // added later shares it.
    this.timestamp = new Date();
	  // Formatted once here and reused by every handler. SSS prints milliseconds padded to three
	  // digits, so 5 ms appears as ".005", and Z prints a numeric offset such as -0700. The default time zone is
	  // used.
	  this.timestampFormatted = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(timestamp);
    this.userId = userId;
  }
  
  /**
   * The ID of the transaction.
   * 
   * @return the transaction ID.
   */
  public UUID getTransactionId() 
  {
    return this.transactionId;
  }

  /**
   * The timestamp of the transaction.
   * 
   * @return the timestamp.
   */
  public Date getTimestamp() 
  {
    return this.timestamp;
  }

	/**
	 * The formatted timestamp of the transaction.
	 *
	 * @return the formatted timestamp.
	 */
	public String getTimestampFormatted()
	{
		return this.timestampFormatted;
	}

  /**
   * The ID of the user that performed the transaction.
   * 
   * @return the user ID.
   */
  public String getUserId() 
  {
    return this.userId;
  }

  /**
   * The audited instances involved in this transaction.
   * 
   * @return list of audited instances.
   */
  public List<AuditedObject> getAuditedObjects() 
  {
    // The live list is returned rather than a copy, so additions made through it are seen by the
    // handlers.
    return this.auditedObjects;
  }

  /**
   * Adds an audited instance to this transaction's list of audited instances.
   * 
   * @param auditedObject the auditable instance to add to the current list.
   */
  public void addAuditedObject(AuditedObject auditedObject)
  {
    this.auditedObjects.add(auditedObject);
  }

}
