package com.elronor.businessprotocols.ediint.as2;

import com.elronor.collaboration.Message;
import com.elronor.packager.mime.MessageDispositionNotification;

/**
 * This class modifies the MIC value returned in the MDN for Message handling.
 */
public class BadMicAS2ProtocolSender extends AS2ProtocolSender {
	/**
	 * Builds the MDN, modifying the digest in an invalid manner.
	 * 
	 * @param mdnMessage
	 *            the mdn message
	 * @return the MDN carrying the altered MIC value
	 */
	protected MessageDispositionNotification buildMessageDispositionNotification(Message mdnMessage) {
		// build the mdn
		MessageDispositionNotification tmpMdn = super.buildMessageDispositionNotification(mdnMessage);
		// get the Mic value
		byte[] digest = tmpMdn.getReceivedContentMicValueBytes();
		// modify it
		digest[0] = ++digest[0];
		// and put it back in the mdn
		tmpMdn.setReceivedContentMic(digest, tmpMdn.getReceivedContentMicAlgorithm());
		// now return it.
		return tmpMdn;
	}
}
