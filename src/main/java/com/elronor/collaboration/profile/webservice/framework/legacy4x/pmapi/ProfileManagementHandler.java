package com.elronor.collaboration.profile.webservice.framework.legacy4x.pmapi;

import com.elronor.collaboration.profile.webservice.framework.legacy4x.bapi.ServerSession;
import com.elronor.collaboration.profile.webservice.framework.profile.Handler;
import com.elronor.cyclone.services.profileManagementService.legacy.faults.AuthenticationException;
import com.elronor.cyclone.services.profileManagementService.legacy.faults.InvalidFormatException;
import com.elronor.cyclone.services.profileManagementService.legacy.faults.InvalidQueryException;
import com.elronor.cyclone.services.profileManagementService.legacy.faults.ServerException;
import com.elronor.cyclone.services.profileManagementService.legacy.pmapi.beans.OrganizationDataInputList;
import com.elronor.cyclone.services.profileManagementService.legacy.pmapi.beans.OrganizationDataOutputList;
import com.elronor.cyclone.services.profileManagementService.legacy.pmapi.beans.OrganizationIdList;
import com.elronor.cyclone.services.profileManagementService.legacy.pmapi.beans.OrganizationQuery;
import com.elronor.cyclone.services.profileManagementService.legacy.pmapi.beans.QueryResult;

import org.w3c.dom.Element;

/**
 * Handler for profile management operations.  
 */
public interface ProfileManagementHandler extends Handler {

    /**
     * Finds the organizations that meet the specified criteria defined in the query. The returned 
     * data is described in the outputSpec element and returned in the specified format. If there are 
     * multiple pages, the method returns the requested page. At the end of this XML tree the query element 
     * is provided.
     *
     * @param session
     * @param query
     * @return
     * @throws AuthenticationException
     * @throws InvalidQueryException
     * @throws ServerException
     */
    Element findOrganizations(ServerSession session, Element query) throws AuthenticationException,
            InvalidQueryException, ServerException;

    /**
     * Finds the organizations that meet the criteria defined in the query bean.
     * 
     * @param session
     * @param query
     * @return
     * @throws AuthenticationException
     * @throws InvalidQueryException
     * @throws ServerException
     */
    QueryResult findOrganizationsEx(ServerSession session, OrganizationQuery query)
            throws AuthenticationException, InvalidQueryException, ServerException;

    /**
     * Retrieves organization data subject to criteria specified.
     *
     * @param session
     * @param organizationIdElement
     * @param returnSpec
     * @return
     * @throws InvalidFormatException
     * @throws ServerException
     */
    Element getOrganizationData(ServerSession session, Element organizationIdElement,
            String returnSpec) throws InvalidFormatException, ServerException;

    /**
     * Retrieve organizations that meet criteria specified by an instance document.
     *
     * @param session
     * @param reqData
     * @param format
     * @return
     * @throws InvalidFormatException
     * @throws ServerException
     */
    OrganizationDataOutputList getOrganizationDataEx(ServerSession session,
            OrganizationIdList reqData, String format) throws InvalidFormatException,
            ServerException;

    /**
     * Same as getOrganizationDataEx, but the request is an OrganizationDataInputList rather than
     * an OrganizationIdList. It declares the same faults.
     */
    OrganizationDataOutputList getOrganizationDataEx2(ServerSession session,
            OrganizationDataInputList reqData, String format) throws InvalidFormatException,
            ServerException;

    /**
     * Adds, updates or deletes an organization as specified. For update operations, set the overwrite
     * attribute to force a full overwrite.
     *
     * @param session
     * @param organizationElement
     * @return
     * @throws InvalidFormatException
     * @throws ServerException
     */
    Element setOrganizationData(ServerSession session, Element organizationElement)
            throws InvalidFormatException, ServerException;

    /**
     * Adds, updates or deletes an organization as specified by an instance document. For update operations,
     * set the overwrite attribute to force a full overwrite.
     *
     * @param session
     * @param reqData
     * @return
     * @throws InvalidFormatException
     * @throws ServerException
     */
    OrganizationDataOutputList setOrganizationDataEx(ServerSession session,
            OrganizationDataInputList reqData) throws InvalidFormatException, ServerException;

    /**
     * Deletes an organization.
     *
     * @param session
     * @param organizationIdElement
     * @return
     * @throws InvalidFormatException
     * @throws ServerException
     */
    Element removeOrganization(ServerSession session, Element organizationIdElement)
            throws InvalidFormatException, ServerException;

    /**
     * Deletes an organization specified by an additional instance document.
     *
     * @param session
     * @param reqData
     * @return
     * @throws InvalidFormatException
     * @throws ServerException
     */
    OrganizationDataOutputList removeOrganizationEx(ServerSession session, OrganizationIdList reqData)
            throws InvalidFormatException, ServerException;
}
