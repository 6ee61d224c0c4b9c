/*
 * Reads an exported error processor XML element and stores its settings in the persistent error
 * processor, following an import mode that decides which fields overwrite existing ones. The
 * constructor fetches the current error processor and leaves it null if none can be obtained;
 * importConfig then creates a new one. importConfig checks the root element name and imports only
 * when the root has a non-blank name attribute. All changes happen in one entity manager
 * transaction, which is rolled back if a runtime exception is thrown. Inline processors are
 * parsed, tested, and then either replace or merge with the existing list, depending on the mode.
 */
package com.elronor.collaboration.errorprocessor;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.inlineprocessing.InlineProcessor;
import com.elronor.collaboration.inlineprocessing.InlineProcessorList;
import com.elronor.collaboration.profile.ImportExportDetails;
import com.elronor.collaboration.profile.ImportMode;
import com.elronor.collaboration.profile.ProfileConstant;
import com.elronor.collaboration.profile.ProfileIoUtil;
import com.elronor.persistence.providers.jpa.openjpa.CommitFailedException;
import com.elronor.persistence.util.PersistenceUtil;

import java.util.HashSet;
import java.util.Iterator;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;
import org.dom4j.Element;

/**
 * This utility class implements various business logic methods for Import
 * Utility.
 * 
 **/
public class ImportErrorProcessor {

	private static final Logger logger = Logger
			.getLogger(ImportErrorProcessor.class);
	private ErrorProcessor errorProcessor;
	private ImportMode importMode;
	private ImportExportDetails details;
	private ProfileIoUtil util;

	public ImportErrorProcessor() throws Exception {
		// The no-argument form imports in REPLACE mode and records messages into new, separate
		// details.
		this(ImportMode.REPLACE, new ImportExportDetails());
	}

	public ImportErrorProcessor(ImportMode importMode, ImportExportDetails details) {
		this.details = details;
		this.importMode = importMode;
		try {
			errorProcessor = ErrorProcessor.getCurrentErrorProcessor();
		} catch (ErrorProcessorException e) {
			logger.info(
					"Unable to get an existing Error Processor, a new one will"
							+ " be created.", e);
		}
		util = new ProfileIoUtil(details, false);
	}

	public void importConfig(Element rootElement) {
		if (!rootElement.getName().equals(
				ProfileConstant.ERROR_PROCESSOR.getValue())) {
			throw new IllegalArgumentException(
					"XML file does not have the expected format; Expected root element to be "
							+ ProfileConstant.ERROR_PROCESSOR.getValue()
							+ " but instead found " + rootElement.getName());
		}
		// A blank or missing name attribute is treated as no error processor at all, so nothing is
		// persisted and only an info message is recorded.
		if (!StringUtil.isNullEmptyOrBlank((util.getAttributeStringValue(
				rootElement, ProfileConstant.NAME, null)))) {
			try {
				EntityManager dsm = PersistenceUtil.currentEntityManager();
				dsm.getTransaction().begin();
				// A newly created processor takes its enabled flag from the XML in every mode,
				// including IGNORE; when the attribute is absent the default is false.
				if (errorProcessor == null) {
					errorProcessor = new ErrorProcessor();
					errorProcessor.setEnabled(util.getAttributeBoolValue(
							rootElement, ProfileConstant.ENABLED, false));
				}
				// For an existing processor, only REPLACE and UPDATE take the enabled flag from
				// the XML, and IGNORE keeps the stored value.
				if (importMode.equals(ImportMode.REPLACE)
						|| importMode.equals(ImportMode.UPDATE)) {
					errorProcessor.setEnabled(util.getAttributeBoolValue(
							rootElement, ProfileConstant.ENABLED, false));
                }
				if (shouldUpdateField(errorProcessor.getName(), util
						.getAttributeStringValue(rootElement,
								ProfileConstant.NAME, null))) {
					errorProcessor.setName(util.getAttributeStringValue(
							rootElement, ProfileConstant.NAME, null));
				}
				if (shouldUpdateField(errorProcessor.getDescription(), util
						.getAttributeStringValue(rootElement,
								ProfileConstant.DESCRIPTION, null))) {
					errorProcessor.setDescription(util.getAttributeStringValue(
							rootElement, ProfileConstant.DESCRIPTION, null));
				}
				// A runtime exception thrown from here on is caught below, which rolls back the
				// transaction that has already begun.
				importInlineProcessors(rootElement,
						ProfileConstant.INLINE_PROCESSORS);
				if (shouldUpdateField(
						errorProcessor.getProcessingScript(),
						util.getChildElementTextTrim(rootElement,
								ProfileConstant.ERROR_PROCESSOR_SCRIPT, false))) {
					errorProcessor
							.setProcessingScript(util.getChildElementTextTrim(
									rootElement,
									ProfileConstant.ERROR_PROCESSOR_SCRIPT,
									false));
				}
				// persist is called for both new and existing processors within the same
				// transaction.
				dsm.persist(errorProcessor);
				dsm.getTransaction().commit();
				details.info("Imported error processor configuration successfully.");
			} catch (CommitFailedException e) {
				// For a CommitFailedException an active transaction is rolled back, a fatal
				// message is recorded and the exception is rethrown.
				if (PersistenceUtil.currentEntityManager().getTransaction()
						.isActive()) {
					PersistenceUtil.currentEntityManager().getTransaction().rollback();
				}
				details.setFatalMsg(
						"Unable to import error processor configuration.", e);
				throw e;
			} catch (RuntimeException e) {
				if (PersistenceUtil.currentEntityManager().getTransaction()
						.isActive()) {
					PersistenceUtil.currentEntityManager().getTransaction().rollback();
				}
				throw e;
			}
		} else
			details.info("No error processor found to import.");
	}

