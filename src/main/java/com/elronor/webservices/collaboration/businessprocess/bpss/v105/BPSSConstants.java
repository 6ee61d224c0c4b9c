/*
 * Collects the namespace URIs, element local names and attribute names of the BPSS 1.05 vocabulary
 * that the parser classes pass to DOM lookups. Elements are matched by local name together with
 * the BPSS namespace. Attributes are read through AbstractBpssElement.getAttribute, which tries
 * the bare name before the BPSS-namespaced one. Each string must match the XML spelling exactly,
 * since DOM name comparison is case-sensitive.
 */
package com.elronor.webservices.collaboration.businessprocess.bpss.v105;

import com.elronor.xml.util.Namespace;

public class BPSSConstants {
    /**
     * Plain URI string, used where DOM calls take a namespace as text, such as getAttributeNS and
     * getElementsByTagNameNS.
     */
    public static final String BPSS_NAMESPACE_URI = "http://www.ebxml.org/BusinessProcess";
    /**
     * Namespace form of the same URI, built with a null first argument where the three below pass
     * a short name; AbstractBusinessActivity and Attachment use it to build NodeName values.
     */
    public static final Namespace BPSS_NAMESPACE = new Namespace(null, BPSS_NAMESPACE_URI);
    public static final Namespace XML_NAMESPACE = new Namespace("xml", "http://www.w3.org/XML/1998/namespace");
    public static final Namespace XSI_NAMESPACE = new Namespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");
    public static final Namespace XLINK_NAMESPACE = new Namespace("xlink", "http://www.w3.org/1999/xlink");
    
	public static String BPSS_SCHEMA_LOCATION_URI = "http://www.ebxml.org/BusinessProcess/Schemas/ebBPSS1.05.xsd";

    /**
     * Local names of BPSS elements, paired with the BPSS namespace when matched; Attachment uses
     * ATTACHMENT_ELEM to name the elements it creates, and both activity and attachment parsing
     * look for DOCUMENTATION_ELEM elements.
     */
    public static final String PROCESS_SPEC_ELEM                = "ProcessSpecification";
    public static final String DOCUMENTATION_ELEM               = "Documentation";
    public static final String INCLUDE_ELEM                     = "Include";
    public static final String BUSINESS_DOCUMENT_ELEM           = "BusinessDocument";
    public static final String PACKAGE_ELEM                     = "Package";
    public static final String BUSINESS_TRANSACTION_ELEM        = "BusinessTransaction";
    public static final String REQUESTING_BIZ_ACTIVITY_ELEM     = "RequestingBusinessActivity";
    public static final String RESPONDING_BIZ_ACTIVITY_ELEM     = "RespondingBusinessActivity";
    public static final String DOCUMENT_ENVELOPE_ELEM           = "DocumentEnvelope";
    public static final String BINARY_COLLABORATION_ELEM        = "BinaryCollaboration";
    public static final String ROLE_ELEM                        = "Role";
    public static final String START_ELEM                       = "Start";
    public static final String BUSINESS_TRANSACTION_ACTIVITY_ELEM = "BusinessTransactionActivity";
    public static final String SUCCESS_ELEM                     = "Success";
    public static final String FAILURE_ELEM                     = "Failure";
    public static final String CONDITION_EXPRESSION_ELEM        = "ConditionExpression";
    public static final String ATTACHMENT_ELEM                  = "Attachment";
    
