package com.elronor.tradingengine.upgrade;

import com.elronor.clustercontroller.license.LicenseManager;
import com.elronor.persistence.upgrade.UpgradeException;
import com.elronor.persistence.upgrade.UpgradeItemsInterface;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Holds the class names of the upgrade items
 * which have to be run during a persistence upgrade.
 */

public class UpgradeItems implements UpgradeItemsInterface {
	/**
	 * Held as a string rather than a class reference, so this class compiles and loads without the
	 * ePedigree classes present. The name is resolved only through loadItemsClass, and only after
	 * the license check passes.
	 */
	public static final String EPEDIGREE_UPGRADE_ITEMS_CLASS="com.elronor.epedigree.upgrade.UpgradeItems";
	
	// Bean names of classes being upgraded - these are executed before DM hibernate changes
	private final String[] PRE_UPGRADE_ITEMS = {
		"com.elronor.tradingengine.upgrade.preupgrade.DropExchangePointUsers",
		"com.elronor.tradingengine.upgrade.preupgrade.DropPassportCpaServerConfig",
		"com.elronor.tradingengine.upgrade.preupgrade.DropPollResultActivity",
		"com.elronor.collaboration.upgrade.preupgrade.DropObsoleteCollaborationColumns",
		"com.elronor.webservices.upgrade.preupgrade.DropWebServicesTables",	   
		"com.elronor.collaboration.upgrade.preupgrade.DropFtpServerTables",
		"com.elronor.collaboration.upgrade.preupgrade.UpgradeRemotePartiesProcessingStepsAndXibExtensions",
		"com.elronor.collaboration.upgrade.preupgrade.UpgradeMessagingProfilesAndProcessingSteps", // Needs to run before DM overwrites messagingprofiles table
		"com.elronor.collaboration.upgrade.preupgrade.DropOldApplicationDeliveryTablesAndFields",
		"com.elronor.collaboration.upgrade.preupgrade.UpgradeVDAMessagingProfilesDropRecordType", 
		"com.elronor.collaboration.upgrade.preupgrade.UpgradeVDAMessagingProfilesDropVersion", 
		// Burns the old certexchange nodes
		"com.dalrolia.collaboration.certexchange.upgrade.preupgrade.BurnOldCertExchangeData", 
		"com.dalrolia.b2bi.upgrade.preupgrade.InstallB2BiComponentSchema",
		"com.elronor.webservices.upgrade.preupgrade.DropSvcBindingIndexes", // Need to remove this index so data manager does not complain about it when it does its upgrade.
		"com.elronor.tradingengine.upgrade.preupgrade.DropPPIPendingIntegrationItems",
		"com.elronor.collaboration.upgrade.componentupgrade.UpgradeExchangePointFriendlyNames", // This only installs a schema update that changes the exchange point name, and needs to run in pre-production.
		"com.elronor.collaboration.upgrade.preupgrade.UpgradeFTPOverwriteToFilePreserveMode", // This renames the table column "overwite" to "preservePipedMode" before data manager runs.
		"com.elronor.collaboration.upgrade.preupgrade.UpgradeFileSystemOverwriteToFilePreserveMode", // This renames the table column "overwite" to "preservePipedMode" before data manager runs.
		"com.dalrolia.b2bi.upgrade.preupgrade.PreUpgradeDropB2BxServerTables", // drop B2BX Server tables if they exist
        "com.elronor.collaboration.upgrade.preupgrade.TruncateMessagingProfileRoutingIds", // data manager will throw a fit about the partyselection table holding onto routing ids that are too long, so truncate them
        "com.elronor.collaboration.upgrade.postupgrade.MakeDeliveryMethodNullable", // make the delivery method column nullable so we don't have to update all the inbound messaging profiles
        "com.elronor.collaboration.upgrade.componentupgrade.RemoveLastModifier", // the last modifier column needs to get set to null before the upgrade to avoid violating foreign keys.
        "com.elronor.tradingengine.upgrade.preupgrade.DropSequenceIdsIndex", // If this index exists it breaks the order the indexes get put back in the table after they are dropped to change the sequence actual column data type
        "com.elronor.tradingengine.upgrade.preupgrade.ResizeConnNodeNameColumn" // Increasing the size of a column that is part of a unique constraint takes a while to resize in DB2.
	};
	
