package com.elronor.tradingengine.transport.oftp.commands.vx;

import com.elronor.tradingengine.transport.oftp.OftpUtil;
import com.elronor.tradingengine.transport.oftp.commands.OftpCommand;
import com.elronor.tradingengine.transport.oftp.commands.OftpCommandException;
import com.elronor.tradingengine.transport.oftp.commands.OftpCommandUtil;

import java.nio.ByteBuffer;

/**
 * SFNA command: carries an answer reason code, a retry indicator and, in version 2.0, the length
 * and text of the answer reason.
 */
public class SFNA extends OftpCommand {

    /**
     * Must stay equal to the literal '3' that parseCommand compares the first byte against.
     */
    public static final String COMMAND_CHAR = "3";

    private OftpCommandFields SFNACMD;

    // Answer reason code
    private OftpCommandFields SFNAREAS;

    // Retry indicator (Y/N)
    private OftpCommandFields SFNARRTR;

    // Length of the answer reason text
    private OftpCommandFields SFNAREASL;

    // Free text associated with answer reason code
    private OftpCommandFields SFNAREAST;


    private int version;

    /**
     * Only the command character, the length (0) and the text (empty) get defaults here. The
     * reason code and retry indicator must be set, or parsed, before getCommandLength or
     * getCommandStream, since both read them unconditionally.
     */
    public SFNA(int version) {
        this.version = version;

        SFNACMD = new OftpCommandAsciiField("SFNACMD", COMMAND_CHAR, 1);

        SFNAREASL = new OftpCommandNumberField("SFNAREASL", 0, 3);
        SFNAREAST = new OftpCommandUTF8Field("SFNAREAST", "");
    }

    /**
     * Gets the command character abbreviation of the class
     *
     * @return String representation of the command character abbreviation
     */
    public String getCommandChar() {
        return SFNACMD.getUnformattedValue();
    }

    /**
     * Set the answer reason code
     *
     * @param reason Reason code
     */
    public void setAnswerReason(AnswerReason reason) {
        this.SFNAREAS = new OftpCommandNumberField("SFNAREAS", reason.getValue(), 2);
    }

    /**
     * Gets the answer reason code
     *
     * @return the answer reason
     */
    public AnswerReason getAnswerReason() {
        return AnswerReason.getReason(Integer.parseInt(SFNAREAS.getUnformattedValue()));
    }

    /**
     * Set the retry indicator
     *
     * @param indicator true for 'Y', false for 'N'
     */
    public void setRetryIndicator(boolean indicator) {
        char yesNo = (indicator) ? 'Y' : 'N';
        this.SFNARRTR = new OftpCommandAsciiField("SFNARRTR", yesNo, 1);
    }

    /**
     * Gets the retry indicator
     *
     * @return retry indicator
     */
    public boolean isRetryIndicator() {
        // Only an exact uppercase "Y" reads as true.
        return SFNARRTR.getUnformattedValue().equals("Y");
    }

    /**
     * Gets the length of the answer reason text
     *
     * @return the length of the answer reason text
     * @throws OftpCommandException OFTP specific exception to capture parsing errors
     */
    public int getAnswerReasonTextLength() throws OftpCommandException {
        return OftpCommandUtil.parseByteNumber(SFNAREASL.getFormattedValue());
    }

    /**
     * Defines the answer reason text
     *
     * @param desc the answer reason text
     * @throws OftpCommandException OFTP specific exception to capture parsing errors
     */
    public void setAnswerReasonText(String desc) throws OftpCommandException {
        this.SFNAREAST = new OftpCommandUTF8Field("SFNAREAST", desc);
        // The text field is rebuilt first because the length is taken from it. The length counts
        // bytes of its formatted value, not characters, and goes into a 3-byte field.
        this.SFNAREASL = new OftpCommandNumberField("SFNAREASL", SFNAREAST.getFormattedValue().length,
                3);
    }

    /**
     * Gets the answer reason text
     *
     * @return the answer reason text
     */
    public String getAnswerReasonText() {
        return SFNAREAST.getUnformattedValue();
    }

