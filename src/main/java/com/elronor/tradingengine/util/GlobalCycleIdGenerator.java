/*
 * Builds a global cycle id for a message. The id is a 153-character fixed-width string that begins
 * with "SUIV". For most transports it is laid out from the message id and direction; when the
 * transport type starts with pesit or psit it comes instead from PeSIT transfer fields held in
 * transient metadata. Callers get the shared instance from getInstance and call one of the
 * generate overloads. The Message overload first works out the id, direction and transport type
 * from the message, then stores the id and its hashed form as metadata. hashId turns an id of at
 * least 147 characters into a 30-character form built from a SHA-1 digest held per thread.
 */
package com.elronor.tradingengine.util;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.ChildMessageState;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.UnpackagedRequestState;
import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.util.codec.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class GlobalCycleIdGenerator
{
    private static Logger logger = Logger.getLogger(GlobalCycleIdGenerator.class);

    /**
     * Created lazily by getInstance and stays null until the first call.
     */
    private static GlobalCycleIdGenerator instance = null;

    // One SHA-1 digest per thread, so hashing needs no synchronization
    private static ThreadLocal<MessageDigest> messageDigests = new ThreadLocal<MessageDigest>()
    {
        @Override
        protected MessageDigest initialValue()
        {
            try
            {
                return AlgorithmIdentifier.sha1.getMessageDigest();
            }
            catch (NoSuchAlgorithmException e)
            {
                logger.error(e.toString(), e);
                // ThreadLocal keeps this null for the thread, so initialValue is not retried and
                // hashId returns null for every call on that thread.
                return null;
            }
        }
    };

    /**
     * Private so that instances come only from getInstance.
     */
    private GlobalCycleIdGenerator()
    {
        super();
    }

    private void initialize()
    {
        // Nothing to initialize
    }

    /**
     * Returns the GlobalCycleIdGenerator instance
     * 
     * @return the shared generator used to generate cycle ids
     */
    public synchronized static GlobalCycleIdGenerator getInstance()
    {
        // The method is synchronized on the class, so two first callers cannot each create an
        // instance.
        if (instance == null)
        {
            instance = new GlobalCycleIdGenerator();
            instance.initialize();
        }
        return instance;
    }

    /**
     * Generates a cycle id without transient metadata, so Pesit transports yield null.
     * 
     * @param messageId
     * @param direction (Inbound, Outbound)
     * @param transportDesc
     */
    public String generate(String messageId, String direction,
        String transportDesc)
    {
        // With null metadata, an empty messageId yields null in getGuidBasedOnTransportType, just
        // as a Pesit transport does.
        return generate(null, // transient metadata
            messageId, direction, transportDesc);
    }

    /**
     * Generates a cycle id; the transient metadata is needed for the Pesit transport protocol
     * 
     * @param transientMetadata
     * @param messageId
     * @param direction (Inbound, Outbound)
     * @return GCID
     */
    public String generate(HashMap<String, String> transientMetadata, String messageId,
        String direction, String transportDesc)
    {
        // Checked before the transport is looked at, so even a Pesit call with complete transient
        // metadata returns null when no message id is given.
        if (messageId == null)
        {
            logger.debug("messageId is null");
            return null;
        }
        else if (messageId.startsWith("SUIV"))
        {
            // An id that already starts with "SUIV" is returned unchanged, so passing a generated
            // cycle id back in does not wrap it a second time.
            return messageId;
        }
        String guid = getGuidBasedOnTransportType(transientMetadata, messageId, direction, transportDesc);

        if (logger.isDebugEnabled())
        {
            logger.debug("Generated guid: " + guid);
        }
        return guid;
    }

    /**
     * Generates a global cycle id for the message and sets it as message metadata with the
     * name of SentinelCycleIdValue
     * 
     * @param message
     */
    public String generate(Message message)
    {
        // Core id fallback is off here, so a message with no current id, no MessageId metadata, no
        // unpackaged request id and no MDN original id yields null.
        boolean allowCoreId = false;
        return generate(message, allowCoreId);
    }

    public String generate(Message message, boolean allowCoreId)
    {
        if (message == null)
        {
            logger.warn("Invalid parameter: Message object cannot be null");
            return null;
        }
        // On this path no transient metadata is ever passed, so a Pesit transport gives null and
        // no metadata is set on the message.
        String guid = getGuidBasedOnTransportType(message, allowCoreId);
        if (guid != null)
        {
            boolean setMetadata = true;
            // for child msgs when the msg is an inbound non-ebxml doc
            // with a parent and no conversation id we do not set the metadata
            ChildMessageState childMessageState = (ChildMessageState) message.getState("Child");
            if (childMessageState != null)
            {
                if (childMessageState.getParent() != null)
                {
                    String coreId = childMessageState.getParent().getCoreId();
                    // a coreId indicates that this is a split message
                    if (coreId != null)
                    {
                        // if the message does not have a conversation ID
                        // and this msg is inbound, do not set the CycleId metadata
                        if ((message.getMetadata("ConversationId") == null)
                                && (message.getDirection() != null)
                                && message.getDirection().equals("Inbound"))
                        {
                            logger.debug("Found an Inbound non-ebxml split document; CycleId will not be set");
                            setMetadata = false;
                        }
                    }
                }
            }
            if (setMetadata)
            {
                // Stores the full id, its hashed form for the same transport and a fixed
                // transfer-object name. The hashed value equals the full id when that id is
                // shorter than 147 characters, and it is null if hashing fails.
                message.setMetadata("SentinelCycleIdValue", guid);
                message.setMetadata("SentinelCycleIdHashedValue",
                        hashId(guid, getTransportDesc(message)));
                message.setMetadata("SentinelCycleIdTOName", "XFBTransfer");
            }
        }
        if (logger.isDebugEnabled())
        {
            logger.debug("Generated guid: " + guid);
        }
        return guid;
    }

    /*
     * Private methods
     */

    private String getGuidBasedOnTransportType(Message message, boolean allowCoreId)
    {
        // The current message id wins; each fallback below applies only while the id is still
        // null, in the order shown.
        String messageId = message.getCurrentMessageId();

        // fall back to the message id metadata, then the unpackaged request state,
        // and, only when allowed, the core id
        if (messageId == null)
        {
            messageId = message.getMetadata("MessageId");
        }
        if (messageId == null)
        {
            UnpackagedRequestState state = (UnpackagedRequestState) message.getState("UnpackagedRequest");
            if (state != null)
            {
                messageId = state.getMessageId();
            }
        }
        if (messageId == null && allowCoreId)
        {
            messageId = message.getCoreId();
        }

        // an original message id (MDN) takes precedence
        String testId = message.getMetadata("ediint.mdn.OriginalMessageId");
        logger.debug("<> ediint.mdn.OriginalMessageId=" + testId);
        if (testId != null)
        {
            messageId = testId;
        }

        // Null here only when every source, including the MDN original id, gave nothing.
        if (messageId == null)
        {
            return null;
        }
        // Direction falls back to metadata in the same way as in getTransportDesc, so both see the
        // same value.
        String direction = message.getDirection();
        if (direction == null)
        {
            // fall back to the direction metadata
            direction = message.getMetadata("Direction");
        }
        String transportDesc = getTransportDesc(message);
        // Null metadata is passed, so generatePesit returns null when the transport is Pesit.
        return getGuidBasedOnTransportType(null, messageId, direction, transportDesc);
    }

    private String getTransportDesc(Message message)
    {
        // The transport type comes from the exchange point that matches the direction: the
        // consumption point for Inbound, the production point for Outbound. Any other case,
        // including an Inbound message with no consumption point, tries the production point and
        // then the consumption point. The result is null if neither gives a type.
        String transportDesc = null;
        String direction = message.getDirection();
        if (direction == null)
        {
            direction = message.getMetadata("Direction");
        }
        if ("Inbound".equals(direction) && message.getConsumptionExchangePoint() != null)
        {
            transportDesc = message.getConsumptionExchangePoint().getTransportType();
        }
        else if ("Outbound".equals(direction) && message.getProductionExchangePoint() != null)
        {
            transportDesc = message.getProductionExchangePoint().getTransportType();
        }
        else
        {
            if (message.getProductionExchangePoint() != null)
            {
                transportDesc = message.getProductionExchangePoint().getTransportType();
            }
            if (transportDesc == null && message.getConsumptionExchangePoint() != null)
            {
                transportDesc = message.getConsumptionExchangePoint().getTransportType();
            }
        }
        return transportDesc;
    }

    private String getGuidBasedOnTransportType(HashMap<String, String> transientMetadata, String messageId, String direction,
        String transportDesc)
    {
        // Without metadata an empty id cannot produce anything. With metadata present, an empty id
        // goes on, and a non-Pesit transport then fills the 88-character id field with spaces.
        if ((transientMetadata == null) && (messageId == null || messageId.length() == 0))
        {
            return null;
        }
        String guid;
        if (transportDesc == null)
        {
            // A missing transport type falls back to the generic layout, which matches the other
            // message-id builders.
            guid = generateGeneric(messageId, direction);
            logger.debug("May not have generated correct GCID"
                    + " due to unknown or unchecked transport type - transportDesc is null");
        }
        else if (isPesit(transportDesc))
        {
            // Only this branch ignores messageId; the id is built from the transient metadata
            // alone.
            guid = generatePesit(transientMetadata, direction);
        }
        else if (transportDesc.equals("AS2")
                || isCxml(transportDesc)
                || transportDesc.equals("HTTP")
                || transportDesc.equals("HTTPSERVER")
                || transportDesc.equals("HTTPS")
                || transportDesc.equals("HTTPSSERVER")
                || transportDesc.equals("SYNC"))
        {
            // Apart from the Pesit and cXML prefix checks, transport names are compared exactly
            // and case-sensitively, so a value such as "http" falls to the generic branch.
            guid = generateHttp(messageId, direction);
        }
        else if (transportDesc.equals("FILESYSTEM"))
        {
            guid = generateFilesystem(messageId, direction);
        }
        else if (transportDesc.equals("AS1")
                || transportDesc.equals("SMTP")
                || transportDesc.equals("SMTPSERVER")
                || transportDesc.equals("POP"))
        {
            guid = generateSmtp(messageId, direction);
        }
        else if (transportDesc.equals("AS3")
                || transportDesc.equals("FTP")
                || transportDesc.equals("FTP_EMBEDDED_SERVER")
                || transportDesc.equals("FTP_BUNDLED_SERVER")
                || transportDesc.equals("FTPS")
                || transportDesc.equals("SFTP")
                || transportDesc.equals("SFTP_EMBEDDED_SERVER")
                || transportDesc.equals("SFTP_BUNDLED_SERVER"))
        {
            guid = generateFtp(messageId, direction);
        }
        else if (transportDesc.equals("ASYNCJMS")
                || transportDesc.equals("JMS"))
        {
            guid = generateJms(messageId, direction);
        }
        else if (transportDesc.equals("MQSERIES"))
        {
            guid = generateMqseries(messageId, direction);
        }
        else
        {
            guid = generateGeneric(messageId, direction);
            logger.debug("May not have generated correct GCID"
                    + " due to unknown or unchecked transport type: " + transportDesc);
        }
        return guid;
    }

    /**
     * String Position 1-4 = "SUIV", 5-92 = messageID, 93-116=spaces 117-140 = spaces 141-152 =
     * spaces 153 = "S"/"R"
     */
    private String generateHttp(String messageId, String direction)
    {
        // Builds 4 + 88 + 24 + 24 + 12 + 1 = 153 characters. A message id longer than 88
        // characters is cut to its first 88; a shorter one is padded with spaces, so a
        // 10-character id is followed by 78 spaces and then the three blank fields. Only
        // "Outbound" gives S; Inbound, null or any other direction gives R.
        StringBuilder sb = new StringBuilder();
        sb.append("SUIV");
        appendFixedLengthField(sb, messageId, 88);
        appendFixedLengthField(sb, null, 24);
        appendFixedLengthField(sb, null, 24);
        appendFixedLengthField(sb, null, 12);
        if ("Outbound".equals(direction))
        {
            sb.append("S");
        }
        else
        {
            sb.append("R");
        }
        return sb.toString();
    }

    /**
     * String Position 1-4 = "SUIV", 5-92 = messageID, 93-116=spaces 117-140 = spaces 141-152 =
     * spaces 153 = "S"/"R"
     */
    private String generateFilesystem(String messageId, String direction)
    {
        // Same 153-character layout as generateHttp; the transport type only decides which builder
        // is called.
        StringBuilder sb = new StringBuilder();
        sb.append("SUIV");
        appendFixedLengthField(sb, messageId, 88);
        appendFixedLengthField(sb, null, 24);
        appendFixedLengthField(sb, null, 24);
        appendFixedLengthField(sb, null, 12);
        if ("Outbound".equals(direction))
        {
            sb.append("S");
        }
        else
        {
            sb.append("R");
        }
        return sb.toString();
    }

    /**
     * String Position 1-4 = "SUIV", 5-92 = messageID, 93-116=spaces 117-140 = spaces 141-152 =
     * spaces 153 = "S"/"R"
     */
    private String generateSmtp(String messageId, String direction)
    {
        // Same 153-character layout as generateHttp, with the same S/R rule for direction.
        StringBuilder sb = new StringBuilder();
        sb.append("SUIV");
        appendFixedLengthField(sb, messageId, 88);
        appendFixedLengthField(sb, null, 24);
        appendFixedLengthField(sb, null, 24);
        appendFixedLengthField(sb, null, 12);
        if ("Outbound".equals(direction))
        {
            sb.append("S");
        }
        else
        {
            sb.append("R");
        }
        return sb.toString();
    }

    /**
     * String Position 1-4 = "SUIV", 5-92 = messageID, 93-116=spaces 117-140 = spaces 141-152 =
     * spaces 153 = "S"/"R"
     */
    private String generateFtp(String messageId, String direction)
    {
        // Same 153-character layout as generateHttp, with the same truncation and padding of the
        // message id.
        StringBuilder sb = new StringBuilder();
        sb.append("SUIV");
        appendFixedLengthField(sb, messageId, 88);
        appendFixedLengthField(sb, null, 24);
        appendFixedLengthField(sb, null, 24);
        appendFixedLengthField(sb, null, 12);
        if ("Outbound".equals(direction))
        {
            sb.append("S");
        }
        else
        {
            sb.append("R");
        }
        return sb.toString();
    }

    /**
     * String Position 1-4 = "SUIV", 5-92 = messageID, 93-116=spaces 117-140 = spaces 141-152 =
     * spaces 153 = "S"/"R"
     */
    private String generateJms(String messageId, String direction)
    {
        // Same 153-character layout as generateHttp.
        StringBuilder sb = new StringBuilder();
        sb.append("SUIV");
        appendFixedLengthField(sb, messageId, 88);
        appendFixedLengthField(sb, null, 24);
        appendFixedLengthField(sb, null, 24);
        appendFixedLengthField(sb, null, 12);
        if ("Outbound".equals(direction))
        {
            sb.append("S");
        }
        else
        {
            sb.append("R");
        }
        return sb.toString();
    }

    /**
     * String Position 1-4 = "SUIV", 5-92 = messageID, 93-116=spaces 117-140 = spaces 141-152 =
     * spaces 153 = "S"/"R"
     */
    private String generateMqseries(String messageId, String direction)
    {
        // Same 153-character layout as generateHttp.
        StringBuilder sb = new StringBuilder();
        sb.append("SUIV");
        appendFixedLengthField(sb, messageId, 88);
        appendFixedLengthField(sb, null, 24);
        appendFixedLengthField(sb, null, 24);
        appendFixedLengthField(sb, null, 12);
        if ("Outbound".equals(direction))
        {
            sb.append("S");
        }
        else
        {
            sb.append("R");
        }
        return sb.toString();
    }

    /**
     * String Position 1-4 = "SUIV", 5-92 = messageID, 93-116=spaces 117-140 = spaces 141-152 =
     * spaces 153 = "S"/"R"
     */
    private String generateGeneric(String messageId, String direction)
    {
        // Used for missing or unrecognised transport types; for the same input its output equals
        // that of the other message-id builders.
        StringBuilder sb = new StringBuilder();
        sb.append("SUIV");
        appendFixedLengthField(sb, messageId, 88);
        appendFixedLengthField(sb, null, 24);
        appendFixedLengthField(sb, null, 24);
        appendFixedLengthField(sb, null, 12);
        if ("Outbound".equals(direction))
        {
            sb.append("S");
        }
        else
        {
            sb.append("R");
        }
        return sb.toString();
    }

    private String generatePesit(HashMap<String, String> transientMetadata, String direction)
    {
        // With no metadata there is nothing to read the PeSIT fields from.
        if (transientMetadata == null)
        {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("SUIV");
        String pi3 = null;
        String pi4 = null;
        String pi12 = null;
        String pi13 = null;
        String pi51 = null;

        // Keys carry an .in or .out suffix that matches the direction. Any other direction leaves
        // all five values null, so the caller id check below returns null.
        if ("Inbound".equals(direction))
        {
            pi3 = transientMetadata.get("pesit.callerId.in");
            pi4 = transientMetadata.get("pesit.serverId.in");
            pi12 = transientMetadata.get("pesit.filename.in");
            pi13 = transientMetadata.get("pesit.transferId.in");
            pi51 = transientMetadata.get("pesit.creation.datetime.in");
        }
        else if ("Outbound".equals(direction))
        {
            pi3 = transientMetadata.get("pesit.callerId.out");
            pi4 = transientMetadata.get("pesit.serverId.out");
            pi12 = transientMetadata.get("pesit.filename.out");
            pi13 = transientMetadata.get("pesit.transferId.out");
            pi51 = transientMetadata.get("pesit.creation.datetime.out");
        }

        // PESIT_CALLER_ID is mandatory & must be NON-null
        if (pi3 == null)
        {
            logger.warn("Could not generate Pesit GUID - PI 3 (PESIT_CALLER_ID)"
                    + " was null the direction :" + direction);
            return null;
        }
        // The caller id takes positions 5-28, left-justified and padded with spaces or cut to 24
        // characters.
        appendFixedLengthField(sb, pi3, 24);

        // PESIT_SERVER_ID is mandatory & must be NON-null
        if (pi4 == null)
        {
            logger.warn("Could not generate Pesit GUID - PI 4 (PESIT_SERVER_ID)"
                    + " was null the direction :" + direction);
            return null;
        }
        // The server id takes positions 29-52.
        appendFixedLengthField(sb, pi4, 24);

        // Sequence Number
        String counter = "0";
        // The sequence field is always "0" followed by four spaces, at positions 53-57. hashId
        // reads index 52, the first character of this field, so it sees "0" for every Pesit id.
        appendFixedLengthField(sb, counter, 5);

        // PI 12 Filename can be null; it is padded with spaces on the right
        appendFixedLengthField(sb, pi12, 76);

        // PI 13 Transfer id can be null; it is right justified and padded with zeros
        appendFixedLengthFieldRightPad(sb, pi13, 8, '0');

        // PI 51 Creation date and time; without it no GUID is generated
        if ((pi51 == null) || (pi51.length() == 0))
        {
            // Checked after the filename and transfer id were appended; the partly built text is
            // dropped when null is returned. This case logs at debug level, not warn.
            logger.debug("Could not generate Pesit GUID - PI 51 (PESIT_CREATION_DATETIME)"
                    + " was null the direction :" + direction);
            return null;
        }
        // Only the first six characters of the creation value are kept, at positions 142-147; the
        // blank field then fills 148-153 to reach 153 characters.
        appendFixedLengthField(sb, pi51, 6);

        // Blank trailing field
        appendFixedLengthField(sb, null, 6);

        return sb.toString();
    }

    /**
     * Left-justifies the field in exactly maxFieldSize characters: longer text keeps its first
     * maxFieldSize characters, shorter text is followed by spaces, and null gives all spaces. For
     * example, "abc" with size 5 appends "abc  ".
     */
    private void appendFixedLengthField(StringBuilder sb, String field, int maxFieldSize)
    {
        int padLength = maxFieldSize;
        if (field != null)
        {
            if (field.length() > maxFieldSize)
            {
                field = field.substring(0, maxFieldSize);
            }
            sb.append(field);
            padLength = maxFieldSize - field.length();
        }
        for (int i = padLength; i > 0; i--)
        {
            sb.append(' ');
        }
    }

    /**
     * Right-justifies the field in exactly maxFieldSize characters, with padChar placed on the
     * left. Null or empty gives maxFieldSize pad characters, and a longer value keeps its
     * rightmost characters. For example, "42" with size 8 and '0' appends "00000042", and
     * "1234567890" appends "34567890".
     */
    private void appendFixedLengthFieldRightPad(StringBuilder sb, String field, int maxFieldSize,
        char padChar)
    {
        if ((field == null) || (field.length() == 0))
        {
            for (int i = 0; i < maxFieldSize; i++)
            {
                sb.append(padChar);
            }
        }
        else
        {
            int fieldLength = field.length();
            if (fieldLength >= maxFieldSize)
            {
                // keep only the rightmost maxFieldSize characters
                field = field.substring(fieldLength - maxFieldSize, fieldLength);
            }

            // fieldLength is the length before truncation, so for a long field padLength is zero
            // or negative and the loop adds nothing.
            int padLength = maxFieldSize - fieldLength;
            for (int i = 0; i < padLength; i++)
            {
                sb.append(padChar);
            }
            sb.append(field);
        }
    }

    /**
     * Compresses a full cycle id into a 30-character value: "X", a type letter, 27 Base64
     * characters and "X". Ids that are null or shorter than 147 characters come back unchanged; an
     * exception or a missing digest gives null.
     */
    public String hashId(String oldId, String transportDesc)
    {
        try
        {
            if (oldId == null || oldId.length() < 147)
            {
                return oldId;
            }
            logger.debug("hashId in -->" + oldId + "<--");
            // Index 52 is position 53. In a Pesit id it is the first character of the sequence
            // field, always "0"; in the message-id layout it is the 49th character of the message
            // id.
            String typ = oldId.substring(52, 53);
            // "0" gives F on Pesit transports and R otherwise. "6" gives M on any transport. Any
            // other character gives R on Pesit and F otherwise.
            if (typ.equals("0"))
            {
                if (isPesit(transportDesc))
                {
                    typ = "F";
                }
                else
                {
                    typ = "R";
                }
            }
            else if (typ.equals("6"))
            {
                typ = "M";
            }
            else
            {
                if (isPesit(transportDesc))
                {
                    typ = "R";
                }
                else
                {
                    typ = "F";
                }
            }
            // Rebuilds a 153-character input from the first 52 characters, then 95 more up to
            // index 147, then six spaces. Characters from index 147 on, including the S/R flag of
            // the message-id layout, therefore never affect the digest.
            StringBuffer buf = new StringBuffer(oldId.substring(0, 52));
            if (oldId.substring(52, 53).equals("0"))
            {
                // Blank out positions 53-56
                buf.append("0    ");
                // Append last portion of the ID
                buf.append(oldId.substring(57, 147));
            }
            else
            {
                // Append the whole rest of the ID
                buf.append(oldId.substring(52, 147));
            }
            // Append six spaces
            buf.append("      ");

            // Each call uses the calling thread's own digest. digest() also resets it, so the next
            // hash on the same thread starts fresh.
            if (messageDigests.get() != null)
            {
                byte[] digest = messageDigests.get().digest(StringUtil.encode(buf.toString())); // get the SHA digest of
                                                                                                // the whole thing
                byte[] ssha = new byte[21];
                // The 20-byte SHA-1 digest plus one zero byte makes 21 bytes, a multiple of three,
                // so standard Base64 yields 28 characters with no padding; the first 27 are kept.
                System.arraycopy(digest, 0, ssha, 0, 20);
                ssha[20] = 0;

                String hashCycleId = Base64.encode(ssha);
                // For example, a Pesit id with "0" at index 52 becomes "XF", then 27 Base64
                // characters, then a closing "X", 30 characters in all.
                String newId = "X" + typ + hashCycleId.substring(0, 27) + "X";
                if (logger.isDebugEnabled())
                {
                    logger.debug("Value old: " + oldId);
                    logger.debug("Value new: " + newId);
                }
                return newId;
            }
            logger.error("Failed to get messageDigest for oldId " + oldId);
            return null;
        }
        catch (Exception e)
        {
            logger.error(e.toString(), e);
        }
        return null;
    }

    /**
     * Case-insensitive prefix match on "pesit" or "psit"; a null protocol is never Pesit.
     */
    private boolean isPesit(String protocol)
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("Checking transport protocol for pesit: " + protocol);
        }
        if (protocol != null
                && (protocol.toLowerCase().startsWith("pesit") || protocol.toLowerCase().startsWith("psit")))
        {
            logger.debug("isPesit() returning true");
            return true;
        }
        logger.debug("isPesit() returning false");
        return false;
    }

    /**
     * Case-insensitive prefix match on "cxml"; null gives false.
     */
    private boolean isCxml(String protocol)
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("Checking transport protocol for cxml: " + protocol);
        }
        if (protocol != null && protocol.toLowerCase().startsWith("cxml"))
        {
            logger.debug("isCxml() returning true");
            return true;
        }
        logger.debug("isCxml() returning false");
        return false;
    }
}
