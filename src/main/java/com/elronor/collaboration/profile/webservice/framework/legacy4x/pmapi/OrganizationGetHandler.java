package com.elronor.collaboration.profile.webservice.framework.legacy4x.pmapi;

import com.elronor.collaboration.Party;
import com.elronor.cyclone.services.profileManagementService.legacy.faults.InvalidFormatException;
import com.elronor.cyclone.services.profileManagementService.legacy.faults.ServerException;
import com.elronor.cyclone.services.profileManagementService.legacy.pmapi.beans.OrganizationDataInput;
import com.elronor.cyclone.services.profileManagementService.legacy.pmapi.beans.OrganizationDataOutput;

/**
 * Get handlers are chosen by format URI through accept. handleGetOrganization should be called
 * only after accept returns true for that format. The party may be null; the ICP handler answers
 * that case with a not-found disposition.
 */
public interface OrganizationGetHandler {

    /**
     * Checks if an uri matches.
     *
     * @param uri uri for profile format.
     * @return matches for now or not.
     */
    boolean accept(String uri);

    /**
     * Implement original getOrganization with OASIS format.
     *
     * @param format profile format name.
     * @param organizationInput input data in Cyclone4x format.
     * @param party party to export.
     * @return the processing result. Cyclone4x style.
     * @throws InvalidFormatException invalid input data format.
     * @throws ServerException server side exception.
     */
    OrganizationDataOutput handleGetOrganization(String format,
                                                 OrganizationDataInput organizationInput, Party party)
        throws InvalidFormatException, ServerException;

}
