/*
 * Adapts incoming legacy organization profiles before import and turns import results into PMAPI
 * dispositions for the set handlers that extend it. Construction fixes whether party cloning is
 * allowed and loads a transport-name to business-protocol-name map from the handler properties.
 * Before importing, a subclass calls applyLegacyHacks on the DOM profile, which rewrites the first
 * HTTP method to POST and adds a business protocol reference for each transport that lacks one.
 * After importing, toDisposition picks a factory disposition from the return code and attaches the
 * messages. getParty, getPartyByName and getImportMode resolve the target party and the import
 * mode from the request.
 */
package com.elronor.collaboration.profile.webservice.framework.legacy4x.pmapi;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.PartyId;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.collaboration.peernetwork.PeerNetworkUtil;
import com.elronor.collaboration.profile.ImportExportDetails;
import com.elronor.collaboration.profile.ImportMode;
import com.elronor.collaboration.profile.ProfileConstant;
import com.elronor.cyclone.services.profileManagementService.legacy.bapi.beans.Disposition;
import com.elronor.cyclone.services.profileManagementService.legacy.faults.InvalidFormatException;
import com.elronor.cyclone.services.profileManagementService.legacy.faults.ServerException;
import com.elronor.cyclone.services.profileManagementService.legacy.util.ElementUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.transform.TransformerException;

import org.apache.log4j.Logger;
import org.apache.xpath.XPathAPI;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class contains code common to setting party profile requests.
 */
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "DM_DEFAULT_ENCODING",justification="we want to use the default encoding.")
public abstract class AbstractOrganizationSetHandler implements OrganizationSetHandler {
    private static final Logger logger = Logger.getLogger(AbstractOrganizationSetHandler.class);
    protected static final String URI_COP_LEGACY = "http://www.elronor.com/Schemas/2001/08/cop";
    /**
     * Passed through by subclasses to the profile import; the constructors below overwrite this
     * default.
     */
    protected boolean isClonePartyAllowed = true;

    /**
     * MessageFormat pattern; {0} becomes the transport id. The cop prefix must resolve when the
     * XPath runs.
     */
    private static final String XPATH_BP_CHECK = "//cop:TransportRef[@transportId=\"{0}\"]";
    /**
     * Keyed by transport element local name. A later Map entry with the same transport-name
     * replaces an earlier one, and the protocol name may be null.
     */
    private Map<String, String> transportMap = new HashMap<>();

    /**
     * Creates this object and initializes it with default properties.
     */
    public AbstractOrganizationSetHandler() {
        try {
            // Cloning follows the peer network licence check, and any Throwable from it, errors
            // included, turns cloning off.
            isClonePartyAllowed = PeerNetworkUtil.isLicensed();
        } catch (Throwable t) {
            isClonePartyAllowed = false;
        }
    }

    /**
     * Create this object ands initializes it based on the passed <code>root</code>
     * element.
     */
    public AbstractOrganizationSetHandler(Element root) {
        // Runs the licence check first so an AllowPartyCloning element below can override its
        // result.
        this();
    /*
     * <HandlerProperties>
     *     <AllowPartyCloning>true|false</AllowPartyCloning>
     *     <TransportMap>
     *         <Map transport-name="" business-protocol-name=""/>
     *         <Map transport-name="" business-protocol-name=""/>
     *     </TransportMap>
     * </HandlerProperties>
     */
        if (root == null || !"HandlerProperties".equals(root.getName())) {
            // With no HandlerProperties root the licence-based setting and an empty transport map
            // remain.
            return;
        }
        Element partyCloningElement = root.element("AllowPartyCloning");
        if (partyCloningElement != null) {
            // Appending "" turns null data into "null", so an empty element gives false; only a
            // case-insensitive "true" enables cloning.
            isClonePartyAllowed = Boolean.parseBoolean(partyCloningElement.getData() + "");
        }
        Element transportMapElement = root.element("TransportMap");
        if (transportMapElement == null) {
            return;
        }
        Iterator it = transportMapElement.elementIterator("Map");
        while (it.hasNext()) {
            Element elem = (Element) it.next();
            String transName = elem.attributeValue("transport-name");
            String bpName = elem.attributeValue("business-protocol-name");
            // Entries without a transport name are dropped, since they could never match a
            // transport element.
            if (!StringUtil.isNullEmptyOrBlank(transName)) {
                transportMap.put(transName, bpName);
            }
        }
    }

