package com.elronor.collaboration.events;

import com.dalrolia.cluster.management.ClusterInfo;
import com.dalrolia.util.StringUtil;
import com.elronor.alerts.SourceData;
import com.elronor.collaboration.BinaryCollaboration;
import com.elronor.collaboration.BusinessProtocol;
import com.elronor.collaboration.CXML;
import com.elronor.collaboration.ChildMessageState;
import com.elronor.collaboration.CompressionType;
import com.elronor.collaboration.ConsumedMessageState;
import com.elronor.collaboration.Ebics;
import com.elronor.collaboration.Ediint;
import com.elronor.collaboration.LocalParty;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.MessageSecurity;
import com.elronor.collaboration.MessageState;
import com.elronor.collaboration.Metadata;
import com.elronor.collaboration.MetadataMap;
import com.elronor.collaboration.PGP;
import com.elronor.collaboration.PGPCompressionType;
import com.elronor.collaboration.PackagedMessageState;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.ProducedMessageState;
import com.elronor.collaboration.ResubmittedMessageState;
import com.elronor.collaboration.UnpackagedRequestState;
import com.elronor.collaboration.WebFormSubmittedMessageState;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.ebics.users.EbicsUserException;
import com.elronor.collaboration.transport.ebics.users.EbicsUserManager;
import com.elronor.collaboration.transport.pesit.PesitPollingExchangePoint;
import com.elronor.collaboration.transport.rm.SequenceMessage;
import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.events2.metadata.MetadataEventContent;
import com.elronor.monitoring.sentinel.SystemTrackedObject;
import com.elronor.monitoring.sentinel.XfbTransferTrackedObject;
import com.elronor.persistence.AbstractPersistableObject;
import com.elronor.tradingengine.util.GlobalCycleIdGenerator;
import com.elronor.util.VersionInformation;

import java.io.Externalizable;
import java.io.File;
import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.persistence.Cacheable;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import org.apache.log4j.Logger;
import org.apache.openjpa.enhance.PersistenceCapable;

/**
 * Persisted snapshot of a message for events. Transient fields are not stored, and they are filled
 * from the live message by loadValuesForSentinel.
 */
