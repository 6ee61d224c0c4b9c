package com.elronor.webservices.protocols.as4;

import com.elronor.collaboration.Message;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.RoutingId;
import com.elronor.collaboration.partyconfiguration.PartyManager;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;

import java.util.Iterator;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMNamespace;
import org.apache.commons.lang.StringUtils;

/**
 * The PartyInfo class represents as a whole encapsulates the Sender and Receiver PartyInfo elements of 
 * a AS4 SOAP Header, it contains the references to 'wrapped' PartyId elements.
 */
public class PartyInfo {
    /** The PartyInfo OM element. */
    private OMElement partyInfoElement;
    
    /** The Message object. */
    private Message message;
    
    /** The routingId extracted from PartyId element. */
    private RoutingId routingId;
    
    /** The flag indicating the associated party role is sender or not. */
    private boolean isPartyRoleSender;
    
    /**
     * The constructor corresponding to this class for outgoing messages.
     * 
     * @param message the message
     * @param elementName the element name
     */
    public PartyInfo(Message message, String elementName) {
        this.message = message;
        // Only the exact name "From" marks the sender; any other name is treated as the receiver.
        // This instance has no element, so it is meant for createPartyInfoElement.
        this.isPartyRoleSender = elementName.equals("From");
    }

    /**
     * The constructor corresponding to this class.
     * 
     * @param message the message
     * @param partyInfoElement the PartyInfo element
     */
    public PartyInfo(Message message, OMElement partyInfoElement) {
        this.message = message;
        this.partyInfoElement = partyInfoElement;
        // The role comes from the element's local name, ignoring its namespace.
        this.isPartyRoleSender = partyInfoElement.getQName().getLocalPart().equals("From");
    }
    
    /**
     * Get the PartyInfo element.
     * 
     * @return the PartyInfo element
     */
    public OMElement getPartyInfoElement() {
        return partyInfoElement;
    }
    
    /**
     * Get the partyId elements.
     * 
     * @return the PartId elements
     * @throws AS4Exception if AS4Exception occurs
     */
    @SuppressWarnings("unchecked")
    public Iterator<OMElement> getPartyIdElements() throws AS4Exception {
        // A null or empty result is treated the same way, as a missing PartyId.
        Iterator<OMElement> partyIdElements = partyInfoElement.getChildrenWithName(AS4Util.createEBMS30QName("PartyId"));
        if (partyIdElements != null && partyIdElements.hasNext())
            return partyIdElements;
        
        throw new AS4Exception(message, ErrorType.INVALID_HEADER, "Missing element(PartyId)", "//SOAPHeader/" + AS4Message.prepareXPath(partyInfoElement));
    }

    /**
     * Get the PartyId elements and create the RoutingId.
     * 
     * @return the RoutingId
     * @throws AS4Exception if AS4Exception occurs
     */
    @SuppressWarnings("unchecked")
    public RoutingId getPartyRoutingId() throws AS4Exception {
        // The first resolved RoutingId is cached for the life of this object.
        if (routingId != null)
            return routingId;
        
        Iterator partyIdElements = getPartyIdElements();
        PartyManager partyManager = PartyManagerFactory.getPartyManager();
        String direction = message.getDirection();
        // A null direction is handled as inbound.
        boolean isOutbound = (direction != null && direction.equals("Outbound"));
        while (partyIdElements.hasNext()) {
            OMElement partyIdElement = (OMElement) partyIdElements.next();
            
            String partyId = partyIdElement.getText();
            // The type is null when the attribute is absent, and is passed on as is.
            String partyIdType = partyIdElement.getAttributeValue(AS4Util.createNoNamespaceQName("type"));
            try {
                // The locality rule amounts to party.isLocal() == (isOutbound ==
                // isPartyRoleSender). Inbound, From must be remote and To local; outbound, From
                // must be local and To remote.
                Party party = partyManager.getPartyByRoutingId(partyIdType, partyId);
                
                //Accept the party only when its locality fits the role and the direction of the message.
                if (party != null &&
                        ((!isOutbound && isPartyRoleSender && !party.isLocal()) ||
                        (!isOutbound && !isPartyRoleSender && party.isLocal()) ||
                        (isOutbound && isPartyRoleSender && party.isLocal()) ||
                        (isOutbound && !isPartyRoleSender && !party.isLocal()))) {
                    // The first matching PartyId wins, and later ones are not looked up.
                    routingId = RoutingId.getRoutingId(partyId, partyIdType);
                    break;
                }
            }
            catch (PartyManagerException e) {
                //Ignore it and try the next PartyId.
            }
        }
        
        // Lookup failures for individual PartyIds are ignored; only when none match is the error
        // raised.
        if (routingId == null)
            throw new AS4Exception(message, ErrorType.OTHER, "Unable to identify Party specified by " + (isPartyRoleSender ? "From" : "To") + " PartyId element(s).", "//SOAPHeader/" + AS4Message.prepareXPath(partyInfoElement));
        
        return routingId;
    }
    
