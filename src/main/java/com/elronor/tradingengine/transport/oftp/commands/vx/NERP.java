/*
 * Builds and parses the NERP command: the character N, then fixed-width fields. These are a
 * 26-char dataset name, 6 reserved chars, an 8-char date, a 10-char time, three 25-char
 * identifiers and a two-digit reason code, 128 bytes in all. When isVersion20 accepts the
 * constructor's version, a three-digit reason-text length and the text follow, then a hash and a
 * signature, each preceded by a two-octet binary length. Setters replace whole field objects, and
 * each variable part's length field is rewritten together with its body. getCommandLength,
 * getCommandStream and parseCommand all walk the fields in this order.
 */
package com.elronor.tradingengine.transport.oftp.commands.vx;

import com.elronor.businessprotocols.oftp2.Oftp2ErrorCodes;
import com.elronor.tradingengine.transport.oftp.OftpUtil;
import com.elronor.tradingengine.transport.oftp.commands.OftpCommand;
import com.elronor.tradingengine.transport.oftp.commands.OftpCommandException;
import com.elronor.tradingengine.transport.oftp.commands.OftpCommandUtil;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class NERP
        extends OftpCommand
{
    public static final String COMMAND_CHAR = "N";
    private OftpCommandFields NERPCMD = new OftpCommandAsciiField("NERPCMD", COMMAND_CHAR,
            1);
    private OftpCommandFields NERPDSN;
    private OftpCommandFields NERPRSV1 = new OftpCommandAsciiField("NERPRSV1", " ", 6);
    private OftpCommandFields NERPDATE;
    private OftpCommandFields NERPTIME;
    private OftpCommandFields NERPDEST;
    private OftpCommandFields NERPORIG;
    private OftpCommandFields NERPCREA;
    private OftpCommandFields NERPREAS;
    private OftpCommandFields NERPREASL;
    private OftpCommandFields NERPREAST;
    private OftpCommandFields NERPHSHL;
    private OftpCommandFields NERPHSH;
    private OftpCommandFields NERPSIGL;
    private OftpCommandFields NERPSIG;
    private int version;
    
    public NERP(int version)
    {
        this.version = version;
    // These defaults cover every version 2.0 field, so a command with no reason text, hash or
    // signature can be written. The dataset name, date, time, destination, originator and creator
    // have no default and must be set or parsed before getCommandLength or getCommandStream.
    NERPREAS = new OftpCommandNumberField("NERPREAS", 0, 2);
    NERPREASL = new OftpCommandNumberField("NERPREASL", 0, 3);
    NERPREAST = new OftpCommandUTF8Field("NERPREAST", new byte[0]);
    NERPHSHL = new OftpCommandBinaryField("NERPHSHL", new byte[] {0,0});
    NERPHSH = new OftpCommandBinaryField("NERPHSH", new byte[0]);
    NERPSIGL = new OftpCommandBinaryField("NERPSIGL", new byte[] {0,0});
    NERPSIG = new OftpCommandBinaryField("NERPSIG", new byte[0]);
    }

    @Override
    public String getCommandChar()
    {
        return NERPCMD.getUnformattedValue();
    }

    public void setVirtualFileDatasetName(String name)
    {
        // The name is right-padded with spaces to 26 characters only when formatted, so a longer
        // name is rejected with OftpCommandException then, not here.
        NERPDSN = new OftpCommandAsciiField("", name, 26);
    }

    public String getVirtualFileDatasetName()
    {
        return NERPDSN.getUnformattedValue();
    }

    public void setReservedField(String reserverd)
    {
        NERPRSV1 = new OftpCommandAsciiField("NERPRSV1", reserverd, 6);
    }

    public String getReservedField()
    {
        return NERPRSV1.getUnformattedValue();
    }

    public void setVirtualFileDateStamp(String date)
    {
        NERPDATE = new OftpCommandAsciiField("NERPDATE", date, 8);
    }

    public String getVirtualFileDateStamp()
    {
        return NERPDATE.getUnformattedValue();
    }

    public void setVirtualFileTimeStamp(String timestamp)
    {
        NERPTIME = new OftpCommandAsciiField("NERPTIME", timestamp, 10);
    }

    public String getVirtualFileTimeStamp()
    {
        return NERPTIME.getUnformattedValue();
    }

    public void setDestination(String destination)
    {
        // Example: "ABC" is written as ABC followed by 22 spaces.
        NERPDEST = new OftpCommandAsciiField("NERPDEST", destination, 25);
    }

    public String getDestination()
    {
        return NERPDEST.getUnformattedValue();
    }

    public void setOriginator(String originator)
    {
        NERPORIG = new OftpCommandAsciiField("NERPORIG", originator, 25);
    }

    public String getOriginator()
    {
        return NERPORIG.getUnformattedValue();
    }

    public void setCreator(String creator)
    {
        NERPCREA = new OftpCommandAsciiField("NERPCREA", creator, 25);
    }

    public String getCreator()
    {
        return NERPCREA.getUnformattedValue();
    }

    public void setReasonCode(Oftp2ErrorCodes reason)
    {
        NERPREAS = new OftpCommandNumberField("NERPREAS", reason.getValue(),
                2);
    }

    public Oftp2ErrorCodes getReasonCode()
    {
        // parseInt throws an unchecked NumberFormatException if the stored text is not a number;
        // Oftp2ErrorCodes.getReason does the mapping to a constant.
        return Oftp2ErrorCodes.getReason(Integer.parseInt(NERPREAS.getUnformattedValue()));
    }

    public int getReasonTextLength() throws OftpCommandException
    {
            // Reads the three ASCII digits of the formatted length field back into an int through
            // OftpCommandUtil.parseByteNumber.
            return OftpCommandUtil.parseByteNumber(NERPREASL.getFormattedValue());
    }

    /**
     * Sets the reason text and updates the reason text length to its encoded size.
     * @param reasonText
     */
    public void setReasoneText(String reasonText) throws OftpCommandException
    {
        NERPREAST = new OftpCommandUTF8Field("NERPREAST", reasonText);
        // The length is the byte count of the formatted text, which can differ from its char
        // count. A text over 999 bytes makes the three-digit field throw OftpCommandException when
        // it is formatted.
        NERPREASL = new OftpCommandNumberField("NERPREASL", NERPREAST.getFormattedValue().length,
                3);
    }

    public String getReasonText()
    {
        return NERPREAST.getUnformattedValue();
    }


    public int getVirtualFileHashLength() throws OftpCommandException
    {
        // The all-zero pair is answered directly as 0 without calling parseBinaryByteNumber; any
        // other pair is decoded from the two octets.
        if(Arrays.equals(NERPHSHL.getFormattedValue(), new byte[] {0,0}))
        {
            return 0;
        }
        return OftpCommandUtil.parseBinaryByteNumber(NERPHSHL.getFormattedValue());
    }

    public void setVirtualFileHash(byte[] hash)
    {
        // Null becomes an empty hash, so the body is never null and its length encodes 0. Body and
        // length are replaced together, so a 32-byte hash gives NERPHSH size 32 and a NERPHSHL
        // that encodes 32.
        if(hash == null) hash = new byte[]{};
        NERPHSH = new OftpCommandBinaryField("NERPHSH", hash);
        NERPHSHL = new OftpCommandBinaryField("NERPHSHL",
                OftpCommandUtil.binaryEncodeTwoOctetValue(hash.length));
    }

    public byte[] getVirtualFileHash() throws OftpCommandException
    {
        return NERPHSH.getFormattedValue();
    }

    public int getSignatureLength() throws OftpCommandException
    {
        if(Arrays.equals(NERPSIGL.getFormattedValue(), new byte[] {0,0}))
        {
            return 0;
        }
        return OftpCommandUtil.parseBinaryByteNumber(NERPSIGL.getFormattedValue());
    }

    public void setSignature(byte[] signature)
    {
        // Same handling as the hash: null becomes empty, and the length field is rebuilt from the
        // new body.
        if(signature == null) signature = new byte[]{};
        NERPSIG = new OftpCommandBinaryField("NERPSIG", signature);
        NERPSIGL = new OftpCommandBinaryField("NERPSIGL",
                OftpCommandUtil.binaryEncodeTwoOctetValue(signature.length));
    }

    public byte[] getSignature() throws OftpCommandException
    {
        return NERPSIG.getFormattedValue();
    }

    @Override
    public void parseCommand(byte[] byteStream) throws OftpCommandException
    {
        // Only the first byte is checked before parsing. An empty array fails here with
        // ArrayIndexOutOfBoundsException, outside the catch below.
        if(byteStream[0] != 'N')
            {
                throw new OftpCommandException("The byte stream does not start with the NERP command character: " +
                        OftpUtil.arrayToString(byteStream));
            }
        int fldsize;
        try
            {
                ByteBuffer buffer = ByteBuffer.wrap(byteStream);
                // Widths 1, 26, 6, 8, 10, 25, 25, 25 and 2 are read in wire order and sum to the
                // 128 bytes of the base command.
                NERPCMD = new OftpCommandAsciiField("NERPCMD", readValue(buffer, 1));
                NERPDSN = new OftpCommandAsciiField("NERPDSN", readValue(buffer, 26));
                NERPRSV1 = new OftpCommandAsciiField("NERPRSV1", readValue(buffer, 6));
                NERPDATE = new OftpCommandAsciiField("NERPDATE", readValue(buffer, 8));
                NERPTIME = new OftpCommandAsciiField("NERPTIME", readValue(buffer, 10));
                NERPDEST = new OftpCommandAsciiField("NERPDEST", readValue(buffer, 25));
                NERPORIG = new OftpCommandAsciiField("NERPORIG", readValue(buffer, 25));
                NERPCREA = new OftpCommandAsciiField("NERPCREA", readValue(buffer, 25));
                NERPREAS = new OftpCommandNumberField("NERPREAS", readValue(buffer, 2));
                
                if(isVersion20(this.version))
                {
                    fldsize = 3;
                    // Each length field is assigned before its getter is called, because the
                    // getters read the stored field and not the buffer. Swapping a pair would read
                    // the constructor's default length.
                    NERPREASL = new OftpCommandNumberField("NERPREAS", readValue(buffer, fldsize));
                    fldsize = getReasonTextLength();
                    NERPREAST = new OftpCommandUTF8Field("NERPREAST", readValue(buffer, fldsize));
                    fldsize = 2;
                    // Hash and signature lengths are two raw octets, unlike the three ASCII digits
                    // of the reason-text length.
                    NERPHSHL = new OftpCommandBinaryField("NERPHSHL", readValue(buffer, fldsize));
                    fldsize = getVirtualFileHashLength();
                    NERPHSH = new OftpCommandBinaryField("NERPHSH", readValue(buffer, fldsize));
                    fldsize = 2;
                    NERPSIGL = new OftpCommandBinaryField("NERPSIGL", readValue(buffer, fldsize));
                    fldsize = getSignatureLength();
                    NERPSIG = new OftpCommandBinaryField("NERPSIG", readValue(buffer, fldsize));
                }
            }catch(Exception e)
                {
                    // Underflow from readValue and any parse error both end here, with the cause
                    // kept.
                    throw new OftpCommandException("Error parsing NERP command stream", e);
                }
    }

    @Override
    public ByteBuffer getCommandStream() throws OftpCommandException
    {
		if(getSignature()==null)
			setSignature(new byte[]{});
		if(getVirtualFileHash()==null)
			setVirtualFileHash(new byte[]{}); 
		if(getReasonText()==null)
			setReasoneText("");	
        // The buffer is sized from getCommandLength, so each field's formatted bytes must match
        // its size. Ascii and number fields pad to size or throw, and binary fields take their
        // size from the value itself.
        ByteBuffer command = ByteBuffer.allocate(getCommandLength());
        command.put(NERPCMD.getFormattedValue());
        command.put(NERPDSN.getFormattedValue());
		command.put(NERPRSV1.getFormattedValue());
        command.put(NERPDATE.getFormattedValue());
		command.put(NERPTIME.getFormattedValue());
        command.put(NERPDEST.getFormattedValue());
        command.put(NERPORIG.getFormattedValue());
        command.put(NERPCREA.getFormattedValue());
		command.put(NERPREAS.getFormattedValue());
        // Unlike ESID, no carriage-return field is written after the last field.
        if(isVersion20(this.version))
        {
            command.put(NERPREASL.getFormattedValue());
            command.put(NERPREAST.getFormattedValue());
            command.put(NERPHSHL.getFormattedValue());
            command.put(NERPHSH.getFormattedValue());
            command.put(NERPSIGL.getFormattedValue());
            command.put(NERPSIG.getFormattedValue());
        }

        // Not flipped: the position sits after the last byte written.
        return command;
    }

    @Override
    public int getCommandLength()
    {
        int size = 0;
        size += NERPCMD.getSize();
        size += NERPDSN.getSize();
		size += NERPRSV1.getSize();
        size += NERPDATE.getSize();
		size += NERPTIME.getSize();
        size += NERPDEST.getSize();
        size += NERPORIG.getSize();
        size += NERPCREA.getSize();
		size += NERPREAS.getSize();
        // Example: version 2.0 with a 32-byte hash and no signature adds 3, the text size, 2, 32,
        // 2 and 0 to the base 128 bytes.
        if(isVersion20(this.version))
        {
            size += NERPREASL.getSize();
            size += NERPREAST.getSize();
            size += NERPHSHL.getSize();
            size += NERPHSH.getSize();
            size += NERPSIGL.getSize();
            size += NERPSIG.getSize();
        }

        return size;
    }

    @Override
    public String toString()
    {
        // Uses each field's toString, so fields still unset, such as NERPDSN before
        // setVirtualFileDatasetName, print as null.
        StringBuffer buf = new StringBuffer();
        buf.append("NERP");
        buf.append('{');
        buf.append("NERPCMD=").append(NERPCMD);
        buf.append(", NERPDSN=").append(NERPDSN);
        buf.append(", NERPRSV1=").append(NERPRSV1);
        buf.append(", NERPDATE=").append(NERPDATE);
        buf.append(", NERPTIME=").append(NERPTIME);
        buf.append(", NERPDEST=").append(NERPDEST);
        buf.append(", NERPORIG=").append(NERPORIG);
        buf.append(", NERPCREA=").append(NERPCREA);
        buf.append(", NERPREAS=").append(NERPREAS);
        buf.append(", NERPREASL=").append(NERPREASL);
        buf.append(", NERPREAST=").append(NERPREAST);
        buf.append(", NERPHSHL=").append(NERPHSHL);
        buf.append(", NERPHSH=").append(NERPHSH);
        buf.append(", NERPSIGL=").append(NERPSIGL);
        buf.append(", NERPSIG=").append(NERPSIG);
        buf.append('}');
        return buf.toString();
    }

    private byte[] readValue(ByteBuffer in, int length)
    {
        byte[] value = new byte[length];
        // Throws BufferUnderflowException when the stream is shorter than the declared length, for
        // example a hash length of 32 with only 10 bytes left.
        in.get(value);
        return value;
    }

}