    /**
     * Maps ImportExportDetails fields to a PMAPI legacy disposition object.
     * @param details Import/Export details.
     * @param newProfile True if we are adding a party, false if we are updating.
     * @return PMAPI disposition legacy bean.
     * @see DispositionFactory
     */
    protected Disposition toDisposition(ImportExportDetails details, boolean newProfile) {
        int rc = details.getReturnCode();
        List warnings = details.getWarnings();
        List allMessages = details.getAllMessages();
        Disposition disp;

        // Return code 0 is success (with or without warnings), 1 is failure, and any other value,
        // say 2 or -1, is mapped to SERVER_ERROR regardless of newProfile.
        if (rc == 0) {
            if (warnings.isEmpty()) {
                disp = newProfile ? DispositionFactory.ORGANIZATION_CREATE_SUCCESS : DispositionFactory.ORGANIZATION_UPDATE_SUCCESS;
            } else {
                disp = newProfile
                       ? DispositionFactory.ORGANIZATION_CREATE_SUCCESS_ERRORS :
                       DispositionFactory.ORGANIZATION_UPDATE_SUCCESS_ERRORS;
            }
        } else if (rc == 1) {
            disp = newProfile
                   ? DispositionFactory.ORGANIZATION_CREATE_FAILURE :
                   DispositionFactory.ORGANIZATION_UPDATE_FAILURE;
        } else {
            disp = DispositionFactory.SERVER_ERROR;
        }
        // Message details are set on the object returned by copy(), not on the DispositionFactory
        // constant itself.
        disp = disp.copy();
        // Details are attached only when the combined message list has entries; otherwise the
        // disposition carries none.
        if (!allMessages.isEmpty()) {
            disp.setMessageDetails(toMessageDetails(details));
        }
        return disp;
    }

    /**
     * Converts Import/Export details to a DOM element to be used for
     * the message details for a disposition.
     * @param importDetails Details about the import action.
     * @return Message Details.
     */
    protected org.w3c.dom.Element toMessageDetails(ImportExportDetails importDetails) {
        String fatal = importDetails.getFatalMsg();
        List warnings = importDetails.getWarnings();
        List info = importDetails.getInfos();
        List allMessages = importDetails.getAllMessages();
        Element elem;
        // Children appear in the order fatal, warning, info, all; a section is left out when its
        // source is blank or empty.
        Element root = DocumentHelper.createElement("ImportDetails");
        if (!StringUtil.isNullEmptyOrBlank(fatal)) {
            elem = root.addElement("FatalMessages");
            elem.addElement("Message").setText(fatal);
        }
        if (!warnings.isEmpty()) {
            root.add(createDetailElement("WarningMessages", warnings));
        }
        if (!info.isEmpty()) {
            root.add(createDetailElement("InfoMessages", info));
        }
        if (!allMessages.isEmpty()) {
            root.add(createDetailElement("AllMessages", allMessages));
        }
        return ElementUtil.toDomElement(root);
    }

    /**
     * Utility to create an element filled with messages.
     * @param elementName Name of the element.
     * @param messages Collection of Strings containing messages.
     * @return An element with each element of <code>messages</code> as a child.
     */
    protected Element createDetailElement(String elementName, Collection messages) {
        Element elem = DocumentHelper.createElement(elementName);
        // Each entry must be a String, or the cast throws ClassCastException; an empty collection
        // yields an element with no children.
        for (Object message : messages) {
            elem.addElement("Message").setText((String) message);
        }
        return elem;
    }

    /**
     * Retrieves a party by the ID.
     *
     * @param organizationId ID of the party to find.
     * @return Party matching the ID or <code>null</code> if <code>organizationId</code> is blank or undefined.
     * @throws ServerException if an error occurs talking to the server.
     * @throws InvalidFormatException if the ID is invalid or the party is not found.
     */
    protected Party getParty(String organizationId)
                throws InvalidFormatException, ServerException {
        // Blank IDs return null without a lookup; every other path either returns a party or
        // throws, so null here means "no ID given".
        if (StringUtil.isNullEmptyOrBlank(organizationId)) {
            return null;
        }
        Party party;
        try {
            party = PartyManagerFactory.getPartyManager().getPartyById(new PartyId(organizationId));
            if (party == null) {
                throw new InvalidFormatException("Party with organizationId: " + organizationId + " not found.");
            }
        } catch (NumberFormatException e) {
            logger.error("Could not parse organization ID " + organizationId + " to a long integer.", e);
            throw new InvalidFormatException("Organization ID: " + organizationId + " is invalid.", e);
        } catch (PartyManagerException e) {
            String msg = "Could retrieve organization ID " + organizationId + " from party manager.";
            logger.error(msg, e);
            throw new ServerException(msg, e);
        }
        return party;
    }

