/*
 * Converts one DocExchange element between DOM and objects. The Element constructor checks the id
 * attribute first and then builds the optional sender and receiver bindings from child elements.
 * populateElement goes the other way, writing the object as a new element in a given Document. The
 * id is required on both paths, and each binding is written only when its field is non-null. The
 * no-argument constructor leaves all three fields null, so a caller building one by hand must set
 * docExchangeId before populateElement, or it throws.
 */
package com.elronor.webservices.collaboration.profiles.cppa.v20b;

import com.dalrolia.util.StringUtil;
import com.elronor.xml.util.NodeName;
import com.elronor.xml.util.XMLUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A DocExchange element, identified by its docExchangeId, holding the
 * optional ebXML sender and receiver bindings.
 * @see EbXMLSenderBinding
 * @see EbXMLReceiverBinding
 */
public class DocExchange extends AbstractCpaElement {
    /**
     * Required; both parsing and populateElement reject a null, empty or blank value.
     */
    private String docExchangeId;
    /**
     * Null when no ebXMLSenderBinding child was found or set; populateElement then leaves the
     * child out.
     */
    private EbXMLSenderBinding senderBinding;
    private EbXMLReceiverBinding receiverBinding;
    
    public DocExchange() {}

    /**
     * The superclass constructor runs first with the element, then the id and bindings are read; a
     * blank id or a failing binding parse aborts construction with CPPAParserException.
     */
    public DocExchange(Element docExchange) throws CPPAParserException {
        super(docExchange);
        parseDocExchange(docExchange);
    }
    
    // docExchangeId
    public String getDocExchangeId() {
        return docExchangeId;
    }
    public void setDocExchangeId(String docExchangeId) {
        this.docExchangeId = docExchangeId;
    }
    
    // ebXMLSenderBinding   {0,1}
    public EbXMLSenderBinding getEbXMLSenderBinding() {
        return senderBinding;
    }
    public void setSenderBinding(EbXMLSenderBinding senderBinding) {
        this.senderBinding = senderBinding;
    }
    
    // ebXMLReceiverBinding {0,1}
    public EbXMLReceiverBinding getEbXMLReceiverBinding() {
        return receiverBinding;
    }
    public void setReceiverBinding(EbXMLReceiverBinding receiverBinding) {
        this.receiverBinding = receiverBinding;
    }

    /**
     * The id is checked before the bindings are parsed, so an element with a blank id fails before
     * any binding object is built.
     */
    private void parseDocExchange(Element docExchange) throws CPPAParserException {
        parseDocExchangeId(docExchange);
        parseSenderBinding(docExchange);
        parseReceiverBinding(docExchange);
    }

    private void parseDocExchangeId(Element docExchange) throws CPPAParserException {
        // Read in the CPPA schema namespace and kept as found, without trimming.
        docExchangeId = docExchange.getAttributeNS("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd", "docExchangeId");
        if (StringUtil.isNullEmptyOrBlank(docExchangeId)) throw new CPPAParserException(
            "docExchangeId attribute is not present or is empty");
    }
    
    private void parseSenderBinding(Element docExchange) throws CPPAParserException {
        // When no matching child is returned, the field keeps its previous value, which is null
        // for a freshly constructed object.
        Element sb = XMLUtil.getFirstChildElementNS(docExchange, "ebXMLSenderBinding", "http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd");
        if (sb != null) senderBinding = new EbXMLSenderBinding(sb);
    }
    
    private void parseReceiverBinding(Element docExchange) throws CPPAParserException {
        Element rb = XMLUtil.getFirstChildElementNS(docExchange, "ebXMLReceiverBinding", "http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd");
        if (rb != null) receiverBinding = new EbXMLReceiverBinding(rb);
    }

    @Override
    protected boolean isCorrectType(Element docExchange) {
        // Both the namespace and the local name must match, so a null element or a DocExchange in
        // any other namespace is rejected.
        return docExchange != null
            && "http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd".equals(docExchange.getNamespaceURI())
            && "DocExchange".equals(docExchange.getLocalName());
    }

    @Override
    protected Element populateElement(Document owningDocument) throws CPPAException {
        // Checked before any element is created, so a blank id leaves the Document untouched; the
        // message embeds the value, e.g. "docExchangeId attribute value cannot be null".
        if (StringUtil.isNullEmptyOrBlank(docExchangeId)) throw new CPPAException(
            "docExchangeId attribute value cannot be " + docExchangeId);
        
        Element docExchange = createElement(owningDocument);
        
        appendDocExchangeId(docExchange);
        
        // Children are appended in call order, so the sender binding always comes before the
        // receiver binding in the output.
        appendEbxmlSenderBinding(docExchange, owningDocument);      // 0,1
        appendEbxmlReceiverBinding(docExchange, owningDocument);    // 0,1
        
        return docExchange;
    }

    private void appendDocExchangeId(Element docExchange) {
        // The qualified name comes from NodeName with CPPAConstants.CPPA_NAMESPACE, while the
        // attribute namespace URI passed to setAttributeNS is the literal schema namespace.
        NodeName idName = new NodeName("docExchangeId", CPPAConstants.CPPA_NAMESPACE);
        docExchange.setAttributeNS("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd", idName.getQualifiedName(), docExchangeId);
    }

    private void appendEbxmlSenderBinding(Element binding, Document owningDocument) throws CPPAException {
        if (senderBinding != null) binding.appendChild(senderBinding.populateElement(owningDocument));
    }

    private void appendEbxmlReceiverBinding(Element binding, Document owningDocument) throws CPPAException {
        if (receiverBinding != null) binding.appendChild(receiverBinding.populateElement(owningDocument));
    }
    
    @Override
    protected NodeName getNodeName() {
        return new NodeName("DocExchange", CPPAConstants.CPPA_NAMESPACE);
    }

}
