/*
 * Holds only string constants that name the keys chores use to look up provisioning settings,
 * grouped under the comment headings below. The class is abstract and has no instance members, so
 * it serves purely as a namespace. Chores in this package pass these constants to
 * getValueFromParametersOrContext, so the parameters or context must hold each constant's text,
 * not its Java name. Changing a string's text changes which entry is read, while renaming a
 * constant affects only Java callers. The groups cover the license, local party, partners,
 * certificates, SMTP, consumption, exchange points and test documents.
 */
package com.elronor.provisioning.runtime.chores;

public abstract class TradingEngineContextDictionary {
    public static final String LICENSE_FILE = "XML_License_File";
    public static final String LICENSE_FILE_LOCATION = "XML_License_File_Location";

    // LocalParty
    public static final String LOCALPARTY_NAME = "LocalParty_Name";
    public static final String LOCALPARTY_CONTACT_NAME = "LocalParty_Contact_Name";
    public static final String LOCALPARTY_PHONE_NUMBER = "LocalParty_Phone_Number";
    public static final String LOCALPARTY_EMAIL_ADDRESS = "LocalParty_Email_Address";
    public static final String LOCALPARTY_ROUTING_ID = "LocalParty_Routing_ID";
    /**
     * The profile chore reads this entry as Base64 text and decodes it before writing, so the
     * stored value must be in that form.
     */
    public static final String LOCALPARTY_PROFILE = "LocalParty_Profile";
    public static final String COMMUNITY_EXPORT_DIR = "Community_Export_Dir";

    // Partner
    public static final String PARTNER_PROFILE = "Partner_Profile";
    public static final String PARTNER_PROFILE_IMPORT_TIMEOUT = "Partner_Profile_Import_Timeout";
    /**
     * Directory where the info chore creates <name>.info; a blank or missing value makes that
     * chore fail before it touches disk.
     */
    public static final String PARTNER_INFO_FILE_PATH = "Partner_Info_File_Path";
    /**
     * Directory for the decoded <name>.xml profile; it is separate from the info file directory
     * above, so the two outputs can land in different places.
     */
    public static final String PARTNER_PROFILE_FILE_PATH = "Partner_Profile_File_Path";
    public static final String PROFILE_FILE_LOCATION = "Profile_File_Location";

    // Certificate
    public static final String CERTIFICATE_NAME = "Certificate_Name";
    public static final String CERTIFICATE_KEYLENGTH = "Certificate_KeyLength";
    public static final String CERTIFICATE_VALID_TIME = "Certificate_Valid_Time";
    public static final String CERTIFICATE_VALID_PERIOD = "Certificate_Valid_Period";

    // GlobalSmtpServer
    public static final String GLOBALSMTPSERVER_HOST = "GlobalSmtpServer_Host";
    public static final String GLOBALSMTPSERVER_PORT = "GlobalSmtpServer_Port";
    public static final String GLOBALSMTPSERVER_USER = "GlobalSmtpServer_User";
    /**
     * This constant is only the key name; the password itself is whatever the parameters or
     * context store under it.
     */
    public static final String GLOBALSMTPSERVER_PASSWORD = "GlobalSmtpServer_Password";

    // Consumption
    public static final String CONSUMPTION_PROPS_SENDERPARTYID = "Consumption_Props_SenderPartyId";
    public static final String CONSUMPTION_PROPS_RECEIVERPARTYID = "Consumption_Props_ReceiverPartyId";
    public static final String CONSUMPTION_PROPS_BUSINESS_PROTOCOL_TYPE = "Consumption_Props_Business_Protocol_Type";
    public static final String CONSUMPTION_PROPS_BUSINESS_PROTOCOL_VERSION = "Consumption_Props_Business_Protocol_Version";
    public static final String CONSUMPTION_PROPS_POLLING_INTERVAL = "Consumption_Props_Polling_Interval";
    public static final String CONSUMPTION_PROPS_MAX_XFERS_PER_POLLING_INTERVAL = "Consumption_Props_MaxXfersPerPollingInterval";

    // ExchangePoint
    public static final String EXCHANGEPOINT_DO_BACKUPS = "ExchangePoint_Do_Backups";
    public static final String EXCHANGEPOINT_USE_PROTOCOL = "ExchangePoint_Use_Protocol";
    public static final String EXCHANGEPOINT_PRESERVE_ORIG_FILENAMES = "ExchangePoint_Preserve_Orig_FileNames";
    public static final String EXCHANGEPOINT_OVERWRITE_DUP_FILENAMES = "ExchangePoint_Overwrite_Dup_FileNames";
    public static final String EXCHANGEPOINT_MAX_CONCURRENT_CONNECTIONS = "ExchangePoint_Max_Concurrent_Connections";
    public static final String EXCHANGEPOINT_RETRIES = "ExchangePoint_Retries";

