/*
 * Reports the packaging side of a MessageSnapshot: identifiers, message state, protocol,
 * compression, encryption and signature digest. The inherited getText emits them in insertion
 * order. The XML form is the full snapshot element built by the base toXML.
 */
package com.elronor.collaboration.events;

import com.elronor.events2.metadata.MetadataEventContent;
import com.elronor.events2.metadata.TextMetadataProcessor;
import com.elronor.events2.metadata.XMLMetadataProcessor;

import java.util.LinkedHashMap;

/**
 * Metadata processor for MessagingPackaging metadata.
 */
public class MessagingPackagingMetadataProcessor extends MessagingMetadataProcessor
    implements TextMetadataProcessor, XMLMetadataProcessor {

    /**
     * @param metadata the MessageSnapshot-based metadata to process
     */
    public MessagingPackagingMetadataProcessor(MetadataEventContent metadata) {
        super(metadata);
    }

    public String getMultiLineText() {
        return getMultiLineText(System.getProperty("line.separator"));
    }

    public String getMultiLineText(String lineSeparator) {
        StringBuffer sb = new StringBuffer();

        return sb.toString();
    }

	public LinkedHashMap getProperties() {
		LinkedHashMap props = new LinkedHashMap();
		
	    addIfNotNull(props, "CoreId", getCoreId());
	    addIfNotNull(props, "IntegrationId", getIntegrationId());
	    addIfNotNull(props, "MessageId", getMessageId());
	    // State and final state are reported together only when a state is set. getIsFinalState
	    // always yields "true" or "false", so its presence is gated on the state rather than on
	    // its own value.
	    if(getMessageState() != null) {
		    addIfNotNull(props, "MessageState", getMessageState());
		    addIfNotNull(props, "FinalState", getIsFinalState());
	    }
	    addIfNotNull(props, "Protocol", getBusinessProtocolName());
	    // getCompressionType yields null when the snapshot's compression equals
	    // CompressionType.NONE.
	    addIfNotNull(props, "Compression", getCompressionType());
	    addIfNotNull(props, "Encryption", getEncryptionType());
	    addIfNotNull(props, "SignatureDigest", getSignatureType());

	    return props;
	}

}
