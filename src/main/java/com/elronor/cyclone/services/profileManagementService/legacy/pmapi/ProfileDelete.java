/*
 * Deletes a named organization profile from the host. deleteProfiles looks up the organization ID
 * by name over one session, then deleteProfile sends a removeOrganizationEx request over a second
 * session of its own. Failures reach the caller as a false result plus the text kept in message,
 * not as exceptions.
 */
package com.elronor.cyclone.services.profileManagementService.legacy.pmapi;

import com.dalrolia.util.StringUtil;
import com.elronor.cyclone.services.profileManagementService.legacy.bapi.ClientSession;
import com.elronor.cyclone.services.profileManagementService.legacy.pmapi.beans.OrganizationDataOutput;
import com.elronor.cyclone.services.profileManagementService.legacy.pmapi.beans.OrganizationDataOutputList;
import com.elronor.cyclone.services.profileManagementService.legacy.pmapi.beans.OrganizationIdList;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class ProfileDelete {

	private static final Logger logger = Logger.getLogger(ProfileDelete.class);
	
	/**
	 * Text of the most recent failure, read through getMessage; null until a failure and not
	 * cleared by a later successful call.
	 */
	private String message = null;

	public ProfileDelete() {
	}

	public boolean deleteProfiles(String profileName) {
		ClientSession session = null;
		try {
			PropertiesFile pf = PropertiesFile.getInstance();
			session = Utilities.createSession(pf.getUser(), pf.getPASSWORD(), pf.getURL());
			ProfileManagementApiStub service = new ProfileManagementApiStub(session);
			String orgId = Utilities.getOrganizationId(service, profileName);
			// A null, empty or blank ID means no organization with that name exists; this is
			// reported as false with a message, not as an exception.
			if (StringUtil.isNullEmptyOrBlank(orgId)) {
				message = "Organization " + profileName + " does not exist on host";
				return false;
			}
			
			List<String> ids = new ArrayList<String>(10);
			ids.add(orgId);
			Utilities.displayAndLogMessage("Deleting profile " + profileName + "  from host.", false);
			// The list holds one ID and the batch starts at index 0, so that single ID forms the
			// whole removal request.
			deleteProfile(ids, 0);
			return true;
			
		} catch(Exception e) {
			logger.error("Error writing profile", e);
			message = e.getMessage();
			return false;
		} finally {
			if (session != null) {
				session.close();
			}
		}
	}
	
	private void deleteProfile(List<String> orgIds, int index) throws RemoteException {
		OrganizationIdList orgIdList = new OrganizationIdList();
		List<String> tempList = new ArrayList<String>(20);
		// Copies at most 20 IDs starting at index, advancing index each time and stopping early
		// once it reaches the list size; for 3 IDs from index 0 the batch holds all three.
		for (int i=0; i < 20; i++) {
			tempList.add(orgIds.get(index++));
			if (index == orgIds.size()) break;
		}
		String [] ids = new String[tempList.size()];
		tempList.toArray(ids);
		orgIdList.setOrganizationIds(ids);

		ClientSession session = null;
		try {
			PropertiesFile pf = PropertiesFile.getInstance();
			session = Utilities.createSession(pf.getUser(), pf.getPASSWORD(), pf.getURL());
			ProfileManagementApiStub api = new ProfileManagementApiStub(session);

			OrganizationDataOutputList odol = api.removeOrganizationEx(orgIdList);
			OrganizationDataOutput[] orgOutput = odol.getOrganizationDataOutput();
			for (OrganizationDataOutput organizationDataOutput : orgOutput) {
				// A missing disposition counts as success; a present disposition counts as success
				// only when its ID starts with "0", and anything else aborts with its title.
				if (organizationDataOutput.getDisposition() == null) {
					organizationDataOutput.getOrganizationData();
				} else if (organizationDataOutput.getDisposition().getId() == null || !organizationDataOutput.getDisposition().getId().startsWith("0")) {
					throw new RemoteException("Organization could not be removed from host: " + organizationDataOutput.getDisposition().getTitle());
				}
			}
		} finally {
			if (session != null) {
				session.close();
			}
		}
	}
	
	/**
	 * @return Returns the message.
	 */
	public String getMessage() {
		return message;
	}

}
