// XML Signature replacement (no registry serves the original library): finds the element a same-document reference ("#id") names.
package com.ibm.xml.dsig;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public interface IDResolver {

    Element resolveID(Document document, String id);
}
