package org.apache.ws.security.signature;

import org.apache.xml.security.signature.XMLSignatureInput;
import org.apache.xml.security.transforms.TransformSpi;

/**
 * The SwA profile's Attachment-Content-Signature-Transform for xmlsec: it hands on the attachment
 * that the AttachmentResolver resolved, an AttachmentXMLSignatureInput, whose raw content octets
 * are then digested without canonicalization. Project code beside the WSS4J classes: neither
 * WSS4J 1.5 nor xmlsec 1.4 installs a handler for this transform.
 */
public class AttachmentContentSignatureTransform extends TransformSpi {

    public static final String TRANSFORM_URI =
        "http://docs.oasis-open.org/wss/oasis-wss-SwAProfile-1.1#Attachment-Content-Signature-Transform";

    protected String engineGetURI() {
        return TRANSFORM_URI;
    }

    protected XMLSignatureInput enginePerformTransform(XMLSignatureInput input) {
        return input;
    }
}
