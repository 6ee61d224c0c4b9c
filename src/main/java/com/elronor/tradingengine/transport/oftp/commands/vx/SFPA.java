package com.elronor.tradingengine.transport.oftp.commands.vx;

import com.elronor.tradingengine.transport.oftp.OftpUtil;
import com.elronor.tradingengine.transport.oftp.commands.OftpCommand;
import com.elronor.tradingengine.transport.oftp.commands.OftpCommandException;

import java.nio.ByteBuffer;

/**
 * SFPA command: carries an answer count, 17 bytes wide in version 2.0 and 9 bytes otherwise.
 */
public class SFPA extends OftpCommand {

  public static final String COMMAND_CHAR = "2";

  private OftpCommandFields SFPACMD;
  private OftpCommandFields SFPAACNT;

  private int version;

  /**
   * The answer count has no default. setAnswerCount or parseCommand must run before
   * getCommandLength or getCommandStream.
   */
  public SFPA(int version) {
    this.version = version;
    SFPACMD = new OftpCommandAsciiField("SFPACMD", COMMAND_CHAR, 1);
  }

  /**
   * Gets the command character abbreviation of the class
   *
   * @return String representation of the command character abbreviation
   */
  public String getCommandChar() {
    return SFPACMD.getUnformattedValue();
  }

  /**
   * Sets the answer count
   *
   * @param count the answer count
   */
  public void setAnswerCount(long count) {
      // The width follows the version given to the constructor, so it matches what parseCommand
      // reads for the same instance.
      int fldsize = (isVersion20(version)) ? 17 : 9;
      this.SFPAACNT = new OftpCommandNumberField("SFPAACNT", count, fldsize);
  }

  /**
   * Gets the answer count
   *
   * @return the answer count
   */
  public long getAnswerCount() {
    // A long is needed because a 17-digit count exceeds the int range.
    return Long.parseLong(SFPAACNT.getUnformattedValue());
  }

  /**
   * Implementation of this method must be able to populate the values in its own instance
   * variables. When this method returns all the setter equivalent to the properties in the byte
   * stream are set.
   *
   * @param byteStream This implementation will take all the values from the byte stream and
   *     populate the values in its own instance variables.
   * @throws OftpCommandException OFTP specific exception to capture parsing errors
   */
  public void parseCommand(final byte[] byteStream) throws OftpCommandException {
    // This check runs before the try, so an empty array throws ArrayIndexOutOfBoundsException
    // rather than OftpCommandException.
    if (byteStream[0] != '2') {
      throw new OftpCommandException(
          "The byte stream does not start with the SFPA command character: "
              + OftpUtil.arrayToString(byteStream));
    }

    try {
      ByteBuffer buffer = ByteBuffer.wrap(byteStream);
      SFPACMD = new OftpCommandAsciiField("SFPACMD", readValue(buffer, 1));

      // SFPAACNT is 17 bytes in version 2.0 and 9 bytes otherwise
      int fldsize = (isVersion20(version)) ? 17 : 9;
      SFPAACNT = new OftpCommandNumberField("SFPAACNT", readValue(buffer, fldsize));
    } catch (Exception e) {
      throw new OftpCommandException("Error parsing SFPA command stream", e);
    }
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

    command.put(SFPACMD.getFormattedValue());
    command.put(SFPAACNT.getFormattedValue());

    return command;
  }

  /**
   * Implementation of this method must return the total length of the byte stream returned by
   * getCommandStream() method.
   *
   * @return the length in int of the byte stream returned by the getCommandStream() method
   */
  public int getCommandLength() {
    // Version 2.0 gives 1 + 17 = 18 bytes, otherwise 1 + 9 = 10. The sum must match the fields put
    // by getCommandStream.
    int size = 0;

    size = size + SFPACMD.getSize();
    size = size + SFPAACNT.getSize();

    return size;
  }

  public String toString() {
    return "SFPA{" +
            "SFPACMD=" + SFPACMD +
            ", SFPAACNT=" + SFPAACNT +
            '}';
  }

  /**
   * Advances the buffer. Throws BufferUnderflowException if fewer than length bytes remain, which
   * parseCommand wraps.
   */
  private byte[] readValue(ByteBuffer in, int length) {
    byte[] value = new byte[length];
    in.get(value);
    return value;
  }
}