	/**
	 * Decides for each field whether the imported value overwrites the current one. REPLACE always
	 * overwrites, even with null. UPDATE overwrites only with a non-blank new value. IGNORE fills
	 * in only a field that is currently blank. Example: with existing name "A" and imported name
	 * "", the result is true in REPLACE, false in UPDATE and false in IGNORE.
	 */
	private boolean shouldUpdateField(String existingValue, String newValue) {
		if (importMode.equals(ImportMode.REPLACE))
			return true;
		if (importMode.equals(ImportMode.UPDATE)
				&& !StringUtil.isNullEmptyOrBlank(newValue))
			return true;
		if (importMode.equals(ImportMode.IGNORE)
				&& StringUtil.isNullEmptyOrBlank(existingValue))
			return true;
		return false;
	}

	/**
	 * Imports an inline error processor
	 * 
	 * @param element
	 */
	private void importInlineProcessors(Element element, ProfileConstant constant) {
		Element inlineProcessorsElement = element.element(constant.getValue());
		if (inlineProcessorsElement == null)
			return;

		InlineProcessorList processorList = new InlineProcessorList();

		Iterator it = inlineProcessorsElement
				.elementIterator(ProfileConstant.INLINE_PROCESSOR.getValue());
		while (it.hasNext()) {
			Element inlineProcessorElement = (Element) it.next();
			String className = util.getChildElementTextTrim(
					inlineProcessorElement, ProfileConstant.CLASS_NAME, false);
			// Entries with an empty class name are skipped with a warning and never added to the
			// list.
			if (className.isEmpty()) {
				details.warn("Ignoring inline processor because class name is missing");
				continue;
			}
			String description = util.getChildElementTextTrim(
					inlineProcessorElement, ProfileConstant.COMMENT, false);
			String parameters = util.getChildElementTextTrim(
					inlineProcessorElement, ProfileConstant.PARAMETERS, false);
			StringBuilder msg = new StringBuilder("Inline processor: class=")
					.append(className);
			if (!StringUtil.isNullEmptyOrBlank(description)) {
				msg.append(", description=").append(description);
			}
			details.info(msg.toString());

			// create and test inline processor
			InlineProcessor processor = new InlineProcessor(className,
					parameters, description);
			// The processor is added before it is tested, so one whose test returns an error is
			// still imported; the error only produces a warning.
			processorList.add(processor);
			String error = processor.test();
			if (error != null) {
				details.warn("Inline processor not functional, possibly because "
						+ "its class is not available in the class path; "
						+ error);
			}
		}
		// set the inline processors in the error processor
		if (importMode.equals(ImportMode.REPLACE) ||
				errorProcessor.getInlineProcessors().size() == 0)
			errorProcessor.setInlineProcessors(processorList);
		else if (importMode.equals(ImportMode.UPDATE))
			mergeProcessorLists(errorProcessor.getInlineProcessors(), processorList);
	}

	/**
	 * Collects both lists into a HashSet, so duplicates are dropped according to InlineProcessor's
	 * equals and hashCode, then refills the original list in place. After the merge, order follows
	 * the set's iteration order rather than the order of either input.
	 */
	private void mergeProcessorLists(InlineProcessorList originalList,
			InlineProcessorList importedList) {
		HashSet<InlineProcessor> combinedSet = new HashSet<InlineProcessor>();
		for (int i = 0; i < originalList.size(); i++)
			combinedSet.add(originalList.get(i));
		for (int i = 0; i < importedList.size(); i++)
			combinedSet.add(importedList.get(i));
		originalList.clear();
		for (InlineProcessor inlineProcessor : combinedSet) {
			originalList.add(inlineProcessor);
		}
	}
}
