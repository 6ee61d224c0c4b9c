package com.elronor.collaboration.agreements;

import com.dalrolia.haboob.util.CollectionUtil;
import com.dalrolia.util.StringUtil;
import com.elronor.clustercontroller.license.LicenseManager;
import com.elronor.collaboration.BusinessProtocol;
import com.elronor.collaboration.LocalParty;
import com.elronor.collaboration.MessagingExtension;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.RoutingId;
import com.elronor.collaboration.messagingids.EdifactMessagingId;
import com.elronor.collaboration.messagingids.MessagingId;
import com.elronor.collaboration.messagingids.MessagingIdApi;
import com.elronor.collaboration.messagingids.MessagingIdExtension;
import com.elronor.collaboration.messagingids.X12MessagingId;
import com.elronor.collaboration.messagingprofile.B2BiException;
import com.elronor.collaboration.messagingprofile.DocumentService;
import com.elronor.collaboration.messagingprofile.MessagingProfile;
import com.elronor.collaboration.messagingprofile.MessagingProfileOutput;
import com.elronor.collaboration.messagingprofile.MetadataProfile;
import com.elronor.collaboration.messagingprofile.MetadataProfileApi;
import com.elronor.collaboration.messagingprofile.MetadataProfileOutputs;
import com.elronor.collaboration.messagingprofile.ProcessingStep;
import com.elronor.collaboration.messagingprofile.Vda;
import com.elronor.collaboration.messagingprofile.X12;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.ExchangePointManager;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.providers.jpa.openjpa.CommitFailedException;
import com.elronor.persistence.util.PersistenceUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManager;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Helper methods useful for processing agreements.
 */
@SuppressWarnings("unchecked")
public class AgreementsApi {
	
    private static final Logger logger = Logger.getLogger(AgreementsApi.class);
    
    
    public static final String INHOUSE_AGREEMENT_STANDARD_ALT = "In-house";
    public static final String XSD_AGREEMENT_STANDARD = "XSD";
	public static final String XSD_MESSAGINGID_TYPE = "XSD";
	public static final String UNSPECIFIED = "Unspecified";
	
    private static AgreementsApi instance;
    /**
     * Display sentinels. [ANY] stands for a null party, while [ALL] and [DEFAULT] stand for a null
     * messaging id on inbound and outbound agreements.
     */
    public static final String ANY = "[ANY]";
    public static final String ALL = "[ALL]";
    public static final String DEFAULT = "[DEFAULT]";
    
	
	public static final String INBOUND  = "Inbound";
    public static final String OUTBOUND = "Outbound";
    public static final String INBOUND_PREFIX = "IB_";
    public static final String OUTBOUND_PREFIX = "OB_";
    public static final String DEFAULT_FUNCTIONAL_GROUP_NAME = "Default";
    
    
    // mode value for control number is 9 and the time format is hhmm
    public static final String DEFAULT_FUNCTIONAL_GROUP_CONTROL_NUMBER = "$GSId:9$";
    public static final String DEFAULT_FUNCTIONAL_GROUP_TIME_FORMAT = "hhmm";
    public static final String DEFAULT_FUNCTIONAL_GROUP_RESPONSIBLE_AGENCY_CODE = "X";
    public static final String DEFAULT_TRANS_SET_CONTROL_NUMBER_GENERATOR = "%FR:4%_%DC:4%"; //SENDER ROUTING ID(group formatted 4),RECEIVER ROUTING ID(group formatted as 4)
    public static final String DEFAULT_INTERCHANGE_CONTROL_NUMBER_GENERATOR = "$icid:9$";
    public static final String DEFAULT_DUP_OR_OUT_OF_SEQUENCE_ACTION = "warnProcess";
    public static final String DEFAULT_HH_MM_TIMEOUT = "01:00";
    public static final String DEFAULT_HHH_MM_TIMEOUT = "001:00";
    public static final String DEFAULT_HL7v2_MESSAGE_CONTROL_ID_GENERATOR = "$MsgId:9$";
    public static final String DEFAULT_TRANSMISSION_NUMBER_GENERATOR = "$TransNumber:5$";
    public static final String DISABLED_TEXT = "DISABLED - ";
    public static final String OPEN_BRACE = "[";
    public static final String CLOSE_BRACE = "]";
    
	/**
	 * Maps a license feature id to the standard name it unlocks. The names are the ones
	 * createAgreementStandard accepts.
	 */
	private static final Object[][] LICENSED_FEATURES = { 
		
		{ "messagingProfileEdifact", "EDIFACT" }, 
		{	"messagingProfileHL7",  "HL7v2" },
		{	"messagingProfileIdoc",  "IDOC" }, 
		{	"messagingProfileInHouse",  "INHOUSE" }, 
		{	"messagingProfileNacha",  "NACHA" }, 
		{	"messagingProfileTradacoms",  "TRADACOMS" }, 
		{	"messagingProfileVda",  "VDA" }, 
		{	"messagingProfileX12",  "X12" }, 
		{	"messagingProfileXml",  "XML" },
	};
	
	public static final String NAME_SUFFIX = " - Copy";
			
	private static final String[] AGREEMENT_TYPES = {
		INBOUND,
		"Outbound"
	};

	/**
	 * Drop-down codes paired with display names. getAgreementStandardDropDownList returns this
	 * array itself.
	 */
	private static final String[][] AGREEMENT_STANDARDS = {
		{ "1",  "EDIFACT"   },
		{ "2",  "X12"       },
		{ "3",  "XML"       },
		{ "4",  "In-house"  },
		{ "5",  "IDOC"      },
		{ "6",  "VDA"      },
		{ "7",  "TRADACOMS" },
		{ "8",  XSD_AGREEMENT_STANDARD },
		{ "9",  "HL7v2"     },
		{ "10", "NACHA"     },
		{ "99", UNSPECIFIED }
	};
	
	/**
	 * Returns a singleton instance of this api. 
	 * 
	 * @return the instance of the Agreement API.
	 */
    public static AgreementsApi getInstance() {
        // Created lazily on first call. The class has no instance fields, so every instance
        // behaves the same.
        if (instance == null) {
            instance = new AgreementsApi();
        }
        return instance;
    }

	/**
	 * Returns all agreements.
	 * @return a collection of the agreements.
	 */
    public Collection<Agreement> getAllAgreements() {
    	EntityManager entityManager = PersistenceUtil.currentEntityManager();
        LegacyQuery<Agreement> query = PersistenceUtil.createLegacyQuery(entityManager, Agreement.class);
        return query.execute();
    }
    
	/**
	 * Returns a named agreement.
     * 
     * @param name the name of the agreement.
	 * @return the named agreement.
	 */
    public Agreement getAgreementByName(String name) {
    	EntityManager entityManager = PersistenceUtil.currentEntityManager();
        LegacyQuery<Agreement> query = PersistenceUtil.createLegacyQuery(entityManager, Agreement.class);
        query.appendEQ("name", name);
        return query.findOnly();
    }	
	
	/**
	 * Gets a list of all agreement names (sorted by name) of a specified type.
	 * 
	 * @param direction the type of agreement (inbound, outbound, etc).
	 * @return a collection of agreement names in the system.
	 */
	public List<String> getAllAgreementNames(String direction)
    {
        List<String> agreementNames = new ArrayList<String>();
        // Names come back sorted, because getAllAgreementsByType orders by name.
        Collection<Agreement> agreementCollection = getInstance().getAllAgreementsByType(direction);
        for (Agreement agreement : agreementCollection) {
            agreementNames.add(agreement.getName());
        }
        return agreementNames;
    }
        
	/**
	 * Returns all the agreements with the specified identification hashcode
	 * @param identificationHashCode 
	 * 		The identification hashcode
	 * 
	 * @return A collection of agreements with the same identification hashcode.
	 */
	public static Collection<Agreement> getAllAgreementsByHashCode(int identificationHashCode) 
	{
    	EntityManager entityManager = PersistenceUtil.currentEntityManager();
        LegacyQuery<Agreement> query = PersistenceUtil.createLegacyQuery(entityManager, Agreement.class);
        query.appendEQ("identificationHashCode", identificationHashCode);
        query.appendAscendingOrder("name");
        return query.execute();
	}


    /**
     * Returns all agreements of the specified type.
     * 
     * @param type (inound, outbound, etc).
     * @return a collection of agreements of a specific type.
     */
    public Collection<Agreement> getAllAgreementsByType(String type) 
    {

    	EntityManager entityManager = PersistenceUtil.currentEntityManager();
        LegacyQuery<Agreement> query = PersistenceUtil.createLegacyQuery(entityManager, Agreement.class);
        query.appendEQ("type", type);
        
        query.appendAscendingOrder("name");
        return query.execute();
    }
    
    
    /**
     * Gets all agreements by agreement type and the selected agreement standard
     * 
     * @param type
     * 		the agreement type
     * @param standard
     * 		the agreement standard
     * 
     * @return A collection of agreements by agreement type and agreement standard
     */
	public Collection<Agreement> getAllAgreementsByTypeAndStandard(String type, String standard) 
	{
    	EntityManager entityManager = PersistenceUtil.currentEntityManager();
        LegacyQuery<Agreement> query = PersistenceUtil.createLegacyQuery(entityManager, Agreement.class);
        query.appendEQ("type", type);
        query.appendAnd();
        query.appendEQ("standard", standard);
        
		return query.execute();
	}
 

	
	/**
	 * 
	 * Get all the agreements for the given standard
	 *
	 * @return agreements specific to standard
	 * 
	 * @param standard (EDIFACT, X12, ...)
	 */
	
	public static Collection<Agreement> getAllAgreementsByStandard(String standard) 
	{
    	EntityManager entityManager = PersistenceUtil.currentEntityManager();
        LegacyQuery<Agreement> query = PersistenceUtil.createLegacyQuery(entityManager, Agreement.class);
        query.appendEQ("standard", standard);
        
		return query.execute();
	}
	
    
    /**
     * 
     * Get all the enabled agreements by agreement type and 
     * standard.
     * 
     * @param type (Inbound,Outbound)
     * @param standard (EDIFACT, X12, ...)
     * 
     * @return A collection of enabled agreements by type and standard.
     * 
     */
	public Collection<Agreement> getAllEnabledAgreementsByTypeAndStandard(String type, String standard) 
	{
    	EntityManager entityManager = PersistenceUtil.currentEntityManager();
        LegacyQuery<Agreement> query = PersistenceUtil.createLegacyQuery(entityManager, Agreement.class);
        query.appendEQ("type", type);
        query.appendAnd();
        query.appendEQ("standard", standard);
        query.appendAnd();
        query.appendEQ("enabled", true);
        
		return query.execute();
	}

	/**
	 * Gets all of the agreements where the party is the sender or the receiver party.
	 * 
	 * @param party the party for which to search.
	 * @return a collection of agreements.
	 */
	public Collection<Agreement> getAllAgreementsBySenderOrReceiver(Party party) {
		EntityManager entityManager = PersistenceUtil.currentEntityManager();
		LegacyQuery<Agreement> query = PersistenceUtil.createLegacyQuery(entityManager, Agreement.class);
		query.appendEQ("senderParty", party);
		query.appendOr();
		query.appendEQ("receiverParty", party);
		query.appendAscendingOrder("name");
		return query.execute();
	}

	/**
	 * Insures that the party is not being used before it is removed.
	 * If the party is found to be used anywhere, then an exception is thrown.
	 * 
	 * @param party
	 * 		The party to be removed
	 * @throws B2BiException
	 * 		An exception is thrown if the party is being used anywhere
	 */
	public void checkAgreementUsageByParty(Party party) throws B2BiException 
	{
		
		// The checks run in this order, and the first usage found is the message thrown.
		checkPartyExistenceInAgreementRelationship(party);
		checkPartyExistenceInOBForEnveloping(party);
        checkPartyForAlternateUseDelivery(party);
	}

	/**
	 * Insures that the party is not being used as part of an agreement relationship.  If the party is being used
	 * then an exception is thrown indicating that the party can not be removed.
	 * 
	 * @param party
	 * 		Party to get specified
	 * @throws B2BiException
	 * 		if the party exists as part of an agreement relationship
	 */
	private void checkPartyExistenceInAgreementRelationship(Party party)
			throws B2BiException {
		
		String errorString = "Party " + party.getPartyName() + 
					    " is being used in an agreement relationship.  Verify" +
					    " that " + party.getPartyName() + " is not currently being used as part of an agreement" +
					    " relationship before attempting to remove this party";
		
		Collection<Agreement> agreements = getAllAgreementsBySenderOrReceiver(party);

		if (!agreements.isEmpty()) {
			throw new B2BiException(errorString);
		}
	}
	
