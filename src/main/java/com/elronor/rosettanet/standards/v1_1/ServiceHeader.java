package com.elronor.rosettanet.standards.v1_1;

import com.elronor.collaboration.Message;
import com.elronor.rosettanet.pip.Pip;
import com.elronor.rosettanet.pip.PipManager;
import com.elronor.rosettanet.standards.RnifDocument;
import com.elronor.rosettanet.validation.GuidelineValidationException;
import com.elronor.util.VirtualData;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;

/**
 * Represents the ServiceHeader document specified in RosettaNet
 * legacy message guidelines.
 *
 */
public class ServiceHeader extends RnifDocument
{
    private static final Logger logger =
        Logger.getLogger("com.elronor.rosettanet.standards.v1_1.ServiceHeader");
    
    private TransactionControl transactionControl;
    private String globalProcessCode;
    private String globalProcessIndicatorCode;
    private String initiatingPartnerId;
    private String instanceIdentifier;
    private String versionIdentifier;
    private String fromService;
    private String toService;
    
    /**
     * Creates a blank document object.
     */
    public ServiceHeader()
    {
        super();
    }
    
    /**
     * Parses the provided XML file into a new ServiceHeader object.
     * 
     * @param xml An object wrapping the RosettaNet XML document being parsed.
     * @throws DocumentException Occurs when the XML data cannot be parsed.
     * @throws GuidelineValidationException Occurs when the XML does not appear to
     * be a valid document or the document contains other specific errors.
     */
    public ServiceHeader(VirtualData xml) throws 
        DocumentException, GuidelineValidationException
    {
        super(xml);
    }

    /**
     * Creates a new ServiceHeader object and populates it with information
     * from the provided Message object.
     * 
     * @param message The message to extract data from.
     */
    public ServiceHeader(Message message)
    {
        // The TransactionControl is built from the same message first, so its signal-or-action
        // choice follows message.isReceipt().
        transactionControl = new TransactionControl(message);
        globalProcessIndicatorCode = message.getMetadata("PipCode");
        versionIdentifier = message.getMetadata("PipVersion");
        
        // GlobalProcessCode is derived, not carried in metadata: the PipCode and PipVersion pair
        // is looked up, and if no Pip matches, globalProcessCode stays null.
        Pip pip = PipManager.getInstance().findPip(globalProcessIndicatorCode, versionIdentifier);
        if (pip != null)
            globalProcessCode = pip.getName();
        
        instanceIdentifier = message.getMetadata("PipInstanceId");
        
        // Set fromService and toService from the message metadata.
        fromService = message.getMetadata("FromService");
        toService = message.getMetadata("ToService");
        // When InitiatingRoutingId is absent, the sender's routing id stands in as the initiating
        // partner, so this field is non-null whenever the sender routing id is.
        initiatingPartnerId = message.getMetadata("InitiatingRoutingId");
        if (initiatingPartnerId == null)
        {
            logger.debug("Using sender party id as the initiating partner.");
            initiatingPartnerId = message.getSenderRoutingId().getId();
        }
    }
    
    /**
     * Parses the provided XML file into a new ServiceHeader object, 
     * optionally performing strict document validation.
     * 
     * @param xml An object wrapping the RosettaNet XML document being parsed.
     * @param useGuideline Indiciate whether strict document validation is
     * required.
     * @throws DocumentException Occurs when the XML data cannot be parsed.
     * @throws GuidelineValidationException Occurs when the XML does not appear to
     * be a valid document or the document contains other specific errors.
     */
    public ServiceHeader(VirtualData xml, boolean useGuideline) throws
        DocumentException, GuidelineValidationException
    {
        super(xml, useGuideline);
    }

    /**
     * Mirror of the Message constructor: writes the same metadata keys it reads. globalProcessCode
     * is not written back, because the Message constructor re-derives it from PipCode and
     * PipVersion.
     */
    public void populateMessage(Message message)
    {
        super.populateMessage(message);
        // transactionControl must be set; only the blank constructor leaves it null, and this line
        // then throws NullPointerException.
        transactionControl.populateMessage(message);
        message.setMetadata("PipCode", globalProcessIndicatorCode);
        message.setMetadata("PipInstanceId", instanceIdentifier);
        message.setMetadata("PipVersion", versionIdentifier);
        message.setMetadata("FromService", fromService);
        message.setMetadata("ToService", toService);
        message.setMetadata("InitiatingRoutingId", initiatingPartnerId);
    }
    
    public TransactionControl getTransactionControl()
    {
        return transactionControl;
    }

    public void setTransactionControl(TransactionControl transactionControl)
    {
        this.transactionControl = transactionControl;
    }

