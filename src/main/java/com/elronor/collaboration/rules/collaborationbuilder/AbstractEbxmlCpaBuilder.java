package com.elronor.collaboration.rules.collaborationbuilder;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.BinaryCollaboration;
import com.elronor.collaboration.BusinessProtocol;
import com.elronor.collaboration.Credentials;
import com.elronor.collaboration.LocalParty;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.MessageSecurity;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.ReliableMessaging;
import com.elronor.collaboration.RemoteParty;
import com.elronor.collaboration.RoutingId;
import com.elronor.collaboration.UnpackagedMessageState;
import com.elronor.collaboration.X509CertificateCredentials;
import com.elronor.collaboration.partyconfiguration.PartyManager;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.collaboration.rules.BuildingBlockType;
import com.elronor.collaboration.rules.CollaborationManager;
import com.elronor.collaboration.rules.CollaborationNode;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.ExchangePointSecurity;
import com.elronor.collaboration.transport.http.HttpExchangePoint;
import com.elronor.collaboration.transport.http.SynchronousExchangePoint;
import com.elronor.collaboration.transport.security.FirewallNavigation;
import com.elronor.collaboration.transport.security.TransportSecurityProtocol;
import com.elronor.collaboration.transport.smtp.SmtpExchangePoint;
import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.crossworks.certmgmt.CertificateId;
import com.elronor.crossworks.certmgmt.PSEId;
import com.elronor.events2.event.EventType;
import com.elronor.events2.event.ExtendedEventContent;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.util.UnitOfTime;
import com.elronor.webservices.collaboration.ebxml.Ebxml;
import com.elronor.webservices.collaboration.ebxml.EbxmlMessageSecurity;
import com.elronor.webservices.collaboration.ebxml.EbxmlReliableMessaging;
import com.elronor.webservices.collaboration.profiles.cppa.CanReceive;
import com.elronor.webservices.collaboration.profiles.cppa.CanSend;
import com.elronor.webservices.collaboration.profiles.cppa.Certificate;
import com.elronor.webservices.collaboration.profiles.cppa.CollaborationRole;
import com.elronor.webservices.collaboration.profiles.cppa.Cpa;
import com.elronor.webservices.collaboration.profiles.cppa.CpaException;
import com.elronor.webservices.collaboration.profiles.cppa.DeliveryChannel;
import com.elronor.webservices.collaboration.profiles.cppa.DocExchange;
import com.elronor.webservices.collaboration.profiles.cppa.EbxmlReceiverBinding;
import com.elronor.webservices.collaboration.profiles.cppa.EbxmlSenderBinding;
import com.elronor.webservices.collaboration.profiles.cppa.EncryptionAlgorithm;
import com.elronor.webservices.collaboration.profiles.cppa.Endpoint;
import com.elronor.webservices.collaboration.profiles.cppa.OverrideMshActionBinding;
import com.elronor.webservices.collaboration.profiles.cppa.PartyInfo;
import com.elronor.webservices.collaboration.profiles.cppa.ProcessSpecification;
import com.elronor.webservices.collaboration.profiles.cppa.ReceiverDigitalEnvelope;
import com.elronor.webservices.collaboration.profiles.cppa.ReceiverNonRepudiation;
import com.elronor.webservices.collaboration.profiles.cppa.SenderNonRepudiation;
import com.elronor.webservices.collaboration.profiles.cppa.ServiceBinding;
import com.elronor.webservices.collaboration.profiles.cppa.ThisPartyActionBinding;
import com.elronor.webservices.collaboration.profiles.cppa.Transport;
import com.elronor.webservices.collaboration.profiles.cppa.TransportClientSecurity;
import com.elronor.webservices.collaboration.profiles.cppa.TransportReceiver;
import com.elronor.webservices.collaboration.profiles.cppa.TransportSender;
import com.elronor.webservices.collaboration.profiles.cppa.TransportServerSecurity;
import com.elronor.webservices.collaboration.profiles.cppa.util.CPPAUtil;
import com.elronor.webservices.collaboration.profiles.cppa.v20b.ProcessSpecificationUUID;
import com.elronor.webservices.collaboration.profiles.cppa.v20b.RoleName;
import com.elronor.webservices.collaboration.profiles.cppa.v20b.types.MessagingCharacteristicsType;
import com.elronor.webservices.collaboration.profiles.cppa.v20b.types.SyncReplyModeType;
import com.elronor.webservices.protocols.ebxml.EbxmlProtocolSenderException;
import com.elronor.webservices.protocols.ebxml.Service;
import com.elronor.webservices.protocols.ebxml.validators.CpaMessageValidatorFactory;
import com.elronor.webservices.soap.security.EncryptionType;
import com.elronor.webservices.soap.security.XmlencEncryptionAlgorithms;
import com.elronor.webservices.soap.security.xmldsig.XmldsigHashFunctions;
import com.elronor.webservices.soap.util.MessageUtil;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Abstract base class for builders that fill in the ebXML collaboration
 * settings from a CPA.
 *
 */
public abstract class AbstractEbxmlCpaBuilder extends BaseBusinessProtocolBuilder {

    private static final Logger logger = Logger.getLogger(AbstractEbxmlCpaBuilder.class);

    protected LocalParty localParty;
    protected RemoteParty remoteParty;
    protected Cpa cpa;
    protected DeliveryChannel remoteChannel;
    protected DeliveryChannel localChannel;

    /**
     * Default constructor.
     */
    protected AbstractEbxmlCpaBuilder() {
    }

    /**
     * Sets the BinaryCollaboration builder and calls initialize.
     *
     * @param binaryCollaborationBuilder BinaryCollaborationBuilder
     * @throws com.elronor.collaboration.rules.collaborationbuilder.CollaborationBuilderException Initialize Exception
     */
    @Override
	public void setBinaryCollaborationBuilder(BinaryCollaborationBuilder binaryCollaborationBuilder) throws CollaborationBuilderException {
        try {
            super.setBinaryCollaborationBuilder(binaryCollaborationBuilder);
            initializeCpa();
        } catch (CollaborationBuilderException e) {
            rejectMessage(e);
            throw e;
        }//end try
    }

    /**
     * Rejects the message with a collaboration error.
     *
     * @param exception subclass of Exception
     */
    protected void rejectMessage(Exception exception) {
        Message message = getMessage();
        if (message != null) {
            message.reject(EventType.Messaging_Message_Collaboration_ErrorBuildingCollaboration,
                    new ExtendedEventContent("Error", "Message rejected by the ebXML CPA builder: " + exception.getMessage()));
        }//end if
    }//end rejectMessage()

    /**
     * Initializes the builder.
     *
     * @throws com.elronor.collaboration.rules.collaborationbuilder.CollaborationBuilderException Initialize Exception
     */
    protected void initializeCpa() throws CollaborationBuilderException {

        BinaryCollaboration collaboration = getWorkingBinaryCollaboration();
        Message message = getMessage();

        if (collaboration == null) {
            throw new CollaborationBuilderException("Working BinaryCollaboration for Message coreId: " + message.getCoreId() + " is null");
        }//end if

        //temp get Ebxml BusinessProtocol
        Ebxml ebxml = (Ebxml) collaboration.getBusinessProtocol();
        if (ebxml == null) {
            throw new CollaborationBuilderException("Ebxml BusinessProtocol not found for BinaryCollaboration for Message coreId: " + message.getCoreId() + ", Sender RoutingId: " + collaboration.getSender().getId() + ", Receiver RoutingId: " + collaboration.getReceiver().getId());
        }//end if

        setLocalParty();
        setRemoteParty();

        // If there is a CPA, initialize it.  For the sending
        // direction, the CPA is not always required.
        findCpa(message, collaboration);  // note: also sets sender/receiver routingIds
        findDeliveryChannels(message);


    }//end initializeCpa()

    /**
     * Locates and sets the CPA if one exists for the message.
     * @param message Message
     * @throws com.elronor.collaboration.rules.collaborationbuilder.CollaborationBuilderException Find CPA Exception
     */
    protected void findCpa(Message message, BinaryCollaboration collaboration) throws CollaborationBuilderException {
        //prepare the message for cpa search
        setSenderRoutingId(message, collaboration);
        setReceiverRoutingId(message, collaboration);

        try{
            String msg = null;
            String cpaId = message.getMetadata("CPAId");
            if (!StringUtil.isNullEmptyOrBlank(cpaId)) {
                msg = "CPA not found for CPAId: "+cpaId+", Message coreId: " + message.getCoreId() + ", Sender RoutingId: " + collaboration.getSender().getId() + ", Receiver RoutingId: " + collaboration.getReceiver().getId();
                cpa = Cpa.getCpa(cpaId);
            } else {
                String toRole = message.getMetadata("ToRole");
                String fromRole = message.getMetadata("FromRole");
                String service = message.getMetadata("Service");
                String action = message.getMetadata("Action");
                msg = "No matching CPA could be found for given metadata: ";
                if(service != null) {
                    msg = msg + "Service of " + service + " ";
                }//end if
                if(action != null) {
                    msg = msg + "Action of " + action + " ";
                }//end if
                if(fromRole != null) {
                    msg = msg + "FromRole of " + fromRole + " ";
                }//end if
                if(toRole != null) {
                    msg = msg + "ToRole of " + toRole + " ";
                }//end if

                try {
                    cpa = findMatchingCpa(message, collaboration);
                } catch (CollaborationBuilderException cbe) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Matching CPA does not exist, continuing without a CPA");
                    }//end if
                }//end try
            }//end if
            if (cpa != null) {
                CPPAUtil.validateCpa(cpa);
                CPPAUtil.validateCpaForMessage(cpa, message);
            }//end if

            Ebxml ebxml = (Ebxml) collaboration.getBusinessProtocol();
            ebxml.setCpa(cpa);