	// Bean names of classes being upgraded - these are executed after DM hibernate changes
	private final String[] POST_UPGRADE_ITEMS = {
		"com.elronor.collaboration.upgrade.postupgrade.ExchangePointSecurityTable",
		"com.elronor.tradingengine.upgrade.postupgrade.DropExchangePointUsersColumn",
		"com.elronor.collaboration.upgrade.postupgrade.AssignProductionFilenameActionUpgrade",
		"com.elronor.collaboration.upgrade.postupgrade.CopyRemotePartiesToRemotePartiesTable", // This relies on remoteparties being updated and so must go after AssignProductionFilename
		"com.elronor.collaboration.upgrade.postupgrade.UpdateIntegrationDeliveryCriteria", 
		"com.elronor.collaboration.upgrade.postupgrade.UpdateIntegrationDeliveryCriteriaMetadata", 
		"com.elronor.collaboration.upgrade.postupgrade.UpgradeSelectionCriteria",
		"com.elronor.collaboration.upgrade.postupgrade.UpgradeActions",
		"com.elronor.collaboration.upgrade.postupgrade.SetToLowercasePartyNamesAndRoutingIds", // We need to do this AFTER UpdateIntegrationDeliveryCriteria,UpgradeSelectionCriteria, and UpgradeActions, because those modify party info.
		"com.elronor.tradingengine.upgrade.postupgrade.UpdateProductionInfoTable",
		"com.elronor.tradingengine.upgrade.postupgrade.UpgradeBusinessProtocolsEntriesForOftp",
		"com.elronor.collaboration.upgrade.postupgrade.ResetBinaryCollaborationHashCode",
		"com.elronor.collaboration.upgrade.postupgrade.RenameApplicationExtensionsTable",
		"com.elronor.collaboration.upgrade.postupgrade.MakeOftpEPHostPortNullable",
		"com.elronor.collaboration.upgrade.postupgrade.UpgradeDocumentProfilesWithClassColumn", // This requires ClassDesc and AttributeTemplate fields to be created, so must be run after DM.
		"com.elronor.collaboration.upgrade.postupgrade.UpgradeOwningPartyForExchangePointTable", // must be run after UpdateIntegrationDeliveryCriteria, UpgradeSelectionCriteria, and UpgradeActions, because those upgrades create new friendly exchange points that need to have their owning party set.
		"com.elronor.collaboration.upgrade.postupgrade.UpgradeApplicationParameterValueColumnToLargerSize",
		"com.elronor.collaboration.upgrade.postupgrade.DropX435UserAgentSecretKeyFile", // the table, not the column, is getting dropped
		"com.elronor.collaboration.upgrade.postupgrade.UpgradeSelectionCriteriaOperationColumn", // Data manager had a different name for the operation column
		"com.elronor.collaboration.upgrade.postupgrade.DropX435ExchangePointPublicKey", // data manager moved the x435 exchange point public key out to its own table
        "com.elronor.collaboration.upgrade.postupgrade.UpgradeSplitFileTransformationAction", // Splits an array of filenames into the necessary fileinputnames, and filenameprefix and filenamesuffix for production record, needs to be run after the UpgradeActions processor
        "com.elronor.collaboration.upgrade.postupgrade.HttpsServerSettingsUpgrade",
        "com.elronor.collaboration.upgrade.postupgrade.HttpsExchangePointsUpgrade", // Consolidates the HTTPS, FTPS, PESIT-TLS and OFTP-TLS extension data into one extension table.
        "com.elronor.collaboration.upgrade.postupgrade.AddMessagingExtensions",
        "com.elronor.collaboration.upgrade.postupgrade.FtpsExchangePointsUpgrade", // This needs to go after the HttpsExchangePointsUpgrade, since this checks the extensions that upgrade reads
        "com.elronor.collaboration.upgrade.postupgrade.PesitTLSExchangePointsUpgrade", // This needs to go after the FtpsExchangePointsUpgrade, since this checks the extensions that upgrade reads
        "com.elronor.collaboration.upgrade.postupgrade.PesitTLSServerSettingsUpgrade",
        "com.elronor.tradingengine.upgrade.postupgrade.UpgradeBusinessProtocolsVersionForOftp",
        "com.elronor.collaboration.upgrade.postupgrade.UpgradeOwningPartyWithPrivateExchangePointForExchangePointTable", // Sets the owning party on exchange points that have only one exchange partner.
        "com.elronor.tradingengine.upgrade.postupgrade.UpgradeEncodedClientPrivateKeyColumn", // Moves the contents of the encodedclientprivatekey column into the new encodedclientprivatekeys text blob column (added in DM), then removes the old column.
        "com.elronor.collaboration.upgrade.postupgrade.UpgradeDocumentProfilesToUseDocumentServices",
        "com.elronor.collaboration.upgrade.postupgrade.UpgradeJmsExchangePointsJmsQueueColumn",
        "com.elronor.collaboration.upgrade.postupgrade.UpgradeAsynchJmsExchangePointsJmsQueueColumn", // Needs to run after UpgradeJmsExchangePointsJmsQueueColumn, otherwise that upgrade would overwrite what this one entered
        "com.elronor.collaboration.upgrade.postupgrade.UpgradeWebTraderDocumentsTableWithIntegrationIdField",
        "com.elronor.collaboration.upgrade.postupgrade.SetToLowerNameForB2BiObjects", // The Integration Map Name Field is part of a unique constraint, so this needs to run after the updaters that update the mapname.
        "com.elronor.collaboration.upgrade.postupgrade.AddB2BiEdifactVersionGroup", // This creates the B2Bi EDIFACT version 3 grouping, which must happen after there is data for the first two versions, which can be after DM/hibernate.
        "com.elronor.collaboration.upgrade.postupgrade.OftpTLSServerSettingsUpgrade",
        "com.elronor.collaboration.upgrade.postupgrade.OftpTLSExchangePointsUpgrade",
        "com.elronor.collaboration.upgrade.postupgrade.UpgradeCsosWorkWithMessageOIDField", // this updater needs fields which are present after DM, so we need to run it after data manager
        "com.elronor.collaboration.upgrade.postupgrade.UpgradeInlineProcessorParamSize", // This upgrade item shrinks the size of ExchangePointInlineProcessor.param from 1000 to 255, which Data Manager was unable to do.
        "com.elronor.collaboration.upgrade.postupgrade.PartyContactNotesUpgrade", // This upgrader needs to run after data manager adds the postal code, locality, and region columns to Party Contacts
        "com.elronor.tradingengine.upgrade.postupgrade.UpdatePeSITExchangePointsDataEncodingFromFileType",  // only needed in .newall installs; conditional so that it is harmless in upgrades
        "com.elronor.collaboration.upgrade.postupgrade.UpgradeWebTraderGroups",
        "com.elronor.collaboration.upgrade.postupgrade.UpgradePropertyTemplate",
        "com.elronor.collaboration.upgrade.postupgrade.UpgradeWebtraderDocumentPayloadSizeColumnToNumeric", // Needs to run after DM because the payloadsize column in the webtraderdocument table needs to be bigger
        "com.elronor.collaboration.upgrade.postupgrade.UpgradeParameterSetsClassColumn",
        "com.elronor.collaboration.upgrade.postupgrade.UpgradeSystemPropertiesRemovePeSITPI4142",
        "com.elronor.collaboration.upgrade.postupgrade.MakeContactFieldsNullable",
        "com.elronor.collaboration.upgrade.postupgrade.PopExchangePointUpgrade", // Makes the connectionTimeout property in POP remote party collaboration tree nodes match the retry max interval for users who are using TLS
        "com.elronor.collaboration.upgrade.postupgrade.EbicsOrderNumberRefactorOrderKey",
        "com.elronor.collaboration.upgrade.postupgrade.AddWebTraderGroupNone", // web trader features needs to exist before this can happen, so could not do this in pre-data-manager
        "com.elronor.collaboration.upgrade.postupgrade.UpgradePartyAttributesToUseAttributeTemplates",
        "com.dalrolia.b2bi.upgrade.postupgrade.UpgradeB2BiMapContainersAddDeployedTimestampForCacheContainers", // this is adding a new column that needs to be set to a time, it can't be done in a hibernate
        "com.dalrolia.b2bi.upgrade.postupgrade.UpgradeProcessingStepArguments", // Transforms data from the VARMAP db table into the Vars.lst formatted property file.
        "com.dalrolia.b2bi.upgrade.postupgrade.DropProcessingStepEnumArguments",
        "com.elronor.tradingengine.upgrade.postupgrade.UpgradeExchangePointSequencingTimeout",
        "com.dalrolia.b2bi.upgrade.postupgrade.ApplyDeploymentServerSecurity",
        "com.dalrolia.b2bi.upgrade.postupgrade.BuildProperEdifactV3RoutingId", // needs to be run after creating the edifact v3 business protocol entry in the component file and data from the entries in older versions get transferred to it in data manager
        "com.elronor.collaboration.upgrade.postupgrade.UpgradeExchangePointExceptions", // needs to go after DM so that the ExchangePointExceptions table exists
        "com.elronor.webservices.upgrade.postupgrade.MoveWsdlFiles",
        "com.elronor.collaboration.upgrade.postupgrade.SftpEncodedHostPublicKeySize", // needs to be run after data manager makes the new encodedhostpublickeysize column
        "com.elronor.collaboration.upgrade.postupgrade.RemoveCorruptedDefaultMATNone",
        "com.elronor.collaboration.upgrade.postupgrade.UpdateCollaborationSHAAlgorithmNames",
        "com.elronor.webservices.upgrade.postupgrade.UpdateWebservicesSHAAlgorithmNames",
        "com.elronor.rosettanet.upgrade.postupgrade.UpdateRosettaNetSHAAlgorithmNames",
        "com.dalrolia.b2bi.upgrade.postupgrade.PopulateParameterSetSequenceColumn",
        "com.elronor.webservices.upgrade.postupgrade.UpdateWebservicesGroupAttachment",
        "com.elronor.collaboration.upgrade.postupgrade.UpgradeConsumedSecurityNode",
        "com.elronor.collaboration.upgrade.postupgrade.UpgradeB2BiClientSettingsDropPortColumn",
        "com.dalrolia.b2bi.upgrade.postupgrade.RenameIntegrationEmailAppPickups", // Renames the file extension of integration email app pickups so as not to conflict with the automaton extensions of UNCLASSIFIED files
        "com.elronor.collaboration.upgrade.postupgrade.UpgradeRoutingIdTypeColumnSize",
        "com.elronor.collaboration.upgrade.postupgrade.UpgradeSequenceGeneratorsColumnSize",
        "com.elronor.collaboration.upgrade.postupgrade.UpgradeFtpProcessingModeColumn",
        "com.elronor.collaboration.upgrade.postupgrade.UpgradeActionFileFormatTransformationColumns",
		"com.elronor.collaboration.upgrade.postupgrade.UpgradeEmailAS1MessageSecurity",
		"com.elronor.collaboration.upgrade.postupgrade.UpgradePrivateExchangePoints"
	};
		
