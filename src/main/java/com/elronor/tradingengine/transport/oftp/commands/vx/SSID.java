package com.elronor.tradingengine.transport.oftp.commands.vx;

import com.elronor.tradingengine.transport.oftp.OftpUtil;
import com.elronor.tradingengine.transport.oftp.commands.OftpCommand;
import com.elronor.tradingengine.transport.oftp.commands.OftpCommandException;
import com.fortify.annotations.FortifyPassword;

import java.nio.ByteBuffer;

/**
 * This command is used to ensure that mutually acceptable values are being used for the duration of
 * that connection.
 *
 * <p>The SSID is used by a connection initiator to ensure that mutually acceptable values are being
 * used for the duration of that connection. For a connection to be established successfully, both
 * ODETTE-FTP stations should ascertain that the values which will be correctly handled during the
 * session are common to both ODETTE-FTP stations.
 */
public class SSID extends OftpCommand {


    /**
     * SSID Command field
     */
    public static final String COMMAND_CHAR = "X";

    private OftpCommandFields SSIDCMD;

    //Protocol Release-Version and Level
    private OftpCommandFields SSIDLEV;

    // Sender Identification
    private OftpCommandFields SSIDCODE;

    @FortifyPassword
    // Password
    private OftpCommandFields SSIDPSWD;

    // Largest Permitted Data Exchange Buffer
    private OftpCommandFields SSIDSDEB;

    // Send/receive capability (S, R or B)
    private OftpCommandFields SSIDSR;

    // Compression indicator (Y/N)
    private OftpCommandFields SSIDCMPR;

    // Restart capability indicator (Y/N)
    private OftpCommandFields SSIDREST;

    // Special Logic
    private OftpCommandFields SSIDSPEC;

    // Credit
    private OftpCommandFields SSIDCRED;

    // Secure Authentication
    private OftpCommandFields SSIDAUTH;

    // Reserved
    private OftpCommandFields SSIDRSV1;

    private OftpCommandFields SSIDUSER;
    private OftpCommandFields SSIDCR;

    private int version;


    /**
     * Only the command character, user data, carriage return and reserved field get defaults here.
     * Every other field must be set or parsed before getCommandLength or getCommandStream,
     * SSIDAUTH only when the version is 2.0.
     */
    public SSID(int version) {
        this.version = version;

        SSIDCMD = new OftpCommandAsciiField("SSIDCMD", COMMAND_CHAR, 1);
        SSIDUSER = new OftpCommandAsciiField("SSIDUSER", " ", 8);
        SSIDCR = new OftpCommandAsciiField("SSIDCR", "\r", 1);

        int size = (isVersion20(version)) ? 4 : 5; // SSIDRSV1 is 4 bytes in version 2.0, 5 otherwise
        SSIDRSV1 = new OftpCommandAsciiField("SSIDRSV1", " ", size);
    }

    /**
     * Gets the command character abbreviation of the class
     *
     * @return String representation of the command character abbreviation
     */
    public String getCommandChar() {
        return SSIDCMD.getUnformattedValue();
    }

    /**
     * Set the protocol release version Valid values 1,2,4,5
     *
     * @param version the protocol release version
     * @throws OftpCommandException OFTP specific exception to capture parsing errors
     */
    public void setProtocolReleaseVersion(int version) throws OftpCommandException {
        // Only 1, 2, 4 and 5 are accepted; 3 is rejected. The parameter shadows the field, so this
        // sets SSIDLEV alone and leaves the layout chosen from the constructor's version
        // unchanged.
        if (version != 1 && version != 2 && version != 4 && version != 5) {
            throw new OftpCommandException("Invalid protocol release version set: " + version);
        } else {
            SSIDLEV = new OftpCommandNumberField("SSIDLEV", version, 1);
        }
    }

    /**
     * Gets the protocol release version
     *
     * @return protocol release version
     */
    public int getProtocolReleaseVersion() {
        return Integer.parseInt(SSIDLEV.getUnformattedValue());
    }

    /**
     * Set the sender identification code
     *
     * @param idCode the sender identification code
     */
    public void setSenderIdentificationCode(String idCode) {
        SSIDCODE = new OftpCommandAsciiField("SSIDCODE", idCode, 25);
    }

