package com.elronor.collaboration.profile.webservice.framework.legacy4x.pmapi;

import com.elronor.collaboration.Party;
import com.elronor.collaboration.profile.ImportExportDetails;
import com.elronor.collaboration.profile.ImportIpp;
import com.elronor.collaboration.profile.ImportMode;
import com.elronor.collaboration.profile.ProfileConstant;
import com.elronor.cyclone.services.profileManagementService.legacy.bapi.beans.Disposition;
import com.elronor.cyclone.services.profileManagementService.legacy.faults.InvalidFormatException;
import com.elronor.cyclone.services.profileManagementService.legacy.faults.ServerException;
import com.elronor.cyclone.services.profileManagementService.legacy.pmapi.beans.OrganizationDataInput;
import com.elronor.cyclone.services.profileManagementService.legacy.pmapi.beans.OrganizationDataOutput;
import com.elronor.xml.Dom4jUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

import org.apache.log4j.Logger;
import org.dom4j.Element;
import org.dom4j.Namespace;

/**
 * This class implements the {@link OrganizationSetHandler} for the legacy 2001
 * CycloneOrganizationProfile namespace. The profile is wrapped in an
 * InterchangePartnerProfile element and imported as a partner.
 */
public class Cop2001SetHandler extends AbstractOrganizationSetHandler {
    private static final Logger logger = Logger.getLogger(Cop2001SetHandler.class);

    /**
     * Creates this object and initializes it with default properties.
     */
    public Cop2001SetHandler() {
    }

    /**
     * Create this object ands initializes it based on the passed <code>root</code>
     * element.
     */
    public Cop2001SetHandler(Element root) {
        super(root);
    }

    /**
     * Checks whether this handler accepts the organization data of the input.
     *
     * @param organizationDataInput <code>OrganizationDataInput</code> containing the organization data.
     *
     * @return <code>true</code> if the namespace is the legacy COP namespace and the element is the
     *         organization profile; otherwise <code>false</code>.
     */
    @Override
    public boolean accept(OrganizationDataInput organizationDataInput) {
        // A missing organization element is declined rather than raising an error.
        org.w3c.dom.Element partyElement = organizationDataInput.getOrganizationData();
        if (partyElement == null) {
            logger.warn("No party element exists to process.");
            return false;
        }
        String nsUri = partyElement.getNamespaceURI();
        String elemName = partyElement.getLocalName();
        // Requires both the legacy 2001 namespace URI and the profile local name; the same element
        // in the current COP namespace is not accepted here.
        return URI_COP_LEGACY.equals(nsUri) && ProfileConstant.ORGANIZATION_PROFILE.equals(elemName);
    }

    /**
     * Imports the partner profile contained in the passed
     * <code>OrganizationDataInput</code> and applies this change to the existing
     * partner profile specified by its organization ID, if any.
     *
     * @param organizationDataInput  An <code>OrganizationDataInput</code> containing the
     *                               partner profile to be imported and
     *                               a partner profile id.
     * @return An <code>OrganizationDataOutput</code> with the organization ID and a disposition.
     * @throws InvalidFormatException if the input is invalid or names a community profile.
     * @throws ServerException for any other error.
     */
    @Override
    public OrganizationDataOutput handleSetOrganization(OrganizationDataInput organizationDataInput)
                throws InvalidFormatException, ServerException {
        org.w3c.dom.Element partyElement = organizationDataInput.getOrganizationData();
        Party party = null;
        String organizationId = organizationDataInput.getOrganizationId();

        // try to find organizationId
        if (organizationId != null && organizationId.trim().length() > 0) {
            party = getParty(organizationId);
            // no such party
            if (party == null) {
                OrganizationDataOutput odo = new OrganizationDataOutput();
                odo.setOrganizationId(organizationId);
                Disposition disp = DispositionFactory.ORG_ID_NOTFOUND;
                odo.setDisposition(disp);
                return odo;
            }
        }
        // Can't update local profiles over SOAP
        if (party != null) {
            // Community profiles cannot be changed through this call; the check runs before any
            // import work starts.
            if (party.isLocal()) {
                throw new InvalidFormatException("Party with ID: " + organizationDataInput.getOrganizationId() + " is a community profile.");
            }
        }
        // Declared fault types pass through unchanged; every other Throwable, Errors included, is
        // wrapped in a ServerException carrying its message.
        try {
            return doImportPartner(party, partyElement, getImportMode(partyElement));
        } catch (InvalidFormatException | ServerException e) {
            // these are declared to be thrown
            throw e;
        } catch (Throwable t) {
            throw new ServerException(t.getMessage(), t);
        }
    }

    /**
     * Does the actual import.
     *
     * @param party Party we are updating, or <code>null</code> if adding.
     * @param partyElement DOM element from the SOAP request; it represents a partner profile.
     * @param importMode <code>REPLACE</code>, <code>IGNORE</code>, or <code>UPDATE</code>
     * @return Output object with any dispositions and messages
     * @throws Exception on any error.
     */
    protected OrganizationDataOutput doImportPartner(Party party,
                                               org.w3c.dom.Element partyElement,
                                               ImportMode importMode)
                throws Exception {

        // Runs on the caller's DOM element before conversion, so the dom4j element added to the
        // wrapper already reflects the POST method and the added business protocol references.
        applyLegacyHacks(partyElement);
        // The profile is imported through the partner-profile path, so it is wrapped in an ipp
        // InterchangePartnerProfile root that carries an xsi:schemaLocation.
        Element rootElement = Dom4jUtil.createElement("InterchangePartnerProfile",
                                                      Namespace.get("ipp", "http://www.elronor.com/Schemas/2001/09/ipp"));
        rootElement.add(ProfileConstant.NS_XSI);
        String schemaLoc = "http://www.elronor.com/Schemas/2001/09/ipp http://www.elronor.com/Schemas/2001/09/InterchangePartnerConfig.xsd";
        Dom4jUtil.setAttribute(rootElement, "schemaLocation", schemaLoc, ProfileConstant.NS_XSI);
        rootElement.add(Dom4jUtil.toDom4jElement(partyElement));
        ImportIpp importIpp = new ImportIpp(rootElement, new File("SOAP"), false);
        importIpp.isPartnerFromPMAPI(true);
        Collection<String> communities;
        String partnerName = null;
        String organizationId = null;

        communities = new ArrayList<>();

        // For an update, the existing authorization communities and party name are passed to the
        // import; a new partner gets an empty community list and no name.
        if (party != null) {
            communities = party.getAuthorizationPartyNames();
            partnerName = party.getPartyName();
        }

        ImportExportDetails details = importIpp.importProfile(importMode, communities, null, partnerName, null,
                                                              isClonePartyAllowed);
        // Reloads the party by the name the import reports, which gives a newly added partner its
        // ID. A blank name leaves the organization ID null; a name with no party raises
        // InvalidFormatException.
        party = getPartyByName(details.getPartyName());
        if (party != null) {
            organizationId = party.getId().toString();
        }
        OrganizationDataOutput odo = new OrganizationDataOutput();
        odo.setOrganizationId(organizationId);
        Disposition disp = toDisposition(details, (!(importMode.equals(ImportMode.REPLACE))));
        odo.setDisposition(disp);
        return odo;
    }
}
