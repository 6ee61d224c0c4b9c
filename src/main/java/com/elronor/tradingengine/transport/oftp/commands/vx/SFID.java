/*
 * Builds and parses the SFID command, a fixed-order sequence of fields that starts with the
 * character H. Each field lives in its own field object; setters validate input and replace the
 * object with one of the width the version calls for, parseCommand fills them by reading the wire
 * bytes in order, and getCommandLength and getCommandStream walk the same order to size and write
 * the message. The version given at construction decides widths through isVersion14 and
 * isVersion20, and only when isVersion20 holds are the original size, security, cipher,
 * compression, envelope, signing and description fields sent or read.
 */
package com.elronor.tradingengine.transport.oftp.commands.vx;

import com.elronor.tradingengine.transport.oftp.OftpUtil;
import com.elronor.tradingengine.transport.oftp.commands.OftpCommand;
import com.elronor.tradingengine.transport.oftp.commands.OftpCommandException;
import com.elronor.tradingengine.transport.oftp.commands.OftpCommandUtil;

import java.nio.ByteBuffer;

public class SFID extends OftpCommand {


    public static final String    COMMAND_CHAR= "H";

    /**
     * Set to H here and overwritten with the byte read by parseCommand.
     */
    private OftpCommandFields SFIDCMD     = new OftpCommandAsciiField("SFIDCMD", COMMAND_CHAR, 1);

    /**
     * Fields without a default stay null until their setter or parseCommand runs; setters never
     * change a field in place but replace it with a new object of the right width.
     */
    private OftpCommandFields SFIDDSN;
    private OftpCommandFields SFIDRSV1;
    private OftpCommandFields SFIDDATE;
    private OftpCommandFields SFIDTIME;
    private OftpCommandFields SFIDUSER;
    private OftpCommandFields SFIDDEST;
    private OftpCommandFields SFIDORIG;
    private OftpCommandFields SFIDFMT;
    private OftpCommandFields SFIDLRECL;
    private OftpCommandFields SFIDFSIZ;
    private OftpCommandFields SFIDOSIZ;
    private OftpCommandFields SFIDREST;
    private OftpCommandFields SFIDSEC;
    private OftpCommandFields SFIDCIPH;
    private OftpCommandFields SFIDCOMP;
    private OftpCommandFields SFIDENV;
    private OftpCommandFields SFIDSIGN;
    private OftpCommandFields SFIDDESCL;
    private OftpCommandFields SFIDDESC;

    /**
     * Fixed at construction; every width choice in the setters, parseCommand and the writers is
     * derived from it.
     */
    private int version;

    /**
     * Only user data, the reserved field and the version 2.0 extras get defaults here. DSN,
     * date, time, destination, originator, format, record size, file size and restart position
     * must be set or parsed before getCommandLength or getCommandStream, or those throw
     * NullPointerException.
     */
    public SFID(int version) {
        this.version = version;

        // User data defaults to a single space in an 8-wide field.
        SFIDUSER = new OftpCommandAsciiField("SFIDUSER", " ", 8);

        // The reserved field is 3 wide when isVersion14 holds and 9 wide otherwise, the same rule
        // setReservedField and parseCommand use.
        int size = isVersion14(version) ? 3 : 9;
        SFIDRSV1 = new OftpCommandAsciiField("SFIDRSV1", " ", size);

        // Defaults for the isVersion20-only fields, so a message for that version can be written
        // without setting them; the description starts empty.
        SFIDOSIZ = new OftpCommandNumberField("SFIDOSIZ", 0, 13);

        SFIDSEC = new OftpCommandNumberField("SFIDSEC", 0, 2);

        SFIDCIPH = new OftpCommandNumberField("SFIDCIPH", 0, 2);

        SFIDCOMP = new OftpCommandNumberField("SFIDCOMP", 0, 1);
        SFIDENV = new OftpCommandNumberField("SFIDENV", 0, 1);
        SFIDSIGN = new OftpCommandAsciiField("SFIDSIGN", 'N', 1);
        SFIDDESCL = new OftpCommandNumberField("SFIDDESCL", 0, 3);
        SFIDDESC = new OftpCommandUTF8Field("SFIDDESC", "");
    }

    @Override
    public String getCommandChar() {
        return SFIDCMD.getUnformattedValue();
    }

    public void setVirtualFileDatasetName(String name) {
        SFIDDSN = new OftpCommandAsciiField("SFIDDSN", name, 26);
    }

