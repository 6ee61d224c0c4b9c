/*
 * Encodes and decodes one command as a fixed sequence of fields: a one-character code, a
 * 26-character dataset name, reserved, date and time fields whose widths depend on the version,
 * 8-character user data, 25-character destination and originator, and, in the version-20 layout, a
 * hash and a signature each preceded by a two-byte length. Setters replace whole field objects,
 * and parseCommand refills them from a received byte array. getCommandLength and getCommandStream
 * measure and write the fields, and all three walk them in the same order, so a change to one must
 * be made to the others.
 */
package com.elronor.tradingengine.transport.oftp.commands.vx;

import com.elronor.tradingengine.transport.oftp.OftpUtil;
import com.elronor.tradingengine.transport.oftp.commands.OftpCommand;
import com.elronor.tradingengine.transport.oftp.commands.OftpCommandException;
import com.elronor.tradingengine.transport.oftp.commands.OftpCommandUtil;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class EERP extends OftpCommand {

    // command character
    public final static String COMMAND_CHAR = "E";

    /**
     * Every field is replaced rather than updated. The dataset name, date, time, destination and
     * originator start null and must be set or parsed before getCommandLength or getCommandStream,
     * which dereference them all.
     */
    private OftpCommandFields EERPCMD;
    private OftpCommandFields EERPDSN;
    private OftpCommandFields EERPRSV1;
    private OftpCommandFields EERPDATE;
    private OftpCommandFields EERPTIME;
    private OftpCommandFields EERPUSER;
    private OftpCommandFields EERPDEST;
    private OftpCommandFields EERPORIG;
    private OftpCommandFields EERPHSHL;
    private OftpCommandFields EERPHSH;
    private OftpCommandFields EERPSIGL;
    private OftpCommandFields EERPSIG;

    private int version;

    /**
     * Fills defaults for fields a sender may leave unset: spaces for reserved data (3 wide from
     * version 4 up, else 9) and for user data (8 wide). When isVersion20 is false, it also sets
     * two zero length bytes with an empty hash and signature.
     */
    public EERP(int version) {
        EERPCMD = new OftpCommandAsciiField("EERPCMD", COMMAND_CHAR, 1);
        this.version = version;

        if (!isVersion20(version)) {
            EERPHSHL = new OftpCommandBinaryField("EERPHSHL", new byte[]{0, 0});
            EERPHSH = new OftpCommandBinaryField("EERPHSH", new byte[0]);
            EERPSIGL = new OftpCommandBinaryField("EERPSIGL", new byte[]{0, 0});
            EERPSIG = new OftpCommandBinaryField("EERPSIG", new byte[0]);
        }

        int fldsize = (version >= 4 ? 3 : 9);
        EERPRSV1 = new OftpCommandAsciiField("EERPRSV1", " ", fldsize);
        EERPUSER = new OftpCommandAsciiField("EERPUSER", " ", 8);
    }

    public String getCommandChar() {
        return EERPCMD.getUnformattedValue();
    }

    public void setVirtualFileDatasetName(String name) {
        EERPDSN = new OftpCommandAsciiField("EERPDSN", name, 26);
    }

    public String getVirtualFileDatasetName() {
        return EERPDSN.getUnformattedValue();
    }

    public void setReservedField(String reserverd) {
        // The width chosen here must equal the one parseCommand reads for the same version, or
        // every later field shifts.
        int size = (isVersion14(version) ? 3 : 9);
        EERPRSV1 = new OftpCommandAsciiField("EERPRSV1", reserverd, size);
    }

    public String getReservedField() {
        return EERPRSV1.getUnformattedValue();
    }

    public void setVirtualFileDateStamp(String date) {
        // Below version 4 a value longer than six characters is cut to characters 2 to 7, so an
        // eight-character "ABCDEFGH" becomes "CDEFGH"; a value of six or fewer characters passes
        // unchanged.
        date =  version < 4 && date.length() > 6 ? date.substring(2, 8) : date;
        int size = (isVersion14(version) ? 8 : 6);
        EERPDATE = new OftpCommandAsciiField("EERPDATE", date, size);
    }

    public String getVirtualFileDateStamp() {
        return EERPDATE.getUnformattedValue();
    }

    public void setVirtualFileTimeStamp(String time) {
        // Below version 4 only the first six characters are kept, so "ABCDEFGHIJ" becomes
        // "ABCDEF".
        time =  version < 4 && time.length() > 6 ? time.substring(0, 6) : time;
        int size = (isVersion14(version) ? 10 : 6);
        EERPTIME = new OftpCommandAsciiField("EERPTIME", time, size);
    }

    public String getVirtualFileTimeStamp() {
        return EERPTIME.getUnformattedValue();
    }

    public void setUserData(String userData) {
        EERPUSER = new OftpCommandAsciiField("EERPUSER", userData, 8);
    }

    public String getUserData() {
        return EERPUSER.getUnformattedValue();
    }

    public void setDestination(String destination) {
        EERPDEST = new OftpCommandAsciiField("EERPDEST", destination, 25);
    }

    public String getDestination() {
        return EERPDEST.getUnformattedValue();
    }

    public void setOriginator(String originator) {
        EERPORIG = new OftpCommandAsciiField("EERPORIG", originator, 25);
    }

    public String getOriginator() {
        return EERPORIG.getUnformattedValue();
    }

    /**
     * Two zero bytes short-circuit to 0, and any other pair is decoded by
     * OftpCommandUtil.parseBinaryByteNumber. parseCommand uses the result as the number of hash
     * bytes to read next.
     */
    public int getVirtualFileHashLength() throws OftpCommandException {
        if (Arrays.equals(EERPHSHL.getFormattedValue(), new byte[]{0, 0})) {
            return 0;
        } else {
            return OftpCommandUtil.parseBinaryByteNumber(EERPHSHL.getFormattedValue());
        }
    }

    /**
     * The length field is rebuilt from hash.length in the same call, so after it the two-byte
     * prefix matches the hash written behind it.
     */
    public void setVirtualFileHash(byte[] hash) {
        EERPHSH = new OftpCommandBinaryField("EERPHSH", hash);
        EERPHSHL = new OftpCommandBinaryField("EERPHSHL", OftpCommandUtil.binaryEncodeTwoOctetValue(hash.length));
    }

    public byte[] getVirtualFileHash() throws OftpCommandException {
        return EERPHSH.getFormattedValue();
    }

    public int getSignatureLength() throws OftpCommandException {
        if (Arrays.equals(EERPSIGL.getFormattedValue(), new byte[]{0, 0})) {
            return 0;
        } else {
            return OftpCommandUtil.parseBinaryByteNumber(EERPSIGL.getFormattedValue());
        }
    }

    public void setSignature(byte[] signature) {
        EERPSIG = new OftpCommandBinaryField("EERPSIG", signature);
        EERPSIGL = new OftpCommandBinaryField("EERPSIGL", OftpCommandUtil.binaryEncodeTwoOctetValue(signature.length));
    }

    public byte[] getSignature() throws OftpCommandException {
        return EERPSIG.getFormattedValue();
    }

    /**
     * Reads fields strictly in wire order from the start of the array. Each readValue call
     * advances the buffer, so a wrong width for one field misaligns every later one. Bytes past
     * the last field are left unread.
     */
    public void parseCommand(byte[] byteStream) throws OftpCommandException {
        // An empty array fails on this index before the try block, so that exception reaches the
        // caller unwrapped.
        if (byteStream[0] != 'E') {
            throw new OftpCommandException("The byte stream does not start with the EERP command character: " + OftpUtil.arrayToString(byteStream));
        }

        try {
            ByteBuffer buffer = ByteBuffer.wrap(byteStream);
            EERPCMD = new OftpCommandAsciiField("EERPCMD", readValue(buffer, 1));
            EERPDSN = new OftpCommandAsciiField("EERPDSN", readValue(buffer, 26));
            int fldsize = (isVersion14(version) ? 3 : 9);
            EERPRSV1 = new OftpCommandAsciiField("EERPRSV1", readValue(buffer, fldsize));
            fldsize = (isVersion14(version) ? 8 : 6);
            EERPDATE = new OftpCommandAsciiField("EERPDATE", readValue(buffer, fldsize));
            fldsize = (isVersion14(version) ? 10 : 6);
            EERPTIME = new OftpCommandAsciiField("EERPTIME", readValue(buffer, fldsize));
            EERPUSER = new OftpCommandAsciiField("EERPUSER", readValue(buffer, 8));
            EERPDEST = new OftpCommandAsciiField("EERPDEST", readValue(buffer, 25));
            EERPORIG = new OftpCommandAsciiField("EERPORIG", readValue(buffer, 25));
            // Each length prefix is read and decoded before its data because it sets how many
            // bytes the hash or signature takes. A prefix larger than the bytes left ends in the
            // wrapped parse exception.
            if (isVersion20(version)) {
                EERPHSHL = new OftpCommandBinaryField("EERPHSHL", readValue(buffer, 2));
                fldsize = getVirtualFileHashLength();
                EERPHSH = new OftpCommandBinaryField("EERPHSH", readValue(buffer, fldsize));
                EERPSIGL = new OftpCommandBinaryField("EERPSIGL", readValue(buffer, 2));
                fldsize = getSignatureLength();
                EERPSIG = new OftpCommandBinaryField("EERPSIG", readValue(buffer, fldsize));                
            }
        } catch (Exception e) {
            throw new OftpCommandException("Error parsing EERP command stream", e);
        }
    }

    public ByteBuffer getCommandStream() throws OftpCommandException {
        // A missing hash or signature is replaced by an empty array, which also writes a
        // zero-length prefix, so the version-20 branch below and getCommandLength find every field
        // present.
        if (EERPSIG == null || getSignature() == null) {
            setSignature(new byte[0]);
        }

        if (EERPHSH == null || getVirtualFileHash() == null) {
            setVirtualFileHash(new byte[0]);
        }

        ByteBuffer command = ByteBuffer.allocate(getCommandLength());
        command.put(EERPCMD.getFormattedValue());
        command.put(EERPDSN.getFormattedValue());
        command.put(EERPRSV1.getFormattedValue());
        command.put(EERPDATE.getFormattedValue());
        command.put(EERPTIME.getFormattedValue());
        command.put(EERPUSER.getFormattedValue());
        command.put(EERPDEST.getFormattedValue());
        command.put(EERPORIG.getFormattedValue());
        if (isVersion20(version)) {
            command.put(EERPHSHL.getFormattedValue());
            command.put(EERPHSH.getFormattedValue());
            command.put(EERPSIGL.getFormattedValue());
            command.put(EERPSIG.getFormattedValue());
        }
        return command;
    }

    /**
     * Sums the fields getCommandStream writes. With isVersion14 true the fixed part is
     * 1+26+3+8+10+8+25+25 = 106 bytes, and with it false it is 1+26+9+6+6+8+25+25, also 106. The
     * version-20 layout adds 2 + hash bytes + 2 + signature bytes.
     */
    public int getCommandLength() {
        int size = 0;
        size += EERPCMD.getSize();
        size += EERPDSN.getSize();
        size += EERPRSV1.getSize();
        size += EERPDATE.getSize();
        size += EERPTIME.getSize();
        size += EERPUSER.getSize();
        size += EERPDEST.getSize();
        size += EERPORIG.getSize();
        if (isVersion20(version)) {
            size += EERPHSHL.getSize();
            size += EERPHSH.getSize();
            size += EERPSIGL.getSize();
            size += EERPSIG.getSize();
        }
        return size;
    }

    public String toString() {
        return "EERP{" +
                "EERPCMD=" + EERPCMD +
                ", EERPDSN=" + EERPDSN +
                ", EERPRSV1=" + EERPRSV1 +
                ", EERPDATE=" + EERPDATE +
                ", EERPTIME=" + EERPTIME +
                ", EERPUSER=" + EERPUSER +
                ", EERPDEST=" + EERPDEST +
                ", EERPORIG=" + EERPORIG +
                ", EERPHSHL=" + EERPHSHL +
                ", EERPHSH=" + EERPHSH +
                ", EERPSIGL=" + EERPSIGL +
                ", EERPSIG=" + EERPSIG +
                '}';
    }

    /**
     * Read value from a byte buffer
     */
    private byte[] readValue(ByteBuffer in, int length) {
        // Copies exactly length bytes and advances the buffer. ByteBuffer.get throws
        // BufferUnderflowException when fewer remain, and a length of 0 returns an empty array
        // without moving.
        byte[] value = new byte[length];
        in.get(value);
        return value;
    }
}
