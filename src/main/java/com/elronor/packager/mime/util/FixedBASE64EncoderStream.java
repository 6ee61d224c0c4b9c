/*
 * Base64 encoder stream whose flush, after the encoder's own flush, writes a CR LF pair to the
 * wrapped stream and flushes it, so every flush call ends with a line break.
 */
package com.elronor.packager.mime.util;

import com.sun.mail.util.BASE64EncoderStream;

import java.io.IOException;
import java.io.OutputStream;

public class FixedBASE64EncoderStream
   extends BASE64EncoderStream
{
   public FixedBASE64EncoderStream(OutputStream out)
   {
      super( out );
   }

   public FixedBASE64EncoderStream(OutputStream out, int bytesPerLine)
   {
      super( out, bytesPerLine );
   }

   public void flush()
      throws IOException
   {
      super.flush();
      out.write( '\r' );
      out.write( '\n' );
      out.flush();
   }

}
