package com.elronor.collaboration.profile;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.AS1;
import com.elronor.collaboration.AS2;
import com.elronor.collaboration.AS3;
import com.elronor.collaboration.ASx;
import com.elronor.collaboration.BusinessProtocol;
import com.elronor.collaboration.CXML;
import com.elronor.collaboration.CXMLMessageSecurity;
import com.elronor.collaboration.Category;
import com.elronor.collaboration.CategoryId;
import com.elronor.collaboration.Ebics;
import com.elronor.collaboration.EbicsMessageSecurity;
import com.elronor.collaboration.Ediint;
import com.elronor.collaboration.EdiintMessageSecurity;
import com.elronor.collaboration.Email;
import com.elronor.collaboration.MessageSecurity;
import com.elronor.collaboration.OFTP_1_3;
import com.elronor.collaboration.OFTP_2_0;
import com.elronor.collaboration.Oftp2MessageSecurity;
import com.elronor.collaboration.PGP;
import com.elronor.collaboration.PartyId;
import com.elronor.collaboration.Pesit;
import com.elronor.collaboration.RawMessageDelivery;
import com.elronor.collaboration.ReliableMessaging;
import com.elronor.collaboration.RoutingId;
import com.elronor.collaboration.X420;
import com.elronor.collaboration.X435;
import com.elronor.collaboration.partyconfiguration.CategoryManagerException;
import com.elronor.collaboration.partyconfiguration.CategoryManagerFactory;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.collaboration.rules.BuildingBlockType;
import com.elronor.collaboration.rules.CollaborationManagerException;
import com.elronor.collaboration.rules.CollaborationNode;
import com.elronor.collaboration.rules.DecisionNode;
import com.elronor.collaboration.rules.MetadataOverrideHelper;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.ExchangePointManager;
import com.elronor.collaboration.transport.ExchangePointManagerException;
import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.crossworks.certmgmt.CertificateId;
import com.elronor.crossworks.certmgmt.CertificateManagementException;
import com.elronor.crossworks.certmgmt.ManagedX509Certificate;
import com.elronor.rosettanet.collaboration.RosettaNet;
import com.elronor.rosettanet.collaboration.RosettaNet1_1;
import com.elronor.rosettanet.collaboration.RosettaNet2_0;
import com.elronor.rosettanet.collaboration.RosettaNet2_0MessageSecurity;
import com.elronor.rosettanet.collaboration.RosettaNetMessageSecurity;
import com.elronor.webservices.collaboration.as4.AS4;
import com.elronor.webservices.collaboration.ws.PersistableQName;
import com.elronor.webservices.collaboration.ws.Webservices;
import com.elronor.webservices.collaboration.ws.WebservicesMessageSecurity;

import java.math.BigInteger;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Element;

/**
 * Takes care of exporting community, partner, delivery collaboration rules
 * 
 * System Collaboration Rules: Two main sections of system collab rules to export: security related (included in community and partner as well) and collab rules
 * Community Collaboration Rules: Community-specific collab rules and categorized partner collab rules (category -> * collabRules)
 * Partner Collaboration Rules
 * Partner Delivery Collaboration Rules
 *
 */
public class ExportCollaborationRules extends ProfileCollaborationRules
{
	/*
	 * The class package logger
	 */
	private static final Logger logger = Logger.getLogger(ExportCollaborationRules.class);
	
	
	/**
	 * Export the system collab rules
	 * @return The root element of the system collaboration rules tree conforming to the lunchpad XML format;
	 * 		   null is returned if the collaboration rules could not be retrieved from the system
	 */
	public Element exportSystemCollabRules()
	{
		// init replaces the inherited collaboration node, and createRootCollabRulesElement
		// replaces collabRulesRoot. Every export method therefore works on this instance's shared
		// fields, so exports on one instance must run one after another.
		try
		{
			/* 0 = system collaboration rules */
			init( 0 );
			createRootCollabRulesElement( ProfileConstant.SYSTEM_TYPE );
			return commonExport();
		}
		catch ( CollaborationManagerException e )
		{
			// The system export fails as a whole and returns null.
			logger.error( "Error exporting system collaboration rules.", e );
			return null;
		}
	}
	
	/**
	 * Exports the community collab rules
	 * @param communityId The id of the community to get the collaboration rules for
	 * @return The root element of the community collaboration rules tree conforming to the lunchpad XML format;
	 * 		   null is returned if no community, category, or partner node was found for the community
	 */
	public Element exportCommunityCollabRules( String communityId, Element collabRules )
	{
		try
		{
			/* Add community specific collab rules */
			addCommunitySpecificCollabRules( communityId, collabRules );
			
			/* Add categorized partner collab rules */
			addCommunityCategoryCollabRules( communityId, collabRules );
		}
		catch ( CollaborationManagerException e )
		{
			logger.warn( "no community collaboration nodes found for communityId [" + communityId + "]", e );
			// A CollaborationManagerException discards the whole result, including any community
			// rules already added to collabRules.
			collabRules = null;
		}
		catch( CategoryManagerException e )
		{
			// Here collabRules is still returned, holding whatever was added before the category
			// lookup failed.
			logger.error( "Error exporting community category collaboration rules.", e );
		}
		
		return collabRules;
	}
	
	/**
	 * Exports the community partner (partner override) collab rules
	 * @param communityId Community Id of the community that contains the partner
	 * @param partnerId Id of the partner in the community to export the collab rules for
	 * @return The root element of the community partner collaboration rules tree conforming to the lunchpad XML format;
	 * 		   null is returned if no collaboration rule override exists for the input partner (community partner is not mandatory)
	 */
	public Element exportPartnerCommunityCollabRules( String communityId, String partnerId )
	{
		try
		{
			/* 2 = community partner collaboration rules */
			init( 2, communityId, partnerId );
			createRootCollabRulesElement( ProfileConstant.PARTNER_COMMUNITY_TYPE, communityId, partnerId );
			return commonExport();
		}
		catch ( CollaborationManagerException e )
		{
			// A missing override is expected here, so it is logged only at debug level.
			if(logger.isDebugEnabled())
			{
				logger.debug( "Community partner override collaboration rules don't exist for this partner, they are not mandatory.", e );
			}
			return null;
		}
	}
	
	
	public Element exportPartnerMetadataOverrides( String partnerId )
	{
		try
		{
			/* 69 = remote party metadata overrides */
			init(69, partnerId);
			createRootCollabRulesElement(ProfileConstant.METADATA_OVERRIDE_TYPE, partnerId);
			
			// Only metadata overrides are exported for this type; commonExport is not run.
			return addMetadataOverrideElements( partnerId );
		}
		catch( CollaborationManagerException e )
		{
			// Errors are logged and null is returned.
			logger.error( "Error exporting partner specific metadata override collaboration rules.", e );
		}
		
		return null;
	}
	
	/**
	 * Exports the partner delivery collaboration rules for the exchange point specified by the given delivery id
	 * @param communityId Community Id of the community that contains the partner
	 * @param partnerId Id of the partner to export the collab rules for
	 * @param deliveryId Id of the delivery exchange to export the collab rules for
	 * @return The root element of the partner delivery collaboration rules tree conforming to the lunchpad XML format;
	 * 		   null is returned if no collaboration rule override exists for the input partner and delivery exchange point (partner delivery override is not mandatory)
	 */
	public Element exportPartnerDeliveryCollabRules( String communityId,
			String partnerId, String deliveryId )
	{
		try
		{
			/* 4 = partner delivery collaboration rules */
			init( 4, communityId, partnerId, deliveryId );
			createRootCollabRulesElement( ProfileConstant.PARTNER_DELIVERY_TYPE, communityId, partnerId, deliveryId );
			
			return commonExport();
		}
		catch ( CollaborationManagerException e )
		{
			// A missing delivery override is expected, so it is logged only at debug level and
			// null is returned.
			if(logger.isDebugEnabled())
			{
				logger.debug( "Partner delivery override collaboration rules don't exist for this exchange, they are not mandatory.", e );
			}
			return null;
		}
	}	

	@Override
	protected CollaborationNode getPartnerNode( CollaborationNode communityNode )
	{
		// Looks the partner up by the inherited partnerId.
		return ( CollaborationNode )communityNode.findFirstNode( partnerId );
	}

	@Override
	protected CollaborationNode getPartnerDeliveryExchangeNode( CollaborationNode partnerNode )
	{
		// Looks the exchange up by the inherited deliveryId.
		return ( CollaborationNode )partnerNode.findFirstNode( deliveryId );
	}
	
	@Override
	protected CollaborationNode getCategoryNode( CollaborationNode communityNode )
	{
		CollaborationNode categoryRootNode = getCategoryRootNode( communityNode );
		// Null when the community has no "ByCategory" child, as well as when the category is not
		// found.
		return ( null != categoryRootNode ) ? ( CollaborationNode )categoryRootNode.findFirstNode( categoryId ) : null;
	}

	@Override
	protected CollaborationNode getCategoryRootNode( CollaborationNode communityNode )
	{
		// Categorised partner rules live under the community's "ByCategory" child.
		return ( CollaborationNode )communityNode.findFirstChild( "ByCategory" );
	}