    // ExchangePoint Parsing
    public static final String EXCHANGEPOINT_ADDRESS_TYPE_FIXED = "Fixed";
    public static final String EXCHANGEPOINT_ADDRESS_TYPE_ALWAYS_PARSE = "Always_Parse";
    public static final String EXCHANGEPOINT_PARSE_SENDER_ADDRESS_TYPE = "ExchangePoint_Sender_Parse_Address_Type";
    public static final String EXCHANGEPOINT_PARSE_SENDER_ADDRESS_FIXED_VALUE = "ExchangePoint_Sender_Parse_Fixed_Value";
    public static final String EXCHANGEPOINT_PARSE_SENDER_PARSE_EDI = "ExchangePoint_Sender_Parse_Edi";
    public static final String EXCHANGEPOINT_PARSE_SENDER_PARSE_XML = "ExchangePoint_Sender_Parse_XML";
    /**
     * The sender has five numbered XPath slots and the receiver group below uses the same layout,
     * so adding a sixth slot means adding it to both groups.
     */
    public static final String EXCHANGEPOINT_PARSE_SENDER_PARSE_XML_XPATH1 = "ExchangePoint_Sender_Parse_XML_XPath_1";
    public static final String EXCHANGEPOINT_PARSE_SENDER_PARSE_XML_XPATH2 = "ExchangePoint_Sender_Parse_XML_XPath_2";
    public static final String EXCHANGEPOINT_PARSE_SENDER_PARSE_XML_XPATH3 = "ExchangePoint_Sender_Parse_XML_XPath_3";
    public static final String EXCHANGEPOINT_PARSE_SENDER_PARSE_XML_XPATH4 = "ExchangePoint_Sender_Parse_XML_XPath_4";
    public static final String EXCHANGEPOINT_PARSE_SENDER_PARSE_XML_XPATH5 = "ExchangePoint_Sender_Parse_XML_XPath_5";
    /**
     * Each receiver key mirrors a sender key; the texts differ only in Receiver versus Sender.
     */
    public static final String EXCHANGEPOINT_PARSE_RECEIVER_ADDRESS_TYPE
            = "ExchangePoint_Receiver_Parse_Address_Type";
    public static final String EXCHANGEPOINT_PARSE_RECEIVER_ADDRESS_FIXED_VALUE
            = "ExchangePoint_Receiver_Parse_Fixed_Value";
    public static final String EXCHANGEPOINT_PARSE_RECEIVER_PARSE_EDI
            = "ExchangePoint_Receiver_Parse_Edi";
    public static final String EXCHANGEPOINT_PARSE_RECEIVER_PARSE_XML
            = "ExchangePoint_Receiver_Parse_XML";
    public static final String EXCHANGEPOINT_PARSE_RECEIVER_PARSE_XML_XPATH1
            = "ExchangePoint_Receiver_Parse_XML_XPath_1";
    public static final String EXCHANGEPOINT_PARSE_RECEIVER_PARSE_XML_XPATH2
            = "ExchangePoint_Receiver_Parse_XML_XPath_2";
    public static final String EXCHANGEPOINT_PARSE_RECEIVER_PARSE_XML_XPATH3
            = "ExchangePoint_Receiver_Parse_XML_XPath_3";
    public static final String EXCHANGEPOINT_PARSE_RECEIVER_PARSE_XML_XPATH4
            = "ExchangePoint_Receiver_Parse_XML_XPath_4";
    public static final String EXCHANGEPOINT_PARSE_RECEIVER_PARSE_XML_XPATH5
            = "ExchangePoint_Receiver_Parse_XML_XPath_5";

    // FileSystem Exchange Point
    public static final String FILE_SYSTEM_EXCHANGEPOINT_PATH = "File_System_ExchangePoint_Path";
    public static final String FILE_SYSTEM_EXCHANGEPOINT_OVERWRITE_IF_DUPLICATE
            = "File_System_ExchangePoint_Overwrite_If_Dup";
    /**
     * The key text reads Preserver_FileName, so anything that matches on the raw string must use
     * it exactly as written here.
     */
    public static final String FILE_SYSTEM_EXCHANGEPOINT_PRESERVE_FILENAME
            = "File_System_ExchangePoint_Preserver_FileName";

    // Http Server Exchange Point
    public static final String HTTP_SERVER_EXCHANGEPOINT_PATH = "Http_Server_ExchangePoint_Path";
    
    public static final String STAGED_HTTP_EXCHANGEPOINT_URL = "Staged_Http_ExchangePoint_Url";

    // Test Document
    public static final String TESTDOCUMENT_TYPE = "TestDocument_Type";
    public static final String TESTDOCUMENT_CONTROL_ID = "TestDocument_Control_ID";
    public static final String TESTDOCUMENT_SIZE_IN_KBYTES = "TestDocument_Size_In_Kbytes";
}
