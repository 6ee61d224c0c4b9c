package com.elronor.rosettanet.standards;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.Message;
import com.elronor.rosettanet.pip.Action;
import com.elronor.rosettanet.pip.Pip;
import com.elronor.rosettanet.pip.PipManager;
import com.elronor.rosettanet.validation.GuidelineValidationException;
import com.elronor.util.VirtualData;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentType;

/**
 * Object representation of the <i>Service Content Document</i> within RosettaNet.
 * This class wraps the raw XML that this Document is composed of and provides
 * an easy interface to needed information such as routing ID.
 * <p>
 * <b>NOTE:</b> This class uses a dom4j <code>Document</code> as the underlying
 * data structure and will work with any Service Content Document that will
 * parse as valid XML.
 * </p>
 * 
 */
public class ServiceContent extends RnifDocument {
	/**
	 * The logger used by this class
	 */
	private static final Logger logger = Logger.getLogger("com.elronor.rosettanet.standards.ActionServiceContent");
	
	/**
	 * Assigned in initialize, which runs from the superclass constructor; keep these without
	 * initializers so they are not reset.
	 */
	private Document document;
	private Pip pip;

	private ServiceContentParser serviceContentParser;

	/**
	 * Constructor for the object representation of the
	 * <i>Service Content Document</i>. Should be used if Service Content Document data structure is needed.
	 */
	public ServiceContent() {
		super();
	}

	/**
	 * Constructor for the object representation of the
	 * <i>Service Content Document</i>.
	 * 
	 * @param xml
	 *            the VirtualData that is the Service Content Document RNIF XML
	 * @throws DocumentException
	 *             when the document can't be loaded as it isn't valid XML
	 * @throws GuidelineValidationException 
	 */
	public ServiceContent(VirtualData xml) throws DocumentException, GuidelineValidationException {
		super(xml);
		// initialize is called in the super in a RnifDocument
	}

	public ServiceContent(VirtualData xml, boolean useGuideline) throws DocumentException, GuidelineValidationException {
		super(xml, useGuideline);
		// initialize is called in the super in a RnifDocument
	}

	/**
	 * Metadata already set on the message is kept; only blank keys are filled from the service
	 * content.
	 */
	public void populateMessage(Message msg) {
		super.populateMessage(msg);
		// Add metadata from the service content into the messages properties
		msg.setMetadata("ServiceContentDocType", getDocType());

		if (StringUtil.isNullEmptyOrBlank(msg.getMetadata("ToGlobalPartnerClassificationCode"))) {
			msg.setMetadata("ToGlobalPartnerClassificationCode", getToClassificationCode());
		}
		if (StringUtil.isNullEmptyOrBlank(msg.getMetadata("ToGlobalSupplyChainCode"))) {
			msg.setMetadata("ToGlobalSupplyChainCode", getToSupplyChainCode());
		}
		if (StringUtil.isNullEmptyOrBlank(msg.getMetadata("FromGlobalPartnerClassificationCode"))) {
			msg.setMetadata("FromGlobalPartnerClassificationCode", getFromClassificationCode());
		}
		if (StringUtil.isNullEmptyOrBlank(msg.getMetadata("FromGlobalSupplyChainCode"))) {
			msg.setMetadata("FromGlobalSupplyChainCode", getFromSupplyChainCode());
		}
	}
	
	/**
	 * Get the document type from a service content document. This is typically
	 * the second part of the DTD in a RNIF document.
	 * 
	 * @return the doc type
	 */
	public String getDocType() {
		String pipIdentifier;
		// The DOCTYPE system ID when there is one, otherwise the root element's local name, as in
		// schema-based documents.
		DocumentType dt = document.getDocType();
		if (dt == null)
			pipIdentifier = document.getRootElement().getName();
		else
			pipIdentifier = dt.getSystemID();
		if (logger.isDebugEnabled())
			logger.debug("ServiceContent.docType=" + pipIdentifier);
		return pipIdentifier;
	}

	/**
	 * Extract the toRoutingId from the DUNS element in the RNIF <i>Service
	 * Content Document</i>.
	 * 
	 * @return the value extracted from the Service Content Document toRole.
	 */
	public String getToRoutingId() {
		// A path configured on the action selects the path overload, which the schema-based parser
		// rejects with IllegalArgumentException.
		String toRoutingIdXpath = getAction().getToRoutingIdXpath();
		if (StringUtil.isNullEmptyOrBlank(toRoutingIdXpath))
			return serviceContentParser.getToRoutingId();
		else
			return serviceContentParser.getToRoutingId(toRoutingIdXpath);
	}

	/**
	 * Extract the fromRoutingId from the DUNS element in the RNIF <i>Service
	 * Content Document</i>.
	 * 
	 * @return the value extracted from the Service Content Document fromRole.
	 */
	public String getFromRoutingId() {
		// Same rule as for the to routing id: a configured path uses the overload, which the
		// schema-based parser rejects.
		String fromRoutingIdXpath = getAction().getFromRoutingIdXpath();		
		if (StringUtil.isNullEmptyOrBlank(fromRoutingIdXpath))
			return serviceContentParser.getFromRoutingId();
		else
			return serviceContentParser.getFromRoutingId(fromRoutingIdXpath);
	}