	private void addCommunitySpecificCollabRules( String communityId, Element collabRules ) throws CollaborationManagerException
	{
		/* 1 = community collaboration rules */
		init( 1, communityId );
		createRootCollabRulesElement( ProfileConstant.COMMUNITY_TYPE, communityId );
		Element communityCollabRules = commonExport();
		// With dom4j, attributes are not content. The type and community attributes alone do not
		// count, so the community element is added only when at least one child element was
		// exported.
		if ( communityCollabRules.hasContent() && communityCollabRules.elements().size() > 0 )
			collabRules.add( communityCollabRules );
	}
	
	private void addCommunityCategoryCollabRules( String communityId, Element collabRules ) throws CategoryManagerException, CollaborationManagerException
	{
		// theCollaborationNode is the community node set by init( 1, ... ) in
		// addCommunitySpecificCollabRules, so that call must run first. The child list is read
		// once here. The init( 3, ... ) calls in the loop replace theCollaborationNode, but they
		// do not affect the list already held.
		CollaborationNode categoriesRoot = ( CollaborationNode )theCollaborationNode.findFirstChild( "ByCategory" );
		if ( null == categoriesRoot )
			return ;
		
		List<DecisionNode> categoryNodes = java.util.Arrays.asList(categoriesRoot.getChildNodes());
		for( DecisionNode node : categoryNodes )
		{
			// This lookup sits outside the try below. A CategoryManagerException ends the loop,
			// skips the remaining categories and propagates to exportCommunityCollabRules.
			Category category = CategoryManagerFactory.getCategoryManager().getCategory( new CategoryId( node.getName() ) );
			/* Export community category partner collaboration rules */
			try
			{
				/* 3 = partner category collaboration rules */
				init( 3, communityId, node.getName() );
				// init is given the node name, while the root attribute gets the category's
				// display name from the category manager.
				createRootCollabRulesElement( ProfileConstant.PARTNER_CATEGORY_TYPE, communityId, category.getName() );
				
				Element categoryCollabRules = commonExport();				
				// Unlike the community rules, a category element is added even when it has no
				// children.
				collabRules.add( categoryCollabRules );
			}
			catch ( CollaborationManagerException e )
			{
				if(logger.isDebugEnabled())
				{
					logger.debug( "Partner category override collaboration rules don't exist for this category, they are not mandatory.", e );
				}
			}
		}
	}

	private Element commonExport()
	{
		// The calls append straight to collabRulesRoot, so this sequence is the order of the
		// sections in the exported XML. Each step skips itself when its building block is absent.
		addSenderElement();
		addReceiverElement();
		addBusinessProtocolElements();
		addReliableMessagingElements();
		addSigningCertElements();
		addReceiptSigningCertElements();
		addPartnerEncryptCertElements();
		addEncryptSignElements();
		addPartnerDeliveryExchangeElements();
		
		// Returns the shared field, which createRootCollabRulesElement must have set beforehand.
		return collabRulesRoot;
	}
	
	/**
	 * Creates the root Collaboration Rules element of the collab rules xml
	 * The root element should look something like:
	 *  <CollaborationRules type="system" />
	 *  <CollaborationRules type="community" community="community x"/>
	 *  <CollaborationRules type="partner" community="community y" partner="partner z"/>
	 *  <CollaborationRules type="partnerCategory" community="community x" partnerCategory="gold standard" />
	 *  <CollaborationRules type="partnerDelivery" community="community x" partner="partner y" delivery="/DataFlow/Up/As2/Port"/>
	 *  
	 * @param type The type
	 * @param nodeIds The list of node ids used for getting corresponding name for each id
	 */
	private void createRootCollabRulesElement( ProfileConstant type, String... nodeIds )
	{
		// The type attribute is always present. A type with no branch below, or too few ids for
		// its branch, keeps only that attribute; SYSTEM_TYPE is such a type.
		Element rootElement = util.createCRElement( ProfileConstant.COLLABORATION_RULES );
		rootElement.addAttribute( ProfileConstant.TYPE.getValue(), type.getValue() );
		// collabRulesRoot is replaced before the name lookups below. If a lookup throws, the catch
		// logs a warning and the export writes into this new root, without the missing names.
		collabRulesRoot = rootElement;
		
		try
		{		
			if( type.equals(  ProfileConstant.COMMUNITY_TYPE ) && nodeIds.length > 0 )
			{
				/* nodeIds[0] = community id */
				String communityName = PartyManagerFactory.getPartyManager().getPartyById( new PartyId( nodeIds[0] ) ).getPartyName();
				rootElement.addAttribute( ProfileConstant.COMMUNITY_ATT.getValue(), communityName );
			}
			else if ( type.equals( ProfileConstant.PARTNER_COMMUNITY_TYPE ) && nodeIds.length > 1 )
			{	
				/* nodeIds[0] = community id */ 	
				String communityName = PartyManagerFactory.getPartyManager().getPartyById( new PartyId( nodeIds[0] ) ).getPartyName();
				rootElement.addAttribute( ProfileConstant.COMMUNITY_ATT.getValue(), communityName );

				/* nodeIds[1] = partner id */
				String partnerName = PartyManagerFactory.getPartyManager().getPartyById( new PartyId( nodeIds[1] ) ).getPartyName();
				rootElement.addAttribute( ProfileConstant.PARTNER.getValue(), partnerName );		
			}
			else if ( type.equals( ProfileConstant.PARTNER_CATEGORY_TYPE ) && nodeIds.length > 1 )
			{
				/* nodeIds[0] = community id */
				String partyName = PartyManagerFactory.getPartyManager().getPartyById( new PartyId( nodeIds[0] ) ).getPartyName();
				rootElement.addAttribute( ProfileConstant.COMMUNITY_ATT.getValue(), partyName );
				
				/* nodeIds[1] = category id ( name really ) */				
				rootElement.addAttribute( ProfileConstant.PARTNER_CATEGORY.getValue(), nodeIds[1] );
			}
			else if ( type.equals( ProfileConstant.PARTNER_DELIVERY_TYPE ) && nodeIds.length > 2 )
			{
				/* nodeIds[0] = community id */
				String communityName = PartyManagerFactory.getPartyManager().getPartyById( new PartyId( nodeIds[0] ) ).getPartyName();
				rootElement.addAttribute( ProfileConstant.COMMUNITY_ATT.getValue(), communityName );
				
				/* nodeIds[1] = partner id */
				String partyName = PartyManagerFactory.getPartyManager().getPartyById( new PartyId( nodeIds[1] ) ).getPartyName();
				rootElement.addAttribute( ProfileConstant.PARTNER.getValue(), partyName );
				
				/* nodeIds[2] = delivery id */
				String deliveryName = ExchangePointManager.getInstance().getExchangePoint( nodeIds[2] ).getFriendlyName();
				rootElement.addAttribute( ProfileConstant.DELIVERY.getValue(), deliveryName );
			}
			else if ( type.equals( ProfileConstant.METADATA_OVERRIDE_TYPE) && nodeIds.length > 0 )
			{
				/* nodeIds[0] = remote party id */
				String partnerName = PartyManagerFactory.getPartyManager().getPartyById( new PartyId( nodeIds[0] ) ).getPartyName();							
				rootElement.addAttribute( ProfileConstant.PARTNER.getValue(), partnerName );
			}
		}
		catch( Exception e )
		{
			logger.warn( "Unable to add community or partner attribute to collaboration rules", e );
		}
	}
	
	/**
	 * Adds the sender element to the collab rules xml root
	 * The sender element should look something like:
	 *  <Sender>Sender Acct E</Sender>
	 */
	private void addSenderElement()
	{
		/* Get the routing id */
		RoutingId senderId = ( RoutingId )theCollaborationNode.getBuildingBlockValue( BuildingBlockType.Sender );
		// No sender routing id means no Sender element.
		if ( null == senderId )
			return ;
		collabRulesRoot.add( util.createCRElement( ProfileConstant.SENDER_COLLAB_RULES, senderId.getId() ) );
		
		if(logger.isDebugEnabled() )
			logger.debug( "Sender collaboration rules routing id: " + senderId );
	}
	
	/**
	 * Adds the receiver element to the collab rules xml root
	 * The receiver element should look something like:
	 *  <Receiver>Receiver Acct E</Receiver>
	 */
	private void addReceiverElement()
	{
		/* Get the routing id */
		RoutingId receiverId = ( RoutingId )theCollaborationNode.getBuildingBlockValue( BuildingBlockType.Receiver );
		// No receiver routing id means no Receiver element.
		if ( null == receiverId )
			return ;
		collabRulesRoot.add( util.createCRElement( ProfileConstant.RECEIVER_COLLAB_RULES, receiverId.getId() ) );
		
		if(logger.isDebugEnabled() )
			logger.debug( "Receiver collaboration rules routing id: " + receiverId );
	}
	
