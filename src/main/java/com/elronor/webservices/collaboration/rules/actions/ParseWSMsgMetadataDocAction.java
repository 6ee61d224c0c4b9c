package com.elronor.webservices.collaboration.rules.actions;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.RoutingId;
import com.elronor.collaboration.parsers.Parser;
import com.elronor.collaboration.partyconfiguration.PartyManager;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.collaboration.rules.MessageContext;
import com.elronor.webservices.collaboration.metadatadoc.ws.WSMsgMetadataDocParser;

import java.util.Map;

import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

/**
 * Rule action that parses a web services message metadata document and copies its entries onto the
 * message. It is stored in the single table shared with its superclass.
 */
@Entity
@Inheritance( strategy = InheritanceType.SINGLE_TABLE )
public class ParseWSMsgMetadataDocAction extends ParseMetadataDocAction
{
// ++++++++++++
// ++ Methods

    protected Parser createParser()
    {
        // Each call returns a new WSMsgMetadataDocParser instance.
        return new WSMsgMetadataDocParser();
    }

    /**
     * Copies the web services metadata of the parsed metadata document
     * onto the message of the given context.
     * 
     * @param initiallyProcessedContext(MessageContext)
     * @param theInMetadataDocumentMap(Map)
     */
    protected void populateRootContext(MessageContext initiallyProcessedContext, Map theInMetadataDocumentMap)
    {
        Message m = initiallyProcessedContext.getMessage();
        // IsWSMessage is always set to "true", whatever the map holds.
        setIsWSMessage(m);
        setWsMessageId(m, theInMetadataDocumentMap);
        // One party manager is fetched and used for both the receiver and sender lookups.
        PartyManager partyManager = PartyManagerFactory.getPartyManager();
        setToParty(partyManager, m, theInMetadataDocumentMap);
        setFromParty(partyManager, m, theInMetadataDocumentMap);
        setConnectionId(m, theInMetadataDocumentMap);
        setSOAPAction(m, theInMetadataDocumentMap);
        setWsddConfig(m, theInMetadataDocumentMap);
        setShouldAddPayload(m, theInMetadataDocumentMap);
        setShouldAddPayloadAsAttachment(m, theInMetadataDocumentMap);
        setIsSyncResponse(m, theInMetadataDocumentMap);
        setValidateBodyXML(m, theInMetadataDocumentMap);
        setPackagingLocation(m, theInMetadataDocumentMap);
        setRMMetadata(m, theInMetadataDocumentMap);
        setIntegrationId(m, theInMetadataDocumentMap);
    }

    /**
     * Copies the entry only when it is not null, empty or blank. Otherwise any value already on
     * the message is left as it is. A map value that is not a String fails the cast with a
     * ClassCastException.
     */
    protected void setValidateBodyXML(Message m, Map theInMetadataDocumentMap) {
        String validateXML = (String) theInMetadataDocumentMap.get("ValidateBodyXML");
        if (!StringUtil.isNullEmptyOrBlank(validateXML)) {
            m.setMetadata("ValidateBodyXML", validateXML);
        }
    }
    protected void setPackagingLocation(Message m, Map theInMetadataDocumentMap) {
        String packagingLocation = (String) theInMetadataDocumentMap.get("packagingLocation");
        if (!StringUtil.isNullEmptyOrBlank(packagingLocation)) {
            m.setMetadata("packagingLocation", packagingLocation);
        }
    }
    
    protected void setIntegrationId(Message m, Map theInMetadataDocumentMap) {
        String validateXML = (String) theInMetadataDocumentMap.get("IntegrationId");
        if (!StringUtil.isNullEmptyOrBlank(validateXML)) {
            m.setMetadata("IntegrationId", validateXML);
        }
    }

    /**
     * Extracts and sets the WS Message Id.
     *
     * @param m
     * @param theInMetadataDocumentMap
     */
    protected void setWsMessageId(Message m, Map theInMetadataDocumentMap)
    {
        // An absent or blank MessageId leaves the message's MessageId metadata untouched.
        Object obj = null;
        obj = theInMetadataDocumentMap.get("MessageId");
        String msgId = (String)obj;
        if(!StringUtil.isNullEmptyOrBlank(msgId))
        {
            m.setMetadata("MessageId", msgId);
        }
    }

