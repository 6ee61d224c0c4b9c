package com.elronor.businessprotocols.ediint.as1;

import com.elronor.collaboration.Message;
import com.elronor.packager.mime.MessageDispositionNotification;

/**
 * Testing class which builds a deliberately erroneous MIC in outgoing MDNs.
 * 
 */
public class BadMicAS1ProtocolSender extends AS1ProtocolSender
{
    @Override
    protected MessageDispositionNotification buildMessageDispositionNotification(Message mdnMessage)
    {
        MessageDispositionNotification tmpMdn = super.buildMessageDispositionNotification(mdnMessage);

        // compute a corrupted MIC
        byte[] digest = tmpMdn.getReceivedContentMicValueBytes();
        // Adding one to the first digest byte makes the MIC mismatch. A byte of 127 wraps to -128,
        // which still differs.
        digest[0] = ++digest[0]; // increment
        tmpMdn.setReceivedContentMic(digest, tmpMdn.getReceivedContentMicAlgorithm());
        return tmpMdn;
    }
}