	@SuppressWarnings("unchecked")
	/**
	 * Add the business protocol elements contained in the collab rules xml root
	 * These elements should look something like:
	 *  <BusinessProtocol>
	 *   <AS2>....</AS2>
	 *   <RosettaNet2_0>...</RosettaNet2_0>
	 *   ...
	 *  </BusinessProtocol>
	 */
	private void addBusinessProtocolElements()
	{
		// The building block maps a protocol type string to its settings. Each protocol is looked
		// up by the type of a fresh instance. The fixed order of the checks below, not the map's
		// order, decides the order of the protocol elements in the output.
		Map<String, BusinessProtocol> businessProtocolBuildingBlock = ( Map<String, BusinessProtocol> )theCollaborationNode.getBuildingBlockValue( BuildingBlockType.BusinessProtocol );
		if ( null == businessProtocolBuildingBlock )
			return ;
		
		// Each protocol appears at most once, because the map holds one value per type key.
		if ( null != businessProtocolBuildingBlock.get( ( new AS1() ).getType() ) )
			addAS1Elements( ( AS1 )businessProtocolBuildingBlock.get( ( new AS1() ).getType() ) );

		if ( null != businessProtocolBuildingBlock.get( ( new AS2() ).getType() ) )
			addAS2Elements( ( AS2 )businessProtocolBuildingBlock.get( ( new AS2() ).getType() ) );

		if ( null != businessProtocolBuildingBlock.get( ( new AS3() ).getType() ) )
			addAS3Elements( ( AS3 )businessProtocolBuildingBlock.get( ( new AS3() ).getType() ) );

		if ( null != businessProtocolBuildingBlock.get( ( new AS4() ).getType() ) )
			addAS4Elements( ( AS4 )businessProtocolBuildingBlock.get( ( new AS4() ).getType() ) );

		if ( null != businessProtocolBuildingBlock.get( ( new ASx() ).getType() ) )
			addSecureFileElements( ( ASx )businessProtocolBuildingBlock.get( ( new ASx() ).getType() ) );

		if ( null != businessProtocolBuildingBlock.get( ( new Email() ).getType() ) )
			addSecureEmailElements( ( Email )businessProtocolBuildingBlock.get( ( new Email() ).getType() ) );

		if ( null != businessProtocolBuildingBlock.get( ( new RosettaNet1_1() ).getType() ) )
			addRosettaNet1_1Elements( ( RosettaNet1_1 )businessProtocolBuildingBlock.get( ( new RosettaNet1_1() ).getType() ) );

		if ( null != businessProtocolBuildingBlock.get( ( new RosettaNet2_0() ).getType() ) )
			addRosettaNet2_0Elements( ( RosettaNet2_0 )businessProtocolBuildingBlock.get( ( new RosettaNet2_0() ).getType() ) );

		if ( null != businessProtocolBuildingBlock.get( ( new Webservices() ).getType() ) )
			addWebservicesElements( ( Webservices )businessProtocolBuildingBlock.get( ( new Webservices() ).getType() ) );

		if ( null != businessProtocolBuildingBlock.get( ( new OFTP_2_0() ).getType() ) )
			addOftp2Elements( ( OFTP_2_0 )businessProtocolBuildingBlock.get( ( new OFTP_2_0() ).getType() ) );

		if ( null != businessProtocolBuildingBlock.get( ( new OFTP_1_3() ).getType() ) )
			addOftp1Elements( ( OFTP_1_3 )businessProtocolBuildingBlock.get( ( new OFTP_1_3() ).getType() ) );

		if ( null != businessProtocolBuildingBlock.get( ( new Pesit() ).getType() ) )
			addPesitElements( ( Pesit )businessProtocolBuildingBlock.get( ( new Pesit() ).getType() ) );

		if ( null != businessProtocolBuildingBlock.get( ( new RawMessageDelivery() ).getType() ) )
			addRawElements( ( RawMessageDelivery )businessProtocolBuildingBlock.get( ( new RawMessageDelivery() ).getType() ) );
		
		if ( null != businessProtocolBuildingBlock.get( ( new Ebics() ).getType() ) )
			addEbicsElements( ( Ebics )businessProtocolBuildingBlock.get( ( new Ebics() ).getType() ) );
		
		if ( null != businessProtocolBuildingBlock.get( ( new CXML() ).getType() ) )
			addCXmlElements( ( CXML )businessProtocolBuildingBlock.get( ( new CXML() ).getType() ) );
		
		if ( null != businessProtocolBuildingBlock.get( ( new PGP() ).getType() ) )
			addPgpElements( ( PGP )businessProtocolBuildingBlock.get( ( new PGP() ).getType() ) );
		
		if ( null != businessProtocolBuildingBlock.get( ( new X420() ).getType() ) )
			addX420Elements( ( X420 )businessProtocolBuildingBlock.get( ( new X420() ).getType() ) );
		
		if ( null != businessProtocolBuildingBlock.get( ( new X435() ).getType() ) )
			addX435Elements( ( X435 )businessProtocolBuildingBlock.get( ( new X435() ).getType() ) );
	}
	
	/**
	 * Add AS1 elements to the collab rules xml root
	 * These elements should look something like:
	 *  <AS1>
	 *   <RequestReceiptsFromPartners>....</RequestReceiptsFromPartners>
	 *   <MessageCompression>....</MessageCompression>
	 *    ...
	 *  </AS1>
	 *  
	 * @param as1 The AS1 building block to use for the elements
	 */
	private void addAS1Elements( AS1 as1 )
	{
		Element as1Root = util.createCRElement( ProfileConstant.AS1_COLLAB_RULES );
		addRequestReceiptsFromPartnersElements( as1, as1Root );
		addMessageCompressionElement( as1, as1Root );
		addEncryptSignAlgorithmsElements( as1, as1Root );
		addMsgAttributesPackedWithMsgElements( as1, as1Root );
		
		collabRulesRoot.add( as1Root );
		if(logger.isDebugEnabled())
			logger.debug( "Added AS1 collaboration rules.");
	}
	
	/**
	 * Add AS2 elements to the collab rules xml root
	 * These elements should look something like:
	 *  <AS2>
	 *   <RequestReceiptsFromPartners>....</RequestReceiptsFromPartners>
	 *   <MessageCompression>....</MessageCompression>
	 *    ...
	 *  </AS2>
	 *  
	 * @param as2 The AS2 building block to use for the elements
	 */
	private void addAS2Elements( AS2 as2 )
	{
		Element as2Root = util.createCRElement( ProfileConstant.AS2_COLLAB_RULES );
		// The attribute is set before the child elements are built. It comes from
		// theMdnProcessingNode, not from the AS2 building block.
		addAsyncReceiptsFirstAS2transportDURLAttribute(as2Root);
		addRequestReceiptsFromPartnersElements( as2, as2Root );
		addMessageCompressionElement( as2, as2Root );
		addEncryptSignAlgorithmsElements( as2, as2Root );
		addMsgAttributesPackedWithMsgElements( as2, as2Root );
		
		collabRulesRoot.add( as2Root );
		if(logger.isDebugEnabled())
			logger.debug( "Added AS2 collaboration rules.");
	}
	
	/**
	 * Add AS3 elements to the collab rules xml root
	 * These elements should look something like:
	 *  <AS3>
	 *   <RequestReceiptsFromPartners>....</RequestReceiptsFromPartners>
	 *   <MessageCompression>....</MessageCompression>
	 *    ...
	 *  </AS3>
	 *  
	 * @param as3 The AS3 building block to use for the elements
	 */
	private void addAS3Elements( AS3 as3 )
	{
		Element as3Root = util.createCRElement( ProfileConstant.AS3_COLLAB_RULES );
		addRequestReceiptsFromPartnersElements( as3, as3Root );
		addMessageCompressionElement( as3, as3Root );
		addEncryptSignAlgorithmsElements( as3, as3Root );
		addMsgAttributesPackedWithMsgElements( as3, as3Root );

		collabRulesRoot.add( as3Root );
		if(logger.isDebugEnabled())
			logger.debug( "Added AS3 collaboration rules.");
	}
	
	/**
	 * Add AS4 elements to the collab rules xml root
	 * These elements should look something like:
	 *  <AS4>
	 *   <RequestReceiptsFromPartners>....</RequestReceiptsFromPartners>
	 *   <MessageCompression>....</MessageCompression>
	 *    ...
	 *  </AS4>
	 *  
	 * @param as4 The AS4 building block to use for the elements
	 */
	private void addAS4Elements( AS4 as4 )
	{
		Element as4Root = util.createCRElement( ProfileConstant.AS4_COLLAB_RULES );
		addRequestReceiptsFromPartnersElements( as4, as4Root );
		// The order of the calls here is the order of the AS4 child elements.
		addAS4PackagingElements(as4, as4Root);
		addMessageCompressionElement( as4, as4Root );
		addSplitMessagesElements(as4, as4Root);
		addAS4RewindAttemptsMessages(as4, as4Root);
		addEncryptSignAlgorithmsElements( as4, as4Root );
		addAS4SignEncryptMtomElements( as4,  as4Root );
		addAS4UsernameTokenElements( as4, as4Root );
		addMsgAttributesPackedWithMsgElements( as4, as4Root );

		collabRulesRoot.add( as4Root );
		if(logger.isDebugEnabled())
			logger.debug( "Added AS4 collaboration rules.");
	}	
	
	/**
	 * Add ASx elements to the collab rules xml root
	 * These elements should look something like:
	 *  <Asx>
	 *   <RequestReceiptsFromPartners>....</RequestReceiptsFromPartners>
	 *   <MessageCompression>....</MessageCompression>
	 *    ...
	 *  </ASx>
	 *  
	 * @param asx The ASx building block to use for the elements
	 */
	private void addSecureFileElements( ASx asx )
	{
		Element asxRoot = util.createCRElement( ProfileConstant.SECURE_FILE_COLLAB_RULES );
		addRequestReceiptsFromPartnersElements( asx, asxRoot );
		addMessageCompressionElement( asx, asxRoot );
		addEncryptSignAlgorithmsElements( asx, asxRoot );
		addMsgAttributesPackedWithMsgElements( asx, asxRoot );

		collabRulesRoot.add( asxRoot );
		if(logger.isDebugEnabled())
			logger.debug( "Added ASx collaboration rules.");
	}
	
