/*
 * Stateless static helpers for the web services sender. They load a WS-Policy from an XML file,
 * map a cipher algorithm to a key length, supply a content id when none is given, and read message
 * metadata for the synchronous-response flag, response status and SOAP version. useSoap12 also
 * writes the version it chose back into the message metadata.
 */
package com.elronor.webservices.protocols.ws2.util;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.Message;
import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.util.GUIDGenerator;
import com.elronor.util.io.IoUtil;
import com.elronor.webservices.collaboration.ws.Webservices;

import java.io.FileInputStream;
import java.io.FileNotFoundException;

import javax.xml.stream.XMLStreamException;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.impl.builder.StAXOMBuilder;
import org.apache.log4j.Logger;
import org.apache.neethi.Policy;
import org.apache.neethi.PolicyEngine;

public class Util {

	private static final Logger logger = Logger.getLogger(Util.class.getName());

	public static Policy loadPolicy(String xmlPath) throws FileNotFoundException, XMLStreamException {
		// The stream is closed in the finally block whether parsing succeeds or fails.
		FileInputStream in = new FileInputStream(xmlPath);
		try {
			StAXOMBuilder builder = new StAXOMBuilder(in);
			OMElement documentElement = builder.getDocumentElement();
			// Axiom builds elements lazily, so the whole tree is read here, before the finally
			// block closes the stream under it.
			documentElement.build();
			return PolicyEngine.getPolicy(documentElement);
		} finally {
			IoUtil.close(in);
		}
	}
	
	/**
	 * Gives the key length in bits for the algorithms listed, for example 128 for aes128_CBC and
	 * 168 for des_EDE3_CBC. Any other algorithm, or null, matches none of the equals checks and
	 * gives 0.
	 */
	public static int getEncryptionKeyLength(AlgorithmIdentifier algorithm) {
		if (AlgorithmIdentifier.des_CBC.equals(algorithm)) {
			return 56;
		} else if (AlgorithmIdentifier.des_EDE3_CBC.equals(algorithm)) {
			return 168;
		} else if (AlgorithmIdentifier.aes128_CBC.equals(algorithm)) {
			return 128;
		} else if (AlgorithmIdentifier.aes192_CBC.equals(algorithm)) {
			return 192;
		} else if (AlgorithmIdentifier.aes256_CBC.equals(algorithm)) {
			return 256;
		} else if (AlgorithmIdentifier.rc2_CBC.equals(algorithm)) {
			return 1;
		}  else if (AlgorithmIdentifier.rc4.equals(algorithm)) {
			return 1;
		} 
		
		return 0;
	}

	public static String getContentId(String contentId) {
		// A null, empty or blank id is replaced by a newly generated GUID; any other id is
		// returned unchanged.
		if (StringUtil.isNullEmptyOrBlank(contentId)) {
			contentId = GUIDGenerator.Encrypt.getInstance().getGUID("A");
		}
		
		return contentId;
	}
	
	public static boolean isOutboundSynchronousResponse(Message messageToSend) {
		boolean isSyncResp = StringUtil.isTrue(messageToSend.getMetadata("ws.IsSyncResponse"));
		if (logger.isDebugEnabled()) logger.debug("isOutboundSynchronousResponse: " + isSyncResp + " CoreId: " + messageToSend.getCoreId());
		return isSyncResp;
	}
	
	public static boolean isResponseMessage(Message message) {
		// A message counts as a response exactly when it refers to another message.
		boolean isResponseMessage = message.getRefToMessage() != null;
		if (logger.isDebugEnabled()) logger.debug("isResponseMessage: " + isResponseMessage + " CoreId: " + message.getCoreId());
		return isResponseMessage;
	}

	public static boolean useSoap12(Message messageToSend) {
		String shouldUseSoap12 = messageToSend.getMetadata("SOAPVersion");
		// A "SOAPVersion" metadata value takes precedence over the collaboration's Webservices
		// protocol setting, and any value other than "1.2" means SOAP 1.1. With no metadata and a
		// protocol version of "1.2", the result is true.
		boolean useSoap12 = shouldUseSoap12 != null ? "1.2".equals(shouldUseSoap12) : "1.2".equals(((Webservices)messageToSend.getBinaryCollaboration().getBusinessProtocol()).getSoapVersion());
		// Stores the normalized choice, so later calls read it from the metadata and give the same
		// answer even if the protocol setting changes.
		messageToSend.setMetadata("SOAPVersion", useSoap12 ? "1.2" : "1.1");
		
		if (logger.isDebugEnabled()) logger.debug("useSoap12: " + useSoap12 + " CoreId: " + messageToSend.getCoreId());
		
		return useSoap12;
	}
}