    public String getGlobalProcessCode()
    {
        return this.globalProcessCode;
    }
    
    public void setGlobalProcessCode(String processCode)
    {
        this.globalProcessCode = processCode;
    }
    
    public String getGlobalProcessIndicatorCode()
    {
        return globalProcessIndicatorCode;
    }

    public void setGlobalProcessIndicatorCode(String globalProcessIndicatorCode)
    {
        this.globalProcessIndicatorCode = globalProcessIndicatorCode;
    }

    public String getInitiatingPartnerId()
    {
        return initiatingPartnerId;
    }

    public void setInitiatingPartnerId(String initiatingPartnerId)
    {
        this.initiatingPartnerId = initiatingPartnerId;
    }

    public String getInstanceIdentifier()
    {
        return instanceIdentifier;
    }

    public void setInstanceIdentifier(String instanceIdentifier)
    {
        this.instanceIdentifier = instanceIdentifier;
    }

    public String getVersionIdentifier()
    {
        return versionIdentifier;
    }

    public void setVersionIdentifier(String versionIdentifier)
    {
        this.versionIdentifier = versionIdentifier;
    }
    
    public String getFromService()
    {
    	return fromService;
    }
    
    public void setFromService(String fromService)
    {
    	this.fromService = fromService;
    }
    
    public String getToService()
    {
    	return toService;
    }
    
    public void setToService(String toService)
    {
    	this.toService = toService;
    }

    /**
     * Output order inside ProcessControl is ProcessIdentity, ServiceRoute, then
     * TransactionControl; initialize reads by name, so it does not depend on this order.
     */
    protected Document buildDocument()
    {
        // Create document and add DOCTYPE.
        Document doc = DocumentFactory.getInstance().createDocument();
        doc.setDocType(DocumentFactory.getInstance().createDocType(
            "ServiceHeader", "", "ServiceHeaderPartMessageGuideline.dtd"));
        
        // Add ProcessControl element.
        Element processControl = doc.addElement("ServiceHeader").addElement("ProcessControl");
        Element processIdentity = processControl.addElement("ProcessIdentity");
        processIdentity.addElement("GlobalProcessCode").setText(
            globalProcessCode);
        processIdentity.addElement("GlobalProcessIndicatorCode").setText(
            globalProcessIndicatorCode);
        // The lower-case "initiatingPartner" wrapper matches the name initialize looks up;
        // changing one without the other breaks the round trip.
        processIdentity.addElement("initiatingPartner").addElement(
            "GlobalBusinessIdentifier").setText(initiatingPartnerId);
        processIdentity.addElement("InstanceIdentifier").setText(
            instanceIdentifier);
        processIdentity.addElement("VersionIdentifier").setText(
            versionIdentifier);
        
        // Add ServiceRoute element.
        Element serviceRoute = processControl.addElement("ServiceRoute");
        serviceRoute.addElement("fromService").addElement(
            "BusinessServiceDescription").addElement(
            "GlobalBusinessServiceCode").setText(fromService);
        serviceRoute.addElement("toService").addElement(
            "BusinessServiceDescription").addElement(
            "GlobalBusinessServiceCode").setText(toService);
        
        // Add TransactionControl element.
        processControl.add(transactionControl.buildElement());
        
        return doc;
    }

    /**
     * Expects the root to hold ProcessControl with every child that buildDocument writes. A
     * missing element makes dom4j's element() return null, and the next call throws
     * NullPointerException.
     */
    protected void initialize(Document xmlDoc)
    {
        // Fetch the ProcessControl element.
        Element processControl = xmlDoc.getRootElement().element("ProcessControl");
        Element processIdentity = processControl.element("ProcessIdentity");
        
        globalProcessCode = processIdentity.element("GlobalProcessCode")
            .getStringValue();
        globalProcessIndicatorCode = processIdentity.element("GlobalProcessIndicatorCode")
            .getStringValue();
        initiatingPartnerId = processIdentity.element("initiatingPartner")
            .element("GlobalBusinessIdentifier").getStringValue();
        instanceIdentifier = processIdentity.element("InstanceIdentifier")
            .getStringValue();
        versionIdentifier = processIdentity.element("VersionIdentifier")
            .getStringValue();
        
        // Parse ServiceRoute element.
        Element serviceRoute = processControl.element("ServiceRoute");
        fromService = serviceRoute.element("fromService").element("BusinessServiceDescription")
        	.element("GlobalBusinessServiceCode").getStringValue();
        toService = serviceRoute.element("toService").element("BusinessServiceDescription")
    		.element("GlobalBusinessServiceCode").getStringValue();
        
        // Parse TransactionControl element.
        transactionControl = new TransactionControl(
            processControl.element("TransactionControl"));
    }
    
}
