/*
 * Limits reads from the wrapped stream to a fixed byte count, kept in available, so decoding one
 * definite-length value cannot read past its end. Reads, skips and pushbacks all adjust available,
 * and if the underlying stream ends before the count is used up, EOFException is raised.
 */
package com.elronor.crossworks.asn1;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class ASN1DefiniteLengthInputStream extends ASN1InputStream {

    protected int available;


    ASN1DefiniteLengthInputStream(InputStream in, int length) {
        super(in);

        available = length;
        // -1 marks an indefinite length, which this class cannot bound.
        if (available == -1)
            throw new IllegalArgumentException("Invalid length: "+length);
    }


    public int available() throws IOException {
        if (available < 0) return -1;
        return available;
    }

    public void unread(int b) throws IOException {
        super.unread(b);
        // Pushed-back bytes become readable again: with 3 left, reading 2 and then unreading 1
        // leaves 2.
        if (available >= 0)
            available++;
    }   
    
    public void unread(byte[] buf, int off, int len) throws IOException {
        super.unread(buf, off, len);
        if (available >= 0)
            available+=len;
    }

    public int read() throws IOException {
        if (available>0) {
            available--;
            int b = super.read();
            if (b<0) throw new EOFException();
            return b;
        }
        return -1;
    }


    public int read(byte[] buf, int off, int len) throws IOException {
        if (available>0) {
            int numCanBeRead = Math.min(len, available);
            int numRead = super.read(buf, off, numCanBeRead);
            if (numRead<0) throw new EOFException();
            available-=numRead;
            return numRead;
        } else {
            return -1;
        }
    }


    public long skip(long n) throws IOException {
        if (available>0) {
            int numCanBeSkipped=(int)Math.min(n, available);
            long numSkipped = super.skip(numCanBeSkipped);
            available -= numSkipped;
            return numSkipped;
        } else {
            // Returns -1 once the limit has been reached.
            return -1;
        }
    }
}