    /**
     * Gets the send identification code
     *
     * @return the sender identification code
     */
    public String getSenderIdentificationCode() {
        return SSIDCODE.getUnformattedValue();
    }

    /**
     * Set the password
     *
     * @param password the password
     */
    public void setPassword(String password) {
        SSIDPSWD = new OftpCommandAsciiField("SSIDPSWD", password, 8);
    }

    /**
     * Gets the password
     *
     * @return the password
     */
    public String getPassword() {
        return SSIDPSWD.getUnformattedValue();
    }

    /**
     * Set the data exchange buffer size
     *
     * @param bufferSize the data exchange buffer size
     * @throws OftpCommandException OFTP specific exception to capture parsing errors
     */
    public void setDataExchangeBufferSize(int bufferSize)
            throws OftpCommandException {
        // 99999 is the largest value that fits the 5-digit field.
        if (bufferSize >= 128 && bufferSize <= 99999) {
            SSIDSDEB = new OftpCommandNumberField("SSIDSDEB", bufferSize, 5);
        } else {
            throw new OftpCommandException(
                    "Data Exchange Buffer Sizer must be between 128 and 99999");
        }
    }

    /**
     * Gets the data exchange buffer size
     *
     * @return the data exchange buffer size
     */
    public int getDataExchangeBufferSize() {
        return Integer.parseInt(SSIDSDEB.getUnformattedValue());
    }

    /**
     * Set the Send / Receive capabilities. Valid values are
     * S=sending only, R=receive only, B=supports both sending and receiving
     *
     * @param capability the send receive capabilities
     * @throws OftpCommandException OFTP specific exception to capture parsing errors
     */
    public void setSendReceiveCapabilities(char capability)
            throws OftpCommandException {
        if (capability == 'S' || capability == 'R' || capability == 'B') {
            SSIDSR = new OftpCommandAsciiField("SSIDSR", capability, 1);
        } else {
            throw new OftpCommandException("Send Receive Capability Must be S, R, or B");
        }
    }

    /**
     * Gets the send receive capabilities
     *
     * @return the send receive capabilities (S=supports sending only, R=receive only, B=supports
     * both sending and receiving)
     */
    public String getSendReceiveCapabilities() {
        return SSIDSR.getUnformattedValue();
    }

    /**
     * Set the compression capability. Values are Y=support compression, N=no compression.
     *
     * @param compression the compression
     */
    public void setCompression(boolean compression) {
        char compr = (compression) ? 'Y' : 'N';
        SSIDCMPR = new OftpCommandAsciiField("SSIDCMPR", compr, 1);
    }

    /**
     * Gets the compression capability
     *
     * @return true if the compression field is 'Y'
     */
    public boolean isCompressed() {
        // Only an exact uppercase "Y" counts; unlike isSpecialLogicIndicator, "y" reads as false.
        return SSIDCMPR.getUnformattedValue().equals("Y");
    }

    /**
     * Set the restart capable indicator. Values are Y=support, N=no support for restart.
     *
     * @param restartCapable indicator of support for restart
     */
    public void setRestartCapable(boolean restartCapable) {
        char restart = (restartCapable) ? 'Y' : 'N';
        SSIDREST = new OftpCommandAsciiField("SSIDREST", restart, 1);
    }

    /**
     * Gets the restart capable indicator
     *
     * @return true if restart is supported
     */
    public boolean isRestartCapable() {
        return SSIDREST.getUnformattedValue().equals("Y");
    }

    /**
     * Set the special logic indicator.
     *
     * @param specialLogicIndicator the special logic indicator
     */
    public void setSpecialLogicIndicator(boolean specialLogicIndicator) {
        char special = (specialLogicIndicator) ? 'Y' : 'N';
        SSIDSPEC = new OftpCommandAsciiField("SSIDSPEC", special, 1);
    }

    /**
     * Gets the special logic indicator (case-insensitive 'Y').
     */
    public boolean isSpecialLogicIndicator() {
        return SSIDSPEC.getUnformattedValue().equalsIgnoreCase("Y");
    }