    /**
     * Implementation of this method must be able to populate the values in its own instance
     * variables. When this method returns all the setter equivalent to the properties in the byte
     * stream are set.
     *
     * @param byteStream This implementation will take all the values from the byte stream and
     *                   populate the values in its own instance variables.
     * @throws OftpCommandException OFTP specific exception to capture parsing errors
     */
    public void parseCommand(final byte[] byteStream) throws OftpCommandException {
        // This check runs before the try, so an empty array throws ArrayIndexOutOfBoundsException
        // rather than OftpCommandException.
        if (byteStream[0] != '3') {
            throw new OftpCommandException(
                    "The byte stream does not start with the SFNA command character: "
                            + OftpUtil.arrayToString(byteStream));
        }

        // Any failure inside is wrapped, including BufferUnderflowException from a stream shorter
        // than the fields. Fields already read stay replaced.
        try {
            ByteBuffer buffer = ByteBuffer.wrap(byteStream);
            SFNACMD = new OftpCommandAsciiField("SFNACMD", readValue(buffer, 1));

            SFNAREAS = new OftpCommandNumberField("SFNAREAS", readValue(buffer, 2));
            SFNARRTR = new OftpCommandAsciiField("SFNARRTR", readValue(buffer, 1));

            // Outside version 2.0 the length and text keep their earlier values, which are 0 and
            // empty text after construction.
            if (isVersion20(version)) {
                SFNAREASL = new OftpCommandNumberField("SFNAREASL", readValue(buffer, 3));
                // The text width comes from the length just read, so these two reads must stay in
                // this order.
                int fldsize = getAnswerReasonTextLength();
                SFNAREAST = new OftpCommandUTF8Field("SFNAREAST", readValue(buffer, fldsize));
            }

        } catch (Exception e) {
            throw new OftpCommandException("Error parsing SFNA command stream", e);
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
        // Rebuilds both the length and the text from an empty string, so the sizing below never
        // works on a null text.
        if (getAnswerReasonText() == null) {
            setAnswerReasonText("");
        }

        // Sized from getCommandLength, so the fields written here must be exactly the fields
        // summed there.
        ByteBuffer command = ByteBuffer.allocate(getCommandLength());

        command.put(SFNACMD.getFormattedValue());
        command.put(SFNAREAS.getFormattedValue());
        command.put(SFNARRTR.getFormattedValue());
        if (isVersion20(version)) {
            command.put(SFNAREASL.getFormattedValue());
            command.put(SFNAREAST.getFormattedValue());
        }

        return command;
    }

    /**
     * Implementation of this method must return the total length of the byte stream returned by
     * getCommandStream() method.
     *
     * @return the length in int of the byte stream returned by the getCommandStream() method
     */
    public int getCommandLength() {
        // Must sum exactly the fields put by getCommandStream, under the same version test. A
        // larger total leaves trailing zero bytes; a smaller one makes put throw
        // BufferOverflowException. In version 2.0 with a 4-byte text this is 1 + 2 + 1 + 3 + 4 =
        // 11 bytes; otherwise 1 + 2 + 1 = 4.
        int size = 0;

        size = size + SFNACMD.getSize();
        size = size + SFNAREAS.getSize();
        size = size + SFNARRTR.getSize();
        if (isVersion20(version)) {
            size = size + SFNAREASL.getSize();
            size = size + SFNAREAST.getSize();
        }

        return size;
    }

    public String toString() {
        return "SFNA{" +
                "SFNACMD=" + SFNACMD +
                ", SFNAREAS=" + SFNAREAS +
                ", SFNARRTR=" + SFNARRTR +
                ", SFNAREASL=" + SFNAREASL +
                ", SFNAREAST=" + SFNAREAST +
                '}';
    }

    /**
     * Advances the buffer by length bytes, so the call order fixes the field layout. Throws
     * BufferUnderflowException when fewer bytes remain.
     */
    private byte[] readValue(ByteBuffer in, int length) {
        byte[] value = new byte[length];
        in.get(value);
        return value;
    }
}