	/**
	 * Checks if a given party exists as part of an Outbound document agreement being used
	 * for enveloping
	 * @param p
	 * 		The party being deleted
	 * @throws B2BiException
	 * 		if the party is a part of an agreement for enveloping
	 */
	private void checkPartyExistenceInOBForEnveloping(Party p)
			throws B2BiException
	{
		String errorString = "Party "	+ p.getPartyName() + " is being used in a document agreement.  Verify" +
						     " that " + p.getPartyName() + " is not currently being used as part of a document" +
						     " agreement for enveloping before attempting to remove.";
		
		
		Collection<AgreementInfo> infos = getAgreementInfoByAgreementParty(p);
		
		if (!infos.isEmpty())
		{
			throw new B2BiException(errorString);
		}
	}

	/**
	 * Used to get the agreement info by the agreement party (sender and receiver)
	 * 
	 * @param p
	 * 		The party to get all agreementinfos using the party
	 * 
	 * @return a collection of agreement infos using the party
	 * 
	 */
	public Collection<AgreementInfo> getAgreementInfoByAgreementParty(Party p)
	{
        EntityManager entityManager = PersistenceUtil.currentEntityManager();
        LegacyQuery<AgreementInfo> query = PersistenceUtil.createLegacyQuery(entityManager, AgreementInfo.class);
        
        query.appendEQ("sender", p);
        query.appendOr();
        query.appendEQ("receiver", p);

        return query.execute();
	}
	
	
	/**
	 * Checks if a given party is being used for Alternate Delivery
	 * 
	 * @param p
	 * 		The party being removed
	 * @throws B2BiException
	 * 		if the party is being used for alternate delivery
	 */
	private void checkPartyForAlternateUseDelivery(Party p)
			throws B2BiException 
	{
		
		String errorString = "Party "	+ p.getPartyName() + " is being used in a document agreement.  Verify" +
						     " that " + p.getPartyName() + " is not currently being used as part of a document agreement for" +
						     " alternate delivery partner before attempting to remove.";
		
		Collection<DocumentAgreementOutput> docOuts = getDocumentAgreementOutputByTransportReceiver(p);
		
		if (!docOuts.isEmpty()) {
			throw new B2BiException(errorString);
		}

		errorString = "Party "	+ p.getPartyName() + " is being used as part of an outbound agreement for enveloping." +
			    " Please check usages in either a document agreement or metadata profile before attempting to remove";
		
		Collection<AgreementInfo> infos = getAgreementInfoByTransportReceiver(p);
		
		if (!infos.isEmpty())
		{
			throw new B2BiException(errorString);
		}
		
		errorString = "Party "	+ p.getPartyName() + " is being used in a metadata profile.  Verify" +
		    	      " that " + p.getPartyName() + " is not currently being used as part of a metadata profile for" +
		    	      " delivery to partner before attempting to remove.";
	
		Collection<MetadataProfileOutputs> mpos = getMetadataProfileOutputByTransportReceiver(p);
		
		if (!mpos.isEmpty())
		{
			throw new B2BiException(errorString);
		}				
	}
	
	/**
	 * Used to get document agreement outputs where the transport receiver is the party passed in
	 * 
	 * @param p
	 * 		The party to use as the transport receiver when looking for document agreement outputs
	 * @return a collection of document agreement outputs
	 */
	public Collection<DocumentAgreementOutput> getDocumentAgreementOutputByTransportReceiver(Party p)
	{
        EntityManager entityManager = PersistenceUtil.currentEntityManager();
        LegacyQuery<DocumentAgreementOutput> query = PersistenceUtil.createLegacyQuery(entityManager, DocumentAgreementOutput.class);
        query.appendEQ("transportReceiver", p);
		return query.execute();
	}
	
	
	/**
	 * Used to get the agreement info by transport receiver
	 * 
	 * @param p
	 * 		The party to use as the transport receiver when looking for agreement infos
	 * @return a collection of agreement infos.
	 */
	public Collection<AgreementInfo> getAgreementInfoByTransportReceiver(Party p)
	{
        EntityManager entityManager = PersistenceUtil.currentEntityManager();
        LegacyQuery<AgreementInfo> query = PersistenceUtil.createLegacyQuery(entityManager, AgreementInfo.class);
        query.appendEQ("transportReceiver", p);
        
        return query.execute();
	}
	
	public Collection<MetadataProfileOutputs> getMetadataProfileOutputByTransportReceiver(Party p)
	{
        EntityManager entityManager = PersistenceUtil.currentEntityManager();
        LegacyQuery<MetadataProfileOutputs> query = PersistenceUtil.createLegacyQuery(entityManager, MetadataProfileOutputs.class);
        query.appendEQ("party", p);
        
        return query.execute();
	}
	
	/**
	 * Returns a collection of outbound agreements that can be used with the processing of the ack settings
	 * for the inbound agreement
	 * 
	 * @param ibAgreement
	 * 		inbound agreement containing the ack environmental settings 
	 * @return a set of existing outbound agreements that can be used in the processing of the ack settings.
	 */
	public Set<Agreement> returnOutboundAgreementsForAckEnv(Agreement ibAgreement)
	{
		// A HashSet loses the name order from the query.
		Set<Agreement> outboundAgreements = new HashSet<Agreement>();
		
        Collection<Agreement> explicitAgreementCollection =
                 getAgreementsForAckEnv(  ibAgreement.getReceiverParty(), 
                                          ibAgreement.getSenderParty(), 
                                          ibAgreement.getStandard());
        
        
        outboundAgreements.addAll( explicitAgreementCollection );
		
		return outboundAgreements;
	}	
	
	
	/**
	 * Gets the attached OB agreement, if one exists
	 * 
	 * @param ibAgreement
	 * 		the inbound agreement        
	 * @return the outbound agreement, if it exists
	 */
	public Agreement getOBAgreementFromDS(Agreement ibAgreement) {
		
		// Applies only to inbound agreements whose standard has a document service and which have
		// both a sender party and a sender messaging id. The sender's messaging profile is looked
		// up by the messaging id's name. Returns null in every other case.
		if (null != ibAgreement.getAgreementStandard().getDocumentService()) {
			MessagingId senderMsgId = ibAgreement.getSenderMessagingId();
			Party senderParty = ibAgreement.getSenderParty();
			if ((null != senderMsgId) && (null != senderParty)) {
				if (ibAgreement.getType().equals(INBOUND)) {
	                MessagingProfile msgProfile = 
	                    MessagingExtension.forParty(senderParty).
	                    getMessagingProfileByName(senderMsgId.getName());
	
	                if (null != msgProfile) {  
	                	
		                if (!msgProfile.getMessagingProfileOutputs().isEmpty()) {
			                // Only the first profile output is considered.
			                MessagingProfileOutput msgProfileOut = msgProfile.getMessagingProfileOutputs().get(0);
			                
					        if (msgProfileOut.isUseEnvelopingProfile() && 
				                    ibAgreement.getType().equals(INBOUND)) {
				                // The outbound agreement is found by naming convention. Delivery
				                // profile "ProfileA" gives the name "OB_ProfileA". No such
				                // agreement gives null.
				                return getInstance().getAgreementByName(OUTBOUND_PREFIX + msgProfileOut.getDeliveryProfile());
					        }
		                }
	                }
				}
			}
		}
		
		return null;
	}
	
	
	
	/**
	 * Used to retrieve a list of outbound agreements that can be used for ack environmental settings 
	 * during inbound translation, based on the parties and interchange standard
	 * 
	 * @param receiverOfInbound
	 * 		receiver party of the inbound agreement, used as sender of the outbound
	 * @param senderOfInbound
	 * 		sender party of the inbound agreement, used as receiver of the outbound
	 * @param standard
	 * 		the agreement standard
	 * @return a collection of existing outbound agreements that can be used in the processing of the ack settings.
	 */
	private Collection<Agreement> getAgreementsForAckEnv(Party receiverOfInbound, Party senderOfInbound, String standard) 
	{
		
		// Only enabled, complete, outbound agreements of the same standard qualify. The
		// parenthesised block allows four party combinations. Both parties null, both matching, or
		// one of them null and the other matching. A null party is how [ANY] is stored (see
		// setPartyInfo). The outbound senderParty is compared to the first argument and its
		// receiverParty to the second.
		EntityManager entityManager = PersistenceUtil.currentEntityManager();
		LegacyQuery<Agreement> query = PersistenceUtil.createLegacyQuery(entityManager, Agreement.class);
		query.appendEQ("type", OUTBOUND);
		query.appendAnd();
		query.appendBeginBlock();

		query.appendBeginBlock().appendIsNull("senderParty").appendAnd()
				.appendIsNull("receiverParty").appendEndBlock();
		query.appendOr();
		query.appendBeginBlock().appendIsNull("senderParty").appendAnd()
				.appendEQ("receiverParty", senderOfInbound).appendEndBlock();
		query.appendOr();
		query.appendBeginBlock().appendEQ("senderParty", receiverOfInbound)
				.appendAnd().appendIsNull("receiverParty").appendEndBlock();
		query.appendOr();
		query.appendBeginBlock().appendEQ("senderParty", receiverOfInbound)
				.appendAnd().appendEQ("receiverParty", senderOfInbound)
				.appendEndBlock();
		query.appendEndBlock();
		query.appendAnd();
		// Filters on the stored isComplete flag. updateReferencingAgreements and similar code keep
		// that flag current after edits.
		query.appendEQ("agreementStandard.isComplete", true);
		query.appendAnd();
		query.appendEQ("standard", standard);
		query.appendAnd();
		query.appendEQ("enabled", true);

		query.appendAscendingOrder("name");

		return query.execute();
	}	
	
	
	/**
	 * Returns a collection of agreements given type and enabled status and a sender or receiver to filter with
	 * 
	 * @param isEnabled
	 * @param isComplete
	 * @param type
	 * @param filterSelectedSenders
	 * @param filterSelectedReceivers
	 * 
	 * @return A collection of agreements given a type and a sender or receiver to filter with
	 */
    public Collection<Agreement> getAllAgreementsByTypeSenderReceiver(Boolean isEnabled, Boolean isComplete, String type, String filterSelectedSenders, String filterSelectedReceivers) {
        
        EntityManager entityManager = PersistenceUtil.currentEntityManager();
        LegacyQuery<Agreement> query = PersistenceUtil.createLegacyQuery(entityManager, Agreement.class);
        
        query.appendEQ("enabled", isEnabled);
        query.appendAnd();
        query.appendEQ("agreementStandard.isComplete", isComplete);

        // "*" means no filter. type and both filters must be non-null, because equals is called on
        // them. enabled and complete are always filtered.
        if(!type.equals("*")) {
            query.appendAnd();
            query.appendEQ("type", type);
        }

        if(!filterSelectedSenders.equals("*")) {
            query.appendAnd();
            query.appendEQ("sender", filterSelectedSenders);
        }
 
        if(!filterSelectedReceivers.equals("*")) {
            query.appendAnd();
            query.appendEQ("receiver", filterSelectedReceivers);
        }
 
        query.appendAscendingOrder("name");
        return query.execute();
    }
    
