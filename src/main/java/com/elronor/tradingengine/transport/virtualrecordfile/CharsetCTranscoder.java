package com.elronor.tradingengine.transport.virtualrecordfile;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.IllegalCharsetNameException;

/**
 * This class implements ICTranscoder and ensures that the content
 * of the one buffer has valid encoding for the other buffer. This transcoder
 * relies on CharSet, CharsetDecoder and CharsetEncoder classes to do the work,
 * so it could be error-prone. It is basically intended for encoding manipulation,
 * modification (for example, such as removing byte-order-mark), interpretation
 * etc. In any case, you do not really know the result until you get it.
 */
public class CharsetCTranscoder implements ICTranscoder {

    private Charcode inCc;
    private Charcode outCc;
    private CharBuffer cB;
    private int remaining;

    private CharsetCTranscoder (String inCsName, String outCsName)
            throws IOException, RecordFileException {
        // Each side builds its own charset pair, but only the input decoder and the output encoder
        // are used.
        this.inCc = new Charcode(inCsName);
        this.outCc = new Charcode(outCsName);
    }

    /**
     * Checks if the transcoder with the requested pair of encoding
     * can be created. The factory method checks if both encodings are
     * listed as supported encodings.
     *
     * @param inCsName
     * @param outCsName
     * @return true if both encodings listed as supported
     */
    public static boolean isSupported(String inCsName, String outCsName) throws IOException {
        return Charcode.isSupported(inCsName) && Charcode.isSupported(outCsName);
    }

    /**
     * Creates the instance of CharsetCTranscoder, if it can be created if requested
     * encodings are not supported from the JVM, instance can not be created.
     * @param inCsName
     * @param outCsName
     * @return the instance or null
     * @throws IOException
     * @throws RecordFileException
     */
    public static ICTranscoder getInstance(String inCsName, String outCsName)
            throws IOException, RecordFileException {
        // Unsupported or illegal names give null rather than an exception.
        if (!isSupported(inCsName, outCsName)) return null;
        return new CharsetCTranscoder(inCsName, outCsName);
    }

    public boolean preserveLength() {
        // Byte counts can differ between charsets, for example one byte per character in and
        // several bytes out.
        return false;
    }

    public int remaining() {
        return remaining;
    }

    public void reset() {
        this.inCc.csD.reset();
        this.outCc.csE.reset();
    }

    public int transcode(byte[] inBuf, int inOff, int inLen, byte[] outBuf, int outOff, int outLen)
            throws RecordFileException {
        return transcode(ByteBuffer.wrap(inBuf, inOff, inLen), ByteBuffer.wrap(outBuf, outOff, outLen));
    }

    public int transcode(ByteBuffer inBB, ByteBuffer outBB)
            throws RecordFileException {
        // make sure the char-buffer is large enough
        CoderResult icr = null;
        CoderResult ocr = null;
        // The char buffer is kept between calls and only grows. After a 100-byte input, a later
        // 40-byte input reuses the 100-char buffer.
        if (cB == null || inBB.remaining() > cB.capacity())
            cB = CharBuffer.allocate(inBB.remaining());
        cB.clear(); // in preparation
        try {
            // endOfInput is true, so each call must hold whole characters. A sequence cut off at
            // the end of inBB is reported as malformed, not carried into the next call.
            icr = inCc.csD.decode(inBB, cB, true);
            // Overflow also fails here, since only underflow means all input was decoded.
            if (icr.isError() || !icr.isUnderflow())
                throw new RecordFileException("Decoding problem: "+icr.toString());
            // Flip so the encoder reads the characters just decoded.
            cB.flip();
            // Each call is a complete unit, so the encoder starts from its initial state.
            outCc.csE.reset();
            ocr = outCc.csE.encode(cB, outBB, true);
            // Overflow here means outBB was too small for the encoded text.
            if (ocr.isError() || !ocr.isUnderflow())
                throw new RecordFileException("Encoding problem: "+ocr.toString());
            if (cB.hasRemaining()) throw new RecordFileException("Incomplete transcoding: "+ocr.toString());
            // Write any closing bytes a stateful charset needs at the end of the text.
            ocr = outCc.csE.flush(outBB);
            if (ocr.isError() || !ocr.isUnderflow())
                throw new RecordFileException("Encoding problem: "+ocr.toString());
        } catch (Exception e) {
            throw new RecordFileException("Transcoding ERROR", e);
        }
        // This is ordinarily zero, since underflow with endOfInput set means all input was
        // consumed.
        remaining = inBB.limit() - inBB.position();
        // The position is an absolute index in the backing array: with outOff 10 and 5 bytes
        // written, the result is 15, the first free byte.
        return outBB.position();
    }

    /**
     * Checks if the encoding is listed as supported by the JVM.
     *
     * @param csName
     * @return true if the supplied name is listed as supported
     */
    public static boolean isSupported(String csName) {
        return Charcode.isSupported(csName);
    }

    /**
     * @return always returns 0
     */
    public static int getDefaultPaddingCode(String csName) {
        return 0; //just some number
    }

    /**
     * Holds a charset together with its decoder and encoder.
     */
    private static class Charcode {
        private Charset cs;
        private CharsetDecoder csD;
        private CharsetEncoder csE;

        private Charcode(String name) throws RecordFileException {
            try {
                cs = Charset.forName(name);
                csD = cs.newDecoder();
                csE = cs.newEncoder();
            } catch (Exception e) {
                throw new RecordFileException("Can't create charset encoder/decoder pair", e);
            }
        }

        private static boolean isSupported(String csName) {
            boolean isSo = false;
            try {
                isSo = Charset.isSupported(csName);
            } catch (IllegalCharsetNameException e) {
                isSo = false;
            }
            return isSo;
        }


    }


}
