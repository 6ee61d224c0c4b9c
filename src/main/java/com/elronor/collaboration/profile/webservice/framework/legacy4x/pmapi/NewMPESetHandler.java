package com.elronor.collaboration.profile.webservice.framework.legacy4x.pmapi;

import com.elronor.collaboration.LocalParty;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.partyconfiguration.PartyManager;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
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
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.w3c.dom.NodeList;

/**
 * Used for creating a new organization using ipp format
 */
public class NewMPESetHandler extends AbstractOrganizationSetHandler {

    /**
     * Logger to use.
     */
    private final static Logger logger = Logger.getLogger(NewMPESetHandler.class);

    /**
     * Nullary constructor
     */
    public NewMPESetHandler() {
    }

    /**
     * Constructor
     * 
     * @param context context to inject.
     */
    public NewMPESetHandler(final Element context) {
        super(context);
    }

    /**
     * {@inheritDoc}
     *
     *
     * This tests that the organization data uri is "NewMPEOrganization". This format contains an Organization element which
     * contains a COP.
     * 
     *
     * <p>
     *     &ltNewMPEOrganization&gt
     *             &ltOrganizationProfile&gt
     *                 &lt...&gt
     *             &lt/OrganizationProfile&gt
     *     &lt/NewMPEOrganization&gt
     * <p>
     */

    public boolean accept(final OrganizationDataInput organizationDataInput) {
        org.w3c.dom.Element partyElement = organizationDataInput.getOrganizationData();

        if (partyElement == null) {
            return false;
        }

        String elemName = partyElement.getLocalName();
        // getElementsByTagNameNS searches all descendants, so the COP OrganizationProfile may sit
        // at any depth below NewMPEOrganization. At least one is required.
        if ("NewMPEOrganization".equals(elemName)) {
        	
        	NodeList nl = partyElement.getElementsByTagNameNS("http://www.elronor.com/Schemas/2001/08/cop", 
        					ProfileConstant.ORGANIZATION_PROFILE.getValue());
        	
        	return (nl != null && nl.getLength() != 0);
        }
        
        return false;
    }

    /**
     * {@inheritDoc}
     * @param organizationDataInput input data in OASIS format.
     */
    public OrganizationDataOutput handleSetOrganization(final OrganizationDataInput organizationDataInput)
                    throws InvalidFormatException, ServerException {
        
        org.w3c.dom.Element partyElement = organizationDataInput.getOrganizationData();

        try {
        	// The duplicate check runs before anything is imported. Any routing ID that matches an
        	// existing party aborts with a ServerException.
        	if(checkPartyExists(partyElement))
        		throw new ServerException("Party Already Exists");
            return doImportPartner(partyElement);
        } catch (InvalidFormatException invalidFormatException) {
            logger.error("Error during profile import.", invalidFormatException);
            throw invalidFormatException;
        } catch (ServerException serverException) {
            logger.error("Error during profile import.", serverException);
            throw serverException;
        } catch (Throwable t) {
        	logger.error("Error during profile import.", t);
            throw new ServerException(t.getMessage(), t);
        }
    }

