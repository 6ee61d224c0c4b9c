// Replacement for the X.420 user-agent API (loopback message store, see X420ApiServer): submits a
// message whose body is in a file.
package com.dalrolia.x420api;

import java.io.Serializable;

public class OutboundMsgRequest implements Serializable {
    private final int requestId;
    private final String originatorAlias;
    private final String recipientAlias;
    private final String contentId;
    private final String bodyFileName;
    private final X400Attributes attributes;

    public OutboundMsgRequest(int requestId, String originatorAlias, String recipientAlias, String contentId,
            String bodyFileName, X400Attributes attributes) {
        this.requestId = requestId;
        this.originatorAlias = originatorAlias;
        this.recipientAlias = recipientAlias;
        this.contentId = contentId;
        this.bodyFileName = bodyFileName;
        this.attributes = attributes;
    }

    public int getRequestId() {
        return requestId;
    }

    public String getOriginatorAlias() {
        return originatorAlias;
    }

    public String getRecipientAlias() {
        return recipientAlias;
    }

    public String getContentId() {
        return contentId;
    }

    public String getBodyFileName() {
        return bodyFileName;
    }

    public X400Attributes getAttributes() {
        return attributes;
    }
}