    /**
     * Get's all the agreements based on the passed in parameters
     * 
     * @param isEnabled enabled status
     * @param isComplete agreement is complete
     * @param type agreement type
     * @param standard the agreement standard
     * @param sender the agreement sender party
     * @param senderRoutingId the agreement sender party routing id
     * @param receiver the agreement receiver party
     * @param receiverRoutingId the agreement receiver party routing id
     * 
     * @return a collection of agreements based on the passed in parameters
     */
    public Collection<Agreement> getAllAgreements(Boolean isEnabled, Boolean isComplete, String type, String standard, String sender, String senderRoutingId, String receiver, String receiverRoutingId) {
        
        EntityManager entityManager = PersistenceUtil.currentEntityManager();
        LegacyQuery<Agreement> query = PersistenceUtil.createLegacyQuery(entityManager, Agreement.class);
        
        query.appendEQ("enabled", isEnabled);
        query.appendAnd();
        query.appendEQ("agreementStandard.isComplete", isComplete);

        // "*" skips each optional filter. All six string arguments must be non-null.
        if(!type.equals("*")) {
            query.appendAnd();
            query.appendEQ("type", type);
        }

        if(!standard.equals("*")) {
            query.appendAnd();
            query.appendEQ("standard", standard);
        }

        if(!sender.equals("*")) {
            query.appendAnd();
            query.appendEQ("sender", sender);
        }

        if(!senderRoutingId.equals("*")) {
            query.appendAnd();
            query.appendEQ("senderRoutingId", senderRoutingId);
        }

        if(!receiver.equals("*")) {
            query.appendAnd();
            query.appendEQ("receiver", receiver);
        }

        if(!receiverRoutingId.equals("*")) {
            query.appendAnd();
            query.appendEQ("receiverRoutingId", receiverRoutingId);
        }

                
        query.appendAscendingOrder("name");
        return query.execute();
    }
    
    
    /**
     * 
     * @param docService The document service
     * @return A collection of agreement standards using the document service
     */
	public Collection<AgreementStandard> getAgreementStandardsUsingDocumentService(DocumentService docService) {
		EntityManager entityManager = getEntityManager();

		LegacyQuery<AgreementStandard> agreementStandardQuery = PersistenceUtil.createLegacyQuery(entityManager, AgreementStandard.class);
		agreementStandardQuery.appendEQ("documentService", docService);

		return (Collection<AgreementStandard>) agreementStandardQuery.execute();
	}
    
    
    /**
     * 
     * Gets the XML and in-house agreement standards that use the given
     * processing step as enveloper.
     * 
     * @param processingStep The processing step to check.
     * 
     * @return the agreement standards using the processing step.
     * 
     */
	public static Collection<AgreementStandard> getAgreementStandardsUsingProcessingStep(ProcessingStep processingStep)
	{
		// Only XML and in-house standards can name a processing step as enveloper.
		Collection<AgreementStandard> agreements = new ArrayList<AgreementStandard>();

		LegacyQuery<XMLAgreement> xmlAgreementQuery = PersistenceUtil.createLegacyQuery(getEntityManager(), XMLAgreement.class);
		xmlAgreementQuery.appendEQ("enveloper", processingStep);
		
		agreements.addAll(xmlAgreementQuery.execute());
		
		LegacyQuery<InHouseAgreement> inHouseAgreementQuery = PersistenceUtil.createLegacyQuery(getEntityManager(), InHouseAgreement.class);
		inHouseAgreementQuery.appendEQ("enveloper", processingStep);
		
		agreements.addAll( inHouseAgreementQuery.execute());

		return agreements;
	}
    


    /**
     * Gets an agreement by object id.
     * 
     * @param oid the agreement oid.
     * @return the agreement.
     */
    public Agreement getAgreementByOid(long oid)
    {
    	EntityManager entityManager = PersistenceUtil.currentEntityManager();
        // Returns null when no agreement has this oid.
        return entityManager.find( Agreement.class, oid );
    }

    
    /**
     * Get an agreement given the agreement id.
     * 
     * @param agreementId
     * 		the agreement object id
     * 
     * @return the agreement that matches the id, or null if the id can't be parsed
     */
	public Agreement getAgreementById(String agreementId) 
	{

		try
		{
	        // A null or non-numeric id throws NumberFormatException, so both are logged and return
	        // null.
	        return getAgreementByOid(Long.parseLong(agreementId) );			
		}
		catch(NumberFormatException nfe)
		{
			logger.error("Could not parse agreement id string.", nfe);
		}
		
		return null;
	}
	
	
    /**
     * Removes the given agreement by name.
     * @param name the agreement name.
     * @return true if the agreement was removed.
     */
    public boolean removeAgreementByName(String name)
    {
        EntityManager entityManager = getEntityManager();
        LegacyQuery<Agreement> query = PersistenceUtil.createLegacyQuery(entityManager, Agreement.class);
        query.appendEQ("name", name);

        Agreement agreement = query.findOnly();
        
        if (null != agreement)
        {
            try
            {
                // This method opens and commits its own transaction.
                entityManager.getTransaction().begin();
                entityManager.remove(agreement);
                entityManager.getTransaction().commit();
                
                return true;
            }
            catch (CommitFailedException e)
            {
                // Only a commit failure is handled. It is logged, rolled back if still active, and
                // reported as false. Other exceptions propagate.
                logger.warn("commit failed",e);
                if (entityManager.getTransaction().isActive())
                {
                    entityManager.getTransaction().rollback();
                }
            }

            return false;
        }
    
        return false;
    }
    
    public void checkNameIsUnique(String agrName) throws B2BiException {
    	// Case-insensitive. An existing "Orders" blocks "orders".
    	if(getAgreementByToLowerName(agrName) !=null) {
    		throw new B2BiException("Name must be unique.  An agreement named " + agrName + " already exists.");
    	}
    }
    
    public Agreement getAgreementByToLowerName(String name)
    {
    	EntityManager entityManager =  PersistenceUtil.currentEntityManager();
        LegacyQuery<Agreement> query = PersistenceUtil.createLegacyQuery(entityManager, Agreement.class);
        // Relies on the stored nameLowercased column. toLowerCase uses the default locale.
        query.appendEQ("nameLowercased", name != null ? name.toLowerCase() : null);
        return query.findOnly();
    }
    
    /**
     * Find all AgreementStandards that use the given EP, either explicitly or
     * as the owning party's default EP.
     * @return
     * 		(empty) if none found
     * 
     */
	@SuppressWarnings("unchecked")
	public static Set<AgreementStandard> getAgreementStandardsUsingExchangePoint(ExchangePoint ep) {

		// The union goes into a HashSet, so a standard found both explicitly and through the
		// default is reported once. The result is never null.
		Set<AgreementStandard> agreementStandardSet = new HashSet<AgreementStandard>();

		Set<AgreementStandard> currentAgreementStandardSet = getAgreementStandardUsingNonDefaultEp(ep);
		agreementStandardSet.addAll(currentAgreementStandardSet);
        agreementStandardSet.addAll(getAgreementStandardUsingDefaultEp(ep));
		
		return agreementStandardSet;
	}
	
    

    private static Set<AgreementStandard> getAgreementStandardUsingDefaultEp(ExchangePoint ep) {
		Set<AgreementStandard> resultSet = new HashSet<AgreementStandard>();
		if(!ExchangePointManager.getInstance().isDefaultEp(ep.getOwningParty(), ep)) {
    		return resultSet;
    	} 
		
		
    	EntityManager entityManager =  PersistenceUtil.currentEntityManager();
        
        LegacyQuery query = PersistenceUtil.createLegacyQuery(entityManager, X12Agreement.class);
        query.appendIsNull("ackDeliveryExchange");
        query.appendAnd();
        query.appendEQ("overrideAckTransportReceiver", true);
        query.appendAnd();
        query.appendEQ("ackTransportReceiver", ep.getOwningParty());
        List<AgreementStandard> x12s = query.execute();
       
        query = PersistenceUtil.createLegacyQuery(entityManager, HL7Agreement.class);
        query.appendIsNull("ackDeliveryExchange");
        query.appendAnd();
        query.appendEQ("overrideAckTransportReceiver", true);
        query.appendAnd();
        query.appendEQ("ackTransportReceiver", ep.getOwningParty());
        List<AgreementStandard> hl7s = query.execute();
        
        hl7s.addAll(x12s);
       
        query = PersistenceUtil.createLegacyQuery(entityManager, EdifactAgreement.class);
        query.appendIsNull("ackDeliveryExchange");
        query.appendAnd();
        query.appendEQ("overrideAckTransportReceiver", true);
        query.appendAnd();
        query.appendEQ("ackTransportReceiver", ep.getOwningParty());
        List<AgreementStandard> edis = query.execute();
        
        edis.addAll(hl7s);
        resultSet.addAll(edis);

		return resultSet;
	}
	



	/**
	 * Returns standards that name this exchange point explicitly as their ack delivery exchange.
	 * X12 and EDIFACT also require bypassEdiProcessing to be false. HL7 has no such condition
	 * here.
	 */
	private static Set<AgreementStandard> getAgreementStandardUsingNonDefaultEp(ExchangePoint ep) {
    	EntityManager entityManager =  PersistenceUtil.currentEntityManager();
        
        LegacyQuery query = PersistenceUtil.createLegacyQuery(entityManager, X12Agreement.class);

        query.appendEQ("ackDeliveryExchange", ep);
        query.appendAnd();
        query.appendEQ("bypassEdiProcessing", false);
        List<AgreementStandard> x12s = query.execute();
       
        query = PersistenceUtil.createLegacyQuery(entityManager, HL7Agreement.class);
        query.appendEQ("ackDeliveryExchange", ep);
        List<AgreementStandard> hl7s = query.execute();
        
        // The lists returned by execute are merged in place, so they must be modifiable.
        hl7s.addAll(x12s);
       
        query = PersistenceUtil.createLegacyQuery(entityManager, EdifactAgreement.class);
        query.appendEQ("ackDeliveryExchange", ep);
        query.appendAnd();
        query.appendEQ("bypassEdiProcessing", false);
        List<AgreementStandard> edis = query.execute();
        
        edis.addAll(hl7s);
        
        Set<AgreementStandard> resultSet = new HashSet<AgreementStandard>();
        resultSet.addAll(edis);
        
		return resultSet;
	}




	/**
	 * 
	 * Get the agreement standards for agreements that
	 * have a generate ack rule other than no (x12) or never
	 * (edifact) and app ack of anything but NE for HL7.
	 * 
	 * @param agreement The outbound agreement to get all of the referencing inbound agreements for.
	 * 
	 * @return A collection of x12/edifact/hl7 agreement standards that have the given outbound agreement set for their ack rule.
	 */
	
	public static Collection<AgreementStandard> getAgreementStandardsUsingOBAgreement(Agreement agreement) {
        EntityManager entityManager =  PersistenceUtil.currentEntityManager();
        
        LegacyQuery query = PersistenceUtil.createLegacyQuery(entityManager, X12Agreement.class);
        query.appendEQ("outboundAgreementForAckEnvelope", agreement);
        query.appendAnd();
        // Each standard's "off" value is excluded: "no" for X12, "never" for EDIFACT and "NE" for
        // HL7 app acknowledgements.
        query.appendNE("generateAckRule", "no");
        List<AgreementStandard> x12s = query.execute();
       
        query = PersistenceUtil.createLegacyQuery(entityManager, EdifactAgreement.class);
       
        query.appendEQ("outboundAgreementForAckEnvelope", agreement);
        query.appendAnd();
        query.appendNE("generateAckRule", "never");
       
        List<AgreementStandard> edis = query.execute();
        edis.addAll(x12s);
        
        query = PersistenceUtil.createLegacyQuery(entityManager, HL7Agreement.class);
        query.appendEQ("outboundAgreementForAckEnvelope", agreement);
        query.appendAnd();
        query.appendNE("appAcknowledgement", "NE");
        
        List<AgreementStandard> hl7s = query.execute();
        edis.addAll(hl7s);

        // The three result lists are merged into the EDIFACT list before wrapping.
        return CollectionUtil.asCheckedCollection(edis);
	}
	
    /**
     * 
     * Get all the licensed agreement standards (EDIFACT, X12, IDOC...).
     * 
     * @return A collection of agreement standards types licensed.
     * 
     */
	public Collection<String> getLicensedStandards()
	{
		Collection<String> licensedTypes = new ArrayList<String>();
		
        // The result follows table order and includes only features the license manager reports
        // enabled.
        for (Object[] licenseFeature : LICENSED_FEATURES)
        {
        	String licenseId = (String)licenseFeature[0];
        	String value = (String)licenseFeature[1];
        	
            if (LicenseManager.getInstance().isEnabled(licenseId))
            {
               licensedTypes.add(value);
            }
        }
        
        return licensedTypes;
	}
	
	/**
	 * Gets the agreement types (inbound outbound, etc..).
	 * 
	 * @return A collection of agreement types.
	 */
	public Collection<String> getAgreementTypes()
	{
		// Fixed-size view backed by the array. add and remove throw.
		return Arrays.asList(AGREEMENT_TYPES);
	}
	
	/**
	 * Get the agreement standards for display in the agreement view.
	 * 
	 * @return A 2D array where the second dimension is the agreement standard code and the name (i.e. "1", "EDIFACT")
	 */
	public String[][] getAgreementStandardDropDownList()
	{
		return AGREEMENT_STANDARDS;
	}
	
	/**
	 * Checks if the given messaging id is "valid" given the agreement.
	 * 
	 * 
	 * @param messagingId 
	 * 		   The messaging id to check
	 * @param agreement
	 * 		   The agreement the messaging id is being used against
	 * 
	 * @return true if the messaging id matches the agreement standard and version
	 */
	public boolean isValidMessagingId(MessagingId messagingId, Agreement agreement) 
	{
		// typeEquals is evaluated first and short-circuits. The casts in doesSatisfyVersionCheck
		// are therefore reached only for ids of the agreement's own standard.
		return(messagingId.typeEquals(agreement.getStandard()) && (doesSatisfyVersionCheck(messagingId, agreement)) ); 
	}

