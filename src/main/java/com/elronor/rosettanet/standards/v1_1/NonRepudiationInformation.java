package com.elronor.rosettanet.standards.v1_1;

import com.elronor.rosettanet.standards.HeaderElement;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;

/**
 * Class to implement the &lt;NonRepudiationInformation&gt; element from the
 * message header guideline.  This class holds the digest algorithm and
 * message digest value of the original message.
 *
 */
public class NonRepudiationInformation implements HeaderElement {

    /** Root element name of the document. */
    public static final String ROOT_NAME = "NonRepudiationInformation";

    /** The digest algorithm used on the original message. */
    private String globalDigestAlgorithm;

    /** The original message digest value. */
    private String originalMessageDigest;

    /**
     * Zero-argument constructor.
     */
    public NonRepudiationInformation() {
        super();
    }

    /**
     * Constructor that initializes the message information by parsing the
     * specified element.
     *
     * @param element An &lt;NonRepudiationInformation&gt; element to be parsed.
     */
    public NonRepudiationInformation(Element element) {
        super();

        // The XML name is GlobalDigestAlgorithmCode even though the field drops "Code". Both
        // children are required: a missing one makes element() return null and the chained call
        // throws NullPointerException.
        globalDigestAlgorithm = element.element("GlobalDigestAlgorithmCode").
                getStringValue();
        originalMessageDigest = element.element("OriginalMessageDigest").
                getStringValue();
    }

    /**
     * Accessor for originalMessageDigest.
     *
     * @return The originalMessageDigest for this document.
     */
    public String getOriginalMessageDigest () {
        return originalMessageDigest;
    }

    /**
     * Mutator for originalMessageDigest.
     *
     * @param md The originalMessageDigest for this document.
     */
    public void setOriginalMessageDigest (String md) {
        originalMessageDigest = md;
    }

    /**
     * Accessor for GlobalDigestAlgorithmCode.
     *
     * @return The Global Digest Algorithm as specified by RNIF standards.
     */
    public String getGlobalDigestAlgorithm () {
        return globalDigestAlgorithm;
    }

    /**
     * Mutator for GlobalDigestAlgorithmCode.
     *
     * @param code The Global Digest Algorithm as specified by RNIF standards.
     */
    public void setGlobalDigestAlgorithm (String code) {
        globalDigestAlgorithm = code;
    }

    /**
     * {@inheritDoc}
     */
    public Element buildElement() {

        // Both children are always written, algorithm first and digest second, under the same
        // names the Element constructor reads.
        Element root = DocumentFactory.getInstance()
                .createElement(NonRepudiationInformation.ROOT_NAME);

        root.addElement("GlobalDigestAlgorithmCode")
            .setText(globalDigestAlgorithm);

        root.addElement("OriginalMessageDigest")
            .setText(originalMessageDigest);

        return root;
    }
}