	// Bean names of classes being upgraded that are part of the core component, but deal with data that is managed by the component itself
	private final String[] COMPONENT_UPGRADE_ITEMS = {
		"com.elronor.tradingengine.upgrade.componentupgrade.DeleteSynchronousExchangePoints",
		"com.elronor.collaboration.upgrade.componentupgrade.UpgradeToNewReadyDir",
		"com.elronor.collaboration.upgrade.componentupgrade.UpgradeToNewWorkingDir",
		"com.elronor.collaboration.upgrade.componentupgrade.UpgradeExchangePointProcessorLists",
		"com.elronor.collaboration.upgrade.componentupgrade.UpgradePackagedMessageStateCompressionType",
		"com.elronor.collaboration.upgrade.componentupgrade.UpgradePasswords", // UpgradePasswords and the other two rules upgraders need to run before the other upgraders in the component item list
		"com.elronor.collaboration.rules.upgrade.componentupgrade.CleanCollaborationTree", 
		"com.elronor.collaboration.rules.upgrade.componentupgrade.CollaborationUpgrade",
		"com.elronor.tradingengine.upgrade.componentupgrade.UpgradeMessagePurge",
		"com.elronor.collaboration.upgrade.componentupgrade.UpgradePartiesForCertificateBag",
		"com.elronor.collaboration.upgrade.componentupgrade.UpgradeConsumptionAndProductionURLs",
		"com.elronor.tradingengine.upgrade.componentupgrade.ChangeColumnsAddingFailureReason",
		"com.elronor.tradingengine.upgrade.componentupgrade.ChangeColumnsAddingCoreID",
		"com.elronor.tradingengine.upgrade.componentupgrade.ChangeColumnsAddingMessageSize",
		"com.elronor.webservices.upgrade.componentupgrade.CollaborationRolesUpgrader",
		"com.elronor.webservices.upgrade.componentupgrade.RemoveBusinessProtocolExtensions",
		"com.elronor.webservices.upgrade.componentupgrade.UpgradeWebservices",
		"com.elronor.webservices.upgrade.componentupgrade.Axis2Upgrader",
		"com.elronor.collaboration.upgrade.componentupgrade.UpgradeWebTraderExchangePointUrls",
		"com.elronor.collaboration.upgrade.componentupgrade.UpgradeSftpExchangePointsAuthType", 
		"com.elronor.collaboration.upgrade.componentupgrade.UpgradeWebTraderPartyContactInfo", // Makes web trader users web trader party contacts
		"com.elronor.collaboration.rules.upgrade.componentupgrade.UpgradeSenderPartyIdComparisonsInCollaborationTreeCriteria",
		"com.elronor.collaboration.upgrade.componentupgrade.UpgradeMessagingProfilesWithExternalAttribute",
		"com.elronor.collaboration.upgrade.componentupgrade.UpgradeSshKeys", // This upgrader needs to run after UpgradeSftpExchangePointsAuthType for password authentication users
		"com.elronor.collaboration.upgrade.componentupgrade.UpgradeExchangePointsForMaxMessagesPerConnection",
		"com.elronor.collaboration.upgrade.componentupgrade.MoveMessagingProfileRoutingIdsIntoSeparateTables",
        "com.elronor.collaboration.upgrade.componentupgrade.UpgradeRestrictedAvailableCipherSuites",
		"com.elronor.collaboration.upgrade.componentupgrade.UpgradeTransportUsersPasswordPolicy",
		"com.elronor.collaboration.upgrade.componentupgrade.UpgradeSshKeyProperties", // This item depends on having the sftp exchange partner password authentication upgraded already as it depends on the new namings for the ssh key property keys that are only used in the sftp ep screen.
		"com.elronor.collaboration.upgrade.componentupgrade.UpgradeSshKeyLength",
		"com.elronor.tradingengine.upgrade.componentupgrade.PopulateOftpSSIDCodes",
		"com.elronor.collaboration.upgrade.componentupgrade.UpgradeIdocAndTradacomsIdentificationCol",
		"com.elronor.collaboration.upgrade.componentupgrade.RemoveOrphanRoutingIdsCausedByBuildingBlocksRemoval", // It was possible to cause there to be orphan routing ids and their corresponding sequence ids if building blocks that had messaging profiles were removed.
		"com.elronor.tradingengine.upgrade.componentupgrade.UpdateDefaultSSIDCodes", // This updater should be run after the OFTP ones, and can be a componentupgrade item
		"com.elronor.collaboration.upgrade.componentupgrade.UpgradePesitIntegrationDeliveryExchangePoints",
        "com.dalrolia.b2bi.upgrade.componentupgrade.UpgradeTeNodeToIntegratorMapping", // This deletes the TeNodeMaps table, so it needs to run after the other exchange point upgrades that might need it.
        "com.elronor.collaboration.upgrade.componentupgrade.UpgradeB2BiProcessingSteps", // This is for processing steps that only get installed with a different name
        "com.dalrolia.b2bi.upgrade.componentupgrade.RemoveIntegratorApplicationPickup",
        "com.elronor.tradingengine.upgrade.componentupgrade.SetOftpCredCounterAndExchBuffer", // This updater should be run after the OFTP ones driven from the business protocol component xml file (OftpProtocolUpgrader)
        "com.elronor.collaboration.upgrade.componentupgrade.UpgrageOFTPTLSExchangePoint",
        "com.elronor.collaboration.upgrade.componentupgrade.UpgradePartyDefaultBusinessProtocolName",
        "com.elronor.collaboration.upgrade.componentupgrade.UpgradeMetadataValue",
        "com.elronor.collaboration.upgrade.componentupgrade.AddUniqueIdentifierAndTypeToMessagingProfiles",
        "com.elronor.collaboration.upgrade.componentupgrade.UpgradeApplicationExtensionsToExchangePoints",
        "com.elronor.collaboration.upgrade.componentupgrade.UpdateX12RegistryComponentOutputVersion",
        "com.dalrolia.b2bi.upgrade.postupgrade.UpgradeDocumentServiceParameterSets", // Needs to run before UpdateRegistryComponentParameterSets
        "com.elronor.collaboration.upgrade.componentupgrade.UpdateRegistryComponentParameterSets", // Needs to be after UpgradeMetadataValue because this upgrader renames metadata values, so they need to exist, and then as after UpdateX12RegistryComponentOutputVersions because it deletes that versions parameter set
        "com.elronor.collaboration.upgrade.componentupgrade.UpgradeDefaultRoutingIdName",
        "com.elronor.collaboration.upgrade.componentupgrade.UpgradeCsosOrderIdentifier", // this needs to be after UpgradeMetadataValue, since that upgradeMetadataValue renames metadata fields
        "com.elronor.collaboration.upgrade.componentupgrade.UpgradeExchangePointMetadataTemplateConsumptionOID",
        "com.elronor.collaboration.upgrade.componentupgrade.UpgradeExchangePointFriendlyUrl",
        "com.elronor.collaboration.upgrade.componentupgrade.UpgradeIntegrationDeliveriesToGADE",
        "com.elronor.collaboration.upgrade.componentupgrade.UpgradeWebTraderExchangePoints",
        "com.elronor.collaboration.messagingprofile.CheckDocumentServiceOutputs",
        "com.elronor.collaboration.rules.upgrade.componentupgrade.FromToAddressUpgrade",
        "com.elronor.collaboration.upgrade.componentupgrade.UpdateProcessingStepsWithMapEntireInterchange",
        "com.elronor.collaboration.upgrade.postupgrade.Any2AnyMigration", //Needs to happen in the postupgrade folder so that party names get correctly converted to lower case
        "com.elronor.collaboration.upgrade.componentupgrade.UpgradePesitPartnerDelivery", // This iterates through all PESITTLS ExchangePointExtensions, so it runs independently in the component channel.
        "com.elronor.collaboration.upgrade.componentupgrade.UpgradeEncryptPluggableTransportSettings",
        "com.elronor.collaboration.upgrade.componentupgrade.MoveMultiStringValuesToClob",
        "com.elronor.collaboration.upgrade.componentupgrade.RemoveInvalidSenderReceiverActionNodesUpgrade",
        "com.elronor.collaboration.upgrade.componentupgrade.UpgradeX400RemoteMTAUpdatePartnerUserPwCredentialsOID",
        "com.elronor.collaboration.upgrade.componentupgrade.UpdateInboundX12AgreementAckSettings",
        "com.dalrolia.b2bi.upgrade.componentupgrade.UpdateAgreementsIdentificationHashCodes", // changed processing step identifications alter the set hashcode values and would cause an autoupdate without the agreement jar actually changing, unless we run this upgrader.
        "com.dalrolia.b2bi.upgrade.componentupgrade.UpdateMetadataProfileOutputs", // Metadata profile outputs are a dependency tracked in the collab tree, if we don't update them we will cause an autoupdate to happen
        "com.dalrolia.b2bi.upgrade.componentupgrade.UpdateGSOnlyMessagingId",
        "com.elronor.collaboration.upgrade.componentupgrade.UpgradeExchangePointFingerprint",
        "com.dalrolia.b2bi.upgrade.componentupgrade.UpdateMetadataProfileCriteria", // the exec criteria is a new field, so we will get no autoupdate if we don't run this, but it is needed to make the metadata profiles work
        "com.elronor.collaboration.upgrade.componentupgrade.UpgradeSshServerSettingsAllowUpload",
        "com.elronor.collaboration.upgrade.componentupgrade.UpgradeSelectedSSLAndSSHCipherSuites",
        "com.dalrolia.b2bi.upgrade.componentupgrade.UpdateDAPartnerOverride",
        "com.dalrolia.b2bi.upgrade.componentupgrade.UpgradeNoOutputComponents", // This needs to run somewhere after the services/appdeliveries processingstepinserts
        "com.dalrolia.b2bi.upgrade.componentupgrade.UpdateVdaAgreement",
        "com.dalrolia.b2bi.upgrade.componentupgrade.UpgradeComponentResourceNames",
        "com.elronor.collaboration.upgrade.componentupgrade.UpgradePluggableTransportDefinitionNames",
        "com.elronor.collaboration.upgrade.componentupgrade.UpgradeCollaborationTreeIfInvalidDeliveryCriteria",
        "com.elronor.collaboration.upgrade.componentupgrade.UpgradeB2BiClientSettingsForDynamicPortUsage",
        "com.elronor.collaboration.upgrade.componentupgrade.RemoveActionNodes", // This needs to happen after all other component upgrade item actions that actually do anything to actions have been changed.
        "com.dalrolia.b2bi.upgrade.componentupgrade.UpdateProcessingStepArguments",
        "com.dalrolia.b2bi.upgrade.componentupgrade.UpdateProcessingStepComponentPath"
	};
	