    /**
     * Only X12 and EDIFACT have a version rule. Every other standard passes. The casts assume
     * msgId is of the agreement's standard, so callers test typeEquals first.
     */
    public boolean doesSatisfyVersionCheck(MessagingId msgId, Agreement agreement) {
        if (agreement.getStandard().equals("X12"))
        {
            // An X12 id fits only when its gs-only mode equals the agreement's.
            return ((X12MessagingId)msgId).isGsOnlyMode() == ((X12Agreement)agreement.getAgreementStandard()).isGsOnlyMode();
        }
        else if (agreement.getStandard().equals("EDIFACT"))
        {
            // An EDIFACT id fits only when its syntax group equals the agreement's version group.
            return ((EdifactMessagingId)msgId).getSyntaxGroup().equals(((EdifactAgreement)agreement.getAgreementStandard()).getVersionGroup());
        }
        else
        {
        	return true;
        }
    }
	
	/*
	 * Set the default values for an ack envelope agreement
	 */
	public void setX12InboundDefaultAckEnvelopingSettings(X12Agreement x12Agreement)
	{
		/*
		 * Set the defaults for the ISA header
		 */
        x12Agreement.setAckInterchangeCntrlNumberGenerator(DEFAULT_INTERCHANGE_CONTROL_NUMBER_GENERATOR);
        x12Agreement.setAckGroupTimeFormat(DEFAULT_FUNCTIONAL_GROUP_TIME_FORMAT);
        x12Agreement.setAckGroupCntrlNumberGenerator(DEFAULT_FUNCTIONAL_GROUP_CONTROL_NUMBER);
        x12Agreement.setAckTransSetCntrlNumberGenerator(DEFAULT_TRANS_SET_CONTROL_NUMBER_GENERATOR);
        
		/*
		 * Use the outbound agreement for enveloping when one is set
		 */

		if( x12Agreement.getOutboundAgreementForAckEnvelope() == null)
		{
		   x12Agreement.setAckEnvelopingMode(AckEnvelopingMode.DEFAULT);
		}
		else
		{
			x12Agreement.setAckEnvelopingMode(AckEnvelopingMode.OUTBOUND_AGREEMENT);
		}
	}

    public Collection<X12MessagingId> getPartnerX12AppIdsFromMsgIds(String partnerName) {
        ArrayList<X12MessagingId> applicationIds = new ArrayList<X12MessagingId>();

        // A blank or [ANY] partner returns an empty list. A lookup failure is logged and returns
        // what was collected so far.
        if(StringUtils.isBlank(partnerName) || ANY.equals(partnerName)) {
            return applicationIds;
        }
        try {
            Party partner = PartyManagerFactory.getPartyManager().getPartyByName(partnerName);
            Collection<MessagingId> msgIds = MessagingIdExtension.forParty(partner).getMessagingIds();
            for (MessagingId msgId : msgIds) {
                if(!msgId.typeEquals("X12")) {
                    continue;
                }
                applicationIds.add((X12MessagingId)msgId);
            }
        }
        catch (PartyManagerException pme) {
            logger.error("Error retrieving application ids for " + partnerName, pme);
        }
        return applicationIds;
    }

    /**
     * Returns the first of the partner's default messaging ids that is X12 and passes the version
     * check, or null. A null partner gives null. A PartyManagerException is logged and also gives
     * null.
     */
    public MessagingId getPartnerX12DefaultAppIdFromMsgId(Agreement agreement, boolean isSender) {
        try {
            String partnerName = isSender ? agreement.getSender() : agreement.getReceiver();
			Party partner = PartyManagerFactory.getPartyManager().getPartyByName(partnerName);
			if(null == partner) {
				return null;
			}
			// Find the Default AppId for the Partner
			Collection<MessagingId> defaultMsgIds = MessagingIdApi.getDefaultMessagingIDsByPartner(partner);
			for (MessagingId msgId : defaultMsgIds) {
                if (msgId.typeEquals("X12") && doesSatisfyVersionCheck(msgId, agreement)) {
                    return msgId;
				}
			}
        }
        catch (PartyManagerException pme) {
            logger.error("Error retrieving default application id from messaging id", pme);
        }
        return null;
    }

    public String getX12AppIdDisplay(X12MessagingId x12MessagingId) {
        // Example: name "Main", application id "APP1" gives "Main[APP1]". Disabled gives "DISABLED
        // - Main[APP1]".
        String qualifiedApplicationId = (x12MessagingId.getName() + OPEN_BRACE +
                x12MessagingId.getApplicationId() + CLOSE_BRACE);
        if (!x12MessagingId.isEnabled()) {
            qualifiedApplicationId = DISABLED_TEXT + qualifiedApplicationId;
        }
        return qualifiedApplicationId;
    }

    /**
     * Resolution order: [ANY] or blank partner gives null. An inbound agreement using the "all" or
     * "default" flag gives null. An outbound agreement using either flag gets the partner's
     * default X12 id. Otherwise the explicitly chosen messaging id is returned.
     */
    public MessagingId getPartnerX12DefaultAppIdFromAgreement(Agreement agreement, boolean isSender) {
        String partnerName = isSender ? agreement.getSender() : agreement.getReceiver();
        if(ANY.equals(partnerName) || StringUtils.isBlank(partnerName)) {
            return null;
        }
        boolean isAll = isSender ? agreement.isUseAllSenderMessagingId() : agreement.isUseAllReceiverMessagingId();
        boolean isDefault = isSender ? agreement.isUseDefaultSenderMessagingId() : agreement.isUseDefaultReceiverMessagingId();
        if ((isAll || isDefault)) {
            if( INBOUND.equals(agreement.getType())) {
            	// Nothing to do for Inbound
            	return null;
			}
            return getPartnerX12DefaultAppIdFromMsgId(agreement, isSender);
        }
        return isSender ? agreement.getSenderMessagingId() : agreement.getReceiverMessagingId();
    }

    public void addX12DefaultGroupingAgreement(X12Agreement as, Agreement agreement) {
        addX12DefaultGroupingAgreement(as, agreement, null);
    }

    public void addX12DefaultGroupingAgreement(X12Agreement as, Agreement agreement, MessagingProfile messagingProfile) {
        
        if(INBOUND.equals(agreement.getType())) {
            addX12InboundDefaultGroupingAgreement(as, agreement);
        }
        else if(OUTBOUND.equals(agreement.getType())) {
            addX12OutboundDefaultGroupingAgreement(as, agreement, messagingProfile);
        }
    }
    
    /**
     * An inbound default group is added only when both sender and receiver are specific parties,
     * not [ANY]. The application-code flags are set only for ids that resolve to non-null.
     */
    private void addX12InboundDefaultGroupingAgreement(X12Agreement as, Agreement agreement) {
        if(!OUTBOUND.equals(agreement.getType()) && (!agreement.isUseAnySender()) && (!agreement.isUseAnyReceiver())){
            X12GroupingAgreement inboundDefaultGA = new X12GroupingAgreement(DEFAULT_FUNCTIONAL_GROUP_NAME, agreement.getType());
            as.addGroupingAgreement(inboundDefaultGA);
            MessagingId senderMessagingId = getPartnerX12DefaultAppIdFromAgreement(agreement, true);    //true - get the sender's default app id
            MessagingId receiverMessagingId = getPartnerX12DefaultAppIdFromAgreement(agreement, false);   //false - get the receiver's default app id
            
            inboundDefaultGA.setUseAppSenderCode(senderMessagingId!=null);
            inboundDefaultGA.setSenderMessagingId(senderMessagingId);
            inboundDefaultGA.setUseSenderApplicationId(null != inboundDefaultGA.getSenderMessagingId());
            
            inboundDefaultGA.setUseAppReceiverCode(receiverMessagingId!=null);
            inboundDefaultGA.setReceiverMessagingId(receiverMessagingId);
            inboundDefaultGA.setUseReceiverApplicationId(null != inboundDefaultGA.getReceiverMessagingId());
        }
    }
    
    /**
     * Builds the default functional group for an outbound X12 agreement. It is skipped when the
     * receiver is [ANY]. Every "use" flag follows whether the matching value is actually present.
     * A non-null messagingProfile must be an X12 profile, because it is cast without a check.
     */
    private void addX12OutboundDefaultGroupingAgreement(X12Agreement as, Agreement agreement, MessagingProfile messagingProfile) {
        if(!INBOUND.equals(agreement.getType()) && !(agreement.isUseAnyReceiver())){
            X12GroupingAgreement outboundDefaultGA = new X12GroupingAgreement(DEFAULT_FUNCTIONAL_GROUP_NAME, agreement.getType());
            as.addGroupingAgreement(outboundDefaultGA);
            outboundDefaultGA.setUseFunctionalGroupId(true);
            outboundDefaultGA.setSenderMessagingId(getPartnerX12DefaultAppIdFromAgreement(agreement, true));   //true - get's the sender's default app id
            outboundDefaultGA.setUseSenderApplicationId(null != outboundDefaultGA.getSenderMessagingId()); // decided based on if we actually have an appId
            outboundDefaultGA.setUseAppSenderCode(null != outboundDefaultGA.getSenderMessagingId()); // decided based on if we actually have an appId
            outboundDefaultGA.setReceiverMessagingId(getPartnerX12DefaultAppIdFromAgreement(agreement, false));  //false - get's the receiver's default app id
            outboundDefaultGA.setUseReceiverApplicationId(null != outboundDefaultGA.getReceiverMessagingId()); // decided based on if we actually have an appId
            outboundDefaultGA.setUseAppReceiverCode(null != outboundDefaultGA.getReceiverMessagingId()); // decided based on if we actually have an appId

            String groupTimeFormat = DEFAULT_FUNCTIONAL_GROUP_TIME_FORMAT;
            // The profile's time format wins only when it is non-blank. Otherwise "hhmm" is used.
            if(null != messagingProfile && !StringUtils.isBlank(((X12)messagingProfile).getGroupTimeFormat())) {
                groupTimeFormat = ((X12)messagingProfile).getGroupTimeFormat(); //set based on what is in the messaging profile
            }
            // Colons are stripped from either source, e.g. "hh:mm" becomes "hhmm".
            groupTimeFormat = groupTimeFormat.replace(":", "");  //replace any colon
            outboundDefaultGA.setFunctionalGroupTimeFormat(groupTimeFormat);
            outboundDefaultGA.setUseFunctionalGroupTimeFormat(Boolean.TRUE);
            
            // A blank or absent profile value falls back to
            // DEFAULT_FUNCTIONAL_GROUP_CONTROL_NUMBER.
            outboundDefaultGA.setGroupControlNumber(null == messagingProfile ? DEFAULT_FUNCTIONAL_GROUP_CONTROL_NUMBER : 
            										StringUtils.isBlank(((X12)messagingProfile).getGroupControlNumber())? DEFAULT_FUNCTIONAL_GROUP_CONTROL_NUMBER : ((X12)messagingProfile).getGroupControlNumber());
            outboundDefaultGA.setUseGroupControlNumber(Boolean.TRUE);

            // A profile agency code is upper-cased, e.g. "t" becomes "T". A blank or absent one
            // falls back to "X".
            outboundDefaultGA.setResponsibleAgencyCode(null == messagingProfile ? DEFAULT_FUNCTIONAL_GROUP_RESPONSIBLE_AGENCY_CODE : 
            										   StringUtils.isBlank(((X12)messagingProfile).getResponsibleAgencyCode())? DEFAULT_FUNCTIONAL_GROUP_RESPONSIBLE_AGENCY_CODE : ((X12)messagingProfile).getResponsibleAgencyCode().toUpperCase());
            outboundDefaultGA.setUseResponsibleAgencyCode(Boolean.TRUE);
        }
    }
    
    /**
     * Get's the sender routing ids for a given partner
     * @param info
     * @return A map of agreement standard for the sender 
     */
	public Map<String, String> getStandardRoutingIdsForSender(PartnerAgreementInfo info)
	{
        return getStandardRoutingIdsByPartner(info, info.senderPartyName);
	}
	
	/**
	 * Get's all of the routing ids for the given agreement info partner
	 * @param info
	 * 		The agreement info for the partner
	 * @return
	 * 		A map of standard routing ids
	 */
	public Map<String, String> getStandardRoutingIdsForReceiver( PartnerAgreementInfo info )
	{
        return getStandardRoutingIdsByPartner(info, info.receiverPartyName);
	}
	
