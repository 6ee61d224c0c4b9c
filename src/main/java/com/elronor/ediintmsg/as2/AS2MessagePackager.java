package com.elronor.ediintmsg.as2;

import com.elronor.ediintmsg.EdiintFeature;
import com.elronor.ediintmsg.EdiintMessagePackager;
import com.elronor.packager.mime.MimeMultipartContent;
import com.elronor.packager.mime.MimeMultipartRelated;

import java.util.Set;

/**
 * This {@linkplain com.elronor.smimemsg.SmimeMessagePackager SmimeMessagePackager} implementation
 * builds AS2-compliant EDIINT messages.
 *
 * @see com.elronor.smimemsg.SmimeMessagePackager
 * @see com.elronor.packager.mime.MimeMultipartRelated
 */
public class AS2MessagePackager extends EdiintMessagePackager {

	private AS2Message as2Message;
    private AS2ReceiptRequest receiptRequest;

	/**
	 * AS2 version supported by this implementation
	 */
	public static final String AS2_VERSION = "1.2";

	/**
	 * Constructor binding the specified {@linkplain
	 * com.elronor.ediintmsg.as2.AS2Message AS2Message} to this
	 * {@linkplain com.elronor.smimemsg.SmimeMessagePackager SmimeMessagePackager}.
	 *
     * @param as2Message the AS2Message to pack into this packager.
     */
    public AS2MessagePackager(AS2Message as2Message) {
        super(as2Message);
        this.as2Message = as2Message;
    }

    protected AS2Message getAS2Message(){
        return as2Message;
    }

    /**
     * {@inheritDoc}
     * <p>
	 * In particular, notes the AS2-specific {@code ReceiptRequest}
     * <p>
     */
    public void initialize() {
        super.initialize();
        // The parent initializes first, then the request is read once. A request set on the
        // message after initialize is not seen by buildReceiptRequestHeaders.
        receiptRequest = getAS2Message().getReceiptRequest();
    }

    /**
     * Don't encode the message.
     */
    @Override
	protected boolean doNotEncodeMessage() {
		// Returning true means AS2 skips encoding of the whole message.
		return true;
	}

	/**
     * {@inheritDoc}
	 * <p>
	 * Builds an additional header: the AS protocol version.
     * <p>
	 */
	@Override
	protected void buildHeaders() {

        super.buildHeaders();

		// The version header is added after all of the parent's headers.
		buildAS2VersionHeader();
		}

	protected void buildAS2VersionHeader() {
		// The value is AS2_VERSION, "1.2", unless a subclass overrides getAS2Version.
		buildHeader("AS2-Version", getAS2Version());
	}

	protected String getAS2Version() {
		return AS2_VERSION;
	}

    /* (non-Javadoc)
     * @see com.elronor.ediintmsg.EdiintMessagePackager#getEdiintFeatures()
     */
    @Override
    protected Set<EdiintFeature> getEdiintFeatures() {
    	// The features are added to the set the parent returns, so that set must allow changes.
    	// Adding a feature that is already present has no effect.
    	Set<EdiintFeature> features = super.getEdiintFeatures();

    	// Insure that the AS2-Reliability feature is present
    	features.add(EdiintFeature.AS2_RELIABILITY);

        // Insure that the MULTIPLE_ATTACHMENTS feature is present
        features.add(EdiintFeature.MULTIPLE_ATTACHMENTS);

        return features;
    }
	
	/**
	 * {@inheritDoc}
	 * <p>
	 * Builds an additional header: the Receipt-Delivery-Option header.
     * </p>
	 */
	@Override
	protected void buildReceiptRequestHeaders() {

		// Receipt requests are optional
		if (receiptRequest == null) {
			// With no request, the parent's receipt headers are skipped too, not only the AS2 one.
			return;
		}

		super.buildReceiptRequestHeaders();

		if(receiptRequest.isAsynchronous()) {
			// The header is written only for a URL that is not null or blank. Synchronous requests
			// get no Receipt-Delivery-Option.
			buildHeader("Receipt-Delivery-Option", receiptRequest.getAsynchronousUrl());
		}
	}

	/**
	 * Returns a new multipart/related content for the message.
	 *
	 * @return a new MimeMultipartContent.
	 */
	@Override
	protected MimeMultipartContent createMimeMultipartContent() {

        // Only certificate exchange or multi-payload messages switch the payload encoding to
        // binary. Single-payload messages keep the parent's default.
        if(isEdiintCemMessage() || isMultiplePayload()) {
            // If this is a certificate exchange message or we have multiple payloads,
            // declare our MimeMultipart to be binary encoded
            setPayloadContentTransferEncoding("binary");
        }

		return new MimeMultipartRelated();
	}
}