    public String getVirtualFileDatasetName() {
        return SFIDDSN.getUnformattedValue();
    }

    public void setReservedField(String reserverd) {
        int size = isVersion14(version) ? 3 : 9;
        SFIDRSV1 = new OftpCommandAsciiField("SFIDRSV1", reserverd, size);
    }

    public String getReservedField() {
        return SFIDRSV1.getUnformattedValue();
    }

    public void setVirtualFileDateStamp(String date) {
        // Before version 1.4 only a six digit date is sent, so the century is dropped
        if (!isVersion14(version) && date.length() > 6) {
            // For a CCYYMMDD value this keeps the YYMMDD part; a value of exactly 7 characters
            // throws StringIndexOutOfBoundsException because index 8 is past its end.
            date = date.substring(2, 8);
        }

        // Width is 8 when isVersion14 holds and 6 otherwise; the date text is not checked against
        // it here.
        int size = isVersion14(version) ? 8 : 6;

        SFIDDATE = new OftpCommandAsciiField("SFIDDATE", date, size);
    }

    public String getVirtualFileDateStamp() {
        return SFIDDATE.getUnformattedValue();
    }

    public void setVirtualFileTimeStamp(String time) {
        // Before version 1.4 only a six digit time is sent
        if (!isVersion14(version) && time.length() > 6) {
            // A longer value such as HHMMSScccc keeps only its leading HHMMSS.
            time = time.substring(0, 6);
        }
        // Width is 10 when isVersion14 holds and 6 otherwise.
        int size = isVersion14(version) ? 10 : 6;
        SFIDTIME = new OftpCommandAsciiField("SFIDTIME", time, size);
    }

    public String getVirtualFileTimeStamp() {
        return SFIDTIME.getUnformattedValue();
    }

    public void setUserData(String userData) {
        SFIDUSER = new OftpCommandAsciiField("SFIDUSER", userData, 8);
    }

    public String getUserData() {
        return SFIDUSER.getUnformattedValue();
    }

    public void setDestination(String destination) {
        SFIDDEST = new OftpCommandAsciiField("SFIDDEST", destination, 25);
    }

    public String getDestination() {
        return SFIDDEST.getUnformattedValue();
    }

    public void setOriginator(String originator) {
        SFIDORIG = new OftpCommandAsciiField("SFIDORIG", originator, 25);
    }

    public String getOriginator() {
        return SFIDORIG.getUnformattedValue();
    }

    public void setFileFormat(char format) throws OftpCommandException {
        // Only F, T, U and V are accepted; any other character throws before the field is
        // replaced.
        if (format != 'F' && format != 'T' && format != 'U' && format != 'V')
            throw new OftpCommandException("Invalid File Format Specified");

        SFIDFMT = new OftpCommandAsciiField("SFIDFMT", format, 1);

        // T and U force the record size to 0, so for them an earlier setMaximumRecordSize call is
        // overwritten; for F and V the record size must be set separately.
        if (format == 'T' || format == 'U')
            setMaximumRecordSize(0);
    }

    public String getFileFormat() {
        return SFIDFMT.getUnformattedValue();
    }

    public void setMaximumRecordSize(int maxSize) throws OftpCommandException {
        // The range 0 to 99999 is exactly what fits the 5-wide field.
        if (maxSize < 0 || maxSize > 99999)
            throw new OftpCommandException("Maximum Record Size must be between 0 and 99999");

        SFIDLRECL = new OftpCommandNumberField("SFIDLRECL", maxSize, 5);
    }

    public int getMaximumRecordSize() {
        // Parses the stored text, so it throws NullPointerException if the record size was never
        // set or parsed.
        return Integer.parseInt(SFIDLRECL.getUnformattedValue());
    }

    public void setTransmittedFileSize(long size) throws OftpCommandException {
        // The upper bound is all nines for the field width, 13 digits under isVersion20 and 7
        // otherwise, so a 10000000-byte file is rejected when isVersion20 does not hold.
        long max = isVersion20(version) ? 9999999999999L : 9999999L;
        if (size < 0 || size > max)
            throw new OftpCommandException("Transmitted File Size must be between 0 and " + max);

        // The field is 13 wide when isVersion20 holds and 7 wide otherwise.
        int fldsize = isVersion20(version) ? 13 : 7;
        SFIDFSIZ = new OftpCommandNumberField("SFIDFSIZ", size, fldsize);
    }

