package com.elronor.tradingengine.transport.http.server;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.transport.http.HttpReadyHandler;
import com.elronor.collaboration.transport.http.HttpServerSettings;
import com.elronor.tradingengine.transport.http.ContentRange;
import com.elronor.util.ByteFormat;
import com.elronor.util.VirtualData;
import com.elronor.util.io.IoUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Decides for each POST whether its body is also written to a restart file named from the
 * request's restartId. After handle(), the caller reads the stream and the flags below.
 */
public class RestartPostHandler extends RestartHandler
{
   private static final Logger logger = Logger.getLogger(RestartPostHandler.class.getName());
   /**
    * Stays null unless handle() opens a stream. When it is set, isRestartable is true.
    */
   private BufferedOutputStream bufferedOutputStream;
   /**
    * True only when handle() opened the file without append. False when it appends to an existing
    * file.
    */
   private boolean isNewRestartFile;
   private boolean isRestartable;
   private ContentRange contentRange;

   /**
    * Creates a <code>RestartPostHandler</code>.
    * @param req The <code>HttpServletRequest</code> for which to create a restart
    *    handler.
    * @param rsp The <code>HttpServletResponse</code> paired with this
    *    <code>HttpServletRequest</code>.
    * @param settings The handler is initialized with settings from this
    *    <code>HttpServerSettings</code>.
    * @throws IOException If an I/O error occurs while initializing the handler.
    */
   public RestartPostHandler(HttpServletRequest req, HttpServletResponse rsp, HttpServerSettings settings)
                       throws IOException
   {
      super(req, rsp, settings);
      // The Content-Range is parsed once here. Both handle() and determineBodyLength() read this
      // same instance.
      contentRange = new ContentRange(req);
   }


   /**
    * Gets the <code>ContentRange</code> instance for this <code>RestartPostHandler</code>.
    * @return THe <code>ContentRange</code> instance for this
    *    <code>RestartPostHandler</code>.
    */
   public ContentRange getContentRange()
   {
      return contentRange;
   }


   /**
    * Sets up a restart file for the corresponding POST request if
    * either of these conditions are met:
    * <ul>
    *   <li>The POST request's Content-Range header specifies a byte range which it is
    *       legal to append to the existing restart file.</li>
    *   <li>The POST request's Content-Range header does not contain a byte range, but
    *       the body length is unknown or not below the configured restartable minimum
    *       (see <code>restartableMinBytes</code>).</li>
    * </ul>
    * @throws ContentRangeException If a Content-Range header was present in the
    *    corresponding POST request, but the header did not describe the body of the
    *    POST request in a legal way, or if the specified byte range was not consistent
    *    with the length of an existing restart file on the server for the same ETag.
    * @throws IOException
    */
   public void handle()
               throws IOException
   {
      if (logger.isDebugEnabled())
      {
         logger.debug("Handling HTTP restart request");
      }

      // With no ETag there is no restartId, so both flags stay false and no stream is opened.
      if (StringUtil.isNullEmptyOrBlank(restartId))
      {
         // This POST request doesn't have an ETag header, so we don't support
         // restart for this request
         if (logger.isDebugEnabled())
         {
            logger.debug("POST request is not restartable because a ETag header is not present");
         }
         return;
      }
      String reqDesc = "POST request with ETag=" + restartId;

       // check that the restart file (that's absolute path includes the
      // restart id) doesn't contain ".." or "/" path info
      // if restart file is invalid, ignore this and don't allow restart
      // if this issue is due to a malicious POST request and the server admin
      // enables restart logging, this may catch it, but at least the malicious request
      // won't get access to files outside the restart directory.
      if (!restartFile.getCanonicalPath().startsWith(getRestartDir().getCanonicalPath() + File.separator))
      {
         if (logger.isDebugEnabled())
         {
            logger.debug("Not creating the restart file. The file path for the requested file " +
                             restartFile.getName() + " is outside " + getRestartDir().getCanonicalPath() +
                             " restart directory.");
         }
         return;
      }

      //
      // Check first to see if POST request is restartable.
      //

      //
      // Case 1 - POST request has legal Content-Range header with a non-0 value for
      // restartPos.  This means that, if this is an HTTP restart attempt for a
      // message with a Content-Range header that was received on a previous request,
      // then verifyRestartConsistency() will throw a ContentRangeException
      // if the restartPos doesn't match the current file length of the restart file
      // on the server corresponding to the request's ETag header because there's no
      // way to honor the request.  If it's not a restart attempt, or if verifyRestartConsistency()
      // returns normally, then Trading Engine assumes that the restart file is there to stay
      // exactly as it is, so this restart location is valid.
      //
      // Case 2 - POST request either does not have a Content-Range header, or
      // does have a legal and consistent header, but the Content-Range header
      // defines a range that starts at 0.  If the
      // message up to this point is at least the minimum restartable byte limit
      // for this TE instance, then it is considered restartable and the restart
      // file will be opened for writing.
      //

      if (contentRange.isPresent() && contentRange.getFirstBytePos() > 0)
      {
         //
         // Case 1 (POST request with valid restart location in Content-Range header):
         // Throws ContentRangeException with documented conditions.
         //
         verifyRestartConsistency(contentRange, reqDesc);

        // This is a restart POST request.  If we get here, then it's a contiguous
         // restart request.
         if (logger.isDebugEnabled())
         {
            logger.debug(reqDesc   + " will be restarted at position " + contentRange.getFirstBytePos()
                                   + " in restart file: " + restartFile.getAbsolutePath());
         }
         // Opened in append mode so the bytes already on the server are kept.
         // verifyRestartConsistency() has just made the file's body length equal firstBytePos. For
         // example, with 1000 body bytes held and a range starting at 1000, new bytes continue at
         // 1000. isNewRestartFile stays false on this path.
         bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(restartFile, true));
         isRestartable = true;
         return;
      }

