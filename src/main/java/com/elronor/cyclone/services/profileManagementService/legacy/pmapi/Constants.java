/*
 * Holds the fixed strings shared across the tool as public static final fields: XML element and
 * attribute names for profile and command documents, the host command names that
 * PmApiProcessing.processCommand accepts, readable phrases, setting names and validation message
 * fragments. Each field is a compile-time constant, so its value is inlined into every class that
 * reads it, and changing one means recompiling those classes as well. The private constructor at
 * the end means the class is never instantiated and serves only as a holder of names.
 */
package com.elronor.cyclone.services.profileManagementService.legacy.pmapi;

/**
 * The Constants class contains the String constants used by
 * the whole PMAPI_TestTool.
 */
public final class Constants 
{
    public final static String ACTION = "Action";    
    public final static String ADMINISTRATIVE_INFO = "AdministrativeInfo";
    
    // Used for extracting xml attributes from PM Metadata commands
    public final static String DELETE_FILE = "DEL.FILE";
    /**
     * GET_FILE and SET_FILE begin with GET_ and SET_ like the host commands further down, but
     * processCommand does not check them, so a prefix search for commands will wrongly include
     * these two.
     */
    public final static String GET_FILE = "GET.FILE";
    public final static String SET_FILE = "SET.FILE";
    
    public final static String BUSINESS_PROTOCOLS = "BusinessProtocols";
    public final static String COMMAND = "Command";
    /**
     * These upper-case values are different strings from the profile operation names further down,
     * even though some share the COMMUNITY_ prefix, so one cannot stand in for the other.
     */
    public final static String COMMUNITY_EXPORT_PROFILE = "COMMUNITY_EXPORT_PROFILE";
    public final static String COMMUNITY_REQUEST_FILENAME = "COMMUNITY_REQUEST_FILENAME";
    public final static String COMMUNITY_EXPORT_AS_PARTNER_PROFILE = "COMMUNITY_EXPORT_AS_PARTNER_PROFILE";
    public final static String CONTACT = "Contact";
    public final static String CONTACTS = "Contacts";
    public final static String COUNTRY_CODE = "CountryCode";
    public final static String COUNTRY_CODE_NAME = "CountryCodeName";
    public final static String DETECTOR = "Detector";
    public final static String EMAIL = "Email";
    public final static String EXIT = "Exit";
    public final static String EXPORT = "Export";
    public final static String EXPORT_DIR = "EXPORT_DIR";
    public final static String IMPORT = "Import";
    public final static String INTERCHANGE_COMMUNITY_PROFILE = "InterchangeCommunityProfile";
    /**
     * nAME and NAME differ only in the case of their first letter, holding "name" and "Name"; XML
     * names are case-sensitive, so choosing the wrong one gives a different name that will not
     * match.
     */
    public final static String nAME = "name";
    public final static String NAME = "Name";
    public final static String NOTES = "Notes";
    /**
     * The value of ORGANIZATION_FORMAT does not spell out its constant name, so when tracing where
     * it is used, search for the value as well as the name.
     */
    public final static String ORGANIZATION_FORMAT = "CycloneOrganizationProfile_2001";
    public final static String ORGANIZATION_NAME = "OrganizationName";
    public final static String ORGANIZATION_PROFILE = "OrganizationProfile";
    /**
     * PARTY_NAME, PREFERRED_TRANSPORT_REF and TYPE start with a lower-case letter, unlike most
     * element names here, and must keep that case to match.
     */
    public final static String PARTY_NAME = "partyName";
    public final static String PLUGGABLE_COMMAND = "PluggableCommand";
    public final static String POSTAL_ADDRESS = "PostalAddress";
    public final static String PREFERRED_TRANSPORT_REF = "preferredTransportRef";
    