    /**
     * Builds the choices for a routing id drop-down. Keys are messaging id names and values are
     * routing ids. The LinkedHashMap keeps insertion order, so the "" entry always stays first. A
     * later id with an already used name replaces the value but keeps the original position.
     */
    private Map<String, String> getStandardRoutingIdsByPartner(PartnerAgreementInfo info, String partnerName) {
        // The result is never empty. It always holds at least the "" entry.
        Map<String, String> standards = new LinkedHashMap<String, String>( );

		// The "no routing id" entry reads [ALL] for inbound agreements and [DEFAULT] for every
		// other type.
		String agreementRoutingId = ( INBOUND.equals( info.agreementType ) ? ALL : DEFAULT );
		
		/*
		 * No routing id specified
		 */
		standards.put( "", agreementRoutingId );
		
		/*
		 * No party was specified therefore only the unspecified entry is returned
		 */
        if ( StringUtils.isBlank(partnerName) || partnerName.equals( ANY ) )
		{
			return standards;
		}

		/*
		 * First find the party by name
		 */
		Party party = null;
		
		try
		{
            party = PartyManagerFactory.getPartyManager().getPartyByName(partnerName);
			
			if ( null == party )
			{
				return standards;
			}
		}
		catch ( PartyManagerException pme )
		{
			logger.warn( "Could not get related parties", pme );
			
			return standards;
		}
		
        Collection<MessagingId> messagingIds = MessagingIdExtension.forParty(party).getMessagingIds();
		
		/*
		 * Get the messaging ids for the party for the agreement standard
		 */
		for ( MessagingId msgId : messagingIds )
		{
			// Example: inbound X12 info, party with X12 ids "A" (routing 100, gs-only false) and
			// "B" (no routing id). With x12IsGsOnlyMode false the result is {""="[ALL]",
			// "A"="100"}.
			boolean canAdd = false;
			
			/*
			 * There is no point in worrying about messaging ids that do not already have a routing id
			 */
            if ( StringUtils.isBlank(msgId.getRoutingId()) ) continue;
			
            /*
             * If the messaging id is for edifact and the agreement message id (party) is edifact, then a further
             * check is done for syntax group
             */
            if ( msgId.typeEquals( "EDIFACT" ) && msgId.typeEquals( info.agreementStandard ) && info.isEdifact() )
            {
                // An EDIFACT id of the right standard with a different syntax group is rejected
                // here and does not reach the generic branch below. edifactVersionGroup must be
                // non-null when the info is EDIFACT, because equals is called on it.
                if (info.edifactVersionGroup.equals(((EdifactMessagingId)msgId).getSyntaxGroup()))
                {
                    canAdd = true;
                }
            }
            /*
             * If the messaging id is for x12 and the agreement messaging id (party) is x12, then a further
             * check for groupLevel/interchangeLevel is performed
             */
            else if ( msgId.typeEquals( "X12" ) && msgId.typeEquals( info.agreementStandard ) && info.isX12())
            {
                // X12 ids are kept only when their gs-only mode matches the agreement's processing
                // level.
                if (info.x12IsGsOnlyMode == ((X12MessagingId)msgId).isGsOnlyMode())
                {
                    canAdd = true;
                }
            }
            else if ( msgId.typeEquals( info.agreementStandard ) && null != msgId.getRoutingId() )
            {
                canAdd = true;
            }
            if ( canAdd )
			{
				standards.put( msgId.getName(), msgId.getRoutingId() );
			}
        }
		
		return standards;
    }
	
	/**
	 * requires the messaging ids already be set for the sender
	 * @param agreement
	 * @param party
	 * @return
	 */
	public MessagingId getDefaultMessagingIdByPartner(Agreement agreement, String party){
		
		try
        {
			Party partner = PartyManagerFactory.getPartyManager().getPartyByName(party);
			// Find the Default AppId for the Partner
			Collection<MessagingId> defaultMsgIds = MessagingIdApi.getDefaultMessagingIDsByPartner(partner);
			for (MessagingId msgId : defaultMsgIds) {
                // The standard check comes before the version check for the same reason as in
                // isValidMessagingId. The first matching default wins.
                if (msgId.typeEquals(agreement.getStandard()) && doesSatisfyVersionCheck(msgId, agreement)) {
                    return msgId;
				}
			}
        }
        catch (PartyManagerException pme)
        {
            logger.warn("Could not get parties default messaging id", pme);
        }
		
		return null;
	}
	
	/**
	 * called set after you set the parties
	 * @param agreement
	 */
	public void setCommunitySettings(Agreement agreement) {
		// Sets the sender community and routing id
		Collection<LocalParty> localParties = getSpecifyCommunities(agreement); //defaults all can share if the sender or receiver is me

		// Must run after the parties are set, because getSpecifyCommunities reads them. Only the
		// first candidate is used. A candidate without a default routing id leaves the community
		// settings unchanged.
		LocalParty localParty = localParties.isEmpty() ? null : localParties.iterator().next();

		
		if (null != localParty && (null != localParty.getDefaultRoutingId()))
		{
		    agreement.getAgreementStandard().setCommunity(localParty);
            agreement.getAgreementStandard().setCommunityRoutingId(localParty.getDefaultRoutingId());
        }
		else
		{
			if(logger.isDebugEnabled())
			{
			    logger.debug("No authorization parties were returned for sender, " + agreement.getSender() + 
                             "or " + "for receiver, " + agreement.getReceiver());
			}
		}
	}
	
	/**
	 * get a collection of Local Parties that can be used
	 * @return
	 */
	public Collection<LocalParty> getSpecifyCommunities(Agreement agreement) {
		// Precedence: a local sender, then a local receiver, then the shared authorization parties
		// of a specific sender and receiver. After that come the sender's parties, then the
		// receiver's parties, then all local parties. A PartyManagerException is logged and
		// returns whatever was collected, possibly empty.
		Collection<LocalParty> sharedCommunities = new ArrayList<LocalParty>();
		
		try {
	        if(agreement.getSenderParty() != null && agreement.getSenderParty().isLocal())
	            {
	                sharedCommunities.add((LocalParty) agreement.getSenderParty());
	                return sharedCommunities;
	            }
	            else if (agreement.getReceiverParty() != null && agreement.getReceiverParty().isLocal())
	            {
	                sharedCommunities.add((LocalParty) agreement.getReceiverParty());
	                return sharedCommunities;
	            }
	            // we need to both send and receivers authorization local parties
	            else if(!agreement.isUseAnySender() && !agreement.isUseAnyReceiver()) 
	            {
	               
	                // This branch relies on a non-[ANY] sender and receiver having their parties
	                // set.
	                Collection<LocalParty> sendersLocalParties = agreement.getSenderParty().getAuthorizationLocalParties();
	                Collection<LocalParty> receiversLocalParties = agreement.getReceiverParty().getAuthorizationLocalParties();
	                
	                // both authorization parties need to be set.
	                for (LocalParty sendersLocalParty : sendersLocalParties) {
	                    // Only local parties authorised for both sides are kept, in the sender's
	                    // order.
	                    if(receiversLocalParties.contains(sendersLocalParty)) {
	                        sharedCommunities.add(sendersLocalParty);
	                    }
	                }
	                return sharedCommunities;
	            }
	            // this is only sender filled out
	            else if(!agreement.isUseAnySender()) 
	            {
	                return agreement.getSenderParty().getAuthorizationLocalParties();
	            }
	            // this is only receiver filled out
	            else if(!agreement.isUseAnyReceiver()) 
	            {
	                return agreement.getReceiverParty().getAuthorizationLocalParties();
	            }
	            else
	            {
	                
	                sharedCommunities = PartyManagerFactory.getPartyManager().getLocalParties();
	            }
	       }
	        catch (PartyManagerException pme) {
	            logger.warn("Could not collect the sender and receiver authorization parties", pme);
	       }
		   return sharedCommunities;
	}
	
	/**
	 * Matches standard names case-insensitively against the nine names used by LICENSED_FEATURES.
	 * The string is stored as passed. Other code compares with equals on "X12" and "EDIFACT", so
	 * callers should pass the canonical spelling. XSD and Unspecified are not accepted.
	 */
	public AgreementStandard createAgreementStandard(Agreement agr, String dataName, String sel_agreementStandard) {
		if ("EDIFACT".equalsIgnoreCase(sel_agreementStandard))
		{
			EdifactAgreement ediAgr= new EdifactAgreement(agr);
			ediAgr.setStandard(sel_agreementStandard);
			return ediAgr;
		}
		else if ("HL7v2".equalsIgnoreCase(sel_agreementStandard))
		{
			HL7Agreement hl7Agr= new HL7Agreement(agr);
			hl7Agr.setStandard(sel_agreementStandard);
			return hl7Agr;
		}
		else if ("TRADACOMS".equalsIgnoreCase(sel_agreementStandard))
		{
			TradacomsAgreement trdAgr = new TradacomsAgreement(agr);
			trdAgr.setStandard(sel_agreementStandard);
			return trdAgr;
		}
		else if ("X12".equalsIgnoreCase(sel_agreementStandard))
		{
			X12Agreement x12Agr = new X12Agreement(agr);
			x12Agr.setStandard(sel_agreementStandard);
			return x12Agr; 
		}
		else if ("VDA".equalsIgnoreCase(sel_agreementStandard))
		{
			VdaAgreement vdaAgr = new VdaAgreement(agr);
			vdaAgr.setStandard(sel_agreementStandard);
			return vdaAgr;
		}
		else if ("INHOUSE".equalsIgnoreCase(sel_agreementStandard))
		{
			InHouseAgreement inhouseAgr = new InHouseAgreement(agr);
			inhouseAgr.setStandard(sel_agreementStandard);
			return inhouseAgr;
		}
		else if ("IDOC".equalsIgnoreCase(sel_agreementStandard))
		{
			IdocAgreement idocAgr = new IdocAgreement(agr);
			idocAgr.setStandard(sel_agreementStandard);
			return idocAgr;
		}
		else if ("XML".equalsIgnoreCase(sel_agreementStandard))
		{
			XMLAgreement xmlAgr = new XMLAgreement(agr);
			xmlAgr.setStandard(sel_agreementStandard);
			return xmlAgr; 
		}
		else if ("NACHA".equalsIgnoreCase(sel_agreementStandard))
		{
			NachaAgreement nachaAgr = new NachaAgreement(agr);
			nachaAgr.setStandard(sel_agreementStandard);
			return nachaAgr;
		}
		else {
			// The message reports dataName, not the rejected standard string.
			throw new IllegalArgumentException("Unsupported Messaging ID: " + dataName);
		}
	
	}
	
	public boolean isEdifactAgreementInbound(Agreement agreement, String stdName) {
		return isAgreementInbound(agreement, stdName);
	}
	
	public boolean isHL7AgreementInbound(Agreement agreement, String stdName) {
		return isAgreementInbound(agreement, stdName);
	}
	
	public boolean isTradacomsAgreementInbound(Agreement agreement, String stdName) {
		return isAgreementInbound(agreement, stdName);
	}
	
	public boolean isX12AgreementInbound(Agreement agreement, String stdName) {
		return isAgreementInbound(agreement, stdName);
	}
	
	public boolean isVdaAgreementInbound(Agreement agreement, String stdName) {
		return isAgreementInbound(agreement, stdName);
	}
	
	public boolean isIdocAgreementInbound(Agreement agreement, String stdName) {
		return isAgreementInbound(agreement, stdName);
	}
	
	public boolean isXmlAgreementInbound(Agreement agreement, String stdName) {
		return isAgreementInbound(agreement, stdName);
	}
	
	public boolean isInHouseAgreementInbound(Agreement agreement, String stdName) {
		return isAgreementInbound(agreement, stdName);
	}
	
	public boolean isNachaAgreementInbound(Agreement agreement, String stdName) {
		return isAgreementInbound(agreement, stdName);
	}
	
	public boolean isAgreementInbound(Agreement agreement, String stdName) {
		AgreementStandard ags = agreement.getAgreementStandard();
		// Compares the standard stored on the agreement standard, not on the agreement.
		return (agreement.getType().equals(INBOUND) && 
				ags.getStandard().equals(stdName));
	}
	
	/**
	 * Completeness is judged for the agreement's own direction.
	 */
	public boolean isAgreementComplete(Agreement agreement) {
		return agreement.getAgreementStandard().isComplete(agreement.getType());
	}
	

	/**
	 * An unknown tab name counts as complete.
	 */
	public boolean isAgreementTabComplete(Agreement agreement, String currentTab) {

		if (currentTab.equals("IdentificationTab"))
			return agreement.getAgreementStandard().isIdentificationComplete();
		else if (currentTab.equals("InboundTab"))
			return agreement.getAgreementStandard().isInboundComplete();
		else if (currentTab.equals("OutboundTab"))
			return agreement.getAgreementStandard().isOutboundComplete();
		else if (currentTab.equals("TransportTab"))
			return agreement.getAgreementStandard().isTransportComplete();
		else if (currentTab.equals("AttributesTab"))
			return !agreement.isARequiredAttributeValueMissing();
		else if (currentTab.equals("GroupingTab"))
			return agreement.getAgreementStandard().isGroupingComplete(agreement.getType());
		else if (currentTab.equals("DocAgreementsTab"))
			return agreement.getAgreementStandard().areDocAgreementsComplete(agreement.getType());
		else
			return true;
	}
	
	
	public boolean isTransportSettingsComplete(Agreement agreement, boolean overrideAckTransportReceiver,
			Party ackTransportReceiver) {
		
		// The dangling else binds as indented. A local sender is complete only when the ack
		// transport receiver is overridden and set. A null or remote sender is always complete.
		if(agreement.getSenderParty() != null && agreement.getSenderParty().isLocal())
			if(overrideAckTransportReceiver)
				return (ackTransportReceiver != null);
			else
				return false;
		else
			return true;
	}
	
