/*
 * Central string and namespace constants for PMAPI profile translation, grouped as XML element
 * names, attribute names, action element tags and namespaces. Where these strings are used as XML
 * names, spelling and case must stay exact, because XML name matching is case-sensitive. Each
 * namespace URI is paired with a dom4j Namespace that carries a short prefix. The class declares
 * no methods and every field is static final. The String fields have literal initializers, so they
 * are compile-time constants that Java inlines into the classes using them, and changing a value
 * means recompiling those classes.
 */
package com.elronor.collaboration.profile.webservice.framework.legacy4x.pmapi;

import org.dom4j.Namespace;

/**
 * Constants used for PMAPI profile translation.
 */
public class PmapiConstants {

    // *****************************************************************************
    // XPATH constants
    // *****************************************************************************

    public static final String APPLICATION_EXTENSIONS = "ApplicationExtensions";
    public static final String APPLICATION_EXTENSION_PROFILE_NAME = "ApplicationExtensionProfileName";
    public static final String COLLABORATION_RULES = "CollaborationRules";
    public static final String DOCUMENT_SERVICE_NAME = "DocumentServiceName";
    public static final String DOCUMENT_SERVICE_PROFILE = "DocumentServiceProfile";
    public static final String EINVOICE_SERVICE_PROFILE = "EInvoiceServiceProfile";
    public static final String INTEGRATION_DELIVERY_NAME = "IntegrationDeliveryName";
    public static final String INTEGRATION_PICKUP_NAME = "IntegrationPickupName";
    public static final String MESSAGE_ATTRIBUTE_NAME = "MessageAttributeName";
    public static final String MESSAGE_ATTRIBUTES_TEMPLATES = "MessageAttributesTemplates";
    /**
     * The value ends in Xml while the constant name does not, so the value, not the name, is the
     * text that appears in XML.
     */
    public static final String METADATA_PROFILE = "MetadataProfileXml";
    public static final String METADATA_PROFILE_NAME = "MetadataProfileName";
    public static final String METADATA_TEMPLATE_NAME = "MetadataTemplateName";
    public static final String PROPERTY_TEMPLATE = "PropertyTemplate";
    public static final String PLUGGABLE_COMMAND = "PluggableCommand";
    public static final String PROCESSING_STEP_NAME = "ProcessingStepName";
    /**
     * Despite the constant name, the value is the plural ProcessingSteps, not a string ending in
     * Profile.
     */
    public static final String PROCESSING_STEP_PROFILE = "ProcessingSteps";
    public static final String RECEIVER_PARTY_ID = "ReceiverPartyId";
    public static final String TE2EPED_ACTION = "Te2ePedigreeAction";

    public static final String AGREEMENT_PROFILE = "AgreementsProfile";

    // *****************************************************************************
    // Attribute constants
    // *****************************************************************************
    
    public static final String APPLY_TEMPLATE_OPERATION = "applyTemplateOperation";
    /**
     * Attribute names start lower-case, unlike the element names above. E_INVOICE_SERVICE_NAME
     * below is the one attribute value here that starts with a capital letter.
     */
    public static final String CONSTANT = "constant";
    public static final String COPY_TO_NAME = "copyToName";
    /**
     * The numbered copyToName1 to copyToName3 are separate attribute names from plain copyToName,
     * not indexes into it.
     */
    public static final String COPY_TO_NAME1 = "copyToName1";
    public static final String COPY_TO_NAME2 = "copyToName2";
    public static final String COPY_TO_NAME3 = "copyToName3";
    public static final String DIRECT_APPLY = "directApply";
    public static final String DST_CHAR_SET = "dstCharSet";
    public static final String DST_PADDING_CODE = "dstPaddingCode";
    public static final String DST_PADDING_CODE_HX = "dstPaddingCodeHX";
    public static final String DST_RECORD_FORMAT = "dstRecordFormat";
    public static final String DST_RECORD_LENGTH = "dstRecordLength";
    /**
     * The constant name is abbreviated, but the value spells out eInvoiceServiceParameters in
     * full.
     */
    public static final String E_INVOICE_SERVICE_PARMS = "eInvoiceServiceParameters";
    public static final String E_INVOICE_SERVICE_NAME = "EInvoiceServiceName";
    public static final String FAIL = "fail";
    public static final String FORCE_DEFAULT_RID = "forceDefaultRID";
    public static final String JAVA_CLASS = "javaClass";
    public static final String JAVA_PARAM = "javaParam";
    public static final String LOG_WARN = "logWarn";
    public static final String MESSAGE_STATE_OPERATION = "messageStateOperation";
    public static final String METADATA_TEMPLATE_NAME_ATT = "metadataTemplateName";
    public static final String METADATA_TEMPLATE_PATTERN = "metadataTemplatePattern";
    public static final String NODE_ID = "nodeId";
    public static final String OPERATION = "operation";
    public static final String PARTY_NAME = "partyName";
    public static final String PATTERN_APPLY = "patternApply";
    public static final String REDIRECT_ORGANIZATION_ID = "redirectOrganizationId";
    public static final String REJECT_ON_ERROR = "rejectOnError";
    public static final String REJECT_REASON = "rejectReason";
    public static final String RENAME_FILE_PATTERN = "renameFilePattern";
    public static final String REROUTE_EXPRESSION = "rerouteExpression";
    public static final String SRC_CHAR_SET = "srcCharSet";
    public static final String SRC_PADDING_CODE = "srcPaddingCode";
    public static final String SRC_PADDING_CODE_HX = "srcPaddingCodeHX";
    public static final String SRC_RECORD_FORMAT = "srcRecordFormat";
    public static final String SRC_RECORD_LENGTH = "srcRecordLength";
    public static final String XPATH = "xpath";

