/*
 * Exports organization profiles from the host to disk as XML files, one folder per partner or
 * community. Partner export resolves a name to an organization ID. Community export either asks
 * the host for one community profile, built from a request template read from a configured file,
 * or pages through the community's subscriptions to collect member IDs and exports each of them.
 * Every host call opens its own session from PropertiesFile settings and closes it in a finally
 * block, and each returned profile must carry an organization name before it is registered with
 * Utilities and written out.
 */
package com.elronor.cyclone.services.profileManagementService.legacy.pmapi;

import com.dalrolia.util.StringUtil;
import com.elronor.cyclone.services.profileManagementService.legacy.bapi.ClientSession;
import com.elronor.cyclone.services.profileManagementService.legacy.bapi.beans.Cursor;
import com.elronor.cyclone.services.profileManagementService.legacy.cmapi.CommunityManagementApiStub;
import com.elronor.cyclone.services.profileManagementService.legacy.cmapi.beans.Community;
import com.elronor.cyclone.services.profileManagementService.legacy.cmapi.beans.Subscription;
import com.elronor.cyclone.services.profileManagementService.legacy.cmapi.beans.SubscriptionQuery;
import com.elronor.cyclone.services.profileManagementService.legacy.cmapi.beans.SubscriptionQueryResult;
import com.elronor.cyclone.services.profileManagementService.legacy.pmapi.beans.OrganizationDataInput;
import com.elronor.cyclone.services.profileManagementService.legacy.pmapi.beans.OrganizationDataInputList;
import com.elronor.cyclone.services.profileManagementService.legacy.pmapi.beans.OrganizationDataOutput;
import com.elronor.cyclone.services.profileManagementService.legacy.pmapi.beans.OrganizationDataOutputList;
import com.elronor.cyclone.services.profileManagementService.legacy.pmapi.beans.OrganizationIdList;
import com.elronor.cyclone.services.profileManagementService.legacy.util.ElementUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.URLEncoder;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.TransformerException;

import org.apache.log4j.Logger;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.DOMReader;
import org.dom4j.io.SAXReader;
import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Performs export of partner and community profiles
 * from a host.
 *
 */
public class ProfileExport {
	
	private static final Logger logger = Logger.getLogger(ProfileExport.class);
	
	/**
	 * Failure text set only by exportPartnerProfiles and read through getMessage; null until a
	 * failure and not cleared by a later success.
	 */
	private String message = null;

	/**
	 * Constructor.
	 */
	public ProfileExport() {
	}
	
	/**
	 * Exports a partner's profile from the host.
	 * @param outputDir  Directory to write the partner profile to.
	 * @param partnerProfileName  The name of the partner profile whose profile will be exported.
	 * @return true if successful.
	 */
	public boolean exportPartnerProfiles(File outputDir, String partnerProfileName) {
		ClientSession session = null;
		try {
			PropertiesFile pf = PropertiesFile.getInstance();
			session = Utilities.createSession(pf.getUser(), pf.getPASSWORD(), pf.getURL());
			ProfileManagementApiStub service = new ProfileManagementApiStub(session);
			String orgId = Utilities.getOrganizationId(service, partnerProfileName);
			// A null, empty or blank ID means the partner is not on the host; this returns false
			// with a message instead of throwing.
			if (StringUtil.isNullEmptyOrBlank(orgId)) {
				message = "Organization " + partnerProfileName + " does not exist on host";
				return false;
			}
			
			List<String> ids = new ArrayList<String>(10);
			ids.add(orgId);
			Utilities.displayAndLogMessage("Writing profile " + partnerProfileName + " to disk.", false);
			// Folder names replace spaces with underscores and are then URL-encoded as UTF-8, so
			// "Acme Corp" becomes "Acme_Corp" and "A&B Co" becomes "A%26B_Co".
			String encoded = partnerProfileName.replace('\u0020', '\u005F');
			encoded = URLEncoder.encode(encoded, "UTF-8");
			File profileDir = new File(outputDir, encoded);
			if (!profileDir.exists()) {
				// A failed mkdirs is only logged; the method still goes on to persistProfiles with
				// that folder.
				if (!profileDir.mkdirs()) {
					Utilities.displayAndLogMessage("error creating directory [" + profileDir.getAbsolutePath() + "]", false);
				}
			}
			persistProfiles(profileDir, ids);
			return true;
			
		} catch(Exception e) {
			logger.error("Error exporting partner profiles", e);
			message = e.getMessage();
			return false;
		} finally {
			if (session != null) {
				session.close();
			}
		}
	}