	public boolean isTransportSettingsComplete(Agreement agreement, boolean overrideAckTransportReceiver,
			Party ackTransportReceiver, ExchangePoint ackDeliveryExchange) {
		
		// A remote sender with no ack delivery exchange needs a default business protocol. A local
		// sender follows the same rule as the three-argument overload.
		if(agreement.getSenderParty() != null){
			if(agreement.getSenderParty().isLocal()){
                if (overrideAckTransportReceiver){
                    return (ackTransportReceiver != null);
                }else{ 
                    return false;
                }
			}else {
				// a BP is required if an EPP is not defined
				if(ackDeliveryExchange == null){
					BusinessProtocol bp = agreement.getSenderParty().getDefaultBusinessProtocol();
					if(null == bp){
						return false;
					}
				}
			}
		}
		return true;
	}
	
	public boolean testAgreementClass(Agreement agreement, String classPackage) {

		AgreementStandard ags = agreement.getAgreementStandard();
		return (ags.getClass().toString().equals(classPackage));
		
	}
	
	public AgreementStandard getAgreementStandard(Agreement agr) {
		return agr.getAgreementStandard();
	}
	
	/**
	 * Get's all the routing ids for the specified partner.
	 * 
	 * 
	 * @param communityName
	 * 		The name of the community
	 * @return
	 * 		The collection of routing ids. Will never return null. The routing ids are added to the collection since
	 * 		a community can have 0 to many routing ids.
	 */
	public Collection<String> getCommunityRoutingIds(String communityName)
	{
		// The result is never null. Blank names, unknown parties, parties without routing ids and
		// lookup failures all give an empty collection.
		Collection<String> routingIds = new ArrayList<String>(); 
		
		/*
		 * Can occur when a party is initially chosen at the combo box.
		 */
        if (StringUtils.isBlank(communityName))
		{
			return routingIds;
		}			
		
		try
		{
			/*
			 * This can happen when the user selects '[ANY]' from the combo box
			 */
            Party party = PartyManagerFactory.getPartyManager().getPartyByName(communityName);
			if ( party != null && party.getRoutingIds() != null )
			{
				for ( RoutingId routingId : party.getRoutingIds() )
				{
					routingIds.add(routingId.getId());
				}
			}
		}
		catch (PartyManagerException e)
		{
			logger.error("Error trying to find partner.", e);
		}
		

		
		return routingIds;
	}		

	/*
	 * Check to see if the sender routing id is set or not
	 */
	public boolean isSenderRoutingIdSet(Agreement agreement) {
		// Inbound agreements use the "all" flag and outbound agreements use the "default" flag to
		// mean "no specific routing id".
		if(agreement.getType().equals(INBOUND))
			return ( (!agreement.isUseAnySender()) &&  (!agreement.isUseAllSenderMessagingId()) );
		else
			return ( (!agreement.isUseAnySender()) &&  (!agreement.isUseDefaultSenderMessagingId()) );
	}
	
	/*
	 * Check to see if the receiver routing id is set or not
	 */
	public boolean isReceiverRoutingIdSet(Agreement agreement) {
		if(agreement.getType().equals(INBOUND))
			return ( (!agreement.isUseAnyReceiver()) &&  (!agreement.isUseAllReceiverMessagingId()) );
		else
			return ( (!agreement.isUseAnyReceiver()) &&  (!agreement.isUseDefaultReceiverMessagingId()) );
	}
	

	public boolean isAgreementSenderSet(Agreement agreement) {
		// For an outbound agreement any specific sender counts as set. For an inbound one the
		// "all" flag must also be on. Any other type is never set.
		return ( (!agreement.isUseAnySender()) &&
		         (agreement.getType().equals(OUTBOUND) || (  
		         (agreement.getType().equals(INBOUND)) && agreement.isUseAllSenderMessagingId() )) );
	}

	public boolean isAgreementReceiverSet(Agreement agreement) {
		
		return ( (!agreement.isUseAnyReceiver()) &&
		         (agreement.getType().equals(OUTBOUND) || (  
		         (agreement.getType().equals(INBOUND)) && agreement.isUseAllReceiverMessagingId() )) );
	}

	public MessagingId getMessagingIdByStandard(boolean isSender, AgreementStandard agreementStandard) {
        return isSender ? agreementStandard.getOwningAgreement().getSenderMessagingId() : 
            agreementStandard.getOwningAgreement().getReceiverMessagingId();
	}

	public boolean isRoutingIdEqualAll(boolean isSender, AgreementStandard agreementStandard) {
		
		Agreement agreement = agreementStandard.getOwningAgreement();
		boolean isAll = isSender ? agreement.isUseAllSenderMessagingId() : agreement.isUseAllReceiverMessagingId();
		return ((agreement.getType().equals(INBOUND)) &&  isAll );		
	}
	
	public boolean isRoutingIdEqualAll(boolean isSender, Agreement agreement) {

		boolean isAll = isSender ? agreement.isUseAllSenderMessagingId() : agreement.isUseAllReceiverMessagingId();
        return ((agreement.getType().equals(INBOUND)) &&  isAll );		
	}

	public String getPartnerIdentifier(Agreement ag, Class className, String methodName, boolean isSender)
	{
        // Resolution order: [ALL] for an inbound "all" flag. Then [ALL] or [DEFAULT] when no
        // messaging id is set. Otherwise the value returned by methodName, a public no-argument
        // getter on className.
        if(isRoutingIdEqualAll(isSender, ag)) {
		   return ALL;
		}
		MessagingId messagingId = isSender ? ag.getSenderMessagingId() : ag.getReceiverMessagingId();
		if (messagingId == null )
		{
			return  (ag.getType().equals(INBOUND))? ALL : DEFAULT;
		}
		
		String result = "";
		try {
		    
		    // Any lookup, invocation or cast failure, including a non-String result, is logged and
		    // yields "".
		    Method m = className.getMethod(methodName);
		    result = (String)m.invoke(messagingId, (Object[])null);
		}        
		catch (Exception e)
		{
		    logger.warn("Could not find method, " + methodName + " for getting the partner identification", e);
		}
		
		return result;
		
	}
	
	public String getPartnerIdentifier(MessagingId messagingId, Class className, String methodName)
	{
		// A null messaging id yields "" without any reflective call.
		String result = "";
		if (messagingId != null )
		{
			try {
			    
			    Method m = className.getMethod(methodName);
			    result = (String)m.invoke(messagingId, (Object[])null);
			}        
			catch (Exception e)
			{
			    logger.warn("Could not find method, " + methodName + " for getting the partner identification, messaging id was:" + messagingId, e);
			}
		}
		
		return result;
		
	}

	
	
	public String getPartnerIdentifier(Class className, String methodName, AgreementStandard agreementStandard, boolean isSender)
	{
		// Same resolution as the agreement overload, reading the agreement through the standard's
		// owning agreement.
		if(isRoutingIdEqualAll(isSender, agreementStandard)) {
			return ALL;
		}
		
		MessagingId msgId = getMessagingIdByStandard(isSender, agreementStandard);
				
		if (msgId == null )
		{
			 return (agreementStandard.getOwningAgreement().getType().equals(INBOUND))? ALL : DEFAULT;
		}

		String result = "";
		try {
		    
		    Method m = className.getMethod(methodName);
		    result = (String)m.invoke(msgId, (Object[])null);
		}        
		catch (Exception e)
		{
		    logger.warn("Could not find method, " + methodName + " for getting the partner identification", e);
		}
		
		return result;
	}

	public boolean isAgreementUnique(Agreement agreement)
	    throws B2BiException
	{
	    // Two-stage check. The identification hash narrows the candidates to enabled agreements. A
	    // second hash then decides: the document agreement hash for inbound, the enveloping hash
	    // for others. A clash throws B2BiException carrying the other agreement's name. The method
	    // otherwise returns true.
	    int hashcode = agreement.computeAgreementIdentificationHashCode();
	    
	    EntityManager entityManager = PersistenceUtil.currentEntityManager();
	    LegacyQuery<Agreement> query = PersistenceUtil.createLegacyQuery(entityManager, Agreement.class);
	    query.appendEQ("identificationHashCode", hashcode);
	    query.appendAnd();
	    query.appendEQ("enabled", true);
	    Collection<Agreement> matchingAgreements = query.execute();
	    if (!matchingAgreements.isEmpty()) {
	        for (Agreement matchingAgreement : matchingAgreements) {
	            // Identity comparison. The edited agreement is skipped only when the query returns
	            // the same managed instance.
	            if (matchingAgreement == agreement) {
	                continue; // agreement is the one we're editing
	            } else if (!isSecondaryAttributesUnique(agreement, matchingAgreements)) {
	                throw new B2BiException(matchingAgreement.getName());
	            }
	        }
	    }
	    return true; // else no hash collision
	
	}

	/**
	 * Inbound agreements are compared by their document agreements, all other types by their
	 * enveloping settings.
	 */
	private boolean isSecondaryAttributesUnique(Agreement agreement, Collection<Agreement> matchingAgreements)
	        throws B2BiException {
 
	    return (agreement.getType().equals(INBOUND) ? 
	        isDocumentAgreementUnique(agreement, matchingAgreements) :
	        isEnvelopingUnique(agreement, matchingAgreements));
	}


	/**
	 * 
	 * Check for uniqueness of the documents in the suite of agreements which
	 * the agreeement identification properties are matching.
	 * 
	 * @param agreement
	 * @param matchingAgreements
	 * @return
	 * @throws B2BiException
	 */
	private boolean isDocumentAgreementUnique(Agreement agreement, Collection<Agreement> matchingAgreements) throws B2BiException
	{
	    // Disabled agreements never clash. The agreement itself is skipped by identity.
	    for (Agreement matchingAgreement : matchingAgreements) {
	        if(!matchingAgreement.isEnabled()) {
	            continue;
	        }
	        int envHashCode = matchingAgreement.getAgreementStandard().getDocumentAgreementHashCode();
	        if (matchingAgreement == agreement) {
	            continue; // agreement is the one we're editing
	        } else if (envHashCode == agreement.getAgreementStandard().getDocumentAgreementHashCode()) {
	            throw new B2BiException(matchingAgreement.getName());
	        }
	    }
	    return true; // else no hash collision
	}


    /**
     * Same rules as isDocumentAgreementUnique, but comparing the computed enveloping hash.
     */
    private boolean isEnvelopingUnique(Agreement agreement, Collection<Agreement> matchingAgreements) throws B2BiException {
        for (Agreement matchingAgreement : matchingAgreements) {
            if(!matchingAgreement.isEnabled()) {
                continue;
            }
            int envHashCode = matchingAgreement.getAgreementStandard().computeEnvelopingHashCode();
            if (matchingAgreement == agreement) {
                continue; // agreement is the one we're editing
            } else if (envHashCode == agreement.getAgreementStandard().computeEnvelopingHashCode()) {
                throw new B2BiException(matchingAgreement.getName());
            }
        }
        return true; // else no hash collision
    }
    
    public static void setUniqueVdaRoleIdentifier(Agreement agreement, VdaAgreement vda) {
        
        String oppositeRole = getInstance().getOppositeRole(vda.getRole());
        
        // Builds a pair key from party name, role and routing id on each side. An inbound and an
        // outbound agreement between the same parties end up with identical customer and supplier
        // properties. getVdaAgreementsByPartnerAndMessagingId matches them on these properties.
        String senReceivNullValuePrefix = "Sender";
        String receivSenderNullValuePrefix = "Receiver";
        
        // A missing party becomes "SenderAny" or "ReceiverAny", so agreements with [ANY] still get
        // a stable key.
        String senderAny = (agreement.getSenderParty() == null)? senReceivNullValuePrefix + "Any" : agreement.getSenderParty().getPartyName();
        String receiverAny = (agreement.getReceiverParty() == null)? receivSenderNullValuePrefix + "Any" : agreement.getReceiverParty().getPartyName();
        
        // set the same role identifier for inbounds and outbounds so we can identify them later
        String roleA = senderAny.concat(vda.getRole()).concat( null == agreement.getSenderMessagingId()? "" :
                                                              agreement.getSenderMessagingId().getRoutingId());
        
        String roleB = receiverAny.concat(oppositeRole).concat( null == agreement.getReceiverMessagingId()? "" :
                                                               agreement.getReceiverMessagingId().getRoutingId());
        // the customer value always goes to the customerProperty
        if (roleA.contains("Customer")) {
        	// Example: sender P1 with role Customer and routing id 100, receiver P2 with routing
        	// id 200. This gives customer "P1Customer100" and supplier "P2Supplier200". The
        	// reverse agreement from P2 (Supplier) to P1 gives roleA "P2Supplier200" and roleB
        	// "P1Customer100", which stores the same two values.
        	vda.setCustomerProperty(roleA);	
        	vda.setSupplierProperty(roleB);
        } else {
        	vda.setCustomerProperty(roleB);
        	vda.setSupplierProperty(roleA);
        }      
        
    }
    