    /**
     * Set the OFTP credit indicator. Valid values are 1 to 999
     *
     * @param credit OFTP credit indicator
     * @throws OftpCommandException OFTP specific exception to capture parsing errors
     */
    public void setCredit(int credit) throws OftpCommandException {
        // The range 1 to 999 matches the 3-digit field; 0 and negatives are rejected.
        if (credit > 0 && credit <= 999) {
            SSIDCRED = new OftpCommandNumberField("SSIDCRED", credit, 3);
        } else {
            throw new OftpCommandException("SSID credit must be greater then 0 and less the 999");
        }
    }

    /**
     * Gets the OFTP credit indicator.
     *
     * @return the credit indicator
     */
    public int getCredit() {
        return Integer.parseInt(SSIDCRED.getUnformattedValue());
    }

    /**
     * Set the Secure authentication indicator. Values are Y=support, N=no support for
     * secure authentication.
     *
     * @param secureAuth secure authentication indicator
     */
    public void setSecureAuthentication(boolean secureAuth) {
        char secured = (secureAuth) ? 'Y' : 'N';
        SSIDAUTH = new OftpCommandAsciiField("SSIDAUTH", secured, 1);
    }

    /**
     * Gets the secure authentication indicator
     */
    public boolean isSecureAuthentication() {
        // Returns false after parsing a stream that is not version 2.0, since parseCommand then
        // fills this field with 'N'.
        return SSIDAUTH.getUnformattedValue().equals("Y");
    }

    /**
     * Set the reserved parameter
     *
     * @param reservedValue the value of the reserved parameter
     */
    public void setReservedValue(String reservedValue) {
        int size = (isVersion20(version)) ? 4 : 5; // SSIDRSV1 is 4 bytes in version 2.0, 5 otherwise
        // The width uses the current version, which a prior parseCommand may have replaced with
        // the received level.
        SSIDRSV1 = new OftpCommandAsciiField("SSIDRSV1", reservedValue, size);
    }

    /**
     * Gets the reserved parameter
     *
     * @return the value of the reserved parameter
     */
    public String getReservedValue() {
        return SSIDRSV1.getUnformattedValue();
    }

    /**
     * Set the user data
     *
     * @param userData the value of the user data
     */
    public void setUserData(String userData) {
        SSIDUSER = new OftpCommandAsciiField("SSIDUSER", userData, 8);
    }

