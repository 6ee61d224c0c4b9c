package com.elronor.rosettanet.standards;

import com.elronor.collaboration.Message;
import com.elronor.rosettanet.pip.PipManager;
import com.elronor.rosettanet.util.RosettanetUtil;
import com.elronor.rosettanet.validation.GuidelineValidationException;
import com.elronor.rosettanet.validation.MessageGuideline;
import com.elronor.util.VirtualData;
import com.elronor.util.VirtualDataInputStream;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;

/**
 * RNIF Document classes are used to generate and/or parse RNIF messages. The
 * specific RNIF document classes are similar to the RNIF messages but do not
 * have to match at a 1-to-1 level. Some RnifDocument implementations may
 * combine a number of RNIF messages into a single class.
 * 
 */
public abstract class RnifDocument {
    /**
	 * The logger used by this class
	 */
	private static final Logger logger = Logger.getLogger(RnifDocument.class);

    /**
     * initialize is not called here, so subclass state stays unset.
     */
    public RnifDocument() {
    }

    /**
     * Guideline validation is requested by default; PipManager can still switch it off.
     */
    public RnifDocument(VirtualData xml) throws DocumentException, GuidelineValidationException {
        // Load the RNIF XML and build it in the local object for manipulation
		this(xml, true);
    }
    
    /**
     * Parse, then validate, then initialize. Because initialize runs inside this constructor,
     * subclass fields it assigns must have no initializers, or they are reset once this
     * constructor returns.
     */
    public RnifDocument(VirtualData xml, boolean useGuideline) throws DocumentException, GuidelineValidationException {
    	Document xmlDoc;

        xmlDoc = RosettanetUtil.readRosettanet(new VirtualDataInputStream(xml), PipManager.getInstance().getDtdValidation(), PipManager.getInstance().shouldLoadDtd());

        // Validation needs both the caller's flag and the PipManager setting. It is skipped when
        // no guideline matches the document, and a failure throws before initialize runs.
        if (useGuideline && PipManager.getInstance().getGuidelineValidation()) {
            MessageGuideline validator = RosettanetUtil.getGuidelineForDocument(xmlDoc);
            if (validator != null)
                validator.validate(xmlDoc.getRootElement());
        }

		// Build this document object
		initialize(xmlDoc);
    }    
    
    /**
     * Take an existing Message object and populates it to be ready to send that
     * object as an RNIF message.
     * 
     * @param msg the com.elronor.collaboration.Message object
     */
    public void populateMessage(Message msg) {
        // Default implementation does nothing. Subclass if needed.
    }

    /**
     * Convert the current object into RNIF XML in a VirtualData format.
     * 
     * @return the VirtualData object containing the RNIF XML document
     * @throws IOException when an IO error occurs
     */
    public VirtualData toXML() throws IOException {
    	if (logger.isDebugEnabled())
    		logger.debug("Generating RNIF XML");
    	// The subclass supplies the dom4j document, which is pretty-printed into VirtualData.
    	return RosettanetUtil.writePrettyPrint(buildDocument());
    }

    /**
     * Build RNIF XML document specific for the document implementation
     * 
     * @return the XML in a dom4J Document
     */
    protected abstract Document buildDocument();

    /**
     * Initialize the DOM level document elements based on the RNIF document
     * represented by <code>xmlDoc</code>
     * 
     * @param xmlDoc dom4j Document containing RNIF XML
     */
    protected abstract void initialize(Document xmlDoc);
}
