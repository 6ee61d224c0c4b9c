/*
 * A multipart body with subtype "mixed", created empty or parsed from a DataSource; subclasses
 * supply their own subtype.
 */
package com.elronor.packager.mime;

import javax.activation.DataSource;
import javax.mail.MessagingException;

public class MimeMultipartMixed
  extends MimeMultipartContent
{
  public MimeMultipartMixed()
  {
    super("mixed");
  }

  public MimeMultipartMixed(DataSource ds)
    throws MessagingException
  {
    super(ds);
  }

  protected MimeMultipartMixed(String subtype)
  {
    super(subtype);
  }
}
