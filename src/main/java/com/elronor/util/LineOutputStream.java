package com.elronor.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A subclass of FilterOutputStream that adds the ability to write
 * messages in the line-oriented fashion.
 */
public class LineOutputStream extends FilterOutputStream
{
   /**
    * Shared CRLF terminator, written after every line.
    */
   private static byte[] newline =  new byte[2];
   
      
   static {
      newline[0] = (byte)0x0D;
      newline[1] = (byte)0x0A;
   }
   
   
/**
 * Constructor.
 */   
    public  LineOutputStream( OutputStream os )
   {
      super( os );
   }


   
/**
 * Writes a line to the stream.
 * A CRLF will be automatically added to the end of the line.
 * Note: each character of the line is truncated to its low-order byte.
 */
    public void writeln( String str ) throws IOException
   {
      try
      {
         byte[] bytes =  getBytes( str );
         out.write( bytes );
         out.write( newline );
      }
      catch( Exception e )
      {
         // Any failure, including a runtime exception such as one from a null str, is rethrown as
         // IOException carrying only the message text.
         throw new IOException( e.toString() );
      }
   }

/**
 * Writes a line to the stream (consisting of a CRLF only)
 */
   public void writeln() throws IOException
   {
      try
      {  
         out.write( newline );
      }
      catch( Exception e )
      {
         throw new IOException( e.toString() );
      }
   }


   /**
    * Each char keeps only its low 8 bits and no charset is applied. 'é' (0xE9) is written as 0xE9,
    * but '€' (0x20AC) becomes 0xAC.
    */
   private byte[] getBytes( String str )
   {
      char chars[] = str.toCharArray();
      
      int i=0;
      int len = chars.length;
      byte bytes[] = new byte[len];
      
      while (i < len)
         bytes[i] = (byte)chars[i++];
      
      return bytes;
   }

}