@Entity
@Cacheable(false)
@Table(name = "MessageEventSnapshots")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = { "SE_TRANSIENT_FIELD_NOT_RESTORED", "DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL" }, justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public class MessageSnapshot extends AbstractPersistableObject implements MetadataEventContent, Serializable, PersistenceCapable, Externalizable
{
    private static final Logger logger = Logger.getLogger(MessageSnapshot.class);


    // A state name plus attributes. Adding an existing key replaces its value, and a missing key
    // reads as null.
    public static class MessageSnapshotState
    {
        private Map<String, Object> attributes = new HashMap<String, Object>();
        private String name;


        public MessageSnapshotState(String name)
        {
            this.name = name;
        }


        public void add(String key, Object value)
        {
            attributes.put(key, value);
        }


        public Object get(String key)
        {
            return attributes.get(key);
        }


        public void setName(String name)
        {
            this.name = name;
        }


        public String getName()
        {
            return name;
        }
    }

    @Column(name = "MessageType")
    private int messageType;

    private transient String cycleId;
    private transient String cycleIdHashed;
    private transient String cycleIdTo;

    private transient boolean isWebTraderSender;

    private transient MessageState stateResubmitted;
    private transient String coreIdRefResubmitted;
    private transient long eventTime;
    private transient XfbTransferTrackedObject xfbTTO;
    private transient String resubmittedMessageStateMessageId;
    private transient String childMessageStateParentCoreId;
    private transient String childMessageStateParentMessageId;
    private transient String childMessageStateParentMetadataMessageId;
    private transient String refToMessageRejectedReason;
    private transient boolean isRejected;
    private transient boolean isB2biConsumption;
    private transient String refToMessageMessageId;
    private transient String refToMessageCoreId;
    private transient String unpackagedRequestStateMessageId;
    private transient boolean isUnpackagedRequestStateReceiptRequested;
    private transient String originalMessageId;
    private transient SourceData sourceDataMetadata;

    // Only the message's own "pesit." metadata. transientPickupMetadata and pesitResubmitMetadata
    // hold the same prefix from the unpackaged request and the resubmitting message's request.
    private transient HashMap<String, String> transientMetadata;
    private transient String pickupProtocol;

    private transient HashMap<String, String> transientPickupMetadata;
    private transient HashMap<String, String> pesitResubmitMetadata;
    private transient HashMap<String, MessageSnapshotState> messageStates;

    private transient String webtraderDocumentFolderPath;
    private transient String webtraderDocumentFolderName;
    private transient String uniqueParentWebtraderGuid;

    private transient Map<String, String> customAttributes;

    // Fills the Sentinel tracking object from the message, its states, exchange points and metadata.
	private void loadValuesForSentinel(Message message)
    {
        if(logger.isDebugEnabled()) logger.debug("Loading message object values for Sentinel");

        // The maps are recreated on every call, so values from a previous call are discarded.
        transientMetadata = new HashMap<String,String>();

        transientPickupMetadata = new HashMap<String, String>();
        pesitResubmitMetadata = new HashMap<String, String>();

        MetadataMap map = message.getMetadataMap();
        Iterator<Metadata> iter = map.iterator();

        uniqueParentWebtraderGuid = message.getMetadata("uniqueParentWebtraderGuid");

        while(iter.hasNext())
        {
            Metadata md = iter.next();
            if (md.getName().startsWith("pesit."))
            {
                if(logger.isDebugEnabled()) logger.debug("<><><> Dump pesit metadata: name="+md.getName()+", value="+md.getValue());

                transientMetadata.put(md.getName(), md.getValue());
            }
        }

        webtraderDocumentFolderName = message.getMetadata("WebtraderDocumentFolderName");

        webtraderDocumentFolderPath = message.getMetadata("WebtraderDocumentFolderPath");

        xfbTTO = new XfbTransferTrackedObject();

        xfbTTO.put("TRACKED_OBJECT_NAME", "XFBTransfer", SystemTrackedObject.TRACKED_OBJECT_NAME_TYPE);

        xfbTTO.put("TRACKED_OBJECT_VERSION", "3.8", SystemTrackedObject.TRACKED_OBJECT_VERSION_TYPE);

        long originationTime = message.getOriginationTime();

        long deliveredTime = message.getDeliveredTime();

        if (message.getState("Resubmitted") != null) {
             // The resubmitting message's current id is used, falling back to its core id when
             // there is none.
             Message resubmittedMessageState = ((ResubmittedMessageState)message.getState("Resubmitted")).getResubmittingMessage();
            if (resubmittedMessageState != null) {
                resubmittedMessageStateMessageId = resubmittedMessageState.getCurrentMessageId();
                if (resubmittedMessageStateMessageId == null)
                {
                    resubmittedMessageStateMessageId = resubmittedMessageState.getCoreId();
                }
                UnpackagedRequestState urs = (UnpackagedRequestState) resubmittedMessageState.getState("UnpackagedRequest");

                if(urs != null)
                {
                    iter = urs.getMessage().getMetadataMap().iterator();
                    while(iter.hasNext()) {
                        Metadata md = iter.next();
                        if (md.getName().startsWith("pesit.")) {
                            pesitResubmitMetadata.put(md.getName(), md.getValue());
                        }
                    }
                }
            }
        }

        // pcGet/pcSet calls are the OpenJPA enhanced accessors for persistent fields. The
        // referenced message is loaded by core id to see if it was resubmitted.
        if (pcGetrefToCoreId(this) != null) {  //check whether the referenced message was resubmitted
            Message messRef = Message.getInstanceCoreId(pcGetrefToCoreId(this));
            stateResubmitted = messRef.getState("Resubmitted");
            if (stateResubmitted != null) {
                coreIdRefResubmitted = ((ResubmittedMessageState)stateResubmitted).getResubmittingMessage().getCoreId();
            }
        }

        // Falls back to the referenced message when the child state has no parent. In that case
        // the parent id fields stay unset. The result is used later for the web service check and
        // the protocol fallback.
        Message childMessageStateParentMessage = null;
        ChildMessageState childMessageState = ((ChildMessageState)message.getState("Child"));
        if (childMessageState != null) {
            childMessageStateParentMessage = childMessageState.getParent();
            if (childMessageStateParentMessage == null) {
                if (logger.isDebugEnabled()) logger.debug("Parent is null on childMessageState for message id: " + pcGetmessageId(this));
                childMessageStateParentMessage = message.getRefToMessage();
                if (logger.isDebugEnabled()) logger.debug("RefToMessage is null on message for message id: " + pcGetmessageId(this));
            }
            else {
                childMessageStateParentCoreId = childMessageStateParentMessage.getCoreId();
                childMessageStateParentMessageId = childMessageStateParentMessage.getCurrentMessageId();
                childMessageStateParentMetadataMessageId = childMessageStateParentMessage.getMetadata("MessageId");
            }
        }

        ConsumedMessageState consumedMessageState = (ConsumedMessageState)message.getState("Consumed");
        if (consumedMessageState != null) {
            Date consumedMessageStateTransitionTime = consumedMessageState.getTransitionTime();
            xfbTTO.put("CREATIONTIME", consumedMessageStateTransitionTime, XfbTransferTrackedObject.CREATION_TIME_TYPE);
            xfbTTO.put("CREATIONDATE", consumedMessageStateTransitionTime, XfbTransferTrackedObject.CREATION_DATE_TYPE);
            xfbTTO.put("REQUESTCREATIONTIME", consumedMessageStateTransitionTime, XfbTransferTrackedObject.REQUEST_CREATION_TIME_TYPE);
            xfbTTO.put("REQUESTCREATIONDATE", consumedMessageStateTransitionTime, XfbTransferTrackedObject.REQUEST_CREATION_DATE_TYPE);
        }

        ProducedMessageState producedMessageState = (ProducedMessageState)message.getState("Produced");
        if (producedMessageState != null) {
            Date producedMessageStateTransition = producedMessageState.getTransitionTime();
            xfbTTO.put("SENDTIME", producedMessageStateTransition, XfbTransferTrackedObject.SEND_TIME_TYPE);
            xfbTTO.put("SENDDATE", producedMessageStateTransition, XfbTransferTrackedObject.SEND_DATE_TYPE);
        }

        WebFormSubmittedMessageState webFormMessageState = (WebFormSubmittedMessageState)message.getState("WebFormSubmitted");
        if (webFormMessageState != null) {
            Date webFormMessageStateTransition = webFormMessageState.getTransitionTime();
            // Comes after the Consumed block. When both states exist, the web form transition time
            // is what stays for the creation keys.
            xfbTTO.put("CREATIONTIME", webFormMessageStateTransition, XfbTransferTrackedObject.CREATION_TIME_TYPE);
            xfbTTO.put("CREATIONDATE", webFormMessageStateTransition, XfbTransferTrackedObject.CREATION_DATE_TYPE);
            xfbTTO.put("REQUESTCREATIONTIME", webFormMessageStateTransition, XfbTransferTrackedObject.REQUEST_CREATION_TIME_TYPE);
            xfbTTO.put("REQUESTCREATIONDATE", webFormMessageStateTransition, XfbTransferTrackedObject.REQUEST_CREATION_DATE_TYPE);
        }

        String docClass = message.getMetadata("DocumentClass");
        if (!StringUtil.isNullEmptyOrBlank(docClass) &&
                (docClass.equals("Receipt") || pcGetmessageType(this) == 2)
                ) {
            xfbTTO.put("ACKTIME", new Date(deliveredTime), XfbTransferTrackedObject.ACK_TIME_TYPE);
            xfbTTO.put("ACKDATE", new Date(deliveredTime), XfbTransferTrackedObject.ACK_DATE_TYPE);
        }

        // Filename precedence: consumption filename, then production filename, then the referenced
        // message's production filename, then its consumption filename.
        String filename = message.getConsumptionFilename();
        if (filename == null) {
            filename = message.getProductionFilename();
        }
        String refToMessageDocType = null;

        Message refToMessage = message.getRefToMessage();
        if (refToMessage != null) {
            refToMessageRejectedReason = refToMessage.getRejectedReason();
            String booleanValue = refToMessage.getMetadataMap().get("Rejected").getValue();
            isRejected = Boolean.parseBoolean(booleanValue);
            refToMessageMessageId = refToMessage.getCurrentMessageId();
            refToMessageCoreId = refToMessage.getCoreId();

            //if refToMessage is EDIINT message, get DocType from RefToMessage.
            refToMessageDocType = refToMessage.getMetadata("ediint.DocumentType");
            if (filename == null){
                filename = refToMessage.getProductionFilename();
            }
            if (filename == null) {
                filename = refToMessage.getConsumptionFilename();
            }
            // On a fresh snapshot cycleId is null, so the reply takes the referenced message's
            // Sentinel cycle values. They are also written into the message's own metadata.
            if ( cycleId == null ) {
                cycleId = refToMessage.getMetadata("SentinelCycleIdValue");
                cycleIdHashed = refToMessage.getMetadata("SentinelCycleIdHashedValue");
                message.setMetadata("SentinelCycleIdValue", cycleId);
                message.setMetadata("SentinelCycleIdHashedValue", cycleIdHashed);
                cycleIdTo = refToMessage.getMetadata("SentinelCycleIdTOName");
                message.setMetadata("SentinelCycleIdTOName", cycleIdTo );
            }

            // setSequencingValues runs again with the message itself near the end of the method,
            // after this call with the referenced message.
            setSequencingValues(refToMessage);
        }

        UnpackagedRequestState unpackagedRequestState = (UnpackagedRequestState)message.getState("UnpackagedRequest");
        if (unpackagedRequestState != null) {
            unpackagedRequestStateMessageId = unpackagedRequestState.getMessageId();
            isUnpackagedRequestStateReceiptRequested = unpackagedRequestState.isReceiptRequested();
            String id = unpackagedRequestState.getMessageId();
            // RefToMessageMessageId metadata is set only when it is absent, so an existing value
            // is kept.
            if ( id != null && message.getMetadata("RefToMessageMessageId") == null )
            {
                message.setMetadata("RefToMessageMessageId",id);
            }

            if (unpackagedRequestState.getEncryptionAlgorithm() != null) {
                xfbTTO.put("TRADECIPHERINGALGO", unpackagedRequestState.getEncryptionAlgorithm(), XfbTransferTrackedObject.TRADE_CIPHERING_ALGO_TYPE);
                xfbTTO.put("TRADEENCRYPTING", Boolean.TRUE.toString(), XfbTransferTrackedObject.TRADE_ENCRYPTING_TYPE);
            }

            if (unpackagedRequestState.getDigestAlgorithm() != null) {
                xfbTTO.put("TRADESIGNINGALGO", unpackagedRequestState.getDigestAlgorithm(), XfbTransferTrackedObject.TRADE_SIGNING_ALGO_TYPE);
                xfbTTO.put("TRADESIGNING", Boolean.TRUE.toString(), XfbTransferTrackedObject.TRADE_SIGNING_TYPE);
            }

            if (unpackagedRequestState.getCompressionType() != null) {
                String type = unpackagedRequestState.getCompressionType().getValue();
                // Keeps the text after the first '/'. Example: "x/y" gives "y". A value without a
                // slash, or one starting with '/', records nothing. A trailing slash records an
                // empty string.
                int index = type.indexOf('/');
                if (index > 0 && index < type.length()) {
                    index++;
                    String shortType = type.substring(index);
                    xfbTTO.put("TRADECOMPRESSIONALGO", shortType, XfbTransferTrackedObject.TRADE_COMPRESSION_ALGO_TYPE);
                    xfbTTO.put("TRADECOMPRESSING", Boolean.TRUE.toString(), XfbTransferTrackedObject.TRADE_COMPRESSING_TYPE);
                }
            }
        }

        BinaryCollaboration bc = message.getBinaryCollaboration();
        if (bc != null) {
            BusinessProtocol bp = bc.getBusinessProtocol();

            // The Ediint and PGP compression values replace any taken from the unpackaged request
            // state above.
            if (bp instanceof Ediint) {
                CompressionType ct = ((Ediint)bp).getCompressionType();
                xfbTTO.put("TRADECOMPRESSIONALGO", ct.getValue(), XfbTransferTrackedObject.TRADE_COMPRESSION_ALGO_TYPE);
                boolean isCompressed  = ((Ediint)bp).isCompressed();
                xfbTTO.put("TRADECOMPRESSING", Boolean.valueOf(isCompressed).toString(), XfbTransferTrackedObject.TRADE_COMPRESSING_TYPE);
            }
            if (bp instanceof PGP) {
                PGPCompressionType ct = ((PGP)bp).getCompressionType();
                xfbTTO.put("TRADECOMPRESSIONALGO", ct.getValue(), XfbTransferTrackedObject.TRADE_COMPRESSION_ALGO_TYPE);
                boolean isCompressed  = ((PGP)bp).isCompressed();
                xfbTTO.put("TRADECOMPRESSING", Boolean.valueOf(isCompressed).toString(), XfbTransferTrackedObject.TRADE_COMPRESSING_TYPE);
                if (((PGP)bp).isAsciiArmor()) {
                    xfbTTO.put("TRADEFILEENCODED", "ARMORED", XfbTransferTrackedObject.TRADE_FILE_ENCODED_TYPE);
                }
            }
            if (bp instanceof CXML) {
                if (logger.isDebugEnabled()) logger.debug("Cxml user agent " + message.getMetadata("UserAgent"));
                xfbTTO.put("PROTOCOLPARAMETER", message.getMetadata("UserAgent"), XfbTransferTrackedObject.PROTOCOL_PARAMETER_TYPE);
                xfbTTO.put("TRADEREQUESTTYPE", message.getMetadata("CxmlTransactionType"), XfbTransferTrackedObject.TRADE_REQUEST_TYPE_TYPE);
                xfbTTO.put("USERPARAMETER1", getCxmlRoutingIdType(message, true), XfbTransferTrackedObject.USER_PARAMETER1_TYPE);
                xfbTTO.put("USERPARAMETER2", getCxmlRoutingIdType(message, false), XfbTransferTrackedObject.USER_PARAMETER2_TYPE);

            }
            if (bp instanceof Ebics) {

                //get information from PackagedMessageState
                PackagedMessageState packagedState =
                        (PackagedMessageState)message.getState("Packaged");
                if (packagedState != null) {
                    if (packagedState.getCompressionType() != null)
                    {
                        xfbTTO.put("TRADECOMPRESSING",
                                java.lang.Boolean.TRUE.toString(),
                                XfbTransferTrackedObject.TRADE_COMPRESSING_TYPE);
                        xfbTTO.put("TRADECOMPRESSIONALGO",
                                packagedState.getCompressionType().getValue(),
                                XfbTransferTrackedObject.TRADE_COMPRESSION_ALGO_TYPE);
                    }

                    if (packagedState.getEncryptionAlgorithm() != null)
                    {
                        xfbTTO.put("TRADECIPHERINGALGO",
                                packagedState.getEncryptionAlgorithm(),
                                XfbTransferTrackedObject.TRADE_CIPHERING_ALGO_TYPE);
                        xfbTTO.put("TRADEENCRYPTING",
                                java.lang.Boolean.TRUE.toString(),
                                XfbTransferTrackedObject.TRADE_ENCRYPTING_TYPE);
                    }

                    if (packagedState.getDigestAlgorithm() != null)
                    {
                        xfbTTO.put("TRADESIGNINGALGO",
                                packagedState.getDigestAlgorithm(),
                                XfbTransferTrackedObject.TRADE_SIGNING_ALGO_TYPE);
                        xfbTTO.put("TRADESIGNING",
                                java.lang.Boolean.TRUE.toString(),
                                XfbTransferTrackedObject.TRADE_SIGNING_TYPE);
                    }

                    // Put after the TRUE strings above, so the encrypted and signed flags come
                    // from the packaged state.
                    xfbTTO.put("TRADEENCRYPTING",
                            packagedState.isEncrypted(),
                            XfbTransferTrackedObject.TRADE_ENCRYPTING_TYPE);
                    xfbTTO.put("TRADESIGNING",
                            packagedState.isSigned(),
                            XfbTransferTrackedObject.TRADE_SIGNING_TYPE);
                }
            }//ebics

            // Message-security algorithm names replace those from the unpackaged and EBICS
            // packaged states when present.
            MessageSecurity ms = bp.getMessageSecurity();
            if (ms != null) {
                AlgorithmIdentifier ai = ms.getEncryptionAlgorithm();
                if (ai != null) {
                    xfbTTO.put("TRADECIPHERINGALGO", ai.getName(), XfbTransferTrackedObject.TRADE_CIPHERING_ALGO_TYPE);
                    xfbTTO.put("TRADEENCRYPTING", Boolean.TRUE.toString(), XfbTransferTrackedObject.TRADE_ENCRYPTING_TYPE);
                }
                ai = ms.getDigestAlgorithm();
                if (ai != null) {
                    xfbTTO.put("TRADESIGNINGALGO", ai.getName(), XfbTransferTrackedObject.TRADE_SIGNING_ALGO_TYPE);
                    xfbTTO.put("TRADESIGNING", Boolean.TRUE.toString(), XfbTransferTrackedObject.TRADE_SIGNING_TYPE);
                }
            }
        }

        // A child whose parent is a web service message is treated as a web service message too.
        if (isWebService(message) || (childMessageStateParentMessage != null && isWebService(childMessageStateParentMessage))) {

            //Deal with sender authentication
            if (message.getMetadata("WSUsernameTokenUser") != null) {
                xfbTTO.put("USERPARAMETER1", message.getMetadata("WSUsernameTokenUser"), XfbTransferTrackedObject.USER_PARAMETER1_TYPE);
            }
            if (message.getMetadata("WSUsernameTokenPasswordType") != null) {
                xfbTTO.put("USERPARAMETER2", message.getMetadata("WSUsernameTokenPasswordType"), XfbTransferTrackedObject.USER_PARAMETER2_TYPE);
            }

            // USERPROCESSED is "true" exactly when a WS username token user is present.
            xfbTTO.put("USERPROCESSED",
                       (message.getMetadata("WSUsernameTokenUser") != null) ? java.lang.Boolean.TRUE.toString() : java.lang.Boolean.FALSE.toString(),
                       XfbTransferTrackedObject.USER_PROCESSED_TYPE);

            //deal with ws-rm stuff
            String sequenceKey = message.getMetadata("rm.sequence.key");
            String sequenceId = message.getMetadata("rm.sequence.id");
            String messageType = message.getMetadata("rm.sequence.message.type");
            String messageNum = message.getMetadata("rm.sequence.message.number");
            boolean last = Boolean.parseBoolean(message.getMetadata("rm.sequence.message.last"));

            //If this is a child message take the sequence id from its parent.
            if (message.isChild()) {
                Message parent = ((ChildMessageState)message.getState("Child")).getParent();
                sequenceId = parent.getMetadata("rm.sequence.id");
                messageType = parent.getMetadata("rm.sequence.message.type");
            }
            if (sequenceId != null) {
                xfbTTO.put("PROTOCOLFILELABEL", "WS-RM", XfbTransferTrackedObject.PROTOCOL_FILE_LABEL_TYPE);
                xfbTTO.put("PROTOCOLID", sequenceId, XfbTransferTrackedObject.PROTOCOL_ID_TYPE);
                if (sequenceKey != null) {
                    xfbTTO.put("GROUPID", sequenceKey, XfbTransferTrackedObject.GROUP_ID_TYPE);
                }
                if (messageType != null) {
                    // The sequence message type must be an integer string, or parseInt throws
                    // NumberFormatException.
                    xfbTTO.put("PROTOCOLMESSAGE", SequenceMessage.messageTypeToString(Integer.parseInt(messageType)), XfbTransferTrackedObject.PROTOCOL_MESSAGE_TYPE);
                }
                if (messageNum != null) {
                    xfbTTO.put("RECORDNUMBER", messageNum, XfbTransferTrackedObject.RECORD_NUMBER_TYPE);
                }
                if (last) {
                    xfbTTO.put("PROTOCOLPARAMETER", "last", XfbTransferTrackedObject.PROTOCOL_PARAMETER_TYPE);
                }
            }
        }

        /*
           The consumption exchange point is looked at first, then the production exchange point.
           A non-integration exchange point supplies the delivery exchange name and, when not yet set,
           the transport type.
        */
        String deliveryExchangeFriendlyName = null;
        ExchangePoint cep = message.getConsumptionExchangePoint();
        // Counts the COMMUNITYPICKUP and INTEGRATIONDELIVERY entries put below. The
        // DELIVERYEXCHANGE check after both exchange points relies on this count.
        int counter = 0;
        boolean interchange_pickup = false;
        if (cep!=null)
        {
            if (cep.isIntegration())
            {
                if ( isB2biConsumption() )
                {
                    xfbTTO.put("INTEGRATIONPICKUP","B2Bi connector",XfbTransferTrackedObject.INTEGRATION_PICKUP_TYPE);
                }
                else
                {
                    xfbTTO.put("INTEGRATIONPICKUP",cep.getFriendlyName(),XfbTransferTrackedObject.INTEGRATION_PICKUP_TYPE);
                    interchange_pickup = true;
                }

            }
            else {
                if (deliveryExchangeFriendlyName == null) {
                    deliveryExchangeFriendlyName = cep.getFriendlyName();
                }

                // The transport type is taken from the consumption exchange point first. The
                // production exchange point fills it only if it is still unset.
                if( getTransportType() == null ){
                    pcSettransportType(this, cep.getTransportType() );
                }

                Party party =  cep.getOwningParty();
                if (party != null && party.isLocal()) {
                    xfbTTO.put("COMMUNITYPICKUP", cep.getFriendlyName(), XfbTransferTrackedObject.COMMUNITY_PICKUP_TYPE);
                    counter += 1;
                    if (!cep.shouldUseCommunityMessageDelivery())
                    {
                        xfbTTO.put("INTEGRATIONDELIVERY","B2Bi connector",XfbTransferTrackedObject.INTEGRATION_DELIVERY_TYPE);
                        counter += 1;
                    }
                }
            }

        }


        ExchangePoint pep = message.getProductionExchangePoint();
        if (pep!=null)
        {
            if (pep.isIntegration())
            {
                xfbTTO.put("INTEGRATIONDELIVERY", pep.getFriendlyName(), XfbTransferTrackedObject.INTEGRATION_DELIVERY_TYPE);
                counter += 1;
            }
            else {
                if (deliveryExchangeFriendlyName == null) {  //use the pep name if none was found yet
                     deliveryExchangeFriendlyName = pep.getFriendlyName();
                }

                if( getTransportType() == null ){
                    pcSettransportType(this, pep.getTransportType() );
                }
            }

        }
        // DELIVERYEXCHANGE is recorded only when at most one pickup or delivery entry was counted.
        // Example: a local community pickup (1) that also records a B2Bi integration delivery (1)
        // gives counter 2, so no DELIVERYEXCHANGE is written.
        if ( deliveryExchangeFriendlyName !=null && counter <= 1 ) {
            xfbTTO.put("DELIVERYEXCHANGE", deliveryExchangeFriendlyName, XfbTransferTrackedObject.DELIVERY_EXCHANGE_TYPE);
        }

        //An integration pickup with no community pickup and no delivery recorded is delivered through the B2Bi connector.
        if ( interchange_pickup && null==xfbTTO.get("COMMUNITYPICKUP") && null==xfbTTO.get("DELIVERYEXCHANGE")  && null==xfbTTO.get("INTEGRATIONDELIVERY") ) {
            xfbTTO.put("INTEGRATIONDELIVERY", "B2Bi connector", XfbTransferTrackedObject.INTEGRATION_DELIVERY_TYPE);
        }

        // FILESIZE and TRANSMITTEDBYTES both record the content length.
        if (message.getContent() != null) {
            xfbTTO.put("FILESIZE", Long.toString(message.getContent().length()), XfbTransferTrackedObject.FILE_SIZE_TYPE);
            xfbTTO.put("TRANSMITTEDBYTES", Long.toString(message.getContent().length()), XfbTransferTrackedObject.TRANSMITTED_BYTES_TYPE);
        }

        originalMessageId = message.getMetadata("ediint.mdn.OriginalMessageId");
        String ediDocType = message.getMetadata("ediint.DocumentType");

        // A missing or empty EDIINT document type falls back to the referenced message's type.
        if (ediDocType == null || ediDocType.length() == 0) {
            ediDocType = refToMessageDocType;
        }

        // For ebXML, the referenced message id falls back to this message's RefToMessageMessageId
        // metadata, then to the referenced message's.
        if (pcGetebxmlConversationId(this) != null) {  //EBXML
            if ((refToMessageMessageId == null)) {
                refToMessageMessageId = message.getMetadata("RefToMessageMessageId");

                if (refToMessageMessageId == null) {
                    if (refToMessage != null) {
                        refToMessageMessageId = refToMessage.getMetadata("RefToMessageMessageId");
                    }
                }
            }
        }

        UnpackagedRequestState urs = (UnpackagedRequestState) message.getState("UnpackagedRequest");
        if(urs != null)
        {
            pickupProtocol = urs.getMessagingProtocol();

            iter = urs.getMessage().getMetadataMap().iterator();
            while(iter.hasNext())
            {
                Metadata md = iter.next();
                if (md.getName().startsWith("pesit."))
                {
                    transientPickupMetadata.put(md.getName(), md.getValue());
                }
            }
        }


        // When no protocol can be derived and none is stored, both the stored business protocol
        // type and the Sentinel protocol come from the parent's packaging state.
        String businessProtocolTypeForSentinel = SentinelProtocolMap.getInstance().getProtocol(message);
        if( 	(businessProtocolTypeForSentinel == null) &&
               	(pcGetbusinessProtocolType(this) == null) &&
               	(childMessageStateParentMessage != null) &&
                (childMessageStateParentMessage.getCurrentPackagingState() != null)
           ) {
            pcSetbusinessProtocolType(this, childMessageStateParentMessage.getCurrentPackagingState().getMessagingProtocol());
			businessProtocolTypeForSentinel = SentinelProtocolMap.getInstance().getProtocol(childMessageStateParentMessage);
        }
        xfbTTO.put("PROTOCOL", businessProtocolTypeForSentinel, XfbTransferTrackedObject.PROTOCOL_TYPE);

        if(logger.isDebugEnabled()) logger.debug("<> <> xfbTTO.get(XfbTransferTrackedObject.PROTOCOL) = "+xfbTTO.get("PROTOCOL"));

        // Duration is whole seconds, truncated by integer division: 2500 ms gives "2". When
        // deliveredTime is 0 and originationTime is positive, the difference is negative and
        // nothing is recorded.
        long duration = deliveredTime - originationTime;
        if (duration >= 0) {
            if(logger.isDebugEnabled()) logger.debug("Setting duration time: " + duration);

            xfbTTO.put("TRANSMISSIONDURATION", Long.toString(duration/1000), XfbTransferTrackedObject.TRANSMISSION_DURATION_TYPE);
        }
        xfbTTO.put("LOCALID", message.getCoreId(), XfbTransferTrackedObject.LOCAL_ID_TYPE);

        if (filename != null) {
            String filenameValue = null;
            String filenameSeparator = File.separator;

            // The protocol filename prefers the production filename over the resolved filename.
            String protocolFileName = message.getProductionFilename() != null ? message.getProductionFilename() : filename;
            if (isWebTraderSender() && (message.isDirectionOutbound() || message.isDirectionInternal())) {
                filenameValue = (getWebtraderDocumentFolderPath() != null) ? getWebtraderDocumentFolderPath() + filenameSeparator + getConsumptionFilename() : getConsumptionFilename();
                xfbTTO.put("PROTOCOLPARAMETER", getWebtraderDocumentFolderName(), XfbTransferTrackedObject.PROTOCOL_PARAMETER_TYPE);
            } else {
                if (message.getConsumptionUrl() != null) {
                    // The separator follows the consumption URL: a backslash if the URL contains
                    // one, otherwise '/'. Without a consumption URL, FILENAME is put as null.
                    filenameSeparator = (message.getConsumptionUrl().contains("\\")) ? "\\" : "/";
                    filenameValue = message.getConsumptionUrl() + filenameSeparator + filename;

                }
            }

            xfbTTO.put("FILENAME", filenameValue, XfbTransferTrackedObject.FILE_NAME_TYPE);
            xfbTTO.put("PROTOCOLFILENAME", protocolFileName, XfbTransferTrackedObject.PROTOCOL_FILE_NAME_TYPE);
        }
        xfbTTO.put("DOCUMENTTYPE", ediDocType, XfbTransferTrackedObject.DOCUMENT_TYPE_TYPE);
        xfbTTO.put("STARTTIME", new Date(originationTime), XfbTransferTrackedObject.START_TIME_TYPE);
        xfbTTO.put("STARTDATE", new Date(originationTime), XfbTransferTrackedObject.START_DATE_TYPE);
        if (deliveredTime > 0) {
            xfbTTO.put("ENDTIME", new Date(deliveredTime), XfbTransferTrackedObject.END_TIME_TYPE);
            xfbTTO.put("ENDDATE", new Date(deliveredTime), XfbTransferTrackedObject.END_DATE_TYPE);
        }
        xfbTTO.put("EVENTTIME", new Date(eventTime), XfbTransferTrackedObject.EVENT_TIME_TYPE);
        xfbTTO.put("EVENTDATE", new Date(eventTime), XfbTransferTrackedObject.EVENT_DATE_TYPE);
        xfbTTO.put("RAPPL", message.getProductionUrl(), XfbTransferTrackedObject.R_APPL_TYPE);
        xfbTTO.put("SAPPL", message.getConsumptionUrl(), XfbTransferTrackedObject.S_APPL_TYPE);
        xfbTTO.put("FILETYPE", message.getMetadata("FileType"), XfbTransferTrackedObject.FILE_TYPE_TYPE);
        // This is the last write to TRADESIGNINGALGO in the method. It comes after the
        // unpackaged-state, EBICS and message-security algorithm names.
        xfbTTO.put("TRADESIGNINGALGO", message.getMetadata("SignatureDigest"), XfbTransferTrackedObject.TRADE_SIGNING_ALGO_TYPE);
        xfbTTO.put("RETRYNUMBER", Integer.toString(getSendAttempt()), XfbTransferTrackedObject.RETRY_NUMBER_TYPE);
        xfbTTO.put("RETRYMAXNUMBER", Integer.toString(getMaxSendAttempts()), XfbTransferTrackedObject.RETRY_MAX_NUMBER_TYPE);
        xfbTTO.put("TRADERECEIPTMIC", getReceivedContentMic(), XfbTransferTrackedObject.TRADE_RECEIPT_MIC_TYPE);
        xfbTTO.put("TRADERECEIPTMICALGO", getReceiptMicAlgorithm(), XfbTransferTrackedObject.TRADE_RECEIPT_MIC_ALGO_TYPE);
        // Receipts report the referenced message id as the trade message id.
        xfbTTO.put("TRADEMESSAGEID", message.isReceipt() ? getRefToMessageId() : getMessageId(), XfbTransferTrackedObject.TRADE_MESSAGE_ID_TYPE);
        xfbTTO.put("TRADEORIGINATOR", getSenderRoutingId(), XfbTransferTrackedObject.TRADE_ORIGINATOR_TYPE);
        xfbTTO.put("TRADEORIGINATORALIAS", getSenderPartyName(), XfbTransferTrackedObject.TRADE_ORIGINATOR_ALIAS_TYPE);
        xfbTTO.put("TRADEDESTINATION", getReceiverRoutingId(), XfbTransferTrackedObject.TRADE_DESTINATION_TYPE);
        xfbTTO.put("TRADEDESTINATIONALIAS", getReceiverPartyName(), XfbTransferTrackedObject.TRADE_DESTINATION_ALIAS_TYPE);
        xfbTTO.put("TRADESTATE", getMessageState(), XfbTransferTrackedObject.TRADE_STATE_TYPE);
        xfbTTO.put("TRADERECEIPTMESSAGEID", getRefToMessageId(), XfbTransferTrackedObject.TRADE_RECEIPT_MESSAGE_ID_TYPE);
        xfbTTO.put("TRADEFORMAT", getTransportType(), XfbTransferTrackedObject.TRADE_FORMAT_TYPE);

        if (message.isDirectionInbound()) {
            xfbTTO.put("APPLICATION", message.getCustomDataMap().get("message.attributes.template.in"), XfbTransferTrackedObject.APPLICATION_TYPE);
        }
        else {
            xfbTTO.put("APPLICATION", message.getCustomDataMap().get("message.attributes.template.out"), XfbTransferTrackedObject.APPLICATION_TYPE);
        }
        xfbTTO.put("LOCATION", ClusterInfo.getInstance().getLocalNodeId().getName(), XfbTransferTrackedObject.LOCATION_TYPE);
        // MACHINE and PRODUCTIPADDR both take the local node's host name.
        xfbTTO.put("MACHINE", ClusterInfo.getInstance().getLocalNodeId().getHostName(), XfbTransferTrackedObject.MACHINE_TYPE);
        xfbTTO.put("PRODUCTIPADDR", ClusterInfo.getInstance().getLocalNodeId().getHostName(), XfbTransferTrackedObject.PRODUCT_IP_ADDR_TYPE);
        xfbTTO.put("MONITOR","INTR", XfbTransferTrackedObject.MONITOR_TYPE);
        xfbTTO.put("MONITORVERSION",VersionInformation.getMyVersion().toString(),XfbTransferTrackedObject.MONITOR_VERSION_TYPE);
        xfbTTO.put("ISSSL",isSsl(message) ? "1" : "0",XfbTransferTrackedObject.IS_SSL_TYPE);

        if(getSenderRoutingId() != null)
        {
            xfbTTO.put("SENDERID",getSenderRoutingId(),XfbTransferTrackedObject.SENDER_ID_TYPE);
        }

        if(getReceiverRoutingId() != null)
        {
            xfbTTO.put("RECEIVERID",getReceiverRoutingId(),XfbTransferTrackedObject.RECEIVER_ID_TYPE);
        }

        // PROTOCOLPARAMETER is written after the CXML, WS-RM and Webtrader values above. The
        // PeSIT, FETCH and polling blocks below write it again.
        xfbTTO.put("PROTOCOLPARAMETER", getIntegrationId(), XfbTransferTrackedObject.PROTOCOL_PARAMETER_TYPE);

        //Getting sender_id and receiver_id from the parties' default routing ids when not set
        if(getSenderRoutingId() == null && message.getSenderParty() != null && message.getSenderParty().getDefaultRoutingId() != null)
        {
            xfbTTO.put("SENDERID", message.getSenderParty().getDefaultRoutingId().getId(), XfbTransferTrackedObject.SENDER_ID_TYPE);
        }
        if(getReceiverRoutingId() == null && message.getReceiverParty() != null && message.getReceiverParty().getDefaultRoutingId() != null)
        {
            xfbTTO.put("RECEIVERID", message.getReceiverParty().getDefaultRoutingId().getId(), XfbTransferTrackedObject.RECEIVER_ID_TYPE);
        }


        String s = null;
        // SITE is the sender party for outbound messages and the receiver party for inbound and
        // internal ones.
        if (message.isDirectionOutbound())
        {
            if (message.getSenderParty() != null)
                xfbTTO.put("SITE", message.getSenderParty().getPartyName(), XfbTransferTrackedObject.SITE_TYPE);

            // PeSIT values replace the generic LOCALID, RAPPL, SAPPL, PROTOCOLFILENAME and
            // PROTOCOLPARAMETER entries. This depends on PROTOCOL having been put above.
            if ("PeSIT".equals(xfbTTO.get("PROTOCOL")) || "PSIT_HS_E".equals(xfbTTO.get("PROTOCOL"))) {
                xfbTTO.put("PROTOCOLFILELABEL", message.getMetadata("pesit.filelabel.out"), XfbTransferTrackedObject.PROTOCOL_FILE_LABEL_TYPE);
                xfbTTO.put("PROTOCOLFILENAME", message.getMetadata("pesit.filename.out"), XfbTransferTrackedObject.PROTOCOL_FILE_NAME_TYPE);
                xfbTTO.put("LOCALID", message.getMetadata("pesit.transferId.out"), XfbTransferTrackedObject.LOCAL_ID_TYPE);
                xfbTTO.put("PROTOCOLID", message.getMetadata("pesit.transferId.out"), XfbTransferTrackedObject.PROTOCOL_ID_TYPE);
                xfbTTO.put("RUSER", message.getMetadata("pesit.receiverUser.out"), XfbTransferTrackedObject.R_USER_TYPE);
                xfbTTO.put("SUSER", message.getMetadata("pesit.senderUser.out"), XfbTransferTrackedObject.S_USER_TYPE);
                xfbTTO.put("PROTOCOLPARAMETER", message.getMetadata("pesit.serviceParam.out"), XfbTransferTrackedObject.PROTOCOL_PARAMETER_TYPE);
                xfbTTO.put("RAPPL", message.getMetadata("pesit.receiverApplicationName.out"), XfbTransferTrackedObject.R_APPL_TYPE);
                xfbTTO.put("SAPPL", message.getMetadata("pesit.senderApplicationName.out"), XfbTransferTrackedObject.S_APPL_TYPE);
                s = message.getMetadata("pesit.fileEncoding.out");
            }
        }
        else if (message.isDirectionInbound())
        {
            if ( message.getReceiverParty() != null )
                xfbTTO.put("SITE", message.getReceiverParty().getPartyName(), XfbTransferTrackedObject.SITE_TYPE);

            if ("PeSIT".equals(xfbTTO.get("PROTOCOL")) || "PSIT_HS_E".equals(xfbTTO.get("PROTOCOL")))
            {
                xfbTTO.put("PROTOCOLFILELABEL", message.getMetadata("pesit.filelabel.in"), XfbTransferTrackedObject.PROTOCOL_FILE_LABEL_TYPE);
                xfbTTO.put("PROTOCOLFILENAME", message.getMetadata("pesit.filename.in"), XfbTransferTrackedObject.PROTOCOL_FILE_NAME_TYPE);

                xfbTTO.put("LOCALID", message.getMetadata("pesit.transferId.in"), XfbTransferTrackedObject.LOCAL_ID_TYPE);
                xfbTTO.put("PROTOCOLID", message.getMetadata("pesit.transferId.in"), XfbTransferTrackedObject.PROTOCOL_ID_TYPE);
                xfbTTO.put("SUSER", message.getMetadata("pesit.senderUser.in"), XfbTransferTrackedObject.S_USER_TYPE);

                xfbTTO.put("RUSER", message.getMetadata("pesit.receiverUser.in"), XfbTransferTrackedObject.R_USER_TYPE);
                xfbTTO.put("SUSER", message.getMetadata("pesit.senderUser.in"), XfbTransferTrackedObject.S_USER_TYPE);
                xfbTTO.put("PROTOCOLPARAMETER", message.getMetadata("pesit.serviceParam.in"), XfbTransferTrackedObject.PROTOCOL_PARAMETER_TYPE);
                xfbTTO.put("RAPPL", message.getMetadata("pesit.receiverApplicationName.in"), XfbTransferTrackedObject.R_APPL_TYPE);
                xfbTTO.put("SAPPL", message.getMetadata("pesit.senderApplicationName.in"), XfbTransferTrackedObject.S_APPL_TYPE);
                s = message.getMetadata("pesit.fileEncoding.in");
            }
        }
        else if(message.isDirectionInternal() && message.getReceiverParty() != null) {
            // internal - store in receiver field
            xfbTTO.put("SITE", message.getReceiverParty().getPartyName(), XfbTransferTrackedObject.SITE_TYPE);
        }

        // This block runs after the PeSIT direction block and the PROTOCOL put. For inbound
        // consumed EBICS replies, it replaces the cycle id copied from the referenced message.
        if (xfbTTO.get("PROTOCOL") != null && xfbTTO.get("PROTOCOL").equals("EBICS"))
        {
            if("Inbound".equals(message.getDirection()) &&
                    message.getCurrentState().getType().equals("Consumed") &&
                    message.getRefToMessage() != null)
            {
                cycleId = GlobalCycleIdGenerator.getInstance().generate(message.getCoreId(), "Inbound", "EBICS");
                cycleIdHashed = GlobalCycleIdGenerator.getInstance().hashId(cycleId, "EBICS");
                message.setMetadata("SentinelCycleIdValue", cycleId);
                message.setMetadata("SentinelCycleIdHashedValue", cycleIdHashed);
            }

            String orderType = message.getMetadata("ebics.orderType");
            String extension = "";
            // The order type is split only when a dot sits at index 3 and text follows it.
            // Example: "XYZ.abc" gives service "XYZ" and request type "abc". Any other value is
            // kept whole with an empty request type.
            if (orderType != null && orderType.length() > 4 && orderType.indexOf('.') == 3) {
                extension = orderType.substring(4);
                orderType = orderType.substring(0,3);
            }
            xfbTTO.put("TRADESERVICE", orderType, XfbTransferTrackedObject.TRADE_SERVICE_TYPE);
            xfbTTO.put("TRADEREQUESTTYPE", extension, XfbTransferTrackedObject.TRADE_REQUEST_TYPE_TYPE);
            if (message.getMetadata("ebics.orderID") != null) {
                xfbTTO.put("POSITIONNUMBER", message.getMetadata("ebics.orderID"), XfbTransferTrackedObject.POSITION_NUMBER_TYPE);
            }
            // Without a user id in the metadata, use the default EBICS transport user of the local party for the bank.
            String ebicsUserId = message.getMetadata("ebics.user.userId");
            try {
                // Without a user id, the local party is the sender if the sender is local,
                // otherwise the receiver, and the bank is the other party. An EbicsUserException
                // leaves ebicsUserId null, and USERID is still put.
                if (ebicsUserId == null) {
                    Party localParty = (message.getSenderParty().isLocal())?  message.getSenderParty() : message.getReceiverParty();
                    Party bank = (message.getSenderParty().isLocal())? message.getReceiverParty() : message.getSenderParty();
                    ebicsUserId = new EbicsUserManager((LocalParty) localParty).getDefaultEbicsTransportUserForBank(bank).getUserId();
                }
            } catch (EbicsUserException e) {
                // ignore for now
            }
            xfbTTO.put("USERID", ebicsUserId, XfbTransferTrackedObject.USER_ID_TYPE);

            if (("true".equalsIgnoreCase(message.getMetadata("ebics.FULOrderParam.TEST"))) ||
                 ("true".equalsIgnoreCase(message.getMetadata("ebics.FDLOrderParam.TEST"))) ||
                 ("true".equalsIgnoreCase(message.getMetadata("TEST")))) {
                xfbTTO.put("TRANSFERTYPE", "T", XfbTransferTrackedObject.TRANSFER_TYPE_TYPE);
            }
        }

        if (xfbTTO.get("PROTOCOL") != null && xfbTTO.get("PROTOCOL").equals("PSIT_HS_E"))
        {
            // PeSIT compression codes 0 to 3. A missing code defaults to "1" ("Horizontal"). A
            // code outside 0 to 3 maps to null, and a non-numeric code throws
            // NumberFormatException from parseInt.
            Map<Integer, String> compression = new HashMap<Integer, String>();
            compression.put(0, "None");
            compression.put(1, "Horizontal");
            compression.put(2, "Vertical");
            compression.put(3, "Both");

            // TRADECOMPRESSING is set to true for PSIT_HS_E even when the compression code maps to
            // "None".
            xfbTTO.put("TRADECOMPRESSING",Boolean.TRUE.toString(),XfbTransferTrackedObject.TRADE_COMPRESSING_TYPE); //default to true
            xfbTTO.put("PROTOCOLSELECTPARAMETER", message.getMetadata("pesit.selectType"),XfbTransferTrackedObject.PROTOCOL_SELECT_PARAMETER_TYPE);
            xfbTTO.put("PROTOCOLMESSAGE", message.getMetadata("pesit.selectResult"),XfbTransferTrackedObject.PROTOCOL_MESSAGE_TYPE);

            if(message.isDirectionOutbound()) {
                // A missing priority defaults to 1. A non-numeric value throws
                // NumberFormatException.
                xfbTTO.put("PRIORITY", Integer.parseInt(message.getMetadata("pesit.priority.out")!= null? message.getMetadata("pesit.priority.out") : "1"), XfbTransferTrackedObject.PRIORITY_TYPE);
                xfbTTO.put("PROTOCOLFILELABEL", message.getMetadata("pesit.filelabel.out"), XfbTransferTrackedObject.PROTOCOL_FILE_LABEL_TYPE);
                xfbTTO.put("TRADECOMPRESSIONALGO", compression.get(Integer.parseInt(message.getMetadata("pesit.CompressionType.out")!= null? message.getMetadata("pesit.CompressionType.out") : "1")), XfbTransferTrackedObject.TRADE_COMPRESSION_ALGO_TYPE);
            }
            else if(message.isDirectionInbound())
            {
                xfbTTO.put("PRIORITY", Integer.parseInt(message.getMetadata("pesit.priority.in")!= null? message.getMetadata("pesit.priority.in") : "1"), XfbTransferTrackedObject.PRIORITY_TYPE);
                xfbTTO.put("PROTOCOLFILELABEL", message.getMetadata("pesit.filelabel.in"), XfbTransferTrackedObject.PROTOCOL_FILE_LABEL_TYPE);
                xfbTTO.put("TRADECOMPRESSIONALGO", compression.get(Integer.parseInt(message.getMetadata("pesit.CompressionType.in")!= null? message.getMetadata("pesit.CompressionType.in") : "1")), XfbTransferTrackedObject.TRADE_COMPRESSION_ALGO_TYPE);

                if ("FETCH".equalsIgnoreCase(message.getMetadata("Action")))
                {
                    xfbTTO.put("PROTOCOLPARAMETER", "FETCH", XfbTransferTrackedObject.PROTOCOL_PARAMETER_TYPE);
                }
                // A polling exchange point replaces the FETCH value put just above.
                if ( message.getConsumptionExchangePoint() instanceof PesitPollingExchangePoint )
                {
                    xfbTTO.put("PROTOCOLPARAMETER",
                               "Polling action having the criteria " + ((PesitPollingExchangePoint) message.getConsumptionExchangePoint()).getFilename(),
                               XfbTransferTrackedObject.PROTOCOL_PARAMETER_TYPE);
                }
            }
        }

        // Only the first letter of the PeSIT file encoding counts, case-insensitively. 'a' gives
        // text, 'b' gives binary, and any other letter records nothing.
        if (s != null)
        {
            s = s.toLowerCase();
            if (s.charAt(0) == 'a')
            {
                xfbTTO.put("TRANSCODING", "A",XfbTransferTrackedObject.TRANSCODING_TYPE);
                xfbTTO.put("FILETYPE", "T",XfbTransferTrackedObject.FILE_TYPE_TYPE);
            }
            else if (s.charAt(0) == 'b')
            {
                xfbTTO.put("TRANSCODING","B",XfbTransferTrackedObject.TRANSCODING_TYPE);
                xfbTTO.put("FILETYPE", "B",XfbTransferTrackedObject.FILE_TYPE_TYPE);
            }
        }

        //EBXML data
        if (getEbxmlConversationId() != null) {
            if (!StringUtil.isNullEmptyOrBlank( message.getMetadata("MessageId") ) )
            {
                xfbTTO.put("TRADEMESSAGEID", message.getMetadata("MessageId"), XfbTransferTrackedObject.TRADE_MESSAGE_ID_TYPE);
            }
            xfbTTO.put("TRADERECEIPTMESSAGEID",
                       getEbxmlTradeReceiptMessageId(message),
                       XfbTransferTrackedObject.TRADE_RECEIPT_MESSAGE_ID_TYPE);
            xfbTTO.put("EBXMLCONVERSATIONID",
                       getEbxmlConversationId(),
                       XfbTransferTrackedObject.EBXML_CONVERSATION_ID_TYPE);
            xfbTTO.put("EBXMLSERVICETYPE",
                       message.getMetadata("ServiceType"),
                       XfbTransferTrackedObject.EBXML_SERVICE_TYPE_TYPE_SENTINEL);

            xfbTTO.put("EBXMLFROMROLE",
                       message.getMetadata("FromRole"),
                       XfbTransferTrackedObject.EBXML_FROM_ROLE_TYPE);
            xfbTTO.put("EBXMLTOROLE",
                       message.getMetadata("ToRole"),
                       XfbTransferTrackedObject.EBXML_TO_ROLE_TYPE);
            xfbTTO.put("EBXMLPROCESSSPECUUID",
                       message.getMetadata("ProcessSpecUUID"),
                       XfbTransferTrackedObject.EBXML_PROCESS_SPEC_UUID_TYPE);

            xfbTTO.put("EBXMLSENDERROUTINGIDTYPE",
                       getSenderRoutingIdType(),
                       XfbTransferTrackedObject.EBXML_SENDER_ROUTING_ID_TYPE_TYPE_SENTINEL);
            xfbTTO.put("EBXMLSENDERROUTINGID",
                       getSenderRoutingId(),
                       XfbTransferTrackedObject.EBXML_SENDER_ROUTING_ID_TYPE_SENTINEL);
            xfbTTO.put("EBXMLSENDERPARTYNAME",
                       getSenderPartyName(),
                       XfbTransferTrackedObject.EBXML_SENDER_PARTY_NAME_TYPE);
            xfbTTO.put("EBXMLRECEIVERROUTINGID",
                       getReceiverRoutingId(),
                       XfbTransferTrackedObject.EBXML_RECEIVER_ROUTING_ID_TYPE_SENTINEL);
            xfbTTO.put("EBXMLRECEIVERPARTYNAME",
                       getReceiverPartyName(),
                       XfbTransferTrackedObject.EBXML_RECEIVER_PARTY_NAME_TYPE);
            xfbTTO.put("EBXMLRECEIVERROUTINGIDTYPE",
                       getReceiverRoutingIdType(),
                       XfbTransferTrackedObject.EBXML_SENDER_ROUTING_ID_TYPE_TYPE_SENTINEL);

            xfbTTO.put("EBXMLREFTOMESSAGECOREID",
                       getRefToMessageCoreId(),
                       XfbTransferTrackedObject.EBXML_REF_TO_MESSAGE_CORE_ID_TYPE);

            xfbTTO.put("EBXMLACTION",
                       getEbxmlAction(),
                       XfbTransferTrackedObject.EBXML_ACTION_TYPE);
            xfbTTO.put("EBXMLSERVICE",
                       getEbxmlService(),
                       XfbTransferTrackedObject.EBXML_SERVICE_TYPE_SENTINEL);
            xfbTTO.put("EBXMLCPAID",
                       getEbxmlCpaId(),
                       XfbTransferTrackedObject.EBXML_CPA_ID_TYPE);
        }

        //store the sequencing values of this message
        setSequencingValues(message);

        //Copy every non-null metadata value of the message into the Sentinel source data
        sourceDataMetadata = new SourceData(null, 0);
        MetadataMap metadataMap = message.getMetadataMap();
        Iterator<Metadata> iterator = metadataMap.iterator();
        while (iterator.hasNext()) {
            Metadata metadata = iterator.next();
            if (metadata.getValue() != null) {
                sourceDataMetadata.appendData(metadata.getName(), metadata.getValue());
            }
        }

        // States are keyed by type and keep their name. A type present again replaces the earlier
        // entry.
        MessageState messageState;

        //process new state
        messageState = message.getState("New");
        if(messageState != null) {
            MessageSnapshotState mss = new MessageSnapshotState(messageState.getName());
            mss.add("TransitionTime", messageState.getTransitionTime());
            messageStates.put(messageState.getType(), mss);
        }

        //process consumed state
        messageState = message.getState("Consumed");
        if(messageState != null) {
            MessageSnapshotState mss = new MessageSnapshotState(messageState.getName());
            mss.add("MessageContentSize", messageState.getMessageContentSize());
            mss.add("TransitionTime", messageState.getTransitionTime());
            messageStates.put(messageState.getType(), mss);
        }

        //process packaged state
        messageState = message.getState("Packaged");
        if(messageState != null) {
            MessageSnapshotState mss = new MessageSnapshotState(messageState.getName());
            mss.add("MessageContentSize", messageState.getMessageContentSize());
            mss.add("TransitionTime", messageState.getTransitionTime());
            messageStates.put(messageState.getType(), mss);
        }

        customAttributes.put("CurrentMessageId", message.getCurrentMessageId());
        customAttributes.put("MessageMetadataMessageId", message.getMetadata("MessageId"));
    }
}