	/**
	 * Returns the core pre-upgrade items in array order, followed by the ePedigree pre-upgrade
	 * items when that feature is licensed. The comments in the arrays show that position in a list
	 * matters. The ePedigree items are always appended, so they come after every core item of this
	 * phase. With no license the result holds exactly the core array's entries. If ePedigree is
	 * licensed but its class cannot be loaded, the whole call fails with UpgradeException; it does
	 * not fall back to the core items alone.
	 */
	public String[] getPreUpgradeItems() throws UpgradeException {
		// A new list on every call means the array constant is never handed out. A caller that
		// changes the returned array cannot alter what later calls return.
		List<String> items = new ArrayList<String>();
		// addAll keeps duplicates. A class name listed both here and by the ePedigree items
		// appears twice in the result.
		items.addAll(Arrays.asList(PRE_UPGRADE_ITEMS));
		
		// The license is checked on every call, not remembered. The three getters can disagree if
		// the license changes between calls.
		if (LicenseManager.getInstance().isEpedigreeLicensed()) {
			// A new ePedigree items instance is built on every licensed call. If its getter
			// returns null rather than an empty array, Arrays.asList throws NullPointerException,
			// and that is not wrapped in UpgradeException.
			items.addAll(Arrays.asList(loadItemsClass(EPEDIGREE_UPGRADE_ITEMS_CLASS).getPreUpgradeItems()));
		}
		
		// A presized array makes toArray fill and return that same array. The result has exactly
		// items.size() entries, with no trailing nulls.
		return items.toArray(new String[items.size()]);
	}

