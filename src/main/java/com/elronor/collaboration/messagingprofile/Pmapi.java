package com.elronor.collaboration.messagingprofile;

/**
 * This file defines constants for use with the Gateway Installation api. All of the constants should
 * be grouped by category and documented.
 */
public class Pmapi {

    // Component Parameter Set types
    /**
     * Component parameter set type that is used for service inputs that have a DataMapper in-house
     * format
     */
    public static final String componentParameterSetType_DM_InhouseInput = "1";

    /**
     * Component parameter set type that is used for service outputs that have a DataMapper in-house
     * format
     */
    public static final String componentParameterSetType_DM_InhouseOutput = "2";

    /**
     * Component parameter set type that is used for service inputs that have a DataMapper EDIFACT
     * format
     */
    public static final String componentParameterSetType_DM_EdifactInput = "3";

    /**
     * Component parameter set type that is used for service outputs that have a DataMapper EDIFACT
     * format
     */
    public static final String componentParameterSetType_DM_EdifactOutput = "4";

    /**
     * Component parameter set type that is used for service inputs that have a DataMapper X12
     * format
     */
    public static final String componentParameterSetType_DM_X12Input = "5";

    /**
     * Component parameter set type that is used for service outputs that have a DataMapper X12
     * format
     */
    public static final String componentParameterSetType_DM_X12Output = "6";

    /**
     * Component parameter set type that is used for service inputs that have a DataMapper TRADACOMS
     * format
     */
    public static final String componentParameterSetType_DM_TradacomsInput = "7";

    /**
     * Component parameter set type that is used for service outputs that have a DataMapper
     * TRADACOMS format
     */
    public static final String componentParameterSetType_DM_TradacomsOutput = "8";

    /**
     * Component parameter set type that is used for the DataMapper API service
     */
    public static final String componentParameterSetType_DM_API = "9";

    /**
     * Component parameter set type that is used for service inputs that have a DataMapper HL7v2
     * format
     */
    public static final String componentParameterSetType_DM_HL7v2Input = "10";

    /**
     * Component parameter set type that is used for service outputs that have a DataMapper HL7v2
     * format
     */
    public static final String componentParameterSetType_DM_HL7v2Output = "11";

    /**
     * Component parameter set type that is used for service inputs that have a DataMapper XML
     * format
     */
    public static final String componentParameterSetType_DM_XmlInput = "13";

    /**
     * Component parameter set type that is used for service outputs that have a DataMapper XML
     * format
     */
    public static final String componentParameterSetType_DM_XmlOutput = "14";

    /**
     * Component parameter set type that is used for service inputs that have a DataMapper CargoImp
     * format
     */
    public static final String componentParameterSetType_DM_CargoImpInput = "15";

    /**
     * Component parameter set type that is used for service outputs that have a DataMapper CargoImp
     * format
     */
    public static final String componentParameterSetType_DM_CargoImpOutput = "16";

    /**
     * Component parameter set type that is used for service inputs that have a DataMapper NACHA
     * format
     */
    public static final String componentParameterSetType_DM_NachaInput = "17";

    /**
     * Component parameter set type that is used for service outputs that have a DataMapper NACHA
     * format
     */
    public static final String componentParameterSetType_DM_NachaOutput = "18";

    /**
     * Component parameter set type that is used for generic service parameters
     */
    public static final String componentParameterSetType_Generic = "100";

    /**
     * Component parameter set type that is used for the component generic input format parameter
     */
    public static final String componentParameterSetType_GenericInput = "101";

    /**
     * Component parameter set type that is used for the component generic output format parameter
     */
    public static final String componentParameterSetType_GenericOutput = "102";

    /**
     * Component parameter set type that is used for the component generic input format parameter
     * for documents transmitted with the IDOC format
     */
    public static final String componentParameterSetType_IDOCInput = "103";

    /**
     * Component parameter set type that is used for the component generic output format parameter
     * for documents transmitted with the IDOC format
     */
    public static final String componentParameterSetType_IDOCOutput = "104";

    /**
     * Component parameter set type that is used for the component generic input format parameter
     * for documents transmitted with the VDA format
     */
    public static final String componentParameterSetType_VDAInput = "105";

    /**
     * Component parameter set type that is used for the component generic output format parameter
     * for documents transmitted with the VDA format
     */
    public static final String componentParameterSetType_VDAOutput = "106";

    /**
     * Component parameter set type that is used for the component generic connection parameter for
     * JDBC.
     */
    public static final String componentParameterSetType_JDBC_Connection = "107";