	/**
	 * Extract the toRole from the GlobalPartnerRoleClassificationCode element in
	 * the RNIF <i>Service Content Document</i>.
	 * 
	 * @return the value extracted from the Service Content Document
	 */
	public String getToRole() {
		return serviceContentParser.getToRole();		
	}

	/**
	 * Extract the fromRole from the GlobalPartnerRoleClassificationCode element
	 * in the RNIF <i>Service Content Document</i>.
	 * 
	 * @return the value extracted from the Service Content Document
	 */
	public String getFromRole() {
		return serviceContentParser.getFromRole();
	}

	/**
	 * Extract the toSupplyChainCode from the GlobalSupplyChainCode element in
	 * the RNIF <i>Service Content Document</i>.
	 * 
	 * @return the value extracted from the Service Content Document
	 */
	public String getToSupplyChainCode() {
		return serviceContentParser.getToSupplyChainCode();
	}

	/**
	 * Extract the fromSupplyChainCode from the GlobalSupplyChainCode element in
	 * the RNIF <i>Service Content Document</i>.
	 * 
	 * @return the value extracted from the Service Content Document
	 */
	public String getFromSupplyChainCode() {
		return serviceContentParser.getFromSupplyChainCode();
	}

	/**
	 * Extract the toClassificationCode from the GlobalPartnerClassificationCode
	 * element in the RNIF <i>Service Content Document</i>.
	 * 
	 * @return the value extracted from the Service Content Document
	 */
	public String getToClassificationCode() {
		return serviceContentParser.getToClassificationCode();
	}

	/**
	 * Extract the fromClassificationCode from the
	 * GlobalPartnerClassificationCode element in the RNIF <i>Service Content
	 * Document</i>.
	 * 
	 * @return the value extracted from the Service Content Document
	 */
	public String getFromClassificationCode() {
		return serviceContentParser.getFromClassificationCode();
	}

	/**
	 * Extract the GlobalDocumentFunctionCode class code from the RNIF
	 * 
	 * @return the value extracted from the Service Content Document
	 */
	public String getGlobalDocumentFunctionCode() {
		return serviceContentParser.getGlobalDocumentFunctionCode();
	}

	/**
	 * Extract the value from the document identifier in the RNIF <i>Service Content
	 * Document</i> based on the pip instance id.
	 *
	 * @return the parsed document identification, or null if the action does not parse the pip instance id.
	 */
	public DocumentIdentification getThisDocumentIdentifier() {
        // The path and separator come from the action; both may be blank, which selects the
        // defaults.
        return getAction().shouldParsePipInstanceId() ?  serviceContentParser.getThisDocumentIdentifier(getAction().getPipInstanceIdXpath(), getAction().getPipInstanceIdSeparator())
                : null;
	}

    /**
     * A blank xPath writes to the parser's default identifier location.
     */
    public void setThisDocumentIdentifier(DocumentIdentification documentIdentification, String xPath) {
		if (logger.isDebugEnabled()) {
			logger.debug("Setting ProprietaryDocumentIdentfier to : " + documentIdentification);
		}
        serviceContentParser.setThisDocumentIdentifier(documentIdentification, xPath);
    }

	/**
	 * Gets the PIP (represented by the {@link com.elronor.rosettanet.pip.Pip}) for this
	 * Service Content document.
	 * 
	 * @return the Pip object for this Service Content document
	 */
	public Pip getPip() {
		// Only a non-null lookup result is cached; a null result is looked up again on each call.
		if (pip == null) {
			String pipIdentifier = getDocType();
			pip = PipManager.getInstance().findPip(pipIdentifier);
		}
		return pip;
	}

	/**
	 * Gets the Action (represented by the {@link com.elronor.rosettanet.pip.Action}) for
	 * this Service Content document.
	 * 
	 * @return the Action object for this Service Content document
	 */
	public Action getAction() {
		// Looked up on every call, using the same doc type as the PIP.
		return getPip().findAction(getDocType());
	}

	/**
	 * Returns the parsed document itself, so toXML writes any edits such as a new document
	 * identifier.
	 */
	protected Document buildDocument() {		
		return document;
	}

	protected void initialize(Document xmlDoc) {
		document = xmlDoc;

		// The parser is chosen once, from whether the root element has a namespace.
		serviceContentParser  = isSchemaBasedServiceContent()
				? (ServiceContentParser) new SchemaBasedServiceContentParser(document)
				: (ServiceContentParser) new DtdBasedServiceContentParser(document);
	}

	private boolean isSchemaBasedServiceContent() {
		return SchemaBasedServiceContentParser.isSchemaBasedServiceContent(this.document);
	}
}
