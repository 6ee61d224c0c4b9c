/*
 * Exports a stored party as an InterchangeCommunityProfile element for the legacy get-organization
 * call. handleGetOrganization checks the party and the request, then calls createElement. That
 * method validates the request element with checkProfileElement, reads the required password and
 * the optional export-partners flag, runs the community profile exporter, patches HTTP transports
 * with fixHttpTransport, and converts the dom4j result back to a W3C DOM element. Any Exception
 * raised after the party check is reported through the output's disposition instead of being
 * thrown.
 */
package com.elronor.collaboration.profile.webservice.framework.legacy4x.pmapi;

import com.elronor.collaboration.Party;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.profile.ExportInterchangeCommunityProfile;
import com.elronor.collaboration.profile.ProfileConstant;
import com.elronor.cyclone.services.profileManagementService.legacy.bapi.beans.Disposition;
import com.elronor.cyclone.services.profileManagementService.legacy.faults.InvalidFormatException;
import com.elronor.cyclone.services.profileManagementService.legacy.faults.ServerException;
import com.elronor.cyclone.services.profileManagementService.legacy.pmapi.beans.OrganizationDataInput;
import com.elronor.cyclone.services.profileManagementService.legacy.pmapi.beans.OrganizationDataOutput;
import com.elronor.cyclone.services.profileManagementService.legacy.util.ElementUtil;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Responsible for generating the InterchangeCommunityProfile organization
 * element for a party.
 */
public class IcpGetHandler extends AbstractOrganizationGetHandler {

    private final static Logger logger = Logger.getLogger(IcpGetHandler.class);

    /**
     * Disposition code that handleGetOrganization uses for every export failure, paired with a
     * message built from the exception.
     */
    public static final String DISPOSITION_ERROR_ID = "100";

    public static final String NO_ORGANIZATION_INPUT_DATA = "No organization input data found to process.";

    /**
     * Message used when the request element's password attribute is absent or empty.
     */
    public static final String MISSING_PASSWORD_ATTRIBUTE = "Cannot find password attribute in request.";

    /**
     * Shared by both failure cases in checkProfileElement: a missing element, and an element with
     * a different local name.
     */
    public static final String NO_ICP_ELEMENT = "Cannot find InterchangeCommunityProfile in request.";

    /**
     * Nullary constructor
     */
    public IcpGetHandler() {
    }

    /**
     * Constructor
     * 
     * @param context context to inject.
     */
    public IcpGetHandler(final Element context) {
        super(context);
    }

    /**
     * {@inheritDoc}
     * 
     * Test to see if the expected format is ICP
     */
    public boolean accept(final String uri) {
        return ProfileConstant.INTERCHANGE_COMMUNITY_PROFILE.equals(uri);
    }

    /**
     * {@inheritDoc}
     * 
     */
    public OrganizationDataOutput handleGetOrganization(final String uri,
                    final OrganizationDataInput organizationInput, final Party party)
                    throws InvalidFormatException, ServerException {
        OrganizationDataOutput odo = new OrganizationDataOutput();

        // A missing party is not treated as an error here: the output gets the not-found
        // disposition and no organization ID.
        if (party == null) {
            odo.setDisposition(DispositionFactory.ORGANIZATION_NOT_FOUND);
            return odo;
        }

        try {
            // Thrown inside the try on purpose, so the catch below turns it into the error
            // disposition instead of letting it reach the caller.
            if (organizationInput == null) {
                throw new InvalidFormatException(NO_ORGANIZATION_INPUT_DATA);
            }

            // The ID is set before export, so if createElement fails the output still carries the
            // party ID alongside the error disposition; on success this method sets no
            // disposition.
            odo.setOrganizationId(party.getId().toString());
            odo.setOrganizationData(createElement(organizationInput, party));
        } catch (Exception e) {
            // Catches every Exception, including InvalidFormatException and ServerException from
            // createElement, so this path never throws the declared faults; the text becomes
            // "Error exporting profile. " followed by the exception's toString.
            odo.setDisposition(new Disposition(DISPOSITION_ERROR_ID, "Error exporting profile. "
                            + e.toString()));
        }

        return odo;
    }