    /**
     * Retrieves a party with the specific name.
     *
     * @param name party name to find.
     * @return Party matching name or <code>null</code> if <code>name</code> is blank or undefined.
     * @throws ServerException if an error occurs talking to the server.
     * @throws InvalidFormatException if the party with <code>name</code> is not found.
     */
    protected Party getPartyByName(String name)
                throws InvalidFormatException, ServerException {
        // As with getParty, null comes back only for a blank name; an unknown name throws
        // InvalidFormatException.
        if (StringUtil.isNullEmptyOrBlank(name)) {
            return null;
        }
        Party party;
        try {
            party = PartyManagerFactory.getPartyManager().getPartyByName(name);
            if (party == null) {
                throw new InvalidFormatException("Party with name: " + name + " not found.");
            }
        } catch (PartyManagerException e) {
            String msg = "Could retrieve party withname " + name + " from party manager.";
            logger.error(msg, e);
            throw new ServerException(msg, e);
        }
        return party;
    }

    /**
     * Mutates the passed DOM element in place; the method fix runs before the business protocol
     * mapping.
     */
    protected void applyLegacyHacks(org.w3c.dom.Element organizationElement) {
        fixLegacyHttpPut(organizationElement);
        mapTransportsToBusinessProtocols(organizationElement);
        if (logger.isDebugEnabled()) {
            // The serialized profile is built only when debug logging is on; a write failure just
            // skips the log message.
            ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
            try {
                ElementUtil.write(organizationElement, baos);
                String msg = "After applyLegacyHacks()\n";
                msg += baos.toString();
                logger.debug(msg);
                baos.close();
            } catch (IOException e) {
            }
        }
    }

    protected void fixLegacyHttpPut(org.w3c.dom.Element organizationElement) {
        org.w3c.dom.Element transportElement;
        // getElement searches all descendants, so only the first HTTP transport in document order
        // is changed.
        transportElement = getElement(organizationElement,
                                      URI_COP_LEGACY,
                                      ProfileConstant.HTTP_TRANSPORT.getValue());
        if (transportElement == null) {
            return;
        }
        org.w3c.dom.Element methodElement =
                    getElement(transportElement, URI_COP_LEGACY, ProfileConstant.METHOD.getValue());
        if (methodElement != null) {
            // Whatever method text was there, including PUT, is replaced by POST.
            methodElement.setTextContent(ProfileConstant.POST.getValue());
        }
    }

