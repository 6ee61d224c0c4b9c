package com.elronor.cyclone.services.profileManagementService.legacy.pmapi;

import com.elronor.cyclone.services.profileManagementService.legacy.bapi.ClientSession;
import com.elronor.cyclone.services.profileManagementService.legacy.bapi.beans.Disposition;
import com.elronor.cyclone.services.profileManagementService.legacy.pmapi.beans.OrganizationDataInput;
import com.elronor.cyclone.services.profileManagementService.legacy.pmapi.beans.OrganizationDataInputList;
import com.elronor.cyclone.services.profileManagementService.legacy.pmapi.beans.OrganizationDataOutput;
import com.elronor.cyclone.services.profileManagementService.legacy.pmapi.beans.OrganizationDataOutputList;
import com.elronor.cyclone.services.profileManagementService.legacy.util.ElementUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.rmi.RemoteException;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Import profile XML into the host.
 *
 */
public class ProfileImport {

	/**
	 * Constructor.
	 */
	public ProfileImport() {
	}

	/**
	 * Import the profile XML into the host.
	 * 
	 * @param file
	 *            File that contains the profile XML.
	 * @param communityName
	 *            Name of community.
	 * @param isCommunityProfile
	 *            boolean flag that indicates if profile to import is a single
	 *            community profile.
	 * @throws IOException
	 *             Thrown on IO errors.
	 * @throws DocumentException
	 *             Thrown on XML parsing exception.
	 * @throws NegativeDispositionException
	 *             Thrown if a host request results in a negative disposition.
	 * @throws InvalidRemoteResponseException
	 *             Thrown if a host request response is null or invalid.
	 */
	public void importProfile(File file, String communityName, boolean isCommunityProfile) throws IOException, DocumentException, NegativeDispositionException, InvalidRemoteResponseException {
		// The stream is closed even when parsing or the push to the host fails.
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
			readFile(fis, communityName, isCommunityProfile);
		} finally {
			if (fis != null) {
				fis.close();
			}
		}
	}
	
	/**
	 * Import the profile XML contained in the specified input stream 
	 * into the host.
	 * 
	 * @param is
	 *            Input stream containing the profile XML.
	 * @param communityName
	 *            Name of community.
	 * @param isCommunityProfile
	 *            boolean flag that indicates if profile to import is a single
	 *            community profile.
	 * @throws IOException
	 *             Thrown on IO errors.
	 * @throws DocumentException
	 *             Thrown on XML parsing exception.
	 * @throws NegativeDispositionException
	 *             Thrown if a host request results in a negative disposition.
	 * @throws InvalidRemoteResponseException
	 *             Thrown if a host request response is null or invalid.
	 */
	public void readFile(InputStream is, String communityName, boolean isCommunityProfile) throws IOException, DocumentException, NegativeDispositionException, InvalidRemoteResponseException {
		// Parses without validation, and no external resource is read while parsing.
		SAXReader reader = new SAXReader();
		reader.setValidation(false);
		// external entities and DTDs are not loaded
		reader.setEntityResolver(new EntityResolver() {
			// Returning empty input instead of null keeps the parser from opening the system id
			// itself.
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new StringReader(""));
			}
		});
		Document profileDocument = reader.read(is);

		// The root element is chosen by isCommunityProfile. The organization name is read from
		// that root's AdministrativeInfo, while the whole document is what gets pushed.
		Element rootElement = Utilities.getProfileRootElement(profileDocument, null, isCommunityProfile);

		Element adminInfoElement = Utilities.getElement(rootElement, "AdministrativeInfo");
		String organizationName = Utilities.getOrganizationName(adminInfoElement, "OrganizationName");

		// communityName is the name looked up to find the target organization id on the host.
		pushProfile(profileDocument, communityName, organizationName, isCommunityProfile);
	}

	/**
	 * Pushes the profile to the host.
	 * 
	 * @param profileDocument
	 *            The profile to import.
	 * @param partnerName
	 *            Name of partner.
	 * @param organizationName
	 *            Name of the organization.
	 * @param isCommunityProfile
	 *            If true profile is for a community.
	 * @throws RemoteException
	 *             Thrown on errors.
	 * @throws NegativeDispositionException
	 *             Thrown if the Disposition id is missing or does not start with 0.
	 */
	public void pushProfile(Document profileDocument, String partnerName, String organizationName, boolean isCommunityProfile) throws RemoteException, NegativeDispositionException, InvalidRemoteResponseException {
		// Sends the document root as organization data for the organization found under
		// partnerName. Only the first output's disposition is checked. A null list, an empty
		// output array or a missing disposition throws InvalidRemoteResponseException.
		ClientSession session = null;
		try {
			PropertiesFile pf = PropertiesFile.getInstance();
			session = Utilities.createSession(pf.getUser(), pf.getPASSWORD(), pf.getURL());

			org.w3c.dom.Element ippElement = ElementUtil.toDomElement(profileDocument.getRootElement());
			ProfileManagementApiStub service = new ProfileManagementApiStub(session);

			OrganizationDataInputList orgInputList = new OrganizationDataInputList();
			OrganizationDataInput orgInput = new OrganizationDataInput();
			orgInput.setOrganizationId(Utilities.getOrganizationId(service, partnerName));
			orgInput.setOrganizationData(ippElement);
			orgInputList.setOrganizationDataInput(new OrganizationDataInput[] { orgInput });
			
			OrganizationDataOutputList orgOutputList = service.setOrganizationDataEx(orgInputList);
			if (orgOutputList == null) {
				throw new InvalidRemoteResponseException("The setOrganizationData response did not return OrganizationDataOutputList as expected.");
			}
			OrganizationDataOutput[] orgOutput = orgOutputList.getOrganizationDataOutput();
			if (orgOutput == null || orgOutput.length == 0) {
				throw new InvalidRemoteResponseException("The setOrganizationData response did not return OrganizationDataOutput as expected.");
			}
			Disposition disp = orgOutput[0].getDisposition();
			if (disp == null) {
				throw new InvalidRemoteResponseException("The setOrganizationData response did not return Disposition as expected.");
			}
			String id = disp.getId();
			// A disposition id counts as success only when it starts with "0". For example, "0"
			// and "012" pass, while "1" or a null id throw NegativeDispositionException.
			if (id == null || !id.startsWith("0")) {
				throw new NegativeDispositionException(disp);
			}
			// Reached only after a successful disposition, so rejected imports are never recorded.
			Utilities.putImportedOrganization(organizationName, profileDocument, isCommunityProfile);
		} finally {
			// The session is closed on every path, including the exceptions thrown above.
			if (session != null) {
				session.close();
			}
		}
	}
}
