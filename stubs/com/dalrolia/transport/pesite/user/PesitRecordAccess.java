// Replacement for the PeSIT protocol engine: record access to the local file being sent or
// received.
package com.dalrolia.transport.pesite.user;

import com.dalrolia.transport.pesite.exceptions.PesitRecordException;

import java.io.IOException;

public interface PesitRecordAccess {
    enum RecordFormat { FIXED_BINARY, VARIABLE_BINARY, FIXED_TEXT, VARIABLE_TEXT, OCTET_STREAM }

    void start(long recordCount, long byteCount, long filePosition) throws IOException;

    void end(boolean syncDesirable) throws IOException;

    /** Reads the next record into the buffer; its length, or a negative value at the end. */
    int read(byte[] buf, int off, int len) throws IOException, PesitRecordException;

    void write(byte[] buf, int off, int len) throws IOException, PesitRecordException;

    RecordFormat getRecordFormat();

    int getRecordLength();

    long getRecordCount();

    long getByteCount();

    long getFilePosition() throws IOException;

    void flush() throws IOException;

    void sync() throws IOException;

    long getRawFileLength() throws IOException;
}
