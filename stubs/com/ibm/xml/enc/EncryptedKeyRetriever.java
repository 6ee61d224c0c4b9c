// XML Encryption replacement (no registry serves the original library): finds the xenc:EncryptedKey element a RetrievalMethod URI points at.
package com.ibm.xml.enc;

import org.w3c.dom.Element;

public interface EncryptedKeyRetriever {

    Element getEncryptedKey(String uri);
}