      //
      // Case 2 (POST request does not have a valid restart location in
      //         Content-Range header OR not a restart POST request) - The unit
      // of file upload depends on the external client, so there is no way for
      // Trading Engine to be certain that either 1) the POST request will not be
      // large, and it would be disadvantageous to have to redo this POST request
      // from the start if it is interrupted, or 2) that we are to expect any
      // future POST requests with the same ETag to provide the current contents
      // of the existing restart file.  In either case, the POST request may be
      // interrupted in the middle, and we would therefore like to be able to restart
      // from the failure point.
      //

      Long bodyLength = determineBodyLength(contentRange, reqDesc);

      // A null length means the size is unknown, and that still gets a restart file. Only a known
      // length below the minimum skips it. For example, with a minimum of 1000, a 999-byte body is
      // not restartable but a 1000-byte body is.
      if (bodyLength != null && bodyLength < restartableMinBytes)
      {
         if (logger.isDebugEnabled())
         {
            logger.debug(reqDesc + " and body length=" + new ByteFormat().format2(bodyLength) +
                         " is too small to justify setting up a restart file (min=" +
                         new ByteFormat().format(restartableMinBytes) + ")");
         }
         return;
      }

      // This is the first request for this ETag so create a new RestartFile to
      // recover from a failure part way through this transmission.
      if (logger.isDebugEnabled())
      {
         logger.debug(reqDesc + " will use new restart file: " + restartFile.getAbsolutePath());
      }
      // Without the append flag, any leftover file for this ETag is truncated, so writing starts
      // again at byte 0.
      bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(restartFile));
      isNewRestartFile = true;
      isRestartable = true;
   }


   /**
    * Checks to see if the message for this POST request is restartable.
    * @return  <code>True</code> if the corresponding POST request for this
    *    <code>RestartPostHandler</code> is restartable, <code>false</code>
    *    otherwise.
    */
   public boolean isRestartable()
   {
      return isRestartable;
   }


   /**
    * Gets the <code>BufferedOutputStream</code> for this
    * <code>RestartPostHandler</code>.
    * @return The <code>BufferedOutputStream</code> for this
    *    <code>RestartPostHandler</code>, or <code>null</code> if the message
    *    is not restartable.
    */
   public BufferedOutputStream getBufferedOutputStream()
   {
      return bufferedOutputStream;
   }

   public boolean isNewRestartFile()
   {
      return isNewRestartFile;
   }

   /**
    * Prepares a restart file for HTTP "ready" handling (i.e., storage).
    *
    * @return The <code>VirtualData</code> for the restart file.
    * @throws IOException If an error occurs while preparing the file.
    */
   public VirtualData makeReady() throws IOException
   {
      return HttpReadyHandler.getInstance().makeReady(restartFile);
   }

   /**
    * Returns the Content-Range body length when that header is present, and otherwise the
    * Content-Length value. Returns null when Content-Length is missing or blank. A non-numeric
    * value throws IllegalArgumentException, which handle() does not catch.
    */
   private Long determineBodyLength(ContentRange contentRange, String reqDesc)
                                         throws IllegalArgumentException
   {
      if (contentRange.isPresent())
      {
         return contentRange.getBodyLength();
      }

      // Not an HTTP restart attempt, and no Content-Range.
      // If there's a Content-Length header, get out that value as a long
      // for comparing to the restart body limit.
      String headerValue = req.getHeader("Content-Length");

      if (headerValue == null)
      {
         if (logger.isDebugEnabled())
         {
            logger.debug("Content-Length header is not present");
         }
         return null;
      }
      else if ("".equals(headerValue.trim()))
      {
         if (logger.isDebugEnabled())
         {
            logger.debug("Content-Length header is empty");
         }
         return null;
      }

      try
      {
         return Long.parseLong(headerValue);
      }
      catch (NumberFormatException e)
      {
         throw new IllegalArgumentException(reqDesc
                                            + " is invalid because it does not contain a valid numeric "
                                            + "Content-Length" + " header value, value="
                                            + headerValue + ".");
      }
   }


   /**
    * Determines whether a <code>Content-Range</code> header that was received
    * in the corresponding POST request for this handler is consistent with the
    * POST request and potential duplicate previous POST request with the same
    * <code>ETag</code> header for the same message (that is, whether it is
    * consistent with the current contents of the restart file on the server, if
    * there is one).
    *
    * @param contentRange The <code>ContentRange</code> for
    *    this Post request.
    * @param reqDesc Dynamically built POST request description for log messages.
    * @throws ContentRangeException If the corresponding POST request's
    *    Content-Range header does not describe the body of the POST request in a
    *    legal way, or if the specified byte range is not consistent with the
    *    length of an existing restart file on the server for the same ETag.
    * @throws IOException If a problem occurs when attempting to find the length
    *    of a restart file on the server corresponding to the POST request's
    *    ETag, if one exists.
    */
   private void verifyRestartConsistency(ContentRange contentRange, String reqDesc)
                   throws IOException
   {
      // Read before any check so that every ContentRangeException carries the server's current
      // body length. Zero is treated as no restart file.
      long fileBodyLength = getRestartFileBodyLength();

      // The range must run to the end of the entity. For example, "500-999/1000" passes (999+1 =
      // 1000) but "500-799/1000" is rejected.
      if ((contentRange.getLastBytePos() + 1) != contentRange.getOriginalBodyLength())
      {
         // The logical end of the restart body (lastBytePos+1) is not the
         // requested entity body length, indicating that this Content-Range header
         // is intended to be used to transfer a portion of a larger entity body.
         // Trading Engine only supports uploading of complete entity bodies.
         throw new ContentRangeException(reqDesc +
                                 " is invalid because lastBytePos+1 did not equal "
                                 + "instanceLength in its "
                                 + "Content-Range" + " header: " + contentRange,
                                 fileBodyLength);
      }


      // This Content-Range header is legal and defines a range of
      // content whose end is the end of the entity body, but does it
      // define the correct beginning?  The previous POST request
      // with the same ETag header might have had a different
      // beginning.

      if (fileBodyLength == 0)
      {
         // This request is a restart request, but there is no corresponding restart
         // file, so the restart location cannot be honored. This method will not create
         // the restart file.
         throw new ContentRangeException(reqDesc + " could not be honored "
                                         + "because no corresponding restart "
                                         + "file exists on the server",
                                         fileBodyLength);
      }
      else if (fileBodyLength > contentRange.getFirstBytePos())
      {
         // Example: the file holds 1500 body bytes and the range starts at 1000, so truncation is
         // 500. The raw file length shrinks by 500 and the body length becomes 1000, matching the
         // restart position.
         long truncation = (fileBodyLength - contentRange.getFirstBytePos());

         // The restart file already holds more bytes than the restart position
         // requested by the current POST request. Truncate the file to that
         // position and continue the restart.
         if (logger.isDebugEnabled())
         {
            logger.debug("Truncating restart file " + restartFile.getAbsolutePath()
                         + " by " + truncation + " bytes"
                         + " to support ContentRange of " + contentRange
                         + " when restart file already contains "
                         + fileBodyLength + " body bytes");
         }
         RandomAccessFile raf = null;
         try
         {
            // In "rws" mode the new length and file metadata are written synchronously. The
            // shortened file is therefore on disk before handle() opens its append stream.
            raf = new RandomAccessFile(restartFile, "rws");
            raf.setLength(raf.length() - truncation);
         }
         finally
         {
            // Closed in finally so the file handle is released even if setLength fails, before the
            // same file is reopened for appending.
            IoUtil.close(raf);
         }
      }
      else if (fileBodyLength != contentRange.getFirstBytePos())
      {
         // This is a restart constraint.
         // The restart file exists and does not contain bytes for this restart request
         // The restart position is beyond the end of the restart file so it
         // cannot be honored.
         // So, the range is invalid.

         // It is also possible that the client is trying to restart upload of the same
         // file, but the file on the client's side has changed (and hence the message
         // body content has changed) since the last request.  This will clearly prevent
         // the restart request from being honored.  In this case, we will fall into
         // this same code, and we will need to delete the server restart file
         // associated with the POST request's ETag so that we don't continue trying
         // to honor a part of the new message with a partial one-old-ETag compatible
         // restart file.

         deleteRestartFile();

         // Here the restart position lies past the stored bytes, for example a restart at 1200
         // when the file holds 1000. The file is deleted before throwing, so a later attempt for
         // this ETag starts again from byte 0.
         throw new ContentRangeException(reqDesc + " could not be honored "
                                         + "because restart position "
                                         + contentRange.getFirstBytePos()
                                         + " from " + "Content-Range"
                                         + " header did not agree with body size "
                                         + fileBodyLength
                                         + " for restart file on server",
                                         fileBodyLength);
      }

      // Reaching this point means the file's body length equals firstBytePos, either as found or
      // after truncation.
      if (logger.isDebugEnabled())
      {
         logger.debug(reqDesc + " passed consistency check; Corresponding "
                      + "server file has body size " + fileBodyLength
                      + ", which agrees with restart position from " + "Content-Range"
                      + " header in POST request");
      }
   }
}