    public long getTransmittedFileSize() {
        return Long.parseLong(SFIDFSIZ.getUnformattedValue());
    }

    public void setOriginalFileSize(long size) throws OftpCommandException {
        if (size < 0 || size > 9999999999999L)
            throw new OftpCommandException("Original File Size must be between 0 and 9999999999999");

        // Always 13 wide, but the field is written and read only when isVersion20 holds.
        SFIDOSIZ = new OftpCommandNumberField("SFIDOSIZ", size, 13);
    }

    public long getOriginalFileSize() {
        return Long.parseLong(SFIDOSIZ.getUnformattedValue());
    }

    public void setRestartPosition(long size) throws OftpCommandException {
        if (size < 0 || size > 99999999999999999L)
            throw new OftpCommandException("Restart Position must be between 0 and 99999999999999999");

        // Width is 17 when isVersion20 holds and 9 otherwise.
        int fldsize = isVersion20(version) ? 17 : 9;
        SFIDREST = new OftpCommandNumberField("SFIDREST", size, fldsize);
    }

    public long getRestartPosition() {
        return Long.parseLong(SFIDREST.getUnformattedValue());
    }

    public void setSecurityLevel(int level) throws OftpCommandException {
        // Levels 0 through 3 are accepted and written in a 2-wide number field.
        if (level != 0 && level != 1 && level != 2 && level != 3)
            throw new OftpCommandException("Invalid security level specified: " + level);

        SFIDSEC = new OftpCommandNumberField("SFIDSEC", level, 2);
    }

    public int getSecurityLevel() {
        return Integer.parseInt(SFIDSEC.getUnformattedValue());
    }

    public void setCipherSuite(int suite) throws OftpCommandException {
        // Suites 0, 1 and 2 are the only values accepted.
        if (suite != 0 && suite != 1 && suite != 2)
            throw new OftpCommandException("Invalid Cipher Suite specified: " + suite);

        SFIDCIPH = new OftpCommandNumberField("SFIDCIPH", suite, 2);
    }

    public int getCipherSuite() {
        return Integer.parseInt(SFIDCIPH.getUnformattedValue());
    }

    public void setFileCompressionAlgorithm(int algorithm) throws OftpCommandException {
        // Only 0 and 1 pass, each a single digit for the 1-wide field.
        if (algorithm != 0 && algorithm != 1)
            throw new OftpCommandException("Invalid file compression algorithm specified: " + algorithm);

        SFIDCOMP = new OftpCommandNumberField("SFIDCOMP", algorithm, 1);
    }

    public int getFileCompressionAlgorith() {
        return Integer.parseInt(SFIDCOMP.getUnformattedValue());
    }

    public void setFileEnvelopeFormat(int format) throws OftpCommandException {
        if (format != 0 && format != 1)
            throw new OftpCommandException("Invalid file envolope format specified: " + format);

        SFIDENV = new OftpCommandNumberField("SFIDENV", format, 1);
    }

    public int getFileEnvelopeFormat() {
        return Integer.parseInt(SFIDENV.getUnformattedValue());
    }

    public void setSignedEerpRequest(boolean signed) {
        char yesNo = signed ? 'Y' : 'N';
        SFIDSIGN = new OftpCommandAsciiField("SFIDSIGN", yesNo,  1);
    }

    public boolean isSignedEerpRequest() {
        // Only an exact Y counts as signed; N or any other value read from the wire gives false.
        return SFIDSIGN.getUnformattedValue().equals("Y") ? true : false;
    }

    public int getVirtualFileDescriptionLength() throws OftpCommandException {
        // Parses the number from the field's formatted bytes; parseCommand relies on this to know
        // how many description bytes follow.
        return OftpCommandUtil.parseByteNumber(SFIDDESCL.getFormattedValue());
    }

    public void setVirtualFileDescription(String desc) throws OftpCommandException {
        // The length field is derived from the encoded description, counted in bytes: a
        // one-character description that takes two bytes in UTF-8 gives a length of 2. The
        // description must be replaced first because the length is read from it.
        SFIDDESC = new OftpCommandUTF8Field("SFIDDESC", desc);
        SFIDDESCL = new OftpCommandNumberField("SFIDDESCL", SFIDDESC.getFormattedValue().length, 3);
    }

    public String getVirtualFileDescription() {
        return SFIDDESC.getUnformattedValue();
    }

