package com.elronor.collaboration.transport.mllp;

/**
 * This interface defines MLLP constants for MLLP packaging of HL7 transactions.
 * 
 */
public interface MllpConstants
{

    /** default (registered) port number. */
    public static final int DEFAULT_PORT = 2575;

    /**
     * &lt;vertical-tab&gt; (&lt;VT&gt;) character or 0x0B. This begins an
     * "enveloped" message.
     */
    static final byte SB = 0x0B;

    /**
     * &lt;file-sep&gt; (&lt;FS&gt;) character or 0x1C. This ends an "enveloped"
     * message.
     */
    static final byte EB = 0x1C;

    /**
     * &lt;carriage-return&gt; (&lt;CR&gt;) character or 0x0D. This terminates
     * an "enveloped" message.
     */
    static final byte CR = 0x0D;

    /**
     * &lt;acknowledgement&gt; (&lt;ACK&gt;) character or 0x06. The presence of
     * this at the beginning of a string completely surrounded by the MLLP
     * "envelope" signifies successful handling of a message with which it was
     * sent or received.
     */
    static final byte ACK = 0x06;

    /**
     * &lt;not-acknowledgement&gt; (&lt;NAK&gt;) character or 0x15. The
     * presence of this at the beginning of a string completely surrounded by
     * the MLLP "envelope" signifies an error condition while handling a
     * message.
     */
    static final byte NAK = 0x15;

}