	/**
	 * Adds secure email elements to collab rules xml root
	 * The secure email elements should look something like:
	 *  <SecureEmail>
	 *   <ReceiptsRequested>....</ReceiptsRequested>
	 *   <EncryptSignAlgorithms>....</EncryptSignAlgorithms>
	 *  </SecureEmail>
	 *  
	 * @param email The email building block used to setup the elements
	 */
	private void addSecureEmailElements( Email email )
	{
		Element emailRoot = util.createCRElement( ProfileConstant.SECURE_EMAIL_COLLAB_RULES );
		
		/* Receipt requested */
		Element receiptRequested = util.createCRElement( ProfileConstant.RECEIPTS_REQUESTED, String.valueOf( email.isAckRequested() ) );
		emailRoot.add( receiptRequested );
		
		/* Encryption and signing types */
		addEncryptSignAlgorithmsElements( email, emailRoot );
		
		collabRulesRoot.add( emailRoot );
		if(logger.isDebugEnabled() )
			logger.debug( "Added secure email collaboration rules.");
	}
	
	/**
	 * Adds the rosettanet 1.1 elements to the collab rules xml root
	 * The rosettanet 1.1 elements should look something like:
	 * <RosettaNetV1_1>
	 *  <Base64EncodedHttpHeader>...</Base64EncodedHttpHeader>
	 *  <EncryptSignAlgorithms>...</EncryptSignAlgorithms>
	 *  <SignSignals>...</SignSignals>
	 * </RosettaNetV1_1>
	 *   
	 * @param rn1_1 The rosettanet 1.1 building block used to setup the  elements
	 */
	private void addRosettaNet1_1Elements( RosettaNet1_1 rn1_1 )
	{
		Element rosettaNet1_1Root = util.createCRElement( ProfileConstant.ROSETTANET_1_1_COLLAB_RULES );
		addRosettaNetCommon( rn1_1, rosettaNet1_1Root );
		
		collabRulesRoot.add( rosettaNet1_1Root );
		if(logger.isDebugEnabled() )
			logger.debug( "Added RosettaNet 1.1 collaboration rules." );	
	}
	
	/**
	 * Adds the rosettanet 2.0 elements to the collab rules xml root
	 * The rosettanet 2.0 elements should look something like:
	 * <RosettaNetV2_0>
	 *  <Base64EncodedHttpHeader>...</Base64EncodedHttpHeader>
	 *  <MessageCompression>...</MessageCompression>
	 *  <EncryptSignAlgorithms>...</EncryptSignAlgorithms>
	 *  <SignSignals>...</SignSignals>
	 * </RosettaNetV2_0>
	 *  
	 * @param rn2_0 The rosettanet 2.0 buiding block used to setup the elements 
	 */
	private void addRosettaNet2_0Elements( RosettaNet2_0 rn2_0 )
	{
		Element rosettaNet2_0Root = util.createCRElement( ProfileConstant.ROSETTANET_2_0_COLLAB_RULES );
		// The common part is written first, followed by compression and the payload-container
		// attribute, which only 2.0 has.
		addRosettaNetCommon( rn2_0, rosettaNet2_0Root );
		
		/* Message Compression */
		rosettaNet2_0Root.add(
				util.createCRElement(
						ProfileConstant.MESSAGE_COMPRESSION,
						rn2_0.getCompressionType().getValue() ) );
		
		/* Encrypt Payload Container */
		addEncryptPayloadContainerAttribute( rn2_0, rosettaNet2_0Root );
		
		collabRulesRoot.add( rosettaNet2_0Root );
		if(logger.isDebugEnabled() )
			logger.debug( "Added RosettaNet 2.0 collaboration rules." );
	}
	/**
	 * Adds the webservices elements (optional user&pass in the outbound section) to the collab rules xml root
	 * The webservices elements should look something like:
	 * <WebservicesV1_0>
	 *  <PayloadLocation>...</PayloadLocation>
	 *  <EncryptSignAlgorithms>...</EncryptSignAlgorithms>
	 *  <SignSendMtomOptions>...</SignSignals>
	 *  <UsernameToken>...</UsernameToken>
	 *  <OutboundUser><Username>...</Username><Password>...</Password></OutboundUser>
	 * </Webservices>
	 *   
	 * @param webservices The webservices building block used to setup the  elements
	 */
	private void addWebservicesElements( Webservices webservices )
	{
		Element webservicesRoot = util.createCRElement( ProfileConstant.WEBSERVICES_COLLAB_RULES );
		/* PayloadLocation , SoapAction & Soap version*/
		addWebservicesPackagingElements( webservices, webservicesRoot );
		/* Encrypt/Sign */
		addEncryptSignAlgorithmsElements( webservices, webservicesRoot );
		/* SignEncryptMtomOptions */
		addWebservicesSignEncryptMtomElements( webservices, webservicesRoot );
		/* UsernameToken & Outbound User */
		addWebservicesUsernameTokenElements( webservices, webservicesRoot );
		/* Reliable Messaging */
		addWebservicesReliableMessaging( webservices, webservicesRoot );

		collabRulesRoot.add( webservicesRoot );
		if(logger.isDebugEnabled() )
			logger.debug( "Added webservices collaboration rules." );	
	}
	
	/**
	 * Add OFTP 2.0 elements to the collab rules xml root
	 * These elements should look something like:
	 * <OFTP_2_0>
	 *  <MessageCompression>...</MessageCompression>
	 *  <RequestReceiptsFromPartners>...</RequestReceiptsFromPartners>
	 *  <EncryptSignAlgorithms>...</EncryptSignAlgorithms>
	 * </OFTP_2_0>
	 *  
	 * @param oftp2 The OFTP 2.0 building block used to setup the elements
	 */
	private void addOftp2Elements( OFTP_2_0 oftp2 )
	{
		Element oftp2Root = util.createCRElement( ProfileConstant.OFTP_2_0_COLLAB_RULES );
		addRequestReceiptsFromPartnersElements( oftp2, oftp2Root );
		addEncryptSignAlgorithmsElements( oftp2, oftp2Root );
		addMessageCompressionElement( oftp2, oftp2Root );
		
		collabRulesRoot.add( oftp2Root );
		if(logger.isDebugEnabled() )
			logger.debug( "Added oftp2 collaboration rules." );	
	}
	
	/**
	 * Add OFTP 1.3 elements to the collab rules xml root
	 * These elements should look something like:
	 * <OFTP_1_3>
	 * </OFTP_1_3>
	 *  
	 * @param oftp1 The OFTP 1.3 building block used to setup the elements
	 */
	private void addOftp1Elements( OFTP_1_3 oftp1 )
	{
		// OFTP 1.3 exports an empty element, so only its presence is recorded.
		Element oftp1Root = util.createCRElement( ProfileConstant.OFTP_1_3_COLLAB_RULES );
		
		collabRulesRoot.add( oftp1Root );
		if(logger.isDebugEnabled() )
			logger.debug( "Added oftp1 collaboration rules." );	
	}
	
	/**
	 * Add Raw elements to the collab rules xml root
	 * These elements should look something like:
	 * <Raw>
	 * </Raw>
	 *  
	 * @param raw The Raw building block used to setup the elements
	 */
	private void addRawElements( RawMessageDelivery raw )
	{
		// Raw exports an empty element, so only its presence is recorded.
		Element rawRoot = util.createCRElement( ProfileConstant.RAW_COLLAB_RULES );
		
		collabRulesRoot.add( rawRoot );
		if(logger.isDebugEnabled() )
			logger.debug( "Added raw collaboration rules." );	
	}
	
	/**
	 * Add Pesit elements to the collab rules xml root
	 * These elements should look something like:
	 * <Pesit>
	 * </Pesit>
	 *  
	 * @param pesit The Pesit building block used to setup the elements
	 */
	private void addPesitElements( Pesit pesit )
	{
		// Pesit exports an empty element, so only its presence is recorded.
		Element pesitRoot = util.createCRElement( ProfileConstant.PESIT_COLLAB_RULES );
		
		collabRulesRoot.add( pesitRoot );
		if(logger.isDebugEnabled() )
			logger.debug( "Added pesit collaboration rules." );	
	}
	
	/**
	 * Add Ebics elements to the collab rules xml root
	 * 
	 * These elements should look something like:
	 * <Ebics Encrypted="true">
     *  <EncryptionCertificateIssuer>CN=TestEbicsAoCert,O=utilities</EncryptionCertificateIssuer>
     *  <EncryptionCertificateSerialNumber base="hex">20969EF7</EncryptionCertificateSerialNumber>
     * </Ebics>  
	 * @param ebics The Ebics building block used to setup the elements
	 */
	private void addEbicsElements( Ebics ebics )
	{
		Element ebicsRoot = util.createCRElement( ProfileConstant.EBICS_COLLAB_RULES );
		
		// The Encrypted attribute is written only for EbicsMessageSecurity. Its value is the
		// override-default-encryption-certificate flag.
		if( ebics.getMessageSecurity() instanceof EbicsMessageSecurity )
		{
			EbicsMessageSecurity msgSecurity = ( EbicsMessageSecurity )( ebics.getMessageSecurity() );

			/* Encrypted */
			boolean overrideCert = msgSecurity.isOverrideDefaultEncrCert();
			ebicsRoot.addAttribute( ProfileConstant.ENCRYPTED.getValue(), String.valueOf( overrideCert ) );
		}
		/* EncryptionCertificate */
		addEbicsEncrCertElements();
		
		collabRulesRoot.add( ebicsRoot );
		if(logger.isDebugEnabled() )
			logger.debug( "Added ebics collaboration rules." );	
	}
	