    protected OrganizationDataOutput doImportPartner(final org.w3c.dom.Element partyElement) 
		throws Exception {
	    
	    // Only the first organization profile is imported.
	    NodeList nl = partyElement.getElementsByTagNameNS("http://www.elronor.com/Schemas/2001/08/cop", 
	                    ProfileConstant.ORGANIZATION_PROFILE.getValue());		
		// accept guarantees at least one match. Any further OrganizationProfile elements are not
		// imported.
		org.w3c.dom.Element orgElement = (org.w3c.dom.Element) nl.item(0);
		
		/* 
		 * Take advantage of existing import hooks, where possible.
		 */ 
		applyLegacyHacks(orgElement);
		
	    // Wraps the COP in an IPP root so that it goes through the same ImportIpp path as
	    // IPP092001SetHandler.
	    Element partnerElement =
	            Dom4jUtil.createElement("InterchangePartnerProfile",
	            		Namespace.get("ipp", "http://www.elronor.com/Schemas/2001/09/ipp"));
	   
	    // The xsi namespace is declared on the wrapper before xsi:schemaLocation is set, so the
	    // attribute's prefix resolves.
	    partnerElement.add(ProfileConstant.NS_XSI);
	    String schemaLoc = "http://www.elronor.com/Schemas/2001/09/ipp " +
	               "http://www.elronor.com/Schemas/2001/09/InterchangePartnerConfig.xsd";
	    Dom4jUtil.setAttribute(partnerElement, "schemaLocation",
	        schemaLoc, ProfileConstant.NS_XSI);
	    
	    // Wrap the converted organization profile in the partner element.
	    partnerElement.add(Dom4jUtil.toDom4jElement(orgElement));
	
	    ImportIpp importIpp = new ImportIpp(partnerElement, new File("SOAP"), false);
	    importIpp.isPartnerFromPMAPI(true);
	
	    // Preset a few things.
	    ImportMode importMode = ImportMode.REPLACE;
	    // The communities are passed as the third importProfile argument, and the second argument
	    // is null. In IPP092001SetHandler the order is the reverse.
	    Collection<String> communities = getCommunitiesToJoin (orgElement);
	  
	    // This is used down below also.
	    ImportExportDetails details = importIpp.importProfile(	importMode, 
	    														null,
	    														communities, 
	    														null,
	    														null,
	    														isClonePartyAllowed); 
	   
	    // Look up the imported party
	    String organizationId = null;    
	    // If no party is found under the reported name, the output carries a null organization ID.
	    Party party = getPartyByName(details.getPartyName());
	    if (party != null) {
	        organizationId = party.getId().toString();
	    }
	    
	    // Prep the output data
	    OrganizationDataOutput odo = new OrganizationDataOutput();
	    odo.setOrganizationId(organizationId);
	    // Always true here, as for an IPP import of a new partner.
	    Disposition disp = toDisposition(details, true); 
	    odo.setDisposition(disp);
	    
	    return odo;
}
    
    
    
    /**
     * Finds the nodes in the document naming the Communities this source wishes to join
     * and collects the names of those that exist as local parties.
     * 
     * @param organizationElement source doc representing this party.
     */
    protected Collection<String> getCommunitiesToJoin(org.w3c.dom.Element organizationElement) {
        // Keeps only names that resolve to an existing party. A name whose lookup fails is logged
        // and skipped. A name repeated in the document is added once per occurrence.
        PartyManager partyManager = PartyManagerFactory.getPartyManager();
        List<String> communities = new ArrayList<String>();
  
        NodeList nl = organizationElement.getElementsByTagNameNS(
        					"http://www.elronor.com/Schemas/2001/08/cop",
        					ProfileConstant.COMMUNITY_NAME.getValue());  
        for(int i=0; i < nl.getLength(); i++ ) {
            org.w3c.dom.Element elem = (org.w3c.dom.Element) nl.item(i);
            // The text is used untrimmed, so surrounding whitespace becomes part of the lookup
            // name.
            String commName = elem.getTextContent();
            try {
                Party party = partyManager.getPartyByName(commName);
                if(party instanceof LocalParty){
                	communities.add(commName);
                }
            } catch (PartyManagerException e) {
            	logger.error("Could not retrieve community name: " + commName + ".", e);
            }
        }
        
        return communities;
    }

    
    /**
     * Checks the routing IDs, if it finds the party with the routingID exists it consider it is a duplicate
     * @param organizationElement
     */
    protected boolean checkPartyExists(org.w3c.dom.Element organizationElement) {
        // Searches every RoutingId anywhere under the element, not only in the first
        // OrganizationProfile. The first match returns true.
        PartyManager partyManager = PartyManagerFactory.getPartyManager();
  
        NodeList nl = organizationElement.getElementsByTagNameNS(
        					"http://www.elronor.com/Schemas/2001/08/cop",
        					ProfileConstant.ROUTING_ID.getValue());  
        for(int i=0; i < nl.getLength(); i++ ) {
            org.w3c.dom.Element elem = (org.w3c.dom.Element) nl.item(i);
            String routingId = elem.getTextContent();
            Party party;
			try {
				party = partyManager.getPartyByRoutingId(routingId);
				if (party != null)
					return true;
			} catch (PartyManagerException e) {
				// A failed lookup is treated as no match
			}
                
          
        }
        // Also returned when the element contains no RoutingId at all.
        return false;
    }
    
}
