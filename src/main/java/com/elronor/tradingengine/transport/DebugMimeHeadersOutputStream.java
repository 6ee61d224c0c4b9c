package com.elronor.tradingengine.transport;

import com.dalrolia.util.StringUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import org.apache.log4j.Logger;

/**
 * This class wraps an OutputStream and will read the MIME headers
 * written to it. If the headers will be sent to a Logger (default)
 * it will send the headers read to the debug logging level.
 * If the headers will be sent to another OutputStream, the header bytes
 * are written to that stream once the end of the header is detected.
 */
@Deprecated
public class DebugMimeHeadersOutputStream
extends OutputStream {
    //#region Class Member Variables
    /**
     * MAX_HEADER_BYTES - {@value}
     * The maximum number of bytes to expect for a header
     * Value={@value}
     */
    private static final int MAX_HEADER_BYTES = 10000;
    
    /**
     * CR byte
     */
    private static final byte CR = (byte)'\r';
    
    /**
     * LF byte
     */
    private static final byte LF = (byte)'\n';
    
    /**
     * output state
     * When state == 0 then look for CR
     * When state == 1 then look for LF
     * When state == 2 then look for CR
     * When state == 3 then look for LF
     */
    private int state = 0;
    
    /**
     * Number of header bytes captured so far
     */
    private int headerBytesWritten = 0;
    
    /**
     * If true, we are currently debugging incoming bytes.
     */
    private boolean debuggingHeader;
    
    /**
     * Logger the header is written to when no header output stream is given
     */
    private Logger logger = null;
    
    /**
     * header
     * in byte form
     */
    private byte [] header = new byte[MAX_HEADER_BYTES];
    
    /**
     * Stream the header is written to, if given
     */
    private OutputStream headerOutputStream = null;
    
    /**
     * Wrapped output stream
     */
    private OutputStream os = null;
    //#endregion
    
    //#region Constructors
    /**
     * Create a wrapping output stream. The logger will be used to send
     * any headers read while this stream is being written to.
     * 
     * @param os OutputStream to wrap around
     * @param logger A Logger object that cannot be null
     *               (if null, it will throw an IllegalArgumentException).
     *               The header is only captured if debug is enabled for this logger.
     */
    public DebugMimeHeadersOutputStream(OutputStream os, Logger logger) {
        // The logger is required because, without a header stream, the captured header can only go
        // to this logger.
        if (logger == null) throw new IllegalArgumentException("DebugMimHeadersOutputStream: logger cannot be null");
        
        this.os = os;
        this.logger = logger;
        
        // debug the header during write()
        debuggingHeader = logger.isDebugEnabled();
    }

    
    /**
     * Create a wrapping output stream. The headerOutputStream will be used to send
     * any headers read while this stream is being written to.
     * 
     * @param os OutputStream to wrap around
     * @param headerOutputStream OutputStream to write header output to
     *                           (if null, it will throw an IllegalArgumentException)
     */
    public DebugMimeHeadersOutputStream(OutputStream os, OutputStream headerOutputStream) {
        if (headerOutputStream == null) throw new IllegalArgumentException("DebugMimHeadersOutputStream: headerOutputStream cannot be null");

        this.os = os;
        this.headerOutputStream = headerOutputStream;
        
        // debug the header during write()
        debuggingHeader = true;
    }
    //#endregion
    
    //#region OutputStream Public Methods
    /**
     * @see OutputStream
     */
    public void write(int b) 
    throws IOException {
        // The wrapped stream gets every byte first, so delivery never depends on how header
        // capture goes.
        os.write(b);

        // if we're debugging the output stream (e.g. debug is enabled) ...        
        if (debuggingHeader) {
            debugHeader((byte)b);
        }
    }
    
    
    /**
     * @see OutputStream
     */
    public void write(byte [] b) 
    throws IOException {
        os.write(b);

        // if we're debugging the output stream (e.g. debug is enabled) ...        
        for (int i=0; debuggingHeader && i < b.length; i++) {
            debugHeader(b[i]);
        }
    }
    
    
    /**
     * @see OutputStream
     */
    public void write(byte [] b, int off, int len) 
    throws IOException {
        os.write(b, off, len);

        // if we're debugging the output stream (e.g. debug is enabled) ...        
        for (int i=off; debuggingHeader && i < off + len; i++) {
            debugHeader(b[i]);
        }
    }
    
    
    /**
     * @see OutputStream
     */
    public void flush() 
    throws IOException {
        os.flush();
    }
    
    
    /**
     * @see OutputStream
     */
    public void close() 
    throws IOException {
        os.close();
    }
    //#endregion
    

    //#region Protected and Private Methods
    /**
     * As bytes are written to the stream, they will go through here and be
     * written out via writeHeader() once we detect a CRLFCRLF string of text in the stream.
     * 
     * When state == 0 then look for CR
     * When state == 1 then look for LF
     * When state == 2 then look for CR
     * When state == 3 then look for LF
     * 
     * @param b char / byte to debug
     */
    private void debugHeader(byte b) {
        // A full buffer with no blank line yet is written out whole, which also ends capture for
        // this stream.
        if (headerBytesWritten == MAX_HEADER_BYTES) {
            writeHeader(headerBytesWritten);
            return;
        }

        // keep track of how much we're reading in-case the header is really large
        headerBytesWritten++;

        // keep track of where we are in the header
        header[headerBytesWritten-1] = b;
                
        // if we're in state 0, 2 then stateTrigger is CR
        // if we're in state 1, 3 then stateTrigger is LF
        byte stateChangeTriggerByte = ((state == 0 || state == 2) ? CR : LF);
                
        // if this is an interesting character (e.g. causes a state change) ...
        if (b == stateChangeTriggerByte) {
            state++;
               
            // if the stream has ended the first header ...
            if (state == 4) {
                // The four terminator bytes are left out, e.g. "A: b\r\n\r\n" is 8 bytes captured
                // and 4 written.
                writeHeader(headerBytesWritten - 4); // 4 state changes == CRLFCRLF
            }
        }
            
        // if it takes us out of an interesting state, reset it
        else {
            state = 0;
        }
    }
    

    
    /**
     * Writes the captured header to the logger or the header output stream
     * and stops any further header debugging.
     * 
     * @param length number of header bytes to write
     */
    private void writeHeader(int length) {  
        try {
            int offset = 0;
            
            // if debugging on this logger (e.g. we're writing header info to a logger) ...
            if (headerOutputStream == null) {
                // The buffer-full warning is only logged here; a header output stream gets the raw
                // bytes with no warning.
                logger.debug("---- Sending HTTP message with the following header contents:"); 

                // before writing information out make sure we haven't found
                // a buffer issue.
                if (headerBytesWritten == MAX_HEADER_BYTES) {
                    logger.debug("WARNING: Maximum debug header buffer reached (missing CRLF/CRLF?)");
                }

                // Write the header to the logger
                logger.debug(new String(header, offset, length, StringUtil.getEncodingName()));
                logger.debug("---- End of HTTP message header");
            }
        
            // otherwise, write the header to the outputStream passed in
            else {
                headerOutputStream.write(header, offset, length);
            }
        }
        catch (UnsupportedEncodingException e) {
            // With a header output stream the logger is null, so these errors are dropped without
            // a trace.
            if (logger != null) {
                logger.debug("Error converting header contents to an ASCII string", e);
            }
        }
        catch (IOException e) {
            if (logger != null) {
                logger.debug("Error writing header contents to header output stream", e);
            }
        }
        finally {
            // Reset debugging flag so we stop debugging
            debuggingHeader = false;
        }
    }
    //#endregion
}