    // *****************************************************************************
    // Element tag constants
    // *****************************************************************************
    
    public static final String ACTION_APPLY_METADATA_TEMPLATE = "actionApplyMetadataTemplate";
    /**
     * Each value is the tag name itself, in lower camel case with an action prefix.
     */
    public static final String ACTION_COPY = "actionCopy";
    public static final String ACTION_EXPRESSION_REROUTE = "actionExpressionReroute";
    public static final String ACTION_JAVA_CLASS = "actionJavaClass";
    public static final String ACTION_NO_REROUTING = "actionNoRerouting";
    public static final String ACTION_REJECT = "actionReject";
    public static final String ACTION_RENAME_FILE = "actionRenameFile";
    public static final String ACTION_REROUTE = "actionReroute";
    public static final String ACTION_TRANSFORM_FILE = "actionTransformFile";

    // *****************************************************************************
    // Namespace constants
    // *****************************************************************************
	
    public static final String B2BAE_NAMESPACE_URI = "http://www.dalrolia.com/Schemas/2010/04/b2bae";
    /**
     * Namespace URIs are compared as plain strings, so any change to a path segment or to letter
     * case makes a different namespace.
     */
    public static final String B2BDS_NAMESPACE_URI = "http://www.dalrolia.com/Schemas/2010/04/b2bds";
    public static final String B2BES_NAMESPACE_URI = "http://www.dalrolia.com/Schemas/2011/01/b2bes";	
    public static final String B2BI_NAMESPACE_URI = "http://www.dalrolia.com/Schemas/2010/05/b2bi";
    public static final String B2BMP_NAMESPACE_URI = "http://www.dalrolia.com/Schemas/2010/04/b2bmp";
    public static final String B2BPS_NAMESPACE_URI = "http://www.dalrolia.com/Schemas/2010/04/b2bps";
    public static final String COP_NAMESPACE_URI = "http://www.dalrolia.com/Schemas/2009/10/cop";
    public static final String CR_NAMESPACE_URI = "http://www.dalrolia.com/Schemas/2009/10/cr";
    public static final String IIPP_NAMESPACE_URI = "http://www.elronor.com/Schemas/2007/03/iipp";
    public static final String MAT_NAMESPACE_URI = "http://www.dalrolia.com/Schemas/2011/mat";
    public static final String B2BAGREEMENT_NAMESPACE_URI = "http://www.dalrolia.com/Schemas/2010/04/b2bagreement";
    
    /**
     * In dom4j, QName equality uses the local name and the namespace URI, not the prefix. Lookups
     * therefore match any prefix bound to the same URI, and the prefix given here only shapes how
     * new elements are written.
     */
    public static final Namespace B2BAE_NAMESPACE = 
    	new Namespace("b2bae", B2BAE_NAMESPACE_URI);
    public static final Namespace B2BDS_NAMESPACE = 
    	new Namespace("b2bds", B2BDS_NAMESPACE_URI);
    public static final Namespace B2BES_NAMESPACE = 
    	new Namespace("b2bes", B2BES_NAMESPACE_URI);
    public static final Namespace B2BI_NAMESPACE = 
    	new Namespace("b2bi", B2BI_NAMESPACE_URI);
    public static final Namespace B2BMP_NAMESPACE = 
        new Namespace("b2bmp", B2BMP_NAMESPACE_URI);
    public static final Namespace B2BPS_NAMESPACE = 
    	new Namespace("b2bps", B2BPS_NAMESPACE_URI);
    public static final Namespace COP_NAMESPACE = 
    	new Namespace("cop", COP_NAMESPACE_URI);
    public static final Namespace CR_NAMESPACE = 
        new Namespace("cr", CR_NAMESPACE_URI);
    public static final Namespace IIPP_NAMESPACE = 
        new Namespace("iipp", IIPP_NAMESPACE_URI);
    public static final Namespace MAT_NAMESPACE = 
        new Namespace("mat", MAT_NAMESPACE_URI);

    /**
     * Holds the same string as B2BI_NAMESPACE_URI, so NS4_NAMESPACE and B2BI_NAMESPACE are one
     * namespace under two prefixes, ns4 and b2bi. QNames built from either one compare equal for
     * the same local name.
     */
    public static final String NS4_NAMESPACE_URI = "http://www.dalrolia.com/Schemas/2010/05/b2bi";
    public static final Namespace NS4_NAMESPACE = new Namespace("ns4", NS4_NAMESPACE_URI);
    
    /**
     * Built from a literal equal to B2BAGREEMENT_NAMESPACE_URI rather than from that constant, so
     * the two must be changed together to stay one namespace.
     */
    public static final Namespace B2BAGREEMENT_NAMESPACE = new Namespace(
    		"b2bagreement", "http://www.dalrolia.com/Schemas/2010/04/b2bagreement");

}
