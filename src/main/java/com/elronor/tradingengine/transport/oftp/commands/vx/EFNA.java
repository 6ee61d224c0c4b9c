/*
 * Encodes and decodes a command carrying a two-digit answer reason code; in the version-20 layout
 * it adds a three-digit text length followed by that many bytes of reason text.
 * setAnswerReasonText keeps the length in step with the text, and parseCommand reads the length
 * before the text it sizes. getCommandLength and getCommandStream include length and text only for
 * that layout.
 */
package com.elronor.tradingengine.transport.oftp.commands.vx;

import com.elronor.tradingengine.transport.oftp.OftpUtil;
import com.elronor.tradingengine.transport.oftp.commands.OftpCommand;
import com.elronor.tradingengine.transport.oftp.commands.OftpCommandException;
import com.elronor.tradingengine.transport.oftp.commands.OftpCommandUtil;

import java.nio.ByteBuffer;

public class EFNA extends OftpCommand {

    // command character
    public final static String COMMAND_CHAR = "5";

    private OftpCommandFields EFNACMD;
    private OftpCommandFields EFNAREAS;
    private OftpCommandFields EFNAREASL;
    private OftpCommandFields EFNAREAST;

    private int version;

    public EFNA(int version) {
        EFNACMD = new OftpCommandAsciiField("EFNACMD", COMMAND_CHAR, 1);
        this.version = version;

        // Defaults of length 0 and empty text let a command be written without reason text; the
        // reason code has no default and must be set before writing.
        EFNAREASL = new OftpCommandNumberField("EFNAREASL", 0, 3);
        EFNAREAST = new OftpCommandUTF8Field("EFNAREAST", "");
    }

    public String getCommandChar() {
        return EFNACMD.getUnformattedValue();
    }

    public void setAnswerReason(AnswerReason reason) {
        EFNAREAS = new OftpCommandNumberField("EFNAREAS", reason.getValue(), 2);
    }

    public AnswerReason getAnswerReason() {
        // The two stored digits are parsed as an int, so "03" gives 3, which
        // AnswerReason.getReason then maps to a reason.
        return AnswerReason.getReason(Integer.parseInt(EFNAREAS.getUnformattedValue()));
    }

    public int getAnswerReasonTextLength() throws OftpCommandException {
        return OftpCommandUtil.parseByteNumber(EFNAREASL.getFormattedValue());
    }

    public void setAnswerReasonText(String desc) throws OftpCommandException {
        EFNAREAST = new OftpCommandUTF8Field("EFNAREAST", desc);
        // The length is taken from the formatted byte array, not the string, so it counts bytes;
        // when the formatted text uses several bytes for one character, the length exceeds
        // desc.length().
        EFNAREASL = new OftpCommandNumberField("EFNAREASL", EFNAREAST.getFormattedValue().length, 3);
    }

    public String getAnswerReasonText() {
        return EFNAREAST.getUnformattedValue();
    }

    public void parseCommand(byte[] byteStream) throws OftpCommandException {
        if (byteStream[0] != '5') {
            throw new OftpCommandException("The byte stream does not start with the EFNA command character: " + OftpUtil.arrayToString(byteStream));
        }

        try {
            ByteBuffer buffer = ByteBuffer.wrap(byteStream);
            EFNACMD = new OftpCommandAsciiField("EFNACMD", readValue(buffer, 1));
            EFNAREAS = new OftpCommandNumberField("EFNAREAS", readValue(buffer, 2));
            if (isVersion20(version)) {
                EFNAREASL = new OftpCommandNumberField("EFNAREASL", readValue(buffer, 3));
                // The decoded length decides how many bytes the text field consumes; a length
                // beyond the bytes left ends in the wrapped parse exception.
                int fldsize = getAnswerReasonTextLength();
                EFNAREAST = new OftpCommandUTF8Field("EFNAREAST", readValue(buffer, fldsize));
            }
        } catch (Exception e) {
            throw new OftpCommandException("Error parsing EFNA command stream", e);
        }
    }

    public ByteBuffer getCommandStream() throws OftpCommandException {
        // A null text is replaced by an empty one, which also resets the length field to 0.
        if (getAnswerReasonText() == null) {
            setAnswerReasonText("");
        }

        ByteBuffer command = ByteBuffer.allocate(getCommandLength());
        command.put(EFNACMD.getFormattedValue());
        command.put(EFNAREAS.getFormattedValue());
        if (isVersion20(version)) {
            command.put(EFNAREASL.getFormattedValue());
            command.put(EFNAREAST.getFormattedValue());
        }
        return command;
    }

    /**
     * In the version-20 layout a 10-byte reason text gives 1+2+3+10 = 16 bytes; otherwise the
     * command is 3 bytes.
     */
    public int getCommandLength() {
        int size = 0;
        size += EFNACMD.getSize();
        size += EFNAREAS.getSize();
        if (isVersion20(version)) {
            size += EFNAREASL.getSize();
            size += EFNAREAST.getSize();
        }
        return size;
    }

    public String toString() {
        return "EFNA{" +
                "EFNACMD=" + EFNACMD +
                ", EFNAREAS=" + EFNAREAS +
                ", EFNAREASL=" + EFNAREASL +
                ", EFNAREAST=" + EFNAREAST +
                '}';
    }

    /**
     * Read value from a byte buffer
     */
    private byte[] readValue(ByteBuffer in, int length) {
        byte[] value = new byte[length];
        in.get(value);
        return value;
    }
}