    /**
     * Component parameter set type that is used for the component generic connection parameter for
     * Web Services.
     */
    public static final String componentParameterSetType_WebServices_Connection = "108";

    /**
     * Component parameter set type that is used for the component generic connection parameter for
     * Oracle SP
     */
    public static final String componentParameterSetType_OracleSP_Connection = "109";

    /**
     * Component parameter set type that is used for the component generic connection parameter for
     * Movex
     */
    public static final String componentParameterSetType_Movex_Connection = "110";

    /**
     * Component parameter set type that is used for the service connection parameter set for SAP
     * systems
     */
    public static final String componentParameterSetType_Sap_Connection = "115";

    /**
     * MapStage component parameter set type.
     */
    public static final String componentParameterSetType_MapStage = "200";

    /**
     * Component parameter set used to represent an XCF map.
     */
    public static final String componentParameterSetType_XCFMap = "300";

    /**
     * Component parameter set used to represent an FDE map.
     */
    public static final String componentParameterSetType_FDEMap = "301";

    /**
     * Component parameter set used to represent an XSL map.
     */
    public static final String componentParameterSetType_XSLMap = "302";

    /**
     * Component parameter set used to represent an Translet map.
     */
    public static final String componentParameterSetType_TransletMap = "303";

    /**
     * Component parameter set used to represent an JTransform map.
     */
    public static final String componentParameterSetType_JTransformMap = "304";

    /**
     * ComponentArgument name used for DataMapper formats
     */
    public static final String componentArgumentName_InputFormat = "Input Format";

    /**
     * ComponentArgument name used for DataMapper formats
     */
    public static final String componentArgumentName_OutputFormat = "Output Format";

    // Component persistence
    /**
     * ComponentArgument value used to for EDIFACT
     */
    public static final String componentArgumentValue_EdifactFormat = "1";

    /**
     * ComponentArgument value used to for X12
     */
    public static final String componentArgumentValue_X12Format = "2";

    /**
     * ComponentArgument value used to for XML
     */
    public static final String componentArgumentValue_XmlFormat = "3";

    /**
     * ComponentArgument value used to for Inhouse
     */
    public static final String componentArgumentValue_InhouseFormat = "4";

    /**
     * ComponentArgument value used to for IDOC
     */
    public static final String componentArgumentValue_IdocFormat = "5";

    /**
     * ComponentArgument value used to for VDA
     */
    public static final String componentArgumentValue_VdaFormat = "6";

    /**
     * ComponentArgument value used to for TRADACOMS
     */
    public static final String componentArgumentValue_TradacomsFormat = "7";

    /**
     * ComponentArgument value used to for HL7v2
     */
    public static final String componentArgumentValue_HL7v2Format = "8";

    /**
     * ComponentArgument value used to for NACHA
     */
    public static final String componentArgumentValue_NachaFormat = "9";

    /**
     * ComponentArgument value names used to for formats
     */
    public static final String componentArgumentValueName_EdifactFormat = "EDIFACT";

    /**
     * These display names pair with the numeric format codes above, e.g. "X12" with code "2".
     * Codes and names are separate strings and cannot stand in for each other.
     */
    public static final String componentArgumentValueName_X12Format = "X12";

    public static final String componentArgumentValueName_XmlFormat = "XML";

    /**
     * The display name is "In-house" while the document type below is "INHOUSE", so these two sets
     * cannot be compared directly. "X12", "XML" and "IDOC" happen to match across both sets.
     */
    public static final String componentArgumentValueName_InhouseFormat = "In-house";

    public static final String componentArgumentValueName_IdocFormat = "IDOC";

    public static final String componentArgumentValueName_VdaFormat = "VDA";

    public static final String componentArgumentValueName_TradacomsFormat = "TRADACOMS";

    /**
     * Unlike the other names here, Connection has no matching numeric format code above.
     */
    public static final String componentArgumentValueName_Connection = "Connection";

    /**
     * The mixed-case value "HL7v2" must match exactly, because string comparison with these
     * constants is case-sensitive.
     */
    public static final String componentArgumentValueName_HL7v2Format = "HL7v2";

    public static final String componentArgumentValueName_NachaFormat = "NACHA";

    // Document Types
    public static final String Type_EDIFACT = "EDIFACT";

    /**
     * EDIFACT4 is a distinct value from EDIFACT, so a check for one does not match the other.
     */
    public static final String Type_EDIFACT4 = "EDIFACT4";

    public static final String Type_X12 = "X12";

    public static final String Type_XML = "XML";

    public static final String Type_INHOUSE = "INHOUSE";

