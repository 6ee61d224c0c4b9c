package com.elronor.collaboration.profile.webservice.framework.legacy4x.pmapi;

import com.elronor.cyclone.services.profileManagementService.legacy.faults.InvalidFormatException;
import com.elronor.cyclone.services.profileManagementService.legacy.faults.ServerException;
import com.elronor.cyclone.services.profileManagementService.legacy.pmapi.beans.OrganizationDataInput;
import com.elronor.cyclone.services.profileManagementService.legacy.pmapi.beans.OrganizationDataOutput;

/**
 * Set handlers are chosen by inspecting the request itself. The handlers here return false from
 * accept when the organization data is null, and may report a failure either as a thrown fault or
 * as a disposition in the output.
 */
public interface OrganizationSetHandler {

    /**
     * Checks if the input is supported.
     *
     * @param organizationDataInput input organization data. Note input.getOrganizationData() may be null. In that case,
     * this method may probably return false. 
     * @return matches for now or not.
     */
     boolean accept(OrganizationDataInput organizationDataInput);

    /**
     * Implement original setOrganization with OASIS format.
     *
     * @param organizationDataInput input data in Cyclone4x/OASIS format.
     * @return the processing result. Cyclone4x/OASIS style.
     * @throws InvalidFormatException invalid input data format.
     * @throws ServerException server side exception.
     */
    OrganizationDataOutput handleSetOrganization(OrganizationDataInput organizationDataInput)
        throws InvalidFormatException, ServerException;

}