    /**
     * Extract and build and set the AxisHandlerConfigWSDD metadata
     * on the message.
     *
     * @param m
     * @param theInMetadataDocumentMap
     */
    protected void setWsddConfig(Message m, Map theInMetadataDocumentMap)
    {
        String wsddConfig = (String)theInMetadataDocumentMap.get("AxisHandlerConfigWSDD");

        if(!StringUtil.isNullEmptyOrBlank(wsddConfig))
        {
            m.setMetadata("AxisHandlerConfigWSDD", wsddConfig);
        }
    }

    /**
     * Extract and build and set the AxisShouldAddPayload metadata
     * on the message.
     *
     * @param m
     * @param theInMetadataDocumentMap
     */
    protected void setShouldAddPayload(Message m, Map theInMetadataDocumentMap)
    {
        String shouldPayload = (String)theInMetadataDocumentMap.get("AxisShouldAddPayload");

        if(!StringUtil.isNullEmptyOrBlank(shouldPayload))
        {
            m.setMetadata("AxisShouldAddPayload", shouldPayload);
        }
    }

    /**
     * Extract and build and set the AxisAddPayloadAsAttachment metadata
     * on the message.
     *
     * @param m
     * @param theInMetadataDocumentMap
     */
    protected void setShouldAddPayloadAsAttachment(Message m, Map theInMetadataDocumentMap)
    {
        // Same rule as the other keys: only a non-blank String value is copied.
        Object obj = theInMetadataDocumentMap.get("AxisAddPayloadAsAttachment");
        String payloadAsAtt = (String)obj;

        if(!StringUtil.isNullEmptyOrBlank(payloadAsAtt))
        {
            m.setMetadata("AxisAddPayloadAsAttachment", payloadAsAtt);
        }
    }

    /**
     * Extract and build and set the ws.IsSyncResponse metadata
     * on the message.
     *
     * @param m
     * @param theInMetadataDocumentMap
     */
    protected void setIsSyncResponse(Message m, Map theInMetadataDocumentMap)
    {
        Object obj = theInMetadataDocumentMap.get("ws.IsSyncResponse");
        String isSyResp = (String)obj;

        if(!StringUtil.isNullEmptyOrBlank(isSyResp))
        {
            m.setMetadata("ws.IsSyncResponse", isSyResp);
        }
    }

    /**
     * Extract and build and set the SOAPAction metadata
     * on the message.
     *
     * @param m
     * @param theInMetadataDocumentMap
     */
    protected void setSOAPAction(Message m, Map theInMetadataDocumentMap)
    {
        Object obj = theInMetadataDocumentMap.get("SOAPAction");
        String soapAction = (String)obj;

        if(!StringUtil.isNullEmptyOrBlank(soapAction))
        {
            m.setMetadata("SOAPAction", soapAction);
        }
    }

    /**
     * Build and set the IsWSMessage metadata.
     * This meta is always getting set to true.
     *
     * @param m
     */
    private void setIsWSMessage(Message m)
    {
        m.setMetadata("IsWSMessage", "true");
    }

    /**
     * Sets the receiver routing id, and the receiver party when one is found for it.
     *
     * @param pm (PartyManager)
     * @param m(Message)
     * @param theInMetadataDocumentMap  The metadata map built on the parsed ws doc.
     */
    protected void setToParty(PartyManager pm, Message m, Map theInMetadataDocumentMap)
    {
        Object oType = theInMetadataDocumentMap.get("ReceiverRoutingIdType");
        Object oValue = theInMetadataDocumentMap.get("ReceiverRoutingId");
        // Only the presence of the routing id value is checked. A blank value is still used, and a
        // missing type goes into the RoutingId as null.
        if (oValue != null)
        {
            String rType = (String)oType;
            String rValue = (String)oValue;
            RoutingId theToRoutingId = new RoutingId(rType, rValue);
            m.setReceiverRoutingId(theToRoutingId);
            // The override metadata holds the routing id's getId() text, alongside the RoutingId
            // object set above.
            m.setMetadata("ReceiverRoutingIdOverride", theToRoutingId.getId());
            try
            {
                // The routing id stays set even when no party matches. The party id is set only
                // when the lookup returns a party.
                Party party = pm.getPartyByRoutingId(theToRoutingId);
                if (party != null) {
                    m.setReceiverPartyId(party.getId());
                }
            }
            catch (PartyManagerException e)
            {
                // a failed lookup leaves the receiver party unset
            }
        }
    }

