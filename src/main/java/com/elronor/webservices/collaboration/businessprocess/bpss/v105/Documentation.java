/*
 * Holds one Documentation element of a BPSS model: an optional uri attribute and the element's
 * text content, read once by the Element constructor.
 */
package com.elronor.webservices.collaboration.businessprocess.bpss.v105;

import com.elronor.xml.util.NodeName;
import com.elronor.xml.util.XMLUtil;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

public class Documentation extends AbstractBpssElement {
    private static final Logger logger =
        Logger.getLogger(Documentation.class);

    private String uri;
    /**
     * Text content taken from the element by XMLUtil.getChildCharacterData.
     */
    private String documentation;

    // Constructors
    public Documentation() {
    }

    public Documentation(Element element) throws BPSSParserException {
        super(element);
        parseDocumentation(element);
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getDocumentation() {
        return documentation;
    }

    public void setDocumentation(String documentation) {
        this.documentation = documentation;
    }

    @Override
    protected NodeName getNodeName() {
        return new NodeName("Documentation", BPSSConstants.BPSS_NAMESPACE);
    }

    /**
     * Neither value is validated, so a Documentation with no uri and no text still parses.
     */
    protected void parseDocumentation(Element doc) throws BPSSParserException {
        uri = getAttribute(doc, "uri");
        documentation = XMLUtil.getChildCharacterData(doc);
    }

}
