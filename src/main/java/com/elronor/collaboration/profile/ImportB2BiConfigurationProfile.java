/*
 * Imports a B2Bi configuration archive into the running system. The constructor unzips the archive
 * into one fixed temp directory. importB2BiConfiguration then looks for known top-level XML files
 * there and runs an importer for each one found, in a fixed order: connections, steps, extensions,
 * document services, agreements, metadata profiles, global config. Each importer calls
 * verifyCompressedFile, which parses the file into the shared rootElement field, then passes that
 * element and the shared details object to the matching API. Last, output entries made invalid by
 * the import are removed in one transaction, and the temp directory is deleted.
 */
package com.elronor.collaboration.profile;

import com.dalrolia.b2bi.ApplicationsManager;
import com.dalrolia.b2bi.profile.ImportGlobalProcessingConfig;
import com.elronor.collaboration.agreements.AgreementsProfile;
import com.elronor.collaboration.agreements.DocumentAgreement;
import com.elronor.collaboration.agreements.DocumentAgreementApi;
import com.elronor.collaboration.messagingprofile.ApplicationConnectionManager;
import com.elronor.collaboration.messagingprofile.B2BiException;
import com.elronor.collaboration.messagingprofile.DocumentProfile;
import com.elronor.collaboration.messagingprofile.DocumentProfileOutput;
import com.elronor.collaboration.messagingprofile.DocumentProfilesApi;
import com.elronor.collaboration.messagingprofile.DocumentService;
import com.elronor.collaboration.messagingprofile.DocumentServiceApi;
import com.elronor.collaboration.messagingprofile.MetadataProfile;
import com.elronor.collaboration.messagingprofile.MetadataProfileApi;
import com.elronor.collaboration.messagingprofile.MetadataProfileOutputs;
import com.elronor.collaboration.messagingprofile.ProcessingStep;
import com.elronor.collaboration.messagingprofile.ProcessingStepsApi;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.util.file.FileUtil;
import com.elronor.util.io.IoUtil;
import com.elronor.util.zip.Zip;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class ImportB2BiConfigurationProfile {

	private static Logger logger = Logger.getLogger(ImportB2BiConfigurationProfile.class);

	public static final String processingStepXML = "ProcessingSteps.xml";
	public static final String processingConnectionsXML = "ProcessingConnections.xml";
	public static final String documentServicesXML = "DocumentServices.xml";
	public static final String metadataProfilesXML = "MetadataProfiles.xml";
	public static final String agreementsXML = "Agreements.xml";
	public static final String ApplicationExtensionsXML = "ApplicationExtension.xml";
	public static final String globalProcessingConfigXML = "GlobalProcessingConfig.xml";

	/**
	 * Every instance uses this same path, and createTempDirs deletes it before extracting, so
	 * constructing another instance replaces the files this one extracted; pair each construction
	 * with its importB2BiConfiguration call before constructing the next.
	 */
	private static final String TEMP_FILE_PATH = System.getProperty("java.io.tmpdir") + File.separator + "profile";

	/**
	 * Assigned by verifyCompressedFile only when the requested file exists in the temp directory;
	 * otherwise it keeps its earlier value, and it is null only before the first successful
	 * lookup.
	 */
	private File importFile;
	/**
	 * Overwritten by each verifyCompressedFile call and read right afterwards by the importer that
	 * made that call, so importers must run one at a time.
	 */
	private Element rootElement;
	/**
	 * Set when extraction fails in the constructor and rethrown at the start of
	 * importB2BiConfiguration, so a bad archive imports nothing.
	 */
	private IOException extractError;
	private ImportExportDetails details = new ImportExportDetails();
	/**
	 * Built around the same details object that importB2BiConfiguration returns; this class
	 * reports its progress and warnings through util's info and warn calls.
	 */
	private ProfileIoUtil util = new ProfileIoUtil(details, false);

	/**
	 * Extraction happens here but never throws; any IOException is kept in extractError for the
	 * later import call.
	 */
	public ImportB2BiConfigurationProfile(File b2biZip) {

		unzipToTempDir(b2biZip);
	}

	/**
	 * Parses the named file into rootElement; if the root has an ORGANIZATION_PROFILE child that
	 * itself holds a child named by type, rootElement is narrowed to that inner element, otherwise
	 * it stays the document root.
	 */
	private void verifyCompressedFile(String fileName, ProfileConstant type) throws DocumentException, IOException {
		// Use the file if it was extracted
		if (new File(TEMP_FILE_PATH, fileName).isFile()) {
			importFile = new File(TEMP_FILE_PATH, fileName);
		}

		if (importFile == null) {
			throw new DocumentException("Error importing profile.  Cannot get b2bi configuration from decompressed profile.");
		}

		// parse closes this stream itself, so no close is needed here.
		rootElement = parse(new FileInputStream(importFile));

		Element orgProfileElement = rootElement.element(ProfileConstant.ORGANIZATION_PROFILE.getValue());
		if (orgProfileElement != null) {
			Element innerElement = orgProfileElement.element(type.getValue());
			if (innerElement != null) {
				rootElement = innerElement;
			}
		}

	}

	/**
	 * A DocumentException or IOException from any importer ends the whole run, which skips the
	 * remaining importers, the output check and the temp cleanup; B2BiExceptions are mostly caught
	 * inside the importers and only recorded as warnings.
	 */
	public ImportExportDetails importB2BiConfiguration(ImportMode importMode) throws DocumentException, IOException, B2BiException {
		if (extractError != null) {
			throw extractError;
		}
		// Only names of top-level entries are checked, so an entry's presence in the extracted
		// archive alone decides which importers run.
		String[] fileList = new File(TEMP_FILE_PATH).list();

		// Make the file list just a list of strings
		List<String> list = Arrays.asList(fileList);

		// The order matters: connections, steps and extensions go in before the document services,
		// agreements and metadata profiles that are imported later.
		if (list.contains(processingConnectionsXML)) {
			importProcessingConnectionsXML(importMode);
		}

		if (list.contains(processingStepXML)) {
			importProcessingStepsXML(importMode);
		}

		if (list.contains(ApplicationExtensionsXML)) {
			importApplicationExtensionsXML(importMode);
		}

		if (list.contains(documentServicesXML)) {
			importDocumentServicesXML(importMode);
		}

		// The agreements importer runs when the archive holds either the single Agreements.xml
		// file or an "agreements" directory.
		if (list.contains(agreementsXML) || list.contains("agreements")) {
			importAgreementsProfileXML(importMode);
		}

		if (list.contains(metadataProfilesXML)) {
			importMetadataProfilesXML(importMode);
		}

		// Global processing config is left out entirely in IGNORE mode, while the other importers
		// still receive the mode.
		if (list.contains(globalProcessingConfigXML) && !ImportMode.IGNORE.equals(importMode)) {
			importGlobalProcessingConfigXML();
		}

		// Runs even when no importer ran, so outputs tied to processing steps that produce no
		// output are removed on every call.
		checkDocumentServiceOutputs();

		// clean up
		try {
			// A failed delete is only logged, so the returned details do not show it.
			FileUtil.delete(new File(TEMP_FILE_PATH));
		} catch (IOException e) {

			logger.warn("Could not delete temp file path " + TEMP_FILE_PATH, e);
		}
		return details;
	}

	private void importProcessingStepsXML(ImportMode importMode) throws DocumentException, IOException {
		util.info("Importing B2Bi processing steps xml file");
		verifyCompressedFile(processingStepXML, ProfileConstant.PROCESSING_STEPS);

		try {
			ProcessingStepsApi.importProcessingStepsProfile(rootElement, details, importMode);
		} catch (B2BiException e) {
			util.warn("Could not import B2Bi processing steps xml file", e);
		}
	}

	private void importProcessingConnectionsXML(ImportMode importMode) throws DocumentException, IOException {
		util.info("Importing B2Bi processing connections xml file");
		verifyCompressedFile(processingConnectionsXML, ProfileConstant.APPLICATION_CONNECTIONS);

		try {
			ApplicationConnectionManager.importProcessingConnectionsProfile(rootElement, details, importMode);
		} catch (B2BiException e) {
			util.warn("Could not import B2Bi processing connections xml file", e);
		}
	}

	private void importMetadataProfilesXML(ImportMode importMode) throws DocumentException, IOException {
		util.info("Importing B2Bi metadata profiles xml file");
		verifyCompressedFile(metadataProfilesXML, ProfileConstant.METADATA_PROFILE_XML);

		try {
			MetadataProfileApi.getInstance().importMetadataProfile(rootElement, details, importMode);

		} catch (B2BiException e) {
			util.warn("Could not import B2Bi metadata profiles xml file", e);
		}
	}

	private void importApplicationExtensionsXML(ImportMode importMode) throws DocumentException, IOException {
		util.info("Importing B2Bi application extensions xml file");
		verifyCompressedFile(ApplicationExtensionsXML, ProfileConstant.APPLICATION_EXTENSIONS);

		try {
			// Importing Application Extensions
			ApplicationsManager.importApplicationExtensionsProfileAsExchangePoints(rootElement, details, importMode);
		} catch (B2BiException e) {
			// Only the message is recorded here, without the exception.
			util.warn("Could not import B2Bi application extensions xml file: " + e.getMessage());
		}

	}

	private void importDocumentServicesXML(ImportMode importMode) throws DocumentException, IOException {
		util.info("Importing B2Bi document services xml file");
		verifyCompressedFile(documentServicesXML, ProfileConstant.DOCUMENT_SERVICES_PROFILE);

		try {
			DocumentServiceApi.getInstance().importDocumentServiceProfile(rootElement, details, importMode);
		} catch (B2BiException e) {
			util.warn("Could not import B2Bi document services xml file", e);
		}
	}

	/**
	 * Tries the per-file directory layout first and uses the single Agreements.xml only when there
	 * is no "agreements" directory.
	 */
	private void importAgreementsProfileXML(ImportMode importMode) throws DocumentException, IOException {
		util.info("Importing B2Bi agreements xml file");

		// Continue to support the old way of importing agreements from .xml file (to support older import zips)
		if (!importAgreementsFromDirectory(importMode)) {
			importAgreementsFromXmlFile(importMode);
		}
	}

	/**
	 * Returns false only when the directory is missing; once it exists the result is true even if
	 * every file failed, so the XML-file fallback is not tried then.
	 */
	private boolean importAgreementsFromDirectory(ImportMode importMode) {
		boolean result = true;
		File agreementsDir = new File(TEMP_FILE_PATH + File.separator + "agreements");

		if (!agreementsDir.exists()) {
			if (logger.isInfoEnabled()) logger.info("did not find an 'agreements' directory to import xml files from, could possibly be an older import zip.");
			return false;
		}

		// Outbound agreement files are imported before inbound ones.
		List<File> directoryListing = new LinkedList<File>();
		directoryListing.addAll(getAgreementFileListing(new File(agreementsDir, ProfileConstant.OUTBOUND.getValue())));
		directoryListing.addAll(getAgreementFileListing(new File(agreementsDir, ProfileConstant.INBOUND.getValue())));

		for (File importFile : directoryListing) {

			try {
				// This local rootElement hides the field, so the shared field is not changed here;
				// each file is parsed and imported on its own, and a failure only records a
				// warning and moves on to the next file.
				Element rootElement = parse(new FileInputStream(importFile));
				AgreementsProfile.getInstance().importAgreementProfile(rootElement, this.details, importMode);

			} catch (IOException ioException) {
				util.warn("Failure verifying compressed file [" + importFile + "]", ioException);
			} catch (DocumentException e) {
				util.warn("Failure verifying compressed file [" + importFile + "]", e);
			} catch (B2BiException e) {
				util.warn("Could not import B2Bi agreements xml file [" + importFile + "]", e);
			}

		}

		return result;
	}

	/**
	 * A missing directory, a plain file or an unreadable listing all give an empty list, so the
	 * import loop simply skips that direction.
	 */
	private List<File> getAgreementFileListing(File directory) {
		if (directory != null && directory.isDirectory()) {
			File[] files = directory.listFiles();
			if (files != null) return Arrays.asList(files);
		}

		return new ArrayList<File>();
	}

	/**
	 * Unlike the other importers, this one catches parse and I/O errors too, so a broken
	 * Agreements.xml does not stop the remaining imports.
	 */
	private void importAgreementsFromXmlFile(ImportMode importMode) {
		try {
			verifyCompressedFile(agreementsXML, ProfileConstant.AGREEMENTS_PROFILE);

			AgreementsProfile.getInstance().importAgreementsProfile(rootElement, details, importMode);

		} catch (IOException ioException) {
			util.warn("Failure verifying compressed file [" + agreementsXML + "]", ioException);
		} catch (DocumentException e) {
			util.warn("Failure verifying compressed file [" + agreementsXML + "]", e);
		} catch (B2BiException e) {
			util.warn("Could not import B2Bi agreements xml file", e);
		}
	}

	private void importGlobalProcessingConfigXML() throws DocumentException, IOException {
		util.info("Importing global processing configuration xml file");
		verifyCompressedFile(globalProcessingConfigXML, ProfileConstant.GLOBAL_PROCESSING_CONFIGURATION_PROFILE);

		// The same details object is passed in, so results from the global config import land in
		// the report that importB2BiConfiguration returns.
		ImportGlobalProcessingConfig importConfig = new ImportGlobalProcessingConfig(details);

		importConfig.importConfig(rootElement);

	}

	/**
	 * This will iterate over all the {@linkplain DocumentService}s in the database.  For any whose processing step has no output, this will iterate over all {@linkplain DocumentProfile}s,
	 * {@linkplain DocumentAgreement}s and {@linkplain MetadataProfile}s that use that DocumentService and remove all of their
	 * {@linkplain DocumentProfileOutput}, DocumentAgreementOutput and {@linkplain MetadataProfileOutputs}.
	 */
	@SuppressWarnings("unchecked")
	private void checkDocumentServiceOutputs() {

		Collection<DocumentService> documentServices = DocumentServiceApi.getDocumentServicesSortedByName();
		int outputsRemoved = 0;
		int docServicesCleared = 0;
		int docAgreementsCleared = 0;

		// All removals below happen in this one transaction, which is committed only after every
		// document service has been checked.
		PersistenceUtil.currentEntityManager().getTransaction().begin();

		for (DocumentService documentService : documentServices) {

			ProcessingStep processingStep = documentService.getProcessingStep();

			// Services with no processing step are skipped.
			if (processingStep != null && !ProcessingStepsApi.processingStepHasOutput(processingStep)) {

				// docServicesCleared counts only services that actually had outputs.
				if (documentService.getDocumentServiceOutputs().size() > 0) {
					documentService.clearDocumentServiceOutputs();
					docServicesCleared++;
				}
				// Remove all the DocumentProfileOutput
				for (DocumentProfile docProfile : DocumentProfilesApi.getDocumentProfilesUsingDocumentService(documentService)) {
					List<DocumentProfileOutput> profileOutputs = docProfile.getDocumentProfileOutputs();
					// Removing through the iterator drops each output from its owner's list while
					// looping without a ConcurrentModificationException, and the entity manager
					// then deletes the stored row.
					for (Iterator<DocumentProfileOutput> iter = profileOutputs.iterator(); iter.hasNext();) {
						DocumentProfileOutput documentProfileOutput = iter.next();
						iter.remove();
						PersistenceUtil.currentEntityManager().remove(documentProfileOutput);
						// outputsRemoved counts document profile and metadata profile outputs
						// together.
						outputsRemoved++;
					}
				}

				// Remove all the MetadataProfileOutput
				for (MetadataProfile metadataProfile : MetadataProfileApi.getInstance().getMetadataProfilesUsedByDocumentService(documentService)) {
					List<MetadataProfileOutputs> metadataProfileOutputs = metadataProfile.getMetadataProfileOutput();
					for (Iterator<MetadataProfileOutputs> iter = metadataProfileOutputs.iterator(); iter.hasNext();) {
						MetadataProfileOutputs metadataProfileOutput = iter.next();
						iter.remove();
						PersistenceUtil.currentEntityManager().remove(metadataProfileOutput);
						outputsRemoved++;
					}
				}

				// Remove all DocumentAgreementOutput
				for (DocumentAgreement docAgreement : DocumentAgreementApi.getInstance().getDocumentAgreementsUsingDocumentService(documentService)) {
					// docAgreementsCleared counts every agreement using the service, even one that
					// had no outputs. Example: one such service with 2 outputs, used by a document
					// profile with 3 outputs, a metadata profile with none and 2 agreements, gives
					// docServicesCleared 1, outputsRemoved 3, docAgreementsCleared 2.
					docAgreement.clearDocumentAgreementOutputs();
					docAgreementsCleared++;
				}

			}
		}

		PersistenceUtil.currentEntityManager().getTransaction().commit();

		if (docServicesCleared > 0) util.info("Cleared outputs from [" + docServicesCleared + "] DocumentService(s).");
		if (docAgreementsCleared > 0) util.info("Cleared outputs from [" + docAgreementsCleared + "] DocumentAgreement(s).");
		if (outputsRemoved > 0) util.info("Removed [" + outputsRemoved + "] ProfileOutput(s).");

	}

	/**
	 * Unzips the B2Bi profile to a temp directory
	 *
	 * @param zipFile
	 */
	private void unzipToTempDir(File zipFile) {

		FileInputStream fis = null;
		try {
			fis = new FileInputStream(zipFile);
			// The target directory is wiped and recreated before extraction, so the listing in
			// importB2BiConfiguration shows only this archive's entries.
			File saveFileDir = createTempDirs();
			Zip.extract(fis, saveFileDir);
		} catch (IOException e) {
			logger.warn("Error extracting the profile ", e);
			extractError = e;
		} finally {
			// The archive stream is closed whether extraction worked or not.
			IoUtil.close(fis);
		}
	}

	private File createTempDirs() throws IOException {

		// Removes anything left behind by an earlier run at the same fixed path.
		FileUtil.delete(new File(TEMP_FILE_PATH));

		File saveFileDir = new File(TEMP_FILE_PATH);
		FileUtil.mkdirs(saveFileDir, logger);

		return saveFileDir;
	}

	/**
	 * Used to get the root element of the import XML stream.
	 *
	 * @param importStream
	 * @return An Element
	 *
	 * @throws DocumentException
	 * @throws IOException
	 */
	public static Element parse(InputStream importStream) throws DocumentException, IOException {
		try {
			// External general and parameter entities are turned off before reading, so an
			// imported file cannot pull in outside content through entity references.
			SAXReader reader = new SAXReader();
			// Do not resolve external entities from imported files
			try {
				reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException e) {
				// A parser that rejects these settings turns into a DocumentException, so nothing
				// is parsed with entity loading still on.
				throw new DocumentException("Unable to configure XML parser", e);
			}
			Document doc = reader.read(importStream);
			Element rootElement = doc.getRootElement();

			// This should never occur, but check anyway.
			if (rootElement == null) {
				throw new DocumentException("Unable to find XML root element in profile");
			}

			return rootElement;
		} finally {
			// The caller's stream is always closed here, whether or not parsing succeeded, so it
			// must not be used again afterwards.
			if (importStream != null) {
				importStream.close();
			}
		}
	}

}
