package com.elronor.tradingengine.transport.oftp.commands.vx;

import com.elronor.tradingengine.transport.oftp.commands.OftpCommand;
import com.elronor.tradingengine.transport.oftp.commands.OftpCommandException;

import java.nio.ByteBuffer;

/**
 * SSRM command: a fixed message made of the command character, the "ODETTE FTP READY" text and a
 * carriage return.
 */
public class SSRM extends OftpCommand {
  /**
   * SSRM Command field
   */
  public static final String COMMAND_CHAR = "I";
  public static final String ODETTE_FTP_READY = "ODETTE FTP READY";

  private final OftpCommandFields SSRMCMD;
  private final OftpCommandFields SSRMMSG;
  private final OftpCommandFields SSRMCR;

  /**
   * The version is ignored; every version uses the same layout, 1 + 17 + 1 = 19 bytes.
   */
  public SSRM(int version) {
    this.SSRMCMD = new OftpCommandAsciiField("SSRMCMD", COMMAND_CHAR, 1);
    // The 16-character text sits in a 17-byte field.
    this.SSRMMSG = new OftpCommandAsciiField("SSRMMSG", ODETTE_FTP_READY, 17);
    this.SSRMCR = new OftpCommandAsciiField("SSRMCR", "\r", 1);
  }

  /**
   * Gets the command character abbreviation of the class
   *
   * @return String representation of the command character abbreviation
   */
  public String getCommandChar() {
    return SSRMCMD.getUnformattedValue();
  }

  /**
   * Does nothing; all values of this command are fixed.
   *
   * @param byteStream ignored
   * @throws OftpCommandException OFTP specific exception to capture parsing errors
   */
  public void parseCommand(final byte[] byteStream) throws OftpCommandException {
    // Incoming bytes are neither checked nor stored, so a received SSRM always reports the fixed
    // values set in the constructor.
    return;
  }

  /**
   * Implementation of this method must return the command stream make out of the values listed in
   * the its own instance variables. The returned stream have to be a valid transmissible stream.
   *
   * @return byte stream The command byte stream to be transmitted
   * @throws OftpCommandException OFTP specific exception to capture parsing errors
   */
  public ByteBuffer getCommandStream() throws OftpCommandException {
    ByteBuffer command = ByteBuffer.allocate(getCommandLength());

    command.put(SSRMCMD.getFormattedValue());
    command.put(SSRMMSG.getFormattedValue());
    command.put(SSRMCR.getFormattedValue());

    return command;
  }

  /**
   * Implementation of this method must return the total length of the byte stream returned by
   * getCommandStream() method.
   *
   * @return the length in int of the byte stream returned by the getCommandStream() method
   */
  public int getCommandLength() {
    // Must sum the same three fields that getCommandStream puts, or put overflows the buffer.
    int size = 0;

    size = size + SSRMCMD.getSize();
    size = size + SSRMMSG.getSize();
    size = size + SSRMCR.getSize();

    return size;
  }

  public String toString() {
    return "SSRM{" +
            "SSRMCMD=" + SSRMCMD +
            ", SSRMMSG=" + SSRMMSG +
            ", SSRMCR=" + SSRMCR +
            '}';
  }
}
