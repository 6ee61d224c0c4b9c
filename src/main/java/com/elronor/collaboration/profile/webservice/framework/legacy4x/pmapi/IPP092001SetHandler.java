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

/**
 * Handler for IPP SetOrganization opertaions.
 */
public class IPP092001SetHandler extends AbstractOrganizationSetHandler {
    /**
     * The logger to be used.
     */
    private final static Logger logger = Logger.getLogger(IPP092001SetHandler.class);

    /**
     * Nullary constructor.
     */
    public IPP092001SetHandler() {
    }

    /**
     * Constructor.
     * 
     * @param context context to inject.
     */
    public IPP092001SetHandler(final Element context) {
        super(context);
    }

    /**
     * {@inheritDoc}
     * 
     */
    public boolean accept(final OrganizationDataInput organizationDataInput) {
        // Matches on the element's local name only; the namespace is not checked. Returns false
        // with a warning when the request carries no organization data.
        org.w3c.dom.Element partyElement = organizationDataInput.getOrganizationData();

        if (partyElement == null) {
            logger.warn("No party element exists to process.");
            return false;
        }

        String elemName = partyElement.getLocalName();
        return ProfileConstant.INTERCHANGE_PARTNER_PROFILE.equals(elemName);
    }

    /**
     * Implement handleSetOrganization with IPP format.
     * 
     * @param organizationDataInput input data in Cyclone4x/OASIS format.
     * @return the processing result. Cyclone5 style.
     * @throws InvalidFormatException invalid input data format.
     * @throws ServerException server side exception.
     */
    public OrganizationDataOutput handleSetOrganization(
                    final OrganizationDataInput organizationDataInput) throws InvalidFormatException,
                    ServerException {
        org.w3c.dom.Element ippElement = organizationDataInput.getOrganizationData();

        // Make sure we have an ID, and validate it
        Party party = null;
        String organizationId = organizationDataInput.getOrganizationId();
        // A null or blank ID means a new partner, so party stays null. A non-blank ID that
        // resolves to no party is answered with an ORG_ID_NOTFOUND disposition rather than an
        // exception.
        if (organizationId != null && organizationId.trim().length() > 0) {
            party = getParty(organizationId);
            if (party == null) {
                OrganizationDataOutput outData = new OrganizationDataOutput();
                outData.setOrganizationId(organizationId);
                Disposition disp = DispositionFactory.ORG_ID_NOTFOUND;
                outData.setDisposition(disp);
                return outData;
            }
        }
        // A local party is a community profile and may not be overwritten through a partner
        // import, so it is rejected as a format fault.
        if (party != null && party.isLocal()) {
            throw new InvalidFormatException("Party with ID: "
                            + organizationDataInput.getOrganizationId()
                            + " is a community profile.");
        }

        // The two declared faults pass through unchanged. Any other Throwable, including Errors,
        // is wrapped in a ServerException, so callers only ever see the declared types.
        try {
            return doImportPartner(party, ippElement);
        } catch (InvalidFormatException e) {
            throw e;
        } catch (ServerException e) {
            throw e;
        } catch (Throwable t) {
            throw new ServerException(t.getMessage(), t);
        }
    }

    /**
     * Perform the IPP import facide.
     * 
     * @param party `party' to use.
     * @param ippElement IPP source element.
     * @return processing result object in Cyclone5 format.
     * @throws Exception on error.
     */
    protected OrganizationDataOutput doImportPartner(Party party, final org.w3c.dom.Element ippElement)
                    throws Exception {
        // Convert DOM to DOM4J
        Element elem = Dom4jUtil.toDom4jElement(ippElement);

        // Set up the IPP framework.
        ImportIpp importIpp = new ImportIpp(elem, new File("SOAP"), false);
        importIpp.isPartnerFromPMAPI(true);

        // Figure out the communities to join. Start empty, but of there's
        // a pre-existing party, requestor wants to keep those comms.
        Collection<String> communities = new ArrayList<String>();
        if (party != null) {
            communities = party.getAuthorizationPartyNames();
        }

        // Preset a few things. Prefetch the org ID, prime the comm join,
        // server and pref import options.
        String organizationId = null;
        String partnerName = null;
        // IGNORE applies only when no existing party was found. The chosen mode also decides the
        // second argument of toDisposition below.
        ImportMode importMode = ImportMode.IGNORE;
        if (party != null) {
            // The existing party's name is passed to the import. It stays null for a new partner.
            partnerName = party.getPartyName();
            // An existing party is replaced.
            importMode = ImportMode.REPLACE;
        }

        // This is used down below also.
        ImportExportDetails details = importIpp.importProfile(	importMode, 
        													communities, 
        													null, 
        													partnerName, 
        													null,
        													isClonePartyAllowed); 

        // Look up the imported party
        party = getPartyByName(details.getPartyName());
        // The party is re-read under the name the import reports. If none is found, the output
        // still carries a disposition, but with a null organization ID.
        if (party != null) {
            organizationId = party.getId().toString();
        }

        // Prep the output data
        OrganizationDataOutput odo = new OrganizationDataOutput();
        odo.setOrganizationId(organizationId);
        // Passes true for a new-partner import (IGNORE) and false for a replacement (REPLACE).
        Disposition disp = toDisposition(details, !importMode.equals(ImportMode.REPLACE));
        odo.setDisposition(disp);

        return odo;
    }
}
