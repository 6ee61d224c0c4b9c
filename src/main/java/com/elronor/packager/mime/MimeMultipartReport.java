/*
 * Models a "multipart/report" body laid out by position: part 0 is plain human-readable text, part
 * 1 the machine-readable report, and an optional part 2 holds either returned headers or a
 * returned message. The setters must run in that order; each replaces whatever sits at its index,
 * so the other parts keep their positions. The report-type parameter is read from the source's
 * Content-Type when parsing, and setContentTypeParameters emits it only when it is non-blank.
 */
package com.elronor.packager.mime;

import com.dalrolia.util.StringUtil;
import com.elronor.packager.mime.content.TextPlainContent;

import java.io.IOException;

import javax.activation.DataSource;
import javax.mail.MessagingException;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;

public class MimeMultipartReport
  extends MimeMultipartContent
{
  protected String reportType;

  public MimeMultipartReport()
  {
    super("report");
  }

  public MimeMultipartReport(DataSource ds)
    throws MessagingException
  {
    super(ds);
    setSubType("report");
    // Parsing the source's Content-Type can throw ParseException, which is a MessagingException.
    ContentType ct = new ContentType(ds.getContentType());
    setReportType(ct.getParameter("report-type"));
  }

  public String getHumanReadableContent()
    throws IOException, MessagingException
  {
    return getBodyPart(0).getContent().toString();
  }

  public Object getMachineReadableContent()
    throws IOException, MessagingException
  {
    return getBodyPart(1).getContent();
  }

  public String getMachineReadableContentType()
    throws MessagingException
  {
    return getBodyPart(1).getContentType();
  }

  public Rfc822Headers getReturnedHeaders()
    throws IOException, MessagingException
  {
    // The check guards the cast, so a part 2 holding a returned message gives null here.
    if (hasReturnedHeaders())
    {
      return (Rfc822Headers)getBodyPart(2).getContent();
    }

    return null;
  }

  public MimeMessage getReturnedMessage()
    throws IOException, MessagingException
  {
    if (hasReturnedMessage())
    {
      return (MimeMessage)getBodyPart(2).getContent();
    }

    return null;
  }

  public boolean hasReturnedHeaders()
  {
    try
    {
      // The count test keeps index 2 in range; any lookup failure is reported as no headers.
      return (getCount() > 2) && (getBodyPart(2).isMimeType("text/rfc822-headers"));
    }
    catch (MessagingException me)
    {
      return false;
    }
  }

  public boolean hasReturnedMessage()
  {
    try
    {
      return (getCount() > 2) && (getBodyPart(2).isMimeType("message/rfc822"));
    }
    catch (MessagingException me)
    {
      return false;
    }
  }

  public void setHumanReadableContent(String s)
    throws MessagingException
  {
    // Removing and reinserting at index 0 leaves parts 1 and 2 where they were; on an empty report
    // the new part becomes the only one.
    if (getCount() > 0)
    {
      removeBodyPart(0);
    }

    MimeBodyPart bp = createMimeBodyPart();
    new TextPlainContent(s).setAsContent(bp);
    addBodyPart(bp, 0);
  }

  public void setMachineReadableContent(Object part, String type)
    throws MessagingException
  {
    // With 0 parts this throws; with 1 part the new one is appended at index 1; with 3 parts the
    // old part 1 is removed and the new one takes its place.
    if (getCount() < 1)
    {
      throw new MessagingException("Human readable must be set before setting machine readable");
    }

    if (getCount() > 1)
    {
      removeBodyPart(1);
    }

    MimeBodyPart bp = createMimeBodyPart();
    bp.setContent(part, type);
    addBodyPart(bp, 1);

    // Supplying a disposition notification sets the report type automatically.
    if (part instanceof com.elronor.packager.mime.MessageDispositionNotification)
    {
      setReportType("disposition-notification");
    }
  }

  public void setReturnedHeaders(Rfc822Headers headers)
    throws MessagingException
  {
    if (getCount() < 2)
    {
      throw new MessagingException("Human and machine readable must be set before setting returned headers");
    }

    if (getCount() > 2)
    {
      // Returned headers and a returned message share index 2, so setting one replaces the other.
      removeBodyPart(2);
    }

    MimeBodyPart bp = createMimeBodyPart();
    headers.setAsContent(bp);
    addBodyPart(bp, 2);
  }

  public void setReturnedMessage(MimeMessage message)
    throws MessagingException
  {
    if (getCount() < 2)
    {
      throw new MessagingException("Human and machine readable must be set before setting returned message");
    }

    if (getCount() > 2)
    {
      removeBodyPart(2);
    }

    MimeBodyPart bp = createMimeBodyPart();
    bp.setContent(message, "message/rfc822");
    addBodyPart(bp, 2);
  }

  public void setReportType(String s)
  {
    reportType = s;
  }

  public String getReportType()
  {
    return reportType;
  }

  protected void setContentTypeParameters()
    throws MessagingException
  {
    if (!StringUtil.isNullEmptyOrBlank(reportType))
    {
      setContentTypeParameter("report-type", reportType);
    }
  }
}