	/**
	 * Built the same way as getPreUpgradeItems, for the post-upgrade phase: a new list, core
	 * entries first in array order, then the ePedigree entries only when licensed.
	 */
	public String[] getPostUpgradeItems() throws UpgradeException {
		List<String> items = new ArrayList<String>();
		items.addAll(Arrays.asList(POST_UPGRADE_ITEMS));
		
		if (LicenseManager.getInstance().isEpedigreeLicensed()) {
			// The ePedigree post-upgrade entries always follow the last core entry. Nothing here
			// removes duplicates, and a null array from that class fails with
			// NullPointerException.
			items.addAll(Arrays.asList(loadItemsClass(EPEDIGREE_UPGRADE_ITEMS_CLASS).getPostUpgradeItems()));
		}
		
		return items.toArray(new String[items.size()]);
	}

	/**
	 * Built the same way as the other two getters, for the component phase. The core entries keep
	 * their array order, which the array comments show is significant, e.g.
	 * UpgradeDocumentServiceParameterSets before UpdateRegistryComponentParameterSets. The
	 * ePedigree entries come after RemoveActionNodes and the other core entries.
	 */
	public String[] getComponentUpgradeItems() throws UpgradeException {
		List<String> items = new ArrayList<String>();
		items.addAll(Arrays.asList(COMPONENT_UPGRADE_ITEMS));
		
		if (LicenseManager.getInstance().isEpedigreeLicensed()) {
			// Each getter loads and instantiates the ePedigree class on its own. A run that calls
			// all three getters while licensed creates three separate instances.
			items.addAll(Arrays.asList(loadItemsClass(EPEDIGREE_UPGRADE_ITEMS_CLASS).getComponentUpgradeItems()));
		}
		
		return items.toArray(new String[items.size()]);
	}
	