    /**
     * Attribute names, looked up first without a namespace and then in the BPSS namespace. In the
     * parsers shown, NAME_ATTR is required for a business activity but optional for an attachment,
     * and BUSINESS_DOCUMENT_ATTR is required for an attachment.
     */
    public static final String VERSION_ATTR                     = "version";
    public static final String ID_ATTR                          = "id";
    public static final String NAME_ATTR                        = "name";
    /**
     * Spelled with a capital ID, as in the XML; the Java fields that hold its value are named
     * nameId.
     */
    public static final String NAME_ID_ATTR                     = "nameID";
    public static final String UUID_ATTR                        = "uuid";
    public static final String URI_ATTR                         = "uri";
    public static final String SPEC_LOCATION_ATTR               = "specificationLocation";
    public static final String SPEC_ID_ATTR                     = "specificationID";
    /**
     * The two acknowledgement times are parsed into Duration objects, and a value that fails to
     * parse aborts parsing of the activity.
     */
    public static final String TIME_TO_ACK_RECEIPT_ATTR         = "timeToAcknowledgeReceipt";
    public static final String TIME_TO_ACK_ACCEPTANCE_ATTR      = "timeToAcknowledgeAcceptance";
    public static final String TIME_TO_PERFORM_ATTR             = "timeToPerform";
    /**
     * These four flags are converted with MessageUtil.parseBoolean and stay false when absent or
     * blank.
     */
    public static final String IS_NON_REPUDIATION_REQ_ATTR      = "isNonRepudiationRequired";
    public static final String IS_NON_REPUDIATION_RECEIPT_REQ_ATTR  = "isNonRepudiationReceiptRequired";
    public static final String IS_AUTH_REQ_ATTR                 = "isAuthorizationRequired";
    public static final String IS_INTELLIGIBLE_CHECK_REQ_ATTR   = "isIntelligibleCheckRequired";
    /**
     * An attachment stores both the businessDocument name and its IDRef form; only the name is
     * required.
     */
    public static final String BUSINESS_DOCUMENT_ATTR           = "businessDocument";
    public static final String BUSINESS_DOCUMENT_IDREF_ATTR     = "businessDocumentIDRef";
    public static final String INITIATING_ROLE_ID_ATTR          = "initiatingRoleID";
	public static final String TO_BUSINESS_STATE_ATTR           = "toBusinessState";
	public static final String TO_BUSINESS_STATE_IDREF_ATTR     = "toBusinessStateIDRef";
	public static final String FROM_ROLE_ATTR                   = "fromRole";
	public static final String FROM_ROLE_IDREF_ATTR             = "fromRoleIDRef";
	public static final String TO_ROLE_ATTR                     = "toRole";
	public static final String TO_ROLE_IDREF_ATTR               = "toRoleIDRef";
	public static final String IS_LEGALLY_BINDING_ATTR          = "isLegallyBinding";
	public static final String IS_CONCURRENT_ATTR               = "isConcurrent";
	public static final String FROM_BUSINESS_STATE_ATTR         = "fromBusinessState";
	public static final String FROM_BUSINESS_STATE_IDREF_ATTR   = "fromBusinessStateIDRef";
	public static final String CONDITION_GUARD_ATTR             = "conditionGuard";
	public static final String BEGINS_WHEN_ATTR                 = "beginsWhen";
	public static final String ENDS_WHEN_ATTR                   = "endsWhen";
	public static final String EXPRESSION_ATTR                  = "expression";
	public static final String EXPRESSION_LANGUAGE_ATTR         = "expressionLanguage";
	public static final String PATTERN_ATTR                     = "pattern";
	public static final String IS_GUARANTEED_DELIVERY_REQ_ATTR  = "isGuaranteedDeliveryRequired";
	public static final String RETRY_COUNT_ATTR                 = "retryCount";
	public static final String IS_POSITIVE_RESPONSE_ATTR        = "isPositiveResponse";
	/**
	 * These three values are converted to PersistenceLevelType when an attachment is parsed.
	 */
	public static final String IS_CONFIDENTIAL_ATTR             = "isConfidential";
	public static final String IS_AUTHENTICATED_ATTR            = "isAuthenticated";
	public static final String IS_TAMPER_DETECTABLE_ATTR        = "isTamperDetectable";
	public static final String PRE_CONDITION_ATTR               = "preCondition";
	public static final String POST_CONDITION_ATTR              = "postCondition";
	public static final String BUSINESS_TRANSACTION_ATTR        = "businessTransaction";
	public static final String BUSINESS_TRANSACTION_IDREF_ATTR  = "businessTransactionIDRef";
	public static final String MIME_TYPE_ATTR                   = "mimeType";
}