    public void parseCommand(byte[] byteStream) throws OftpCommandException {
        // The first-byte check sits outside the try, so an empty array fails with
        // ArrayIndexOutOfBoundsException instead of OftpCommandException.
        if (byteStream[0] != 'H')
            throw new OftpCommandException("The byte stream does not start with the SFID command character: " + OftpUtil.arrayToString(byteStream));

        try {
            // The buffer's position advances with each readValue, so the reads below must stay in
            // wire order and use the same widths as getCommandStream.
            ByteBuffer buffer = ByteBuffer.wrap(byteStream);
            // Fields are replaced one by one; if a later read fails, the ones already read keep
            // their new values.
            SFIDCMD = new OftpCommandAsciiField("SFIDCMD",readValue(buffer,1));
            SFIDDSN = new OftpCommandAsciiField("SFIDDSN", readValue(buffer,26));

            // Widths follow the same version rules as the setters.
            int fldsize = isVersion14(version) ? 3 : 9;
            SFIDRSV1 = new OftpCommandAsciiField("SFIDRSV1", readValue(buffer,fldsize));

            fldsize = isVersion14(version) ? 8 : 6;
            SFIDDATE = new OftpCommandAsciiField("SFIDDATE", readValue(buffer,fldsize));

            fldsize = isVersion14(version) ? 10 : 6;
            SFIDTIME = new OftpCommandAsciiField("SFIDTIME", readValue(buffer,fldsize));

            SFIDUSER = new OftpCommandAsciiField("SFIDUSER",readValue(buffer,8));
            SFIDDEST = new OftpCommandAsciiField("SFIDDEST", readValue(buffer,25));
            SFIDORIG = new OftpCommandAsciiField("SFIDORIG", readValue(buffer,25));

            SFIDFMT = new OftpCommandAsciiField("SFIDFMT",readValue(buffer,1));
            SFIDLRECL = new OftpCommandNumberField("SFIDLRECL", readValue(buffer,5));

            // Under isVersion20 the size fields are wider, the original size sits between file
            // size and restart position, and the security fields and description follow.
            if (isVersion20(version)) {
                SFIDFSIZ = new OftpCommandNumberField("SFIDFSIZ", readValue(buffer,13));
                SFIDOSIZ = new OftpCommandNumberField("SFIDOSIZ", readValue(buffer,13));
                SFIDREST = new OftpCommandNumberField("SFIDREST", readValue(buffer,17));

                SFIDSEC = new OftpCommandNumberField("SFIDSEC", readValue(buffer,2));
                SFIDCIPH = new OftpCommandNumberField("SFIDCIPH", readValue(buffer,2));
                SFIDCOMP = new OftpCommandNumberField("SFIDCOMP", readValue(buffer,1));
                SFIDENV = new OftpCommandNumberField("SFIDENV", readValue(buffer,1));
                SFIDSIGN = new OftpCommandAsciiField("SFIDSIGN", readValue(buffer,1));

                SFIDDESCL = new OftpCommandNumberField("SFIDDESCL", readValue(buffer,3));

                // The description length just read decides how many bytes to take next; 0 leaves
                // the description empty without reading.
                fldsize = getVirtualFileDescriptionLength();

                if (fldsize > 0) {
                    SFIDDESC = new OftpCommandUTF8Field("SFIDDESC", readValue(buffer,fldsize));
                } else {
                    SFIDDESC = new OftpCommandUTF8Field("SFIDDESC", "");
                }
            } else {
                // Older layout: a 7-wide file size then a 9-wide restart position, nothing after;
                // the isVersion20-only fields keep the values they held, the constructor defaults
                // on a new object.
                SFIDFSIZ = new OftpCommandNumberField("SFIDFSIZ", readValue(buffer,7));
                SFIDREST = new OftpCommandNumberField("SFIDREST", readValue(buffer,9));
            }

        } catch (Exception e) {
            // A stream too short for the layout surfaces as BufferUnderflowException from
            // readValue and, like any failure building a field, is wrapped here with the cause
            // kept.
            throw new OftpCommandException("Error parsing SSID command stream", e);
        }

    }

