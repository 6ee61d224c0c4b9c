/*
 * Reads an indefinite-length value, whose size is not known in advance, and checks for the two
 * zero octets that end it before closing the wrapped stream.
 */
package com.elronor.crossworks.asn1;

import java.io.IOException;

public class ASN1IndefiniteLengthInputStream extends ASN1InputStream {

    ASN1IndefiniteLengthInputStream(ASN1InputStream in) {
        super(in);
    }


    public int available() throws IOException {
        return -1;
    }


    public void close() throws IOException {
        int tag=0, length=0;

        tag = read();
        // A positive byte means more content follows, so it is pushed back and the stream stays
        // open.
        if (tag>0) {
            unread(tag);
            return;
        }

        if (tag==0) {
            length=read();
            if (length != 0)
                throw new IOException("Indefinite length: second byte not 0!");
        }

        /**'Tis the end of the file, close 'er up and head on home*/
        in.close();
    }


    protected int readIdentifierOctet(boolean unreadOctet) throws IOException {
        int identifier = super.readIdentifierOctet(unreadOctet);
        // Checks for the end marker once the inherited eof flag is set.
        if (eof) close();
        return identifier;
    }

}
