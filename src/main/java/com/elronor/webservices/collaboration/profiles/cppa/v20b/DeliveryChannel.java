/*
 * Holds a DeliveryChannel element: three required identifier attributes, channelId, transportId
 * and docExchangeId, and one required MessagingCharacteristics child. The Element constructor
 * reads them in that order and throws CPPAParserException at the first one that is missing or
 * blank. populateElement repeats the same checks with CPPAException before writing anything, then
 * sets the three attributes and appends the child's own element. Both parsing and serialising
 * reject incomplete objects, while the setters accept any value.
 */
package com.elronor.webservices.collaboration.profiles.cppa.v20b;

import com.dalrolia.util.StringUtil;
import com.elronor.xml.util.NodeName;
import com.elronor.xml.util.XMLUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DeliveryChannel extends AbstractCpaElement {

    /**
     * The only check made on the three ids is that each is non-blank; no format is enforced.
     */
    private String channelId;
    private String transportId;
    private String docExchangeId;
    /**
     * Required: parsing fails without it, and populateElement throws if it is null.
     */
    private MessagingCharacteristics messagingCharacteristics;

    /**
     * Leaves every field null, so populateElement fails until all four are set.
     */
    public DeliveryChannel() {
    }

    public DeliveryChannel(Element element) throws CPPAParserException {
        super(element);
        parseDeliveryChannel(element);
    }

    public String getChannelId() {
        return channelId;
    }


    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }


    public String getTransportId() {
        return transportId;
    }


    public void setTransportId(String transportId) {
        this.transportId = transportId;
    }


    public String getDocExchangeId() {
        return docExchangeId;
    }


    public void setDocExchangeId(String docExchangeId) {
        this.docExchangeId = docExchangeId;
    }


    /**
     * Returns the held instance, so changes made through it appear in the next populateElement
     * output.
     */
    public MessagingCharacteristics getMessagingCharacteristics() {
        return messagingCharacteristics;
    }


    public void setMessagingCharacteristics(MessagingCharacteristics messagingCharacteristics) {
        this.messagingCharacteristics = messagingCharacteristics;
    }

    private void parseDeliveryChannel(Element deliveryChannel) 
        throws CPPAParserException {
        parseChannelId(deliveryChannel);
        parseTransportId(deliveryChannel);
        parseDocExchangeId(deliveryChannel);
        parseMessagingCharacteristics(deliveryChannel);
    }    

    private void parseChannelId(Element deliveryChannel) throws CPPAParserException {
        // An absent attribute gives an empty string from getAttributeNS, which the blank check
        // rejects just as it rejects whitespace.
        channelId = deliveryChannel.getAttributeNS("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd", "channelId");
        if (StringUtil.isNullEmptyOrBlank(channelId)) {
            throw new CPPAParserException("channelId attribute is not present or is empty");
        }      
    }

    private void parseTransportId(Element deliveryChannel) throws CPPAParserException {
        transportId = deliveryChannel.getAttributeNS("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd", "transportId");
        if (StringUtil.isNullEmptyOrBlank(transportId)) {
            throw new CPPAParserException("transportId attribute is not present or is empty");
        }
    }

    private void parseDocExchangeId(Element deliveryChannel) throws CPPAParserException {
        docExchangeId = deliveryChannel.getAttributeNS("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd", "docExchangeId");
        if (StringUtil.isNullEmptyOrBlank(docExchangeId)) {
            throw new CPPAParserException("docExchangeId attribute is not present or is empty");
        }
    }

    private void parseMessagingCharacteristics(Element deliveryChannel) throws CPPAParserException {
        // A missing child throws here; otherwise the element is handed to the
        // MessagingCharacteristics constructor, and any CPPAParserException it raises propagates
        // unchanged.
        Element mc = XMLUtil.getFirstChildElementNS(deliveryChannel, "MessagingCharacteristics", "http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd");        
        if (mc == null) {
            throw new CPPAParserException("MessagingCharacteristics is not present");
        }
        messagingCharacteristics = new MessagingCharacteristics(mc);    
    }


    protected boolean isCorrectType(Element element) {
        // Matches on namespace and local name, so any prefix is accepted; null gives false.
        return element != null && "http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd".equals(element.getNamespaceURI()) &&
                "DeliveryChannel".equals(element.getLocalName());
    }

    protected Element populateElement(Document owningDocument) throws CPPAException {
        // All checks run before createElement, so a failure adds no new element. The message ends
        // with the bad value, for example "cannot be null" when the field was never set.
        if (StringUtil.isNullEmptyOrBlank(channelId)) {
            throw new CPPAException("channelId attribute value cannot be " + channelId);
        }
        if (StringUtil.isNullEmptyOrBlank(transportId)) {
            throw new CPPAException("transportId attribute value cannot be " + transportId);
        }
        if (StringUtil.isNullEmptyOrBlank(docExchangeId)) {
            throw new CPPAException("docExchangeId attribute value cannot be " + docExchangeId);
        }
        if (messagingCharacteristics == null) {
            throw new CPPAException("MessageCharacteristics element cannot be null");
        }
        Element delivChannel = createElement(owningDocument);
        appendChannelId(delivChannel);
        // docExchangeId is set before transportId, unlike the parse order; attribute order carries
        // no meaning in XML.
        appendDocExchangeId(delivChannel);
        appendTransportId(delivChannel);
        
        // MessagingCharacteristics builds the child element for the same owningDocument, and it is
        // the only child appended.
        delivChannel.appendChild(messagingCharacteristics.populateElement(owningDocument));
        return delivChannel;
    }

    
    private void appendChannelId(Element delivChannel) {
        NodeName idName = new NodeName("channelId", CPPAConstants.CPPA_NAMESPACE);
        delivChannel.setAttributeNS("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd", 
                                    idName.getQualifiedName(), 
                                    channelId);
    }

    private void appendDocExchangeId(Element delivChannel) {
        NodeName idName = new NodeName("docExchangeId", CPPAConstants.CPPA_NAMESPACE);
        delivChannel.setAttributeNS("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd", 
                                    idName.getQualifiedName(), 
                                    docExchangeId);  
    }

    private void appendTransportId(Element delivChannel) {
        NodeName idName = new NodeName("transportId", CPPAConstants.CPPA_NAMESPACE);
        delivChannel.setAttributeNS("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd", 
                                    idName.getQualifiedName(), 
                                    transportId);
    }

    
    
    protected NodeName getNodeName() {
        return new NodeName("DeliveryChannel", CPPAConstants.CPPA_NAMESPACE);
    }


}