	/**
	 * Add cXml elements to the collab rules xml root
	 * These elements should look something like:
	 * <CXML>
	 *  <MessageSecurity><MessageAuthentication><SignAlgorithm op="download">SHA</SignAlgorithm><SignAlgorithm op="upload">SHA1</SignAlgorithm><SignAlgorithm op="cancel">MD5</SignAlgorithm></MessageAuthentication></MessageSecurity>
	 *  <SharedSecret enabled="true" from="from-secret" to="to-secret"/>
	 *  <SelectedAttributes>TransactionState</SelectedAttributes>
	 * </cXML>
	 *  
	 * @param cXml The cXML building block used to setup the elements
	 */
	private void addCXmlElements( CXML cXml )
	{
		Element cXmlRoot = util.createCRElement( ProfileConstant.CXML_COLLAB_RULES );
		/* Message Security */
		addSignAlgorithmElements( cXml.getMessageSecurity(), cXmlRoot );
		/* Shared Secret */
		addSharedSecretElements( ( CXMLMessageSecurity )( cXml.getMessageSecurity() ), cXmlRoot );
		
		addMsgAttributesPackedWithMsgElements( cXml, cXmlRoot );
		
		collabRulesRoot.add( cXmlRoot );
		if ( logger.isDebugEnabled() )
			logger.debug( "Added cXML collaboration rules." );	
	}
	/**
	 * Add Pgp elements to the collab rules xml root
	 * These elements should look something like:
	 * <PGP>
	 *  <Algorithms encrypt="true" sign="true"><SigningAlgorithm>MD5</SigningAlgorithm><EncryptionAlgorithm strength="128">IDEA</EncryptionAlgorithm></Algorithms>
	 *  <Compression>ZIP2</Compression> 
	 *  <Armor>false</Armor>
	 *  <SelectedAttributes>TransactionStatus</SelectedAttributes>
	 * </PGP>
	 *  
	 * @param pgp The Pgp building block used to setup the elements
	 */
	private void addPgpElements( PGP pgp )
	{
		Element pgpRoot = util.createCRElement( ProfileConstant.PGP_COLLAB_RULES );
		/* MessageCompression */
		addMessageCompressionElement( pgp, pgpRoot );
		/* Encrypt/Sign */
		addEncryptSignAlgorithmsElements( pgp, pgpRoot );
		/* Armor */
		addArmorElement( pgp, pgpRoot );
		/* MsgAttributes*/		
		addMsgAttributesPackedWithMsgElements( pgp, pgpRoot );
		
		collabRulesRoot.add( pgpRoot );
		if(logger.isDebugEnabled() )
			logger.debug( "Added PGP collaboration rules." );		
	}
	
	/**
	 * Add X420 elements to the collab rules xml root
	 * These elements should look something like:
	 * <X420>
	 *  <MTAResponse>45</MTAResponse>
	 *  <RequestReceiptNotifications value="true"><ReceiptNoticeType>Short</ReceiptNoticeType></RequestReceiptNotifications> 
	 *  <DeliveryNoticeType>Long</DeliveryNoticeType> 
	 * </X420>
	 *  
	 * @param x420 The X420 building block used to setup the elements
	 */
	private void addX420Elements( X420 x420 )
	{
		Element x420Root = util.createCRElement( ProfileConstant.X420_COLLAB_RULES );
		/* MTAResponse */
		x420Root.add( util.createCRElement( ProfileConstant.MTA_RESPONSE, x420.getSubsystemTimeoutMinutes() ) );
		/* RequestReceiptNotifications */
		addRequestReceiptNotificationsElements( x420, x420Root );
		/* DeliveryNoticeType */
		x420Root.add( util.createCRElement( ProfileConstant.DELIVERY_NOTICE_TYPE, x420.getDeliveryNoticeType().getValue() ) );		
		
		collabRulesRoot.add( x420Root );
		if(logger.isDebugEnabled() )
			logger.debug( "Added X420 collaboration rules." );		
	}
	
	/**
	 * Add X435 elements to the collab rules xml root
	 * These elements should look something like:
	 * <X435>
	 *  <MTAResponse>45</MTAResponse>
	 * <NotificationsAndSigningOptions>Accept Required;Notifications Short</NotificationsAndSigningOptions>
	 * </X435>
	 *  
	 * @param x435 The X435 building block used to setup the elements
	 */
	private void addX435Elements( X435 x435 )
	{
		Element x435Root = util.createCRElement( ProfileConstant.X435_COLLAB_RULES );
		/* MTAResponse */
		x435Root.add( util.createCRElement( ProfileConstant.MTA_RESPONSE, x435.getSubsystemTimeoutMinutes() ) );
		/* NotificationsAndSigningOptions */
		x435Root.add( util.createCRElement( ProfileConstant.NOTIFICATION_AND_SIGNING_OPTIONS, x435.getReceiptNoticeType().getValue() ) );		
		
		collabRulesRoot.add( x435Root );
		if(logger.isDebugEnabled() )
			logger.debug( "Added X435 collaboration rules." );		
	}

	private void addSharedSecretElements( CXMLMessageSecurity messageSecurity,
			Element cXmlRoot )
	{
		// The shared secret value itself is the element text, and its use flag is the enabled
		// attribute.
		Element sharedSecretRoot = util.createCRElement( ProfileConstant.SHARED_SECRET, messageSecurity.getSharedSecret() );
		sharedSecretRoot.addAttribute(ProfileConstant.ENABLED.getValue(), String.valueOf( messageSecurity.isUseSharedSecret() ));
		
		cXmlRoot.add( sharedSecretRoot );
	}

	private void addArmorElement( PGP pgp, Element root )
	{
		Element armorRoot = util.createCRElement( ProfileConstant.ARMOR, String.valueOf( pgp.isAsciiArmor() ) );
		root.add( armorRoot );
	}
	
	private void addRequestReceiptNotificationsElements( X420 bp, Element root )
	{
		/* RequestReceiptNotifications */
		Element requestReceipts = util.createCRElement( ProfileConstant.REQUEST_RECEIPT_NOTIFICATIONS );
		// The receipt notice type is nested inside the request element and is written whether or
		// not receipts are requested.
		requestReceipts.addAttribute( ProfileConstant.VALUE.getValue(), String.valueOf( bp.isReceiptRequested() ) );
		
		/* ReceiptNoticeType */
		Element receiptType = util.createCRElement( ProfileConstant.RECEIPT_NOTICE_TYPE, bp.getReceiptNoticeType().getValue() );
		requestReceipts.add( receiptType );
		
		root.add( requestReceipts );
	}
	
	/**
	 * Unlike the Ediint overload, SignedReceipts is always written here with its sign attribute,
	 * and there is no request attribute.
	 */
	private void addRequestReceiptsFromPartnersElements( OFTP_2_0 bp, Element root )
	{
		/* SignedReceipts */
		Element signedReceipts = util.createCRElement( ProfileConstant.SIGNED_RECEIPTS );
		Oftp2MessageSecurity msgSecurity = ( Oftp2MessageSecurity )bp.getMessageSecurity();
		boolean isMdnSigned = msgSecurity.isMdnSigned();
		signedReceipts.addAttribute( ProfileConstant.SIGN.getValue(), String.valueOf( isMdnSigned ) );
		
		/* Signing Algorithm */
		if ( isMdnSigned )
		{
			signedReceipts.add( util.createCRElement(
					ProfileConstant.SIGNING_ALGORITHM,
					msgSecurity.getMdnDigestAlgorithm().getAlgorithm().getName() ) );
		}
		
		root.add( signedReceipts );
	}
	
