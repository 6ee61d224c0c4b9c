package com.elronor.persistence.audit;

import java.util.Collection;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.dom4j.Element;

/**
 * Implements <code>AuditedTransactionHandler</code> interface and writes an audited transaction to the application log 
 * file as CSV records. 
 * <p>
 * The log file is specified by the logging configuration, so the output location is not 
 * configured on this class directly.
 */
public class LogCsvTransactionHandler implements AuditedTransactionHandler
{
  private static final Logger logger = Logger.getLogger(LogCsvTransactionHandler.class);
  
  private static final String LINE_SEPARATOR = System.getProperty("line.separator");
  
  public LogCsvTransactionHandler()
  {
    super();
  }

  /**
   * This handler needs no configuration, so the element is ignored.
   */
  @Override
  public void init(Element transactionHandlerElement)
  {
  }

	/**
	 * Takes the given <code>AuditedTransaction</code> and logs each <code>AuditedObject</code> as CSV records.
	 *
	 * @param auditedTransaction the audited transaction to log, must not be <code>null</code>.
	 */
  @Override
  public void handle(AuditedTransaction auditedTransaction)
  {
		// One log event is written per audited object, in the order the objects were added.
		for (AuditedObject auditedObject : auditedTransaction.getAuditedObjects())
			addAuditedObject(auditedTransaction, auditedObject);
  }

  /**
	 * Adds the data to the various columns in the audit CSV file.
	 * <p>
	 * Columns include user id, timestamp, transaction id, audited object id,
	 * audited object type, audited object friendly name, action, audited object related id,
	 * audited object related id type, audited object related friendly name, audited field, audit original value,
	 * and audit new value.
	 *
	 * @param auditedTransaction the audited transaction from which objects will be written to the file.
	 * @param auditedObject the audited object to be written to the file.
   */
	private void addAuditedObject(AuditedTransaction auditedTransaction, AuditedObject auditedObject)
	{
		Collection<AuditedField> auditedFields = auditedObject.getAuditedFields();
		// A null field collection writes nothing for the object. An empty collection still writes
		// one summary record.
		if(auditedFields == null) {
			return;
		}

		StringBuilder row = new StringBuilder();

		AuditAttributeMap additionalAttributes = auditedObject.getAdditionalAttributes();
		// The builder sets no attribute map when the audited class defines no attribute.
		if (additionalAttributes == null) {
			additionalAttributes = new AuditAttributeMap();
		}
		// Values must be Strings or absent, because any other type fails the cast. An absent key
		// is appended as the text "null".
		String friendlyName = (String)additionalAttributes.get("friendlyName");
		String ownerId = (String)additionalAttributes.get("ownerId");
		String ownerType = (String)additionalAttributes.get("ownerType");
		String ownerFriendlyName = (String)additionalAttributes.get("ownerFriendlyName");

		// If there are no audited fields, a single record for the audited object itself is written.
		if(auditedFields.isEmpty())
		{
			// User, Timestamp, Transaction Id, Object Id, Object Type, Object Name, Action,
			// Related Object Id, Related Object Type, Related Object Name
			row.append(auditedTransaction.getUserId()).append(',');			// Transaction user Id
			// The same preformatted timestamp appears on every row of the transaction.
			row.append(auditedTransaction.getTimestampFormatted()).append(',');		// Transaction timestamp
			row.append(auditedTransaction.getTransactionId().toString()).append(',');	// Transaction Id
			row.append(auditedObject.getOid()).append(',');							// Audited object id
			row.append(formatValue(auditedObject.getType())).append(',');						// Audited object type
			row.append(formatValue(friendlyName)).append(',');									// Audited object friendly name
			// The action must be non-null, because toString is called on it.
			row.append(auditedObject.getAction().toString()).append(',');			// Audited object action
			row.append(ownerId).append(',');										// Audited object owner id
			row.append(formatValue(ownerType)).append(',');										// Audited object owner type
			// The summary row has 10 columns and no trailing comma, fewer than the 13 header
			// columns.
			row.append(formatValue(ownerFriendlyName));											// Audited object owner friendly name
		}

		// When audited fields are defined, write a record for each field. The audited object id a column to correlate the changes to the same entity.
		else
		{
			// For each audited field,
			// write out a record to the log file with common data for this audited object and
			// add an entry for the field itself that is being written out.
			Iterator<AuditedField> auditedFieldIterator = auditedFields.iterator();
			while(auditedFieldIterator.hasNext())
			{
				AuditedField auditedField = auditedFieldIterator.next();

				// User, Timestamp, Transaction Id, Object Id, Object Type, Object Name, Action,
				// Related Object Id, Related Object Type, Related Object Name, Audited Field, Audit Original Value, Audit New Value
				row.append(auditedTransaction.getUserId()).append(',');			// Transaction user Id
				row.append(auditedTransaction.getTimestampFormatted()).append(',');		// Transaction timestamp
				row.append(auditedTransaction.getTransactionId().toString()).append(',');	// Transaction Id
				row.append(auditedObject.getOid()).append(',');							// Audited object id
				row.append(formatValue(auditedObject.getType())).append(',');						// Audited object type
				row.append(formatValue(friendlyName)).append(',');									// Audited object friendly name
				row.append(auditedObject.getAction().toString()).append(',');			// Audited object action
				row.append(ownerId).append(',');										// Audited object owner id
				row.append(formatValue(ownerType)).append(',');										// Audited object owner type
				// Field rows fill all 13 header columns, so this comma is needed before the field
				// name.
				row.append(formatValue(ownerFriendlyName)).append(',');								// Audited object owner friendly name
				row.append(formatValue(auditedField.getName())).append(',');							// Audited field name
				// Types, names, field names and the old and new values go through quoting. Ids are
				// appended as they are.
				row.append(formatValue(auditedField.getOriginalValue())).append(',');	// Audited Field original (old) value
				row.append(formatValue(auditedField.getNewValue()));					// Audited Field new value.

				// The separator goes only between rows, so all rows for one object form a single
				// log event without a trailing blank line.
				if(auditedFieldIterator.hasNext()) {
					row.append(LINE_SEPARATOR);
				}
			}
		}

    logger.info(row.toString());
  }

	/**
	 * Formats data that contains the comma delimiter, a double quote or a line break by wrapping it in
	 * double quotes and doubling any embedded double quotes.
	 *
	 * @param value the value to format, may be <code>null</code>.
	 * @return the formatted value, or <code>null</code> if the value is <code>null</code>.
	 */
	private String formatValue(Object value) {
    String stringValue = null;
		if(value!=null) {
			stringValue = value.toString();
			// Only values containing a comma, a double quote or a line break are wrapped in quotes,
			// for example a,b becomes "a,b". A null value stays null and is appended as "null".
			if(stringValue.contains(",") || stringValue.contains("\"") || stringValue.contains("\n") || stringValue.contains("\r"))
				return "\"" + stringValue.replace("\"", "\"\"") + "\"";
		}
		return stringValue;
	}
}
