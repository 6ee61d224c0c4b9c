package com.elronor.persistence.audit;

import java.io.File;

import org.apache.log4j.RollingFileAppender;

/**
 * Extends the <code>RollingFileAppender</code> to prevent the header from being added to output files that already have content.
 */
public class CsvAuditFileAppender extends RollingFileAppender
{
  public CsvAuditFileAppender()
  {
    super();
  }
  
  /**
   * Only write the header if the open file is empty
   */
  @Override
  public void writeHeader()
  {
    File file = new File(this.getFile());
    
    // The header is written only for an existing, empty file, so reopening a log that already has
    // content does not repeat the header.
    if (file.exists() && file.length() == 0)
      super.writeHeader();
  }
}