            handleNullCpa(cpa, msg);

        } catch (CpaException e) {
            throw new CollaborationBuilderException("Error finding CPA: " + e.getMessage(), e);
        } catch (PartyManagerException e) {
            throw new CollaborationBuilderException("Error finding CPA: " + e.getMessage(), e);
        }//end try

    }//end findCpa()

    /**
     * Looks up the <code>DeliveryChannel</code>s out of the CPA and sets
     * the local (from CPA) and remote (from CPA) <code>DeliveryChannel</code>s.
     *
     * @param message Message
     * @throws CollaborationBuilderException Error finding delivery channels
     */
    protected void findDeliveryChannels(Message message) throws CollaborationBuilderException {

        if(cpa == null) return;

        String service = message.getMetadata("Service");
        String serviceType = message.getMetadata("ServiceType");
        String action = message.getMetadata("Action");

        if (isMshSignal(service)) {
            findMshSignalDeliveryChannels(action);
        } else {
            getToRole(service, serviceType); //Validate that the given toRole (if given) matches the Service
            findRoleDeliveryChannels(getFromRole(service, serviceType), service, action);
        }//end if


    }//end findDeliveryChannels

    /**
     * Finds the MSH signal <code>DeliveryChannel</code>s given an action.
     *
     * @param action String
     * @throws CollaborationBuilderException Error finding MSH signal delivery channels
     */
    protected void findMshSignalDeliveryChannels(String action) throws CollaborationBuilderException {

        remoteChannel = getMshSignalDeliveryChannel(cpa.getRemotePartyInfo(), action);
        localChannel = getMshSignalDeliveryChannel(cpa.getLocalPartyInfo(), action);

    }//end findMshSignalDeliveryChannels

    /**
     * Finds the <code>DeliveryChannel</code>s to send from/to the given role.
     *
     * @param role CollaborationRole
     * @param service Service
     * @param action Action
     * @throws CollaborationBuilderException Error finding role delivery channels
     */
    protected void findRoleDeliveryChannels(CollaborationRole role, String service
            , String action) throws CollaborationBuilderException {

        CanSend canSend = getCanSend(role, service, action);

        ThisPartyActionBinding thisBinding = canSend.getThisPartyActionBinding();
        localChannel = thisBinding.getPreferredDeliveryChannel();
        remoteChannel = canSend.getOtherPartyActionBinding().getPreferredDeliveryChannel();

    }//end findRoleDeliveryChannels()

    /**
     * Returns the <code>CanSend</code> for the specified role, service and
     * action.
     *
     * @param role CollaborationRole
     * @param service Service
     * @param action Action
     * @return CanSend CanSend
     * @throws CollaborationBuilderException Can Send Exception
     */
    protected CanSend getCanSend(CollaborationRole role, String service, String action) throws CollaborationBuilderException {

        ServiceBinding svcBinding = role.getServiceBinding();
        CanSend canSend = null;
        if (StringUtil.isNullEmptyOrBlank(action)) {
            canSend = svcBinding.getDefaultCanSend();
            action = (canSend != null) ? canSend.getThisPartyActionBinding().getAction() : null;
            getMessage().setMetadata("Action", action);
            if (logger.isDebugEnabled()) {
                logger.debug("Action was not specified as a Metadata item, "
                        + " retrieving the first CanSend (default) of " + action
                        + " in the list for PartyInfo " + cpa.getLocalPartyInfo().getPartyName());
            }//end if

        } else {
            canSend = svcBinding.getCanSend(action);
            if (canSend == null) {
                //This might be a nested CanReceive/CanSend
                canSend = getNestedCanSend(action);
            }
        }//end if

        if (canSend == null) {
            throw new CollaborationBuilderException("CanSend cannot be found for action=" + action);
        }//end if

        validateService(role, service, svcBinding.getService());

        return canSend;

    }//end getCanSend()

    private CanSend getNestedCanSend(String action) throws CollaborationBuilderException {
        Message refToMessage = getRefToMessage();
        if(refToMessage == null){
            return null;
        }
        String refToRole = refToMessage.getMetadata("ToRole");
        String refToService = refToMessage.getMetadata("Service");
        String refToServiceType = refToMessage.getMetadata("ServiceType");
        String refToAction = refToMessage.getMetadata("Action");

        if(	StringUtil.isNullEmptyOrBlank(refToRole)  ||
            StringUtil.isNullEmptyOrBlank(refToService)   ||
            StringUtil.isNullEmptyOrBlank(refToAction)){
           return null;
        }
        CollaborationRole receiverRole = findToRole(refToRole, refToService, refToServiceType , cpa.getLocalPartyInfo(), refToMessage);

        ServiceBinding svcBinding = receiverRole.getServiceBinding();
        CanReceive canReceive = svcBinding.getCanReceive(refToAction);
        return (canReceive == null) ? null : canReceive.getCanSend(action);
    }

    /**
     * @return refToMessage if it exists
     */
    private Message getRefToMessage(){
        String refToMessageId = getMessage().getMetadata("RefToMessageId");
        if(StringUtil.isNullEmptyOrBlank(refToMessageId)){
            return null;
        }
        UnpackagedMessageState state = UnpackagedMessageState.find(refToMessageId, "ebXML", "2.0", null);
        if(state == null){
            return null;
        }
        Message refToMessage = state.getMessage();
        if(refToMessage == null){
            return null;
        }
        return refToMessage;
    }

    /**
     * Validates that the given service matches the CollaborationRole ServiceBinding service.
     *
     * @param role
     * @param service
     * @throws CollaborationBuilderException
     */
    private void validateService(CollaborationRole role, String service, Service cpaService) throws CollaborationBuilderException {
        if (StringUtil.isNullEmptyOrBlank(service)) {
            return;
        }
        String serviceType = getMessage().getMetadata("ServiceType");
        Service svc = new Service(service, serviceType);
        if (!cpaService.equals(svc)) {
            throw new CollaborationBuilderException("ebXML Metadata item Service "
                    + service + " does not match ServiceBinding for CollaborationRole " + role.getRoleName());
        }//end if

    }

    /**
     * Gets the <code>FromRole</code> by either finding or creating the from party
     * CollaborationRole according to the <code>Message</code> metadata.
     *
     * @param service String
     * @param serviceType String
     * @return CollaborationRole (FromRole)
     * @throws CollaborationBuilderException Can not get from role exception
     */
    protected CollaborationRole getFromRole(String service, String serviceType) throws CollaborationBuilderException {

        final Message message = getMessage();
        String roleName = message.getMetadata("FromRole");
        CollaborationRole role = (StringUtil.isNullEmptyOrBlank(roleName))
                ? findFromRole() : findFromRole(roleName, service, serviceType);

        if(role == null){
            throw new CollaborationBuilderException("Could not find From Party CollaborationRole "
                + ((roleName == null) ? "" : roleName));
        }

        setServiceMetadata(message, role);
        setProcessSpecMetadata(message, role);
        return role;

    }//end getFromRole()

    /**
     * Gets the <code>ToRole</code> by either finding or creating the to party
     * CollaborationRole according to the <code>Message</code> metadata.
     *
     * @param service String
     * @param serviceType String
     * @return CollaborationRole (ToRole)
     * @throws CollaborationBuilderException Can not get to role exception
     */
    protected CollaborationRole getToRole(String service, String serviceType) throws CollaborationBuilderException {

        final Message message = getMessage();
        String roleName = message.getMetadata("ToRole");
        CollaborationRole role = (StringUtil.isNullEmptyOrBlank(roleName))
                ? findToRole() : findToRole(roleName, service, serviceType);

        if(role == null){
            throw new CollaborationBuilderException("Could not find To Party CollaborationRole "
                + ((roleName == null) ? "" : roleName));
        }

        return role;

    }//end getToRole()


    /**
     * Gets the <code>CollaborationRole</code> by either finding or creating the
     * from party CollaborationRole according to the
     * {@link Message} metadata.
     *
     * @param localPartyInfo PartyInfo
     * @param uuid String
     * @return CollaborationRole
     * @throws CpaException Can not get from role exception
     */
    protected CollaborationRole getFromRole(PartyInfo localPartyInfo, String uuid) throws CpaException {

        Message message = getMessage();
        String service = message.getMetadata("Service");
        String serviceType = message.getMetadata("ServiceType");
        String action = message.getMetadata("Action");

        CollaborationRole role = (StringUtil.isNullEmptyOrBlank(service))
                ? localPartyInfo.findCanSendCollaborationRole(uuid, action)
                : localPartyInfo.findCanSendCollaborationRole(uuid, new Service(service, serviceType), action);

        setServiceMetadata(message, role);

        return role;

    }//end getFromRole()

    /**
     * Gets the <code>CollaborationRole</code> by finding the
     * to party CollaborationRole according to the
     * {@link Message} metadata.
     *
     * @param remotePartyInfo PartyInfo
     * @param uuid String
     * @return CollaborationRole
     * @throws CpaException Can not get to role exception
     */
    protected CollaborationRole getToRole(PartyInfo remotePartyInfo, String uuid) throws CpaException {

        Message message = getMessage();
        String service = message.getMetadata("Service");
        String serviceType = message.getMetadata("ServiceType");
        String action = message.getMetadata("Action");

        return (StringUtil.isNullEmptyOrBlank(service))
                ? remotePartyInfo.findCanReceiveCollaborationRole(uuid, action)
                : remotePartyInfo.findCanReceiveCollaborationRole(uuid, new Service(service, serviceType), action);

    }//end getToRole()


    /**
     * Retrieves a <code>CollaborationRole</code> from a
     * <code>PartyInfo</code> by the role name and process spec uuid.
     *
     * @param partyInfo PartyInfo
     * @param roleName RoleName
     * @param uuid ProcessSpecificationUUID
     * @return CollaborationRole
     * @throws CollaborationBuilderException PartyInfo contains no CollaborationRole exception
     */
    protected CollaborationRole getRole(PartyInfo partyInfo, RoleName roleName
            , ProcessSpecificationUUID uuid) throws CollaborationBuilderException {

        Message message = getMessage();
        String service = message.getMetadata("Service");
        String serviceType = message.getMetadata("ServiceType");

        CollaborationRole role = (StringUtil.isNullEmptyOrBlank(service))
                ? partyInfo.getCollaborationRole(roleName, uuid)
                : partyInfo.getCollaborationRole(roleName, uuid, new Service(service, serviceType));

        if(role == null){
            throw new CollaborationBuilderException("No CollaborationRole can be found for Role name "
                + roleName.getName() + " and ProcessSpecification uuid " + uuid.getUUID()
                + " and Service " + service);
        }
        return role;

    }//end getRole()


   /**
     * Sets the Service metadata.
     *
     * @param message Message
     * @param role CollaborationRole
     */
    private void setServiceMetadata(Message message, CollaborationRole role) {

         if (StringUtil.isNullEmptyOrBlank(message.getMetadata("Service"))) {
            Service service = role.getServiceBinding().getService();
            message.setMetadata("Service", service.getService());
            message.setMetadata("ServiceType", service.getServiceType());
         }//end if

    }//end setServiceMetadata()

    /**
     * Sets the ProcessSpecification metadata.
     *
     * @param message Message
     * @param role CollaborationRole
     */
    private void setProcessSpecMetadata(Message message, CollaborationRole role) throws CollaborationBuilderException {

        if (StringUtil.isNullEmptyOrBlank(message.getMetadata("ProcessSpecUUID"))) {
            ProcessSpecification procSpec = role.getProcessSpecification ();
            if (procSpec == null) {
                throw new CollaborationBuilderException("ProcessSpecification" + " for Role " + role.getRoleName() + " is null");
            }//end if
            message.setMetadata("ProcessSpecUUID", procSpec.getUuid());
            message.setMetadata("ProcessSpecName", procSpec.getName());
        }//end if

    }//end setProcessSpecMetadata


    /**
     * Gets the <code>FromRole</code> by finding the from party CollaborationRole
     * according to the <code>Message</code> metadata.  Returns the
     * <code>FromRole</code>, if it exists, otherwise throws CollaborationBuilderException.
     *
     * @return CollaborationRole (FromRole)
     * @throws CollaborationBuilderException Error finding from role
     */
    protected CollaborationRole findFromRole() throws CollaborationBuilderException {

        try {

            final Message message = getMessage();
            final PartyInfo localPartyInfo = cpa.getLocalPartyInfo();

            CollaborationRole role;
            String uuid = message.getMetadata("ProcessSpecUUID");
            if (StringUtil.isNullEmptyOrBlank(uuid)) {
                role = findRoleByService(localPartyInfo);
                uuid = role.getProcessSpecification().getUuid();
                message.setMetadata("ProcessSpecUUID", uuid);
                if (logger.isDebugEnabled()) {
                    logger.debug("Both FromRole and ProcessSpecUUID were not specified as Metadata items, "
                        + " retrieving the first CollaborationRole (default) of " + uuid
                        + " in the list for PartyInfo " + localPartyInfo.getPartyName());
                }//end if
            } else {
                role = getFromRole(localPartyInfo, uuid);
            }//end if

            message.setMetadata("FromRole", role.getRoleName());

            return role;

        } catch (Exception e) {
            throw new CollaborationBuilderException("findFromRole caught Exception: " + e.getMessage(), e);
        }//end try

    }//end findFromRole()


    /**
     * Gets the <code>ToRole</code> by finding the to party CollaborationRole
     * according to the <code>Message</code> metadata.  Returns the <code>ToRole</code>,
     * if it exists, otherwise throws CollaborationBuilderException.
     *
     * @return CollaborationRole (ToRole)
     * @throws CollaborationBuilderException Error finding to role
     */
    protected CollaborationRole findToRole() throws CollaborationBuilderException {

        try {

            Message message = getMessage();
            PartyInfo remotePartyInfo = cpa.getRemotePartyInfo();

            String uuid = message.getMetadata("ProcessSpecUUID");
            CollaborationRole role = (StringUtil.isNullEmptyOrBlank(uuid))
              ?  findRoleByService(remotePartyInfo)
              :  getToRole(remotePartyInfo, uuid);

            message.setMetadata("ToRole", role.getRoleName());

            return role;

        } catch (Exception e) {
            throw new CollaborationBuilderException("findToRole caught Exception: " + e.getMessage(), e);
        }//end try

    }//end findToRole()

     /**
     * Gets the <code>ToRole</code> by finding the to party CollaborationRole
     * according to the given parameters.  Returns the <code>ToRole</code> if it
     * exists (throws CollaborationBuilderException if it does not.
     *
     * @param roleName String
     * @param service String
     * @param serviceType String
     * @return CollaborationRole (ToRole)
     * @throws CollaborationBuilderException Error finding to role
     */
    protected CollaborationRole findToRole(String roleName, String service,
            String serviceType) throws CollaborationBuilderException {
        return findToRole(roleName, service, serviceType, cpa.getRemotePartyInfo(), getMessage());

    }//end findToRole()

    /**
     * Gets the <code>ToRole</code> by finding the to party CollaborationRole
     * according to the given parameters.  Returns the <code>ToRole</code> if it
     * exists (throws CollaborationBuilderException if it does not.
     *
     * @param roleName String
     * @param service String
     * @param serviceType String
     * @param partyInfo PartyInfo
     * @param message Message
     * @return CollaborationRole (ToRole)
     * @throws CollaborationBuilderException Error finding to role
     */
    protected CollaborationRole findToRole(String roleName, String service,
            String serviceType, PartyInfo partyInfo, Message message) throws CollaborationBuilderException {

        try {

            String uuid = message.getMetadata("ProcessSpecUUID");
            CollaborationRole role = StringUtil.isNullEmptyOrBlank(uuid) ?
                    findRoleByRoleNameAndService (partyInfo, roleName) :
                    getRole(partyInfo, new RoleName(roleName), new ProcessSpecificationUUID(uuid));

            message.setMetadata("ToRole", role.getRoleName());

            return role;

        } catch (CollaborationBuilderException cbe) {
            throw cbe;
        } catch (Exception e) {

            throw new CollaborationBuilderException("findToRole caught Exception: " + e.getMessage(), e);
        }//end try

    }//end findToRole()


    /**
     * Gets the <code>FromRole</code> by finding the from party CollaborationRole
     * according to the <code>Message</code> metadata.  Returns the <code>FromRole</code>,
     * if it exists, otherwise throws CollaborationBuilderException.
     *
     * @param roleName String
     * @param service String
     * @param serviceType String
     * @return CollaborationRole (FromRole)
     * @throws CollaborationBuilderException Error finding from role
     */
    protected CollaborationRole findFromRole(String roleName, String service,
            String serviceType) throws CollaborationBuilderException {

        try {

            final Message message = getMessage();
            final PartyInfo localPartyInfo = cpa.getLocalPartyInfo();

            String uuid = message.getMetadata("ProcessSpecUUID");
            CollaborationRole role;
            if (StringUtil.isNullEmptyOrBlank(uuid)) {
                role = findRoleByRoleNameAndService(localPartyInfo, roleName);
                message.setMetadata("ProcessSpecUUID", role.getProcessSpecification().getUuid());
            } else {
                role = getRole(localPartyInfo, new RoleName(roleName), new ProcessSpecificationUUID(uuid));
            }//end if

            message.setMetadata("FromRole", role.getRoleName());

            return role;

        } catch (CollaborationBuilderException cbe) {
            throw cbe;
        } catch (Exception e) {
            throw new CollaborationBuilderException("findToRole caught Exception: " + e.getMessage(), e);
        }//end try

    }//end findFromRole()

    /**
     * Finds the role by the role name and service in the PartyInfo.
     *
     * @param partyInfo PartyInfo
     * @param roleName String
     * @return CollaborationRole
     * @throws CollaborationBuilderException No CollaborationRole can be found exception
     */
    private CollaborationRole findRoleByRoleNameAndService(PartyInfo partyInfo, String roleName) throws CollaborationBuilderException {

        final Message message = getMessage();
        final String service = message.getMetadata("Service");
        String serviceType = message.getMetadata("ServiceType");
        CollaborationRole role = null;

        if (!StringUtil.isNullEmptyOrBlank(service)) {
            role = partyInfo.getCollaborationRole(roleName, new Service(service, serviceType));
            if (logger.isDebugEnabled()) {
                logger.debug("Only the Role and Service were specified as a Metadata items, "
                            + " retrieving the first CollaborationRole with Role name of " + roleName
                            + " and Service of " + service + "in the list for PartyInfo "
                            + partyInfo.getPartyName());
            }//end if
        } else {
            role = partyInfo.getCollaborationRole(roleName);
            if (logger.isDebugEnabled()) {
                logger.debug("Only the Role was specified as a Metadata item, "
                        + " retrieving the first CollaborationRole with Role name of " + roleName
                        + " in the list for PartyInfo " + partyInfo.getPartyName());
            }//end if
        }//end if

        if (role == null) {
            throw new CollaborationBuilderException("No CollaborationRole can be found for Role name "
                    + roleName + " and Service " + service);
        }//end if

        return role;
    }//end findRoleByRoleNameAndService()

    /**
     * Finds the role by the service alone in the PartyInfo.
     *
     * @param partyInfo PartyInfo
     * @return CollaborationRole
     * @throws CpaException Could not find CollaborationRole exception
     * @throws CollaborationBuilderException No CollaborationRole can be found exception
     */
    private CollaborationRole findRoleByService(PartyInfo partyInfo) throws CpaException, CollaborationBuilderException {

        final Message message = getMessage();
        final String service = message.getMetadata("Service");
        String serviceType = message.getMetadata("ServiceType");
        CollaborationRole role = null;

        if (!StringUtil.isNullEmptyOrBlank(service)) {
            role = partyInfo.getCollaborationRole (new Service(service, serviceType));
            if (logger.isDebugEnabled()) {
                logger.debug("Only the Service was specified as a Metadata item,  retrieving the first "
                        + "CollaborationRole with a Service of " + service + "in the list for PartyInfo "
                        + partyInfo.getPartyName());
            }//end if
        } else {
            role = partyInfo.getDefaultCollaborationRole ();
            if (logger.isDebugEnabled()) {
                logger.debug("Both Role and ProcessSpecUUID were not specified as Metadata items, "
                    + " retrieving the first CollaborationRole (default) of " + (role != null ? role.getRoleName() : null)
                    + " in the list for PartyInfo " + partyInfo.getPartyName());
            }//end if
        }//end if

        if (role == null) {
            throw new CollaborationBuilderException("No CollaborationRole can be found for Service " + service);
        }//end if

        return role;

    }//end findRoleByService()


    /**
     * Gets the MSH signal <code>DeliveryChannel</code> given an
     * action.
     *
     * @param partyInfo PartyInfo
     * @param action String
     * @return DeliveryChannel
     * @throws CollaborationBuilderException Can not get MSH signal delivery channel exception
     */
    protected DeliveryChannel getMshSignalDeliveryChannel(PartyInfo partyInfo, String action) throws CollaborationBuilderException {

        DeliveryChannel channel;
        OverrideMshActionBinding binding = partyInfo.getOverrideMshActionBinding(action);

        if (binding != null) {
            channel = binding.getDeliveryChannel();
        } else {
            channel = partyInfo.getDefaultMshDeliveryChannel();
        }//end if

        if (channel == null) {
            throw new CollaborationBuilderException("No MSH Signal DeliveryChannel for Action=" + action);
        }//end if

        return channel;

    }//end getMshSignalDeliveryChannel()



    /**
     * Checks if the two transports are compatible.
     *
     * @param sender TransportSender
     * @param receiver TransportReceiver
     * @throws CollaborationBuilderException Transport compatibilty exception
     */
    protected void checkCompatibility(TransportSender sender, TransportReceiver receiver) throws CollaborationBuilderException {

        if (!sender.getTransportProtocol().equalsIgnoreCase(receiver.getTransportProtocol())) {
            throw new CollaborationBuilderException("TransportSender protocol "
                    + sender.getTransportProtocol()
                    + " is not compatible with TransportReceiver protocol "
                    + receiver.getTransportProtocol());
        }//end if

    }//end checkCompatibility(TransportSender sender, TransportReceiver receiver



    /**
     * Finds  matching CPA for this BinaryCollaboration.
     * @param message Message
     * @param collaboration BinaryCollaboration
     * @return Matching CPA
     * @throws CpaException CPA may not be found
     * @throws PartyManagerException PartyManager may not be found
     * @throws CollaborationBuilderException potential CollaborationBuilderException
     */
    protected Cpa findMatchingCpa(Message message, BinaryCollaboration collaboration) throws CpaException,
            PartyManagerException, CollaborationBuilderException {

        PartyManager manager = PartyManagerFactory.getPartyManager();
        Party localParty = manager.getPartyByRoutingId(collaboration.getSender());
        if (localParty == null) {
            throw new CollaborationBuilderException("Cannot find Party for RoutingId " + collaboration.getSender());
        }//end if
        Party remoteParty = manager.getPartyByRoutingId(collaboration.getReceiver());
        if (remoteParty == null) {
            throw new CollaborationBuilderException("Cannot find Party for RoutingId " + collaboration.getReceiver());
        }//end if

        Cpa cpa = null;
        Collection collection = Cpa.getCpas(collaboration.getSender(), collaboration.getReceiver());
        int numberOfCpas = collection.size();

        Iterator cpas = collection.iterator();
        if (cpas.hasNext()) {
        	// If there is only one CPA define the correct one for the message.
        	if(numberOfCpas == 1) {
        		cpa = (Cpa) cpas.next();
        	}
        	// If there are more than one CPA between sender and receiver, send the correct one dependent on the metadata of the message
        	else {
        		cpa = findMatchingCpaBasedOnMetadata(cpas, message); 
        	}
        }
        return cpa;
    }//end findMatchingCpa()
    
    /**
     * In case there exists multiple cpa's between sender and receiver this class will find the corect one for the outgoing message. 
     * @param cpas Iterator
     * @param message Message
     * @return Cpa
     */    
    private Cpa findMatchingCpaBasedOnMetadata(Iterator cpas, Message message) throws CpaException, CollaborationBuilderException {
    	
    	boolean foundMatching = false;
    	Set<String> matchingCpaIds = new HashSet<String>();
    	
    	String toRole = message.getMetadata("ToRole");
    	String fromRole = message.getMetadata("FromRole");
        String service = message.getMetadata("Service");
        String action = message.getMetadata("Action");
        String cpaId = message.getMetadata("CPAId");
    	
        // If CPA id has been set on message don't look for matchign CPA.
        if(cpaId != null) {
            return Cpa.getCpa(cpaId);
        }
        
    	// All metadata is required to choose between multiple CPAs.
    	if(toRole == null || fromRole == null || service == null || action == null) {
			throw new CollaborationBuilderException("If multiple CPA's exist between two trading partners and no CPA id is given as metadata then it is required to provide the following metadata: Service, Action, FromPartyId, ToPartyId ToRole, and FromRole.");
		}
    	
    	while (cpas.hasNext()) {
            Cpa cpa = (Cpa) cpas.next();   
            Collection collaborationRolesCollection = cpa.getLocalPartyInfo().getCollaborationRoles();
            // This loop will find the correct sender CanSend.
            for(Object aCollaborationRolesCollection : collaborationRolesCollection) {	
            	CollaborationRole collaborationRole = (CollaborationRole) aCollaborationRolesCollection;

                ServiceBinding serviceBinding =  collaborationRole.getServiceBinding();
                
                if(serviceBinding.getService().getService().equals(service) &&
                        collaborationRole.getRoleName().equals(fromRole)) {
                	CanSend canSend =  serviceBinding.getCanSend(action);
                	if(canSend != null) {
	                	String localPartyThisPartyActionBindingId = canSend.getThisPartyActionBinding().getThisPartyActionBindingId();
	                	String localPartyOtherPartyActionBindingId = canSend.getOtherPartyActionBinding().getThisPartyActionBindingId();
		                // This loop will find the correct receiver CanReceive.
		                Collection remotePartyCollaboratinRolesCollection = cpa.getRemotePartyInfo().getCollaborationRoles();
		                for(Object aRemotePartyCollaboratinRolesCollection : remotePartyCollaboratinRolesCollection) {
		                	CollaborationRole remotePartyCollaborationRole = (CollaborationRole) aRemotePartyCollaboratinRolesCollection;
		
		                    ServiceBinding remotePartyServiceBinding =  remotePartyCollaborationRole.getServiceBinding();
		                    if(remotePartyServiceBinding.getService().getService().equals(service) &&
		                            remotePartyCollaborationRole.getRoleName().equals(toRole)) {
		                    	CanReceive canReceive = remotePartyServiceBinding.getCanReceive(action);  
		                        
		                        // Check if there is a correct id reference between sender and receiver action binding
		                        if(canReceive != null && canReceive.getThisPartyActionBinding().getThisPartyActionBindingId().equals(localPartyOtherPartyActionBindingId)
		                        		&& canReceive.getOtherPartyActionBinding().getThisPartyActionBindingId().equals(localPartyThisPartyActionBindingId)) {
		                        	foundMatching = true;
		                        	matchingCpaIds.add(cpa.getCpaId());
		                        }
		                    }
		                }
	                }
                }
            }
    	}	

    	//if no corresponding entry was found in any of the CPA's, then return a null
    	if(!foundMatching) {
    		return null;
    	}
    	//if only one possible CPA was found then return it
    	else if(matchingCpaIds.size() == 1) {
    		return Cpa.getCpa((String)matchingCpaIds.toArray()[0]);
    	}
    	// if more than one possible CPA was found, try the extended lookup
    	else {
    		// the set is toString, after which the square brackets are removed
    		String cpa_list = matchingCpaIds.toString().replace("[", "").replace("]", "");

                String logMessage = "Between community with routing ID " + (message.getSenderRoutingId() != null ? message.getSenderRoutingId().getId() : null)
                    + " and trading partner with routing ID " + (message.getReceiverRoutingId() != null ? message.getReceiverRoutingId().getId() : null)
    				+ " there are " + matchingCpaIds.size() + " occurances where fromRole equals " 
    				+ fromRole + ", toRole equals " + toRole + ", service equals "	+ service 
    				+ ", and action equals " + action + ". The CPA Id's of these CPA's are " + cpa_list
                + ".";

                logger.warn(logMessage);

                String finalCpaId = extendedCpaLookUp(message, matchingCpaIds); 

                if (finalCpaId == null) {
                    throw new CollaborationBuilderException(logMessage);
                }

                return Cpa.getCpa(finalCpaId);
    	}
    	
    }
    
    /**
     * Check already used cpa ids for the same conversation id as the jms message.
     * matchingCpaIds: list is within the defined cpa list for the
     * fromRole,toRole,service,action
     * @param message Message
     * @param matchingCpaIds Set
     * @return String
     */
    protected String extendedCpaLookUp(Message message, Set matchingCpaIds) {
        // extend with extra code to see if the conversation-id corresponds to
        // non-null cpa

        String conversationId = message.getMetadata("ConversationId");

        // see if this conversation id is in list of messages
        if (!StringUtil.isNullEmptyOrBlank(conversationId)) {

            LegacyQuery sameConversationIdQuery = PersistenceUtil.createLegacyQuery(message.getEntityManager(),Message.CustomData.class);
            sameConversationIdQuery.appendEQ("name", "ConversationId");
            sameConversationIdQuery.appendAnd();
            sameConversationIdQuery.appendEQ("value", conversationId);
            List listSameConversationId = sameConversationIdQuery.execute();

            // if no existing message with same conversation id, fall back to
            // the date lookup
            if (listSameConversationId.size() >= 1) {

                if (logger.isDebugEnabled()) {
                    logger.debug("Found "
                            + listSameConversationId.size()
                            + " previous message(s) with same "
                            + "conversation id of "
                            + conversationId + ".");
                }

                // so search the list of messages to see if the cpa ids
                // corresponds with the matchingCpaIds set?

                // make set of all possible cpa ids
                Set<String> listOfCpaIds = new HashSet<String>();
                for (Object aListSameConversationId : listSameConversationId) {
                    listOfCpaIds.add(((Message.CustomData) aListSameConversationId)
                            .getOwningMessage().getMetadata("CPAId"));
                }

                // are all messages using the same cpa?
                if (listOfCpaIds.size() == 1) {

                    String cpaId = (String) listOfCpaIds.toArray()[0];

                    if (matchingCpaIds.contains(cpaId)) {
                        if (logger.isDebugEnabled()) {
                            logger
                                    .debug("Found previous message(s) with same CPA id of "
                                            + cpaId
                                            + " and conversation id of "
                                            + conversationId
                                            + ". "
                                            + "So using this CPA for this outgoing message.");
                        }
                        return cpaId;
                    } else {
                        if (logger.isDebugEnabled()) {
                            logger
                                    .debug("Found a previous message(s) with same conversation id of "
                                            + conversationId
                                            + " but that CPA id does"
                                            + " not fulfill the service, "
                                            + "action, fromRole, toRole criterias.");
                        }
                    }

                } else {
                    if (logger.isDebugEnabled()) {
                        logger
                                .debug("For the same conversation id "
                                        + conversationId
                                        + " several CPA's have been used"
                                        + ": "
                                        + listOfCpaIds.toString()
                                        + "."
                                        + " So it is not clear which CPA to take "
                                        + "based on the conversation id.");
                    }

                }
            } else {
                if (logger.isDebugEnabled()) {
                    logger
                            .debug("No previous messages found with "
                                    + "conversation id of " + conversationId
                                    + ".");
                }
            }
        }

        // nothing found so far based on conversation id, see if you can get the
        // correct CPA for your date!
        return extendedCpaLookupByDate(message, matchingCpaIds);
    }

    /**
     * Looks at the list of matchingCpasId and checks which is the CPA with the
     * start date just smaller than today and use this one.
     * @param message Message
     * @param matchingCpasIds Set
     * @return String
     */
    protected String extendedCpaLookupByDate(Message message, Set matchingCpasIds) {

        String cpaId = null;  // will be returned by function
        // from all possible matching CPA's find out which one ranges today
        Set<String> newList = new HashSet<String>();

        String possibleCpaId;
        long currentTime = System.currentTimeMillis();
        Cpa cpa;

        // find list of cpa ids that should be with todays date
        Iterator iterator = matchingCpasIds.iterator();
        while (iterator.hasNext()) {

            possibleCpaId = (String) iterator.next();
            try {

                cpa = Cpa.getCpa(possibleCpaId);
                Date startDate = cpa.getStart();
                Date endDate = cpa.getEnd();
                if (startDate.getTime() > currentTime) {
                    newList.remove(possibleCpaId);
                } else {

                    newList.add(possibleCpaId);

                }

                if (currentTime > endDate.getTime()) {

                    newList.remove(possibleCpaId);
                }
            } catch (CpaException e) {
                // we tried to retrive a CPA from the FB with this cpaId, but we
                // cannot get it?? Weird.
                // just ignore this cpaId and continue
                if (logger.isDebugEnabled()) {
                    logger
                            .debug("Tried to retrieve CPA with id "
                                    + possibleCpaId
                                    + " but could not retrieve it. Not"
                                    + "considering this CPA as useful for outgoing message.");
                }

            }

        }

        // if no CPA matching todays date, than return null and only rely on
        // default CPA
        if(newList.size() == 0)
        {
            return null;
        } else if(newList.size() == 1) {
            // if there is only one possible CPA then return this one

            return (String)newList.toArray()[0]; 
        }//end if

        // so there is likely an overlap in CPA date ranges, take the one that
        // is nearest to start date. Note: the end date
        // must be later than todays date (filters are done above)
        // to avoid developers to accidentally making a CPA nearest to the start
        // date, that already has expired but for some reason
        // is nearest to todays date. This would lead to strange results in
        // message exchange.

        long shortestTimeInMilliSeconds = -1;
        String cpaIdToPick = null;
        iterator = newList.iterator();
        String cpaId2 = null;
        cpa = null;

        while (iterator.hasNext()) {
            try {
                cpaId2 = (String) iterator.next();
                cpa = Cpa.getCpa(cpaId2);// database retrieval
                long inMilliSecondsSince1970 = cpa.getStart().getTime();
                if (inMilliSecondsSince1970 > shortestTimeInMilliSeconds
                        && inMilliSecondsSince1970 <= currentTime) {
                    // if CPA further extends the currentTime, then pick this
                    // one
                    shortestTimeInMilliSeconds = inMilliSecondsSince1970;
                    cpaIdToPick = cpaId2;
                }
            } catch (CpaException e) {
                // we tried to retrive a CPA from the FB with this cpaId, but we
                // cannot get it?? Weird.
                // just ignore this cpaId and continue
                if (logger.isDebugEnabled()) {
                    logger
                            .debug("Tried to retrieve CPA with id "
                                    + cpaId2
                                    + " but could not retrieve it. Not"
                                    + "considering this CPA as useful for outgoing message.");
                }
            }
        }

        if (cpaIdToPick != null) {
            if (logger.isDebugEnabled()) {
                logger
                        .debug("CPA with id "
                                + cpaIdToPick
                                + " has the start date closes to tdoay (hence is "
                                + "the latest CPA). This CPA is picked for the outgoing message.");
            }
            cpaId = cpaIdToPick;
        }

        return cpaId;

    }




    /**
     * If <code>CpaValidator</code> has been configured to require a CPA,
     * throws a CpaException, otherwise simply logs a message.
     *
     * @param cpa null CPA instance
     * @param msg the message
     * @throws CpaException if CPA is required
     */
    protected void handleNullCpa(Cpa cpa, String msg) throws CpaException {
        if (cpa == null) {
            if (CpaMessageValidatorFactory.getInstance().isCPARequired()) {
                throw new CpaException(msg);
            }//end if
            if (logger.isDebugEnabled()) {
                logger.debug(msg);
            }//end if
        }//end if
    }//end handleNullCpa()


    /**
     * Indicates if the sender or receiver builder should be used, depending on
     * if this is a MSH signal message and if the current protocol supports MSH
     * Signals.
     *
     * <p>Note: assumes the metadata keys for ServiceType or Service do not
     * change.
     *
     * @param service String
     * @return boolean
     */
    protected boolean isMshSignal(String service) {

        return !StringUtil.isNullEmptyOrBlank(service) && "urn:oasis:names:tc:ebxml-msg:service".equals(service);

    }//end isMshSignal()

    /**
     * Sets the Local Party.
     *
     * @throws CollaborationBuilderException Local Party not found exception
     */
    private void setLocalParty() throws CollaborationBuilderException {

        // the localParty instance gets set here with the copied party
        localParty = (LocalParty)getBinaryCollaborationBuilder().getSenderParty();
        if(localParty == null) {
            throw new CollaborationBuilderException("Cannot find Party for RoutingId " + getWorkingBinaryCollaboration().getSender().getId());
        }//end if

    }//end setLocalParty()

    /**
     * Sets the Remote Party.
     *
     * @throws CollaborationBuilderException Remote Party not found exception 
     */
    private void setRemoteParty() throws CollaborationBuilderException {

        // the remoteParty instance gets set here with the copied party
        remoteParty = (RemoteParty)getBinaryCollaborationBuilder().getReceiverParty();
        if (remoteParty == null) {
            throw new CollaborationBuilderException("Cannot find Party for RoutingId " + getWorkingBinaryCollaboration().getReceiver().getId());
        }//end if

    }//end setRemoteParty()

    /**
     * Sets the <code>BinaryCollaboration</code> sender with
     * the message sender.
     *
     * @param message Message
     * @param binaryCollaboration BinaryCollaboration
     * @throws CollaborationBuilderException Sender not found exception
     */
    private void setSenderRoutingId(Message message, BinaryCollaboration binaryCollaboration) throws CollaborationBuilderException {

        RoutingId routingId =
                message.getSenderRoutingId() == null
                ? binaryCollaboration.getSender() : (RoutingId)message.getSenderRoutingId().copy();
        binaryCollaboration.setSender(routingId);

    }//end setSenderRoutingId()

    /**
     * Sets the <code>BinaryCollaboration</code> receiver with
     * the message receiver.
     *
     * @param message Message
     * @param binaryCollaboration BinaryCollaboration
     * @throws CollaborationBuilderException Receiver not found exception
     */
    private void setReceiverRoutingId(Message message, BinaryCollaboration binaryCollaboration) throws CollaborationBuilderException {

        RoutingId routingId =
                message.getReceiverRoutingId() == null
                ? binaryCollaboration.getReceiver() :  (RoutingId)message.getReceiverRoutingId().copy();
        binaryCollaboration.setReceiver(routingId);

    }//end setReceiverRoutingId()

    /**
     * Updates the producer's exchange point.
     *
     * @param transportSender TransportSender
     * @param transportReceiver TransportReceiver
     * @return ExchangePoint
     * @throws CollaborationBuilderException Update producer exchange point exception
     */
    protected ExchangePoint updateProducerExchangePoint(TransportSender transportSender
            , TransportReceiver transportReceiver) throws CollaborationBuilderException {

        ExchangePoint ep;
        String protocol = transportReceiver.getTransportProtocol();
        protocol = protocol.toLowerCase();
        if (protocol.equals("http")) {
            ep = createHttpExchangePoint(transportSender, transportReceiver);
        } else if(protocol.equals("smtp")) {
            ep = createSmtpExchangePoint(transportReceiver);
        } else {
            throw new CollaborationBuilderException("Protocol " + protocol + " is not supported for ebXML");
        }//end if

        return ep;

    }//end updateProducerExchangePoint()

    protected ExchangePoint createSmtpExchangePoint(TransportReceiver transportReceiver) throws CollaborationBuilderException {

        try {
            String uri = ((Endpoint)transportReceiver.getEndpoints().iterator().next()).getUri();
            ExchangePoint partnerEp = getRemotePartyExchangePoint(uri);

            if(!partnerEp.isEnabled()) {
                throw new CollaborationBuilderException("Partner ExchangePoint for URL " + uri + " is disabled");
            }//end if

            SmtpExchangePoint exchangePoint = (SmtpExchangePoint) partnerEp;
            exchangePoint.setUrl(uri);

            //grab the endpoint from the channel to set the mail from
            //this means that we must set the transport receiver for the
            //local party channel
            TransportReceiver tr = localChannel.getTransport().getTransportReceiver();
            if (tr == null) {
                throw new EbxmlProtocolSenderException("TransportReceiver for the LocalParty must be preset for SMTP");
            }//end if

            exchangePoint.setMailFrom(removeMailTo(((Endpoint)tr.getEndpoints().iterator().next()).getUri()));

            return exchangePoint;
        } catch (Exception e) {
            throw new CollaborationBuilderException("createSmtpExchangePoint caught Exception", e);
        }//end try

    }//end createSmtpExchangePoint()

    private String removeMailTo(String url) {

        if (url == null) {
            throw new IllegalArgumentException("url is null");
        }//en if

        String mailFrom;
        if (url.startsWith("mailto:")) {
            mailFrom = url.substring(7);
        } else {
            mailFrom = url;
        }//end if

        return mailFrom;

    }

    /**
     * Creates an http exchange point.
     *
     * @param transportSender TransportSender
     * @param transportReceiver TransportReceiver
     * @return ExchangePoint
     * @throws CollaborationBuilderException Create HTTP exchange point exception
     */
    protected ExchangePoint createHttpExchangePoint(TransportSender transportSender
            , TransportReceiver transportReceiver) throws CollaborationBuilderException {

        TransportServerSecurity security = transportReceiver.getServerSecurity();

        String uri = ((Endpoint)transportReceiver.getEndpoints().iterator().next()).getUri();
        ExchangePoint exchangePoint = getRemotePartyExchangePoint(uri);


        if (!exchangePoint.isEnabled()) {
            throw new CollaborationBuilderException("Partner ExchangePoint for URL " + uri + " is disabled");
        }//end if

        logger.debug("getRemotePartyExchangePoint returned " + exchangePoint + " with URL: " + exchangePoint.getUrl());

        handleTransportServerSecurity(transportSender, security, exchangePoint);

        exchangePoint.setUrl(uri);

        return exchangePoint;

    }//end createHttpExchangePoint()

    /**
     * Handle the transport server security and set the proper values on the
     * <code>ExchangePoint</code> to use this security.
     *
     * @param transportSender TransportSender
     * @param security TransportServerSecurity
     * @param exchangePoint ExchangePoint
     */
    protected void handleTransportServerSecurity(TransportSender transportSender
            , TransportServerSecurity security, ExchangePoint exchangePoint) throws CollaborationBuilderException {

        String booleanSSLSupport = security != null ? "true" : "false";
        logger.debug("ExchangePoint using SSL = " + booleanSSLSupport);

        ExchangePointSecurity eps = new ExchangePointSecurity();
        eps.setEnabled(true);

        if (security != null) {

            eps.setTransportSecurityProtocol(TransportSecurityProtocol.TLS_V1);
            CertificateId sendSSLCertificateId = getSendSSLCertificateId(transportSender);
            if (sendSSLCertificateId == null) {
                logger.warn("An SSL client certificate must be specified in case the SSL server requests client authentication");
            }//end if

            logger.debug("CertificateId " + (sendSSLCertificateId != null ? sendSSLCertificateId.toString() : null)
                    + " retrieved for client auth");

            // From the party grab the PSE id for the trusted roots needed to
            // validate the
            // SSL handshake
            PSEId pseId = localParty.getPseId();
            PSEId transportsPseId = localParty.getTransportsPseId();
            if (pseId == null) {
                logger.warn("PartyInfo name " + localParty.getPartyName()
                        + " for CPA " + cpa.getCpaId()
                        + " doesn't have a trusted roots PSE");
            }//end if

            if (transportsPseId == null) {
                throw new CollaborationBuilderException("PartyInfo name "
                        + localParty.getPartyName() + " for CPA "
                        + cpa.getCpaId() + " doesn't have a trusted SSL roots PSE");
            }//end if
            logger.debug("Using TransportPSE " + transportsPseId.toString() + " for client auth");

            X509CertificateCredentials x509Credentials = new X509CertificateCredentials(sendSSLCertificateId, transportsPseId, pseId);

            Credentials credentials = new Credentials(x509Credentials);
            copyExchangePointSecuritySettings(exchangePoint, credentials, eps, x509Credentials);

        } else {
            copyExchangePointSecuritySettings(exchangePoint, new Credentials(), eps, null);
        }//end if

        exchangePoint.setExchangePointSecurity(eps);

    }//end handleTransportServerSecurity()



    /**
     * Copies settings from the partner exchange point security settings to the
     * new exchange point
     *
     * @param exchangePoint the partner exchange point
     * @param cpaCreds the new credentials
     * @param cpaEps ExchangePointSecurity
     * @param x509Credentials X509CertificateCredentials
     */
    protected void copyExchangePointSecuritySettings(ExchangePoint exchangePoint, Credentials cpaCreds
            , ExchangePointSecurity cpaEps, X509CertificateCredentials x509Credentials) {

        if (exchangePoint == null)
            return;

        if (x509Credentials != null) {
            x509Credentials.setAuthenticate(requiresHostNameVerification(exchangePoint));
        }//end if

        ExchangePointSecurity partnerEps = exchangePoint.getExchangePointSecurity();

        // TODO: we can do one better here by considering both firewalls
        copyFirewallNavigation(cpaEps, partnerEps);
        copyBasicAuthCredentials(cpaCreds, partnerEps);

        cpaEps.setCredentials(cpaCreds);

    }//end copyExchangePointSecuritySettings()

    private void copyFirewallNavigation(ExchangePointSecurity cpaEps, ExchangePointSecurity partnerEps) {

        FirewallNavigation firewall = getCommunityFirewallNavigation();
        if (firewall != null) {
            cpaEps.setFirewall(firewall);
        } else if ( partnerEps != null){
            cpaEps.setFirewall(partnerEps.getFirewall());
        }//end if

    }//end copyFirewallNavigation()


    /**
     * Copy BasicAuthCredentials that exist on partner's exchange point.
     *
     * @param cpaCreds Credentials
     * @param partnerEps ExchangePointSecurity
     */
    private void copyBasicAuthCredentials(Credentials cpaCreds, ExchangePointSecurity partnerEps) {

        if(partnerEps == null){
            return;
        }

        Credentials partnerCreds = partnerEps.getCredentials();
        if(partnerCreds != null){
            cpaCreds.setUsernamePasswordCredentials(partnerCreds.getUsernamePasswordCredentials());
        }

    }//end copyBasicAuthCredentials()


    /**
     * Gets the <code>FirewallNavigation</code> settings that
     * are configured for the local community in the collaboration rules.
     *
     * @return FirewallNavigation
     */
    protected FirewallNavigation getCommunityFirewallNavigation() {

        CollaborationNode tree = CollaborationManager.getInstance().getCollaborationTree();
        CollaborationNode node = (CollaborationNode) tree.findFirstNode("NormalMessageProcessing");
        node = (CollaborationNode) node.findFirstNode(localParty.getId().toString());

        if (node != null) {
            return (FirewallNavigation) node.getBuildingBlockValue(BuildingBlockType.FirewallNavigation);
        } else {
            return null;
        }//end if

    }//end getCommunityFirewallNavigation()


    /**
     * Determines if host naming verification is required.
     *
     * @param exchangePoint ExchangePoint
     * @return boolean
     */
    protected boolean requiresHostNameVerification(ExchangePoint exchangePoint) {

        ExchangePointSecurity eps = exchangePoint.getExchangePointSecurity();
        if (eps == null) {
            return false;
        }//end if

        Credentials credentials = eps.getCredentials();
        if (credentials == null) {
            return false;
        }//end if

        X509CertificateCredentials certCred = credentials.getX509CertificateCredentials();
        return certCred != null && certCred.shouldAuthenticate();

    }//end requiresHostNameVerification()


    /**
     * Returns the CertificateId to send for SSL client certificate authentication if this channel's
     * Transport is configured for use. Otherwise this returns null.
     *
     * @return the id of the certificate to send or null if it isn't configured
     * @throws CollaborationBuilderException Send SSL Certificate not found exception
     */
    protected CertificateId getSendSSLCertificateId(TransportSender transportSender) throws CollaborationBuilderException {

        CertificateId certId = null;

        TransportClientSecurity clientSecurity = transportSender.getClientSecurity();
        if (clientSecurity != null) {
            Certificate certRef = clientSecurity.getClientCertificateRef();
            if (certRef != null) {
                certId = certRef.getCertificateId();
            }//end if
        }//end if

        return certId;

    }//end getSendSSLCertificate()


    /**
     * Fill in the blank attributes of the <code>BinaryCollaboration</code>,
     *''working'' copy.
     *
     * @throws CollaborationBuilderException Fill in the blanks exception
     */
    @Override
    public void fillInTheBlanks() throws CollaborationBuilderException {

        // Validate the routing Id's against the CPA, then build the
        // remaining collaboration features.

        validateRoutingIds();
        buildExchangePoint();
        buildMessageSecurity();
        buildReliableMessaging();

    }//end fillInTheBlanks()

    /**
     * Validates <code>Message</code> routing Id's against the CPA.
     *
     * @throws CollaborationBuilderException Validate routing IDs exception
     */
    protected void validateRoutingIds() throws CollaborationBuilderException {

        BinaryCollaboration collab
                = getBinaryCollaborationBuilder().getWorkingBinaryCollaboration();
        validateFrom(collab);
        validateTo(collab);

    }//end validateRoutingIds()

    /**
     * Validates <em>from</em> routing Id.
     *
     * @param collab BinaryCollaboration
     * @throws CollaborationBuilderException Validate from exception
     */
    protected void validateFrom(BinaryCollaboration collab) throws CollaborationBuilderException {

        RoutingId fromId = collab.getSender();
        PartyInfo fromPartyInfo = cpa.getLocalPartyInfo();
        Collection rids = fromPartyInfo.getRoutingIds();

        if (rids.isEmpty()) {
            throw new CollaborationBuilderException("PartyInfo " + fromPartyInfo.getPartyName() + " contains no PartyIds");
        }//end if

        if (!rids.contains(fromId)) {
            logger.warn("Working BinaryCollaboration sender RoutingId " + fromId.getId()
                    + " is not listed for PartyInfo " +
                    fromPartyInfo.getPartyName() + ", using first(default) PartyId value");
            collab.setSender((RoutingId) ((RoutingId) rids.iterator().next()).copy());
        }//end if

    }//end validateFrom()

    /**
     * Validates <em>to</em> routing Id.
     *
     * @param collab BinaryCollaboration
     * @throws CollaborationBuilderException Validate to exception
     */
    protected void validateTo(BinaryCollaboration collab) throws CollaborationBuilderException {

        RoutingId toId = collab.getReceiver();
        PartyInfo toPartyInfo = cpa.getRemotePartyInfo();
        Collection rids = toPartyInfo.getRoutingIds();

        if (rids.isEmpty()) {
            throw new CollaborationBuilderException("PartyInfo " + toPartyInfo.getPartyName() + " contains no PartyIds");
        }//end if

        if (!rids.contains(toId)) {
            logger.warn("Working BinaryCollaboration receiver RoutingId " +
                    toId.getId() + " is not listed for PartyInfo " +
                    toPartyInfo.getPartyName() + ", using first(default) PartyId value");
            collab.setReceiver((RoutingId) ((RoutingId) rids.iterator().next()).copy());
        }//end if

    }//end validateTo()

    /**
     * Builds the <code>ExchangePoint</code>.
     *
     * @throws CollaborationBuilderException Exchange point not found exception
     */
    protected void buildExchangePoint() throws CollaborationBuilderException {

        final Message theMessage = getMessage();
        ExchangePoint exchangePoint;

        //If we are in a combined sync mode with an ACK to send, reuse the
        //caller's exchange point
        if( theMessage.getMetadata("StagedHttpServletId") != null &&
            theMessage.getMetadata("StagedHttpClientId") != null &&
            MessageUtil.parseBoolean(theMessage.getMetadata("ebXML.IsSyncResponse")) &&
            "ebXML.Ack".equals(theMessage.getMetadata("ebXML.SignalType"))) {

            exchangePoint = (ExchangePoint)theMessage.getRefToMessage().getConsumptionExchangePoint().copy();
        } else if( !StringUtil.isNullEmptyOrBlank(theMessage.getMetadata("ConnectionId"))) {
            exchangePoint = getSynchronousExchangePoint();
        } else {

            Transport remoteTransport = remoteChannel.getTransport();
            Transport localTransport = localChannel.getTransport();

            if (remoteTransport == null) {
                throw new CollaborationBuilderException("No Transport for DeliveryChannel channelId=" + remoteChannel.getChannelId());
            }//end if
            if (localTransport == null) {
                throw new CollaborationBuilderException("No Transport for DeliveryChannel channelId=" + localChannel.getChannelId());
            }//end if

            TransportReceiver tr = remoteTransport.getTransportReceiver();
            TransportSender ts = localTransport.getTransportSender();
            checkCompatibility(ts, tr);
            exchangePoint = updateProducerExchangePoint(ts, tr);
        }//end if

        BusinessProtocol bizProtocol = getWorkingBinaryCollaboration().getBusinessProtocol();
        bizProtocol.setExchangePoint(exchangePoint);

    }//end buildExchangePoint()


    /**
     * Builds the <code>ReliableMessaging</code> blank features.
     *
     * @throws CollaborationBuilderException Build Reliable Messaging exception
     */
    protected void buildReliableMessaging() throws CollaborationBuilderException {

        EbxmlReliableMessaging rm = getReliableMessaging();
        completeReliableMessaging(rm);
        getWorkingBinaryCollaboration().getBusinessProtocol().setReliableMessaging(rm);

    }//end buildReliableMessaging()


    /**
     * Completes the <code>ReliableMessaging</code> object with
     * extracted information from the CPA.
     *
     * @param reliableMessaging ReliableMessaging
     */
    protected void completeReliableMessaging(EbxmlReliableMessaging reliableMessaging) {

        Ebxml ebxml = (Ebxml) getWorkingBinaryCollaboration().getBusinessProtocol();
        ebxml.setSyncReplyMode(localChannel.getSyncReplyMode());
        reliableMessaging.setAckRequested(localChannel.getAckRequested());
        reliableMessaging.setAckSignatureRequested(localChannel.getAckSignatureRequested());
        reliableMessaging.setDuplicateElimination(localChannel.getDuplicateElimination());
        reliableMessaging.setActor(localChannel.getActor());

        DocExchange de = localChannel.getDocExchange();
        EbxmlSenderBinding senderBinding = de.getSenderBinding();

        reliableMessaging.setPersistDuration(senderBinding.getPersistDuration());
        reliableMessaging.setResendAttempts(senderBinding.getRetries());
        reliableMessaging.setResendInterval(UnitOfTime.createMilliseconds(senderBinding.getRetryInterval().toLong()));
        reliableMessaging.setMessageOrderSemantics(senderBinding.getMsgOrderSemantics());
        ebxml.setReliableMessaging(reliableMessaging);

    }//end completeReliableMessaging(EbxmlReliableMessaging reliableMessaging)


    /**
     * Builds the <code>MessageSecurity</code> blank features.
     *
     * @throws CollaborationBuilderException Build Message Security exception
     */
    public void buildMessageSecurity() throws CollaborationBuilderException {

        EbxmlMessageSecurity sec = getMessageSecurity();
        completeMessageSecurity(sec);
        getWorkingBinaryCollaboration().getBusinessProtocol().setMessageSecurity(sec);

    }//end buildMessageSecurity()

    /**
     * Completes the <code>EbxmlMessageSecurity</code> object with
     * extracted information from the CPA.
     *
     * @param messageSecurity MessageSecurity CPA
     * @throws CollaborationBuilderException MessageSecurity cannot be built/settings cannot be set exception
     */
    protected void completeMessageSecurity(EbxmlMessageSecurity messageSecurity) throws CollaborationBuilderException {

        setAckMessageSecurity(messageSecurity);

        DocExchange de = localChannel.getDocExchange();
        EbxmlSenderBinding senderBinding = de.getSenderBinding();
        SenderNonRepudiation snr = senderBinding.getSenderNonRepudiation();
        if (snr != null && !StringUtil.isNullEmptyOrBlank(snr.getProtocol())) {
            setSenderNonRepudiation(snr, messageSecurity);
        }//end if

        de = remoteChannel.getDocExchange();
        EbxmlReceiverBinding receiverBinding = de.getReceiverBinding();
        ReceiverDigitalEnvelope digEnv = receiverBinding.getReceiverDigitalEnvelope();
        if (digEnv != null && !StringUtil.isNullEmptyOrBlank(digEnv.getProtocol())) {
            setReceiverDigitalEnvelope(digEnv, messageSecurity);
        }//end if

        setPSE(messageSecurity);

    }//end completeMessageSecurity(EbxmlMessageSecurity messageSecurity)

    /**
     * Sets the sender non-repudiation settings.
     *
     * @param snr SenderNonRepudiation
     * @param msgSecurity EbxmlMessageSecurity
     */
    private void setSenderNonRepudiation(SenderNonRepudiation snr, EbxmlMessageSecurity msgSecurity) {

        msgSecurity.setSignMessage(true);

        XmldsigHashFunctions hashFunction = XmldsigHashFunctions.getHashFunction(snr.getHashFunction());
        AlgorithmIdentifier algorithmIdentifier = hashFunction.getAlgorithmIdentifier();

        msgSecurity.setDigestAlgorithm(algorithmIdentifier);
        msgSecurity.setPSEId(localParty.getPseId());
        setSigningCertificate(snr, msgSecurity);

    }//end setSenderNonRepudiation(SenderNonRepudiation snr, EbxmlMessageSecurity msgSecurity)

    /**
     * Sets the receiver digital envelope.
     *
     * @param digEnv ReceiverDigitalEnvelope
     * @param msgSecurity EbxlmlMessageSecurity
     * @throws CollaborationBuilderException Set of algorithms, certificate references, encryption parameters failed
     */
    private void setReceiverDigitalEnvelope(ReceiverDigitalEnvelope digEnv, EbxmlMessageSecurity msgSecurity) throws CollaborationBuilderException {

        EncryptionType encryptionType = EncryptionType.getEncryptionType(digEnv.getProtocol());
        msgSecurity.setEncryptionType(encryptionType);
        msgSecurity.setEncryptMessage(true);

        EncryptionAlgorithm encAlg = (EncryptionAlgorithm) digEnv.getEncryptionAlgorithms().iterator().next();
        String encName = encAlg.getAlgorithm();
        AlgorithmIdentifier algorithmIdentifier;

        if (encryptionType.equals(EncryptionType.XMLENC)) {
            XmlencEncryptionAlgorithms algorithm = XmlencEncryptionAlgorithms.getEncryptionAlgorithm(encName);
            algorithmIdentifier = algorithm.getAlgorithmIdentifier();
        } else {
            algorithmIdentifier = AlgorithmIdentifier.getInstance(encName);
        }//end if

        msgSecurity.setEncryptionAlgorithm(algorithmIdentifier);
        int minimumStrength = encAlg.getMinimumStrength();
        msgSecurity.setEncryptionStrength(minimumStrength);
        Certificate certRef = digEnv.getEncryptionCertificateRef();

        if (certRef == null) {
            throw new CollaborationBuilderException("Cannot set encryption parameters, Certificate is null");
        }//end if

        msgSecurity.setEncryptionCertificateId(certRef.getCertificateId());

    }//end setReceiverDigitalEnvelope(ReceiverDigitalEnvelope digEnv, EbxmlMessageSecurity msgSecurity)

    /**
     * Sets the signing certificate.
     *
     * @param snr SenderNonRepudiation
     * @param msgSecurity EbxmlMessageSecurity
     */
    private void setSigningCertificate(SenderNonRepudiation snr, EbxmlMessageSecurity msgSecurity) {

        CertificateId signingCertId = null;
        Certificate signingCert = snr.getSigningCertificateRef();
        if (signingCert != null) {
            signingCertId = signingCert.getCertificateId();
        }//end if

        msgSecurity.setSigningCertificateId(signingCertId);

    }//end setSigningCertificate(SenderNonRepudiation snr, EbxmlMessageSecurity msgSecurity)

    /**
     * Sets the <code>ack</code> message security.
     *
     * @param msgSecurity EbxmlMessageSecurity
     * @throws CollaborationBuilderException Sending acknowledgments message exception
     */
    protected void setAckMessageSecurity(EbxmlMessageSecurity msgSecurity) throws CollaborationBuilderException {

        MessagingCharacteristicsType type = localChannel.getAckSignatureRequested();
        msgSecurity.setAckSigned(type);

        if (type.equals(MessagingCharacteristicsType.ALWAYS)) {
            DocExchange de;
            boolean isSyncAckReq = localChannel.getSyncReplyMode().equals(SyncReplyModeType.MSH_SIGNALS_ONLY);
            if (isSyncAckReq) {
                de = localChannel.getDocExchange();
            } else {
                DeliveryChannel defaultChannel = getMshSignalDeliveryChannel(cpa.getLocalPartyInfo(), getMessage().getMetadata("Action"));
                de = defaultChannel.getDocExchange();
            }//end if

            EbxmlReceiverBinding receiverBinding = de.getReceiverBinding();
            ReceiverNonRepudiation nonRep = receiverBinding.getReceiverNonRepudiation();
            if (nonRep == null) {
                throw new CollaborationBuilderException("Signed acknowledgment requested but DocExchange " + de.getDocExchangeId()
                        + " EbxmlReceiverBinding/ReceiverNonRepudiation is null");
            }//end if

            String hashFunc = nonRep.getHashFunction();
            String hashName = hashFunc.substring(hashFunc.lastIndexOf('#')+1);
            msgSecurity.setAckDigestAlgorithm(AlgorithmIdentifier.getInstance(hashName));

        }//end if

    }//end setAckMessageSecurity(EbxmlMessageSecurity msgSecurity)

    /**
     * Sets the <code>PSEId</code> if it has not been set.
     *
     * @param messageSecurity MessageSecurity CPA
     * @throws CollaborationBuilderException PSE not found in the CPA exception
     */
    private void setPSE(EbxmlMessageSecurity messageSecurity) throws CollaborationBuilderException {

        if ((messageSecurity.isSignMessage() || messageSecurity.isEncryptMessage()) && messageSecurity.getPSEId() == null) {
            PSEId pseid = localParty.getPseId();
            if (pseid == null) {
                throw new CollaborationBuilderException("Message security has signing enabled but the sender does not have a PSE.");
            }//end if
            messageSecurity.setPSEId(pseid);
        }//end if

        if (messageSecurity.isEncryptMessage() && messageSecurity.getEncryptionCertificateId() == null) {
            CertificateId encryptionCert = remoteParty.getDefaultEncryptionCert();
            if (encryptionCert == null) {
                throw new CollaborationBuilderException("Message security has encryption enabled but the receiver does not have an encryption certificate.");
            }//end if
            messageSecurity.setEncryptionCertificateId(encryptionCert);
        }//end if

    }//end setPSE(EbxmlMessageSecurity messageSecurity)


    /**
     * Validates the input <code>ExchangePoint</code>.
     *
     * @param exchangePoint ExchangePoint
     * @return boolean
     */
    @Override
	public boolean isValidExchangePoint(ExchangePoint exchangePoint) {
        return new Ebxml().isValidExchangePoint(exchangePoint);
    }//end isValidExchangePoint(ExchangePoint exchangePoint)

    /**
     * Checks if the input <code>BusinessProtocol</code> is the correct
     * type.
     *
     * @param bizProtocol BusinessProtocol
     * @return boolean 
     */
    @Override
	protected boolean isType(BusinessProtocol bizProtocol) {
		return (bizProtocol != null && "ebXML".equals(bizProtocol.getType()));
	}//end isType(BusinessProtocol bizProtocol)

    /**
     * Gets the <code>EbxmlMessageSecurity</code> working object.
     *
     * @return EbxmlMessageSecurity
     */
    protected EbxmlMessageSecurity getMessageSecurity() {

        MessageSecurity messageSecurity = getWorkingBinaryCollaboration().getBusinessProtocol().getMessageSecurity();
            return (messageSecurity != null && messageSecurity instanceof EbxmlMessageSecurity) ?
                (EbxmlMessageSecurity) messageSecurity : new EbxmlMessageSecurity();

    }//end getMessageSecurity

    /**
     * Gets the <code>EbxmlReliableMessaging</code> working object.
     *
     * @return EbxmlReliableMessaging
     */
    protected EbxmlReliableMessaging getReliableMessaging() {

        ReliableMessaging reliableMessaging = getWorkingBinaryCollaboration().getBusinessProtocol().getReliableMessaging();
            return (reliableMessaging != null && reliableMessaging instanceof EbxmlReliableMessaging) ?
                (EbxmlReliableMessaging) reliableMessaging : new EbxmlReliableMessaging();

    }//end getReliableMessaging

    /**
     * Gets the receiver's ExchangePoint.
     *
     * @return ExchangePoint ExchangePoint
     * @throws CollaborationBuilderException Exchange point not set for the CollaborationBuilder exception
     */
    protected ExchangePoint getExchangePoint() throws CollaborationBuilderException {

       for(Object o : getBinaryCollaborationBuilder().getReceiverParty().getBusinessProtocols()) {

            BusinessProtocol bizProtocol = (BusinessProtocol) o;
            if (isType(bizProtocol)) {

                ExchangePoint exchangePoint = bizProtocol.getExchangePointIfEnabled();
                if (exchangePoint != null) {
                    return (ExchangePoint)exchangePoint.copy();
                }//end if

            }//end if

        }//end for

        throw new CollaborationBuilderException("No ExchangePoint configured.");

    }//end getExchangePoint()

    /**
     * Returns the partner's equivalent ExchangePoint. The partner's 
     * equivalent ExchangePoint is the ExchangePoint configured 
     * to receive messages at the specified url.
     * @return the partner's equivalent ExchangePoint
     * @throws CollaborationBuilderException on error
     */
    protected ExchangePoint getRemotePartyExchangePoint(String url) throws CollaborationBuilderException {

        ExchangePoint partnerEp = null;
        Iterator bps = remoteParty.getBusinessProtocols().iterator();
        while (bps.hasNext()) {
            BusinessProtocol bp = (BusinessProtocol) bps.next();
            if (bp instanceof Ebxml) {
                ExchangePoint ep = bp.getExchangePoint();
                if (url != null && url.equals(ep.getUrl())) {
                    partnerEp = ep;
                    break;
                }
            }//end if
        }//end while

        if (partnerEp == null) {
            throw new CollaborationBuilderException(
                    "Cannot find partner ExchangePoint for URL: " + url);
        }//end if

        return (ExchangePoint) partnerEp.copy();

    }//end getRemotePartyExchangePoint()

    /**
     * Gets a synchronous exchange point.
     *
     * @return SynchronousExchangePoint
     */
    protected ExchangePoint getSynchronousExchangePoint() {

        HttpExchangePoint ep = new SynchronousExchangePoint();
        ep.setEnabled(true);
        ep.setDoBackup(true);
        return ep;

    }//end getSynchronousExchangePoint()

}//end AbstractEbxmlCpaBuilder