    /**
     * Gets the user data
     *
     * @return the value of the user data
     */
    public String getUserData() {
        return SSIDUSER.getUnformattedValue();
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
        if (byteStream[0] != 'X') {
            throw new OftpCommandException(
                    "The byte stream does not start with the SSID command character: "
                            + OftpUtil.arrayToString(byteStream));
        }

        try {
            ByteBuffer buffer = ByteBuffer.wrap(byteStream);
            SSIDCMD = new OftpCommandAsciiField("SSIDCMD", readValue(buffer, 1));
            SSIDLEV = new OftpCommandNumberField("SSIDLEV", readValue(buffer, 1));
            // The received level replaces the constructor's version, so the reads below and any
            // later getCommandStream follow the parsed level. It must come before the version
            // test. A non-digit here throws NumberFormatException, which is wrapped below.
            version = getProtocolReleaseVersion();

            // Parsed values are stored without the range checks the setters apply.
            SSIDCODE = new OftpCommandAsciiField("SSIDCODE", readValue(buffer, 25));
            SSIDPSWD = new OftpCommandAsciiField("SSIDPSWD", readValue(buffer, 8));
            SSIDSDEB = new OftpCommandNumberField("SSIDSDEB", readValue(buffer, 5));
            SSIDSR = new OftpCommandAsciiField("SSIDSR", readValue(buffer, 1));
            SSIDCMPR = new OftpCommandAsciiField("SSIDCMPR", readValue(buffer, 1));
            SSIDREST = new OftpCommandAsciiField("SSIDREST", readValue(buffer, 1));
            SSIDSPEC = new OftpCommandAsciiField("SSIDSPEC", readValue(buffer, 1));
            SSIDCRED = new OftpCommandNumberField("SSIDCRED", readValue(buffer, 3));

            // Both branches consume 5 bytes, so SSIDUSER starts at the same offset either way.
            if (isVersion20(version)) {
                SSIDAUTH = new OftpCommandAsciiField("SSIDAUTH", readValue(buffer, 1));
                SSIDRSV1 = new OftpCommandAsciiField("SSIDRSV1", readValue(buffer, 4));
            } else {
                // Absent from the stream outside version 2.0. Filling it with 'N' keeps
                // isSecureAuthentication and toString from meeting a null field.
                SSIDAUTH = new OftpCommandAsciiField("SSIDAUTH", 'N', 1);
                SSIDRSV1 = new OftpCommandAsciiField("SSIDRSV1", readValue(buffer, 5));
            }
            // The trailing carriage return is not read. SSIDCR keeps its constructor value, and
            // any bytes after the user data are ignored.
            SSIDUSER = new OftpCommandAsciiField("SSIDUSER", readValue(buffer, 8));
        } catch (Exception e) {
            throw new OftpCommandException("Error parsing SSID command stream", e);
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

        command.put(SSIDCMD.getFormattedValue());
        command.put(SSIDLEV.getFormattedValue());
        command.put(SSIDCODE.getFormattedValue());
        command.put(SSIDPSWD.getFormattedValue());
        command.put(SSIDSDEB.getFormattedValue());
        command.put(SSIDSR.getFormattedValue());
        command.put(SSIDCMPR.getFormattedValue());
        command.put(SSIDREST.getFormattedValue());
        command.put(SSIDSPEC.getFormattedValue());
        command.put(SSIDCRED.getFormattedValue());
        // SSIDAUTH is written only in version 2.0, where SSIDRSV1 is one byte shorter, so the
        // command length is the same in both layouts.
        if (isVersion20(version)) {
            command.put(SSIDAUTH.getFormattedValue());
        }
        command.put(SSIDRSV1.getFormattedValue());
        command.put(SSIDUSER.getFormattedValue());
        command.put(SSIDCR.getFormattedValue());

        return command;
    }

    /**
     * Implementation of this method must return the total length of the byte stream returned by
     * getCommandStream() method.
     *
     * @return the length in int of the byte stream returned by the getCommandStream() method
     */
    public int getCommandLength() {
        // Must sum exactly the fields put by getCommandStream, under the same version test. Either
        // layout totals 61 bytes: 1 + 1 + 25 + 8 + 5 + 1 + 1 + 1 + 1 + 3 + 5 + 8 + 1. The 5 after
        // the credit is either the authentication byte plus 4 reserved bytes, or 5 reserved bytes.
        int size = 0;

        size = size + SSIDCMD.getSize();
        size = size + SSIDLEV.getSize();
        size = size + SSIDCODE.getSize();
        size = size + SSIDPSWD.getSize();
        size = size + SSIDSDEB.getSize();
        size = size + SSIDSR.getSize();
        size = size + SSIDCMPR.getSize();
        size = size + SSIDREST.getSize();
        size = size + SSIDSPEC.getSize();
        size = size + SSIDCRED.getSize();
        if (isVersion20(version)) {
            size = size + SSIDAUTH.getSize();
        }
        size = size + SSIDRSV1.getSize();
        size = size + SSIDUSER.getSize();
        size = size + SSIDCR.getSize();

        return size;
    }

    public String toString() {
        return "SSID{" +
                "SSIDCMD=" + SSIDCMD +
                ", SSIDLEV=" + SSIDLEV +
                ", SSIDCODE=" + SSIDCODE +
                ", SSIDPSWD=" + SSIDPSWD +
                ", SSIDSDEB=" + SSIDSDEB +
                ", SSIDSR=" + SSIDSR +
                ", SSIDCMPR=" + SSIDCMPR +
                ", SSIDREST=" + SSIDREST +
                ", SSIDSPEC=" + SSIDSPEC +
                ", SSIDCRED=" + SSIDCRED +
                ", SSIDAUTH=" + SSIDAUTH +
                ", SSIDRSV1=" + SSIDRSV1 +
                ", SSIDUSER=" + SSIDUSER +
                ", SSIDCR=" + SSIDCR +
                '}';
    }

    /**
     * Advances the buffer, so the read order in parseCommand fixes the field offsets. A short
     * stream throws BufferUnderflowException.
     */
    private byte[] readValue(ByteBuffer in, int length) {
        byte[] value = new byte[length];
        in.get(value);
        return value;
    }
}
