package com.elronor.rosettanet.packaging;

import com.elronor.events2.metadata.MetadataEventContent;
import com.elronor.packager.mime.content.DocumentContent;
import com.elronor.packager.mime.content.XmlContent;
import com.elronor.smimemsg.SmimeMessage;
import com.elronor.smimemsg.SmimeMessagePackager;
import com.elronor.smimemsg.SmimeMessageUnpackager;
import com.elronor.smimemsg.exception.SmimeMessageGeneralException;
import com.elronor.util.GUIDGenerator;
import com.elronor.util.VirtualData;

import java.io.InputStream;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * A RosettaNet 2.0 S/MIME message. This class provides mid-level methods for working with messages on that differ from the base SmimeMessage class. These methods
 * should be used from within a callback implementation to tweak the message contents or grab messages previously submitted
 *
 * @see SmimeMessage
 */

public class RosettaNet2Message extends SmimeMessage {
	/**
	 * MIME content location for the preamble header
	 */
	public static final String RN_PREAMBLE = "RN-Preamble";
	/**
	 * MIME content location for the delivery header
	 */
	public static final String RN_DELIVERY_HEADER = "RN-Delivery-Header";
	/**
	 * MIME content location for the service header
	 */
	public static final String RN_SERVICE_HEADER = "RN-Service-Header";
	/**
	 * MIME content location for the service content
	 */
	public static final String RN_SERVICE_CONTENT = "RN-Service-Content";

	/**
	 * Any value other than -1 turns encryption on in the packager. 0 starts encryption at the
	 * service content and 1 starts it at the service header.
	 */
	private int encryptionType = -1;

	/**
	 * 0 asks for an asynchronous response signal and -1 asks for none. On a received message this
	 * value is overwritten from the parsed x-RN-Response-Type header.
	 */
	private int responseType = 0;

	private boolean base64Encode;
	private RosettaNet2Unpackager m_unpackager;

	/**
	 * Instantiates a SmimeMessage from scratch
	 */
	public RosettaNet2Message() {
		// Four fixed slots: 0 preamble, 1 delivery header, 2 service header, 3 service content.
		// They stay null until their setters run, and attachments are appended after them,
		// starting at index 4.
		setPayloads(new DocumentContent[4]);

		// Each new message gets its own id at construction.
		setMessageId(GUIDGenerator.getInstance().getGUID());
	}

	/**
	 * Returns the type of encryption, if any, to use. Possible values are the following: <ul> <li>0: Encrypt only the service content and
	 * attachments</li> <li>1: Encrypt the service header, the service content and attachments</li> <li>-1 (default): Don't encrypt anything</li></ul>
	 */
	public int getEncryptionType() {
		return encryptionType;
	}

	/**
	 * Sets the type by which this message gets encrypted. Defaults to no encryption.
	 * 
	 * @param encryptionType
	 *            The type of encryption. Possible values are the following: <ul> <li>0: Encrypt only the service content and attachments</li>
	 *            <li>1: Encrypt the service header, the service content and attachments</li> <li>-1 (default): Don't encrypt anything</li></ul>
	 */
	public void setEncryptionType(final int encryptionType) {
		this.encryptionType = encryptionType;
	}

	/**
	 * Returns the response type for this message. Possible values are the following:<ul> <li>0 (default): Respond to this
	 * message as an asynchronous message</li> <li>-1: No response signal is requested</li></ul>
	 */
	public int getResponseType() {
		return responseType;
	}

	/**
	 * Sets the response type for this message. Possible values are the following:<ul> <li>0 (default): Respond to this message
	 * as an asynchronous message</li> <li>-1: No response signal is requested</li></ul>
	 */
	public void setResponseType(final int responseType) {
		this.responseType = responseType;
	}

	/**
	 * Sets the base64 encoding flag
	 */
	public void setBase64Encode(final boolean base64Encode) {
		this.base64Encode = base64Encode;
	}

	/**
	 * Returns the base64 encoding flag
	 */
	public boolean getBase64Encode() {
		return base64Encode;
	}

	/**
	 * True for every value except -1, including values the packager does not support.
	 */
	public boolean isSignalRequired() {
		return responseType != -1;
	}

	/**
	 * Sets the message preamble from within an payload generation callback. This value is mapped into the Mime Content location (
	 * {@link RosettaNet2Message#RN_PREAMBLE}).
	 */
	public void setPreamble(final VirtualData preamble) {
		final XmlContent preamblePayload = new XmlContent(preamble);
		preamblePayload.setLocation(RN_PREAMBLE);
		// Replaces whatever is in slot 0 and gives the part a fresh content id on each call; the
		// other header setters do the same for their own slots.
		setHeader(preamblePayload, 0);
	}

	/**
	 * Returns the message preamble, if previously received via a payload callback. This value is mapped into the Mime Content location (
	 * {@link RosettaNet2Message#RN_PREAMBLE}).
	 */
	public DocumentContent getPreamble() {
		return getPayloadByLocation(RN_PREAMBLE);
	}

