package com.elronor.persistence.audit;

import com.dalrolia.util.StringUtil;

import org.apache.log4j.PatternLayout;

/**
 * Extends the <code>PatternLayout</code> to help format the header line for CSV output format. This class assumes all records will 
 * be written as CSV records. The header line will be generated from the <code>COLUMN_NAMES</code> list. 
 */
public class CsvAuditPatternLayout extends PatternLayout
{
  /**
   * Header order must match the order of the columns that LogCsvTransactionHandler writes.
   * Reordering only one side misaligns every record.
   */
  private static final String[] COLUMN_NAMES = { "User", "Timestamp", "TransactionId", "ObjectId", "ObjectType", "ObjectName", "Action", 
                                                 "RelatedObjectId", "RelatedObjectType", "RelatedObjectName", "AttributeName", "OldValue", "NewValue"};
  private static String header = StringUtil.toString(COLUMN_NAMES, ",");
  
  public CsvAuditPatternLayout()
  {
    super();
  }
  
  /**
   * Overrides <code>PatternLayout.getHeader()</code> to return a line of configured column names.
   */
  @Override
  public String getHeader()
  {
    // The platform line separator ends the header so that the first record starts on its own line.
    return header + System.getProperty("line.separator");
  }
}
