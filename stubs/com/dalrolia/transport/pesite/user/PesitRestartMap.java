// Replacement for the PeSIT protocol engine: the restart map kept beside a transferred file.
package com.dalrolia.transport.pesite.user;

import java.io.IOException;

public interface PesitRestartMap {
    long length() throws IOException;

    int read(byte[] b) throws IOException;

    void seek(long pos) throws IOException;

    void sync() throws IOException;

    void write(byte[] b) throws IOException;
}
