/*
 * Builds a dom4j XML element that describes the current error processor configuration, for writing
 * into an export profile. The constructor looks up the current error processor once and keeps it.
 * If that lookup fails, exportConfig returns null instead of an element. Otherwise exportConfig
 * writes the enabled flag, name and description as attributes, calls addInlineProcessors to append
 * any inline processor classes, and then appends the processing script if one is set. Warnings are
 * logged for custom classes and scripts because they must be installed separately on the target
 * system.
 */
package com.elronor.collaboration.errorprocessor;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.inlineprocessing.InlineProcessor;
import com.elronor.collaboration.inlineprocessing.InlineProcessorList;
import com.elronor.collaboration.profile.ImportExportDetails;
import com.elronor.collaboration.profile.ProfileConstant;
import com.elronor.collaboration.profile.ProfileIoUtil;

import org.apache.log4j.Logger;
import org.dom4j.Element;

/**
 * This utility class implements various business logic methods
 * for Export Utility.
 * 
 **/
public class ExportErrorProcessor {

	/**
	 * Helper shared by both methods to create the profile's child elements.
	 */
	private ProfileIoUtil util = new ProfileIoUtil(new ImportExportDetails(),
			false);
	private static final Logger logger = Logger
			.getLogger(ExportErrorProcessor.class);
	private ErrorProcessor errorProcessor;

	public ExportErrorProcessor() {
		try {
			// A failed lookup is only logged at info level and leaves errorProcessor null, which
			// makes exportConfig return null.
			errorProcessor = ErrorProcessor.getCurrentErrorProcessor();
		} catch (ErrorProcessorException e) {
			if (logger.isInfoEnabled()) {
				logger.info("Unable to get Error Processor because "
						+ e.getMessage(), e);
			}
		}
	}

	/**
	 * Exports the Error Processor configuration elements to an XML document
	 * 
	 * @return Element containing Configuration section
	 */
	public Element exportConfig() {
		Element rootElement = null;
		if (errorProcessor != null) {
			rootElement = util.createCopElement(ProfileConstant.ERROR_PROCESSOR);
			rootElement.addAttribute(ProfileConstant.ENABLED.getValue(),
					String.valueOf(errorProcessor.isEnabled()));
			rootElement.addAttribute(ProfileConstant.NAME.getValue(),
					errorProcessor.getName());
			rootElement.addAttribute(ProfileConstant.DESCRIPTION.getValue(),
					errorProcessor.getDescription());
			// Inline processors are added before the script, so the inline processors section
			// comes first in the output when both are present.
			addInlineProcessors(rootElement);
			// Get error processor script element
			if (!StringUtil.isNullEmptyOrBlank(errorProcessor
					.getProcessingScript())) {
				Element processingScript = util
						.createCopElement(ProfileConstant.ERROR_PROCESSOR_SCRIPT,
								errorProcessor.getProcessingScript());
				rootElement.add(processingScript);
				logger.warn("Custom error processor script detected: "
						+ errorProcessor.getProcessingScript()
						+ ",\n be sure to backup this script "
						+ "(and any dependencies) and install it on "
						+ "the target system before running an import.");
			}
		}
		return rootElement;
	}

	/**
	 * Adds one child element for each inline processor whose class name is non-null; null entries
	 * and entries without a class name are skipped. Description and parameters are written only
	 * when they are not blank. The container is attached to rootElement only if at least one
	 * processor was written, so an empty section never appears. Example: the list [null, p1 (class
	 * X, blank description), p2 (null class)] yields one processor element that holds only a class
	 * name element for X.
	 */
	private void addInlineProcessors(Element rootElement) {
		Element processorsElement = util
				.createCopElement(ProfileConstant.INLINE_PROCESSORS);
		InlineProcessorList processors = errorProcessor.getInlineProcessors();
		for (int i = 0; i < processors.size(); i++) {
			InlineProcessor processor = processors.get(i);
			if (processor != null) {
				String className = processor.getClassName();
				if (className != null) {
					if (logger.isDebugEnabled()) {
						logger.debug("Exporting inline error processor; class="
								+ className);
					}
					Element processorElement = util
							.createCopElement(ProfileConstant.INLINE_PROCESSOR);
					processorElement.add(util.createCopElement(
							ProfileConstant.CLASS_NAME, className));
					String desc = processor.getDescription();
					if (!StringUtil.isNullEmptyOrBlank(desc)) {
						processorElement.add(util.createCopElement(
								ProfileConstant.COMMENT, desc));
					}
					String params = processor.getParameters();
					if (!StringUtil.isNullEmptyOrBlank(params)) {
						processorElement.add(util.createCopElement(
								ProfileConstant.PARAMETERS, params));
					}
					processorsElement.add(processorElement);
				}
			}
		}
		if (processorsElement.elements().size() > 0) {
			logger.warn("Custom error processor classes detected, "
					+ "be sure to backup these classes and install them "
					+ "on the target system before running an import.");
			rootElement.add(processorsElement);
		}
	}
}
