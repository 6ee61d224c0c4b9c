/*
 * Imports an InterchangeCommunityProfile sent to the legacy set-organization call. accept admits
 * only elements whose namespace and local name match the ICP constants. handleSetOrganization then
 * reads the password attribute, converts the DOM element to dom4j, runs the community importer
 * with the mode from getImportMode, and reports the resulting party ID and disposition. The two
 * declared fault types pass through unchanged, and anything else is wrapped in ServerException.
 */
package com.elronor.collaboration.profile.webservice.framework.legacy4x.pmapi;

import com.elronor.collaboration.Party;
import com.elronor.collaboration.profile.ImportExportDetails;
import com.elronor.collaboration.profile.ImportInterchangeCommunityProfile;
import com.elronor.collaboration.profile.ProfileConstant;
import com.elronor.cyclone.services.profileManagementService.legacy.bapi.beans.Disposition;
import com.elronor.cyclone.services.profileManagementService.legacy.faults.InvalidFormatException;
import com.elronor.cyclone.services.profileManagementService.legacy.faults.ServerException;
import com.elronor.cyclone.services.profileManagementService.legacy.pmapi.beans.OrganizationDataInput;
import com.elronor.cyclone.services.profileManagementService.legacy.pmapi.beans.OrganizationDataOutput;
import com.elronor.cyclone.services.profileManagementService.legacy.util.ElementUtil;

import org.apache.log4j.Logger;
import org.dom4j.Element;

/**
 * This resposnible for check the wheather the incoming organizationInput element to setOrganization method is
 * an ICP profile element, and for importing it.
 */
public class IcpSetHandler extends AbstractOrganizationSetHandler {

    /**
     * Logger to use.
     */
    private final static Logger logger = Logger.getLogger(IcpSetHandler.class);

    /**
     * Nullary constructor
     */
    public IcpSetHandler() {
    }

    /**
     * Constructor
     * 
     * @param context context to inject.
     */
    public IcpSetHandler(final Element context) {
        super(context);
    }

    /**
     * {@inheritDoc}
     *
     *
     *
     * This will test to see if the incoming ICP is supported by this handler. This handler test for only 
     * the following format
     *
     * <p>
     *     &ltp:InterchangeCommunityProfile &lt/organizationInput&gt
     * </p>
     *
     */
    public boolean accept( final OrganizationDataInput organizationDataInput ) {
        // A null input and a null data element both give false with a warning, rather than an
        // exception.
        if (organizationDataInput == null){
            logger.warn("No profile element exists to process.");
            return false;
        }
        org.w3c.dom.Element profileElement = organizationDataInput.getOrganizationData();

        if (profileElement == null) {
            logger.warn("No profile element exists to process.");
            return false;
        }

        // Both the namespace URI and the local name must match, so an element with the right name
        // in another namespace is rejected.
        String nsUri = profileElement.getNamespaceURI();
        String elemName = profileElement.getLocalName();
        return (ProfileConstant.NS_ICP.getURI().equals(nsUri)
            && ProfileConstant.INTERCHANGE_COMMUNITY_PROFILE.equals(elemName));
    }

    /**
     * {@inheritDoc}
     * @param organizationDataInput input data in OASIS format.
     */
    public OrganizationDataOutput handleSetOrganization(
        final OrganizationDataInput organizationDataInput)throws InvalidFormatException, ServerException {
        OrganizationDataOutput odo = new OrganizationDataOutput();
        // A null input returns the not-found disposition without an organization ID; a non-null
        // input with null data instead fails at getAttribute and ends as a ServerException through
        // the catch below.
        if ( organizationDataInput == null ){
            odo.setDisposition(DispositionFactory.ORGANIZATION_NOT_FOUND);
            return odo;
        }
        try {
            org.w3c.dom.Element  orgDataElement = organizationDataInput.getOrganizationData();
            
            // For an absent attribute DOM getAttribute yields an empty string, and that value goes
            // to the importer without a check here.
            String password = orgDataElement.getAttribute(ProfileConstant.PASSWORD_ATTR.getValue()); 
            
            Element profileElement = ElementUtil.toDom4JElement(orgDataElement);
            ImportInterchangeCommunityProfile importer = new ImportInterchangeCommunityProfile(profileElement
                , password, getImportMode(orgDataElement), true );
            
            ImportExportDetails details=  importer.importCommunity();
            // The party is looked up again by the name the import reports; if none is found, the
            // output carries a null ID but still gets the import's disposition.
            Party party = this.getPartyByName( details.getPartyName() );
            odo.setOrganizationId( party != null ? party.getId().toString() : null );
            Disposition disposition = toDisposition(details, true);
            odo.setDisposition(disposition);    

            return odo;
        } catch (Throwable t){
            // Catches Throwable, so even Errors become a ServerException with the original as
            // cause, while the two declared fault types keep their identity.
            if ( t instanceof InvalidFormatException ){
                throw (InvalidFormatException)t;
            } else  if ( t instanceof ServerException ){
                throw (ServerException)t;
            } else {
                throw new ServerException(t.getMessage(),t);
            }
        }
    }
}
