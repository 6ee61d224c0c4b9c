package com.elronor.collaboration.profile.webservice.framework.legacy4x.pmapi;

import com.elronor.collaboration.Party;
import com.elronor.collaboration.profile.ExportIpp;
import com.elronor.collaboration.profile.ImportExportDetails;
import com.elronor.collaboration.profile.ProfileConstant;
import com.elronor.cyclone.services.profileManagementService.legacy.faults.InvalidFormatException;
import com.elronor.cyclone.services.profileManagementService.legacy.faults.ServerException;
import com.elronor.cyclone.services.profileManagementService.legacy.pmapi.beans.OrganizationDataInput;
import com.elronor.cyclone.services.profileManagementService.legacy.pmapi.beans.OrganizationDataOutput;
import com.elronor.cyclone.services.profileManagementService.legacy.util.ElementUtil;

import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

/**
 * The <code>Cop2001GetHandler</code> exports a partner profile in the legacy 2001
 * CycloneOrganizationProfile format.
 *
 * HTTP transports missing a method element get one set to POST, and those missing the
 * double mime wrapped element get one set to "False" (not "false").
 */
public class Cop2001GetHandler extends AbstractOrganizationGetHandler {
    private static final Logger logger = Logger.getLogger(Cop2001GetHandler.class.getName());

    /**
     * Same URI as URI_COP_LEGACY in AbstractOrganizationSetHandler; the exported profile is moved
     * into this namespace before it is returned.
     */
    protected static final String URI_COP_LEGACY = "http://www.elronor.com/Schemas/2001/08/cop";

    /**
     * Creates this object and initializes it with default properties.
     */
    public Cop2001GetHandler() {
    }

    /**
     * Create this object ands initializes it based on the passed <code>root</code>
     * element.
     */
    public Cop2001GetHandler(Element root) {
        super(root);
    }

    /**
     * Accepts only the <code>CycloneOrganizationProfile_2001</code> format.
     *
     * @param formatName Format name to be checked.
     *
     * @return <code>true</code> if <code>formatName</code> is
     *         <code>CycloneOrganizationProfile_2001</code>; otherwise <code>false</code>.
     */
    @Override
    public boolean accept(String formatName) {
        // Exact, case-sensitive match; null is rejected.
        return "CycloneOrganizationProfile_2001".equals(formatName);
    }

    /**
     * Handles the population of data for the <code>OrganizationDataOutput</code>.
     *
     * @param formatName Format name requested.
     * @param organizationInput Input for the organization.
     * @param party Party to be serialized.
     *
     * @return A fully populated <code>OrganizationDataOutput</code>.
     */
    @Override
    public OrganizationDataOutput handleGetOrganization(String formatName,
                                                        OrganizationDataInput organizationInput,
                                                        Party party)
                throws InvalidFormatException, ServerException {
        // Party must be non-null, since its ID is read. If no COP element was exported, the output
        // carries the ID with null organization data.
        OrganizationDataOutput odo = new OrganizationDataOutput();
        odo.setOrganizationData(createElement(party));
        odo.setOrganizationId(party.getId().toString());
        return odo;
    }

    /**
     * Creates the base partner profile element. Overridden to do some modifications
     * necessary for legacy 4.x PMAPI .
     * @param party Party to be serialized.
     *
     * @return DOM element for the party, or <code>null</code> if no COP element was exported.
     * @throws InvalidFormatException if the party cannot be exported.
     * @throws ServerException for any other error.
     */
    protected org.w3c.dom.Element createElement(Party party)
                throws InvalidFormatException, ServerException {
        ExportIpp xportIpp = new ExportIpp();
        ImportExportDetails details = new ImportExportDetails();
        details.setIsFromPMAPI(true);
        Element elem = xportIpp.exportParty(party, null, details);
        // gets the COP organization profile element
        QName qname = new QName(ProfileConstant.ORGANIZATION_PROFILE.getValue(), ProfileConstant.NS_COP);
        // Only a direct child of the exported element, in the current COP namespace, is looked at.
        Element copElem = elem.element(qname);
        if (copElem == null) {
            logger.error("Could not find COP child element.");
            return null;
        }
        // Must run before the namespace change below, since fixHttpTransport looks elements up by
        // NS_COP QNames that no longer match once the element is moved to the legacy namespace.
        fixHttpTransport(copElem);
        Namespace nsCopLegacy = Namespace.get("cop", URI_COP_LEGACY);

        ElementUtil.setNamespace(copElem, nsCopLegacy);
        return ElementUtil.toDomElement(copElem);
    }

    /**
     * Only the direct Transports child and its direct HttpTransport children are visited. Existing
     * Method and DoubleMimeWrapped elements keep whatever value they have; only missing ones are
     * appended after the existing children.
     */
    protected void fixHttpTransport(Element copElem) {
        Element tpElem = copElem.element(new QName(ProfileConstant.TRANSPORTS.getValue(), ProfileConstant.NS_COP));
        if (tpElem == null) {
            return;
        }

        List httpElems = tpElem.elements(new QName(ProfileConstant.HTTP_TRANSPORT.getValue(), ProfileConstant.NS_COP));
        QName qnMethod = new QName(ProfileConstant.METHOD.getValue(), ProfileConstant.NS_COP);
        QName qnDouble = new QName(ProfileConstant.DOUBLE_MIME_WRAPPED.getValue(), ProfileConstant.NS_COP);
        for (Object httpElem : httpElems) {
            Element methodElem;
            Element doubleElem;
            Element elem = (Element) httpElem;
            methodElem = elem.element(qnMethod);
            if (methodElem == null) {
                methodElem = elem.addElement(qnMethod);
                methodElem.setText(ProfileConstant.POST.getValue());
            }
            doubleElem = elem.element(qnDouble);
            if (doubleElem == null) {
                doubleElem = elem.addElement(qnDouble);
                doubleElem.setText("False");
            }
        }
    }
}