    protected void mapTransportsToBusinessProtocols(org.w3c.dom.Element organizationElement) {
        // With no configured mapping the profile is left untouched.
        if (transportMap.isEmpty()) {
            logger.debug("No transport to business protocols to map.");
            return;
        }
        org.w3c.dom.Element transportsElement;
        // Only the first Transports element found at any depth is used.
        transportsElement = getElement(organizationElement,
                                       URI_COP_LEGACY,
                                       ProfileConstant.TRANSPORTS.getValue());
        if (transportsElement == null) {
            logger.debug("No transports found in organization profile.");
            return;
        }
        NodeList nl = transportsElement.getChildNodes();
        if (nl == null || nl.getLength() == 0) {
            logger.debug("No transports found in organization profile.");
            return;
        }
        // Only direct children of Transports are examined; text and comment nodes are skipped by
        // the Element check.
        for (int i = 0; i < nl.getLength(); i++) {
            Node node = nl.item(i);
            if (node instanceof org.w3c.dom.Element) {
                org.w3c.dom.Element transportElement = (org.w3c.dom.Element) node;
                // A missing attribute yields an empty string in DOM, so the XPath then looks for
                // transportId="".
                String tpId = transportElement.getAttribute(ProfileConstant.TRANSPORT_ID.getValue());
                String transportName = transportElement.getLocalName();
                // Skipping already-referenced transports keeps repeated calls from adding
                // duplicate TransportRef entries.
                if (!isBusinessProtocolSet(organizationElement, tpId)) {
                    addBusinessProtocol(organizationElement, transportName, tpId);
                }
            }
        }
    }
    protected boolean isBusinessProtocolSet(org.w3c.dom.Element organizationElement,
                                          String transportId) {
        // For transport id "t7" this builds //cop:TransportRef[@transportId="t7"], which starts at
        // the document root, not only below organizationElement.
        String xpath = MessageFormat.format(XPATH_BP_CHECK, transportId);
        try {
            // XPathAPI resolves the cop prefix from namespace declarations in scope at the context
            // node.
            return (XPathAPI.selectSingleNode(organizationElement, xpath) != null);
        } catch (TransformerException e) {
            logger.error("Unexpected exception looking up XPath: " + xpath + ".");
            // A failed lookup counts as "not set", so the caller will add a reference.
            return false;
        }
    }
    /**
     * Example: map {"A" -> "B"} and a child <cop:A transportId="t7"> give BusinessProtocols/B,
     * with id attribute "B_1", holding a TransportRef whose transportId is "t7".
     */
    protected void addBusinessProtocol(org.w3c.dom.Element organizationElement,
                                     String transportName, String transportId) {

        String bpName = transportMap.get(transportName);
        // Transports without a mapped protocol name get no business protocol.
        if (StringUtil.isNullEmptyOrBlank(bpName)) {
            return;
        }
        Document doc = organizationElement.getOwnerDocument();
        org.w3c.dom.Element bpElement = getElement(organizationElement,
                                                   URI_COP_LEGACY,
                                                   ProfileConstant.BUSINESS_PROTOCOLS.getValue());
        // Reuses the first existing BusinessProtocols element; otherwise one is appended as the
        // last child of the organization.
        if (bpElement == null) {
            bpElement = doc.createElementNS(URI_COP_LEGACY, ProfileConstant.BUSINESS_PROTOCOLS.getValue());
            organizationElement.appendChild(bpElement);
        }

        org.w3c.dom.Element bpTypeElement = getElement(bpElement,
                                                       URI_COP_LEGACY,
                                                       bpName);
        // A protocol type element already present is reused, so several transports mapped to the
        // same protocol share one element and its first id.
        if (bpTypeElement == null) {
            bpTypeElement = doc.createElementNS(URI_COP_LEGACY, bpName);
            bpTypeElement.setAttribute(ProfileConstant.BUSINESS_PROTOCOL_ID.getValue(), bpName + "_1");
            bpElement.appendChild(bpTypeElement);
        }

        // The cop prefix is written into the qualified name so the reference matches the prefixed
        // XPath used by isBusinessProtocolSet.
        org.w3c.dom.Element tpRefElement = doc.createElementNS(URI_COP_LEGACY,
                                                               "cop:" + ProfileConstant.TRANSPORT_REF.getValue());
        tpRefElement.setAttribute(ProfileConstant.TRANSPORT_ID.getValue(), transportId);
        bpTypeElement.appendChild(tpRefElement);
    }

    /**
     * Returns the first matching descendant at any depth in document order, or null; a null uri
     * falls back to a match on tag name alone.
     */
    private org.w3c.dom.Element getElement(org.w3c.dom.Element parent, String uri, String name) {
        NodeList nl;
        if (uri == null) {
            nl = parent.getElementsByTagName(name);
        } else {
            nl = parent.getElementsByTagNameNS(uri, name);
        }
        if (nl == null || nl.getLength() == 0) {
            return null;
        }
        return (org.w3c.dom.Element) nl.item(0);
    }

    /**
     * A null element, a missing attribute or an unrecognised value all give REPLACE; matching
     * ignores case, so "update" selects UPDATE.
     */
    public ImportMode getImportMode(org.w3c.dom.Element partyElement) {
        ImportMode importMode = null;
        String processingMode = null;
        if (partyElement != null) {
            processingMode = partyElement.getAttribute("processingMode");
        }

        if ("REPLACE".equalsIgnoreCase(processingMode)) {
            importMode = ImportMode.REPLACE;
        } else if ("IGNORE".equalsIgnoreCase(processingMode)) {
            importMode = ImportMode.IGNORE;
        } else if ("UPDATE".equalsIgnoreCase(processingMode)) {
            importMode = ImportMode.UPDATE;
        }

        // REPLACE is the fallback, which toDisposition callers treat as the non-new-profile case.
        if (importMode == null) {
            importMode = ImportMode.REPLACE;
        }
        return importMode;
    }
}
