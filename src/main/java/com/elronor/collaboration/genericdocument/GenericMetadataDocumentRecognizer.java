package com.elronor.collaboration.genericdocument;

import com.elronor.webservices.collaboration.autorec.recognizers.MessageMetadataDocumentRecognizer;

/**
 * Recognizes a Message Metadata Document whose protocol is the generic one
 * ({@link BaseMetadataDocument#GENERIC}), and reports it as "xml/mmd-generic".
 */
public class GenericMetadataDocumentRecognizer extends MessageMetadataDocumentRecognizer {

	public static final String GENERIC_MMD_MIMETYPE = "xml/mmd-generic";

	@Override
	public String getMimeType() {
		return GENERIC_MMD_MIMETYPE;
	}

	/**
	 * The protocol attribute must name the generic protocol, compared without regard to case.
	 */
	@Override
	protected boolean isCorrectProtocol(RootElementHandler rootElementHandler) {
		Object protocol = rootElementHandler.getRootElementAttributes().get(BaseMetadataDocument.PROTOCOL_ATTR);
		return protocol != null && BaseMetadataDocument.GENERIC.equalsIgnoreCase(protocol.toString());
	}
}
