// EBICS replacement (no registry serves the original client library): supplies the content of an upload.
package de.businesslogics.io;

import java.io.IOException;
import java.io.InputStream;

public interface ContentFactory {

    InputStream getContent() throws IOException;
}
