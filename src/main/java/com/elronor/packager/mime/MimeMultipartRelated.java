/*
 * Models a "multipart/related" body whose extra Content-Type parameters describe the root part:
 * its type, kept split into primary and sub type, plus optional start and start-info values.
 * Parsing from a DataSource first lets the superclass read the parts, then copies those parameters
 * from the source's Content-Type. The no-argument setContentTypeParameters writes them back,
 * filling a missing type from the root part's own content type. getRootBodyPart finds the root as
 * the first part when start is absent, otherwise as the part whose Content-ID matches start, with
 * or without angle brackets.
 */
package com.elronor.packager.mime;

import com.dalrolia.util.StringUtil;
import com.elronor.packager.mime.util.MimeUtility;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.internet.ContentType;
import javax.mail.internet.ParseException;

import org.apache.log4j.Logger;

public class MimeMultipartRelated
  extends MimeMultipartMixed
{
  /**
   * The root type is held as two halves; getRootType rejoins them only when both are non-blank.
   */
  protected String rootPrimaryType;
  protected String rootSubType;
  protected String rootStart;
  protected String rootStartInfo;

  private static final Logger logger = Logger.getLogger(MimeMultipartRelated.class);

  public MimeMultipartRelated()
  {
    super("related");
  }

  public MimeMultipartRelated(DataSource ds)
    throws MessagingException
  {
    super(ds);
    setContentTypeParameters(ds);
  }

  public void setRootPrimaryType(String s)
  {
    rootPrimaryType = s;
  }

  public void setRootSubType(String s)
  {
    rootSubType = s;
  }

  public void setRootType(String primaryType, String subType)
  {
    setRootPrimaryType(primaryType);
    setRootSubType(subType);
  }

  public void setRootStart(String s)
  {
    rootStart = s;
  }

  public void setRootStartInfo(String s)
  {
    rootStartInfo = s;
  }

  public String getRootPrimaryType()
  {
    return rootPrimaryType;
  }

  public String getRootSubType()
  {
    return rootSubType;
  }

  public String getRootType()
  {
    if (StringUtil.isNullEmptyOrBlank(rootPrimaryType) ||
        StringUtil.isNullEmptyOrBlank(rootSubType))
    {
      return null;
    }

    // For example "text" and "xml" join to "text/xml".
    return (rootPrimaryType + String.valueOf('/') + rootSubType);
  }

  public String getRootStart()
  {
    return rootStart;
  }

  public String getRootStartInfo()
  {
    return rootStartInfo;
  }

  protected void setContentTypeParameters()
    throws MessagingException
  {
    String rootType = getRootType();

    if (StringUtil.isNullEmptyOrBlank(rootType))
    {
      // Type parameter is empty. Try to populate it from the part.
      rootType = getRootTypeFromBodyPart();

      // No type was set and none could be derived from the root part, so the required type
      // parameter cannot be written.
      if (rootType == null)
      {
        throw new MessagingException("Content-Type type parameter not specified for multipart/related");
      }

      // Storing the derived type makes later getRootType calls return it without looking at the
      // part again.
      setRootType(rootType);
    }

    setContentTypeParameter("type", rootType);
    setContentTypeParameter("start", rootStart);
    setContentTypeParameter("start-info", rootStartInfo);
  }

  protected void setContentTypeParameters(DataSource ds)
    throws MessagingException
  {
    String ctString = ds.getContentType();
    ContentType contentType;

    try
    {
      contentType = new ContentType(ctString);
    }
    catch (ParseException pe)
    {
      throw new MessagingException("Bad multipart/related Content-Type: " + ctString);
    }

    setRootType(contentType.getParameter("type"));
    setRootStart(contentType.getParameter("start"));
    // A missing parameter comes back as null, so a source without a type parameter leaves both
    // halves of the root type cleared.
    setRootStartInfo(contentType.getParameter("start-info"));
  }

  /**
   * A blank value clears both halves; otherwise parameters are dropped, so "application/xml;
   * charset=UTF-8" stores "application" and "xml".
   */
  public void setRootType(String rootType)
    throws MessagingException
  {
    if (StringUtil.isNullEmptyOrBlank(rootType))
    {
      setRootPrimaryType(null);
      setRootSubType(null);
      return;
    }

    ContentType contentType;

    try
    {
      contentType = new ContentType(rootType);
    }
    catch (ParseException pe)
    {
      throw new MessagingException("Bad multipart/related Content-Type type parameter: " + rootType);
    }

    setRootPrimaryType(contentType.getPrimaryType());
    setRootSubType(contentType.getSubType());
  }

  public BodyPart getRootBodyPart()
    throws MessagingException
  {
    // Built once so that both failure paths report the same message.
    String error = "Unable to find root body part of multipart/related with type=" + getRootType() +
                   " and start=" + rootStart;

    try
    {
      if (rootStart == null)
      {
        // With no start parameter the first part is the root; on an empty multipart this index
        // fails, and the catch below turns that into a MessagingException.
        return getBodyPart(0);
      }

      // Looks the part up by Content-ID, which gives null when nothing matches.
      BodyPart part = getBodyPart(rootStart);

      if (part == null)
      {
        // The start parameter may lack the enclosing angle brackets of the Content-ID
        part = getBodyPart(MimeUtility.addEnclosingAngleBrackets(rootStart));
      }

      if (part == null)
      {
        logger.error(error);
        throw new MessagingException(error);
      }

      return part;
    }
    catch (IndexOutOfBoundsException ioobe)
    {
      logger.error(error, ioobe);
      throw new MessagingException(error, ioobe);
    }
  }

  public static MimeMultipartRelated createContent(DataSource ds)
    throws MessagingException
  {
    return new MimeMultipartRelated(ds);
  }

  /**
   * Returns only the base type of the root part, e.g. "text/html" for "text/html; charset=UTF-8";
   * when the root cannot be found or its type cannot be parsed, the error is logged and null
   * returned.
   */
  protected String getRootTypeFromBodyPart()
  {
    try
    {
      BodyPart part = getRootBodyPart();
      DataHandler dataHandler = part.getDataHandler();
      return (dataHandler == null) ? null : new ContentType(dataHandler.getContentType()).getBaseType();
    }
    catch (MessagingException me)
    {
      logger.error("Unable to get type from root body part of multipart/related with type=" + getRootType() +
                   " and start=" + rootStart, me);
    }

    return null;
  }
}