	/**
	 * Export one or more profiles belonging to the specified community.
	 * @param outputDir  Directory to write the profile(s) to.
	 * @param community  The community whose profiles will be exported.
	 * @param exportAsCommunityProfile  boolean flag that indicates if a single community profile should be returned.
	 * If false, will export all the community partner profiles.
	 * @throws TransformerException Thrown if error streaming profile XML to output directory.
	 * @throws IOException Thrown if error writing profile XML to output directory.
	 * @throws DocumentException Thrown if XML document is malformed.
	 */
	public void exportCommunityProfiles(File outputDir, Community community, boolean exportAsCommunityProfile) throws IOException, TransformerException, DocumentException {
		Utilities.displayAndLogMessage("Writing community profiles to disk.", false);
		String commName = community.getCommunityName();
		Utilities.displayAndLogMessage("exportCommunityProfiles for community [" +commName+ "]", false);
		
		String encoded = commName.replace('\u0020', '\u005F');
		encoded = URLEncoder.encode(encoded, "UTF-8");
		File commDir = new File(outputDir, encoded);
		if (!commDir.exists()) {
			if (!commDir.mkdirs()) {
				Utilities.displayAndLogMessage("error creating directory ["+commDir.getAbsolutePath()+ "]", false);
			}
		}
		
		// The flag chooses between one host-built community profile and one file per member
		// organization; either way, errors propagate to the caller and message is left untouched.
		if (exportAsCommunityProfile) {
			persistCommunityProfile(commDir, community);
		} else {
			persistProfiles(commDir, getCommunityOrganizationIds(community));
		}
	}

	/**
	 * Sends the community ID with the request template to getOrganizationDataEx2 in the
	 * "InterchangeCommunityProfile" format and writes each returned document as a community
	 * export. If no template root is found it logs an error and returns before any session is
	 * created, so the host is never contacted.
	 */
	protected void persistCommunityProfile(File outputDir, Community community) throws IOException, TransformerException, DocumentException {
		ClientSession session = null;
		try {
			Element profileElement = loadCommunityProfileRequest();
			if (profileElement == null) {
				Utilities.displayAndLogMessage("Profile request xml does not exist", true);
				return;
			}
			PropertiesFile pf = PropertiesFile.getInstance();
			session = Utilities.createSession(pf.getUser(), pf.getPASSWORD(), pf.getURL());
			ProfileManagementApiStub api = new ProfileManagementApiStub(session);

			OrganizationDataInput orgDataInput = new OrganizationDataInput();
			orgDataInput.setOrganizationId(community.getCommunityId());

			orgDataInput.setOrganizationData(ElementUtil.toDomElement(profileElement));
			
			OrganizationDataInputList orgDataInputList = new OrganizationDataInputList();
			orgDataInputList.setOrganizationDataInput(new OrganizationDataInput[] {orgDataInput});
			
			OrganizationDataOutputList ol = api.getOrganizationDataEx2(orgDataInputList, "InterchangeCommunityProfile");

			OrganizationDataOutput[] orgOutput = ol.getOrganizationDataOutput();
			for (OrganizationDataOutput organizationDataOutput : orgOutput) {

				// Any disposition at all is treated as an error here; profiles already written for
				// earlier entries stay on disk when a later one fails.
				if (organizationDataOutput.getDisposition() != null) {
					String dispositionTitle = organizationDataOutput.getDisposition().getTitle();
					throw new RemoteException(dispositionTitle);
				}

				org.w3c.dom.Element orgProfileElem = organizationDataOutput.getOrganizationData();
				DOMReader domReader = new DOMReader();
				// The whole owner document is read into dom4j, so the AdministrativeInfo lookup
				// starts from that document's root.
				Document w3cDoc = orgProfileElem.getOwnerDocument();
				org.dom4j.Document dom4jDoc = domReader.read(w3cDoc);

				Element adminInfoElement = Utilities.getElement(dom4jDoc.getRootElement(), "AdministrativeInfo");
				if (adminInfoElement == null) {
					throw new DocumentException("AdministrativeInfo element not found in exported Document from host");
				}

				String organizationName = Utilities.getOrganizationName(adminInfoElement, "OrganizationName");
				if (organizationName == null) {
					throw new DocumentException("Organization name not found in AdministrativeInfo element exported from host");
				}
				// The true flag records this as a community profile; persistProfiles passes false
				// for partner profiles.
				Utilities.putExportedOrganizations(organizationName, dom4jDoc, true);

				String fileNameAndPath = Utilities.writeProfile(outputDir, orgProfileElem, "CommunityProfileExport");
				Utilities.displayAndLogMessage("Data returned for command CommunityProfileExport in " + fileNameAndPath, false);
			}
		} finally {
			if (session != null) {
				session.close();
			}
		}
	}

