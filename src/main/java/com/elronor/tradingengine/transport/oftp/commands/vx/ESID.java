/*
 * Builds and parses the ESID end-session command: the character F, then a two-digit reason code,
 * then a carriage return. When isVersion20 accepts the constructor's version, a three-digit
 * reason-text length and the text sit between the reason code and the carriage return. Setters and
 * parseCommand replace whole field objects rather than editing them. getCommandLength sums the
 * field sizes, and getCommandStream writes the same fields in the same order into a buffer of
 * exactly that size. ESIDREAS has no default, so setReasonCode or parseCommand must run before
 * serializing, measuring or reading the reason code.
 */
package com.elronor.tradingengine.transport.oftp.commands.vx;

import com.elronor.tradingengine.transport.oftp.OftpUtil;
import com.elronor.tradingengine.transport.oftp.commands.OftpCommand;
import com.elronor.tradingengine.transport.oftp.commands.OftpCommandException;
import com.elronor.tradingengine.transport.oftp.commands.OftpCommandUtil;

import java.nio.ByteBuffer;

public class ESID
        extends OftpCommand
{
public static final String COMMAND_CHAR = "F";
    private OftpCommandFields ESIDCMD = new OftpCommandAsciiField("ESIDCMD", COMMAND_CHAR,
            1);
    private OftpCommandFields ESIDREAS;
    private OftpCommandFields ESIDREASL;
    private OftpCommandFields ESIDREAST;
    private OftpCommandFields ESIDCR = new OftpCommandAsciiField("ESIDCR", "\r",
            1);
    private int version;
    public ESID(int version)
    {
        this.version = version;
    // A zero length and an empty text let a version 2.0 command be written without calling
    // setReasonText.
    ESIDREASL = new OftpCommandNumberField("ESIDREASL", 0, 3);
    ESIDREAST = new OftpCommandUTF8Field("ESIDREAST", "");
    }

@Override
public String getCommandChar()
{
    return ESIDCMD.getUnformattedValue();
}

public void setReasonCode(EndSessionReason reason)
{
	ESIDREAS = new OftpCommandNumberField("ESIDREAS", reason.getValue(), 2);
}

public EndSessionReason getReasonCode()
{
    // parseInt throws an unchecked NumberFormatException if the stored text is not a number.
    return EndSessionReason.getReason(Integer.parseInt(ESIDREAS.getUnformattedValue()));
}


public int getReasonTextLength() throws OftpCommandException
{
    return OftpCommandUtil.parseByteNumber(ESIDREASL.getFormattedValue());
}

/**
 * Sets the reason text and updates the reason text length to its encoded size.
 * @param desc
 */
public void setReasonText(String desc) throws OftpCommandException
{
    // The length is the byte count of the formatted text, which can differ from the string's char
    // count. A text over 999 bytes gives a four-digit value, which the three-digit field rejects
    // with OftpCommandException when it is formatted.
    ESIDREAST = new OftpCommandUTF8Field("ESIDREAST", desc);
    ESIDREASL = new OftpCommandNumberField("ESIDREASL",
                                           ESIDREAST.getFormattedValue().length,
                                           3);
}

public String getReasonText()
{
    return ESIDREAST.getUnformattedValue();
}

@Override
public void parseCommand(byte[] byteStream) throws OftpCommandException
{
    if(byteStream[0] != 'F')
        {
		    throw new OftpCommandException("The byte stream does not start with the ESID command character: " + OftpUtil.arrayToString(byteStream));
        }
    int fldsize;
    try
        {
            ByteBuffer buffer = ByteBuffer.wrap(byteStream);
            // Fields are read in wire order from one buffer, and the trailing carriage return is
            // neither read nor checked.
            ESIDCMD = new OftpCommandAsciiField("ESIDCMD", readValue(buffer, 1));
            ESIDREAS = new OftpCommandNumberField("ESIDREAS", readValue(buffer, 2));
            if(isVersion20(this.version))
            {
                fldsize = 3;
                ESIDREASL = new OftpCommandNumberField("ESIDREASL",
                                                       readValue(buffer, fldsize));
                // Must follow the assignment above, because getReasonTextLength reads the stored
                // ESIDREASL field rather than the buffer.
                fldsize = getReasonTextLength();
                ESIDREAST = new OftpCommandUTF8Field("ESIDREAST",
                                                     readValue(buffer, fldsize));
            }
        }catch(Exception e)
            {
                throw new OftpCommandException("Error parsing ESID command stream", e);
            }
}

@Override
public ByteBuffer getCommandStream() throws OftpCommandException
{
	if(getReasonText() == null) setReasonText("");
    ByteBuffer command = ByteBuffer.allocate(getCommandLength());
    command.put(ESIDCMD.getFormattedValue());
	command.put(ESIDREAS.getFormattedValue());
    if(isVersion20(this.version))
        {
            command.put(ESIDREASL.getFormattedValue());
            command.put(ESIDREAST.getFormattedValue());
        }
	command.put(ESIDCR.getFormattedValue());

    // Returned without flip, so its position sits after the last byte written; a reader must flip
    // it or use array().
    return command;
}

@Override
public int getCommandLength()
{
    // Example without the reason fields: 1 + 2 + 1 gives a four-byte command.
    int size = 0;
    size += ESIDCMD.getSize();
	size += ESIDREAS.getSize();
    if(isVersion20(this.version))
        {
            size += ESIDREASL.getSize();
            size += ESIDREAST.getSize();
        }
    size += ESIDCR.getSize();

    return size;
}

@Override
public String toString()
{
    StringBuffer buf = new StringBuffer();
    buf.append("ESID");
    buf.append('{');
    buf.append("ESIDCMD=").append(ESIDCMD);
    buf.append(", ESIDREAS=").append(ESIDREAS);
    buf.append(", ESIDREASL=").append(ESIDREASL);
    buf.append(", ESIDREAST=").append(ESIDREAST);
    buf.append(", ESIDCR=").append(ESIDCR);
    buf.append('}');
    return buf.toString();
}

    private byte[] readValue(ByteBuffer in, int length)
    {
        byte[] value = new byte[length];
        // Throws BufferUnderflowException when fewer than length bytes remain, which parseCommand
        // wraps in OftpCommandException.
        in.get(value);
        return value;
    }
}