    /**
     * 
     * Create the VDA role for vda agreements based on if the use is creating
     * inbound or outbound agreements.
     * 
     * @param agreement
     * 			  The agreement
     * @param senderProfile
     * 			  The vda messaging profile for the sender. This is only used for inbounds
     * @param receiverIbProfile
     * 			  The vda messaging profile for the receiver. This is only used for outbounds
     */
	public static void createVdaRole(Agreement agreement, Vda senderProfile, Vda receiverIbProfile) {

		// Role can't come from user 
		VdaAgreement agr = (VdaAgreement) agreement.getAgreementStandard();

		// if no sender selected, return default role
		if(null == agreement.getSenderParty()) {
			// With no sender party the role is always Customer.
			agr.setRole("Customer");
			return;
		}

        // The outbound branch applies only when the receiver's profile has a non-blank role, and
        // then takes the opposite role. Every other case, including an outbound without such a
        // role, uses the inbound branch. That branch dereferences senderProfile, so it must be
        // non-null there.
        if (agreement.getType().equals(OUTBOUND) && (receiverIbProfile != null && !StringUtil.isNullEmptyOrBlank(receiverIbProfile.getRole()))){   //Outbound

			// Find inbound on receiver
			agr.setRole(getInstance().getOppositeRole(receiverIbProfile.getRole()));

		}else {  // Inbound

			if(!StringUtil.isNullEmptyOrBlank(senderProfile.getRole())){
				agr.setRole(senderProfile.getRole());
			}else { // default all inbounds to Customer's, for simplicity
				agr.setRole("Customer");
			}
		}
	}

	/**
	 * Anything other than exactly "Customer" maps to "Customer", so the result is never Supplier
	 * unless the input is "Customer". role must be non-null.
	 */
	private String getOppositeRole(String role) {
		return role.equals("Customer") ? "Supplier" : "Customer";
	}
	
	
	public static Collection<AgreementInfo> getAgreementInfosUsingAgreement(Agreement agreement) {
		EntityManager entityManager = PersistenceUtil.currentEntityManager();
        LegacyQuery<AgreementInfo> query = PersistenceUtil.createLegacyQuery(entityManager, AgreementInfo.class);
        query.appendEQ("agreement", agreement);
        return (Collection<AgreementInfo>)query.execute();
	}

	
	public static boolean isAgreementInUse(Agreement agreement)
	{
		/*
		 * In use if other agreements reference it for ack enveloping
		 */
		if ( !getAgreementStandardsUsingOBAgreement(agreement).isEmpty() )
		{
			return true;
		}
		
		if ( !getAgreementInfosUsingAgreement(agreement).isEmpty() )
		{
			return true;
		}
		
		return false;
	}
	
	
	/************************************ Agreement Form Helper Methods ************************************/
	

	/**
	 * 
	 * @param partyId
	 * @return The party associated with the given party name.
	 */
	public Party getAgreementPartyByName(String partyId) {
		
		// Blank ids return null without a lookup. A PartyManagerException is logged and also
		// returns null.
		if ( StringUtils.isBlank(partyId) )
		{
			return null;
		}
		
		Party p = null;
		
		try
		{
            p = PartyManagerFactory.getPartyManager().getPartyByName(partyId);
		}
		catch (PartyManagerException pme)
		{
			logger.warn("Could not locate party " + partyId, pme);
		}
		
		return p;
	}

    public static EntityManager getEntityManager() {
        return PersistenceUtil.currentEntityManager();
    }

    public String getSenderParty(Agreement agr) {
        return getParty(agr, true);
    }

    public String getReceiverParty(Agreement agr) {
        return getParty(agr, false);
    }

    public String getSenderPartyId(Agreement agr) {
        return getPartyId(agr, true);
    }

    public String getReceiverPartyId(Agreement agr) {
        return getPartyId(agr, false);
    }
    
    private String getPartyId(Agreement agr, boolean isSender) {
        Party p = isSender? agr.getSenderParty() : agr.getReceiverParty();
        return (null == p)? "" : p.getObjectIdAsString();
    }

    public String getParty(Agreement agr, boolean isSender) {
        Party p = isSender? agr.getSenderParty() : agr.getReceiverParty();
        return (null == p)? ANY : p.getPartyName();
    }

	public void setPartyInfo(Agreement agreement, String senderPartyId, String receiverPartyId) {
	    // [ANY] is stored as a null party. The arguments must be non-null. Blank or unknown names
	    // resolve to null, and a lookup failure is logged and also gives null.
	    agreement.setSenderParty((!senderPartyId.equals(ANY)) ? getAgreementPartyByName(senderPartyId) : null);
	    agreement.setReceiverParty((!receiverPartyId.equals(ANY)) ? getAgreementPartyByName(receiverPartyId) : null);
	}
	
	public void setRoutingInfo(Agreement agreement, String senderRoutingIdName, String receiverRoutingIdName) {
		// Reads the parties, so call setPartyInfo first. A null party always gives a null
		// messaging id.
		Party agreementSenderParty = agreement.getSenderParty();
		MessagingId senderMessagingId = (agreementSenderParty != null)?
		    MessagingIdExtension.forParty(agreementSenderParty).getMessagingIdByName(senderRoutingIdName) : null;
		agreement.setSenderMessagingId(senderMessagingId);
		Party agreementReceiverParty = agreement.getReceiverParty();
		MessagingId receiverMessagingId = (agreementReceiverParty != null)?
			MessagingIdExtension.forParty(agreementReceiverParty).getMessagingIdByName(receiverRoutingIdName) : null;
		agreement.setReceiverMessagingId(receiverMessagingId);
	}

    public String getMessagingIdName(Agreement agreement, boolean sender) {
        MessagingId msgId = sender? agreement.getSenderMessagingId() : agreement.getReceiverMessagingId();
        if (msgId == null)
        {
            return INBOUND.equals(agreement.getType())? ALL : DEFAULT;
        }
        return msgId.getName();
    }

    public String getFormattedDynamicMessagingId(String partyId, 
            String messagingIdName, String defaultName) {
        // If no party is found for the id, then return default name
        Party party = getAgreementPartyByName(partyId);
        if(null == party) {
            return defaultName;
        }
        Collection<MessagingId> partyMessagingIds = MessagingIdExtension.forParty(party).getMessagingIds();
        //If no messaging Ids associated with party, return default name
        if(partyMessagingIds.isEmpty()) {
        	return defaultName;
        }
        // Names match case-insensitively and the first match wins. No party, no ids or no match
        // all return defaultName.
        for(MessagingId partyMessagingId : partyMessagingIds) {
            //If the messaging id's name matched the messagingId name passed in, 
            //return the formatted name[content] messaging id 
            if(partyMessagingId.getName().equalsIgnoreCase(messagingIdName)) {
                return getFormattedDynamicMessagingId(partyMessagingId);
            }
        }
        //If matching name is not found, return default name
        return defaultName;
    }
    
    
    public String getFormattedDynamicMessagingId(MessagingId msgId) {
        if(null == msgId) {
            return null;
        }
        if(!msgId.isEnabled()) {
            // Example: name "Main", routing "100" gives "Main[100]". Disabled gives "DISABLED -
            // Main[100]".
            return (DISABLED_TEXT + msgId.getName() + OPEN_BRACE + msgId.getRoutingId() + CLOSE_BRACE);
        }
        return (msgId.getName() + OPEN_BRACE + msgId.getRoutingId() + CLOSE_BRACE);
    }
    
    
    public String getFormattedDynamicMessagingIdContent(MessagingId msgId) {
        if(null == msgId) {
            return null;
        }
        if(!msgId.isEnabled()) {
            return (DISABLED_TEXT + msgId.getRoutingId());
        }
        return (msgId.getRoutingId());
    }
    
    

	public boolean canAgreementBeEnabled(Agreement agreementToEnable) {
		/*
		 * If any of the following verifications return false, then the agreement can't be enabled.
		 */
		return ((areMessagingIdsEnabled(agreementToEnable) && 
					!functionalGroupsHasDisabledMsgId(agreementToEnable) && 
						isAckServiceEnabled(agreementToEnable) &&
							isAckOBAgreementEnabled(agreementToEnable)));
	}

    public void validateAndSetMessagingId(Agreement agreement, boolean isSender) {
        boolean valid = true;
        if (isSender && agreement.getSenderMessagingId() != null && !agreement.getSenderMessagingId().isComplete())
        {
            valid = false;
            removeLinkedRoutingId(agreement.getSenderMessagingId());
            agreement.setSenderMessagingId(null);
        }
        else if (agreement.getReceiverMessagingId() != null && !agreement
                .getReceiverMessagingId().isComplete())
        {
            valid = false;
            removeLinkedRoutingId(agreement.getReceiverMessagingId());
            agreement.setReceiverMessagingId(null);
        }
        if (!valid)
        {
            agreement.setEnabled(false);
            logger.warn("Incomplete agreement with incomplete messaging ids " + agreement.getName() + ".  Disabling" +
                        " agreement and setting identification to null");
        }
    }

    /**
     * Only acts when the id has a routing id. The owning party's routing id with that value is
     * then removed, and the outcome is logged.
     */
    private void removeLinkedRoutingId(MessagingId msgId)
    {
        String routingId = msgId.getRoutingId();
		String messagingIdName = msgId.getName();
        if (null != routingId)
        {
            logger.warn("Attempting to remove linked routing id for messaging id " + messagingIdName);
            Party associatedParty = msgId.getOwningMessagingIdExtension().getAssociatedParty();
            if (associatedParty.removeRoutingId(new RoutingId(null, routingId)))
            {
                logger.warn("Removed linked routing id " + routingId + ". You will need to configure a new" +
                            " routing id for "+ "messaging id " + messagingIdName);
            }
        }
    }
	
	/**
	 * @return false if this agreement has either a sender 
	 * or receiver message Id that is disabled.
	 * 
	 */
	public boolean areMessagingIdsEnabled(Agreement agreementToEnable) {
		
		if(agreementToEnable.getSenderMessagingId() != null && !agreementToEnable.getSenderMessagingId().isEnabled()) {
			return false;
		}else if(agreementToEnable.getReceiverMessagingId() != null && !agreementToEnable.getReceiverMessagingId().isEnabled()){
			return false;
		}
		
		return true;
	}

	/**
	 * Checks if any of the Functional Groups with X12 Agreements have a disabled messaging id.
	 * @return
	 * 			true if a disabled messging id was found and false if not.
	 */
	@SuppressWarnings("unchecked")
	public boolean functionalGroupsHasDisabledMsgId(Agreement agreementToEnable) {

		/*
		 * Get all of the functional groups and check if any of their messaging ids exists and is disabled
		 */
		List<GroupingAgreement> groupingAgreements = agreementToEnable.getAgreementStandard().getGroupingAgreements();
		for(GroupingAgreement group: groupingAgreements) {
			// Only X12 grouping agreements are inspected. For other standards this always returns
			// false.
			if("X12".equals(agreementToEnable.getStandard())){
				X12GroupingAgreement groupingAgreement = (X12GroupingAgreement) group;
                                if(null != groupingAgreement.getSenderMessagingId()) {
                                    if(!groupingAgreement.getSenderMessagingId().isEnabled()) {
                                        return true;
                                    }
                                }
                                if(null != groupingAgreement.getReceiverMessagingId()){
                                    if(!groupingAgreement.getReceiverMessagingId().isEnabled()) {
                                        return true;
                                    }
                                }
			}
		}

		return false;
	}
	
	/**
	 * Check if the associated document service's enabled property is set to true.
	 * @param agreementToEnable
	 * @return
	 * 		true if it is enabled or not set
	 */
	public boolean isAckServiceEnabled(Agreement agreementToEnable){
		if("X12".equals(agreementToEnable.getStandard())){
			X12Agreement ag = (X12Agreement) agreementToEnable.getAgreementStandard();
			// Only X12 and EDIFACT carry an ack document service. A missing one counts as enabled.
			return (ag.getDocumentService()==null||ag.getDocumentService().isEnabled());
		}else if("EDIFACT".equals(agreementToEnable.getStandard())){
			EdifactAgreement ag = (EdifactAgreement) agreementToEnable.getAgreementStandard();
			return (ag.getDocumentService()==null||ag.getDocumentService().isEnabled());
		}else{
			return true;
		}
	}
	