	/**
	 * Java picks among the three overloads by the argument's declared type at compile time. The
	 * AS1, AS2, AS3 and ASx callers reach this one, while OFTP_2_0 and AS4 have their own.
	 */
	private void addRequestReceiptsFromPartnersElements( Ediint bp, Element root )
	{
		/* RequestReceiptsFromPartners */
		Element reqRecFromPartners = util.createCRElement( ProfileConstant.REQUEST_RECEIPTS_FROM_PARTNERS );
		boolean isAckRequested = bp.isAckRequested();
		reqRecFromPartners.addAttribute( ProfileConstant.REQUEST.getValue(), String.valueOf( isAckRequested ) );
		// When no receipt is requested, only the request="false" attribute is written. The
		// SignedReceipts, ReceiptsRedirected and ReceiptsSyncOrAsync children are left out.
		if ( ! isAckRequested )
		{
			root.add( reqRecFromPartners );
			return ;
		}
			
		Element signedReceipts = util.createCRElement( ProfileConstant.SIGNED_RECEIPTS );
		EdiintMessageSecurity msgSecurity = ( EdiintMessageSecurity )bp.getMessageSecurity();
		boolean isMdnSigned = msgSecurity.isMdnSigned();
		signedReceipts.addAttribute( ProfileConstant.SIGN.getValue(), String.valueOf( isMdnSigned ) );
		/* Signing Algorithm */
		if ( isMdnSigned && null != msgSecurity.getMdnDigestAlgorithm() )
		{
			signedReceipts.add( util.createCRElement(
					ProfileConstant.SIGNING_ALGORITHM,
					msgSecurity.getMdnDigestAlgorithm().getAlgorithm().getName() ) );
		}
		reqRecFromPartners.add( signedReceipts );
			
		/* ReceiptsRedirected */
		if ( bp.getType().equals( "AS1" ) )
		{
			Element receiptsRedirected = util.createCRElement( ProfileConstant.RECEIPTS_REDIRECTED );
			AS1 as1 = ( AS1 )bp;
			// Receipts count as redirected when the return email holds any non-blank text. Null,
			// empty and whitespace-only addresses all give false.
			boolean redirect = ( StringUtil.isNullEmptyOrBlank( as1.getReturnEmail() ) == true ) ? false : true;
			receiptsRedirected.addAttribute( ProfileConstant.REDIRECT.getValue(), String.valueOf( redirect ) );
			/* Return email */
			if ( redirect )
			{
				receiptsRedirected.add( util.createCRElement( ProfileConstant.EMAIL, as1.getReturnEmail() ) );
			}
			reqRecFromPartners.add( receiptsRedirected );
		}
		/* ReceiptsSyncOrAsync */
		else if ( bp.getType().equals( "AS2" ) )
		{
			Element recSyncOrAsync = util.createCRElement( ProfileConstant.RECEIPTS_SYNC_OR_ASYNC );
			AS2 as2 = ( AS2 )bp;
			boolean syncConnection = ( as2.isSynchronous() == true ) ? true : false;
			recSyncOrAsync.addAttribute( ProfileConstant.SYNC_CONNECTION.getValue(), String.valueOf( syncConnection ) );
			/* Disposition-Notification-URL */
			if ( syncConnection == false )
			{
				recSyncOrAsync.add( util.createCRElement( ProfileConstant.DISPOSITION_NOTIFICATION_URL, ( null != as2.getDispositionNotificationUrl() ) ? as2.getDispositionNotificationUrl() : null ) );
			}
			reqRecFromPartners.add( recSyncOrAsync );
		}
		
		root.add( reqRecFromPartners );
	}
	
	private void addRequestReceiptsFromPartnersElements( AS4 bp, Element root )
	{
		/* RequestReceiptsFromPartners */
		Element reqRecFromPartners = util.createCRElement( ProfileConstant.REQUEST_RECEIPTS_FROM_PARTNERS );
		boolean isAckRequested = bp.isAckRequested();
		reqRecFromPartners.addAttribute( ProfileConstant.REQUEST.getValue(), String.valueOf( isAckRequested ) );
		root.add( reqRecFromPartners );
	}	

	private void addMessageCompressionElement( Ediint bp, Element root )
	{
		Element messageCompression = util.createCRElement(
										ProfileConstant.MESSAGE_COMPRESSION,
										( null != bp.getCompressionType() ) ? bp.getCompressionType().getValue() : null );
		root.add( messageCompression );
	}
	
	private void addMessageCompressionElement( OFTP_2_0 bp, Element root )
	{
		Element messageCompression = util.createCRElement(
										ProfileConstant.MESSAGE_COMPRESSION,
										( null != bp.getCompressionType() ) ? bp.getCompressionType().getValue() : null );
		root.add( messageCompression );
	}

	private void addMessageCompressionElement( PGP bp, Element root )
	{
		Element messageCompression = util.createCRElement(
										ProfileConstant.MESSAGE_COMPRESSION,
										( null != bp.getCompressionType() ) ? bp.getCompressionType().getValue() : null );
		root.add( messageCompression );
	}
	
	private void addMessageCompressionElement (AS4 bp, Element root ) 
	{
		// AS4 compression is a flag, not a type: the element carries no text, only the request
		// attribute.
		Element messageCompression = util.createCRElement( ProfileConstant.MESSAGE_COMPRESSION, null );
		boolean isCompressed = bp.isCompressed(); 
		messageCompression.addAttribute( ProfileConstant.REQUEST.getValue(), String.valueOf(isCompressed) );
		root.add(messageCompression);
	}
	
	private void addEncryptSignAlgorithmsElements( BusinessProtocol bp, Element root )
	{
		addEncryptSignAlgorithmsElements( bp.getMessageSecurity(), root );
	}
	
	private void addEncryptSignAlgorithmsElements( MessageSecurity msgSecurity, Element root )
	{
		// A null message security adds nothing, not even an empty EncryptSignAlgorithm element;
		// addEncryptSignElements relies on this.
		if ( null == msgSecurity )
			return ;		
		
		/* EncryptSignAlgorithms */
		Element encryptSignAlgorithms = util.createCRElement( ProfileConstant.ENCRYPT_SIGN_ALGORITHM );
		
		/* Sign Algorithm */
		addSignAlgorithm( msgSecurity, encryptSignAlgorithms );
		
		/* Encrypt Algorithm */
		addEncryptAlgorithm( msgSecurity, encryptSignAlgorithms );
		
		root.add( encryptSignAlgorithms );
	}
	
	/**
	 * Used for cXML: writes only the sign half of EncryptSignAlgorithm, with no encrypt attribute.
	 */
	private void addSignAlgorithmElements( MessageSecurity msgSecurity, Element root )
	{
		if ( null == msgSecurity )
			return;
		
		/* EncryptSignAlgorithms */
		Element encryptSignAlgorithms = util.createCRElement( ProfileConstant.ENCRYPT_SIGN_ALGORITHM );
		
		/* Sign Algorithm */
		addSignAlgorithm( msgSecurity, encryptSignAlgorithms );
		
		root.add( encryptSignAlgorithms );
	}
	
	private void addEncryptAlgorithm( MessageSecurity msgSecurity, Element encryptSignAlgorithms )
	{
		encryptSignAlgorithms.addAttribute( ProfileConstant.ENCRYPT.getValue(), String.valueOf( msgSecurity.isEncryptMessage() ) );
		// The encrypt attribute is always written, but the algorithm child only when encryption is
		// on.
		if ( ! msgSecurity.isEncryptMessage() )
			return ;
			
		/* Falls back to 3DES when no encryption algorithm is set */
		Element encryptionAlgorithm = util.createCRElement(
										ProfileConstant.ENCRYPTION_ALGORITHM,
										( null != msgSecurity.getEncryptionAlgorithm() ) ? msgSecurity.getEncryptionAlgorithm().getName() : AlgorithmIdentifier.des_EDE3_CBC.getName() );
		// The strength attribute is taken from the message security even when the name fell back
		// to 3DES above.
		encryptionAlgorithm.addAttribute( ProfileConstant.STRENGTH.getValue(), String.valueOf( msgSecurity.getEncryptionStrength() ) );
		encryptSignAlgorithms.add( encryptionAlgorithm );
	}
	
	private void addSignAlgorithm( MessageSecurity msgSecurity,
			Element encryptSignAlgorithms )
	{
		// The sign attribute is always written. When signing is on but no digest algorithm is set,
		// the element is created with null text.
		encryptSignAlgorithms.addAttribute( ProfileConstant.SIGN.getValue(), String.valueOf( msgSecurity.isSignMessage() ) );
		if ( ! msgSecurity.isSignMessage() )
			return ;
		/* Signing Algorithm */
		Element signingAlgorithm = util.createCRElement(
										ProfileConstant.SIGNING_ALGORITHM,
										( null != msgSecurity.getDigestAlgorithm() ) ? msgSecurity.getDigestAlgorithm().getName() : null );
		encryptSignAlgorithms.add( signingAlgorithm );
	}
	
	private void addMsgAttributesPackedWithMsgElements( BusinessProtocol bp,
			Element root )
	{
		// SelectedAttributes is always added, and it is empty when the protocol has no metadata
		// names.
		Element selectedAtts = util.createCRElement( ProfileConstant.SELECTED_ATTRIBUTES );
		for( Object metadata : bp.getMetadataNames() )
		{
			Element attribute = util.createCRElement( ProfileConstant.ATTRIBUTE, metadata );
			selectedAtts.add( attribute );
		}
		root.add( selectedAtts );
	}
	
	private void addAsyncReceiptsFirstAS2transportDURLAttribute( Element as2Root )
	{
		String asyncReceipts = null;
		CollaborationNode As2Mdns = findChild( theMdnProcessingNode, "As2Mdns" );
		if ( As2Mdns != null ) 
			asyncReceipts = ( String )As2Mdns.getBuildingBlockValue( BuildingBlockType.ExchangePoint );		
		// True only when the As2Mdns child of the MDN processing node points at the exchange point
		// "As2AsynchMdnDefault". A missing As2Mdns node or any other value gives false.
		as2Root.addAttribute( ProfileConstant.ASYNC_RECEIPT_FIRST_AS2_TRAN_DURL.getValue(),
				String.valueOf( ( asyncReceipts != null && asyncReceipts.equals( "As2AsynchMdnDefault" ) ) ? true : false ) );
	}
	
	private void addRosettaNetCommon( RosettaNet rosettaNet, Element rosettaNetRoot )
	{
		/* Base64 encode http */
		rosettaNetRoot.addAttribute(
				ProfileConstant.BASE64_ENCODED.getValue(),
				String.valueOf( rosettaNet.getBase64EncodeHttp() ) );
		
		/* Encrypt Sign Algorithms */
		addEncryptSignAlgorithmsElements( rosettaNet, rosettaNetRoot );
		
		/* Sign signals */
		addSignSignalsElements( rosettaNet, rosettaNetRoot );
	}
	