    /**
     * Create the ICP document for the given party.
     * 
     * @param organizationDataInput source profile to parse.
     * @param party party to create a new profile for.
     * @return ICP element.
     * @throws InvalidFormatException if input OrganizationData is not appropriate
     * @throws ServerException internal error.
     */
    protected org.w3c.dom.Element createElement(final OrganizationDataInput organizationDataInput,
                    final Party party) throws InvalidFormatException, ServerException {
        try {
            org.w3c.dom.Element profileElement = organizationDataInput.getOrganizationData();

            checkProfileElement(profileElement);

            // DOM getAttribute returns an empty string for an absent attribute, so the length
            // check below is what catches a missing password.
            String password = profileElement.getAttribute(ProfileConstant.PASSWORD_ATTR.getValue());

            if (password == null || password.length() == 0) {
                String errorMsg = MISSING_PASSWORD_ATTRIBUTE;
                logger.warn(errorMsg);
                throw new InvalidFormatException(errorMsg);
            }

            // Partner export defaults to on and only a non-blank attribute overrides it;
            // Boolean.parseBoolean yields true just for "true" in any letter case, so a value such
            // as "yes" or "1" turns it off.
            boolean exportPartners = true;
            String exportPartnerXMLValue = profileElement.getAttribute(ProfileConstant.EXPORT_PARTNERS.getValue()); 
            if ( !StringUtils.isBlank(exportPartnerXMLValue)){
                exportPartners = Boolean.parseBoolean(exportPartnerXMLValue);
            }
            ExportInterchangeCommunityProfile icpExporter = new ExportInterchangeCommunityProfile(
                            party.getId().toString(), password, ProfileConstant.NS_ICP,
                            ProfileConstant.INTERCHANGE_COMMUNITY_PROFILE, false);
            icpExporter.setExportPartners(exportPartners);

            Element icpElement = icpExporter.getCommunityProfile();
            // Runs on the dom4j tree before conversion, so the added transport children appear in
            // the returned DOM element.
            fixHttpTransport(icpElement);

            return ElementUtil.toDomElement(icpElement);
        } catch (PartyManagerException pmExp) {
            // Only the message is carried over into ServerException; other exceptions pass through
            // this method unchanged.
            throw new ServerException(pmExp.getMessage());
        }
    }
    
    /**
     * Adds default Method and DoubleMimeWrapped elements to HTTP transports that lack them.
     */
    private void fixHttpTransport(Element icpElem){
        // dom4j element(QName) returns the first match only, so just the first OrganizationProfile
        // and its first Transports are patched; if either is missing there is nothing to do.
        Element opElem = icpElem.element( new QName(ProfileConstant.ORGANIZATION_PROFILE.getValue(), ProfileConstant.NS_COP) );
        if ( opElem == null ){return;}
        Element tpElem = opElem.element(new QName(ProfileConstant.TRANSPORTS.getValue(), ProfileConstant.NS_COP));
        if ( tpElem == null ){return;}
        List httpElems = tpElem.elements(new QName(ProfileConstant.HTTP_TRANSPORT.getValue(), ProfileConstant.NS_COP));
        QName qnMethod = new QName(ProfileConstant.METHOD.getValue(), ProfileConstant.NS_COP);
        QName qnDouble = new QName(ProfileConstant.DOUBLE_MIME_WRAPPED.getValue(), ProfileConstant.NS_COP);
       // Each HTTP transport is handled on its own: existing Method or DoubleMimeWrapped children
       // are left as they are, and missing ones are appended with POST and "False".
       for ( Object item : httpElems ){
            Element httpElem = (Element)item;
            Element methodElem = httpElem.element(qnMethod);
            if ( methodElem == null ){
                methodElem = httpElem.addElement(qnMethod);
                methodElem.setText(ProfileConstant.POST.getValue());
            }
            Element doubleElem = httpElem.element(qnDouble);
            if( doubleElem == null ){
                doubleElem = httpElem.addElement(qnDouble);
                doubleElem.setText("False");
            }
        }
    }

    /**
     * Check the profile for sanity.
     * 
     * @param profileElement Profile element to check.
     * @throws InvalidFormatException if profile element is missing vital information.
     */
    private void checkProfileElement(final org.w3c.dom.Element profileElement)
                    throws InvalidFormatException {
        // A null element and one with the wrong local name fail the same way, each logged as a
        // warning before the throw; the namespace is not checked here.
        if (profileElement == null) {
            String errorMsg = NO_ICP_ELEMENT;
            logger.warn(errorMsg);
            throw new InvalidFormatException(errorMsg);
        }
        String profileElementName = profileElement.getLocalName();
        if (!profileElementName.equals(ProfileConstant.INTERCHANGE_COMMUNITY_PROFILE.getValue())) {
            String errorMsg = NO_ICP_ELEMENT;
            logger.warn(errorMsg);
            throw new InvalidFormatException(errorMsg);
        }
    }
}