	/**
	 * Simple reflection to load items class.
	 * @param itemsClass fully qualified name of an UpgradeItemsInterface implementation
	 * @return a new instance created through its no-argument constructor
	 * @throws UpgradeException if the class cannot be loaded or instantiated
	 */
	public UpgradeItemsInterface loadItemsClass(String itemsClass) throws UpgradeException {
		// Any Exception raised while loading, looking up, constructing or casting is wrapped in
		// UpgradeException. Examples are a null or unknown name, a class without a public
		// no-argument constructor, a constructor that throws (this arrives as
		// InvocationTargetException), and a class that does not implement UpgradeItemsInterface
		// (ClassCastException). Errors such as ExceptionInInitializerError or NoClassDefFoundError
		// are not Exceptions, so they pass through unwrapped.
		try {
			// Resolves the name with the class loader that loaded this class. On first load it
			// also runs the target's static initializers, so a failure there is raised from this
			// line.
			Class<?> upgradeItemsClass = Class.forName(itemsClass);
			// A null parameter-type array is treated as an empty one, so this finds only a public
			// constructor with no arguments. A non-public one is not found and ends in
			// NoSuchMethodException.
			Constructor<?> constructor = upgradeItemsClass.getConstructor((Class[]) null);
			// A null argument array likewise means no arguments. The cast is checked at this
			// point, so a class of the wrong type fails here, before any of its item names are
			// read.
			return (UpgradeItemsInterface) constructor.newInstance((Object[]) null);
		} catch(Exception e) {
			throw new UpgradeException(e);
		}
	}
}