	/**
	 * Requests every ID in a single getOrganizationDataEx call in the
	 * "CycloneOrganizationProfile_2001" format, then checks, registers and writes each returned
	 * profile as a partner export.
	 */
	private void persistProfiles(File outputDir, List<String> orgIds) throws IOException, TransformerException, DocumentException {
		OrganizationIdList orgIdList = new OrganizationIdList();
		String [] ids = new String[orgIds.size()];
		orgIds.toArray(ids);
		orgIdList.setOrganizationIds(ids);

		ClientSession session = null;
		try {
			PropertiesFile pf = PropertiesFile.getInstance();
			session = Utilities.createSession(pf.getUser(), pf.getPASSWORD(), pf.getURL());
			ProfileManagementApiStub api = new ProfileManagementApiStub(session);

			OrganizationDataOutputList ol = api.getOrganizationDataEx(orgIdList, "CycloneOrganizationProfile_2001");

			OrganizationDataOutput[] orgOutput = ol.getOrganizationDataOutput();
			for (OrganizationDataOutput organizationDataOutput : orgOutput) {

				if (organizationDataOutput.getDisposition() != null) {
					String dispositionTitle = organizationDataOutput.getDisposition().getTitle();
					throw new RemoteException(dispositionTitle);
				}

				org.w3c.dom.Element orgProfileElem = organizationDataOutput.getOrganizationData();
				DOMReader domReader = new DOMReader();
				Document w3cDoc = orgProfileElem.getOwnerDocument();
				org.dom4j.Document dom4jDoc = domReader.read(w3cDoc);

				Element adminInfoElement = Utilities.getElement(dom4jDoc.getRootElement(), "AdministrativeInfo");
				if (adminInfoElement == null) {
					throw new DocumentException("AdministrativeInfo element not found in exported Document from host");
				}

				// Both checks throw DocumentException, so an output lacking AdministrativeInfo or
				// its OrganizationName stops the loop before that profile is registered or
				// written.
				String organizationName = Utilities.getOrganizationName(adminInfoElement, "OrganizationName");
				if (organizationName == null) {
					throw new DocumentException("Organization name not found in AdministrativeInfo element exported from host");
				}
				Utilities.putExportedOrganizations(organizationName, dom4jDoc, false);

				String fileNameAndPath = Utilities.writeProfile(outputDir, orgProfileElem, "PartnerProfileExport");
				Utilities.displayAndLogMessage("Data returned for command PartnerProfileExport in " + fileNameAndPath, false);
			}
		} finally {
			if (session != null) {
				session.close();
			}
		}
	}
	
	/**
	 * Collects member IDs by paging findSubscriptionsEx results. The first query filters on the
	 * community ID, and each later query carries only the cursor from the previous page. Null IDs
	 * and the community's broker ID are skipped, so the broker itself is not exported. Duplicates
	 * across pages are kept.
	 */
	private List<String> getCommunityOrganizationIds(Community community) throws RemoteException {
		List<String> ids = new ArrayList<String>(1000);
		SubscriptionQuery query = new SubscriptionQuery();
		query.setCommunityIds(new String[] {community.getCommunityId()});
		Cursor cursor = null;
		do {
			SubscriptionQueryResult result = getOrganizationIds(query);
			Subscription [] subscriptions = result.getSubscriptions();
			for (Subscription subscription : subscriptions) {
				String orgId = subscription.getOrganizationId();
				if (orgId != null && !orgId.equals(community.getBrokerId())) {
					ids.add(orgId);			
				}
			}
			cursor = result.getCursor();
			if (cursor != null) {
				query = new SubscriptionQuery();
				query.setCursor(cursor);
			}
			
		} while (cursor != null);
		return ids;
	}

	/**
	 * Creates a new session for every page, so a community spanning five pages opens and closes
	 * five sessions.
	 */
	private SubscriptionQueryResult getOrganizationIds(SubscriptionQuery query) throws RemoteException {
		ClientSession session = null;
		try {
			PropertiesFile pf = PropertiesFile.getInstance();
			session = Utilities.createSession(pf.getUser(), pf.getPASSWORD(), pf.getURL());
			CommunityManagementApiStub service = new CommunityManagementApiStub(session);
			return service.findSubscriptionsEx(query);

		} finally {
			if (session != null) {
				session.close();
			}
		}
	}

	/**
	 * Reads the template path from the COMMUNITY_REQUEST_FILENAME setting. An unset setting or a
	 * missing file raises DocumentException, so a null result comes only from Utilities finding no
	 * community profile root in the parsed file.
	 */
	private Element loadCommunityProfileRequest() throws IOException, DocumentException {
		String profileRequestFilename = PropertiesFile.getInstance().getExportImportValue("COMMUNITY_REQUEST_FILENAME");
		if (profileRequestFilename == null) {
			throw new DocumentException("No profile request xml defined");
		}

		File profileRequestFile = new File(profileRequestFilename);
		if (!profileRequestFile.exists()) {
			throw new DocumentException("No profile request xml file exists, this is a mandatory file: " + profileRequestFilename);
		}
		Element rootElement = null;
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(profileRequestFile);

			SAXReader reader = new SAXReader();
			reader.setValidation(false);
			// external entities and DTDs are not loaded
			reader.setEntityResolver(new EntityResolver() {
				// Every external entity or DTD reference resolves to empty input, so parsing reads
				// only the file itself.
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			org.dom4j.Document profileDocument = reader.read(fis);

			rootElement = Utilities.getInterChangeCommunityProfileRootElement(profileDocument, null);
		} finally {
			// Closes the stream even when parsing fails.
			if (fis != null) { fis.close();  }
		}
		return rootElement;
	}

	/**
	 * Returns only what exportPartnerProfiles stored; the community export paths throw instead of
	 * setting it.
	 */
	public String getMessage() {
		return message;
	}
}
