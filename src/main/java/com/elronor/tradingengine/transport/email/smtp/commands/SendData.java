package com.elronor.tradingengine.transport.email.smtp.commands;

import com.dalrolia.util.StringUtil;
import com.elronor.util.VirtualData;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.log4j.Logger;

public class SendData {

  private static Logger logger = Logger.getLogger(
    "com.elronor.tradingengine.transport.email.smtp.commands.SendData");

  private OutputStream outputStream = null;
  private VirtualData sendData = null;

  public SendData( OutputStream outputStream, VirtualData sendData) {
    this.outputStream = outputStream;
    this.sendData = sendData;
  }

  protected void validateParameters()
    throws SmtpCommandException {

    if( outputStream == null) {
      throw new SmtpCommandException( "outputStream must not be null.");
    }
    if( sendData == null) {
      throw new SmtpCommandException( "sendData must not be null");
    }
  }

  public void execute()
    throws IOException, SmtpCommandException {
    logger.debug( "Sending data to SMTP server.");
    // The body is flushed before the trailing "\r\n". That ending stays buffered until DataEnd's
    // write and flush push it out. If the body already ends in "\r\n", an empty line is added.
    // A line that starts with a period gets a second one, which the server removes.
    byte[] data = new byte[40960];
    int prev2 = '\r';
    int prev1 = '\n';
    int count;
    sendData.setReadPosMarker( 0L);
    while( (count = sendData.read( data)) > 0) {
      int start = 0;
      for( int i = 0; i < count; i++) {
        if( data[i] == '.' && prev2 == '\r' && prev1 == '\n') {
          outputStream.write( data, start, i - start);
          outputStream.write( '.');
          start = i;
        }
        prev2 = prev1;
        prev1 = data[i];
      }
      outputStream.write( data, start, count - start);
    }
    outputStream.flush();
    outputStream.write( "\r\n".getBytes( StringUtil.getEncodingName()));
  }
}