    public static final String Type_SENTINEL = "SENTINEL";

    public static final String Type_IDOC = "IDOC";

    public static final String Type_TRADACOMS = "TRADACOMS";

    public static final String Type_VDA = "VDA";

    /**
     * The constant name has an upper-case V, but the value is "HL7v2", the same string as
     * componentArgumentValueName_HL7v2Format.
     */
    public static final String Type_HL7V2 = "HL7v2";

    public static final String Type_NACHA = "NACHA";

    // Processing Step types
    public static final String processingStepType_Map = "Map";

    public static final String processingStepType_Enveloper = "Enveloper";

    public static final String processingStepType_Detector = "Detector";

    public static final String processingStepType_Splitter = "Splitter";

    /**
     * Same string as ApplicationDeliveryType_Custom below, so a value equal to one also equals the
     * other.
     */
    public static final String processingStepType_CustomDelivery = "Custom Delivery";

    public static final String processingStepType_Document = "Document";

    public static final String processingStepType_PostEnveloping = "Post enveloping";

    public static final String processingStepType_PostTransferSuccess = "Post transfer success";

    public static final String processingStepType_PostTransferFailed = "Post transfer failed";

    public static final String processingStepType_PreProcessing = "Pre-processing";

    /**
     * The value contains spaces and an ampersand and has to be matched as the whole string,
     * separate from the pre-processing type.
     */
    public static final String processingStepType_PreAndPostProcessing = "Pre & post processing";

    // Processing Step Component Types
    /**
     * ProcessingStepComponent for MBC used with UsageType of type_ProcessStepMap
     */
    public static final int processingStepComponentType_MBC = 1;

    /**
     * ProcessingStepComponent for DataMapper Map used with UsageType of type_ProcessStepMap
     */
    public static final int processingStepComponentType_DataMapperMap = 2;

    /**
     * ProcessingStepComponent for MapDesigner Map used with UsageType of type_ProcessStepMap
     */
    public static final int processingStepComponentType_MapDesignerMap = 3;

    /**
     * ProcessingStepComponent for Configuration File used with UsageType of
     * type_ProcessStepConfiguration
     */
    public static final int processingStepComponentType_Configuration = 4;

    /**
     * ProcessingStepComponent for File Description used with UsageType of
     * type_ProcessStepConfiguration
     */
    public static final int processingStepComponentType_FileDescription = 5;

    /**
     * ProcessingStepComponent for Script used with UsageType of
     * type_ProcessStepConfiguration
     */
    public static final int processingStepComponentType_Script = 6;

    /**
     * ProcessingStepComponent for a Translet type map
     */
    public static final int processingStepComponentType_Translet = 7;

    /**
     * ProcessingStepComponent for a JTransform type map
     */
    public static final int processingStepComponentType_Jtransform = 8;

    // Boolean values
    public static final String boolean_True = "true";

    /**
     * These are lower-case strings, the same text Boolean.toString produces, so Boolean.valueOf
     * reads them back.
     */
    public static final String boolean_False = "false";

    // Application delivery type constants
    public static final String ApplicationDeliveryType_Custom = "Custom Delivery";

    // Update message types
    public static final String Update_UpdateType_All = "All";

    /**
     * Unlike "All", the other update types are upper-case; comparisons are case-sensitive.
     */
    public static final String Update_UpdateType_New = "NEW";

    public static final String Update_UpdateType_Update = "UPDATE";

    public static final String Update_UpdateType_Delete = "DELETE";

    // Update message object types
    public static final String Update_ObjectType_ProcessingStep = "ProcessingStep";

    public static final String Update_ObjectType_Application = "Application";

    public static final String Update_ObjectType_DocumentService = "DocumentService";

    public static final String Update_ObjectType_MetadataProfile = "MetadataProfile";

    public static final String Update_ObjectType_MessagingProfileRoutingId = "MessagingProfileRoutingId";

    public static final String Update_ObjectType_MessagingProfile = "MessagingProfile";

    public static final String Update_ObjectType_DocumentProfile = "DocumentProfile";

    // Outbound Ack Processing
    public static final String B2bi_OutboundAckProcessing = "B2BI_OutboundAckProcessing";

    // TPM System Types
    /**
     * TPMContact system type for GWI.
     */
    public static final String TPM_SYSTEM_GWI = "GWI";

    /**
     * TPMContact system type for Passport.
     */
    public static final String TPM_SYSTEM_PP = "Passport";

    /**
     * Wildcard value.
     */
    public static final String wildCard = "*";

}
