/*
 * Resolves XML signature references of the form "cid:" plus a content id to the data handlers
 * registered with add, so that a signature can cover message attachments. An attachment must be
 * added before a reference to it is resolved, because both engine methods read the map at call
 * time. engineCanResolve claims only ids present in the map. engineResolve wraps the matching
 * handler in an AttachmentXMLSignatureInput that carries the callback given at construction.
 */
package org.apache.ws.security.message;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.activation.DataHandler;

import org.apache.ws.security.signature.AttachmentXMLSignatureInput;
import org.apache.xml.security.signature.XMLSignatureInput;
import org.apache.xml.security.utils.resolver.ResourceResolverException;
import org.apache.xml.security.utils.resolver.ResourceResolverSpi;
import org.w3c.dom.Attr;

/**
 * Resolves "cid:" references of an XML signature to the attachments added to it, so their raw
 * content is digested. Project code beside the WSS4J classes: no WSS4J release offers it.
 */
public class AttachmentResolver extends ResourceResolverSpi {

    /**
     * Told when the data handler of a resolved attachment is replaced.
     */
    public interface NewDataHandlerCallback {
        void handle(String contentId, DataHandler newDataHandler);
    }

    private static final String CID_PREFIX = "cid:";

    private final NewDataHandlerCallback newDataHandlerCallback;

    /**
     * Keyed by content id without angle brackets; adding the same id again replaces the earlier
     * handler. It is a plain HashMap with no synchronization.
     */
    private final Map<String, DataHandler> attachments = new HashMap<String, DataHandler>();

    public AttachmentResolver(NewDataHandlerCallback newDataHandlerCallback) {
        this.newDataHandlerCallback = newDataHandlerCallback;
    }

    /**
     * The content id is taken with or without its angle brackets.
     */
    public void add(String contentId, DataHandler dataHandler) {
        attachments.put(strip(contentId), dataHandler);
    }

    /**
     * Removes one pair of enclosing angle brackets: "<part1>" becomes "part1", while "<part1" or
     * null come back unchanged.
     */
    private static String strip(String contentId) {
        if (contentId != null && contentId.startsWith("<") && contentId.endsWith(">")) {
            return contentId.substring(1, contentId.length() - 1);
        }
        return contentId;
    }

    private String getContentId(Attr uri) {
        String value = uri == null ? null : uri.getNodeValue();
        // Only values starting with "cid:" count, matched case-sensitively: "cid:<part1>" gives
        // "part1", while "CID:part1", a missing attribute or any other URI gives null.
        return value != null && value.startsWith(CID_PREFIX) ? strip(value.substring(CID_PREFIX.length())) : null;
    }

    public boolean engineCanResolve(Attr uri, String baseURI) {
        String contentId = getContentId(uri);
        // An id that was never added is not claimed, even if it is well formed.
        return contentId != null && attachments.containsKey(contentId);
    }

    public XMLSignatureInput engineResolve(Attr uri, String baseURI) throws ResourceResolverException {
        String contentId = getContentId(uri);
        DataHandler dataHandler = contentId == null ? null : attachments.get(contentId);
        if (dataHandler == null) {
            throw new ResourceResolverException("generic.EmptyMessage",
                    new Object[] {"No attachment for " + (uri == null ? null : uri.getNodeValue())}, uri, baseURI);
        }
        try {
            AttachmentXMLSignatureInput input = new AttachmentXMLSignatureInput(contentId, dataHandler);
            input.setNewDataHandlerCallback(newDataHandlerCallback);
            // The source URI is the attribute text as written, such as "cid:<part1>", not the
            // stripped id.
            input.setSourceURI(uri.getNodeValue());
            return input;
        } catch (IOException e) {
            // The input's constructor is declared to throw IOException; its message is carried on
            // in the resolver exception.
            throw new ResourceResolverException("generic.EmptyMessage", new Object[] {e.getMessage()}, uri, baseURI);
        }
    }
}