	private void addSignSignalsElements( RosettaNet rosettaNet, Element rosettaNetRoot )
	{
		Element signSignals = util.createCRElement( ProfileConstant.SIGN_SIGNALS );
		// The signing algorithm child is added only when signals are signed.
		RosettaNetMessageSecurity msgSecurity = ( RosettaNetMessageSecurity )rosettaNet.getMessageSecurity();
		boolean shouldSign = msgSecurity.isSignSignal();
		signSignals.addAttribute( ProfileConstant.SIGN.getValue(), String.valueOf( shouldSign ) );
		if ( shouldSign )
		{
			signSignals.add(
					util.createCRElement(
							ProfileConstant.SIGNING_ALGORITHM,
							(  msgSecurity.getSignalDigestAlgorithm().getName() ) ) );
		}
		
		rosettaNetRoot.add( signSignals );
	}
	
	/**
	 * Adds the EncryptPayloadContainer attribute to the rosettanet 2.0 root element
	 * @param rosettaNet The Rosettanet 2.0 that contains the EncrytPayloadContainer attribute
	 * @param rosettaNet2_0Root Root element of the rosettaNet 2_0 collaboration rules
	 */
	private void addEncryptPayloadContainerAttribute( RosettaNet2_0 rosettaNet, Element rosettaNet2_0Root )
	{
		// The cast assumes RosettaNet 2.0 message security is always RosettaNet2_0MessageSecurity.
		rosettaNet2_0Root.addAttribute(
				ProfileConstant.ENCRYPT_PAYLOAD_CONTAINER.getValue(),
				String.valueOf( ( ( RosettaNet2_0MessageSecurity )( rosettaNet.getMessageSecurity() ) ).isEncryptPayloadContainer() ) );
	}
	
	private void addAS4SignEncryptMtomElements( AS4 as4, Element as4Root ) 
	{
		Element signEncryptMtomOpts = util.createCRElement( ProfileConstant.AS4_SIGN_ENCRYPT_OPTS );		
		WebservicesMessageSecurity msgSecurity = ( WebservicesMessageSecurity ) as4.getMessageSecurity();
		addWebservicesSecurityAttributes(signEncryptMtomOpts, msgSecurity);
		addWebservicesXpathsElements(msgSecurity, signEncryptMtomOpts);
		addWebservicesIdRefsElements(msgSecurity, signEncryptMtomOpts);
		
		as4Root.add( signEncryptMtomOpts );
	}
	
	private void addAS4PackagingElements( AS4 as4, Element as4Root )
	{
		as4Root.add( util.createCRElement( ProfileConstant.PAYLOAD_LOCATION, as4.getPayloadLocation().name() ) );
	}
	
	private void addSplitMessagesElements( AS4 as4, Element as4Root )
	{
		Element splitMessage = util.createCRElement( ProfileConstant.AS4_SPLIT_MESSAGES );
		boolean shouldSplitMessage = as4.shouldSplitMessage();
		splitMessage.addAttribute( ProfileConstant.REQUEST.getValue(), String.valueOf( shouldSplitMessage ) );
		as4Root.add(splitMessage);
		// The split compression type is a sibling of the split element, not its child, and it is
		// written only when splitting is on.
		if ( shouldSplitMessage )
			as4Root.add( util.createCRElement( ProfileConstant.AS4_SPLIT_COMPRESSION_TYPE, ( null != as4.getSplitCompressionType() ) ? as4.getSplitCompressionType().getValue() : null ) );
	}
	
	private void addAS4RewindAttemptsMessages( AS4 as4, Element as4Root )
	{
		Element rewindAttemptsElement = util.createCRElement(ProfileConstant.AS4_REWIND_ATTEMPTS, as4.getRewindAttempts());
		as4Root.add( rewindAttemptsElement );
	}
	
	private void addWebservicesPackagingElements( Webservices webservices, Element webservicesRoot )
	{
		webservicesRoot.add( util.createCRElement( ProfileConstant.SEND_HANDLER_CONFIG_FILE, webservices.getWsddSendConfigFile() ) );
		webservicesRoot.add( util.createCRElement( ProfileConstant.PAYLOAD_LOCATION, webservices.getPayloadLocation().name() ) );
		// SoapAction is optional and is left out when null, empty or blank. The other packaging
		// elements are always written.
		if ( StringUtil.isNullEmptyOrBlank( webservices.getSoapAction() ) == false )
			webservicesRoot.add( util.createCRElement( ProfileConstant.SOAP_ACTION, webservices.getSoapAction() ) );
		webservicesRoot.add( util.createCRElement( ProfileConstant.SOAP_VERSION, webservices.getSoapVersion() ) );
	}
	
	private void addWebservicesSignEncryptMtomElements( Webservices webservices, Element webservicesRoot )
	{
		Element signEncryptMtomOpts = util.createCRElement( ProfileConstant.WS_SIGN_ENCRYPT_OPTS );		
		WebservicesMessageSecurity msgSecurity = ( WebservicesMessageSecurity )webservices.getMessageSecurity();
		addWebservicesSecurityAttributes( signEncryptMtomOpts, msgSecurity );
		addWebservicesXpathsElements( msgSecurity, signEncryptMtomOpts );
		addWebservicesIdRefsElements( msgSecurity, signEncryptMtomOpts );
		
		webservicesRoot.add( signEncryptMtomOpts );
	}
	
	private void addWebservicesSecurityAttributes( Element signEncryptOpts, WebservicesMessageSecurity msgSecurity )
	{
		/* SignSoapBody */
		signEncryptOpts.addAttribute( ProfileConstant.SIGN_SOAP_BODY.getValue(), String.valueOf( msgSecurity.isSignBody() ) );
		/* SignSoapAttachments */
		signEncryptOpts.addAttribute( ProfileConstant.SIGN_ATTACHMENTS.getValue(), String.valueOf( msgSecurity.isSignAttachments() ) );
		/* EncryptSoapBody */
		signEncryptOpts.addAttribute( ProfileConstant.ENCRYPT_SOAP_BODY.getValue(), String.valueOf( msgSecurity.isEncryptBody() ) );
		/* EncryptSoapAttachments */
		signEncryptOpts.addAttribute( ProfileConstant.ENCRYPT_ATTACHMENTS.getValue(), String.valueOf( msgSecurity.isEncryptAttachments() ) );
		/* Use MTOM */
		signEncryptOpts.addAttribute( ProfileConstant.USE_MTOM.getValue(), String.valueOf( msgSecurity.isUseMtom() ) );
	}
	
	private void addWebservicesXpathsElements( WebservicesMessageSecurity msgSecurity, Element signEncryptMtomOpts )
	{
		Element xpaths = util.createCRElement( ProfileConstant.XPATHS );
		addXpathElements( ProfileConstant.ENCRYPT, msgSecurity.getXpathsToEncrypt(), xpaths );
		addXpathElements( ProfileConstant.SIGN, msgSecurity.getXpathsToSign(), xpaths );
		addXpathElements( ProfileConstant.MTOM, msgSecurity.getXpathsToUseMtom(), xpaths );
		signEncryptMtomOpts.add( xpaths );
	}
	
	private void addWebservicesIdRefsElements( WebservicesMessageSecurity msgSecurity, Element signEncryptMtomOpts )
	{
		Element idRefs = util.createCRElement( ProfileConstant.ID_REFS );
		addIdRefElements( ProfileConstant.ENCRYPT, msgSecurity.getIdrefsToEncrypt(), idRefs );
		addIdRefElements( ProfileConstant.SIGN, msgSecurity.getIdrefsToSign(), idRefs );
		addIdRefElements( ProfileConstant.MTOM, msgSecurity.getIdrefsToUseMtom(), idRefs );
		signEncryptMtomOpts.add( idRefs );
	}
	
	private void addXpathElements( ProfileConstant attName, List<? extends PersistableQName> xpaths, Element xpathsElement )
	{
		// A null list adds nothing, and the XPaths container is still added by the caller.
		if ( null == xpaths )
			return ;
		
		for( PersistableQName xpath : xpaths )
		{
			// Each entry is flagged with its list's attribute set to true. An xpath that is in
			// several lists is written once per list.
			Element xpathElement = util.createCRElement( ProfileConstant.XPATH );
			xpathElement.addAttribute( attName.getValue(), ProfileConstant.TRUE.getValue() );
			xpathElement.add( util.createCRElement( ProfileConstant.NAMESPACE_PREFIX, xpath.getPrefix() ) );
			xpathElement.add( util.createCRElement( ProfileConstant.NAMESPACE_URI, xpath.getNamespaceURI() ) );
			xpathElement.add( util.createCRElement( ProfileConstant.LOCAL_XPATH, xpath.getLocalPart() ) );
			xpathsElement.add( xpathElement );
		}
	}
	
	private void addIdRefElements( ProfileConstant attName, List idRefs, Element idRefsElement )
	{
		if ( null == idRefs )
			return ;
		
		for( Object obj : idRefs )
		{
			// Same as the xpaths: one IdRef per entry, with the list's attribute flagged true.
			Element idRef = util.createCRElement( ProfileConstant.ID_REF, obj );
			idRef.addAttribute( attName.getValue(), ProfileConstant.TRUE.getValue() );
			idRefsElement.add( idRef );
		}
	}
	