    /**
     * Sets the sender routing id, and the sender party and its name when one is found for it.
     *
     * @param pm (PartyManager)
     * @param m(Message)
     */
    protected void setFromParty(PartyManager pm, Message m, Map theInMetadataDocumentMap)
    {
        Object oType = theInMetadataDocumentMap.get("SenderRoutingIdType");
        Object oValue = theInMetadataDocumentMap.get("SenderRoutingId");
        // Works like setToParty, but also records the party name. A value with no type still
        // builds a RoutingId with a null type.
        if (oValue != null)
        {
            String rType = (String)oType;
            String rValue = (String)oValue;
            RoutingId theFromRoutingId = new RoutingId(rType, rValue);
            m.setSenderRoutingId(theFromRoutingId);
            m.setMetadata("SenderRoutingIdOverride", theFromRoutingId.getId());
            try
            {
                Party party = pm.getPartyByRoutingId(theFromRoutingId);
                if (party != null) {
                    m.setSenderPartyId(party.getId());
                    // Set only together with the sender party id, so the two always come from the
                    // same party.
                    m.setMetadata("SenderPartyName", party.getPartyName());
                }
            }
            catch (PartyManagerException e)
            {
                // a failed lookup leaves the sender party unset
            }
        }
    }

    /**
     * Will set the metadata with a String connection id value.
     *
     * @param m
     * @param theInMetadataDocumentMap
     */
    protected void setConnectionId(Message m, Map theInMetadataDocumentMap)
    {
        Object obj = theInMetadataDocumentMap.get("ConnectionId");
        String connectionId = (String)obj;
        if(!StringUtil.isNullEmptyOrBlank(connectionId))
        {
            m.setMetadata("ConnectionId", connectionId);
        }
    }
    
    /**
     * Will set the metadata with the rm sequence key, the rm.sequence.message.number
     * and the rm.sequence.message.last metadata
     * @param m
     * @param theInMetadataDocumentMap
     */
    protected void setRMMetadata(Message m, Map theInMetadataDocumentMap)
    {
        Object okeyObj = theInMetadataDocumentMap.get("rm.sequence.key");
        String sequenceKey = (String)okeyObj;
        Object snumObj = theInMetadataDocumentMap.get("rm.sequence.message.number");
        String msgNum = (String)snumObj;
        Object lastMsgObj = theInMetadataDocumentMap.get("rm.sequence.message.last");
        String isLastMsg = (String)lastMsgObj;
        // The three reliable messaging keys are copied independently. For example, a key "abc"
        // with a blank message number sets only rm.sequence.key.
        if(!StringUtil.isNullEmptyOrBlank(sequenceKey))
        {
            m.setMetadata("rm.sequence.key", sequenceKey);
        }
        if(!StringUtil.isNullEmptyOrBlank(msgNum))
        {
            m.setMetadata("rm.sequence.message.number", msgNum);
        }
        if(!StringUtil.isNullEmptyOrBlank(isLastMsg))
        {
            m.setMetadata("rm.sequence.message.last", isLastMsg);
        }
    }

    public Object copy() {
                // The copy is a fresh instance. All of its state comes from copyInto.
                Object theCopy = new ParseWSMsgMetadataDocAction();
                copyInto(theCopy);
                return theCopy;
    }

    public void copyInto(Object theCopy)
    {
        // This class declares no fields, so only superclass state is copied.
        super.copyInto(theCopy);
    }
}