    /**
     * Get the Role of this PartyInfo element.
     * 
     * @return the role of this PartyInfo element
     * @throws AS4Exception if the Role element does not exist
     */
    public String getRole() throws AS4Exception {
        OMElement roleElement = AS4Util.getAS4ChildElement(partyInfoElement, "Role");
        if (roleElement == null)
            throw new AS4Exception(message, ErrorType.INVALID_HEADER, "Missing element (Role)", "//SOAPHeader/" + AS4Message.prepareXPath(partyInfoElement));
        
        return AS4Util.getNotEmptyElementText(message, roleElement);
    }

    /**
     * Get the SenderRoutingId or ReceiverRoutingId metadata name.
     * 
     * @param isReRoutedMessage is this a re-routed message or not
     * @return the SenderRoutingId or ReceiverRoutingId
     */
    private String getRoutingIdMetadataName(boolean isReRoutedMessage) {
        // Re-routing changes only the sender's metadata name. The receiver always uses
        // ReceiverRoutingId.
        return (isPartyRoleSender ? (isReRoutedMessage ? "IntermediateSenderRoutingId" : "SenderRoutingId") : "ReceiverRoutingId");
    }
    
    /**
     * Get the SenderRoutingIdType or ReceiverRoutingIdType metadata name.
     * 
     * @return the SenderRoutingIdType or ReceiverRoutingIdType
     */
    private String getRoutingIdTypeMetadataName() {
        return (isPartyRoleSender ? "SenderRoutingIdType" : "ReceiverRoutingIdType");
    }
    
    /**
     * Get the FromRole or ToRole metadata name.
     * 
     * @return the FromRole or ToRole
     */
    private String getRoleMetadataName() {
        return (isPartyRoleSender ? "FromRole" : "ToRole");
    }
    
    /**
     * Create the PartyInfo element for the From or To direction.
     * 
     * @param factory the OM element factory
     * @param eb the eb namespace
     * @return the PartyInfo element
     * @throws PartyManagerException if PartyManagerException occurs
     * @throws AS4Exception if AS4Exception occurs
     */
    public OMElement createPartyInfoElement(OMFactory factory, OMNamespace eb) throws PartyManagerException, AS4Exception {
        OMElement partyInfoChildElement = factory.createOMElement((isPartyRoleSender ? "From" : "To"), eb);
        
        //Get the routingId and the type. For a re-routed message the type 
        //is extracted from the routingId value instead of the metadata.
        boolean isReRoutedMessage = AS4Util.isReRoutedMessage(message);
        String routingIdString = message.getMetadata(getRoutingIdMetadataName(isReRoutedMessage));
        String routingIdTypeString;
        if(isReRoutedMessage){
            // For a re-routed message the type is taken from the parsed routingId, and the type
            // metadata is not read.
            RoutingId routingId = RoutingId.getRoutingId(routingIdString);
            routingIdTypeString = routingId.getType();
        }
        else {
            routingIdTypeString = message.getMetadata(getRoutingIdTypeMetadataName());
        }
        partyInfoChildElement.addChild(createPartyIdElement(factory, eb, routingIdString, routingIdTypeString));
        
        OMElement roleElement = factory.createOMElement("Role", eb);
        
        String role = message.getMetadata(getRoleMetadataName());
        // Only null is rejected; an empty role is written as empty text.
        if (role == null)
            throw new AS4Exception(message, ErrorType.OTHER, getRoleMetadataName() + " is missing from the set of metadata");
        
        roleElement.setText(role);
        partyInfoChildElement.addChild(roleElement);
        
        return partyInfoChildElement;
    }
    
    /**
     * Create the PartyId OM element.
     * 
     * @param factory the OM element factory
     * @param eb the eb namespace
     * @param routingIdString the routingId string
     * @param routingIdTypeString the routingId type string
     * @return the PartyId OM element
     */
    public OMElement createPartyIdElement(OMFactory factory, OMNamespace eb, String routingIdString, String routingIdTypeString) {
        OMElement partyId = factory.createOMElement("PartyId", eb);
        //The type attribute is only added when a type is set.
        if (!StringUtils.isBlank(routingIdTypeString))
            partyId.addAttribute("type", routingIdTypeString, null);
        // The text is set even when routingIdString is null or blank.
        partyId.setText(routingIdString);
        return partyId;
    }
}