    @Override
    public ByteBuffer getCommandStream() throws OftpCommandException {
        // Sets an empty description with a matching length if the description reads as null,
        // before the buffer is sized.
        if (getVirtualFileDescription() == null)
            setVirtualFileDescription("");

        // Sized from getCommandLength, so each field must produce no more bytes than its reported
        // size or put throws BufferOverflowException; the buffer comes back with its position at
        // the end, so callers flip it before reading.
        ByteBuffer command = ByteBuffer.allocate(getCommandLength());

        command.put(SFIDCMD.getFormattedValue());
        command.put(SFIDDSN.getFormattedValue());
        command.put(SFIDRSV1.getFormattedValue());
        command.put(SFIDDATE.getFormattedValue());
        command.put(SFIDTIME.getFormattedValue());
        command.put(SFIDUSER.getFormattedValue());
        command.put(SFIDDEST.getFormattedValue());
        command.put(SFIDORIG.getFormattedValue());
        command.put(SFIDFMT.getFormattedValue());
        command.put(SFIDLRECL.getFormattedValue());
        command.put(SFIDFSIZ.getFormattedValue());

        // The original size goes between file size and restart position only when isVersion20
        // holds, matching getCommandLength and parseCommand.
        if (isVersion20(version))
            command.put(SFIDOSIZ.getFormattedValue());

        command.put(SFIDREST.getFormattedValue());

        if (isVersion20(version)) {
            command.put(SFIDSEC.getFormattedValue());
            command.put(SFIDCIPH.getFormattedValue());
            command.put(SFIDCOMP.getFormattedValue());
            command.put(SFIDENV.getFormattedValue());
            command.put(SFIDSIGN.getFormattedValue());
            command.put(SFIDDESCL.getFormattedValue());
            command.put(SFIDDESC.getFormattedValue());
        }

        return command;
    }

    @Override
    public int getCommandLength() {
        // Sums each field's reported size in the order written; when isVersion14 holds,
        // isVersion20 does not, and each field reports its width, that is
        // 1+26+3+8+10+8+25+25+1+5+7+9 = 128 bytes. Any field still null throws
        // NullPointerException here.
        int size = 0;

        size += SFIDCMD.getSize();
        size += SFIDDSN.getSize();
        size += SFIDRSV1.getSize();
        size += SFIDDATE.getSize();
        size += SFIDTIME.getSize();
        size += SFIDUSER.getSize();
        size += SFIDDEST.getSize();
        size += SFIDORIG.getSize();
        size += SFIDFMT.getSize();
        size += SFIDLRECL.getSize();
        size += SFIDFSIZ.getSize();

        if (isVersion20(version))
            size += SFIDOSIZ.getSize();

        size += SFIDREST.getSize();

        if (isVersion20(version)) {
            size += SFIDSEC.getSize();
            size += SFIDCIPH.getSize();
            size += SFIDCOMP.getSize();
            size += SFIDENV.getSize();
            size += SFIDSIGN.getSize();
            size += SFIDDESCL.getSize();
            // The description's size is its encoded byte count, so it varies with the text.
            size += SFIDDESC.getSize();
        }

        return size;
    }

    @Override
    public String toString() {
        // Lists every field, including those not sent for the version; any never set prints as
        // null.
        return "SFID{" +
                "SFIDCMD=" + SFIDCMD +
                ", SFIDDSN=" + SFIDDSN +
                ", SFIDRSV1=" + SFIDRSV1 +
                ", SFIDDATE=" + SFIDDATE +
                ", SFIDTIME=" + SFIDTIME +
                ", SFIDUSER=" + SFIDUSER +
                ", SFIDDEST=" + SFIDDEST +
                ", SFIDORIG=" + SFIDORIG +
                ", SFIDFMT=" + SFIDFMT +
                ", SFIDLRECL=" + SFIDLRECL +
                ", SFIDFSIZ=" + SFIDFSIZ +
                ", SFIDOSIZ=" + SFIDOSIZ +
                ", SFIDREST=" + SFIDREST +
                ", SFIDSEC=" + SFIDSEC +
                ", SFIDCIPH=" + SFIDCIPH +
                ", SFIDCOMP=" + SFIDCOMP +
                ", SFIDENV=" + SFIDENV +
                ", SFIDSIGN=" + SFIDSIGN +
                ", SFIDDESCL=" + SFIDDESCL +
                ", SFIDDESC=" + SFIDDESC +
                '}';
    }

    /**
     * Takes exactly length bytes from the current position and advances it; if fewer remain,
     * BufferUnderflowException is thrown and no bytes are read.
     */
    private byte[] readValue(ByteBuffer in, int length) {
        byte[] value = new byte[length];
        in.get(value);

        return value;
    }

}
