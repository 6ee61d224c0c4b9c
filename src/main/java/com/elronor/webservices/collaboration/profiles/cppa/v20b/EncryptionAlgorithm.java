/*
 * Extends the generic algorithm element with an optional integer minimumStrength attribute. The
 * Element constructor lets AbstractAlgorithm parse first and then reads minimumStrength.
 * populateElement takes the element built by the superclass and adds minimumStrength only when it
 * is positive, so 0, the value when unset or absent, never appears in the output.
 */
package com.elronor.webservices.collaboration.profiles.cppa.v20b;

import com.dalrolia.util.StringUtil;
import com.elronor.xml.util.NodeName;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class EncryptionAlgorithm extends AbstractAlgorithm {
    /**
     * 0 stands for unset; the setter also accepts negative values, but those are not written out.
     */
    private int minimumStrength;
    
    public EncryptionAlgorithm() {}
    
    public EncryptionAlgorithm(String algorithm) {
        super(algorithm);
    }

    public EncryptionAlgorithm(Element algorithm) throws CPPAParserException {
        super(algorithm);
        parseEncryptionAlgorithm(algorithm);
    }
    
    public int getMinimumStrength() {
        return minimumStrength;
    }
    
    public void setMinimumStrength(int minimumStrength) {
        this.minimumStrength = minimumStrength;
    }

    private void parseEncryptionAlgorithm(Element algorithm) throws CPPAParserException {
        parseMinimumStrength(algorithm);
    }
    
    private void parseMinimumStrength(Element algorithm) throws CPPAParserException {
        String strength = algorithm.getAttributeNS("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd", "minimumStrength");
        if (!StringUtil.isNullEmptyOrBlank(strength)) {
            // A blank attribute leaves the field at 0; otherwise parseIntValue converts it, e.g.
            // "128" becomes 128, and what happens on a non-numeric value is decided there.
            minimumStrength = parseIntValue("minimumStrength", strength);
        }
    }
    
    @Override
    protected boolean isCorrectType(Element element) {
        return element != null
            && "http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd".equals(element.getNamespaceURI())
            && "EncryptionAlgorithm".equals(element.getLocalName());
    }

    @Override
    protected Element populateElement(Document owningDocument) throws CPPAException {
        // Starts from the superclass element, so the algorithm content written there is kept and
        // this method only adds the attribute.
        Element alg = super.populateElement(owningDocument);
        
        // only a positive strength is written out
        if (minimumStrength > 0) {
            NodeName minStrengthName = new NodeName("minimumStrength", CPPAConstants.CPPA_NAMESPACE);
            // Written in decimal form, e.g. 256 becomes "256".
            alg.setAttributeNS("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd", minStrengthName.getQualifiedName(), Integer.toString(minimumStrength));
        }
        return alg;
    }

    @Override
    protected NodeName getNodeName() {
        return new NodeName("EncryptionAlgorithm", CPPAConstants.CPPA_NAMESPACE);
    }

}
