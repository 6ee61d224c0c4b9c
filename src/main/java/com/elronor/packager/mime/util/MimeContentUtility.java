package com.elronor.packager.mime.util;

import com.elronor.packager.mime.MimeContent;
import com.elronor.util.codec.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

import javax.mail.MessagingException;
import javax.mail.Part;

import org.apache.log4j.Logger;

public class MimeContentUtility
{
   /**
    * One slot filled by saveException. It holds only the first failure until checkException
    * clears it. The pipes below hand their failure to their own reader instead.
    */
   static Exception        contentException = null;
   static Class            thisClass           = MimeContentUtility.class;
   private static final Logger logger = Logger.getLogger(MimeContentUtility.class);

   private MimeContentUtility() { }

    /**
     * Decodes Base64 string.
     */
   public static byte[] base64Decode(String s){
      try{
         return Base64.decode(s);
      }
      catch( java.io.IOException e ){
         logger.error("Unable to base64 decode \"" + s + '"', e);
      }
      // Returns null when the input cannot be decoded.
      return null;
    }

    /**
     * Encodes byte array to Base64.
     */
   public static String base64Encode(byte[] bytes){
      return com.elronor.util.codec.Base64.encodeWithoutLineSuffix(bytes);
    }

   /** This method allows a MimeContent object to be run as a thread
    to then be used a source for a piped input stream.
    */
   public static InputStream createPipedInputStream( final MimeContent myContent )
      throws IOException
   {
      // The content is written on its own thread so the caller can read the pipe while it is being
      // filled. Writing and reading on the same thread could block once the pipe buffer is full.
      final PipedOutputStream pos = new PipedOutputStream();
      final ContentPipe rval = new ContentPipe( pos );
      Thread t = new Thread(new Runnable() {
         public void run()
         {
            try
            {
               myContent.writeTo( pos );
            }
            catch( Exception ex )
            {
               // The reader gets this as an IOException at the end of the shortened stream.
               rval.writeError = ex;
            }
            finally
            {
               // Closing in finally lets the reader reach end of stream even after a failed write,
               // instead of waiting for more data.
               try{ pos.close(); }catch( IOException ignore ){}
            }
         }
      }, "MimeContent.getInputStream");
      
       t.start();
      return rval;
   }
   
      /** This method allows a Part object to be run as a thread
    to then be used a source for a piped input stream.
    */
   public static InputStream createPipedInputStream( final Part myPart )
      throws IOException
   {
      final PipedOutputStream pos = new PipedOutputStream();
      final ContentPipe rval = new ContentPipe( pos );
      Thread t = new Thread(new Runnable() {
         public void run()
         {
            try
            {
               myPart.writeTo( pos );
            }
            catch( Exception ex )
            {
               rval.writeError = ex;
            }
            finally
            {
               try{ pos.close(); }catch( IOException ignore ){}
            }
         }
      }, "Part.getInputStream");
      
       t.start();
      return rval;
   }
   
   public static OutputStream encode(OutputStream os,String encoding) throws MessagingException{
      // Base64 uses the subclass whose flush appends CRLF. All other encodings go to JavaMail's
      // MimeUtility.
      return "base64".equalsIgnoreCase(encoding) ? (OutputStream)new FixedBASE64EncoderStream(os) : javax.mail.internet.MimeUtility.encode(os, encoding);
    }


   /**
    * Rethrows the saved exception and clears the slot, so each failure is thrown only once.
    */
   public static synchronized void  checkException()
      throws Exception
   {
      if( contentException != null )
      {
         Exception ex = contentException;
         contentException = null;
         throw ex;
      }
   }

   public static synchronized void  saveException( Exception ex )
   {
      // Keeps the first exception and drops later ones until the slot is cleared.
      if( contentException == null )
         contentException = ex;
   }

   /**
    * The reading end of a pipe. A failure of its writer is thrown at the end of the stream, so a
    * shortened content is not read as complete.
    */
   private static class ContentPipe extends PipedInputStream
   {
      Exception writeError;

      ContentPipe( PipedOutputStream pos ) throws IOException
      {
         super( pos );
      }

      public synchronized int read() throws IOException
      {
         int b = super.read();
         if( b < 0 && writeError != null )
            throw new IOException( "Unable to write the content", writeError );
         return b;
      }
   }
}
