// EBICS replacement (no registry serves the original client library): the HTTP(S) connection EBICS requests go through.
package de.businesslogics.ebics.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public interface EbicsHttpEngine {

    OutputStream getOutputStream(URL url) throws IOException;

    InputStream getInputStream() throws IOException;
}
