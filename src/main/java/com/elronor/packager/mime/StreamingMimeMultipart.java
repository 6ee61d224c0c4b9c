package com.elronor.packager.mime;

import com.dalrolia.util.StringUtil;
import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.packager.digester.MessageDigester;
import com.elronor.util.VirtualData;
import com.elronor.util.io.IoUtil;
import com.sun.mail.util.LineInputStream;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.activation.DataSource;
import javax.mail.MessagingException;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;

/**
 * Multipart whose parts are StreamingMimeBodyParts. The raw bytes pass through a message digester
 * both when parsed and when written.
 */
public class StreamingMimeMultipart
   extends MimeMultipart
{
   protected MessageDigester messageDigester = new MessageDigester();
   /**
    * This is true while parse is running. MimeMultipart.addBodyPart calls parse(), so without this
    * flag every part added during parsing would start parsing again.
    */
   protected AtomicBoolean isInprocess = new AtomicBoolean(false);

   /**
    * Creates a Default StreamingMimeMultipart object.
    * 
    */

   public StreamingMimeMultipart()
   {
      super();
   }

   /**
    * Creates a StreamingMimeMultipart object with a specified sub type.
    */
   public StreamingMimeMultipart(String subType)
   {
      super(subType);
   }

   public AtomicBoolean getIsInprocess()
   {
      return isInprocess;
   }

   protected MimeBodyPart createMimeBodyPart()
   {
      return new StreamingMimeBodyPart();
   }

   protected MimeBodyPart createMimeBodyPart(InternetHeaders headers, byte[] content)
      throws MessagingException
   {
      return new StreamingMimeBodyPart(headers, content);
   }

   protected MimeBodyPart createMimeBodyPart(InternetHeaders headers, VirtualData content)
      throws MessagingException
   {
      return new StreamingMimeBodyPart(headers, content);
   }

   protected MimeBodyPart createMimeBodyPart(InternetHeaders headers, InputStream content)
      throws MessagingException
   {
      return new StreamingMimeBodyPart(headers, content);
   }


   /**
    * The digest covers only the bytes that have passed through the digester so far. It is complete
    * only after a full parse or writeTo.
    */
   public byte[] getDigest()
   {
      return messageDigester.getDigest();

   }

   public AlgorithmIdentifier getDigestAlgorithm()
   {
      return messageDigester.getDigestAlgorithm();

   }

   protected void parse()
      throws MessagingException
   {
      InputStream in = null;
      // This check is made before locking, so any caller returns at once, with the parts added so
      // far, while parsing is under way.
      if (isInprocess.get()) {
         return;
      }


      synchronized(this)
      {
         if (parsed)
            return;
         try
         {

            // The digester wraps the source before the buffer does. Mark and reset replays are
            // then served by the buffer, so the digester sees each source byte only once.
            InputStream tempIS = ds.getInputStream();
            in = messageDigester.getDigestedStream(tempIS);

            // The boundary scan depends on mark and reset, which the buffer provides.
            if (!(in instanceof ByteArrayInputStream) &&
                !(in instanceof BufferedInputStream))
               in = new BufferedInputStream(in);
         }
         catch (Exception ex)
         {
            throw new MessagingException("No inputstream from datasource");
         }

         ContentType cType;
         try {
            cType = new ContentType(contentType);
         }
         catch (MessagingException e) {
            IoUtil.close(in);
            throw e;
         }
         String boundary = "--" + cType.getParameter("boundary");

         int bl = boundary.length();
         byte[] bndbytes;
         try {

            // The boundary is compared byte by byte with the stream, so it must use the same
            // encoding as the data.
            bndbytes = boundary.getBytes(StringUtil.getEncodingName());
         }
         catch (UnsupportedEncodingException e) {
            IoUtil.close(in);
            throw new MessagingException("Unable to get bytes for boundary string: " + boundary, e);

         }

         LineInputStream lin = null;
         String line;
         try {
            isInprocess.set(true);
            lin = new LineInputStream(in);

            // Skip the preamble
            while ((line = lin.readLine()) != null)
            {
               // Preamble lines are skipped. Reaching the end of the stream without finding the
               // boundary is an error.
               if( line.trim().equals(boundary))
                  break;
            }

            if (line == null)
               throw new MessagingException("Missing start boundary");

            // Read and process body parts until we see
            // the final boundary line.
            boolean done = false;
            while(!done)
            {

               // At this point we are at the beginning of a line,
               // just after a boundary.

               // First, parse and load the message part headers.
               InternetHeaders headers = new InternetHeaders(in);
               BodyPartWriter bpw;
               if (!in.markSupported())
                  throw new MessagingException("Stream doesn't support mark");

               // Now, the fun begins.  We don't know how big each
               // body part is, so we have to search byte by byte
               // for the next boundary.  When we find it, we're done
               // with this body part.  Since we can't push arbitrary
               // bytes back into the input stream, we have to keep
               // track of the first part of a line to see if it contains
               // the boundary string.  We use the marking feature of the
               // input stream to remember where we started.
               //
               // Note that this code compares bytes, FYI.

               bpw = new BodyPartWriter(null);
               boolean bol = true;
               // EOL stuff is to avoid reading too much...
               int eol1 = -1;
               int eol2 = -1;
               while (true)
               {
                  if (bol)
                  {
                     // The mark must cover the boundary, "--", CRLF and up to 1000 whitespace
                     // bytes. For example, a boundary line of "--abc" (bl=5) gives 1009.
                     in.mark(bl + 4 + 1000); // bnd + "--\r\n" + lwsp
                     int i = 0;
                     for (; i < bl; i++) {
                        if (in.read() != bndbytes[i])
                           break;
                     }
                     if (i == bl)
                     {
                        // matched the boundary, check for last boundary
                        int b2 = in.read();
                        if (b2 == '-')
                        {
                           if (in.read() == '-')
                           {
                              // After the closing boundary, the epilogue is read and thrown away,
                              // so it still passes through the digester.
                              done = true;
                              // ignore trailing text
                              while ((b2 = in.read()) != -1)
                              {
                              }
                              break;          // out of loop
                           }
                        }

                        // skip linear whitespace
                        while (b2 == ' ' || b2 == '\t')
                           b2 = in.read();
						
                        // check for end of line
                        if (b2 == '\n')
                           break;      // got it!  break out of the loop
                        // A lone CR is accepted as the end of the boundary line.
                        if (b2 == '\r')
                        {
                           in.mark(1);
                           if (in.read() != '\n')
                              in.reset();
                           break;          // got it!  break out of the loop
                        }
                     }
                     // This is not a boundary, so the line is replayed as content. The previous
                     // line break is written only now, because the break just before a boundary
                     // belongs to the boundary and not to the part.
                     in.reset();
                     if (eol1 != -1)
                     {
                        bpw.write(eol1);
                        if (eol2 != -1)
                           bpw.write(eol2);
                        eol1 = eol2 = -1;
                     }
                  }

                  // read and write a line of content
                  int b;
                  // If the stream ends without a closing boundary, parsing stops and the last part
                  // keeps what was read.
                  if ((b = in.read()) < 0)
                  {
                     done = true;
                     break;
                  }

                  // check for EOL
                  if (b == '\r' || b == '\n')
                  {
                     bol = true;
                     eol1 = b;
                     if (b == '\r')
                     {
                        in.mark(1);
                        if ((b = in.read()) == '\n')
                           eol2 = b;
                        else
                           in.reset();
                     }
                  }
                  else
                  {
                     bol = false;
                     bpw.write(b);
                  }			
               }
               // got the body part; create a MimeBodyPart object
					
               addBodyPart(createMimeBodyPart(headers, bpw.getBodyPart()));

            }// while	
         }
         catch (IOException ioex)
         {
            throw new MessagingException("IO Error", ioex);
         }
         finally {
            // The flag is cleared and the stream closed even on failure. parsed is set only after
            // a full, successful pass.
            isInprocess.set(false);
            IoUtil.close(lin);
         }
         parsed = true;
      }
   }

   /**
    * Sets the digest algorithm of the message digester
    * @param digestAlgorithm
    * 	 Algorithm of the digest
    * @throws NoSuchAlgorithmException
    * 	 This is thrown when the algorithm cannot be found.
    */
   public void setDigestAlgorithm(AlgorithmIdentifier digestAlgorithm)
      throws NoSuchAlgorithmException
   {
      messageDigester.setDigestAlgorithm( digestAlgorithm );
   }

   /** 
    * Output this MimeMultipart through the message digester.
    * 
    * @param os stream to write to
    * @exception	IOException on I/O error
    * @exception	MessagingException on error
    */

   @Override
   public void writeTo(OutputStream os) 
      throws IOException, MessagingException 
   {
      // Everything written passes through the digester, so the digest matches the bytes as
      // written.
      super.writeTo(messageDigester.getDigestedStream(os));
   }				

   public StreamingMimeMultipart(DataSource ds) 
      throws MessagingException 
   {
      super(ds);
   }
}