    // Profile import, export and delete element names
    public final static String COMMUNITY_PROFILE_IMPORT = "COMMUNITY_PROFILE_IMPORT";
    /**
     * No code in this class links these operation names to the UI_ phrases below that share their
     * wording, so renaming one leaves the other unchanged.
     */
    public final static String COMMUNITY_PROFILE_DELETE = "COMMUNITY_PROFILE_DELETE";
    public final static String PARTNER_PROFILE_DELETE = "PARTNER_PROFILE_DELETE";
    public final static String PARTNER_PROFILE_EXPORT = "PARTNER_PROFILE_EXPORT";
    public final static String PARTNER_PROFILE_IMPORT = "PARTNER_PROFILE_IMPORT";
    
    public final static String ROUTING_IDS = "RoutingIds";
    public final static String ROUTINGID = "RoutingId";
    public final static String TRANSPORTS = "Transports";
    public final static String TYPE = "type";
    
    /**
     * UI_ values are readable phrases containing spaces, unlike the identifier-style values
     * elsewhere; the Get, Set and Delete phrases share their verbs with the GET_, SET_ and DEL_
     * groups below.
     */
    public final static String UI_GET_COMMANDS = "Get Commands";
    public final static String UI_SET_COMMANDS = "Set Commands";
    public final static String UI_DELETE_COMMANDS = "Delete Commands";
    
    public final static String UI_EXPORT_COMMUNITIES = "Export Communities";
    public final static String UI_EXPORT_COMMUNITIES_AS_PARTNER_PROFILE = "As Partner profile";
    public final static String UI_EXPORT_COMMUNITIES_AS_COMMUNITY_PROFILE = "As Community profile";    
    public final static String UI_COMMUNITY_PROFILE_IMPORT = "Import Community Profile";
    public final static String UI_COMMUNITY_PROFILE_DELETE = "Delete Community Profile";
    public final static String UI_EXPORT_PARTNERS = "Export Partners";
    public final static String UI_PARTNER_PROFILE_DELETE = "Delete Partner Profile";
    public final static String UI_PARTNER_PROFILE_IMPORT = "Import Partner Profile";
    
    public final static String URL = "URL";
    public final static String USER = "USER";
    /**
     * VALIDATION_ERROR ends with a colon and space, and each ERR_ fragment below starts and ends
     * with a space, so they join with other text without extra separators; for example
     * VALIDATION_ERROR + 3 + ERR_ROUTING_IDS gives "Validation error: 3 Routing ID's ".
     */
    public final static String VALIDATION_ERROR = "Validation error: ";
    
    // Validation error message fragments.
    public final static String ERR_ADMIN_INFO = " AdminInfo Elements ";
    public final static String ERR_ROUTING_IDS = " Routing ID's ";
    public final static String ERR_TRANSPORTS = " Transport definitions ";

    // Host PMAPI Commands
    public final static String DEL_APPLICATION_DELIVERY = "DeleteApplicationDelivery";
    public final static String DEL_APPLICATION_PICKUP = "DeleteApplicationPickup";
    public final static String DEL_INTEGRATION_DELIVERY = "DeleteIntegrationDelivery";
    public final static String DEL_INTEGRATION_PICKUP = "DeleteIntegrationPickup";
    public final static String DEL_METADATA = "DeleteMetadata";
    public final static String DEL_METADATA_TEMPLATE = "DeleteMetadataTemplate";
    
    /**
     * Each of the six DEL_ commands has a matching GET_ and SET_ command, while most GET_ commands
     * have no DEL_ form.
     */
    public final static String GET_APPLICATION_DELIVERY = "GetApplicationDelivery";
    public final static String GET_APPLICATION_PICKUP = "GetApplicationPickup";     
    public final static String GET_APPLICATION_EXTENSION_PROFILE = "GetApplicationExtensionProfile";
    public final static String GET_DEFAULT_COLLABORATION_SETTINGS = "GetDefaultCollaborationSettings";
    public final static String GET_DOCUMENT_SERVICE = "GetDocumentService";
    public final static String GET_E_INVOICE_SERVICE = "GetEInvoiceService";
    public final static String GET_INTEGRATION_DELIVERY = "GetIntegrationDelivery";    
    public final static String GET_INTEGRATION_PICKUP = "GetIntegrationPickup";  
    public final static String GET_MESSAGE_HANDLER = "GetMessageHandler";
    public final static String GET_METADATA = "GetMetadata";
    public final static String GET_METADATA_PROFILE = "GetMetadataProfile";
    public final static String GET_METADATA_TEMPLATE = "GetMetadataTemplate";     
    public final static String GET_PROPERTY_TEMPLATE = "GetPropertyTemplate";   
    public final static String GET_PROCESSING_STEP = "GetProcessingStep";  
    public final static String GET_SENTINEL_INTEGRATION_CONFIG = "GetSentinelIntegrationConfig"; 
    public final static String GET_AGREEMENT_PROFILE = "GetAgreementProfile";
    
