/*
 * A MimeMessage that keeps its body as the stream left after parsing the headers, and that can
 * write itself with a computed Content-Length header. writeWithContentLength first streams the
 * transfer-encoded body into one VirtualData buffer and measures it. It then sets Content-Length
 * and writes the headers, unfolded if asked, into a second buffer. It returns both buffers,
 * headers first, in a VirtualDataMultipart. writeWithContentLengthTo streams that result and frees
 * it. Header ignore lists are the caller's list joined with defaultHeaderIgnoreList, and
 * Message-ID generation can be switched off.
 */
package com.elronor.packager.mime;

import com.elronor.packager.mime.util.MimeContentUtility;
import com.elronor.util.VirtualData;
import com.elronor.util.VirtualDataMultipart;
import com.elronor.util.VirtualDataOutputStream;
import com.elronor.util.io.IoUtil;
import com.sun.mail.util.FolderClosedIOException;
import com.sun.mail.util.LineOutputStream;
import com.sun.mail.util.MessageRemovedIOException;
import com.sun.mail.util.PropUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Enumeration;

import javax.mail.FolderClosedException;
import javax.mail.Message;
import javax.mail.MessageRemovedException;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeMessage;

import org.apache.log4j.Logger;

public class StreamingMimeMessage
   extends MimeMessage
{
   private static final Logger logger =
      Logger.getLogger("com.elronor.packager.mime.StreamingMimeMessage");
   /**
    * Starts true, so saveChanges keeps the normal MimeMessage Message-ID update until
    * setGenerateMessageIDHeader(false) is called.
    */
   private boolean generateMessageIDHeader = true;
   /**
    * The Default Constructor for an StreamingMimeMessage
    */
   public StreamingMimeMessage()
   {
      // Casting null to Session selects the MimeMessage(Session) constructor, so the message has
      // no session properties.
      super((Session)null);
   }
   
   /**
    * The Constructor
    * 
    * @param is
    * @throws MessagingException
    */
   public StreamingMimeMessage(InputStream is)
      throws MessagingException
   {
      this();
      parse(is);
      // Marking the message saved lets writeTo and writeWithContentLength skip saveChanges, so the
      // parsed headers are written as they were read.
      saved = true;
   }

   /**
    * @see javax.mail.Part#getContent()
    */
   @Override
   public Object getContent()
      throws IOException, MessagingException
   {
      // A repeat call returns the cached object; only a Multipart or Message built from a byte
      // array or content stream is cached, and only while the mail.mime.cachemultipart system
      // property is true, its default.
      if(cachedContent != null)
      {
         return cachedContent;
      }
      Object c;
      try
      {
         c = getDataHandler().getContent();
      }
      catch(FolderClosedIOException fex)
      {
         // IO-level folder and removal errors from the data handler are rethrown as their
         // MessagingException equivalents, keeping the folder and message text.
         throw new FolderClosedException(fex.getFolder(), fex.getMessage());
      }
      catch(MessageRemovedIOException mex)
      {
         throw new MessageRemovedException(mex.getMessage());
      }
      boolean cacheMultipart = PropUtil.getBooleanSystemProperty("mail.mime.cachemultipart", true);
      if((cacheMultipart)
      && ((c instanceof Multipart)
      ||  (c instanceof Message))
      && ((content != null)
      ||  (contentStream != null)))
      {
         cachedContent = c;
      }
      return c;
   }
   
   public InputStream getContentStream()
      throws MessagingException
   {
      // Byte content gives a fresh stream on each call, but contentStream is returned itself, so
      // successive callers share its read position. With neither set, MessagingException is
      // thrown.
      if(content != null)
      {
         return new ByteArrayInputStream(content);
      }
      if(contentStream != null)
      {
         return contentStream;
      }
      throw new MessagingException("No content");
   }
   
   
   /**
    * @see javax.mail.Part#getFileName()
    */
   @Override
   public String getFileName()
      throws MessagingException
   {
      return StreamingMimeBodyPart.getFileNameFix(this);
   }
   
   public void getFileName(String filename)
      throws MessagingException
   {
      // Takes a name and delegates to the same helper as setFileName.
      StreamingMimeBodyPart.setFileNameFix(this, filename);
   }
   
   public void addHeaders(InternetHeaders headers)
      throws MessagingException
   {
      StreamingMimeBodyPart.addHeaders(this, headers);
   }
   
   public void setHeaders(InternetHeaders headers)
      throws MessagingException
   {
      StreamingMimeBodyPart.setHeaders(this, headers);
   }
   
   public InternetHeaders getHeaders()
      throws MessagingException
   {
      return StreamingMimeBodyPart.getHeaders(this);
   }
   
   protected void parse(InputStream is)
      throws MessagingException
   {
      // A null stream is rejected with IllegalArgumentException rather than MessagingException.
      if (is == null) throw new IllegalArgumentException(getClass().getName() + " cannot parse null InputStream");
		
      // Buffer the stream unless it is already buffered
      if (!(is instanceof ByteArrayInputStream) &&
          !(is instanceof BufferedInputStream))
         is = new BufferedInputStream(is);
		
      // Reading the headers consumes the input up to the blank line, so the stream kept below
      // starts exactly at the body.
      headers = createInternetHeaders(is);
		
      contentStream = is;
      
      // Reset the modified flag
      modified = false;
   }
   
   @Override
   public void setFileName(String filename)
      throws MessagingException
   {
      StreamingMimeBodyPart.setFileNameFix(this, filename);
   }
   
   /**
    * Writes the encoded message content to the given stream.
    */
   protected void writeContentTo(OutputStream os)
      throws IOException, MessagingException
   {
      logger.debug("Writing message content to output stream");
      // Wraps the target so the body is written in the Content-Transfer-Encoding that getEncoding
      // reports.
      os = MimeContentUtility.encode(os, getEncoding());
		
      getDataHandler().writeTo(os);
      os.flush();
      logger.debug("Wrote message content to output stream");

   }
   
   public VirtualData writeWithContentLength()
      throws IOException, MessagingException
   {
      return writeWithContentLength(false);
   }
   
   public VirtualData writeWithContentLength(String[] ignoreList)
      throws IOException, MessagingException
   {
      return writeWithContentLength(ignoreList, false);
   }
   
   protected String[] defaultHeaderIgnoreList()
      throws MessagingException
   {
      return StreamingMimeBodyPart.defaultHeaderIgnoreList(this);
   }
   
   /**
    * @see javax.mail.internet.MimeMessage#writeTo(OutputStream)
    */
   @Override
   public void writeTo(OutputStream outputstream)
      throws IOException, MessagingException
   {
      writeTo(outputstream, null);
   }
   
   /**
    * @see javax.mail.internet.MimeMessage#writeTo(OutputStream, String[])
    */
   public void writeTo(OutputStream outputstream, String[] ignoreList)
      throws IOException, MessagingException
   {
      // Do we need to save ourselves first?
      if (!saved)
         saveChanges();
      
      // Now make some noise about writing the complete message
      String[] combinedHeaderIgnoreList = combineHeaderIgnoreLists(ignoreList, defaultHeaderIgnoreList());
      // The guard avoids building the list text when debug is off; a null list is logged as empty.
      if (logger.isDebugEnabled())
      {
         logger.debug("Writing complete message to output stream; ignoring headers " + Arrays.asList(
            combinedHeaderIgnoreList == null?new String[0]:combinedHeaderIgnoreList));
      }
      
      // Write out the message headers and the body content
      StreamingMimeBodyPart.writeToFix(this, outputstream, combinedHeaderIgnoreList);
      logger.debug("Wrote complete message to output stream");
   }
   
	
   /**
    * The order matters: the body must be fully written before its length is known, so the headers
    * are written last. On any failure both buffers are freed and the stream closed. On success the
    * caller owns the returned data and must free it, as writeWithContentLengthTo does.
    */
   public VirtualData writeWithContentLength(String[] ignoreList, boolean doNotFoldHeaders)
      throws IOException, MessagingException
   {
      VirtualData content = new VirtualData();
      VirtualData headers = new VirtualData();
      VirtualDataMultipart message = new VirtualDataMultipart();
      
      // Do we need to save ourselves first?
      if (!saved)
         saveChanges();
      
      // Stream the content into its VirtualData buffer
      VirtualDataOutputStream out = null;
      boolean written = false;
      try
      {
         out = new VirtualDataOutputStream(content);
         writeContentTo(out);
         out.close();
		
         // Now that we know the content length, set the header appropriately
         long contentLength = content.length();
         // The length counts encoded bytes, so a body that encodes to 1024 bytes gets
         // "Content-Length: 1024", replacing any earlier value on this message.
         setHeader("Content-Length", String.valueOf(contentLength) );
		
         // Stream the headers into their VirtualData buffer
         out = new VirtualDataOutputStream(headers);
         writeHeadersTo(out, combineHeaderIgnoreLists(
            ignoreList, defaultHeaderIgnoreList()), doNotFoldHeaders);
		
         out.close();
         // Set only after both streams close cleanly, so a failure in either write triggers the
         // cleanup below.
         written = true;
      }
      finally
      {
         if (!written)
         {
            IoUtil.close(out);
            content.free();
            headers.free();
         }
      }
		
      // Add the headers elem then the content, to the resulting multipart
      message.addVirtualData(headers);
      // The headers go in first so the combined output reads headers, blank line, then body.
      message.addVirtualData(content);
		
      return message;

   }
   
   public void writeWithContentLengthTo(OutputStream os)
      throws IOException, MessagingException
   {
      writeWithContentLengthTo(os, false);
   }

   public void writeWithContentLengthTo(OutputStream os, boolean doNotFoldHeaders)
      throws IOException, MessagingException
   {
      writeWithContentLengthTo(os, defaultHeaderIgnoreList(), doNotFoldHeaders);
   }

   public void writeWithContentLengthTo(OutputStream os, String[] ignoreList)
      throws IOException, MessagingException 
   {
      writeWithContentLengthTo(os, ignoreList, false);
   }
   
   public void writeWithContentLengthTo(OutputStream os, String[] ignoreList, boolean doNotFoldHeaders)
      throws IOException, MessagingException 
   {
      
      VirtualData vd = null;
      try
      {
         vd = writeWithContentLength(ignoreList, doNotFoldHeaders);
         vd.writeTo(os);
      }
      finally
      {
         // Frees the buffers even when writing to os fails.
         if (vd != null) vd.free();
      }
   }
   
   public VirtualData writeWithContentLength(boolean doNotFoldHeaders)
      throws IOException, MessagingException
   {
      return writeWithContentLength(defaultHeaderIgnoreList(), doNotFoldHeaders);
   }
   
   protected String unfoldHeader(String header) throws MessagingException
   {
      int index;
      // Each pass replaces the first CRLF followed by a space, or failing that by a tab, with one
      // space, so "Subject: a\r\n b" becomes "Subject: a b": the index is 10, and substring(0, 10)
      // + " " + substring(13) gives the result.
      while ((index = header.indexOf("\r\n ")) != -1 ||
         (index = header.indexOf("\r\n\t")) != -1)
      {
         header = header.substring(0, index) + " " + header.substring(index + 3);
      }
      return header;
   }
   
   /**
    * Writes the headers not in the ignore list, optionally unfolded,
    * followed by a blank line.
    */
   protected void writeHeadersTo(OutputStream os, String[] ignoreList, boolean doNotFoldHeaders)
      throws IOException, MessagingException
   {
      if (logger.isDebugEnabled())
      {
         logger.debug("Writing message headers to output stream; folding=" + !doNotFoldHeaders + ", ignoring " + 
            Arrays.asList(ignoreList == null?new String[0]:ignoreList));
      }
      // A null ignore list excludes nothing, so every header line is written.
      Enumeration hdrLines = getNonMatchingHeaderLines(ignoreList);
      String header;
      LineOutputStream los = new LineOutputStream(os);
      while (hdrLines.hasMoreElements())
      {
         header = (String)hdrLines.nextElement();
         los.writeln(doNotFoldHeaders ? unfoldHeader(header) : header);
      }
      // The empty line ends the header block, as MIME requires before the body.
      los.writeln();
      os.flush();
      logger.debug("Wrote message headers to output stream");
   }
   
	
	
   // Combines header ignore list arrays as necessary
   protected String[] combineHeaderIgnoreLists(String[] list1, String[] list2)
   {
      // When one list is null or empty the other is returned as is, which may be null; otherwise a
      // new array holds list1 then list2, so lists of 2 and 3 names give 5.
      if ((list1 == null) || (list1.length == 0))
      {
         return list2;
      }
      else if ((list2 == null) || (list2.length == 0))
      {
         return list1;
      }
      else
      {
         String[] newList = new String[list1.length + list2.length];
         System.arraycopy(list1, 0, newList, 0, list1.length);
         System.arraycopy(list2, 0, newList, list1.length, list2.length);
         return newList;
      }
   }
   
   /**
    * @param generateMessageIDHeader The generateMessageIDHeader to set.
    */
   public void setGenerateMessageIDHeader(boolean generateMessageIDHeader)
   {
      this.generateMessageIDHeader = generateMessageIDHeader;
   }
   
   /**
    * @see javax.mail.internet.MimeMessage#updateMessageID()
    */
   @Override
   protected void updateMessageID()
      throws MessagingException
   {
      // When disabled, saveChanges leaves any existing Message-ID, or its absence, unchanged.
      if (generateMessageIDHeader) super.updateMessageID();
   }
   
}