	private void addAS4UsernameTokenElements( AS4 as4, Element as4Root )
	{
		WebservicesMessageSecurity msgSecurity = ( WebservicesMessageSecurity )as4.getMessageSecurity();
		// The username token is written as element text, and the outbound credentials go into
		// their own child element.
		as4Root.add( util.createCRElement( ProfileConstant.WS_USERNAME_TOKEN, msgSecurity.getUsernameToken() ) );
		Element outboundUser = util.createCRElement( ProfileConstant.WS_OUTBOUND_USER );
		util.addUsernamePasswordElements(outboundUser, msgSecurity.getOutboundUsernamePasswordCredentials() );
		as4Root.add( outboundUser );
	}
	
	private void addWebservicesUsernameTokenElements( Webservices webservices, Element webservicesRoot )
	{
		WebservicesMessageSecurity msgSecurity = ( WebservicesMessageSecurity )webservices.getMessageSecurity();
		webservicesRoot.add( util.createCRElement( ProfileConstant.WS_USERNAME_TOKEN, msgSecurity.getUsernameToken() ) );
		Element outboundUser = util.createCRElement( ProfileConstant.WS_OUTBOUND_USER );
		util.addUsernamePasswordElements( outboundUser, msgSecurity.getOutboundUsernamePasswordCredentials() );
		webservicesRoot.add( outboundUser );
	}
	
	private void addReliableMessagingElements()
	{
		ReliableMessaging messaging = ( ReliableMessaging )theCollaborationNode.getBuildingBlockValue( BuildingBlockType.ReliableMessaging );
		// No reliable messaging building block means no element.
		if ( null == messaging )
			return ;
		
		Element reliableMessaging = util.createCRElement( ProfileConstant.RELIABLE_MESSAGING_COLLAB_RULES );
		reliableMessaging.add( util.createCRElement( ProfileConstant.RESEND_ATTEMPTS, messaging.getResendAttempts() ) );
		// toMinutes yields whole minutes, so the part below a minute is dropped; for example, a
		// 90-second interval exports as 1.
		reliableMessaging.add( util.createCRElement( ProfileConstant.RESEND_INTERVAL_MINUTES, ( int )messaging.getResendInterval().toMinutes() ) );

		collabRulesRoot.add( reliableMessaging );
		if ( logger.isDebugEnabled() )
			logger.debug( "Added reliable messaging collaboration rules." );
	}
	
	private void addSigningCertElements()
	{
		addCertElements( BuildingBlockType.SigningCertificate, ProfileConstant.SIGNING_CERT_COLLAB_RULES );
		
		if ( logger.isDebugEnabled() )
			logger.debug( "Added signing certificate collaboration rules." );
	}
	
	private void addReceiptSigningCertElements()
	{
		addCertElements( BuildingBlockType.ReceiptSigningCertificate, ProfileConstant.RECEIPT_SIGNING_CERT_COLLAB_RULES );
		
		if ( logger.isDebugEnabled() )
			logger.debug( "Added receipt signing certificate collaboration rules." );
	}
	
	private void addPartnerEncryptCertElements()
	{
		addCertElements( BuildingBlockType.EncryptionCertificate, ProfileConstant.PARTNER_ENCRYPTION_CERT_COLLAB_RULES );
		
		if ( logger.isDebugEnabled() )
			logger.debug( "Added partner encryption certificate collaboration rules." );
	}
	private void addEbicsEncrCertElements()
	{
		addCertElements( BuildingBlockType.EbicsEncryptionCertificate, ProfileConstant.EBICS_ENCRYPTION_CERT_COLLAB_RULES );
		
		// Delegates to addCertElements, which writes nothing when the EBICS encryption certificate
		// id is blank.
		if ( logger.isDebugEnabled() )
			logger.debug( "Added signing certificate collaboration rules." );
	}
	
	private void addCertElements( BuildingBlockType type, ProfileConstant name )
	{
		/* Certificate id */
		String certId = (String)theCollaborationNode.getBuildingBlockValue( type );
		// A missing or blank certificate id means this building block is not set, and no element
		// is written.
		if ( StringUtil.isNullEmptyOrBlank( certId ) )
			return ;
		
		/* ManagedX509Certificate */
		try
		{
			ManagedX509Certificate theCert = ManagedX509Certificate.getInstance( CertificateId.getInstance( certId ) );		
			String issuer = theCert.getCertificate().getIssuer().getName();
			BigInteger serial = theCert.getCertificate().getSerialNumber();
			// The serial is written in base 16 and marked with base="hex" below. For example,
			// serial 255 becomes "ff", with lower-case digits.
			String serialString = serial.toString( 16 );
			
			// Throwing here sends both empty cases to the catch below, so the certificate element
			// is skipped and only a warning is logged.
			if ( StringUtil.isNullEmptyOrBlank( issuer ) || StringUtil.isNullEmptyOrBlank( serialString ) )
				throw new CertificateManagementException( "The issuer and serial string cannot be empty." );
			
			Element certElement = util.createCRElement( name );
			certElement.add( util.createCRElement( ProfileConstant.ISSUER, issuer ) );
			Element serialNumber = util.createCRElement( ProfileConstant.SERIAL_NUMBER, serialString );
			serialNumber.addAttribute( ProfileConstant.BASE.getValue(), ProfileConstant.HEX_BASE.getValue() );
			certElement.add( serialNumber );
	
			collabRulesRoot.add( certElement );
		}
		catch ( Exception e )
		{
			logger.warn( "Unable to export certificate element for collaboration rules.", e );
		}
	}
	
	private void addEncryptSignElements()
	{
		Element encryptSignAlgorithmRoot = util.createCRElement( ProfileConstant.ENCRYPT_SIGN_ALGORITHMS_COLLAB_RULES );
		addEncryptSignAlgorithmsElements( ( MessageSecurity )theCollaborationNode.getBuildingBlockValue( BuildingBlockType.MessageSecurity ), encryptSignAlgorithmRoot );
		// hasContent is true only when addEncryptSignAlgorithmsElements appended a child. That
		// happens when the MessageSecurity building block is non-null, so an absent block adds
		// nothing to the root.
		if ( ! encryptSignAlgorithmRoot.hasContent() )
			return ;
		
		collabRulesRoot.add( encryptSignAlgorithmRoot );
		if ( logger.isDebugEnabled() )
			logger.debug( "Added encryption and signing collaboration rules." );
	}
	
	/**
	 * Partner delivery exchange point is exported here.
	 */
	private void addPartnerDeliveryExchangeElements()
	{
		/* Exchange Point */
		String exchangePointId = ( String )theCollaborationNode.getBuildingBlockValue( BuildingBlockType.ExchangePoint );
		// No exchange point id means no delivery element.
		if ( StringUtil.isNullEmptyOrBlank( exchangePointId ) )
			return ;
		
		/* Get the exchange point */
		try
		{
			ExchangePoint ep = ExchangePointManager.getInstance().getExchangePoint( exchangePointId );
			// A null exchange point is turned into the checked exception so it reaches the warning
			// below. The exported value is the friendly name, not the id.
			if ( null == ep )
				throw new ExchangePointManagerException( "Could not retrieve exchange point with id: " + exchangePointId );
			
			collabRulesRoot.add( util.createCRElement( ProfileConstant.PARTNER_DELIVERY_EXCHANGE_COLLAB_RULES, ep.getFriendlyName() ) );
			
			if ( logger.isDebugEnabled() )
				logger.debug( "Added partner delivery exchange collaboration rules." );
		}
		catch ( ExchangePointManagerException e )
		{
			logger.warn( "Error exporting the community-partner collaboration rule which specifies the delivery exchange to send messages to.", e );
		}
	}

	private Element addMetadataOverrideElements( String partyId )
	{
		List<CollaborationNode> overrideNodes = MetadataOverrideHelper.getAllOverridesForRemoteParty( partyId );
		// An empty override list returns the root with only its attributes.
		if ( overrideNodes.size() <= 0 )
			return collabRulesRoot;
		
		for( CollaborationNode overrideNode : overrideNodes )
		{
			// One element per override node, identified by the node name, holding its selection
			// criteria and building blocks.
			Element overrideElement = util.createCRElement( ProfileConstant.METADATA_OVERRIDE );
			overrideElement.addAttribute( ProfileConstant.METADATA_OVERRIDE_ID.getValue(), overrideNode.getName() );
			
			ProfileCollaborationTreeHelper.addSelectionCriteria( util, overrideNode.getSelectionCriteria(), 1, 1, overrideElement );
			ProfileCollaborationTreeHelper.addBuildingBlocks( util, overrideNode.getBuildingBlocks(), overrideElement );
			
			collabRulesRoot.add( overrideElement );
		}
		
		return collabRulesRoot;
	}
	private void addWebservicesReliableMessaging( Webservices webservices, Element webservicesRoot )
	{
		WebservicesMessageSecurity msgSecurity = ( WebservicesMessageSecurity )webservices.getMessageSecurity();
		
		// The element exists only when reliable messaging is enabled. Anonymous addressing is
		// shown by the presence of its empty child.
		if ( msgSecurity.isEnableRM() )
		{
			Element wsReliableMessaging = util.createCRElement( ProfileConstant.WS_RELIABLE_MESSAGING );
			if ( msgSecurity.isEnableRMAnonymousAddressing() )
			{
				wsReliableMessaging.add( util.createCRElement( ProfileConstant.WS_ANONYMOUS_ADDRESSING ) );
			}
			webservicesRoot.add( wsReliableMessaging );
		}
	}
}