	/**
	 * Check if the referenced outbound agreements enabled property is set to true.
	 * @param agreementToEnable
	 * @return
	 * 		true if it is enabled or not set
	 */
	public boolean isAckOBAgreementEnabled(Agreement agreementToEnable){
		if("X12".equals(agreementToEnable.getStandard())){
			X12Agreement ag = (X12Agreement) agreementToEnable.getAgreementStandard();
			// A missing ack outbound agreement counts as enabled. Standards other than X12 and
			// EDIFACT always pass.
			return (ag.getOutboundAgreementForAckEnvelope()==null || ag.getOutboundAgreementForAckEnvelope().isEnabled());
		}else if("EDIFACT".equals(agreementToEnable.getStandard())){
			EdifactAgreement ag = (EdifactAgreement) agreementToEnable.getAgreementStandard();
			return (ag.getOutboundAgreementForAckEnvelope()==null || ag.getOutboundAgreementForAckEnvelope().isEnabled());
		}else{
			return true;
		}
	}
	
	public void removeTransportReceiverSettings(X12Agreement x12Agreement) {
		// Clears the ack transport override and both receiver values together, so none of them is
		// left half set.
		x12Agreement.setOverrideAckTransportReceiver(false);
		x12Agreement.setAckTransportReceiver(null);
		x12Agreement.setAckTransportReceiverRoutingId(null);
	}
	public void removeTransportReceiverSettings(EdifactAgreement x12Agreement) {
		x12Agreement.setOverrideAckTransportReceiver(false);
		x12Agreement.setAckTransportReceiver(null);
		x12Agreement.setAckTransportReceiverRoutingId(null);
	}
	public void removeTransportReceiverSettings(HL7Agreement hl7Agreement) {
		hl7Agreement.setOverrideAckTransportReceiver(false);
		hl7Agreement.setAckTransportReceiver(null);
		hl7Agreement.setAckTransportReceiverRoutingId(null);
	}

	
	public static void updateReferencingAgreements(Agreement agreement) {
		
		//Sets agreement complete field for all inbounds dependent on the agreement
		
		for ( AgreementStandard agrStandard : getAgreementStandardsUsingOBAgreement(agreement) ) {
			// Recomputes the stored isComplete flag of every standard whose ack envelope points at
			// this outbound agreement. Call it after changing the outbound agreement, because
			// getAgreementsForAckEnv filters on that flag.
			agrStandard.setIsComplete(agrStandard.isComplete(agrStandard.getOwningAgreement().getType()));
		}
		
	
	}
	
	public static void updateReferencingAgreementInfos(Agreement agreement) {
	    
	    for ( AgreementInfo info : getAgreementInfosUsingAgreement(agreement) ) {
            MetadataProfile metadataProfile = MetadataProfileApi.getMetadataProfileFromAgreementInfo(info);

            // A metadata profile takes precedence. Only when the info has none is the owning
            // document agreement's standard recomputed, always as inbound.
            if (metadataProfile != null) {
                metadataProfile.setComplete(MetadataProfileApi.getInstance().isComplete(metadataProfile));
            } else {
                DocumentAgreement docAgreement = DocumentAgreementApi.getDocumentAgreementFromAgreementInfo(info);
                if (docAgreement != null) {
                    AgreementStandard agreementStandard = docAgreement.getOwningAgreementStandard();
                    agreementStandard.setIsComplete(agreementStandard.isComplete(INBOUND));
                }
            }
	    }
	}
	
	public static void clearAgreementInfoDeliveryExchange(Agreement agr) {
		// Only detaches the delivery exchange on the loaded infos. This method does not commit.
		EntityManager entityManager = PersistenceUtil.currentEntityManager();
        LegacyQuery<AgreementInfo> query = PersistenceUtil.createLegacyQuery(entityManager, AgreementInfo.class);
        query.appendEQ("agreement", agr);
        Collection<AgreementInfo> infos = (Collection<AgreementInfo>) query.execute(); 
        
        for (AgreementInfo info : infos){
        	info.setDeliveryExchange(null);
        }
	}
	
	/**
	 * Just a container for functional-group dropdowns, There is no attempt to convert to an xml form
	 *
	 */
	public static class PartnerAgreementInfo
	{
		public String senderPartyName;
		public String receiverPartyName;
		public String agreementType;
		public String agreementStandard;
		public String edifactVersionGroup;
		public boolean x12IsGsOnlyMode;
		
		public PartnerAgreementInfo() {}
		
		/**
		 * Fields from a stored agreement are loaded first. Every non-blank argument then overrides
		 * them, so an explicit value always wins.
		 */
		public PartnerAgreementInfo( String agreementId, String senderPartyName, String receiverPartyName, String agreementType, String agreementStandard, String edifactVersionGroup, String x12ProcessingLevel )
		{
			if ( StringUtils.isNotBlank(agreementId) )
			{
				// An id that fails to parse or is not found leaves the fields unset, because
				// initFromAgreement ignores null.
				initFromAgreement( AgreementsApi.getInstance().getAgreementById( agreementId ) );
			}
			
			if ( StringUtils.isNotBlank(senderPartyName) )
			{
				this.senderPartyName = senderPartyName;
			}
			
			if ( StringUtils.isNotBlank(receiverPartyName) )
			{
				this.receiverPartyName = receiverPartyName;
			}
			
			if ( StringUtils.isNotBlank(agreementType) )
			{
				this.agreementType = agreementType;
			}
			
			if ( StringUtils.isNotBlank(agreementStandard) )
			{
				this.agreementStandard = agreementStandard;
			}
			
			if ( StringUtils.isNotBlank(edifactVersionGroup) )
			{
				this.edifactVersionGroup = edifactVersionGroup;
			}
			
			if ( StringUtils.isNotBlank(x12ProcessingLevel) )
			{
				// "groupLevel" means gs-only mode. Any other non-blank value sets it false. A
				// blank value keeps what the agreement supplied.
				this.x12IsGsOnlyMode = "groupLevel".equals(x12ProcessingLevel);
			}
			
		}
		
		private void initFromAgreement( Agreement agreement )
		{
			if ( agreement != null )
			{
				this.senderPartyName = agreement.getSender();
				this.receiverPartyName = agreement.getReceiver();
				this.agreementType = agreement.getType();
				this.agreementStandard = agreement.getStandard();
				
				AgreementStandard as = agreement.getAgreementStandard();
				
				// isEdifact and isX12 read agreementStandard, which must be assigned above before
				// this check.
				if ( isEdifact() )
				{
					this.edifactVersionGroup = ((EdifactAgreement)as).getVersionGroup();
				}
				else if ( isX12() )
				{
					this.x12IsGsOnlyMode = ((X12Agreement)as).isGsOnlyMode();
				}
			}
		}
		
		public boolean isEdifact()
		{
			return "EDIFACT".equals( this.agreementStandard );
		}
		
		public boolean isX12()
		{
			return "X12".equals( this.agreementStandard );
		}		
		
		public boolean isVda()
		{
			return "VDA".equals( this.agreementStandard );
		}		
	}

	public static Collection<Agreement> getAgreementsByPartnerAndMessagingId(Agreement agreement) { 
		// Finds enabled agreements with the same type, standard, parties and messaging ids. The
		// result includes the given agreement if it is stored and enabled.
		EntityManager entityManager = PersistenceUtil.currentEntityManager();
        LegacyQuery<Agreement> query = PersistenceUtil.createLegacyQuery(entityManager, Agreement.class);
        query.appendEQ("type", agreement.getType());
        query.appendAnd();
        query.appendEQ("standard", agreement.getStandard());	
        query.appendAnd();
        // A null value is matched with IS NULL instead of equality, because a null stands for
        // [ANY] or "no id". A comparison with NULL in SQL is never true.
        if(null == agreement.getSenderParty()) {
            query.appendIsNull("senderParty");
        } else {
            query.appendEQ("senderParty", agreement.getSenderParty());
        }
        query.appendAnd();
        if(null == agreement.getReceiverParty()) {
            query.appendIsNull("receiverParty");
        } else {
            query.appendEQ("receiverParty", agreement.getReceiverParty());
        }
        query.appendAnd();
        if(null == agreement.getSenderMessagingId()) {
            query.appendIsNull("senderMessagingId");
        } else {
            query.appendEQ("senderMessagingId", agreement.getSenderMessagingId());
        }
        query.appendAnd();
        if(null == agreement.getReceiverMessagingId()) {
            query.appendIsNull("receiverMessagingId");
        } else {
            query.appendEQ("receiverMessagingId", agreement.getReceiverMessagingId());
        }        
        query.appendAnd();
        query.appendEQ("enabled", true);	
        query.appendAscendingOrder("name");
        return query.execute();
	}
	
	public static Collection<Agreement> getVdaAgreementsByPartnerAndMessagingId(Agreement agreement) { 
        
	    // Matches on the pair keys built by setUniqueVdaRoleIdentifier, so the counterpart
	    // agreements in both directions are returned. The agreement itself is included too, when
	    // it is stored.
	    VdaAgreement vdaAgreement = (VdaAgreement)agreement.getAgreementStandard();
	    Collection<Agreement> agreements = new ArrayList<Agreement>();
	    EntityManager entityManager = PersistenceUtil.currentEntityManager();
        LegacyQuery<VdaAgreement> query = PersistenceUtil.createLegacyQuery(entityManager, VdaAgreement.class);
        query.appendEQ("customerProperty", vdaAgreement.getCustomerProperty());
        query.appendAnd(); 
		query.appendEQ("supplierProperty", vdaAgreement.getSupplierProperty());
		Collection<VdaAgreement> vdaAgreements = query.execute();   
		for (VdaAgreement vda : vdaAgreements)
			agreements.add(vda.getOwningAgreement());
		return agreements;
	}
	
	/**
	 * Builds the composite VDA messaging id value, customer routing id first.
	 */
	public static String getVdaCompositeMsgIdValue(VdaAgreement vda) {

		Agreement agreement = vda.getOwningAgreement();
		// The customer's routing id always comes first. Sender 100, receiver 200: role Customer
		// gives "100-200", role Supplier gives "200-100".
		return vda.getRole().equals("Customer") ? 
				agreement.getSenderRoutingId().concat("-").concat(agreement.getReceiverRoutingId()) : 
				agreement.getReceiverRoutingId().concat("-").concat(agreement.getSenderRoutingId());
	}
	
	/**
	 * Updates the agreement infos referencing the agreement after its parties changed.
	 * @param receiverChanged 
	 * @param senderChanged 
	 */
	public static void updateOBEnvelopingReferences(Agreement agreement, boolean senderChanged, boolean receiverChanged) {
	    
	    // for ALL referencing agreement info, set the sender or receiver if the customer specifies in the IB agreement
	    for (AgreementInfo agreementInfo : getAgreementInfosUsingAgreement(agreement)) {
	        // Infos whose side is [ANY] keep it. Only sides that name a party follow the
	        // agreement's new party.
	        if (senderChanged && !ANY.equals(agreementInfo.getSenderName())) { 
	            agreementInfo.setSender(agreement.getSenderParty());
	        }
	        if (receiverChanged && !ANY.equals(agreementInfo.getReceiverName())) { 
	            agreementInfo.setReceiver(agreement.getReceiverParty());
	        }
	        
	        removeAnonAgreementsFromMDPs(agreement, agreementInfo);
	    }
	}
	
    /**
     * Remove ANY (i.e. anonymous) agreements from MDPs once the MP is a combined MP,
     * since DPs already have partner information on them.
     * 
     * @param agreement
     * @param agreementInfo
     */
    private static void removeAnonAgreementsFromMDPs(Agreement agreement, AgreementInfo agreementInfo) {
        
        MetadataProfileOutputs metaProfileOutput = MetadataProfileApi.getMetadataProfileOutputFromAgreementInfo(agreementInfo);
        
        if (metaProfileOutput == null) return;
        
        // If either side of the agreement is [ANY], the info is removed from its metadata profile
        // output. The profile's completeness is then recomputed.
        if (ANY.equals(agreement.getSender()) || ANY.equals(agreement.getReceiver())) {
            metaProfileOutput.removeOutboundAgreement(agreementInfo);
            MetadataProfile metaProfile = MetadataProfileApi.getMetadataProfileByMetadataProfileOutput(metaProfileOutput);
            metaProfile.setComplete(MetadataProfileApi.getInstance().isComplete(metaProfile));
        }
    }


}