	/**
	 * Sets the message delivery header from within an payload generation callback. This value is mapped into the Mime Content location (
	 * {@link RosettaNet2Message#RN_DELIVERY_HEADER}).
	 */
	public void setDeliveryHeader(final VirtualData deliveryHeader) {
		final XmlContent deliveryHeaderPayload = new XmlContent(deliveryHeader);
		deliveryHeaderPayload.setLocation(RN_DELIVERY_HEADER);
		setHeader(deliveryHeaderPayload, 1);
	}

	/**
	 * Returns the message delivery header, if previously received via a payload callback. This value is mapped into the Mime Content location (
	 * {@link RosettaNet2Message#RN_DELIVERY_HEADER}).
	 */
	public DocumentContent getDeliveryHeader() {
		return getPayloadByLocation(RN_DELIVERY_HEADER);
	}

	/**
	 * Sets the message service header from within an payload generation callback. This value is mapped into the Mime Content location (
	 * {@link RosettaNet2Message#RN_SERVICE_HEADER}).
	 */
	public void setServiceHeader(final VirtualData serviceHeader) {
		final XmlContent serviceHeaderPayload = new XmlContent(serviceHeader);
		serviceHeaderPayload.setLocation(RN_SERVICE_HEADER);
		setHeader(serviceHeaderPayload, 2);
	}

	/**
	 * Returns the message service header, if previously received via a payload callback. This value is mapped into the Mime Content location (
	 * {@link RosettaNet2Message#RN_SERVICE_HEADER}).
	 */
	public DocumentContent getServiceHeader() {
		return getPayloadByLocation(RN_SERVICE_HEADER);
	}

	/**
	 * Sets the message service content from within an payload generation callback. This value is mapped into the Mime Content location (
	 * {@link RosettaNet2Message#RN_SERVICE_CONTENT}).
	 */
	public void setServiceContent(final VirtualData serviceContent) {
		final XmlContent serviceContentPayload = new XmlContent(serviceContent);
		serviceContentPayload.setLocation(RN_SERVICE_CONTENT);
		setHeader(serviceContentPayload, 3);
	}

	/**
	 * Returns the message service content, if previously received via a payload callback. This value is mapped into the Mime Content location (
	 * {@link RosettaNet2Message#RN_SERVICE_CONTENT}).
	 */
	public DocumentContent getServiceContent() {
		return getPayloadByLocation(RN_SERVICE_CONTENT);
	}

	public void addAttachment(final DocumentContent attachment) {
		// Copies the current payloads and appends to the copy, so the fixed slots keep their
		// indexes and the new attachment comes last.
		final List<DocumentContent> newPayloads = new LinkedList<DocumentContent>(Arrays.asList(getPayloads()));
		newPayloads.add(attachment);

		setPayloads(newPayloads.toArray(new DocumentContent[0]));
	}

	public DocumentContent[] getAttachments() {
		final DocumentContent[] payloads = getPayloads();
		// Four or fewer payloads means only the fixed slots are present. For example, with 6
		// payloads, indexes 4 and 5 are returned.
		if(payloads.length <= 4) {
			return new DocumentContent[0];
		} else {
			return Arrays.asList(payloads).subList(4, payloads.length)
					.toArray(new DocumentContent[0]);
		}
	}

	/**
	 * Angle brackets give the Content-ID the msg-id form MIME expects. The index must lie within
	 * the payload array, so 0 to 3 for the fixed slots.
	 */
	private void setHeader(final DocumentContent mimeBodyPart, final int index) {
		final String id = GUIDGenerator.getInstance().getGUID();
		final StringBuilder idWithBrackets = new StringBuilder();
		idWithBrackets.append("<");
		idWithBrackets.append(id);
		idWithBrackets.append(">");

		mimeBodyPart.setId(idWithBrackets.toString());
		getPayloads()[index] = mimeBodyPart;
	}

	/**
	 * Looks up by content location rather than by slot, so it finds headers wherever they sit.
	 * Null slots are skipped, a duplicate location returns the lowest index, and a null location
	 * or no match returns null.
	 */
	private DocumentContent getPayloadByLocation(final String location) {
		if(location == null) {
			return null;
		}
		final DocumentContent[] payloads = getPayloads();
		for(int i = 0; payloads != null && i < payloads.length; i++) {
			if(payloads[i] != null && location.equals(payloads[i].getLocation())) {
				return payloads[i];
			}
		}
		return null;
	}

	@Override
	protected SmimeMessagePackager createPackager() {
		return new RosettaNet2Packager(this);
	}

	@Override
	protected SmimeMessageUnpackager createUnpackager(final InputStream in, final MetadataEventContent parentEvent) throws SmimeMessageGeneralException {
		// Kept so getUnpackagedReceiptRequest can read the response type this unpackager parsed.
		m_unpackager = new RosettaNet2Unpackager(in, parentEvent);
		return m_unpackager;
	}

	/**
	 * No receipt is taken from a RosettaNet 2.0 message, so nothing is copied here.
	 */
	@Override
	protected void getUnpackagedReceipt() {
	}

	@Override
	protected void getUnpackagedReceiptRequest() {
		// Must run after createUnpackager, since m_unpackager is null before then. Replaces any
		// locally set response type with the one from the received header.
		responseType = m_unpackager.getResponseType();
	}
}
