package com.elronor.tradingengine.transport.virtualrecordfile;

import java.nio.ByteBuffer;

/**
 * This interface seems to be excessive, but what it
 * does is to condense numerous possibilities of
 * converting from one (ordered, linear) byte buffer to another.
 * The definition of transcoder are very loose. The implementations of
 * this interface are not even obligated to preserve the length.
 * There are three "conventions" to keep in mind:
 *   - transcode() will not assume anything about the "convention" of the buffer
 *   - transcode() supplied buffers must have values in flip() convention
 *   - transcode() returns values in buffers as flipped
 * That's it for the conventions.
 */
public interface ICTranscoder {

    /**
     * Most transcoders are nominally designed for transcoding text.
     * It turns out, that they regularly violate the "principle of conservation
     * of length" during the all legitimate operations. In such case
     * they should identify themselves as such, and also should pick
     * better methods for their transcoding.
     *
     * Otherwise, the transcode method should always check if the
     * length of the transcoding received from supplied buffer
     * matched the length of the output.
     *
     * @return true if the transcoder preserves the length
     *         of the transcoded stream
     */
    public boolean preserveLength ();

    /**
     * Returns the number of bytes of the input
     * which were not translated during the last transcoding.
     * 
     * @return number of bytes remaining in a buffer
     */
    public int remaining ();

    /**
     * Reset all data members to start encode/decode sequence
     * from the beginning. Recommended for two reasons:
     *   - situation with transcoder reuse or reinitialization
     *   - post-exception clean up
     */
    public void reset();

    /**
     * This method relays the transcoding in
     * the buffer-in/buffer-out direction. The "flip" conventions
     * for the supplied buffers must hold, but the transcoder
     * returns the buffers with changed conventions.
     *
     * @param inBuf byte array of the input buffer
     * @param inOff offset of the beginning of the input slice
     * @param inLen length of the input slice
     * @param outBuf byte array of the out buffer
     * @param outOff offset of the beginning of the output slice
     * @param outLen length of the output slice
     * @return  index of the transcoded data in the outBuf, zero-based
     *
     * @throws RecordFileException exception is thrown with the indication of the
     * actual problem
     */
    public int transcode (byte[] inBuf, int inOff, int inLen,
                          byte[] outBuf, int outOff, int outLen)
            throws RecordFileException;

    /**
     * This method relays the transcoding in
     * the buffer-in/buffer-out direction. The "flip" conventions
     * for the supplied buffers must hold, but the transcoder
     * returns the buffers with changed conventions.
     *
     * Returns the index in the outBuf that corresponds to
     * the first empty spot in that buffer;
     *
     * @param inBB ByteBuffer in the "flip" format
     * @param outBB ByteBuffer in the "flip" format
     * @return  index of the transcoded data in the outBuf, zero-based
     *
     * @throws RecordFileException exception is thrown with the indication of the
     * actual problem
     */
    public int transcode (ByteBuffer inBB, ByteBuffer outBB)
            throws RecordFileException;

}
