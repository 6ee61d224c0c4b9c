/*
 * Models a RequestingBusinessActivity element. The base class reads the common activity data, then
 * this class reads an optional retryCount attribute and one required DocumentEnvelope child.
 */
package com.elronor.webservices.collaboration.businessprocess.bpss.v105;

import com.dalrolia.util.StringUtil;
import com.elronor.xml.util.NodeName;
import com.elronor.xml.util.XMLUtil;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

/**
 * Represents the Request BusinessActivity.
 */
public class RequestingBusinessActivity extends AbstractBusinessActivity {
	
	private static final Logger logger = 
		Logger.getLogger(RequestingBusinessActivity.class.getName());

	/**
	 * Stays 0 unless the attribute is present and not blank.
	 */
	private int retryCount;			//optional
	private DocumentEnvelope docEnvelope;	//singular

	/**
	 * Leaves retryCount at 0 and docEnvelope null.
	 */
	public RequestingBusinessActivity() {}

	public RequestingBusinessActivity(Element element) throws BPSSParserException {
		super(element);

		parseRequestingBusinessActivity(element);
	}

	public int getRetryCount() {
		return retryCount;
	}

	public void setRetryCount(int retryCount) {
		this.retryCount = retryCount;
	}

	public DocumentEnvelope getDocumentEnvelope() {
		return docEnvelope;
	}

	public void setDocumentEnvelope(DocumentEnvelope envelope) {
		docEnvelope = envelope;
	}

	protected NodeName getNodeName() {
		return new NodeName("RequestingBusinessActivity", BPSSConstants.BPSS_NAMESPACE);
	}

	protected void parseRequestingBusinessActivity(Element activity) 
			throws BPSSParserException {
		// Parse attributes
		String retryCount = getAttribute(activity, "retryCount");
		// "3" yields 3; a non-numeric value makes Integer.parseInt throw NumberFormatException,
		// which is unchecked and passes out as it is rather than as BPSSParserException.
		if (!StringUtil.isNullEmptyOrBlank(retryCount)) {
			this.retryCount = Integer.parseInt(retryCount);
		}

		//Parse DocumentEnvelope
		Element docEnv = XMLUtil.getFirstChildElementNS(activity, "DocumentEnvelope", 
				"http://www.ebxml.org/BusinessProcess");
		// The envelope is required: with none found, the whole parse fails even though retryCount
		// was already set.
		if (docEnv != null) {
			docEnvelope = new DocumentEnvelope(docEnv);
		}
		else {
			throw new BPSSParserException("DocumentEnvelope element is null");
		}
	}
}
