/*
 * Declares string metadata keys for AS4 protocol components, adding to the inherited ebXML keys;
 * each key's MetadataInfo marks whether it is shown in the UI and whether it is searchable.
 */
package com.elronor.webservices.collaboration.as4;

import com.elronor.collaboration.annotations.MetadataInfo;
import com.elronor.webservices.collaboration.ebxml.EbxmlMetadataDictionary;

/**
 * Extend this when adding new metadata constants to be used by various AS4 protocol components
 */
public interface AS4MetadataDictionary extends EbxmlMetadataDictionary
{
	/**
	 * Only this key and the next one are UI-displayable, and none of the keys declared here is
	 * searchable.
	 */
	@MetadataInfo(isUiDisplayable = true, isSearchable = false)
	String PROCESS_UM_USING_BP_SETTINGS_FROM_EXCHANGE_POINT = "AS4.ResponseProcessingExchangePoint";
	
	@MetadataInfo(isUiDisplayable = true, isSearchable = false)
	String PROCESSED_USING_BP_SETTINGS_FROM_EXCHANGE_POINT = "AS4.ProcessedUsingExchangePoint";
	
	@MetadataInfo(isUiDisplayable = false, isSearchable = false)
	String AS4_SPLITTER_ACTION = "AS4.SplitterAction";

	@MetadataInfo(isUiDisplayable = false, isSearchable = false)
	String AS4_HAS_MTOM_SOURCE_MESSAGE = "AS4.HasMtomSourceMessage";
	
	@MetadataInfo(isUiDisplayable = false, isSearchable = false)
	String AS4_ROOT_CONTENT_ID = "AS4.rootcontentId";

	@MetadataInfo(isUiDisplayable = false, isSearchable = false)
	String AS4_FRAGMENT_ROOT_CONTENT_ID_LIST = "AS4.FragmentRootContentIDList";

	@MetadataInfo(isUiDisplayable = false, isSearchable = false)
	String AS4_ASSEMBLED_MSG_CORE_ID = "AS4.AssembledMsgCoreId";

}