    /**
     * SET_ENTIRE_SYSTEM_IMPORT is the only SET_ command without a matching GET_ command.
     */
    public final static String SET_APPLICATION_DELIVERY = "SetApplicationDelivery";
    public final static String SET_APPLICATION_PICKUP = "SetApplicationPickup";
    public final static String SET_APPLICATION_EXTENSION_PROFILE = "SetApplicationExtensionProfile";
    public final static String SET_DEFAULT_COLLABORATION_SETTINGS = "SetDefaultCollaborationSettings";
    public final static String SET_DOCUMENT_SERVICE = "SetDocumentService";
    public final static String SET_E_INVOICE_SERVICE = "SetEInvoiceService";
    public final static String SET_ENTIRE_SYSTEM_IMPORT = "SetEntireSystemImport";
    public final static String SET_INTEGRATION_DELIVERY = "SetIntegrationDelivery";
    public final static String SET_INTEGRATION_PICKUP = "SetIntegrationPickup"; 
    public final static String SET_MESSAGE_HANDLER = "SetMessageHandler";
    public final static String SET_METADATA = "SetMetadata";
    public final static String SET_METADATA_PROFILE = "SetMetadataProfile";
    public final static String SET_METADATA_TEMPLATE = "SetMetadataTemplate"; 
    public final static String SET_PROPERTY_TEMPLATE = "SetPropertyTemplate";
    /**
     * PmApiProcessing.execute also compares against SET_PROCESSING_STEP and GET_PROCESSING_STEP to
     * decide which results it collects, so renaming either one changes that behaviour too.
     */
    public final static String SET_PROCESSING_STEP = "SetProcessingStep";
    public final static String SET_SENTINEL_INTEGRATION_CONFIG = "SetSentinelIntegrationConfig";    
    public final static String SET_AGREEMENT_PROFILE = "SetAgreementProfile";
    
    // Tags used within the command documents
    public final static String APPLICATION_EXTENSION = "ApplicationExtension";
    public final static String APPLICATION_EXTENSION_PROFILE_NAME = "ApplicationExtensionProfileName";
    public final static String DOCUMENT_SERVICE = "DocumentService";
    public final static String DOCUMENT_SERVICE_NAME = "DocumentServiceName";
    /**
     * This is the only tag in this group whose value starts with a lower-case letter.
     */
    public final static String E_INVOICE_SERVICE_PARAMETERS = "eInvoiceServiceParameters";
    public final static String META_DATA_PROFILE = "MetadataProfile";
    public final static String META_DATA_PROFILE_NAME = "MetadataProfileName";
    public final static String PROCESSING_STEP = "ProcessingStep";
    public final static String PROCESSING_STEP_NAME = "ProcessingStepName";
    public final static String METADATA_TEMPLATE_NAME = "MetadataTemplateName";
    public final static String PROPERTY_TEMPLATE = "PropertyTemplate";
    /**
     * The value is "MessageAttributeName" and does not start with Metadata, so when searching
     * documents, look it up by value rather than by what the constant name suggests.
     */
    public final static String METADATA_ATTRIBUTE_NAME = "MessageAttributeName";
    public final static String PROCESSING_STEPS = "ProcessingSteps";
    
    // prevent instantiation
    private Constants()
    {
    }
}
