/*
 * Models one file or receipt moving through this transport and converts it between a collaboration
 * Message and flat string maps. buildOftp1Message or buildOftp2Message copies identifiers, dates,
 * packaging and receipt status out of a Message, then calls getFileAttributes to settle the local
 * and virtual record attributes. applyMetadataTemplate can then override those attributes from a
 * template keyed by the file name. buildMessageMetadata and buildSearchMap flatten the fields into
 * metadataMap and searchMap, using currentMap to choose which map setMetadata writes to.
 * createCollaborationMessage runs both builders before handing the maps to
 * TransportMessageManager, and the interrupt and cancel paths log the search map that this step
 * fills.
 */
package com.elronor.tradingengine.transport.oftp;

import com.dalrolia.util.StringUtil;
import com.elronor.businessprotocols.oftp2.OftpMessageIdBuilder;
import com.elronor.collaboration.CompressionType;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.MessageState;
import com.elronor.collaboration.MetadataMap;
import com.elronor.collaboration.PackagingMessageState;
import com.elronor.collaboration.ReceiptType;
import com.elronor.collaboration.RecordFileMetadataHelper;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.MetadataTemplateCapable;
import com.elronor.collaboration.transport.MetadataTemplateTransportHelper;
import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.tradingengine.transport.TransportMessage;
import com.elronor.tradingengine.transport.TransportMessageManager;
import com.elronor.tradingengine.transport.TransportMessageVisitor;
import com.elronor.tradingengine.transport.oftp.protocol.vx.OftpFatalProtocolException;
import com.elronor.tradingengine.transport.virtualrecordfile.RecordFileAccess;
import com.elronor.util.VirtualData;
import com.elronor.util.codec.Base64;
import com.elronor.util.codec.HexadecimalCodec;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class OftpMessage
        extends TransportMessage
        implements MetadataTemplateCapable {

    private static final Logger logger = Logger.getLogger(OftpMessage.class.getName());

    /**
     * Message content, taken from Message.getContent() by both build methods.
     */
    private VirtualData data;

    private String fileName;

    /**
     * The date and time fields are copied verbatim from the
     * "oftp.virtualfile.date"/"oftp.virtualfile.time" metadata and feed messageId(), so changing
     * their format changes the restart id.
     */
    private String dateField;

    private String timeField;

    private String receiverId;

    private String senderId;

    /**
     * Both sizes are stored in kilobytes rounded up when set by the build methods, not in bytes.
     */
    private long packagedFileSize;

    private long consumedFileSize;

    private boolean signedReceiptRequested;

    private boolean isReceipt;

    /**
     * Content MIC as raw bytes, decoded from Base64 by buildOftp2Message; buildOftp1Message and
     * unsigned receipts leave an empty array rather than null.
     */
    private byte[] mic;

    private boolean negativeResponse;

    private int negativeResponseErrorCode;

    private String negativeResponseDescription;

    /**
     * Ranges from 0 to 3: bit-like combination read by isSigned/isEncrypted, where 0 means neither
     * and 3 means both.
     */
    private int securityLevel;

    /**
     * 0 means no cipher suite, 1 is set for triple-DES or for signing without encryption, 2 for
     * AES-256; any nonzero value makes getMicAlgorithm report SHA-1.
     */
    private int cipherSuite;

    /**
     * Set by buildOftp2Message to 1 for EDIINT zlib compression and 0 otherwise; any nonzero value
     * counts as compressed and packaged.
     */
    private int compressionAlgorithm;

    private boolean sent;

    /**
     * Values 0 and 5 both select the version-2 branches in buildMessageMetadata; every other value
     * is treated as version 1.
     */
    private int protocolVersion;

    private String fileDescription;

    /**
     * Record format characters handled by this class are 'F', 'V', 'T' and 'U'; any other value,
     * including the default '\0', converts to OCTET_STREAM.
     */
    private char vRecfmt;

    private int vReclen;

    private int vPaddingChar;

    private String vCharSet;

    private char lRecfmt;

    /**
     * Within this class only applyMetadataTemplate sets this, when the local format is FIXED_TEXT,
     * and nothing here clears it again.
     */
    private boolean isFixedText = false;

    private int lReclen;

    private int lPaddingChar;

    private String lCharSet;

    private String userData;

    private String metadataTemplateName;

    /**
     * metadataMap and searchMap are reused across builds: each builder clears its map and refills
     * it, so callers holding a returned map see it change.
     */
    private Map<String, String> metadataMap = new HashMap<String, String>();

    private Map<String, String> searchMap = new HashMap<String, String>();

    /**
     * Points at whichever of the two maps the current builder is filling, so setMetadata needs no
     * map argument; it is only valid during a build call.
     */
    private Map<String, String> currentMap;

    /**
     * Returns the live metadataMap itself, whose contents reflect the last buildMessageMetadata
     * call and are empty before any call.
     */
    public Map<String, String> getMessageMetadata() {
        return this.metadataMap;
    }

    public String getUserData() {
        return this.userData;
    }

    public void setUserData(String userData) {
        this.userData = userData;
    }

    public char getVRecfmt() {
        return this.vRecfmt;
    }

    public void setVRecfmt(char vRecfmt) {
        this.vRecfmt = vRecfmt;
    }

    public int getVReclen() {
        return this.vReclen;
    }

    public void setVReclen(int vReclen) {
        this.vReclen = vReclen;
    }

    public int getVPaddingChar() {
        return this.vPaddingChar;
    }

    public void setVPaddingChar(int vPaddingChar) {
        this.vPaddingChar = vPaddingChar;
    }

    public String getVCharSet() {
        return this.vCharSet;
    }

    public void setVCharSet(String vCharSet) {
        this.vCharSet = vCharSet;
    }

    public char getLRecfmt() {
        return this.lRecfmt;
    }

    public void setLRecfmt(char lRecfmt) {
        this.lRecfmt = lRecfmt;
    }

    public boolean isFixedText() {
        return this.isFixedText;
    }

    public void setFixedText(boolean fixedText) {
        this.isFixedText = fixedText;
    }

    public int getLReclen() {
        return this.lReclen;
    }

    public void setLReclen(int lReclen) {
        this.lReclen = lReclen;
    }

    public int getLPaddingChar() {
        return this.lPaddingChar;
    }

    public void setLPaddingChar(int lPaddingChar) {
        this.lPaddingChar = lPaddingChar;
    }

    public String getLCharSet() {
        return this.lCharSet;
    }

    public void setLCharSet(String lCharSet) {
        this.lCharSet = lCharSet;
    }

    public OftpMessage() {}

    public void setData(VirtualData data) {
        this.data = data;
    }

    public VirtualData getData() {
        return this.data;
    }

    public boolean isSent() {
        return this.sent;
    }

    public void setSent(boolean sent) {
        this.sent = sent;
    }

    public String getFileName() {
        return this.fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getDateField() {
        return this.dateField;
    }

    public void setDateField(String dateField) {
        this.dateField = dateField;
    }

    public String getTimeField() {
        return this.timeField;
    }

    public void setTimeField(String timeField) {
        this.timeField = timeField;
    }

    public String getReceiverId() {
        return this.receiverId;
    }

    public void setReceiverId(String receiverId) {
        this.receiverId = receiverId;
    }

    public String getSenderId() {
        return this.senderId;
    }

    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }

    public long getPackagedFileSize() {
        return this.packagedFileSize;
    }

    public void setPackagedFileSize(long size) {
        this.packagedFileSize = size;
    }

    public long getConsumedFileSize() {
        return this.consumedFileSize;
    }

    public void setConsumedFileSize(long size) {
        this.consumedFileSize = size;
    }

    public boolean isSignedReceiptRequested() {
        return this.signedReceiptRequested;
    }

    public void setSignedReceiptRequested(boolean signedReceiptRequested) {
        this.signedReceiptRequested = signedReceiptRequested;
    }

    public boolean isReceipt() {
        return this.isReceipt;
    }

    public void setReceipt(boolean isReceipt) {
        this.isReceipt = isReceipt;
    }

    public byte[] getMic() {
        return this.mic;
    }

    public void setMic(byte[] mic) {
        this.mic = mic;
    }

    public boolean isNegativeResponse() {
        return this.negativeResponse;
    }

    public void setNegativeResponse(boolean negativeResponse) {
        this.negativeResponse = negativeResponse;
    }

    public int getNegativeResponseErrorCode() {
        return this.negativeResponseErrorCode;
    }

    public void setNegativeResponseErrorCode(int negativeResponseErrorCode) {
        this.negativeResponseErrorCode = negativeResponseErrorCode;
    }

    public String getNegativeResponseDescription() {
        return this.negativeResponseDescription;
    }

    public void setNegativeResponseDescription(String negativeResponseDescription) {
        this.negativeResponseDescription = negativeResponseDescription;
    }

    public int getSecurityLevel() {
        return this.securityLevel;
    }

    public void setSecurityLevel(int securityLevel) {
        this.securityLevel = securityLevel;
    }

    public int getCipherSuite() {
        return this.cipherSuite;
    }

    public void setCipherSuite(int cipherSuite) {
        this.cipherSuite = cipherSuite;
    }

    public int getCompressionAlgorithm() {
        return this.compressionAlgorithm;
    }

    public void setCompressionAlgorithm(int compressionAlgorithm) {
        this.compressionAlgorithm = compressionAlgorithm;
    }

    public void setProtocolVersion(int protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    public int getProtocolVersion() {
        return this.protocolVersion;
    }

    public String getFileDescription() {
        return this.fileDescription;
    }

    public void setFileDescription(String fileDescription) {
        this.fileDescription = fileDescription;
    }

    /**
     * True when security or compression is in use; buildOftp1Message zeroes both fields, so a
     * version-1 build is never packaged.
     */
    public boolean isPackaged() {
        return (this.securityLevel != 0) || (this.compressionAlgorithm != 0);
    }

    /**
     * Double dispatch: the visitor receives this object through its OFTP-specific callback.
     */
    public void accept(TransportMessageVisitor visitor) {
        visitor.visitOftpMessage(this);
    }

    public Map<String, String> buildMessageMetadata() {
        // Switching currentMap before clear() makes every setMetadata call below write into
        // metadataMap.
        this.currentMap = this.metadataMap;
        this.currentMap.clear();
        setMetadata("ReceiverRoutingId", this.receiverId);
        setMetadata("SenderRoutingId", this.senderId);
        // The receipt flag is always written, as the string "true" or "false".
        setMetadata("oftp.IsMDN", Boolean.toString(this.isReceipt));
        setMetadata("oftp.virtualfile.date", this.dateField);
        setMetadata("oftp.virtualfile.time", this.timeField);
        setMetadata("VirtualFileUserData", this.userData);
        setMetadata("oftp.virtualfile.description", this.fileDescription);

        // Packaging details are written only for protocol versions 0 and 5, derived from
        // securityLevel, compressionAlgorithm and cipherSuite rather than stored flags.
        if (isOftpV2()) {
            setMetadata("oftp2.IsCompressed", Boolean.toString(isCompressed()));
            setMetadata("oftp2.IsSigned", Boolean.toString(isSigned()));
            setMetadata("oftp2.IsEncrypted", Boolean.toString(isEncrypted()));

            // Only present when a cipher suite is set; with cipherSuite 0 the key is left out
            // entirely.
            AlgorithmIdentifier alg = getMicAlgorithm();
            if (alg != null) {
                setMetadata("oftp2.MicAlgorithm", alg.toString());
            }
        }

        // Files carry the receipt-request flag and sizes; receipts carry the MIC and failure
        // details instead.
        if (!this.isReceipt) {
            if (isOftpV2()) {
                setMetadata("oftp2.mdn.SignedRequested", Boolean.toString(this.signedReceiptRequested));
            }

            // A zero consumed size (for example content under one byte after rounding, i.e. empty)
            // omits the key, while the packaged size is always written even when zero.
            if (this.consumedFileSize > 0L) {
                setMetadata("oftp.original.file.size", Long.toString(this.consumedFileSize));
            }
            setMetadata("oftp.packaged.file.size", Long.toString(this.packagedFileSize));
        } else {
            if (isOftpV2()) {
                // The MIC is written as single-line Base64; an empty MIC array yields the encoding
                // of zero bytes.
                setMetadata("oftp2.mdn.ReceivedContentMic", Base64.encodeWithoutLineSuffix(this.mic));
            }

            // Failure keys appear only on negative receipts; a positive receipt writes none of
            // them.
            if (this.negativeResponse) {
                setMetadata("oftp.mdn.FailureCode", Integer.toString(this.negativeResponseErrorCode));
                setMetadata("oftp2.mdn.NegativeReceipt", Boolean.TRUE.toString());
                setMetadata("oftp2.mdn.FailureText", this.negativeResponseDescription);
            }
        }

        // May store a null value when no template name has been set, since HashMap accepts nulls.
        setMetadata("message.attributes.template.in", this.metadataTemplateName);

        // Record attributes are written for files and receipts alike.
        setFileAttributes();

        // Receipts get no RestartId here, although buildSearchMap still writes a restart id for
        // them.
        if (!isReceipt()) {
            setMetadata("RestartId", messageId());
        }

        return this.currentMap;
    }

    /**
     * Builds the lookup key map with a single "restartId" entry, the same id that
     * buildMessageMetadata stores under "RestartId" for files.
     */
    public Map<String, String> buildSearchMap() {
        this.currentMap = this.searchMap;
        this.currentMap.clear();
        setMetadata("restartId", messageId());
        return this.currentMap;
    }

    /**
     * The id is derived from file name, date, time, sender, receiver and the receipt flag, so a
     * file and its receipt with the same other fields get ids that differ by that flag.
     */
    private String messageId() {
        return OftpMessageIdBuilder.buildMessageId(this.fileName, this.dateField, this.timeField, this.senderId, this.receiverId,
                                                   isReceipt());
    }

    /**
     * A repeated name overwrites the earlier value.
     */
    private void setMetadata(String name, String value) {
        this.currentMap.put(name, value);
    }

    /**
     * Formats go through the one-argument converter, so a 'T' format is written as VARIABLE_TEXT
     * even when isFixedText is set; numbers are written in decimal.
     */
    private void setFileAttributes() {
        setMetadata("VirtualFileRecordFormat", convertToRecordFormat(this.vRecfmt).name());
        setMetadata("VirtualFileRecordLength", String.valueOf(this.vReclen));
        setMetadata("VirtualFilePaddingChar", String.valueOf(this.vPaddingChar));
        setMetadata("VirtualFileCharSet", this.vCharSet);

        setMetadata("LocalFileRecordFormat", convertToRecordFormat(this.lRecfmt).name());
        setMetadata("LocalFileRecordLength", String.valueOf(this.lReclen));
        setMetadata("LocalFilePaddingChar", String.valueOf(this.lPaddingChar));
        setMetadata("LocalFileCharSet", this.lCharSet);
    }

    /**
     * SHA-1 is reported for every nonzero cipher suite, whether 1 or 2.
     */
    private AlgorithmIdentifier getMicAlgorithm() {
        if (this.cipherSuite != 0) {
            return AlgorithmIdentifier.sha1;
        }

        return null;
    }

    private boolean isCompressed() {
        return this.compressionAlgorithm != 0;
    }

    // security level 2 = signed, 3 = signed and encrypted
    private boolean isSigned() {
        return (this.securityLevel == 2) || (this.securityLevel == 3);
    }

    // security level 1 = encrypted, 3 = signed and encrypted
    private boolean isEncrypted() {
        return (this.securityLevel == 1) || (this.securityLevel == 3);
    }

    /**
     * For example protocolVersion 5 returns true, 4 returns false.
     */
    private boolean isOftpV2() {
        return (0 == this.protocolVersion) || (5 == this.protocolVersion);
    }

    /**
     * Resolves local attributes from the message first (the true flag), then virtual attributes
     * (the false flag), letting each virtual value fall back to its local counterpart. A helper
     * result of -1 or null means the value was not supplied. The resolved values are written back
     * onto the message, and any helper validation error is rethrown as a fatal protocol exception.
     */
    private void getFileAttributes(Message message)
            throws OftpFatalProtocolException {
        try {
            RecordFileAccess.RecordFormat recfmt = RecordFileMetadataHelper.getRecordFormat(message, true);
            setLRecfmt(OftpUtil.convertFromRecordFormat(recfmt));

            // A missing local length becomes 0 and then gets a format default: 'V' gets 32767 and
            // 'T' gets 2048, while 'F' and 'U' stay at 0.
            int reclen = RecordFileMetadataHelper.getRecordLength(message, true);
            if (reclen != -1) {
                setLReclen(reclen);
            } else {
                setLReclen(0);
            }

            if ((getLReclen() == 0) && (getLRecfmt() == 'V')) {
                setLReclen(32767);
            }

            if ((getLReclen() == 0) && (getLRecfmt() == 'T')) {
                setLReclen(2048);
            }

            int paddingChar = RecordFileMetadataHelper.getPaddingCode(message, true);
            if (paddingChar != -1) {
                setLPaddingChar(paddingChar);
            } else {
                setLPaddingChar(0);
            }

            String charset = RecordFileMetadataHelper.getCharSet(message, true);
            setLCharSet(charset);

            // A requested virtual format is honoured only when the local format is not 'U'; with a
            // 'U' local format the virtual format is forced to 'U', and the warning is logged only
            // if a different format had been asked for.
            recfmt = RecordFileMetadataHelper.getRecordFormat(message, false);
            if ((recfmt != null) && (getLRecfmt() != 'U')) {
                setVRecfmt(OftpUtil.convertFromRecordFormat(recfmt));
            } else {
                setVRecfmt(getLRecfmt());

                if (recfmt != null) {
                    logger.warn("The Local record format is Unstructured. Impossible to transform it to the selected Virtual record format " + recfmt +
                                ". Setting the Virtual record format to Unstructured.");
                }
            }

            // Falls back to the local length already resolved above, e.g. local 'T' with no length
            // gives 2048 here.
            reclen = RecordFileMetadataHelper.getRecordLength(message, false);
            if (reclen != -1) {
                setVReclen(reclen);
            } else {
                setVReclen(getLReclen());
            }

            paddingChar = RecordFileMetadataHelper.getPaddingCode(message, false);
            if (paddingChar != -1) {
                setVPaddingChar(paddingChar);
            } else {
                setVPaddingChar(getLPaddingChar());
            }

            charset = RecordFileMetadataHelper.getCharSet(message, false);
            if (charset != null) {
                setVCharSet(charset);
            } else {
                setVCharSet(getLCharSet());
            }

            // Runs after the fallbacks, so a 'U' or 'T' virtual format always ends with length 0,
            // even if one was supplied or inherited; e.g. the inherited 2048 above becomes 0.
            if ((getVRecfmt() == 'U')
                    || (getVRecfmt() == 'T')) {
                setVReclen(0);
            }

            // Writes the resolved values back onto the source message so its metadata matches what
            // this transport will use.
            setFileAttributes(message);

            if (logger.isDebugEnabled()) {
                logger.debug("Local file attributes:  recfmt=" + getLRecfmt() + " reclen=" + getLReclen() + " paddingChar=" + getLPaddingChar() +
                             " charset=" + getLCharSet());
                logger.debug("Virtual file attributes:  recfmt=" + getVRecfmt() + " reclen=" + getVReclen() + " paddingChar=" +
                             getVPaddingChar() + " charset=" + getVCharSet());
            }
        } catch (RecordFileMetadataHelper.RecordFileMetadataHelperException ex) {
            throw new OftpFatalProtocolException("Invalid local and/or virtual record file metadata values", ex);
        }
    }

    /**
     * Same keys and conversions as the map-based setFileAttributes(), but written to the
     * collaboration message instead of currentMap.
     */
    private void setFileAttributes(Message message) {
        message.setMetadata("VirtualFileRecordFormat", convertToRecordFormat(this.vRecfmt).name());
        message.setMetadata("VirtualFileRecordLength", String.valueOf(this.vReclen));
        message.setMetadata("VirtualFilePaddingChar", String.valueOf(this.vPaddingChar));
        message.setMetadata("VirtualFileCharSet", this.vCharSet);

        message.setMetadata("LocalFileRecordFormat", convertToRecordFormat(this.lRecfmt).name());
        message.setMetadata("LocalFileRecordLength", String.valueOf(this.lReclen));
        message.setMetadata("LocalFilePaddingChar", String.valueOf(this.lPaddingChar));
        message.setMetadata("LocalFileCharSet", this.lCharSet);
    }

    /**
     * 'T' becomes FIXED_TEXT only when isFixedSupported is true and VARIABLE_TEXT otherwise; 'U'
     * and every unlisted character fall through to OCTET_STREAM.
     */
    public RecordFileAccess.RecordFormat convertToRecordFormat(char recfmt, boolean isFixedSupported) {
        if (recfmt == 'F') {
            return RecordFileAccess.RecordFormat.FIXED_BINARY;
        }

        if (recfmt == 'V') {
            return RecordFileAccess.RecordFormat.VARIABLE_BINARY;
        }

        if (recfmt == 'T') {
            if (isFixedSupported) {
                return RecordFileAccess.RecordFormat.FIXED_TEXT;
            }

            return RecordFileAccess.RecordFormat.VARIABLE_TEXT;
        }

        return RecordFileAccess.RecordFormat.OCTET_STREAM;
    }

    /**
     * Always passes false, so results never include FIXED_TEXT.
     */
    public RecordFileAccess.RecordFormat convertToRecordFormat(char recfmt) {
        return convertToRecordFormat(recfmt, false);
    }

    /**
     * Precondition: the metadata must hold date and time entries, since getValue() is called on
     * them without a null check. Packaging fields are zeroed because this path carries no
     * compression, security or MIC. For a non-receipt, sizes are rounded up to kilobytes: 1500
     * bytes gives ceil(1500/1024.0) = 2, and 0 bytes gives 0. Unlike buildOftp2Message, the file
     * description is not read here.
     */
    public void buildOftp1Message(Message message)
            throws IOException, OftpFatalProtocolException {
        MetadataMap mdMap = message.getMetadataMap();
        this.data = message.getContent();
        this.isReceipt = message.isReceipt();
        this.fileName = message.getProductionFilename();
        this.receiverId = message.getReceiverRoutingId().getId();
        this.senderId = message.getSenderRoutingId().getId();
        this.dateField = mdMap.get("oftp.virtualfile.date").getValue();
        this.timeField = mdMap.get("oftp.virtualfile.time").getValue();

        if (mdMap.get("VirtualFileUserData") != null) {
            this.userData = mdMap.get("VirtualFileUserData").getValue();
        }

        // Must run after the identifiers are set so any record metadata error aborts before
        // packaging fields are touched.
        getFileAttributes(message);

        // Fetched before the receipt check but used only for the packaged size of a non-receipt.
        PackagingMessageState packagedState = message.getPackagedRequestOrReceiptState(false);
        this.signedReceiptRequested = false;
        this.compressionAlgorithm = 0;
        this.securityLevel = 0;
        this.cipherSuite = 0;
        this.mic = new byte[0];

        if (this.isReceipt) {
            setResponseCode(mdMap);
        } else {
            // file sizes are kept in kilobytes, rounded up
            this.consumedFileSize = ((long) Math.ceil(message.getConsumedState(true).getMessageContentSize() / 1024.0D));
            this.packagedFileSize = ((long) Math.ceil(packagedState.getMessageContentSize() / 1024.0D));
        }
    }

    /**
     * Maps the packaged state onto numeric codes. Signed plus encrypted gives security level 3,
     * signed only gives 2, encrypted only gives 1, and neither gives 0. Zlib compression gives
     * compressionAlgorithm 1. The remaining fields follow the same pattern as buildOftp1Message,
     * and the MIC and sizes depend on whether this is a receipt.
     */
    public void buildOftp2Message(Message message)
            throws IOException, OftpFatalProtocolException {
        MetadataMap mdMap = message.getMetadataMap();
        this.data = message.getContent();
        this.isReceipt = message.isReceipt();

        PackagingMessageState packagedState = message.getPackagedRequestOrReceiptState(false);

        this.signedReceiptRequested = packagedState.getReceiptRequested().equals(ReceiptType.SIGNED);

        if (packagedState.getCompressionType().equals(CompressionType.EDIINT_ZLIB)) {
            this.compressionAlgorithm = 1;
        } else {
            this.compressionAlgorithm = 0;
        }

        boolean isSigned = packagedState.isSigned();
        boolean isEncrypted = packagedState.isEncrypted();

        if ((isSigned) && (isEncrypted)) {
            this.securityLevel = 3;
        } else if (isSigned) {
            this.securityLevel = 2;
        } else if (isEncrypted) {
            this.securityLevel = 1;
        } else {
            this.securityLevel = 0;
        }

        // An AES-256 CBC algorithm name gives cipher suite 2 and triple-DES CBC gives 1; any other
        // name leaves cipherSuite as it was. Without encryption, signing or a signed-receipt
        // request still selects 1, so a SHA-1 MIC algorithm is reported.
        if (packagedState.getEncryptionAlgorithm() != null) {
            if (packagedState.getEncryptionAlgorithm().equals(AlgorithmIdentifier.aes256_CBC.toString())) {
                this.cipherSuite = 2;
            } else if (packagedState.getEncryptionAlgorithm().equals(AlgorithmIdentifier.des_EDE3_CBC.toString())) {
                this.cipherSuite = 1;
            }
        } else if (packagedState.isSigned()) {

            this.cipherSuite = 1;
        } else if (this.signedReceiptRequested) {

            this.cipherSuite = 1;
        } else {

            this.cipherSuite = 0;
        }

        this.dateField = mdMap.get("oftp.virtualfile.date").getValue();
        this.timeField = mdMap.get("oftp.virtualfile.time").getValue();

        if (mdMap.get("VirtualFileUserData") != null) {
            this.userData = mdMap.get("VirtualFileUserData").getValue();
        }

        this.fileName = message.getProductionFilename();
        this.receiverId = message.getReceiverRoutingId().getId();
        this.senderId = message.getSenderRoutingId().getId();

        if (mdMap.get("oftp.virtualfile.description") != null) {
            this.fileDescription = mdMap.get("oftp.virtualfile.description").getValue();
        }

        getFileAttributes(message);

        // A receipt carries the MIC of the message it refers to, taken from that message's
        // unpackaged state, and only when this receipt is signed and a MIC exists; otherwise it
        // carries an empty array.
        if (this.isReceipt) {
            if ((isSigned) &&
                (message.getRefToMessage().getUnpackagedRequestOrReceiptState(false).getContentMic() != null)) {
                this.mic = Base64.decode(message.getRefToMessage().getUnpackagedRequestOrReceiptState(false).getContentMic());
            } else {
                this.mic = new byte[0];
            }

            setResponseCode(mdMap);
        } else {
            // Files take their MIC from the packaged state's content MIC.
            this.mic = Base64.decode(packagedState.getContentMic());

            MessageState consumedState = message.getConsumedState(true);

            // When no consumed state exists, the size comes from the "CertExchMsgCreated" state
            // instead; if that is also absent the size calculation below cannot proceed.
            if (null == consumedState) {
                consumedState = message.getState("CertExchMsgCreated");
            }

            // Same kilobyte rounding as the version-1 path, e.g. 2048 bytes gives exactly 2.
            this.consumedFileSize = ((long) Math.ceil(consumedState.getMessageContentSize() / 1024.0D));

            this.packagedFileSize = ((long) Math.ceil(packagedState.getMessageContentSize() / 1024.0D));
        }
    }

    /**
     * A receipt is negative only when "oftp2.mdn.NegativeReceipt" exists and parses as true,
     * case-insensitively. Its failure code must then be present and numeric, otherwise getValue()
     * or Integer.valueOf throws. A missing failure text leaves negativeResponseDescription at its
     * earlier value, while a positive receipt resets the code to 0 and the text to "".
     */
    private void setResponseCode(MetadataMap mdMap) {
        if ((mdMap.get("oftp2.mdn.NegativeReceipt") != null) &&
            (Boolean.valueOf(mdMap.get("oftp2.mdn.NegativeReceipt").getValue()).booleanValue())) {

            this.negativeResponse = true;
            this.negativeResponseErrorCode = Integer.valueOf(mdMap.get("oftp.mdn.FailureCode").getValue()).intValue();

            if (mdMap.get("oftp2.mdn.FailureText") != null) {
                this.negativeResponseDescription = mdMap.get("oftp2.mdn.FailureText").getValue();
            }
        } else {
            this.negativeResponse = false;
            this.negativeResponseErrorCode = 0;
            this.negativeResponseDescription = "";
        }
    }

    /**
     * Returns false without changing attributes when the helper yields no template for this
     * exchange point. Blank template entries are skipped, and an empty map returns true with
     * nothing changed. The template name is set to the file name first, so the helper looks up the
     * template by file name.
     */
    public boolean applyMetadataTemplate(ExchangePoint exchangePoint) {
        setMetadataTemplateName(getFileName());

        Map<String, String> templateMetadata =
                MetadataTemplateTransportHelper.applyMetadataTemplate(this, exchangePoint);
        if (templateMetadata == null) {
            return false;
        }

        if (!templateMetadata.isEmpty()) {
            // Values starting with "0x" in any case are trimmed and decoded as hex; otherwise the
            // value is parsed as decimal, e.g. "32" gives 32, and non-numeric text throws
            // NumberFormatException.
            if (!StringUtil.isNullEmptyOrBlank(templateMetadata.get("VirtualFilePaddingChar"))) {
                int paddingChar;
                if (templateMetadata.get("VirtualFilePaddingChar").trim().toUpperCase().startsWith("0X")) {
                    HexadecimalCodec hexTool = new HexadecimalCodec();
                    paddingChar = hexTool.integerFromHexString(templateMetadata.get("VirtualFilePaddingChar").trim());
                } else {
                    paddingChar = Integer.parseInt(templateMetadata.get("VirtualFilePaddingChar"));
                }

                setVPaddingChar(paddingChar);
            }

            if (!StringUtil.isNullEmptyOrBlank(templateMetadata.get("VirtualFileCharSet"))) {
                setVCharSet(templateMetadata.get("VirtualFileCharSet"));
            }

            // The value must be a RecordFormat constant name such as "VARIABLE_BINARY", or valueOf
            // throws IllegalArgumentException.
            if (!StringUtil.isNullEmptyOrBlank(templateMetadata.get("VirtualFileRecordFormat"))) {
                setVRecfmt(OftpUtil.convertFromRecordFormat(RecordFileAccess.RecordFormat.valueOf(templateMetadata.get("VirtualFileRecordFormat"))));
            }

            // Unlike getFileAttributes, the length is not zeroed here for 'U' or 'T' formats.
            if (!StringUtil.isNullEmptyOrBlank(templateMetadata.get("VirtualFileRecordLength"))) {
                setVReclen(Integer.valueOf(templateMetadata.get("VirtualFileRecordLength")).intValue());
            }

            if (!StringUtil.isNullEmptyOrBlank(templateMetadata.get("LocalFileCharSet"))) {
                setLCharSet(templateMetadata.get("LocalFileCharSet"));
            }

            if (!StringUtil.isNullEmptyOrBlank(templateMetadata.get("LocalFilePaddingChar"))) {
                int paddingChar;
                if (templateMetadata.get("LocalFilePaddingChar").trim().toUpperCase().startsWith("0X")) {
                    HexadecimalCodec hexTool = new HexadecimalCodec();
                    paddingChar = hexTool.integerFromHexString(templateMetadata.get("LocalFilePaddingChar").trim());
                } else {
                    paddingChar = Integer.parseInt(templateMetadata.get("LocalFilePaddingChar"));
                }

                setLPaddingChar(paddingChar);
            }

            if (!StringUtil.isNullEmptyOrBlank(templateMetadata.get("LocalFileRecordFormat"))) {
                String valueOfRecFormat = templateMetadata.get("LocalFileRecordFormat");
                RecordFileAccess.RecordFormat recordFormat = RecordFileAccess.RecordFormat.valueOf(valueOfRecFormat);

                setLRecfmt(OftpUtil.convertFromRecordFormat(recordFormat));
                // A FIXED_TEXT local format still converts to the 'T' character, so the fixed-text
                // flag is the only place this distinction survives.
                if (recordFormat.name().equals("FIXED_TEXT")) {
                    setFixedText(true);
                }
            }

            if (!StringUtil.isNullEmptyOrBlank(templateMetadata.get("LocalFileRecordLength"))) {
                setLReclen(Integer.valueOf(templateMetadata.get("LocalFileRecordLength")).intValue());
            }
        }

        return true;
    }

    public String getMetadataTemplateName() {
        return this.metadataTemplateName;
    }

    public void setMetadataTemplateName(String metadataTemplateName) {
        this.metadataTemplateName = metadataTemplateName;
    }

    /**
     * Both maps are rebuilt before the manager searches for an existing collaboration message or
     * creates one, so they reflect the current field values.
     */
    public void createCollaborationMessage(ExchangePoint ep) {
        buildMessageMetadata();
        buildSearchMap();

        if (logger.isDebugEnabled()) {
            logger.debug("Create collaboration message. ID=" + this.searchMap);
        }
        TransportMessageManager.searchOrCreateCollaborationMessage(this, 1, null, ep, this.metadataMap, this.searchMap);
    }

    /**
     * searchMap is logged as the identifier, and it stays empty unless buildSearchMap (for example
     * via createCollaborationMessage) has already run.
     */
    public void interruptTransfer(String errorText) {
        logger.error("Interrupt transfer. Error=" + errorText + ". ID=" + this.searchMap);
        TransportMessageManager.interruptCollaborationMessage(this, errorText);
    }

    /**
     * Same logging as interruptTransfer, but the manager rejects the collaboration message instead
     * of interrupting it.
     */
    public void cancelTransfer(String errorText) {
        logger.error("Cancel transfer. Error=" + errorText + ". ID=" + this.searchMap);
        TransportMessageManager.rejectCollaborationMessage(this, errorText);
    }
}
