package com.elronor.tradingengine.transport.email.smtpserver.commands;

import com.elronor.tradingengine.transport.email.smtp.commands.SmtpCommandException;
import com.elronor.tradingengine.transport.email.smtpserver.state.ServerState;
import com.elronor.tradingengine.transport.email.smtpserver.state.SmtpServerStateException;
import com.elronor.util.VirtualData;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * <p>This class represents the DATA command in the
 * SMTP protocol. It exposes the ability to delimit
 * raw byte data per the SMTP protocol.</p>
 *
 */
@SuppressWarnings("serial")
public class Data extends SmtpCommand {

  /** The string that terminates a mail message in the DATA section */
  private static final String MESSAGE_TERMINATOR = "\r\n.\r\n";

  /**
   * <p>Default constructor</P>
   */
  public Data() {
    super();
  }

  /**
   * <p>Creates a {@link Data} command object with the given text
   *
   * @param commandLine The raw command line. This should not be
   *        <code>null</code> however it is not validated against a mail server.
   *
   * @throws SmtpCommandSyntaxException if the commandLine is invalid
   *
   * @throws SmtpCommandException if the commandLine is empty
   */
  public Data(String commandLine)
    throws SmtpCommandException, SmtpCommandSyntaxException {

    super(commandLine);
  }

  /**
   * {@link SmtpCommand#newInstance(String)}
   */
  public SmtpCommand newInstance(String commandLine)
    throws SmtpCommandException, SmtpCommandSyntaxException {
    return new Data(commandLine);
  }

  public String getCommand() {
    return "DATA";
  }

  /**
   * <p>Invokes the Data action on the target server's
   * current state</p>
   *
   * @param state The current state of the server
   *
   * @throws IOException If any error occurs communicating
   *         with the remote server (due to network error, etc.)
   *
   * @throws SmtpServerStateException    If the action results in a state transition
   *         that is not permitted
   */
  public void invoke(ServerState state)
    throws IOException, SmtpServerStateException {

    // This only triggers the state transition; the message body is read separately through
    // getMailData.
    state.data();
  }

  /**
   * Message data starts immediately after the DATA command followed by
   * <CRLF> and ends when a <CRLF>.<CRLF> sequence is encountered. This
   * method will consume data from the given InputStream until that
   * sequence is encountered and wrap the message data in a
   * {@link VirtualData} object that is sent to other processors.
   *
   * @param in The input stream to read from
   *
   * @return A new {@link VirtualData} object that this message data
   *         has been written to
   */
  public VirtualData getMailData(final InputStream in)
    throws IOException {

    VirtualData messageData = new VirtualData();

    // Reads arrive in chunks of up to 40960 bytes. A single read may return fewer, and a
    // terminator may be split across reads.
    byte[] data = new byte[40960];
    int bytesRead;

    // Read from the socket until (and including) the message termination string
    do {
      bytesRead = in.read(data);
      // A connection that closes before the terminator is an error. Data read so far is not
      // returned.
      if(bytesRead < 0) {
        throw new EOFException(
          "Connection closed before the end of the message data"
        );
      }
      // Only the bytes filled by this read are appended, never the whole buffer.
      messageData.write(data, bytesRead);
    } while(!containsMessageTerminationString(messageData));

    // Remove the message termination from the message data
    // and ready the data marker for output to file, database, etc.
    messageData.removeBytes(MESSAGE_TERMINATOR.length());
    messageData = removeDotStuffing(messageData);
    // The terminator check left the read marker near the tail, so it is moved back to the start
    // for consumers.
    messageData.setReadPosMarker(0L);

    return messageData;
  }

  /**
   * Removes the leading period that the client added to each line starting with a period. The
   * given data is freed.
   */
  public static VirtualData removeDotStuffing(VirtualData stuffed) throws IOException {
    VirtualData result = new VirtualData();
    byte[] raw = new byte[40960];
    byte[] clean = new byte[raw.length];
    // The data starts a line, as if a line break came before it.
    int prev2 = '\r';
    int prev1 = '\n';
    int count;
    stuffed.setReadPosMarker(0L);
    while ((count = stuffed.read(raw)) > 0) {
      int n = 0;
      for (int i = 0; i < count; i++) {
        if (!(raw[i] == '.' && prev2 == '\r' && prev1 == '\n')) {
          clean[n++] = raw[i];
        }
        prev2 = prev1;
        prev1 = raw[i];
      }
      result.write(clean, n);
    }
    stuffed.free();
    return result;
  }

  /**
   * This method will return true if the backing data has
   * the message termination string at the end of the backing data.
   *
   * @param responseData The backing data to check.
   *
   * @return True if the backing data has the message termination string
   *         at the end of the backing data.
   */
  protected boolean containsMessageTerminationString(VirtualData responseData) {
    // Checks only the final five bytes of everything received so far, so a terminator split across
    // two reads is still found.
    byte[] lastBytesRead = new byte[MESSAGE_TERMINATOR.length()];
    // For example, with 100 bytes stored, reading starts at 95. With fewer than five bytes, the
    // start clamps to 0 and the unfilled array slots stay zero, so there is no match.
    responseData.setReadPosMarker(
        Math.max(0L, responseData.length() - lastBytesRead.length)
    );
    responseData.read(lastBytesRead);
    // The terminator is plain ASCII, so decoding with the default charset still compares it
    // reliably.
    return MESSAGE_TERMINATOR.equals(new String(lastBytesRead));
  }
}
